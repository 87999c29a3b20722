/*
 * Exercises the PKCS#11 wrapper on one read-write serial session that is opened on the first slot
 * and shared by all tests. Each test starts logged in as the user and ends logged out. Login,
 * logout, PIN and init calls return a PKCS#11 code that the tests compare with 0 or a CKR_
 * constant, while sign and openSession report failure by throwing CryptokiException. Tests that
 * log out or change the PIN log back in or restore it, because the next test's setup asserts that
 * a login with PIN succeeds.
 */
package com.lanvolin.jcryptoki;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Runs on the SoftHSM2 token CNS (PIN 12345, PUK 12345678) that stubs/hosts.sh makes. */
class CryptokiTest {
    /**
     * The PUK serves as the security officer's PIN for the CKU_SO login.
     */
    static final String PIN = "12345", PUK = "12345678";
    static Token token;
    static Session session;

    @BeforeAll
    static void open() {
        SlotList slots = Wrapper.loadModule(System.getProperty("pkcs11.module"), true);
        token = slots.get(0).getToken();
        session = token.openSession(SessionInfo.CKF_RW_SESSION | SessionInfo.CKF_SERIAL_SESSION);
    }

    @AfterAll
    static void close() {
        assertEquals(0, session.close());
        assertFalse(session.isOpen());
    }

    @BeforeEach
    void login() {
        // This is asserted, so a test that left the PIN changed makes every following test fail at
        // setup.
        assertEquals(0, session.login(Session.CKU_USER, PIN));
    }

    @AfterEach
    void logout() {
        session.logout();
    }

    /**
     * Copies into an ArrayList, which can grow unlike Arrays.asList; with no arguments it gives an
     * empty template.
     */
    static ArrayList<CryptokiAttribute> template(CryptokiAttribute... attrs) {
        return new ArrayList<CryptokiAttribute>(Arrays.asList(attrs));
    }

    @Test
    void slotTokenAndMechanisms() {
        Slot slot = token.getSlot();
        assertTrue(slot.isTokenPresent());
        assertTrue(slot.getInfo().toString().contains("CKF_TOKEN_PRESENT"));
        assertEquals("CNS", token.getInfo().getLabel());
        // The codes are CKM_RSA_PKCS_KEY_PAIR_GEN, CKM_RSA_PKCS, CKM_EC_KEY_PAIR_GEN and
        // CKM_ECDSA.
        assertTrue(token.getMechanismList().containsAll(List.of(0x0L, 0x1L, 0x1040L, 0x1041L)));
        // a slot not yet asked for its info prints its description
        assertEquals(slot.getInfo().getDescription(), new SlotList(EnhancedWrapper.GetSlotList(true)).get(0).toString());
    }

    @Test
    void staleSlotIdRetriesOnTheRescannedSlotAndReportsItsFailure() {
        // no such slot: the rescanned slot is tried, and refuses a session without CKF_SERIAL_SESSION
        Token stale = new Token(token.getSlot());
        stale.setSlot(new Slot(0x7FFFFFFFL));
        CryptokiException ex = assertThrows(CryptokiException.class, () -> stale.openSession(SessionInfo.CKF_RW_SESSION));
        assertEquals(CryptokiException.CKR_SESSION_PARALLEL_NOT_SUPPORTED, ex.getCKR());
        // After the retry the Token holds the rescanned slot, whose ID matches the real token's.
        assertEquals(token.getSlot().getSlotID(), stale.getSlot().getSlotID());
    }

    @Test
    void loginStateAndWrongPin() {
        assertTrue(session.isLoggedIn());
        // login reports failure as a return value, CKR_USER_ALREADY_LOGGED_IN here and
        // CKR_PIN_INCORRECT for a wrong PIN, with no exception.
        assertEquals(CryptokiException.CKR_USER_ALREADY_LOGGED_IN, session.login(Session.CKU_USER, PIN));
        assertEquals(0, session.logout());
        assertFalse(session.isLoggedIn());
        assertEquals(CryptokiException.CKR_PIN_INCORRECT, session.login(Session.CKU_USER, "99999"));
        // 0xA0 is the PKCS#11 code for CKR_PIN_INCORRECT; user types 1 and 0 and key type 3 map to
        // their names in the same way.
        assertEquals("CKR_PIN_INCORRECT", CryptokiException.errorToString(0xA0));
        assertEquals("CKU_USER", Session.userTypeToString(1));
        assertEquals("CKU_SO", Session.userTypeToString(0));
        assertEquals("CKK_EC", Key.typeToString(3));
        // Logs back in so the session ends logged in like the other tests, ready for the
        // @AfterEach logout.
        login();
    }

    @Test
    void setPinThenInitPinAsSecurityOfficer() {
        assertEquals(0, session.setPIN(PIN, "54321"));
        session.logout();
        assertEquals(CryptokiException.CKR_PIN_INCORRECT, session.login(Session.CKU_USER, PIN));
        assertEquals(0, session.login(Session.CKU_USER, "54321"));
        session.logout();
        // The PUK logs in as security officer, which gives the read-write SO state; initPIN then
        // sets the user PIN back to PIN, and the final login proves it.
        assertEquals(0, session.login(Session.CKU_SO, PUK));
        assertEquals(SessionInfo.CKF_RW_SO_FUNCTIONS, session.getInfo().getState());
        assertEquals(0, session.initPIN(PIN));
        session.logout();
        login();
    }

