/*
 * Turns each byte into one dictionary word, using the byte's unsigned value 0 to 255 as the word
 * index, and decodes space-separated words back into one byte per word.
 */
package com.lanvolin.otp;

import com.lanvolin.util.StringTokenizer;

import java.io.ByteArrayOutputStream;

public class EightBitHRFEncoder extends HRFEncoder {
	public EightBitHRFEncoder() {
		super();
	}

	public String encode(byte[] btBuffer, int nOffset, int length) {

		int[] nBuffer = new int[length];
		for (int i = 0; i < length; i++) {
            // A negative byte is rebuilt from its two nibbles into 0..255; for example, byte -1
            // gives 15*16+15 = 255.
            if (btBuffer[i + nOffset] < 0)
                nBuffer[i] = (((btBuffer[i + nOffset] >>> 4) & 0x0F) * 16)
                        + (btBuffer[i + nOffset] & 0x0F);
            else
                nBuffer[i] = btBuffer[i + nOffset];
        }

		String strVal = "";

		for (int i = 0; i < length; i++) {
			 strVal += "" + getWord(nBuffer[i]) + " ";		}

		return strVal;
	}

	public byte[] decode(String str) {
		StringTokenizer tokenizer = new StringTokenizer(str.toUpperCase(), " ");

        ByteArrayOutputStream outs = new ByteArrayOutputStream();

        while (tokenizer.hasMoreTokens()) {
            String word = tokenizer.nextToken();
            int nIndex = indexOfWord(word);
            // ByteArrayOutputStream.write keeps only the low 8 bits, so an index above 255 wraps.
            outs.write(nIndex);
        }

        return outs.toByteArray();
	}
}
