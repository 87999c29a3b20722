/*
 * Searches, creates and destroys objects within one session, turning each returned handle into a
 * typed wrapper through CryptokiObject.Create.
 */
package com.lanvolin.jcryptoki;

import java.util.ArrayList;
import java.util.List;

public class CryptokiObjectCollection {

	private long _hSession;
	
	CryptokiObjectCollection(long hSession) {
		_hSession = hSession;
	}

	/**
	 * Runs the three-step search of init with the template, fetch of at most nMaxCount handles,
	 * then final; a failed init throws before any fetch, and a failed final throws even though
	 * objects were already fetched.
	 */
	public List<CryptokiObject> find(List<CryptokiAttribute> attList, int nMaxCount) {
		CryptokiAttribute [] attrs = new CryptokiAttribute [attList.size()];
		attList.toArray(attrs);
		int nRes = Wrapper.FindObjectsInit(_hSession, attrs);
		if (nRes != CryptokiException.CKR_OK)
			throw new CryptokiException(nRes);
		ArrayList<CryptokiObject> objects = new ArrayList<CryptokiObject>();
		try {
			long[] objArray = EnhancedWrapper.FindObjects(_hSession, nMaxCount);
			for (long hObj : objArray)
				objects.add(CryptokiObject.Create(_hSession, hObj));
		} finally {
			// the search ends even when fetching or wrapping throws
			nRes = Wrapper.FindObjectsFinal(_hSession);
		}
		if (nRes != CryptokiException.CKR_OK)
			throw new CryptokiException(nRes);
		return objects;
	}
	
	/**
	 * Asks for at most one match and returns null, not an exception, when nothing matches.
	 */
	public CryptokiObject find(List<CryptokiAttribute> attList) {
		List<CryptokiObject> objs = find(attList, 1);
		if (objs.size() > 0)
			return objs.get(0);
		return null;
	}
	
	public CryptokiObject create(List<CryptokiAttribute> attList) {
		CryptokiAttribute [] attrs = new CryptokiAttribute [attList.size()];
		attList.toArray(attrs);
		long hObject = EnhancedWrapper.CreateObject(_hSession, attrs);
		return CryptokiObject.Create(_hSession, hObject);
	}
	
	/**
	 * Returns the raw result code instead of throwing, unlike find, so callers must compare it
	 * with CKR_OK themselves.
	 */
	public int destroy(CryptokiObject obj) {
		return Wrapper.DestroyObject(_hSession, obj.getHandle());
	}

}
