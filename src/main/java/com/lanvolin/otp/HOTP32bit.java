/*
 * Builds a 4-byte one-time value chain. String.hashCode of the lowercased seed plus PIN gives the
 * start value, and each of nSeqNumber further steps hashes the hex text of the previous 4 bytes. A
 * count of zero or less returns the start value.
 */
package com.lanvolin.otp;

import com.lanvolin.util.Encoder;

public class HOTP32bit extends OTPGenerator {
	public HOTP32bit() {
		super();
	}

	public final byte[] compute(int nSeqNumber, String strSeed, String strPIN) {
		byte[] step = null;
		byte[] aux = null;

		step = compute(strSeed.toLowerCase(), strPIN);
		aux = new byte[step.length];
		System.arraycopy(step, 0, aux, 0, step.length);

		for (int i = 0; i < nSeqNumber; i++) {
			step = compute(aux);
			System.arraycopy(step, 0, aux, 0, step.length);
		}

		return step;
	}

	private final byte[] compute(String strSeed, String strPIN) {
		String strToHash = strSeed + strPIN;

		int nHash32bit = strToHash.hashCode();

		return convert(nHash32bit);
	}

	public final byte[] compute(byte[] toHash) {
		try {
			String str = Encoder.bytesToHexString(toHash);

			int nHash32bit = str.hashCode();

			return convert(nHash32bit);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Splits the int big-endian: 0x01020304 becomes bytes 01 02 03 04.
	 */
	private final static byte[] convert(int nHash32bit) {
		byte[] otp = new byte[4];

		otp[3] = (byte) (nHash32bit);
		otp[2] = (byte) (nHash32bit >> 8);
		otp[1] = (byte) (nHash32bit >> 16);
		otp[0] = (byte) (nHash32bit >> 24);

		return otp;
	}
}
