/*
 * Opens and drives one PKCS#11 session on a token and forwards every operation to the native
 * library. The constructor opens the session and keeps its handle. If the slot ID has become
 * invalid, it rescans for slots that hold a token, moves the token to the first one and retries
 * once. Each later method passes that handle to Wrapper or EnhancedWrapper. Int results are raw
 * return codes, byte arrays carry output, and new key handles are wrapped as Key objects through
 * CryptokiObject.Create. As PKCS#11 requires, an xxxInit call must come before its single-part,
 * update or final calls on the same session.
 */
package com.lanvolin.jcryptoki;

import com.sun.jna.Pointer;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;

public class Session {

    public static final String userTypeToString(int cku) {
        // Looks up the name of a CKU_ constant, for example 1 gives the name of CKU_USER; the CKU
        // prefix leaves out the CKF_ session flags that share the map.
        return Wrapper.longToString(I2S, "CKU", cku);
    }

    /**
     * Set only by a successful close(), and read only by isOpen(); no other method checks it
     * before using the handle.
     */
    private boolean closed = false;

    /**
     * Handle from OpenSession. Every operation, the object collection and each SessionInfo query
     * use it.
     */
    private long hSession;
    private Token token;
    private CryptokiObjectCollection objects;

    // user types
    public static final int CKU_SO = 0;
    public static final int CKU_USER = 1;
    public static final int CKU_CONTEXT_SPECIFIC = 2;

    private static final Map<Long, String> I2S = Wrapper.classToMap(Session.class);
    /**
     * Bits for the flags argument of Token.openSession, combined with |, e.g. CKF_SERIAL_SESSION |
     * CKF_RW_SESSION = 0x6 for a read/write session. PKCS#11 requires the serial bit.
     */
    public static int CKF_RW_SESSION = 0x2;
    public static int CKF_SERIAL_SESSION = 0x4;

    /**
     * Package-private: reached through Token.openSession. application and notify go to the library
     * unchanged and may be null, as the single-argument openSession passes them.
     */
    Session(Token token, int flags, Pointer application, NotifyCallback notify) {
        int nRes = 0;
        LongRef session = new LongRef();
        nRes = Wrapper.OpenSession(token.getSlot().getSlotID(), flags, application, notify, session);
        if(nRes ==CryptokiException.CKR_SLOT_ID_INVALID){
            System.out.println("Underlying PKCS#11 bug: Slot id no more valid " + token.getSlot().getSlotID());
            // Passing true lists only slots that currently hold a token.
            long[] slots = EnhancedWrapper.GetSlotList(true);
            System.out.println("New Slots found: " + slots.length);
            SlotList slotList = new SlotList(slots);
            if (slotList.size() > 0) {
                // Takes whichever slot comes first, not necessarily the same device. setSlot makes
                // the Token itself report the new slot from then on.
                Slot slotFound = slotList.get(0);
                token.setSlot(slotFound);
                System.out.println("New Slots Set");
                // Only one retry is made. A second failure, including another CKR_SLOT_ID_INVALID,
                // is caught by the check below.
                nRes = Wrapper.OpenSession(token.getSlot().getSlotID(), flags, application, notify, session);
            }
            else {
                System.out.println("No Slots found");
                throw new CryptokiException(nRes);
            }
            
        }
        // also the result of the retry on the rescanned slot
        if (nRes != 0) {
            throw new CryptokiException(nRes);
        }
        
        // The handle is read only after the open succeeded, so a constructed Session always holds
        // a live handle.
        hSession = session.val();
        this.token = token;
        objects = new CryptokiObjectCollection(hSession);
    }

    public Token getToken() {
        return token;
    }

    /**
     * Fetches a fresh SessionInfo on every call, so logins and logouts done elsewhere in the
     * application show up. A failed query throws CryptokiException.
     */
    public boolean isLoggedIn() {
        return getInfo().isLoggedIn();
    }

    public boolean isOpen() {
        return !closed;
    }

    // object access method --------------------------------
    public CryptokiObjectCollection getObjects() {
        return objects;
    };

    // session management methods ---------------------
    public SessionInfo getInfo() {
        // Builds a new structure per call rather than caching it, so the state is current; throws
        // CryptokiException if the library reports an error.
        return new SessionInfo(hSession);
    }

    /**
     * On a nonzero code the flag stays false, so isOpen() still reports true and the caller may
     * retry.
     */
    public int close() {
        int nRes = Wrapper.CloseSession(hSession);
        if (nRes != 0) {
            return nRes;
        }
        closed = true;
        return 0;
    }

