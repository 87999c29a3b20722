/*
 * RSA public key whose modulus and exponent come from its CKA_MODULUS and CKA_PUBLIC_EXPONENT
 * attributes through getAttributes.
 */
package com.lanvolin.jcryptoki;

public class RSAPublicKey extends PublicKey {
	RSAPublicKey(long hSession, long hObject) {
		super(hSession, hObject);
	}

	/**
	 * Big-endian unsigned bytes of CKA_MODULUS and CKA_PUBLIC_EXPONENT.
	 */
	public byte[] getModulus() {
		return getAttributes().get(CKA_MODULUS).getValue();
	}

	public byte[] getPublicExponent() {
		return getAttributes().get(CKA_PUBLIC_EXPONENT).getValue();
	}
}
