/*
 * Wraps the PKCS#11 functions whose results come back as data, handles or counts, and turns each
 * nonzero CK_RV into a CryptokiException through check. All calls go to Wrapper.lib, so
 * Wrapper.loadModule must run first. Byte output of variable size goes through output, which runs
 * its lambda twice. CK_ULONG lists go through ulongs, which sizes a native array from a first
 * count-only call. Single handles come back through handle. Every method is static and keeps no
 * state apart from Wrapper's loaded module.
 */
package com.lanvolin.jcryptoki;

import static com.lanvolin.jcryptoki.Wrapper.lib;
import static com.lanvolin.jcryptoki.Wrapper.template;
import static com.lanvolin.jcryptoki.Wrapper.ul;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.ptr.NativeLongByReference;

import java.util.Arrays;

/**
 * The PKCS#11 calls that hand data back. A nonzero CK_RV throws CryptokiException with that code.
 * Outputs of unknown size use PKCS#11's two calls: a NULL buffer asks the length, then the data.
 */
public class EnhancedWrapper {

    /** One call that writes into out (NULL asks only the length) and sets outLen. */
    private interface Output {
        NativeLong call(byte[] out, NativeLongByReference outLen);
    }

    /** One call that fills a CK_ULONG array (NULL asks only the count) and sets count. */
    private interface ULongs {
        NativeLong call(Memory array, NativeLongByReference count);
    }

    /**
     * Only CKR_OK passes. The comparison uses intValue, so the code kept by the exception is the
     * low 32 bits of the native CK_RV.
     */
    static void check(NativeLong ckr) {
        if (ckr.intValue() != CryptokiException.CKR_OK) {
            throw new CryptokiException(ckr.intValue());
        }
    }

    /**
     * The first call passes out as null, so the module writes only the needed length into len. The
     * second call gets an array of that size, and the module rewrites len with the bytes it really
     * produced. Either failure throws before any data is returned.
     */
    private static byte[] output(Output call) {
        NativeLongByReference len = new NativeLongByReference();
        check(call.call(null, len));
        byte[] out = new byte[len.getValue().intValue()];
        check(call.call(out, len));
        // Trims the array when the final length is smaller than the length first reported: asked
        // 256, written 128, result 128 bytes.
        return Arrays.copyOf(out, len.getValue().intValue());
    }

    private static long[] ulongs(ULongs call) {
        NativeLongByReference count = new NativeLongByReference();
        check(call.call(null, count));
        int n = count.getValue().intValue();
        // A zero count returns an empty array without a second call, so no zero-size native block
        // is allocated.
        if (n == 0) {
            return new long[0];
        }
        // Each CK_ULONG takes NativeLong.SIZE bytes, 4 or 8 depending on the platform, so n = 3 on
        // a 64-bit platform needs 24 bytes.
        Memory array = new Memory((long) n * NativeLong.SIZE);
        check(call.call(array, count));
        // The count from the second call is used, since the module may fill fewer entries than it
        // first reported.
        return toLongs(array, count.getValue().intValue());
    }

    /**
     * Reads n native longs from consecutive slots; n must not exceed the number of slots allocated
     * in array.
     */
    private static long[] toLongs(Memory array, int n) {
        long[] values = new long[n];
        for (int i = 0; i < n; i++) {
            values[i] = array.getNativeLong((long) i * NativeLong.SIZE).longValue();
        }
        return values;
    }

    /**
     * Checks the return code first, so an output value is read only after a successful call.
     */
    private static long handle(NativeLong ckr, NativeLongByReference handle) {
        check(ckr);
        return handle.getValue().longValue();
    }

    public static long[] GetSlotList(boolean tokenPresent) {
        return ulongs((array, count) -> lib.C_GetSlotList((byte) (tokenPresent ? 1 : 0), array, count));
    }

    public static void GetSlotInfo(long slotID, SlotInfo info) {
        check(lib.C_GetSlotInfo(ul(slotID), info));
    }

    public static void GetTokenInfo(long slotID, TokenInfo info) {
        check(lib.C_GetTokenInfo(ul(slotID), info));
    }

    public static long[] GetMechanismList(long slotID) {
        return ulongs((array, count) -> lib.C_GetMechanismList(ul(slotID), array, count));
    }

    /**
     * Two-step read of one attribute. The first call, with pValue NULL, has the module set
     * ulValueLen. setValue then allocates a native buffer of that length, and the second call
     * fills it. With length 0, setValue leaves pValue NULL again, and getValue on the result gives
     * an empty array.
     */
    public static CryptokiAttribute GetAttributeValue(long hSession, long hObject, long type) {
        CryptokiAttribute att = new CryptokiAttribute(type, (byte[]) null);
        check(lib.C_GetAttributeValue(ul(hSession), ul(hObject), att, ul(1)));
        att.setValue(new byte[att.ulValueLen.intValue()]);
        check(lib.C_GetAttributeValue(ul(hSession), ul(hObject), att, ul(1)));
        return att;
    }

    public static int GetObjectSize(long hSession, long hObject) {
        NativeLongByReference size = new NativeLongByReference();
        // handle is reused here to read the CK_ULONG size after the check, and the size is
        // narrowed to int.
        return (int) handle(lib.C_GetObjectSize(ul(hSession), ul(hObject), size), size);
    }

