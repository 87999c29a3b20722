/*
 * Builds PKCS#10 certificate requests whose signature is made on a token through a Cryptoki
 * session, and returns them as PEM text. The field-based overloads build a subject with buildName.
 * Every overload then passes the subject's string form to a private builder. That builder requests
 * key-usage and certificate-policies extensions and signs with the EC or RSA content signer. The
 * EC path also checks the signature and writes csr.der before encoding. OperatorCreationException
 * and MalformedURLException are printed and yield null, while other IOExceptions reach the caller.
 */
package com.lanvolin.cardmanager.utils;

import com.lanvolin.jcryptoki.PrivateKey;
import com.lanvolin.jcryptoki.Session;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.text.ParseException;
import java.util.Base64;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

public class P10Generator {

	/**
	 * The subject comes from buildName, so a null name, surname or document number throws
	 * NullPointerException from isEmpty before any token work.
	 */
	public static String generate(Session session, PublicKey pubkey, PrivateKey prikey, String name, String surname,
			String dateOfBirth, String documentNumber, String country, String password) throws IOException, ParseException{
		
		X500Name dn = buildName(name, surname, dateOfBirth, documentNumber, country);
		
		return generate(session, pubkey, prikey, dn);
		
	}

	/**
	 * RSA counterpart of the field-based overload, with the same subject rules.
	 */
	public static String generateRSA(Session session, PublicKey pubkey, PrivateKey prikey, String name, String surname,
									 String dateOfBirth, String documentNumber, String country, String password) throws IOException, ParseException{

		X500Name dn = buildName(name, surname, dateOfBirth, documentNumber, country);

		return generateRSA(session, pubkey, prikey, dn);

	}

	public static String generate(Session session, PublicKey pubkey, PrivateKey prikey, X500Name dn) throws IOException{

		try {
			System.out.println("dn "+dn.toString());
			// Only the string form of the DN travels on; the private builder reparses it with
			// X500Principal.
			byte[] pkcs10 = generate(session,pubkey, prikey,dn.toString());

			// Keep a DER copy of the request in the working directory
			FileOutputStream fouts = new FileOutputStream("csr.der");
			// Overwrites any csr.der left by an earlier call, and a write failure propagates as
			// IOException instead of producing null.
			fouts.write(pkcs10);
			fouts.close();

			// The MIME encoder breaks the output into 64-character lines joined by CRLF; e.g. a
			// 300-byte request gives 400 characters, which is six full lines and one of 16.
			String base64pkcs10 = Base64.getMimeEncoder(64, new byte[] { 13, 10 }).encodeToString(pkcs10);

			// The encoder adds no separator after its last line, which is why an explicit newline
			// precedes the footer.
			return ("-----BEGIN CERTIFICATE REQUEST-----\n" + base64pkcs10 + "\n" + "-----END CERTIFICATE REQUEST-----");
		}
		catch (MalformedURLException ex) {
			ex.printStackTrace();
		}
		catch (OperatorCreationException ex) {
			ex.printStackTrace();
		}
		// Reached only after one of the two caught exceptions, so callers must expect null.
		System.out.println("Certrequest failed");
		return null;


	}

	/**
	 * Same flow as the EC overload, except that nothing is written to disk.
	 */
	public static String generateRSA(Session session, PublicKey pubkey, PrivateKey prikey, X500Name dn) throws IOException{

		try {
			System.out.println("dn "+dn.toString());
			byte[] pkcs10 = generateRSA(session,pubkey, prikey,dn.toString());

			String base64pkcs10 = Base64.getMimeEncoder(64, new byte[] { 13, 10 }).encodeToString(pkcs10);

			return ("-----BEGIN CERTIFICATE REQUEST-----\n" + base64pkcs10 + "\n" + "-----END CERTIFICATE REQUEST-----");
		}
		catch (MalformedURLException ex) {
			ex.printStackTrace();
		}
		catch (OperatorCreationException ex) {
			ex.printStackTrace();
		}
		System.out.println("Certrequest failed");
		return null;


	}

