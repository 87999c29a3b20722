/*
 * verify returns true when one more compute step from currOTP gives lastOTP. The values are
 * compared as numbers, so {0, 5} equals {5}.
 */
package com.lanvolin.otp;

import com.lanvolin.math.BigInteger;

public abstract class OTPGenerator {
	public abstract byte[] compute(int nSeqNumber, String strSeed,
			String strPIN);

	public abstract byte[] compute(byte[] otp);

	public boolean verify(byte[] lastOTP, byte[] currOTP) {
		final byte[] btOTPToCheck = compute(currOTP);
		final BigInteger biOTP1 = new BigInteger(btOTPToCheck);
		final BigInteger biOTP2 = new BigInteger(lastOTP);

		return biOTP1.equals(biOTP2);
	}
}
