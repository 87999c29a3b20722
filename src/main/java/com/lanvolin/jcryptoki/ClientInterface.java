/*
 * Constants naming the PKCS#11 attribute types by their CKA_ codes, so code that reads object
 * attributes can use these names instead of raw numbers.
 */
package com.lanvolin.jcryptoki;

/**
 * The PKCS#11 attribute types (CKA_) that the object classes read.
 */
public interface ClientInterface {
    int CKA_TOKEN = 0x00000001;
    int CKA_PRIVATE = 0x00000002;
    int CKA_LABEL = 0x00000003;
    int CKA_KEY_TYPE = 0x00000100;
    int CKA_ID = 0x00000102;
    int CKA_DERIVE = 0x0000010C;
    int CKA_START_DATE = 0x00000110;
    int CKA_END_DATE = 0x00000111;
    int CKA_MODULUS = 0x00000120;
    int CKA_PUBLIC_EXPONENT = 0x00000122;
    int CKA_LOCAL = 0x00000163;
    int CKA_KEY_GEN_MECHANISM = 0x00000166;
    int CKA_MODIFIABLE = 0x00000170;
}