	private static byte[] generate(Session session, PublicKey pubkey, PrivateKey prikey, String subject) throws OperatorCreationException, IOException {

		// X500Principal throws IllegalArgumentException if the subject string does not parse as a
		// distinguished name.
		PKCS10CertificationRequestBuilder p10Builder = new JcaPKCS10CertificationRequestBuilder(new X500Principal(subject), pubkey);

		//Bouncy Castle CONTENT SIGNER for PKCS11
		PKCS11ECSignerBuilder csBuilder = new PKCS11ECSignerBuilder();


		//****************************** Extension added ****************************************************//
		KeyUsage keyUsage = new KeyUsage(KeyUsage.nonRepudiation);
		ExtensionsGenerator extgen = new ExtensionsGenerator();

		// keyUsage is marked critical and certificatePolicies non-critical; both end up in one
		// extensionRequest attribute.
		extgen.addExtension(Extension.keyUsage, true, keyUsage);

		PolicyInformation pii = new PolicyInformation(new ASN1ObjectIdentifier("0.4.0.2042.1.2"));
		// certificatePolicies is a SEQUENCE OF PolicyInformation, here holding a single entry.
		DERSequence seqq = new DERSequence(pii);
		extgen.addExtension(Extension.certificatePolicies, false, seqq);

		// This must come before build, because build fixes the request info that gets signed.
		p10Builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extgen.generate());

		//****************************** Extension added ****************************************************//

		ContentSigner signer = csBuilder.build(session, prikey);

		// build streams the DER request info into the signer's OutputStream and then calls
		// getSignature, which is the only point where the token is used.
		PKCS10CertificationRequest csr = p10Builder.build(signer);

		// Reparses the encoding with the older JCE class only to check the signature, and the
		// results are printed without affecting the return value.
		org.bouncycastle.jce.PKCS10CertificationRequest req = new org.bouncycastle.jce.PKCS10CertificationRequest(csr.getEncoded());
		try {
			// The first check uses the key embedded in the request; the second uses the supplied
			// key and needs the BC provider, otherwise NoSuchProviderException is just printed.
			boolean b = req.verify();
			System.out.println("Verify : "+b);
			b = req.verify(pubkey,"BC");
			System.out.println("Verify : "+b);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		} catch (SignatureException e) {
			e.printStackTrace();
		}
		return csr.getEncoded();

	}

	/**
	 * RSA variant: same extensions, signer from PKCS11RSASignerBuilder, and no self-check.
	 */
	private static byte[] generateRSA(Session session, PublicKey pubkey, PrivateKey prikey, String subject) throws OperatorCreationException, IOException {

		PKCS10CertificationRequestBuilder p10Builder = new JcaPKCS10CertificationRequestBuilder(new X500Principal(subject), pubkey);

		//Bouncy Castle CONTENT SIGNER for PKCS11
		PKCS11RSASignerBuilder csBuilder = new PKCS11RSASignerBuilder();


		//****************************** Extension added ****************************************************//
		KeyUsage keyUsage = new KeyUsage(KeyUsage.nonRepudiation);
		ExtensionsGenerator extgen = new ExtensionsGenerator();

		extgen.addExtension(Extension.keyUsage, true, keyUsage);

		PolicyInformation pii = new PolicyInformation(new ASN1ObjectIdentifier("0.4.0.2042.1.2"));
		DERSequence seqq = new DERSequence(pii);
		extgen.addExtension(Extension.certificatePolicies, false, seqq);

		p10Builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extgen.generate());

		//****************************** Extension added ****************************************************//

		ContentSigner signer = csBuilder.build(session, prikey);

		PKCS10CertificationRequest csr = p10Builder.build(signer);

		return csr.getEncoded();

	}

	/**
	 * RDNs are added in the order given name, surname, CN, serial number and C.
	 */
	private static X500Name buildName(String name, String surname,String dateOfBirth, String documentNumber, String country ) throws ParseException {

		X500NameBuilder nameBuilder = new X500NameBuilder();
		if(!name.isEmpty())
			nameBuilder.addRDN(BCStyle.GIVENNAME, name);
		if(!surname.isEmpty())
			nameBuilder.addRDN(BCStyle.SURNAME, surname);
		// For example "Ann", "Lee", "X1", "FR" gives "Ann Lee/X1/FR"; the space and slashes keep
		// it non-empty, so the CN is always added.
		String commonName = name+" "+surname+"/"+documentNumber+"/"+country;
		if(!commonName.isEmpty())
			nameBuilder.addRDN(BCStyle.CN, commonName);
		if (!documentNumber.isEmpty())
			nameBuilder.addRDN(BCStyle.SERIALNUMBER, documentNumber);


		// The country RDN is the constant IT, whatever country was passed in.
		nameBuilder.addRDN(BCStyle.C, "IT");
		return nameBuilder.build();
	}

}
