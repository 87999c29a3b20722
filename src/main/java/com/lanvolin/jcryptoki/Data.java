/*
 * Wraps a data object: its value comes from attribute 17 as bytes, its application from attribute
 * 16 as text, and it prints as application/label.
 */
package com.lanvolin.jcryptoki;

public class Data extends Storage {
	Data(long hSession, long hObject) {
		super(hSession, hObject);
	}
	
	public byte[] getValue() {
		return getAttributes().get(17).getValue();
	}
	
	public String getApplication() {
		return getAttributes().get(16).getValueStr();
	}
	
	@Override
	public String toString() {
		return new StringBuilder().append(getApplication()).append("/").append(getLabel()).toString();
	}
}
