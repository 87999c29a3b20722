/*
 * Checks the one-time-password generators and their word encoders. compute(count, seed,
 * passphrase) must give known bytes, and verify accepts an OTP when it is paired with the OTP for
 * the count just below it. Each encoder must decode its own words back to the same bytes.
 */
package com.lanvolin.otp;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HexFormat;
import java.util.NoSuchElementException;
import org.junit.jupiter.api.Test;

class OTPTest {
    private static final HexFormat HEX = HexFormat.of();
    private static final String PASS = "This is a test.";

    // RFC 2289 appendix C, SHA1, seed "TeSt": count, OTP, six words
    private static final String[][] VECTORS = {
        {"0", "BB9E6AE1979D8FF4", "MILT VARY MAST OK SEES WENT"},
        {"1", "63D936639734385B", "CART OTTO HIVE ODE VAT NUT"},
        {"99", "87FEC7768B73CCF9", "GAFF WAIT SKID GIG SKY EYED"}};

    @Test
    void rfc2289ComputesTheSequenceAndVerifiesTheNextOTP() {
        RFC2289 gen = new RFC2289();
        // v[0] serves as both the count and the failure message.
        for (String[] v : VECTORS)
            assertArrayEquals(HEX.parseHex(v[1]), gen.compute(Integer.parseInt(v[0]), "TeSt", PASS), v[0]);
        byte[] otp0 = gen.compute(0, "TeSt", PASS), otp1 = gen.compute(1, "TeSt", PASS);
        assertTrue(gen.verify(otp1, otp0));
        // An OTP paired with itself is rejected.
        assertFalse(gen.verify(otp1, otp1));
    }

    @Test
    void sixWordEncodingOfTheVectorsAndBack() {
        RFC2289HRFEncoder enc = new RFC2289HRFEncoder();
        for (String[] v : VECTORS) {
            // encode's output is trimmed before the comparison, and decode accepts lowercase
            // words.
            assertEquals(v[2], enc.encode(HEX.parseHex(v[1]), 0, 8).trim());
            assertArrayEquals(HEX.parseHex(v[1]), enc.decode(v[2].toLowerCase()));
        }
    }

    @Test
    void firstDictionaryWordIsValueZeroAndAnUnknownWordIsRejected() {
        RFC2289HRFEncoder enc = new RFC2289HRFEncoder();
        // Eight zero bytes give the first word six times, so that word stands for value 0.
        assertEquals("A A A A A A", enc.encode(new byte[8], 0, 8).trim());
        assertArrayEquals(new byte[8], enc.decode("A A A A A A"));
        // A word outside the dictionary makes decode throw NoSuchElementException.
        assertThrows(NoSuchElementException.class, () -> enc.decode("MILT VARY MAST OK SEES XYZZY"));
    }

    @Test
    void hotp32bitComputesAndVerifies() {
        HOTP32bit gen = new HOTP32bit();
        byte[] otp0 = gen.compute(0, "TeSt", "1234"), otp1 = gen.compute(1, "TeSt", "1234");
        assertArrayEquals(HEX.parseHex("BB94B3D4"), otp0); // "test1234".hashCode(), big-endian
        assertArrayEquals(HEX.parseHex("CFA8A23C"), otp1); // "BB94B3D4".hashCode(): uppercase hex of otp0
        // Like RFC2289, verify takes the higher-count OTP first.
        assertTrue(gen.verify(otp1, otp0));
        assertFalse(gen.verify(otp1, otp1));
    }

    @Test
    void eightAndElevenBitEncodersRoundTrip() {
        EightBitHRFEncoder eight = new EightBitHRFEncoder();
        byte[] bytes = {0, 0x7F, (byte) 0x80, (byte) 0xFF};
        // The four values cover both sides of the sign bit and both extremes of a byte.
        assertArrayEquals(bytes, eight.decode(eight.encode(bytes, 0, 4)));
        // top bit set makes BigInteger add a zero byte the decoder drops; 0x80000001 has an 11-bit group of 0;
        // leading zero bytes keep their words
        ElevenBitHRFEncoder eleven = new ElevenBitHRFEncoder();
        // The 8-byte case sets the top and bottom bits across a longer span.
        for (byte[] b : new byte[][] {{(byte) 0x80, 0, 0, 1}, {0x12, 0x34, 0x56, 0x78}, {0, 0, 0x12, 0x34},
                {(byte) 0x80, 0, 0, 0, 0, 0, 0, 1}})
            assertArrayEquals(b, eleven.decode(eleven.encode(b, 0, b.length)));
    }
}
