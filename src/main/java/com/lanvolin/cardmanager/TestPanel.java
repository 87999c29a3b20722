/*
 * Builds a modal test dialog whose two buttons each generate a key pair through the held Session,
 * turn the public key into a JDK PublicKey and ask P10Generator for a certificate request, which
 * is printed and shown in a message box. The RSA path then also signs a 32-byte buffer with the
 * new private key and shows the signature as hex. The EC path does no signing. The static
 * rebuildPublicKeyFromRawCard wraps a raw EC point from the card in an X.509 public-key structure
 * that KeyFactory can parse.
 */
package com.lanvolin.cardmanager;

import com.lanvolin.cardmanager.utils.P10Generator;
import com.lanvolin.jcryptoki.ClientInterface;
import com.lanvolin.jcryptoki.CryptokiAttribute;
import com.lanvolin.jcryptoki.CryptokiObject;
import com.lanvolin.jcryptoki.ECPublicKey;
import com.lanvolin.jcryptoki.Key;
import com.lanvolin.jcryptoki.Mechanism;
import com.lanvolin.jcryptoki.PrivateKey;
import com.lanvolin.jcryptoki.RSAPublicKey;
import com.lanvolin.jcryptoki.Session;
import com.lanvolin.util.Encoder;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSequenceGenerator;
import org.bouncycastle.asn1.DLSequence;

import sun.security.util.DerValue;
import sun.security.x509.AlgorithmId;

public class TestPanel extends JDialog 
{
	private static final long serialVersionUID = 1L;
	private JPanel contentPane;
	/**
	 * Supplied by the caller and used by both tests for key generation, certificate-request
	 * signing and the RSA signature. It must already be open when a button is pressed.
	 */
	Session session;
	PrivateKey privateKey;
	

