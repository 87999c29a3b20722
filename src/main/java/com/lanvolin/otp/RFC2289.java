/*
 * Hashes the lowercased seed plus PIN with SHA-1, then rehashes the 8-byte result nSeqNumber more
 * times. Each step folds the 20-byte digest down to 8 bytes.
 */
package com.lanvolin.otp;

import com.lanvolin.crypt.hash.SHA1;

public class RFC2289 extends OTPGenerator {
    private static SHA1 s_sha1 = new SHA1();

    public RFC2289() {
        super();
    }

    public final byte[] compute(int nSeqNumber, String strSeed, String strPIN) {
        byte[] step = null;
        byte[] aux = null;

        step = compute(strSeed.toLowerCase(), strPIN);
        aux = new byte[step.length];
        System.arraycopy(step, 0, aux, 0, step.length);

        for (int i = 0; i < nSeqNumber; i++) {
            step = compute(aux);
            System.arraycopy(step, 0, aux, 0, step.length);
        }

        return step;
    }

    private final byte[] compute(String strSeed, String strPIN) {
        String strToHash = strSeed + strPIN;

        // getBytes uses the platform default charset, so non-ASCII seeds or PINs can hash
        // differently on different platforms.
        return compute(strToHash.getBytes());
    }

    public final byte[] compute(byte[] toHash) {
        byte[] result = new byte[8];

        byte[] digest = s_sha1.getSHA1Hash(toHash);

        // Bytes 8 to 15 are XORed onto bytes 0 to 7, then bytes 16 to 19 onto bytes 0 to 3, so
        // every digest byte affects the result.
        digest[0] = (byte) (digest[0] ^ digest[8]);
        digest[1] = (byte) (digest[1] ^ digest[9]);
        digest[2] = (byte) (digest[2] ^ digest[10]);
        digest[3] = (byte) (digest[3] ^ digest[11]);

        digest[4] = (byte) (digest[4] ^ digest[12]);
        digest[5] = (byte) (digest[5] ^ digest[13]);
        digest[6] = (byte) (digest[6] ^ digest[14]);
        digest[7] = (byte) (digest[7] ^ digest[15]);

        digest[0] = (byte) (digest[0] ^ digest[16]);
        digest[1] = (byte) (digest[1] ^ digest[17]);
        digest[2] = (byte) (digest[2] ^ digest[18]);
        digest[3] = (byte) (digest[3] ^ digest[19]);

        // Each 4-byte half is reversed: digest bytes 0,1,2,3 go to result 3,2,1,0, and bytes 4..7
        // go to 7..4.
        result[0] = digest[3];
        result[1] = digest[2];
        result[2] = digest[1];
        result[3] = digest[0];
        result[4] = digest[7];
        result[5] = digest[6];
        result[6] = digest[5];
        result[7] = digest[4];
        return result;
    }

}
