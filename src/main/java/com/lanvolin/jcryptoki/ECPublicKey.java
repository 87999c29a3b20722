/*
 * Wraps an EC public key: attribute 384 gives the parameters, 17 the key value, and 385 the point,
 * all as raw bytes.
 */
package com.lanvolin.jcryptoki;

public class ECPublicKey extends PublicKey {
	ECPublicKey(long hSession, long hObject) {
		super(hSession, hObject);
	}
	
	public byte[] getECParameters() {
		return getAttributes().get(384).getValue();
	}
	
	public byte[] getKeyValue() {
		return getAttributes().get(17).getValue();
	}

	public byte[] getECPoint() {
		return getAttributes().get(385).getValue();
	}

}