    public static long CreateObject(long hSession, CryptokiAttribute[] attrs) {
        NativeLongByReference hObject = new NativeLongByReference();
        // template copies the attribute structures into one native array, while their value
        // buffers stay with attrs.
        return handle(lib.C_CreateObject(ul(hSession), template(attrs), ul(attrs.length), hObject), hObject);
    }

    public static long CopyObject(long hSession, long hObject, CryptokiAttribute[] attrs) {
        NativeLongByReference hNew = new NativeLongByReference();
        return handle(lib.C_CopyObject(ul(hSession), ul(hObject), template(attrs), ul(attrs.length), hNew), hNew);
    }

    /**
     * One batch of a search begun with Wrapper.FindObjectsInit. Up to maxCount handles are
     * written, and only the returned count is converted, so an exhausted search gives an empty
     * array.
     */
    public static long[] FindObjects(long hSession, int maxCount) {
        Memory array = new Memory((long) maxCount * NativeLong.SIZE);
        NativeLongByReference count = new NativeLongByReference();
        check(lib.C_FindObjects(ul(hSession), array, ul(maxCount), count));
        return toLongs(array, count.getValue().intValue());
    }

    public static long GenerateKey(long hSession, Mechanism mech, CryptokiAttribute[] attrs) {
        NativeLongByReference hKey = new NativeLongByReference();
        return handle(lib.C_GenerateKey(ul(hSession), mech, template(attrs), ul(attrs.length), hKey), hKey);
    }

    public static long DeriveKey(long hSession, Mechanism mech, long hBaseKey, CryptokiAttribute[] attrs) {
        NativeLongByReference hKey = new NativeLongByReference();
        return handle(lib.C_DeriveKey(ul(hSession), mech, ul(hBaseKey), template(attrs), ul(attrs.length), hKey), hKey);
    }

    public static byte[] WrapKey(long hSession, Mechanism mech, long hWrappingKey, long hKey) {
        // The wrapped key's length is unknown in advance, so it goes through the two-call output
        // helper.
        return output((out, len) -> lib.C_WrapKey(ul(hSession), mech, ul(hWrappingKey), ul(hKey), out, len));
    }

    public static long UnwrapKey(long hSession, Mechanism mech, long hUnwrappingKey, byte[] wrappedKey, CryptokiAttribute[] attrs) {
        NativeLongByReference hKey = new NativeLongByReference();
        return handle(lib.C_UnwrapKey(ul(hSession), mech, ul(hUnwrappingKey), wrappedKey, ul(wrappedKey.length),
                template(attrs), ul(attrs.length), hKey), hKey);
    }

    /**
     * Sign, Digest, Encrypt, Decrypt and the dual-function updates each need the matching Init on
     * the session beforehand. The same data and length are passed on both calls of output.
     */
    public static byte[] Sign(long hSession, byte[] data) {
        return output((out, len) -> lib.C_Sign(ul(hSession), data, ul(data.length), out, len));
    }

    public static byte[] SignFinal(long hSession) {
        // Finishes a multipart signature started with Wrapper.SignInit and fed by
        // Wrapper.SignUpdate.
        return output((out, len) -> lib.C_SignFinal(ul(hSession), out, len));
    }

    public static byte[] SignRecover(long hSession, byte[] data) {
        return output((out, len) -> lib.C_SignRecover(ul(hSession), data, ul(data.length), out, len));
    }

    public static byte[] Digest(long hSession, byte[] data) {
        return output((out, len) -> lib.C_Digest(ul(hSession), data, ul(data.length), out, len));
    }

    public static void DigestKey(long hSession, long hKey) {
        check(lib.C_DigestKey(ul(hSession), ul(hKey)));
    }

    public static byte[] Encrypt(long hSession, byte[] data) {
        return output((out, len) -> lib.C_Encrypt(ul(hSession), data, ul(data.length), out, len));
    }

    public static byte[] EncryptUpdate(long hSession, byte[] data) {
        return output((out, len) -> lib.C_EncryptUpdate(ul(hSession), data, ul(data.length), out, len));
    }

    public static byte[] Decrypt(long hSession, byte[] data) {
        return output((out, len) -> lib.C_Decrypt(ul(hSession), data, ul(data.length), out, len));
    }

    public static byte[] DigestEncryptUpdate(long hSession, byte[] data) {
        return output((out, len) -> lib.C_DigestEncryptUpdate(ul(hSession), data, ul(data.length), out, len));
    }

    public static byte[] SignEncryptUpdate(long hSession, byte[] data) {
        return output((out, len) -> lib.C_SignEncryptUpdate(ul(hSession), data, ul(data.length), out, len));
    }

    public static byte[] DecryptDigestUpdate(long hSession, byte[] data) {
        return output((out, len) -> lib.C_DecryptDigestUpdate(ul(hSession), data, ul(data.length), out, len));
    }

    public static byte[] DecryptVerifyUpdate(long hSession, byte[] data) {
        return output((out, len) -> lib.C_DecryptVerifyUpdate(ul(hSession), data, ul(data.length), out, len));
    }

    /**
     * No length query here: the caller chooses len, and the module fills that many bytes of the
     * new array.
     */
    public static byte[] GenerateRandom(long hSession, int len) {
        byte[] out = new byte[len];
        check(lib.C_GenerateRandom(ul(hSession), out, ul(len)));
        return out;
    }
}
