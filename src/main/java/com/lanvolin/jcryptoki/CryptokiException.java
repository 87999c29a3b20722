/*
 * Defines an unchecked exception that carries a numeric Cryptoki return code, along with the table
 * of named code constants it reports against. Each constructor formats the code as eight hex
 * digits, then adds the text that errorToString finds for it, so a message can be read without
 * knowing the numbers. The I2S map is built once, at class initialization, by passing this class
 * to Wrapper.classToMap, and errorToString reads from it. Callers such as CryptokiObjectCollection
 * compare a wrapper result against CKR_OK and throw this exception with that result otherwise, and
 * getCKR hands the raw code back for branching.
 */
package com.lanvolin.jcryptoki;

import java.util.Map;

public class CryptokiException extends RuntimeException {

	/**
	 * Fixed serial version, so serialized instances stay readable across rebuilds of this class as
	 * long as its fields keep their form.
	 */
	private static final long serialVersionUID = 2900844401524452235L;

	/**
	 * Zero is the success code; CryptokiObjectCollection compares each wrapper result against it
	 * and throws only when a result differs.
	 */
	public static final int CKR_OK = 0x00000000;
	public static final int CKR_CANCEL = 0x00000001;
	public static final int CKR_HOST_MEMORY = 0x00000002;
	public static final int CKR_SLOT_ID_INVALID = 0x00000003;
	public static final int CKR_FLAGS_INVALID = 0x00000004;
	public static final int CKR_GENERAL_ERROR = 0x00000005;
	public static final int CKR_FUNCTION_FAILED = 0x00000006;
	public static final int CKR_ARGUMENTS_BAD = 0x00000007;
	public static final int CKR_NO_EVENT = 0x00000008;
	public static final int CKR_NEED_TO_CREATE_THREADS = 0x00000009;
	public static final int CKR_CANT_LOCK = 0x0000000A;
	public static final int CKR_ATTRIBUTE_READ_ONLY = 0x00000010;
	public static final int CKR_ATTRIBUTE_SENSITIVE = 0x00000011;
	public static final int CKR_ATTRIBUTE_TYPE_INVALID = 0x00000012;
	public static final int CKR_ATTRIBUTE_VALUE_INVALID = 0x00000013;
	public static final int CKR_DATA_INVALID = 0x00000020;
	public static final int CKR_DATA_LEN_RANGE = 0x00000021;
	public static final int CKR_DEVICE_ERROR = 0x00000030;
	public static final int CKR_DEVICE_MEMORY = 0x00000031;
	public static final int CKR_DEVICE_REMOVED = 0x00000032;
	public static final int CKR_ENCRYPTED_DATA_INVALID = 0x00000040;
	public static final int CKR_ENCRYPTED_DATA_LEN_RANGE = 0x00000041;
	public static final int CKR_FUNCTION_CANCELED = 0x00000050;
	public static final int CKR_FUNCTION_NOT_PARALLEL = 0x00000051;
	public static final int CKR_FUNCTION_PARALLEL = 0x00000052;
	public static final int CKR_FUNCTION_NOT_SUPPORTED = 0x00000054;
	public static final int CKR_KEY_HANDLE_INVALID = 0x00000060;
	public static final int CKR_KEY_SENSITIVE = 0x00000061;
	public static final int CKR_KEY_SIZE_RANGE = 0x00000062;
	public static final int CKR_KEY_TYPE_INCONSISTENT = 0x00000063;
	public static final int CKR_KEY_NOT_NEEDED = 0x00000064;
	public static final int CKR_KEY_CHANGED = 0x00000065;
	public static final int CKR_KEY_NEEDED = 0x00000066;
	public static final int CKR_KEY_INDIGESTIBLE = 0x00000067;
	public static final int CKR_KEY_FUNCTION_NOT_PERMITTED = 0x00000068;
	public static final int CKR_KEY_NOT_WRAPPABLE = 0x00000069;
	public static final int CKR_KEY_UNEXTRACTABLE = 0x0000006A;
	public static final int CKR_KEY_PARAMS_INVALID = 0x0000006B;
	public static final int CKR_MECHANISM_INVALID = 0x00000070;
	public static final int CKR_MECHANISM_PARAM_INVALID = 0x00000071;
	public static final int CKR_OBJECT_CLASS_INCONSISTENT = 0x00000080;
	public static final int CKR_OBJECT_CLASS_INVALID = 0x00000081;
	public static final int CKR_OBJECT_HANDLE_INVALID = 0x00000082;
	public static final int CKR_OPERATION_ACTIVE = 0x00000090;
	public static final int CKR_OPERATION_NOT_INITIALIZED = 0x00000091;
	public static final int CKR_PIN_INCORRECT = 0x000000A0;
	public static final int CKR_PIN_INVALID = 0x000000A1;
	public static final int CKR_PIN_LEN_RANGE = 0x000000A2;
	public static final int CKR_PIN_EXPIRED = 0x000000A3;
	public static final int CKR_PIN_LOCKED = 0x000000A4;
	public static final int CKR_SESSION_CLOSED = 0x000000B0;
	public static final int CKR_SESSION_COUNT = 0x000000B1;
	public static final int CKR_SESSION_EXCLUSIVE_EXISTS = 0x000000B2;
	public static final int CKR_SESSION_HANDLE_INVALID = 0x000000B3;
	public static final int CKR_SESSION_PARALLEL_NOT_SUPPORTED = 0x000000B4;
	public static final int CKR_SESSION_READ_ONLY = 0x000000B5;
	public static final int CKR_SESSION_EXISTS = 0x000000B6;
	public static final int CKR_SESSION_READ_ONLY_EXISTS = 0x000000B7;
	public static final int CKR_SESSION_READ_WRITE_SO_EXISTS = 0x000000B8;
	public static final int CKR_SIGNATURE_INVALID = 0x000000C0;
	public static final int CKR_SIGNATURE_LEN_RANGE = 0x000000C1;
	public static final int CKR_TEMPLATE_INCOMPLETE = 0x000000D0;
	public static final int CKR_TEMPLATE_INCONSISTENT = 0x000000D1;
	public static final int CKR_TOKEN_NOT_PRESENT = 0x000000E0;
	public static final int CKR_TOKEN_NOT_RECOGNIZED = 0x000000E1;
	public static final int CKR_TOKEN_WRITE_PROTECTED = 0x000000E2;
	public static final int CKR_UNWRAPPING_KEY_HANDLE_INVALID = 0x000000F0;
	public static final int CKR_UNWRAPPING_KEY_SIZE_RANGE = 0x000000F1;
	public static final int CKR_UNWRAPPING_KEY_TYPE_INCONSISTENT = 0x000000F2;
	public static final int CKR_USER_ALREADY_LOGGED_IN = 0x00000100;
	public static final int CKR_USER_NOT_LOGGED_IN = 0x00000101;
	public static final int CKR_USER_PIN_NOT_INITIALIZED = 0x00000102;
	public static final int CKR_USER_TYPE_INVALID = 0x00000103;
	public static final int CKR_USER_ANOTHER_ALREADY_LOGGED_IN = 0x00000104;
	public static final int CKR_USER_TOO_MANY_TYPES = 0x00000105;
	public static final int CKR_WRAPPED_KEY_INVALID = 0x00000110;
	public static final int CKR_WRAPPED_KEY_LEN_RANGE = 0x00000112;
	public static final int CKR_WRAPPING_KEY_HANDLE_INVALID = 0x00000113;
	public static final int CKR_WRAPPING_KEY_SIZE_RANGE = 0x00000114;
	public static final int CKR_WRAPPING_KEY_TYPE_INCONSISTENT = 0x00000115;
	public static final int CKR_RANDOM_SEED_NOT_SUPPORTED = 0x00000120;
	public static final int CKR_RANDOM_NO_RNG = 0x00000121;
	public static final int CKR_DOMAIN_PARAMS_INVALID = 0x00000130;
	public static final int CKR_BUFFER_TOO_SMALL = 0x00000150;
	public static final int CKR_SAVED_STATE_INVALID = 0x00000160;
	public static final int CKR_INFORMATION_SENSITIVE = 0x00000170;
	public static final int CKR_STATE_UNSAVEABLE = 0x00000180;
	public static final int CKR_CRYPTOKI_NOT_INITIALIZED = 0x00000190;
	public static final int CKR_CRYPTOKI_ALREADY_INITIALIZED = 0x00000191;
	public static final int CKR_MUTEX_BAD = 0x000001A0;
	public static final int CKR_MUTEX_NOT_LOCKED = 0x000001A1;
	public static final int CKR_FUNCTION_REJECTED = 0x00000200;
	/**
	 * 0x80000000 does not fit a positive int, so this constant is Integer.MIN_VALUE, and every
	 * code built on it below is negative as an int; for example, CKR_VENDOR_DEFINED + 0x100 is the
	 * bit pattern 0x80000100, which is -2147483392.
	 */
	public static final int CKR_VENDOR_DEFINED = 0x80000000;

