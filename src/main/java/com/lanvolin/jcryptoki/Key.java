/*
 * Wraps a key object, identified by a session handle and an object handle, with PKCS#11-style
 * key-type constants and typed getters. Each getter looks up one CKA_ attribute in the map from
 * getAttributes() and converts it with the matching getValue call (long, bytes, string or
 * boolean). typeToString turns a numeric type into a name through a lookup map built once when the
 * class loads, and toString joins that name with the label. The constructor is package-private, so
 * keys are created only from inside this package.
 */
package com.lanvolin.jcryptoki;

import java.util.Map;

public class Key extends Storage {

    public final static int CKK_RSA                         = 0x00000000;
    public final static int CKK_DSA                         = 0x00000001;
    public final static int CKK_DH                          = 0x00000002;
    public final static int CKK_EC                          = 0x00000003;
    public final static int CKK_X9_42_DH                    = 0x00000004;
    public final static int CKK_KEA                         = 0x00000005;
    public final static int CKK_GENERIC_SECRET              = 0x00000010;
    public final static int CKK_RC2                         = 0x00000011;
    public final static int CKK_RC4                         = 0x00000012;
    public final static int CKK_DES                         = 0x00000013;
    public final static int CKK_DES2                        = 0x00000014;
    public final static int CKK_DES3                        = 0x00000015;
    public final static int CKK_CAST                        = 0x00000016;
    public final static int CKK_CAST3                       = 0x00000017;
    public final static int CKK_CAST128                     = 0x00000018;
    public final static int CKK_RC5                         = 0x00000019;
    public final static int CKK_IDEA                        = 0x0000001A;
    public final static int CKK_SKIPJACK                    = 0x0000001B;
    public final static int CKK_BATON                       = 0x0000001C;
    public final static int CKK_JUNIPER                     = 0x0000001D;
    public final static int CKK_CDMF                        = 0x0000001E;
    public final static int CKK_AES                         = 0x0000001F;
    public final static int CKK_SECURID                     = 0x00000022;
    public final static int CKK_HOTP                        = 0x00000023;
    public final static int CKK_ACTI                        = 0x00000024;
    public final static int CKK_CAMELLIA                    = 0x00000025;
    public final static int CKK_ARIA                        = 0x00000026;
    // Vendor-defined key types (Eracom PTK)
    public final static int ERACOM_PTK_RSA_DISCRETE         = 0x80000201;
    public final static int ERACOM_PTK_DSA_DISCRETE         = 0x80000202;
    public final static int ERACOM_PTK_SEED                 = 0x80000203;

    /**
     * Built once during static initialization by Wrapper.classToMap over this class; typeToString
     * reads it and never modifies it.
     */
    private final static Map<Long,String> NAMES_BY_TYPE = Wrapper.classToMap(Key.class);

    /**
     * Delegates to Wrapper.longToString, passing the class's simple name, "Key", along with the
     * lookup map.
     */
    public final static String typeToString(long type) {
        return Wrapper.longToString(NAMES_BY_TYPE, Key.class.getSimpleName(), type);
    }

    Key(long hSession, long hObject) {
        super(hSession, hObject);
    }

    /**
     * Every getter calls getAttributes() afresh, so getKeyTypeName and toString each trigger their
     * own attribute fetch.
     */
    public long getKeyType() {
        return getAttributes().get(ClientInterface.CKA_KEY_TYPE).getValueLong();
    }

    public String getKeyTypeName() {
        return typeToString(getKeyType());
    }

    public long getKeyGenMechanismType() {
        return getAttributes().get(ClientInterface.CKA_KEY_GEN_MECHANISM).getValueLong();
    }
    
    public byte [] getID() {
        return getAttributes().get(ClientInterface.CKA_ID).getValue();
    }

    /**
     * Dates come back as strings from getValueStr rather than as date objects; getEndDate works
     * the same way.
     */
    public String getStartDate() {
        return getAttributes().get(ClientInterface.CKA_START_DATE).getValueStr();
    }

    public String getEndDate() {
        return getAttributes().get(ClientInterface.CKA_END_DATE).getValueStr();
    }

    public boolean isDerive() {
        return getAttributes().get(ClientInterface.CKA_DERIVE).getValueBool();
    }

    public boolean isLocal() {
        return getAttributes().get(ClientInterface.CKA_LOCAL).getValueBool();
    }

    @Override
    public String toString() {
        // Produces the type name, a slash, then the label, for example "CKK_AES/mykey" when the
        // map holds that name for type 0x1F.
        return getKeyTypeName() + "/" + getLabel();
    }
}