	/**
	 * Create the dialog.
	 */
	public TestPanel(Frame parent, Session session, PrivateKey privateKey) 
	{
		super(parent, "Pannello di test", true);
		this.setAlwaysOnTop(true);
		this.session=session;
		this.privateKey=privateKey;
		setBounds(100, 100, 450, 300);
		contentPane = new JPanel();
		contentPane.setBackground(new Color(255, 255, 255));
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		
		JButton btnNewButton = new JButton("Test RSA generazione + firma");
		btnNewButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) 
			{
				generateRSAAndSign();
			}
		});
		contentPane.add(btnNewButton);
		
		JButton btnNewButton_1 = new JButton("Test ECC generazione + firma");
		btnNewButton_1.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent e) 
			{
				generateECCAndSign();
			}
		});

		contentPane.add(btnNewButton_1);
		
		
	}
	
	
	
	/**
	 * Both templates use the entered label as CKA_LABEL and CKA_ID, so the two halves of the pair
	 * share identifiers. Only the public template sets a size, 2048 modulus bits.
	 */
	protected void generateRSAAndSign() 
	{
		String label=JOptionPane.showInputDialog("Inserisci la label della coppia di chiavi da generare");
		// Cancel on the input box returns null and ends the test. An empty label is still used.
		if(label==null)
			return;
		
		Mechanism m=new Mechanism(0x00000000 /*CKM_RSA_PKCS_KEY_PAIR_GEN*/);
		final ArrayList<CryptokiAttribute> attrsPri=new ArrayList<CryptokiAttribute>();
		attrsPri.add(new CryptokiAttribute(0x00000000 /*CKA_CLASS*/, Integer.valueOf(CryptokiObject.CKO_PRIVATE_KEY)));
		attrsPri.add(new CryptokiAttribute(ClientInterface.CKA_KEY_TYPE, Integer.valueOf(Key.CKK_RSA)));
		attrsPri.add(new CryptokiAttribute(ClientInterface.CKA_LABEL, label));
		attrsPri.add(new CryptokiAttribute(ClientInterface.CKA_ID, label));
		
		final ArrayList<CryptokiAttribute> attrsPub=new ArrayList<CryptokiAttribute>();
		attrsPub.add(new CryptokiAttribute(0x00000000 /*CKA_CLASS*/, Integer.valueOf(CryptokiObject.CKO_PUBLIC_KEY)));
		attrsPub.add(new CryptokiAttribute(ClientInterface.CKA_KEY_TYPE, Integer.valueOf(Key.CKK_RSA)));
		attrsPub.add(new CryptokiAttribute(ClientInterface.CKA_LABEL, label));
		attrsPub.add(new CryptokiAttribute(ClientInterface.CKA_ID, label));
		attrsPub.add(new CryptokiAttribute(0x00000121 /*CKA_MODULUS_BITS*/, Integer.valueOf(2048)));
		
		// Below, keys[0] is treated as the public key and keys[1] as the private key.
		Key[] keys=session.generateKeyPair(m, attrsPub, attrsPri);
		
		try 
		{
			RSAPublicKey pubKey = (RSAPublicKey)keys[0];
			// The modulus and exponent bytes are read as unsigned magnitudes, so a leading byte
			// with the top bit set does not make the number negative. For example, exponent bytes
			// {0x01,0x00,0x01} give 65537.
			RSAPublicKeySpec spec=new RSAPublicKeySpec(new BigInteger(1, pubKey.getModulus()), new BigInteger(1, pubKey.getPublicExponent()));
			KeyFactory factory=KeyFactory.getInstance("RSA");
			PublicKey pk=factory.generatePublic(spec);
			System.out.println(pk.getAlgorithm());
			System.out.println(pk.getFormat());

			// This path uses the RSA variant of the generator, while the EC test calls generate.
			// The private key from the card signs the request.
			String csr=P10Generator.generateRSA(session, pk, (PrivateKey)keys[1], "Mario", "Rossi", "01/01/1980", "", "", "");
			System.out.println(csr);
			JOptionPane.showMessageDialog(this, "csr: "+csr);
		} catch (Exception e) 
		{
			// A failure while building the request is shown; signing below still runs.
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, "Error : "+ e.getMessage());
		}
		
		
		// DO SIGN
		Mechanism m1=new Mechanism(0x00000001 /*CKM_RSA_PKCS*/);
		// Any nonzero code from signInit is shown through handleError, and the sign step is
		// skipped.
		int r=session.signInit(m1, keys[1]);
		if(r!=0)
		{
			handleError(r);
			return;
		}
		
		// A new byte[32] is all zeros, so the signature always covers 32 zero bytes.
		byte[] data=new byte[32];
		byte[] signature=session.sign(data);
		// The raw signature bytes are turned into a hex string for the message box.
		String hex=Encoder.bytesToHexString(signature);
		JOptionPane.showMessageDialog(this, "Signature: "+hex);	
	}
	
	/**
	 * Follows the same flow as the RSA test, except that the public template carries curve
	 * parameters instead of a modulus size and no signing step follows the certificate request.
	 */
	protected void generateECCAndSign() 
	{
		
		String label=JOptionPane.showInputDialog("Inserisci la label della coppia di chiavi da generare");
		if(label==null)
			return;
		

		// These ten bytes are the DER-encoded curve identifier passed as CKA_EC_PARAMS below. A
		// tag byte plus a length byte plus 8 content bytes gives the array size of 10.
		byte[] ecparams = new byte[10]; // 1.2.840.10045.3.1.7
		// Salvati codificato in ASN.1 I params della curva ECC
		// 0x06 type object identifier ; 0x08 lunghezza 
		// 0x2a standard: 1,2 (40*1+2); 0x86,0x48: value 840 (6*128+72); 0xce,0x3d: value 10045 ((78*128+61)); 0x03...
	    ecparams[0]=6; // Type: Object identifier 
	    ecparams[1]=8; // Length
	    ecparams[2]=42; // 
	    ecparams[3]=(byte) 0x86;
	    ecparams[4]=0x48;
	    ecparams[5]=(byte) 0xce;
	    ecparams[6]=0x3d;
	    ecparams[7]=0x03;
	    ecparams[8]=0x01;
	    ecparams[9]=0x07;

		Mechanism m=new Mechanism(0x00001040 /*CKM_EC_KEY_PAIR_GEN*/);
		final ArrayList<CryptokiAttribute> attrsPri=new ArrayList<CryptokiAttribute>();
		attrsPri.add(new CryptokiAttribute(0x00000000 /*CKA_CLASS*/, Integer.valueOf(CryptokiObject.CKO_PRIVATE_KEY)));
		attrsPri.add(new CryptokiAttribute(ClientInterface.CKA_KEY_TYPE, Integer.valueOf(Key.CKK_EC)));
		attrsPri.add(new CryptokiAttribute(ClientInterface.CKA_LABEL, label));
		attrsPri.add(new CryptokiAttribute(ClientInterface.CKA_ID, label));
		
		final ArrayList<CryptokiAttribute> attrsPub=new ArrayList<CryptokiAttribute>();
		attrsPub.add(new CryptokiAttribute(0x00000000 /*CKA_CLASS*/, Integer.valueOf(CryptokiObject.CKO_PUBLIC_KEY)));
		attrsPub.add(new CryptokiAttribute(ClientInterface.CKA_KEY_TYPE, Integer.valueOf(Key.CKK_EC)));
		attrsPub.add(new CryptokiAttribute(ClientInterface.CKA_LABEL, label));
		attrsPub.add(new CryptokiAttribute(ClientInterface.CKA_ID, label));
		attrsPub.add(new CryptokiAttribute(0x00000180 /*CKA_EC_PARAMS*/, ecparams));
		
		Key[] keys=session.generateKeyPair(m, attrsPub, attrsPri);
		
		ECPublicKey pubkey=(ECPublicKey) keys[0];
		// rebuildPublicKeyFromRawCard parses this value as a DER OCTET STRING. Bytes in any other
		// form fail there and end in the catch below.
		byte[] ecpoint=pubkey.getECPoint();
		
		try 
		{
			// Null selects the default curve in rebuildPublicKeyFromRawCard, which is the same OID
			// as the one in ecparams above.
			PublicKey pk=rebuildPublicKeyFromRawCard(null, ecpoint);
			System.out.println(pk.getAlgorithm());
			System.out.println(pk.getFormat());
			
			String csr=P10Generator.generate(session, pk, (PrivateKey)keys[1], "Mario", "Rossi", "01/01/1980", "", "", "");
			
			System.out.println(csr);
			JOptionPane.showMessageDialog(this, "csr: "+csr);
			
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, "Error : "+ e.getMessage());
		}
		
	}
	
	
    private void handleError(int r) 
    {
    	// Shows only the numeric return code, with no mapping to text.
    	JOptionPane.showMessageDialog(this, "Error : "+ r);
    }
    
    //params: DER-encoded curve OID; when null 1.2.840.10045.3.1.7 is used
    public static PublicKey rebuildPublicKeyFromRawCard(byte[] params, byte[] points) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException
	{
	      ASN1ObjectIdentifier curveId;
	      // Caller-supplied params must decode to one of the three accepted curve OIDs, otherwise
	      // an IOException is thrown. Bytes that do not decode to an OID fail at the cast.
	      if(params!=null)
	      {
	          curveId = (ASN1ObjectIdentifier) ASN1ObjectIdentifier.fromByteArray(params);
			  if( ! ( curveId.getId().equals("1.2.840.10045.3.1.7") || curveId.getId().equals("1.3.132.0.34") || curveId.getId().equals("1.3.132.0.35") ) )
				  throw new IOException("Invalid Curve Params");
	      }
	      else 
	    	  curveId = new ASN1ObjectIdentifier("1.2.840.10045.3.1.7");
	      
	      // The octets inside the OCTET STRING become a BIT STRING with zero padding bits, which
	      // is how the key bits are carried in the final structure.
	      DEROctetString ocs = (DEROctetString) DEROctetString.fromByteArray(points);
	      DERBitString bitString = new DERBitString(ocs.getOctets(), 0);

	      //Build first sequence
	      ByteArrayOutputStream os = new ByteArrayOutputStream();
	      // The inner SEQUENCE holds the algorithm OID followed by the curve OID, and forms the
	      // algorithm identifier.
	      DERSequenceGenerator genSeq = new DERSequenceGenerator(os);
	      genSeq.addObject(new ASN1ObjectIdentifier("1.2.840.10045.2.1"));
	      genSeq.addObject(curveId);
	      genSeq.close();
	      
	      // Parsed back into an ASN.1 object so it can be nested as an element of the outer
	      // sequence.
	      DLSequence seq = (DLSequence) DERSequence.fromByteArray(os.toByteArray());

	      //Build second sequence
	      ByteArrayOutputStream os2 = new ByteArrayOutputStream();
	      // The outer SEQUENCE of algorithm identifier and key bits is the X.509
	      // SubjectPublicKeyInfo layout that X509EncodedKeySpec expects.
	      DERSequenceGenerator seq2 = new DERSequenceGenerator(os2);
	      seq2.addObject(seq);
	      seq2.addObject(bitString);
	      seq2.close();
	      // The inner sequence is parsed only to get an algorithm name for KeyFactory.getInstance,
	      // so the factory always matches the OID written above.
	      AlgorithmId id = AlgorithmId.parse(new DerValue(seq.getEncoded()));
	      X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(os2.toByteArray());
	      KeyFactory factory = KeyFactory.getInstance(id.getName());
	      return factory.generatePublic(pubKeySpec);
	}
}
