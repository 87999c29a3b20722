/*
 * Spells data as six words per 8-byte block: 64 data bits plus a 2-bit checksum make 66 bits,
 * split into six 11-bit dictionary indexes. encode left-pads the input with zero bytes to a
 * multiple of 8; decode reads tokens six at a time and rebuilds 8 bytes per group.
 */
package com.lanvolin.otp;

import com.lanvolin.util.StringTokenizer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class RFC2289HRFEncoder extends HRFEncoder {
    private final static int WORD_LEN = 8;

    public RFC2289HRFEncoder() {
        super();
    }

    public String encode(byte[] btBuffer, int offset, int length) {

        ByteArrayOutputStream outs = new ByteArrayOutputStream();
        // The zero bytes go in front of the data: length 5 gets 3, so the block reads 00 00 00
        // followed by the five input bytes.
        while ((length + outs.size()) % WORD_LEN != 0)
            outs.write(0x00);

        try {
            outs.write(btBuffer, offset, length);
            btBuffer = outs.toByteArray();
            outs.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }


        String strResult = "";
        // Stepping by 8 up to the unpadded length still reaches every padded block: length 12 pads
        // to 16 and visits offsets 0 and 8.
        for (int i = 0; i < length; i += WORD_LEN)
            strResult += encodeRFC2289(btBuffer, i);

        return strResult;
    }

    private static String encodeRFC2289(byte[] btBuffer, int nOffset) {
        if (btBuffer.length - nOffset < WORD_LEN)
            throw new IllegalArgumentException("" + WORD_LEN);

        int[] nBuffer = new int[WORD_LEN];

        for (int i = 0; i < WORD_LEN; i++) {
            if (btBuffer[i + nOffset] < 0)
                nBuffer[i] = (((btBuffer[i + nOffset] >>> 4) & 0x0F) * 16)
                        + (btBuffer[i + nOffset] & 0x0F);
            else
                nBuffer[i] = btBuffer[i + nOffset];
        }

        int n2bit = 0;

        // The checksum sums all 32 two-bit pairs of the block; only its low two bits are used.
        for (int i = 0; i < WORD_LEN; i++)
            n2bit += (nBuffer[i] & 0x03)
                    + ((nBuffer[i] & 0x0C) >>> 2)
                    + ((nBuffer[i] & 0x30) >>> 4)
                    + ((nBuffer[i] & 0xC0) >>> 6);

        int[] nWord = new int[6];

        // The 64 bits are cut into 11-bit words from the top. Word 0 is byte 0 plus the top 3 bits
        // of byte 1; word 1 is the remaining 5 bits of byte 1 plus the top 6 bits of byte 2; and
        // so on.
        nWord[0] = nBuffer[0];
        nWord[0] = (nWord[0] << 3) + ((nBuffer[1] & 0xE0) >>> 5);
                 
        nWord[1] = nBuffer[1] & 0x1F;
        nWord[1] = (nWord[1] << 6) + ((nBuffer[2] & 0xFC) >>> 2);
                             
        nWord[2] = nBuffer[2] & 0x03;
        nWord[2] = (nWord[2] << 9) + (nBuffer[3] << 1) + ((nBuffer[4] & 0x80) >>> 7);

        nWord[3] = nBuffer[4] & 0x7F;
        nWord[3] = (nWord[3] << 4) + ((nBuffer[5] & 0xF0) >>> 4);

        nWord[4] = nBuffer[5] & 0x0F;
        nWord[4] = (nWord[4] << 7) + ((nBuffer[6] & 0xFE) >>> 1);

        nWord[5] = nBuffer[6] & 0x01;
        // Word 5 holds the last bit of byte 6, all of byte 7, and the checksum in its low 2 bits.
        nWord[5] = (nWord[5] << 10) + (nBuffer[7] << 2) + (n2bit & 0x03);

        String strVal = "";
        for (int i = 0; i < nWord.length; i++)
            strVal += "" + getWord(nWord[i]) + " ";

        return strVal;
    }

    private byte[] decodeRFC2289(String[] words) {
        if (words.length != 6)
            throw new IllegalArgumentException("" + words.length);

        int[] nOTP = new int[WORD_LEN];
        String strWord;
        strWord = words[0];
        int nIndex = indexOfWord(strWord);

        // Decoding reverses the split: the top 8 of word 0's 11 bits form byte 0, and its low 3
        // bits start byte 1.
        nOTP[0] = ((nIndex & 0x07FF) >>> 3);
        nOTP[1] = ((nIndex & 0x0007) << 5);

        strWord = words[1];
        nIndex = indexOfWord(strWord);

        nOTP[1] += ((nIndex & 0x07FF) >>> 6);
        nOTP[2] = ((nIndex & 0x003F) << 2);

        strWord = words[2];
        nIndex = indexOfWord(strWord);

        nOTP[2] += ((nIndex & 0x07FF) >>> 9);

        nOTP[3] = ((nIndex & 0x01FF) >>> 1);

        nOTP[4] = ((nIndex & 0x0001) << 7);

        strWord = words[3];
        nIndex = indexOfWord(strWord);

        nOTP[4] += ((nIndex & 0x07FF) >>> 4);

        nOTP[5] = ((nIndex & 0x000F) << 4);

        strWord = words[4];
        nIndex = indexOfWord(strWord);

        nOTP[5] += ((nIndex & 0x07FF) >>> 7);

        nOTP[6] = ((nIndex & 0x007F) << 1);

        strWord = words[5];
        nIndex = indexOfWord(strWord);

        nOTP[6] += ((nIndex & 0x07FF) >>> 10);

        // Word 5's low 2 bits are the checksum; they are dropped without being checked.
        nOTP[7] = ((nIndex & 0x03FF) >>> 2);

        byte[] btOTP = new byte[WORD_LEN];

        for (int i = 0; i < WORD_LEN; i++)
            btOTP[i] = (byte) nOTP[i];

        return btOTP;
    }

    public byte[] decode(String str) {
        StringTokenizer tokenizer = new StringTokenizer(str.toUpperCase(), " ");

        String[] words = new String[6];
        ByteArrayOutputStream outs = new ByteArrayOutputStream();
        while (tokenizer.hasMoreTokens()) {
            int i = 0;
            for (; i < words.length && tokenizer.hasMoreTokens(); i++) {
                words[i] = tokenizer.nextToken();
            }
            // A trailing group of fewer than six words reaches decodeRFC2289 and raises
            // IllegalArgumentException with the word count.
            outs.write(decodeRFC2289(Arrays.copyOf(words, i)), 0, WORD_LEN);
        }
        return outs.toByteArray();
    }
}