	/**
	 * Vendor-specific codes sit at fixed offsets above CKR_VENDOR_DEFINED; each offset is far
	 * below 0x80000000, so the sum stays negative and never wraps past the sign bit.
	 */
	public static final int ERACOM_PTK_ERACOM_ERROR = CKR_VENDOR_DEFINED + 0x100;
	public static final int ERACOM_PTK_TIME_STAMP = CKR_VENDOR_DEFINED + 0x101;
	public static final int ERACOM_PTK_ACCESS_DENIED = CKR_VENDOR_DEFINED + 0x102;
	public static final int ERACOM_PTK_CRYPTOKI_UNUSABLE = CKR_VENDOR_DEFINED + 0x103;
	public static final int ERACOM_PTK_ENCODE_ERROR = CKR_VENDOR_DEFINED + 0x104;
	public static final int ERACOM_PTK_V_CONFIG = CKR_VENDOR_DEFINED + 0x105;
	public static final int ERACOM_PTK_SO_NOT_LOGGED_IN = CKR_VENDOR_DEFINED + 0x106;
	public static final int ERACOM_PTK_CERT_NOT_VALIDATED = CKR_VENDOR_DEFINED + 0x107;
	public static final int ERACOM_PTK_PIN_ALREADY_INITIALIZED = CKR_VENDOR_DEFINED + 0x108;
	public static final int ERACOM_PTK_REMOTE_SERVER_ERROR = CKR_VENDOR_DEFINED + 0x10a;
	public static final int ERACOM_PTK_CSA_HW_ERROR = CKR_VENDOR_DEFINED + 0x10b;
	public static final int ERACOM_PTK_NO_CHALLENGE = CKR_VENDOR_DEFINED + 0x110;
	public static final int ERACOM_PTK_RESPONSE_INVALID = CKR_VENDOR_DEFINED + 0x111;
	public static final int ERACOM_PTK_EVENT_LOG_NOT_FULL = CKR_VENDOR_DEFINED + 0x113;
	public static final int ERACOM_PTK_OBJECT_READ_ONLY = CKR_VENDOR_DEFINED + 0x114;
	public static final int ERACOM_PTK_TOKEN_READ_ONLY = CKR_VENDOR_DEFINED + 0x115;
	public static final int ERACOM_PTK_TOKEN_NOT_INITIALIZED = CKR_VENDOR_DEFINED + 0x116;
	public static final int ERACOM_PTK_NOT_ADMIN_TOKEN = CKR_VENDOR_DEFINED + 0x117;
	public static final int ERACOM_PTK_AUTHENTICATION_REQUIRED = CKR_VENDOR_DEFINED + 0x130;
	public static final int ERACOM_PTK_OPERATION_NOT_PERMITTED = CKR_VENDOR_DEFINED + 0x131;
	public static final int ERACOM_PTK_PKCS12_DECODE = CKR_VENDOR_DEFINED + 0x132;
	public static final int ERACOM_PTK_PKCS12_UNSUPPORTED_SAFEBAG_TYPE = CKR_VENDOR_DEFINED + 0x133;
	public static final int ERACOM_PTK_PKCS12_UNSUPPORTED_PRIVACY_MODE = CKR_VENDOR_DEFINED + 0x134;
	public static final int ERACOM_PTK_PKCS12_UNSUPPORTED_INTEGRITY_MODE = CKR_VENDOR_DEFINED + 0x135;
	public static final int ERACOM_PTK_VALUE_NOT_ODD_PARITY = CKR_VENDOR_DEFINED + 0x140;
	public static final int ERACOM_PTK_MSG_ERROR = CKR_VENDOR_DEFINED + 0x300;
	public static final int ERACOM_PTK_NEED_IV_UPDATE = CKR_VENDOR_DEFINED + 0x310;
	public static final int ERACOM_PTK_DUPLICATE_IV_FOUND = CKR_VENDOR_DEFINED + 0x311;
	public static final int ERACOM_PTK_CANNOT_DERIVE_KEYS = CKR_VENDOR_DEFINED + 0x381;
	public static final int ERACOM_PTK_BAD_REQ_SIGNATURE = CKR_VENDOR_DEFINED + 0x382;
	public static final int ERACOM_PTK_BAD_REPLY_SIGNATURE = CKR_VENDOR_DEFINED + 0x383;
	public static final int ERACOM_PTK_SMS_ERROR = CKR_VENDOR_DEFINED + 0x384;
	public static final int ERACOM_PTK_BAD_PROTECTION = CKR_VENDOR_DEFINED + 0x385;
	public static final int ERACOM_PTK_DEVICE_RESET = CKR_VENDOR_DEFINED + 0x386;
	public static final int ERACOM_PTK_NO_SESSION_KEYS = CKR_VENDOR_DEFINED + 0x387;
	public static final int ERACOM_PTK_BAD_REPLY = CKR_VENDOR_DEFINED + 0x388;
	public static final int ERACOM_PTK_KEY_ROLLOVER = CKR_VENDOR_DEFINED + 0x389;
	public static final int ERACOM_PTK_HOST_ERROR = CKR_VENDOR_DEFINED + 0x1000;
	public static final int ERACOM_PTK_BAD_REQUEST = CKR_VENDOR_DEFINED + 0x1001;
	public static final int ERACOM_PTK_BAD_ATTRIBUTE_PACKING = CKR_VENDOR_DEFINED + 0x1002;
	public static final int ERACOM_PTK_BAD_ATTRIBUTE_COUNT = CKR_VENDOR_DEFINED + 0x1003;
	public static final int ERACOM_PTK_BAD_PARAM_PACKING = CKR_VENDOR_DEFINED + 0x1004;
	public static final int ERACOM_PTK_EXTERN_DCP_ERROR = CKR_VENDOR_DEFINED + 0x1386;
	public static final int ERACOM_PTK_HIMK_NOT_FOUND = CKR_VENDOR_DEFINED + 0x1400;
	public static final int ERACOM_PTK_WLD_ERROR = CKR_VENDOR_DEFINED + 0x2000;
	public static final int ERACOM_PTK_WLD_CONFIG_NOT_FOUND = CKR_VENDOR_DEFINED + 0x2001;
	public static final int ERACOM_PTK_WLD_CONFIG_ITEM_READ_FAILED = CKR_VENDOR_DEFINED + 0x2002;
	public static final int ERACOM_PTK_WLD_CONFIG_NO_TOKEN_LABEL = CKR_VENDOR_DEFINED + 0x2003;
	public static final int ERACOM_PTK_WLD_CONFIG_TOKEN_LABEL_LEN = CKR_VENDOR_DEFINED + 0x2004;
	public static final int ERACOM_PTK_WLD_CONFIG_TOKEN_SERIAL_NUM_LEN = CKR_VENDOR_DEFINED + 0x2005;
	public static final int ERACOM_PTK_WLD_CONFIG_SLOT_DESCRIPTION_LEN = CKR_VENDOR_DEFINED + 0x2006;
	public static final int ERACOM_PTK_WLD_CONFIG_ITEM_FORMAT_INVALID = CKR_VENDOR_DEFINED + 0x2007;
	public static final int ERACOM_PTK_WLD_LOGIN_CACHE_INCONSISTENT = CKR_VENDOR_DEFINED + 0x2010;