    // login and password
    public int setPIN(String oldPin, String newPin) {
        // UTF-8 is a charset every Java platform must support, so the CKR_ARGUMENTS_BAD branch is
        // not expected in practice. A null PIN throws NullPointerException from getBytes.
        byte[] boldpin = null;
        byte[] bnewpin = null;

        try {
            boldpin = oldPin.getBytes("UTF-8");
            bnewpin = newPin.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return Wrapper.RetCode.CKR_ARGUMENTS_BAD;
        }

        return Wrapper.SetPIN(hSession, boldpin, bnewpin);
    }

    public int setPIN(byte[] oldPin, byte[] newPin) {
        return Wrapper.SetPIN(hSession, oldPin, newPin);
    }

    /**
     * userType is one of the CKU_ values, e.g. CKU_USER (1) for the normal user or CKU_SO (0) for
     * the security officer.
     */
    public int login(int userType, String pin) {
        try {
            return Wrapper.Login(hSession, userType, pin.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return Wrapper.RetCode.CKR_ARGUMENTS_BAD;
        }
    }

    /**
     * Bytes go to the library as given, for PINs whose encoding is not UTF-8.
     */
    public int login(int userType, byte[] pin) {
        return Wrapper.Login(hSession, userType, pin);
    }

    public int logout() {
        return Wrapper.Logout(hSession);
    }

    /**
     * PKCS#11 accepts this only in a read/write session where the security officer is logged in.
     */
    public int initPIN(String pin) {
        try {
            return Wrapper.InitPIN(hSession, pin.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return Wrapper.RetCode.CKR_ARGUMENTS_BAD;
        }
    }

    public int initPIN(byte[] pin) {
        return Wrapper.InitPIN(hSession, pin);
    }

    // sign/verify methods -------------------------------------------------

    // sign methods
    public int signInit(Mechanism mech, Key key) {
        return Wrapper.SignInit(hSession, mech, key.getHandle());
    }

    public int signUpdate(byte[] data) {
        return Wrapper.SignUpdate(hSession, data);
    }

    /**
     * Single-part form: per PKCS#11 it ends the operation opened by signInit.
     */
    public byte[] sign(byte[] data) {
        return EnhancedWrapper.Sign(hSession, data);
    }

    public byte[] signFinal() {
        return EnhancedWrapper.SignFinal(hSession);
    }

    public int signRecoverInit(Mechanism mech, Key key) {
        return Wrapper.SignRecoverInit(hSession, mech, key.getHandle());
    }

    public byte[] signRecover(byte[] data) {
        return EnhancedWrapper.SignRecover(hSession, data);
    }

    // verify methods
    public int verifyInit(Mechanism mech, Key key) {
        return Wrapper.VerifyInit(hSession, mech, key.getHandle());
    }

    public int verifyUpdate(byte[] data) {
        return Wrapper.VerifyUpdate(hSession, data);
    }

    /**
     * Returns 0 for a valid signature. A bad signature comes back as a nonzero code, not as an
     * exception.
     */
    public int verify(byte[] data, byte[] signature) {
        return Wrapper.Verify(hSession, data, signature);
    }

    public int verifyFinal(byte[] signature) {
        return Wrapper.VerifyFinal(hSession, signature);
    }

    public int verifyRecoverInit(Mechanism mech, Key key) {
        return Wrapper.VerifyRecoverInit(hSession, mech, key.getHandle());
    }

    public int verifyRecover(byte[] data, byte[] signature) {
        LongRef dataLen = new LongRef();
        return Wrapper.VerifyRecover(hSession, signature, data, dataLen);
    }

    // -------------------------------------------------------------------------

    // digest methods

    public int digestInit(Mechanism mech) {
        return Wrapper.DigestInit(hSession, mech);
    }

    public byte[] digest(byte[] data) {
        return EnhancedWrapper.Digest(hSession, data);
    }

    public byte[] digestFinal() {
        return null;
    }

    public int digestUpdate(byte[] data) {
        return Wrapper.DigestUpdate(hSession, data);
    }

    public void digestKey(Key key) {
        EnhancedWrapper.DigestKey(hSession, key.getHandle());
    }

    // --------------------------------------------------------------------------

    // Encrypt methods

    public int encryptInit(Mechanism mech, Key key) {
        return Wrapper.EncryptInit(hSession, mech, key.getHandle());
    }

    /**
     * Single-part form: needs encryptInit first and ends that operation.
     */
    public byte[] encrypt(byte[] data) {
        return EnhancedWrapper.Encrypt(hSession, data);
    }

    public byte[] encryptFinal() {
        return null;
    }

    public byte[] encryptUpdate(byte[] data) {
        return EnhancedWrapper.EncryptUpdate(hSession, data);
    }

    public byte[] digestEncryptUpdate(byte[] data, Key key) {
        return EnhancedWrapper.DigestEncryptUpdate(hSession, data);
    }

    /**
     * Dual-function update: PKCS#11 needs both a sign and an encrypt operation already active on
     * this session.
     */
    public byte[] signEncryptUpdate(byte[] data) {
        return EnhancedWrapper.SignEncryptUpdate(hSession, data);
    }

    // -----------------------------------------------------------------------

    // decrypt mehtods

    public int decryptInit(Mechanism mech, Key key) {
        return Wrapper.DecryptInit(hSession, mech, key.getHandle());
    }

    public byte[] decrypt(byte[] data) {
        return EnhancedWrapper.Decrypt(hSession, data);
    }

    public byte[] decryptFinal() {
        return null;
    }

    /**
     * Like the other dual updates, this needs both decryptInit and digestInit done beforehand.
     */
    public byte[] decryptDigestUpdate(byte[] data) {
        return EnhancedWrapper.DecryptDigestUpdate(hSession, data);
    }

    public byte[] decryptVerifyUpdate(byte[] data) {
        return EnhancedWrapper.DecryptVerifyUpdate(hSession, data);
    }

    // ----------------------------------------------------------------------

    // key management methods
    public Key deriveKey(Mechanism mechanism, Key baseKey, ArrayList<CryptokiAttribute> template) {
        // The list is copied to an array of the same size; an empty template gives a zero-length
        // array.
        CryptokiAttribute[] attrs = new CryptokiAttribute[template.size()];
        template.toArray(attrs);
        long hKey = EnhancedWrapper.DeriveKey(hSession, mechanism, baseKey.getHandle(), attrs);
        // The cast throws ClassCastException if Create builds an object that is not a Key for the
        // new handle.
        return (Key) CryptokiObject.Create(hSession, hKey);

    }

    public byte[] wrapKey(Mechanism mech, Key wrappingKey, Key keyToWrap) {
        return EnhancedWrapper.WrapKey(hSession, mech, wrappingKey.getHandle(), keyToWrap.getHandle());
    }

    public Key unwrapKey(Mechanism mech, Key unwrappingKey, byte[] wrappedKey, ArrayList<CryptokiAttribute> attList) {
        CryptokiAttribute[] attrs = new CryptokiAttribute[attList.size()];
        attList.toArray(attrs);

        long hKey = EnhancedWrapper.UnwrapKey(hSession, mech, unwrappingKey.getHandle(), wrappedKey, attrs);
        return (Key) CryptokiObject.Create(hSession, hKey);
    }

    /**
     * The whole attribute template comes from attList; mech chooses the key type to generate.
     */
    public Key generateKey(Mechanism mech, ArrayList<CryptokiAttribute> attList) {
        CryptokiAttribute[] attrs = new CryptokiAttribute[attList.size()];
        attList.toArray(attrs);

        long hKey = EnhancedWrapper.GenerateKey(hSession, mech, attrs);
        return (Key) CryptokiObject.Create(hSession, hKey);
    }

    /**
     * Unlike the other key methods it calls Wrapper directly, and it turns a nonzero code into a
     * CryptokiException.
     */
    public Key[] generateKeyPair(Mechanism mech, ArrayList<CryptokiAttribute> attListPub, ArrayList<CryptokiAttribute> attListPri) {
        LongRef hPubKey = new LongRef();
        LongRef hPriKey = new LongRef();
        int nRes = 0;

        CryptokiAttribute[] attrsPub = new CryptokiAttribute[attListPub.size()];
        attListPub.toArray(attrsPub);

        CryptokiAttribute[] attrsPri = new CryptokiAttribute[attListPri.size()];
        attListPri.toArray(attrsPri);

        nRes = Wrapper.GenerateKeyPair(hSession, mech, attrsPub, attrsPri, hPubKey, hPriKey);

        if (nRes != 0) {
            throw new CryptokiException(nRes);
        }

        // Order is fixed: index 0 is the public key, index 1 the private key.
        Key[] keys = new Key[2];
        keys[0] = (Key) CryptokiObject.Create(hSession, hPubKey.val());
        keys[1] = (Key) CryptokiObject.Create(hSession, hPriKey.val());

        return keys;
    }

    // ---------------------------------------------------

    // Random methods

    public byte[] generateRandom(int len) {
        return EnhancedWrapper.GenerateRandom(hSession, len);
    }

    public int getFunctionStatus() {
        return Wrapper.GetFunctionStatus(hSession);
    }

    public byte[] getOperationState() {
        return null;
    }

    public int seedRandom(byte[] seed) {
        return Wrapper.SeedRandom(hSession, seed);
    }

    /**
     * Both keys are dereferenced, so neither may be null here.
     */
    public int setOperationState(byte[] data, Key encKey, Key autKey) {

        return Wrapper.SetOperationState(hSession, data, encKey.getHandle(), autKey.getHandle());
    }

}
