/*
 * An RSA private key built from session and object handles.
 */
package com.lanvolin.jcryptoki;

public class RSAPrivateKey extends PrivateKey {
	RSAPrivateKey(long hSession, long hObject) {
		super(hSession, hObject);
	}
}
