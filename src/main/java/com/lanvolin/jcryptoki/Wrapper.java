/*
 * Loads a PKCS#11 module through JNA and exposes its functions as static methods that return the
 * raw CK_RV as an int, leaving the caller to compare it with CKR_OK. loadModule stores the bound
 * module in the static field lib, which EnhancedWrapper also uses, so it must run before any other
 * call here or there. Arguments pass through ul for native longs and through template for
 * attribute arrays. classToMap, longToString and flagsToString turn constant values back into
 * names for display.
 */
package com.lanvolin.jcryptoki;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.NativeLongByReference;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

/**
 * The PKCS#11 calls that only hand back a return code, made on the module that loadModule loaded.
 * CK_ULONG values and handles are native longs; every call returns the CK_RV as an int.
 */
public class Wrapper {

    /**
     * A return code exposed through Wrapper, with its value taken from CryptokiException.
     */
    public static class RetCode {
        public static final int CKR_ARGUMENTS_BAD = CryptokiException.CKR_ARGUMENTS_BAD;
    }

    /** Hex format of a 32-bit value, used inside String.format patterns. */
    public static final String HEXDEF = "%08x";

    /** The module's C_ functions, bound by name. */
    interface Module extends Library {
        /**
         * Each method name must match the exported C function, since JNA binds by name. The
         * parameter types set how the arguments are passed in native memory.
         */
        NativeLong C_Initialize(Pointer initArgs);
        NativeLong C_GetSlotList(byte tokenPresent, Pointer slotList, NativeLongByReference count);
        NativeLong C_GetSlotInfo(NativeLong slotID, SlotInfo info);
        NativeLong C_GetTokenInfo(NativeLong slotID, TokenInfo info);
        NativeLong C_GetMechanismList(NativeLong slotID, Pointer mechanismList, NativeLongByReference count);
        NativeLong C_InitToken(NativeLong slotID, byte[] pin, NativeLong pinLen, byte[] label);
        NativeLong C_InitPIN(NativeLong hSession, byte[] pin, NativeLong pinLen);
        NativeLong C_SetPIN(NativeLong hSession, byte[] oldPin, NativeLong oldLen, byte[] newPin, NativeLong newLen);
        NativeLong C_OpenSession(NativeLong slotID, NativeLong flags, Pointer application, NotifyCallback notify, LongRef hSession);
        NativeLong C_CloseSession(NativeLong hSession);
        NativeLong C_CloseAllSessions(NativeLong slotID);
        NativeLong C_GetSessionInfo(NativeLong hSession, SessionInfo info);
        NativeLong C_SetOperationState(NativeLong hSession, byte[] state, NativeLong stateLen, NativeLong hEncryptionKey, NativeLong hAuthenticationKey);
        NativeLong C_Login(NativeLong hSession, NativeLong userType, byte[] pin, NativeLong pinLen);
        NativeLong C_Logout(NativeLong hSession);
        NativeLong C_CreateObject(NativeLong hSession, Pointer template, NativeLong count, NativeLongByReference hObject);
        NativeLong C_CopyObject(NativeLong hSession, NativeLong hObject, Pointer template, NativeLong count, NativeLongByReference hNewObject);
        NativeLong C_DestroyObject(NativeLong hSession, NativeLong hObject);
        NativeLong C_GetObjectSize(NativeLong hSession, NativeLong hObject, NativeLongByReference size);
        NativeLong C_GetAttributeValue(NativeLong hSession, NativeLong hObject, CryptokiAttribute template, NativeLong count);
        NativeLong C_FindObjectsInit(NativeLong hSession, Pointer template, NativeLong count);
        NativeLong C_FindObjects(NativeLong hSession, Pointer objects, NativeLong maxCount, NativeLongByReference count);
        NativeLong C_FindObjectsFinal(NativeLong hSession);
        NativeLong C_EncryptInit(NativeLong hSession, Mechanism mechanism, NativeLong hKey);
        NativeLong C_Encrypt(NativeLong hSession, byte[] data, NativeLong dataLen, byte[] out, NativeLongByReference outLen);
        NativeLong C_EncryptUpdate(NativeLong hSession, byte[] data, NativeLong dataLen, byte[] out, NativeLongByReference outLen);
        NativeLong C_DecryptInit(NativeLong hSession, Mechanism mechanism, NativeLong hKey);
        NativeLong C_Decrypt(NativeLong hSession, byte[] data, NativeLong dataLen, byte[] out, NativeLongByReference outLen);
        NativeLong C_DigestInit(NativeLong hSession, Mechanism mechanism);
        NativeLong C_Digest(NativeLong hSession, byte[] data, NativeLong dataLen, byte[] out, NativeLongByReference outLen);
        NativeLong C_DigestUpdate(NativeLong hSession, byte[] data, NativeLong dataLen);
        NativeLong C_DigestKey(NativeLong hSession, NativeLong hKey);
        NativeLong C_SignInit(NativeLong hSession, Mechanism mechanism, NativeLong hKey);
        NativeLong C_Sign(NativeLong hSession, byte[] data, NativeLong dataLen, byte[] out, NativeLongByReference outLen);
        NativeLong C_SignUpdate(NativeLong hSession, byte[] data, NativeLong dataLen);
        NativeLong C_SignFinal(NativeLong hSession, byte[] out, NativeLongByReference outLen);
        NativeLong C_SignRecoverInit(NativeLong hSession, Mechanism mechanism, NativeLong hKey);
        NativeLong C_SignRecover(NativeLong hSession, byte[] data, NativeLong dataLen, byte[] out, NativeLongByReference outLen);
        NativeLong C_VerifyInit(NativeLong hSession, Mechanism mechanism, NativeLong hKey);
        NativeLong C_Verify(NativeLong hSession, byte[] data, NativeLong dataLen, byte[] signature, NativeLong signatureLen);
        NativeLong C_VerifyUpdate(NativeLong hSession, byte[] data, NativeLong dataLen);
        NativeLong C_VerifyFinal(NativeLong hSession, byte[] signature, NativeLong signatureLen);
        NativeLong C_VerifyRecoverInit(NativeLong hSession, Mechanism mechanism, NativeLong hKey);
        NativeLong C_VerifyRecover(NativeLong hSession, byte[] signature, NativeLong signatureLen, byte[] data, LongRef dataLen);
        NativeLong C_DigestEncryptUpdate(NativeLong hSession, byte[] data, NativeLong dataLen, byte[] out, NativeLongByReference outLen);
        NativeLong C_DecryptDigestUpdate(NativeLong hSession, byte[] data, NativeLong dataLen, byte[] out, NativeLongByReference outLen);
        NativeLong C_SignEncryptUpdate(NativeLong hSession, byte[] data, NativeLong dataLen, byte[] out, NativeLongByReference outLen);
        NativeLong C_DecryptVerifyUpdate(NativeLong hSession, byte[] data, NativeLong dataLen, byte[] out, NativeLongByReference outLen);
        NativeLong C_GenerateKey(NativeLong hSession, Mechanism mechanism, Pointer template, NativeLong count, NativeLongByReference hKey);
        NativeLong C_GenerateKeyPair(NativeLong hSession, Mechanism mechanism, Pointer publicTemplate, NativeLong publicCount,
                Pointer privateTemplate, NativeLong privateCount, LongRef hPublicKey, LongRef hPrivateKey);
        NativeLong C_WrapKey(NativeLong hSession, Mechanism mechanism, NativeLong hWrappingKey, NativeLong hKey, byte[] out, NativeLongByReference outLen);
        NativeLong C_UnwrapKey(NativeLong hSession, Mechanism mechanism, NativeLong hUnwrappingKey, byte[] wrappedKey, NativeLong wrappedKeyLen,
                Pointer template, NativeLong count, NativeLongByReference hKey);
        NativeLong C_DeriveKey(NativeLong hSession, Mechanism mechanism, NativeLong hBaseKey, Pointer template, NativeLong count, NativeLongByReference hKey);
        NativeLong C_SeedRandom(NativeLong hSession, byte[] seed, NativeLong seedLen);
        NativeLong C_GenerateRandom(NativeLong hSession, byte[] out, NativeLong len);
        NativeLong C_GetFunctionStatus(NativeLong hSession);
    }

