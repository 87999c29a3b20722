/*
 * A private key object built from session and object handles.
 */
package com.lanvolin.jcryptoki;

public class PrivateKey extends Key {
	PrivateKey(long hSession, long hObject) {
		super(hSession, hObject);
	}
}
