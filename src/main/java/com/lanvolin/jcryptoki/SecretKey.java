/*
 * A secret key object built from session and object handles.
 */
package com.lanvolin.jcryptoki;

public class SecretKey extends Key {
	SecretKey(long hSession, long hObject) {
		super(hSession, hObject);
	}
}
