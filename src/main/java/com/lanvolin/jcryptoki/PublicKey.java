/*
 * A public key object built from session and object handles.
 */
package com.lanvolin.jcryptoki;

public class PublicKey extends Key {
	PublicKey(long hSession, long hObject) {
		super(hSession, hObject);
	}
}