    @Test
    void rsaKeyPairSignVerifyEncryptDecrypt() {
        Key[] keys = session.generateKeyPair(new Mechanism(0x0 /*CKM_RSA_PKCS_KEY_PAIR_GEN*/),
                template(new CryptokiAttribute(ClientInterface.CKA_LABEL, "rsa"),
                        new CryptokiAttribute(0x121 /*CKA_MODULUS_BITS*/, Integer.valueOf(1024))),
                template(new CryptokiAttribute(ClientInterface.CKA_LABEL, "rsa")));
        RSAPublicKey pub = (RSAPublicKey) keys[0];
        RSAPrivateKey pri = (RSAPrivateKey) keys[1];
        // A 1024-bit modulus is 128 bytes, and so is each PKCS#1 signature made with it.
        assertEquals(128, pub.getModulus().length);
        assertArrayEquals(new byte[] { 1, 0, 1 }, pub.getPublicExponent());
        // toString joins the key type and the label with a slash.
        assertEquals("CKK_RSA/rsa", pri.toString());
        assertEquals(CryptokiObject.CKO_PRIVATE_KEY, pri.getObjectClass());
        assertTrue(pri.isPrivate());

        byte[] data = "data".getBytes(StandardCharsets.UTF_8);
        Mechanism sha256rsa = new Mechanism(0x40 /*CKM_SHA256_RSA_PKCS*/);
        assertEquals(0, session.signInit(sha256rsa, pri));
        byte[] signature = session.sign(data);
        assertEquals(128, signature.length);
        assertEquals(0, session.verifyInit(sha256rsa, pub));
        assertEquals(0, session.verify(data, signature));
        // verify ends the operation, so verifyInit is needed again before the second check; the
        // wrong data gives CKR_SIGNATURE_INVALID as a return value.
        assertEquals(0, session.verifyInit(sha256rsa, pub));
        assertEquals(CryptokiException.CKR_SIGNATURE_INVALID, session.verify("other".getBytes(), signature));

        Mechanism rsa = new Mechanism(0x1 /*CKM_RSA_PKCS*/);
        assertEquals(0, session.encryptInit(rsa, pub));
        // PKCS#1 encryption pads at random, so only the decrypt round trip is checked.
        byte[] encrypted = session.encrypt(data);
        assertEquals(0, session.decryptInit(rsa, pri));
        assertArrayEquals(data, session.decrypt(encrypted));
    }

    @Test
    void ecKeyPairAndEcdsaSha256() {
        // These bytes are passed as CKA_EC_PARAMS, and the private key reports the same bytes
        // back.
        byte[] p256 = { 6, 8, 42, (byte) 0x86, 0x48, (byte) 0xce, 0x3d, 3, 1, 7 };
        Key[] keys = session.generateKeyPair(new Mechanism(0x1040 /*CKM_EC_KEY_PAIR_GEN*/),
                template(new CryptokiAttribute(0x180 /*CKA_EC_PARAMS*/, p256)), template());
        ECPublicKey pub = (ECPublicKey) keys[0];
        ECPrivateKey pri = (ECPrivateKey) keys[1];
        assertArrayEquals(p256, pri.getECParameters());
        // 67 bytes are a 65-byte uncompressed point, 0x04 followed by two 32-byte coordinates,
        // inside a 2-byte DER OCTET STRING header.
        assertEquals(67, pub.getECPoint().length);
        assertEquals(Key.CKK_EC, pub.getKeyType());
        assertEquals(0, session.signInit(new Mechanism(0x1044 /*CKM_ECDSA_SHA256*/), pri));
        byte[] signature = session.sign(new byte[100]);
        // The ECDSA output is r followed by s, 32 bytes each for this curve.
        assertEquals(64, signature.length);
    }

    @Test
    void createFindCopyDestroyObject() {
        CryptokiObjectCollection objects = session.getObjects();
        List<CryptokiAttribute> label = template(new CryptokiAttribute(ClientInterface.CKA_LABEL, "note"));
        Data data = (Data) objects.create(template(new CryptokiAttribute(0x0 /*CKA_CLASS*/, Integer.valueOf(CryptokiObject.CKO_DATA)),
                new CryptokiAttribute(ClientInterface.CKA_LABEL, "note"), new CryptokiAttribute(16 /*CKA_APPLICATION*/, "app"),
                new CryptokiAttribute(17 /*CKA_VALUE*/, new byte[] { 1, 2, 3 })));
        assertEquals("app/note", data.toString());
        Data found = (Data) objects.find(label);
        assertEquals(data.getHandle(), found.getHandle());
        assertArrayEquals(new byte[] { 1, 2, 3 }, found.getValue());
        // Copy with an empty template duplicates the object along with its label, so a find for up
        // to 10 matches gets 2.
        CryptokiObject copy = data.Copy(template());
        assertEquals(2, objects.find(label, 10).size());
        assertEquals(0, objects.destroy(copy));
        assertEquals(0, objects.destroy(data));
        // find returns null once no object has the label.
        assertNull(objects.find(label));
    }

    @Test
    void digestAndRandom() throws Exception {
        assertEquals(0, session.digestInit(new Mechanism(0x250 /*CKM_SHA256*/)));
        byte[] abc = "abc".getBytes(StandardCharsets.UTF_8);
        // The token's SHA-256 must equal the JDK's for the same input.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(abc), session.digest(abc));
        assertEquals(16, session.generateRandom(16).length);
        // Two 16-byte draws match with probability 2^-128, so equal draws fail the test.
        assertFalse(Arrays.equals(session.generateRandom(16), session.generateRandom(16)));
    }

    @Test
    void failureCarriesCodeAndName() {
        // sign reports failure by throwing, with the code available from getCKR.
        CryptokiException e = assertThrows(CryptokiException.class, () -> session.sign(new byte[1]));
        assertEquals(CryptokiException.CKR_OPERATION_NOT_INITIALIZED, e.getCKR());
        // The message is the code as eight hex digits, 0x91 here, followed by its name.
        assertEquals("0x00000091: CKR_OPERATION_NOT_INITIALIZED", e.getMessage());
    }
}
