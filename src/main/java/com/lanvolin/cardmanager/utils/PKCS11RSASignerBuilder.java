/*
 * Adapts a Cryptoki session and private key to Bouncy Castle's ContentSigner for RSA keys. It
 * buffers the to-be-signed bytes, signs them on the token in one signInit/sign pair and returns
 * the token's output unchanged, since no re-encoding is applied.
 */
package com.lanvolin.cardmanager.utils;

import com.lanvolin.jcryptoki.CryptokiException;
import com.lanvolin.jcryptoki.Mechanism;
import com.lanvolin.jcryptoki.PrivateKey;
import com.lanvolin.jcryptoki.Session;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;

public class PKCS11RSASignerBuilder
{
    /**
     * Each returned signer keeps one buffer for its lifetime, so a new signer is needed for each
     * request.
     */
    public ContentSigner build(final Session session, final PrivateKey prikey)
	throws OperatorCreationException
    {
	return new ContentSigner() {
		private SignatureOutputStream stream;

		{
		    stream = new SignatureOutputStream(session, prikey);
		}

		@Override
		public AlgorithmIdentifier getAlgorithmIdentifier() {

		    // This identifier is written into the request and must match the mechanism chosen in
		    // getSignature.
		    return new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.840.113549.1.1.11"));
		}

		@Override
		public OutputStream getOutputStream() {
		    return stream;
		}

		@Override
		public byte[] getSignature() {
		    return stream.getSignature();
		}
	    };
    }

    // Buffers the data to be signed and signs it on the token
    private class SignatureOutputStream extends OutputStream {
	/**
	 * Holds all bytes Bouncy Castle has written and is consumed once in getSignature.
	 */
	private ByteArrayOutputStream bouts = new ByteArrayOutputStream();
        PrivateKey prikey;
	Session session;

	SignatureOutputStream(Session session, PrivateKey prikey) {
	    this.prikey = prikey;
	    this.session = session;
	}

	@Override
	public void write(byte[] bytes, int off, int len) throws IOException {
	    bouts.write(bytes, off, len);
	}

	@Override
	public void write(byte[] bytes) throws IOException {
	    bouts.write(bytes);
	}

	@Override
	public void write(int b) throws IOException {
	    bouts.write(b);
	}

	/**
	 * Signing happens only here, after the builder has streamed all the to-be-signed bytes. It
	 * throws CryptokiException when signInit gives a nonzero code.
	 */
	byte[] getSignature() {
	    // Paired with the algorithm identifier above, so changing one means changing the other.
	    Mechanism mechanism = new Mechanism(0x00000040);
	    
	    int returnCode = session.signInit(mechanism, prikey);

	    if (returnCode != 0)
		throw new CryptokiException(returnCode);

	    byte[] data = bouts.toByteArray();
	    // The token's output is returned as is.
	    return session.sign(data);
	}
    }
}
