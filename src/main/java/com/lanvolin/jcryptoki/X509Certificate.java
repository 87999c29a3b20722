/*
 * A Storage subtype built from a session handle and an object handle, adding no behaviour.
 */
package com.lanvolin.jcryptoki;

public class X509Certificate extends Storage {
	X509Certificate(long hSession, long hObject) {
		super(hSession, hObject);
	}
}
