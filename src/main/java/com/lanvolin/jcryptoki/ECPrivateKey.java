/*
 * Wraps an EC private key, returning the raw bytes of attribute 384 as parameters and attribute 17
 * as the key value.
 */
package com.lanvolin.jcryptoki;

public class ECPrivateKey extends PrivateKey {
	public ECPrivateKey(long hSession, long hObject) {
		super(hSession, hObject);
	}

	public byte[] getECParameters() {
		return getAttributes().get(384).getValue();
	}
	
	public byte[] getKeyValue() {
		return getAttributes().get(17).getValue();
	}
	
}