    /**
     * Null until loadModule runs. Each later loadModule replaces it for every caller, so all calls
     * use the module loaded most recently.
     */
    static Module lib;

    /**
     * Loads the PKCS#11 module at modulePath, initializes it and lists its slots, only those that
     * hold a token when tokenPresent is true. A module already initialized is used as it is.
     */
    public static SlotList loadModule(String modulePath, boolean tokenPresent) {
        lib = Native.load(modulePath, Module.class);
        // A NULL argument asks for default initialization. CKR_CRYPTOKI_ALREADY_INITIALIZED is
        // accepted, so loading a module that is already initialized does not fail.
        int nRes = rv(lib.C_Initialize(null));
        if (nRes != CryptokiException.CKR_OK && nRes != CryptokiException.CKR_CRYPTOKI_ALREADY_INITIALIZED) {
            throw new CryptokiException(nRes);
        }
        // SlotList receives the raw slot IDs; tokenPresent goes to C_GetSlotList as 1 or 0.
        return new SlotList(EnhancedWrapper.GetSlotList(tokenPresent));
    }

    /**
     * Keeps the low 32 bits of the CK_RV.
     */
    static int rv(NativeLong ckr) {
        return ckr.intValue();
    }

    static NativeLong ul(long value) {
        return new NativeLong(value);
    }

