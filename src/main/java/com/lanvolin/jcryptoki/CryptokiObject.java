/*
 * Wraps a token object, identified by a session handle and an object handle, and picks the most
 * specific wrapper class for it by reading its attributes. Create reads the class attribute and
 * hands certificates, public keys and private keys to helpers that read a second type attribute;
 * anything not recognized becomes a plain CryptokiObject. Every wrapper keeps both handles and an
 * AttributeCollection built from them, which the getters and subclasses read from.
 */
package com.lanvolin.jcryptoki;

import java.util.ArrayList;
import java.util.Map;

public class CryptokiObject {
	public static final int CKO_DATA = 0x00000000;
	public static final int CKO_CERTIFICATE = 0x00000001;
	public static final int CKO_PUBLIC_KEY = 0x00000002;
	public static final int CKO_PRIVATE_KEY = 0x00000003;
	public static final int CKO_SECRET_KEY = 0x00000004;
	public static final int CKO_HW_FEATURE = 0x00000005;
	public static final int CKO_DOMAIN_PARAMETERS = 0x00000006;
	public static final int CKO_MECHANISM = 0x00000007;
	public static final int CKO_OTP_KEY = 0x00000008;

	public static final int ERACOM_PTK_CERTIFICATE_REQUEST = CryptokiException.CKR_VENDOR_DEFINED + 0x201;
	public static final int ERACOM_PTK_CRL = CryptokiException.CKR_VENDOR_DEFINED + 0x202;
	public static final int ERACOM_PTK_ADAPTER = CryptokiException.CKR_VENDOR_DEFINED + 0x20A;
	public static final int ERACOM_PTK_SLOT = CryptokiException.CKR_VENDOR_DEFINED + 0x20B;
	public static final int ERACOM_PTK_FM = CryptokiException.CKR_VENDOR_DEFINED + 0x20C;

	private static final Map<Long, String> I2S = Wrapper.classToMap(CryptokiObject.class);

	/**
	 * Same lookup as CryptokiException.errorToString, but on this class's map, passing the simple
	 * class name as the second argument.
	 */
	public static final String classToString(long cko) {
		return Wrapper.longToString(I2S, CryptokiObject.class.getSimpleName(), cko);
	}	
	
	/* factory method */
	static CryptokiObject Create(long hSession, long hObject) {
		/* dispatches to the respective class according to the object's
		 * class attribute (0)
		 */
		CryptokiAttribute att = EnhancedWrapper.GetAttributeValue(hSession, hObject, 0);
		// The long value is narrowed to int for the switch, so only its low 32 bits choose the
		// case; the vendor classes above, and hardware feature, domain parameter, mechanism and
		// OTP objects, all fall to the default.
		switch (att.getValueLong().intValue()) {
		case CKO_DATA:
			return new Data(hSession, hObject);
		case CKO_CERTIFICATE:
			return CreateCertificate(hSession, hObject);
		case CKO_PUBLIC_KEY:
			return CreatePublicKey(hSession, hObject);
		case CKO_PRIVATE_KEY:
			return CreatePrivateKey(hSession, hObject);
		case CKO_SECRET_KEY:
			return new SecretKey(hSession, hObject);
		default:
			return new CryptokiObject(hSession, hObject);
		}
	}

	static CryptokiObject CreatePrivateKey(long hSession, long hObject) {
		CryptokiAttribute att = EnhancedWrapper.GetAttributeValue(hSession, hObject, ClientInterface.CKA_KEY_TYPE);
		// Only RSA and EC private keys get a typed wrapper; other key types stay generic and so
		// lack the key-specific getters.
		switch (att.getValueLong().intValue()) {
		case Key.CKK_RSA:
			return new RSAPrivateKey(hSession, hObject);
		case Key.CKK_EC:
			return new ECPrivateKey(hSession, hObject);
		default:
			return new CryptokiObject(hSession, hObject);
		}
	}
	
	static CryptokiObject CreatePublicKey(long hSession, long hObject) {
		CryptokiAttribute att = EnhancedWrapper.GetAttributeValue(hSession, hObject, ClientInterface.CKA_KEY_TYPE);
		// Same dispatch as for private keys. Key types other than RSA and EC are not typed.
		switch (att.getValueLong().intValue()) {
		case Key.CKK_RSA:
			return new RSAPublicKey(hSession, hObject);
		case Key.CKK_EC:
			return new ECPublicKey(hSession, hObject);
		default:
			return new CryptokiObject(hSession, hObject);
		}
	}
	
	static CryptokiObject CreateCertificate(long hSession, long hObject) {
		/* certificate type attribute (128): 0 = X.509 */
		CryptokiAttribute att = EnhancedWrapper.GetAttributeValue(hSession, hObject, 128);
		switch (att.getValueLong().intValue()) {
		case 0:
			return new X509Certificate(hSession, hObject);
		default:
			return new CryptokiObject(hSession, hObject);
		}
	}
	
	/**
	 * The -1 defaults are always overwritten by the only constructor, and nothing reassigns the
	 * handles afterwards.
	 */
	private long _hSession = -1L;
	private long _hObject = -1L;
	private AttributeCollection _attributes = null;

	CryptokiObject(long hSession, long hObject) {
		_hSession = hSession;
		_hObject = hObject;
		_attributes = new AttributeCollection(hSession, hObject);
	}

	public long getHandle() {
		return _hObject;
	}
	
	public int getSize() {
		return EnhancedWrapper.GetObjectSize(_hSession, _hObject);
	}
	
	public long getObjectClass() {
		return _attributes.get(0).getValueLong();
	}
	
	public AttributeCollection getAttributes() {
		return _attributes;
	}
	
	/**
	 * Converts the list into the array form the wrapper takes and copies the object with those
	 * attributes; the new handle is wrapped as a plain CryptokiObject rather than through Create,
	 * so a copied key comes back without its subclass getters.
	 */
	public CryptokiObject Copy(ArrayList<CryptokiAttribute> attList) {
		CryptokiAttribute [] attrs = new CryptokiAttribute [attList.size()];
		attList.toArray(attrs);
		long hObject = EnhancedWrapper.CopyObject(_hSession, _hObject, attrs);
		return new CryptokiObject(_hSession, hObject);
	}

	public String getClassName() {
		return classToString(getObjectClass());
	}

}
