/*
 * Reads the bytes as one unsigned big-endian number and spells it as 11-bit dictionary words,
 * least significant word first. decode adds each word back at 11 times its position, then returns
 * a fixed number of bytes.
 */
package com.lanvolin.otp;

import com.lanvolin.math.BigInteger;
import com.lanvolin.util.StringTokenizer;

public class ElevenBitHRFEncoder extends HRFEncoder {

    public ElevenBitHRFEncoder() {
        super();
    }

    public String encode(byte[] btBuffer, int nOffset, int length) {
        byte[] val = new byte[length];
        System.arraycopy(btBuffer, nOffset, val, 0, length);

        BigInteger bin = new BigInteger(1, val);

        String strVal = "";
        // one word for every 11 bits of length bytes, leading zero words included
        for(int i = 0; i < (length * 8 + 10) / 11; i++) {
            byte[] barray = bin.toByteArray();
            int last = barray.length - 1;
            // The low 11 bits are the last byte plus the low three bits of the byte before it.
            // When bitLength is 8 or less, the array may hold a single byte, so only the last byte
            // is read.
            int word = (barray[last] & 0xff);
            if (bin.bitLength() > 8)
                word = word + ((barray[last - 1] & 0x7)*256);
            strVal += "" + getWord(word) + " ";
            // Dropping the 11 bits just spelled moves the next word into the low bits.
            bin = bin.shiftRight(11);
        }

        return strVal;
    }

    public byte[] decode(String str) {
        StringTokenizer tokenizer = new StringTokenizer(str.toUpperCase(), " ");

        BigInteger bin = BigInteger.ZERO;
        int n;
        int i = 0;
        while(tokenizer.hasMoreTokens()) {
            String word = tokenizer.nextToken();
            n = indexOfWord(word);
            bin = bin.add(BigInteger.valueOf(n).shiftLeft(11*i));
            i++;
        }

        // i words hold 11*i bits: that many whole bytes, without the sign byte, with leading zeros
        byte[] resp = bin.toByteArray();
        int len = 11 * i / 8;
        if (resp.length != len) {
            byte[] aux = new byte[len];
            n = Math.min(len, resp.length);
            // The copy is right-aligned, so 2 words (22 bits, len 2) keep the last two bytes, and
            // shorter results gain leading zero bytes.
            System.arraycopy(resp, resp.length - n, aux, len - n, n);
            resp = aux;
        }
        return resp;
    }


}