	/**
	 * Declared after all the constants, but they are compile-time values and so are already set
	 * whenever classToMap runs; being static, the map is built only once per class load, before
	 * any constructor can call errorToString.
	 */
	private static final Map<Long, String> I2S = Wrapper.classToMap(CryptokiException.class);
	
	/**
	 * Looks the code up in I2S through Wrapper.longToString; the second argument is an empty
	 * string here, whereas CryptokiObject.classToString passes its simple class name in the same
	 * position.
	 */
	public static final String errorToString(int ckr) {
		return Wrapper.longToString(I2S, "", ckr);
	}
	
	/**
	 * Raw return code; the zero default is always replaced, as both constructors assign it once
	 * super returns.
	 */
	private int ckr = 0;
	/**
	 * The message must be built inside the super call, before the field is set, which is why
	 * errorToString is static. Example: CKR_PIN_INCORRECT (0xA0) gives a message starting with
	 * "0x000000a0: " in lowercase because of %x, while a vendor code such as 0x80000100 prints as
	 * "0x80000100", since %x shows a negative int as its unsigned bit pattern.
	 */
	public CryptokiException(int ckr) {
		super(String.format("0x%08x: %s", ckr, errorToString(ckr)));
		this.ckr = ckr;
	}
	
	/**
	 * Same layout, with the caller's text appended after a second colon; for example,
	 * CKR_SLOT_ID_INVALID with msg "slot 7" gives "0x00000003: ", then the looked-up text, then "
	 * : slot 7".
	 */
	public CryptokiException(String msg, int ckr) {
		super(String.format("0x%08x: %s : %s", ckr, errorToString(ckr), msg));
		this.ckr = ckr;
	}

	/**
	 * Returns the code exactly as given, so a vendor code compares equal to its constant here but
	 * reads as a negative number.
	 */
	public int getCKR() {
		return ckr;
	}
}