    /** The attributes laid out as one contiguous CK_ATTRIBUTE array, never NULL, even when empty. */
    static Pointer template(CryptokiAttribute[] attrs) {
        // The size of one CK_ATTRIBUTE comes from a blank instance, so it follows the platform's
        // pointer and long widths.
        int size = new CryptokiAttribute(0, (byte[]) null).size();
        // At least one slot is allocated, since an empty attrs would otherwise need a zero-size
        // block. The count passed alongside is still 0.
        Memory array = new Memory((long) size * Math.max(1, attrs.length));
        for (int i = 0; i < attrs.length; i++) {
            // write pushes the Java fields into the structure's own memory before its bytes are
            // copied; without it the copy could hold stale values. Only the pointer in pValue is
            // copied, so each attribute's value buffer must stay reachable until the native call
            // returns.
            attrs[i].write();
            array.write((long) i * size, attrs[i].getPointer().getByteArray(0, size), 0, size);
        }
        return array;
    }

    /**
     * Maps the value of each public static int or long constant declared in cls to
     * "SimpleClassName.NAME"; names that share a value are joined with '|'.
     */
    public static Map<Long, String> classToMap(Class<?> cls) {
        // Keyed by long, so both int and long constants fit, and getLong widens an int field.
        // Example: public static int fields A and B of class K, both equal to 4, give the entry 4
        // → "K.A|K.B", in the order that getDeclaredFields returns them.
        Map<Long, String> map = new HashMap<Long, String>();
        for (Field field : cls.getDeclaredFields()) {
            int mod = field.getModifiers();
            if (!Modifier.isPublic(mod) || !Modifier.isStatic(mod)
                    || (field.getType() != int.class && field.getType() != long.class)) {
                continue;
            }
            try {
                map.merge(field.getLong(null), cls.getSimpleName() + "." + field.getName(), (a, b) -> a + "|" + b);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return map;
    }

    /**
     * The names of value whose qualified or plain name starts with prefix (an empty prefix keeps
     * them all), joined with '|'; an empty string when there is none.
     */
    public static String longToString(Map<Long, String> map, String prefix, long value) {
        // Splits the joined entry from classToMap and keeps each plain name whose qualified or
        // plain form starts with prefix. Example: entry "K.CKR_OK|K.OTHER" with prefix "CKR_"
        // gives "CKR_OK"; prefix "K." gives "CKR_OK|OTHER".
        StringJoiner names = new StringJoiner("|");
        String qualified = map.get(value);
        if (qualified != null) {
            for (String q : qualified.split("\\|")) {
                // Takes the part after the first dot. With no dot, indexOf gives -1 and the whole
                // string is kept.
                String name = q.substring(q.indexOf('.') + 1);
                if (q.startsWith(prefix) || name.startsWith(prefix)) {
                    names.add(name);
                }
            }
        }
        return names.toString();
    }

    /** The names of the bits set in flags, joined with '|'. */
    public static String flagsToString(Map<Long, String> map, int flags) {
        // Tests each of the 32 bits and names only those that are both set and have a constant in
        // map. Set bits with no constant are dropped without notice. Example: flags 0x5 checks
        // values 1 and 4 and joins their names.
        StringJoiner names = new StringJoiner("|");
        for (int bit = 0; bit < 32; bit++) {
            // 1 << 31 is negative, so bit 31 is looked up as the sign-extended long. It matches
            // only a constant stored that way, such as an int field widened by classToMap.
            if ((flags & (1 << bit)) != 0 && map.containsKey((long) (1 << bit))) {
                names.add(longToString(map, "", 1 << bit));
            }
        }
        return names.toString();
    }

    public static int OpenSession(long slotID, int flags, Pointer application, NotifyCallback notify, LongRef session) {
        // flags is widened to CK_ULONG, session receives the new handle, and application and
        // notify go to the module for its CK_NOTIFY callbacks.
        return rv(lib.C_OpenSession(ul(slotID), ul(flags), application, notify, session));
    }

    public static int CloseSession(long hSession) {
        return rv(lib.C_CloseSession(ul(hSession)));
    }

    /**
     * Closes every session the application has on that slot, not just one.
     */
    public static int CloseAllSessions(long slotID) {
        return rv(lib.C_CloseAllSessions(ul(slotID)));
    }

    public static int GetSessionInfo(long hSession, SessionInfo info) {
        return rv(lib.C_GetSessionInfo(ul(hSession), info));
    }

    /** The label goes to the token blank-padded to its 32 bytes. */
    public static int InitToken(long slotID, byte[] pin, byte[] label) {
        // A label longer than 32 bytes is cut off, and a shorter one is filled with spaces: a
        // 3-byte label becomes those 3 bytes plus 29 blanks. The buffer has no NUL terminator.
        byte[] padded = new byte[32];
        java.util.Arrays.fill(padded, (byte) ' ');
        System.arraycopy(label, 0, padded, 0, Math.min(label.length, padded.length));
        return rv(lib.C_InitToken(ul(slotID), pin, ul(pin.length), padded));
    }

    public static int InitPIN(long hSession, byte[] pin) {
        return rv(lib.C_InitPIN(ul(hSession), pin, ul(pin.length)));
    }

    public static int SetPIN(long hSession, byte[] oldPin, byte[] newPin) {
        return rv(lib.C_SetPIN(ul(hSession), oldPin, ul(oldPin.length), newPin, ul(newPin.length)));
    }

    public static int Login(long hSession, int userType, byte[] pin) {
        // userType is widened to CK_ULONG; the PIN bytes go as given, with no terminator.
        return rv(lib.C_Login(ul(hSession), ul(userType), pin, ul(pin.length)));
    }

    public static int Logout(long hSession) {
        return rv(lib.C_Logout(ul(hSession)));
    }

    /**
     * Starts a search that EnhancedWrapper.FindObjects continues and FindObjectsFinal ends. An
     * empty attrs matches every object the session can see.
     */
    public static int FindObjectsInit(long hSession, CryptokiAttribute[] attrs) {
        return rv(lib.C_FindObjectsInit(ul(hSession), template(attrs), ul(attrs.length)));
    }

    public static int FindObjectsFinal(long hSession) {
        return rv(lib.C_FindObjectsFinal(ul(hSession)));
    }

    public static int DestroyObject(long hSession, long hObject) {
        return rv(lib.C_DestroyObject(ul(hSession), ul(hObject)));
    }

    public static int GenerateKeyPair(long hSession, Mechanism mech, CryptokiAttribute[] attrsPub, CryptokiAttribute[] attrsPri,
            LongRef hPubKey, LongRef hPriKey) {
        // Each template is built into its own native array, so both attribute arrays must stay
        // reachable for the call.
        return rv(lib.C_GenerateKeyPair(ul(hSession), mech, template(attrsPub), ul(attrsPub.length),
                template(attrsPri), ul(attrsPri.length), hPubKey, hPriKey));
    }

    /**
     * Starts a signature completed by EnhancedWrapper.Sign, or by SignUpdate followed by
     * EnhancedWrapper.SignFinal.
     */
    public static int SignInit(long hSession, Mechanism mech, long hKey) {
        return rv(lib.C_SignInit(ul(hSession), mech, ul(hKey)));
    }

    /**
     * Feeds one more data part into the operation SignInit started; it can be called any number of
     * times before EnhancedWrapper.SignFinal.
     */
    public static int SignUpdate(long hSession, byte[] data) {
        return rv(lib.C_SignUpdate(ul(hSession), data, ul(data.length)));
    }

    /**
     * Prepares the key for EnhancedWrapper.SignRecover.
     */
    public static int SignRecoverInit(long hSession, Mechanism mech, long hKey) {
        return rv(lib.C_SignRecoverInit(ul(hSession), mech, ul(hKey)));
    }

    public static int VerifyInit(long hSession, Mechanism mech, long hKey) {
        return rv(lib.C_VerifyInit(ul(hSession), mech, ul(hKey)));
    }

    public static int VerifyUpdate(long hSession, byte[] data) {
        return rv(lib.C_VerifyUpdate(ul(hSession), data, ul(data.length)));
    }

    /**
     * Takes data and signature in one call after VerifyInit. A bad signature comes back only as a
     * nonzero return code, never as an exception.
     */
    public static int Verify(long hSession, byte[] data, byte[] signature) {
        return rv(lib.C_Verify(ul(hSession), data, ul(data.length), signature, ul(signature.length)));
    }

    /**
     * Ends a multipart verification fed by VerifyUpdate; as with Verify, a mismatch shows only in
     * the return code.
     */
    public static int VerifyFinal(long hSession, byte[] signature) {
        return rv(lib.C_VerifyFinal(ul(hSession), signature, ul(signature.length)));
    }

    /**
     * Prepares the key for VerifyRecover below.
     */
    public static int VerifyRecoverInit(long hSession, Mechanism mech, long hKey) {
        return rv(lib.C_VerifyRecoverInit(ul(hSession), mech, ul(hKey)));
    }

    /** data is the output buffer; dataLen is set to its size before the call and holds the length after. */
    public static int VerifyRecover(long hSession, byte[] signature, byte[] data, LongRef dataLen) {
        // Writes data.length into the length slot before the call so the module knows the buffer's
        // capacity. Afterwards the slot holds the recovered length, and bytes of data past it are
        // not part of the result.
        dataLen.getPointer().setNativeLong(0, ul(data.length));
        return rv(lib.C_VerifyRecover(ul(hSession), signature, ul(signature.length), data, dataLen));
    }

    /**
     * Starts a digest that DigestUpdate or DigestKey continue, or that EnhancedWrapper.Digest
     * completes in one call.
     */
    public static int DigestInit(long hSession, Mechanism mech) {
        return rv(lib.C_DigestInit(ul(hSession), mech));
    }

    public static int DigestUpdate(long hSession, byte[] data) {
        return rv(lib.C_DigestUpdate(ul(hSession), data, ul(data.length)));
    }

    /**
     * Starts an encryption completed by EnhancedWrapper.Encrypt or continued by
     * EnhancedWrapper.EncryptUpdate.
     */
    public static int EncryptInit(long hSession, Mechanism mech, long hKey) {
        return rv(lib.C_EncryptInit(ul(hSession), mech, ul(hKey)));
    }

    /**
     * Starts a decryption completed by EnhancedWrapper.Decrypt.
     */
    public static int DecryptInit(long hSession, Mechanism mech, long hKey) {
        return rv(lib.C_DecryptInit(ul(hSession), mech, ul(hKey)));
    }

    public static int GetFunctionStatus(long hSession) {
        return rv(lib.C_GetFunctionStatus(ul(hSession)));
    }

    /**
     * Mixes the seed bytes into the token's generator, the one that EnhancedWrapper.GenerateRandom
     * draws from.
     */
    public static int SeedRandom(long hSession, byte[] seed) {
        return rv(lib.C_SeedRandom(ul(hSession), seed, ul(seed.length)));
    }

    public static int SetOperationState(long hSession, byte[] state, long hEncryptionKey, long hAuthenticationKey) {
        // Restores a saved operation state; the two key handles are widened to CK_ULONG like every
        // other handle.
        return rv(lib.C_SetOperationState(ul(hSession), state, ul(state.length), ul(hEncryptionKey), ul(hAuthenticationKey)));
    }
}
