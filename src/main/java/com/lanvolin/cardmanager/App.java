package com.lanvolin.cardmanager;

import com.lanvolin.cardmanager.minidriver.Minidriver;
import com.lanvolin.jcryptoki.CryptokiAttribute;
import com.lanvolin.jcryptoki.CryptokiObject;
import com.lanvolin.jcryptoki.PrivateKey;
import com.lanvolin.jcryptoki.Session;
import com.lanvolin.jcryptoki.SessionInfo;
import com.lanvolin.jcryptoki.Wrapper;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.event.ActionListener;
import java.security.Security;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Finestra principale del gestore della CNS: apre una sessione sulla carta e avvia i dialog.
 * The PKCS#11 module is the first argument or the system property pkcs11.module; the minidriver
 * is the system property minidriver (default "minidriver").
 */
public class App extends JFrame
{
	/**
	 * Serialization is not used; the constant only satisfies JFrame's Serializable contract.
	 */
	private static final long serialVersionUID = 1L;
	private final Session session;

	public static void main(String[] args)
	{
		// P10Generator verifies the requests with the "BC" provider
		Security.addProvider(new BouncyCastleProvider());
		// The command-line argument takes precedence over the pkcs11.module property.
		String module = args.length > 0 ? args[0] : System.getProperty("pkcs11.module");
		// Only the first slot listed is used, and with tokenPresent true only slots holding a
		// token are listed. The session is read-write; CKF_SERIAL_SESSION must always be set for
		// PKCS#11.
		final Session session = Wrapper.loadModule(module, true).get(0).getToken()
				.openSession(SessionInfo.CKF_RW_SESSION | SessionInfo.CKF_SERIAL_SESSION);
		// Swing components are built and shown on the event dispatch thread, after the session is
		// open.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				new App(session).setVisible(true);
			}
		});
	}

	public App(final Session session)
	{
		super("CNS - " + session.getToken());
		this.session = session;
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(100, 100, 450, 200);
		JPanel contentPane = new JPanel();
		contentPane.setBackground(new Color(255, 255, 255));
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		contentPane.add(new JLabel("Token: " + session.getToken()));

		// succeeds() is read as soon as setVisible returns, which gives the login outcome only
		// when the dialog is modal.
		addButton("PIN", e -> {
			PINDialog dialog = new PINDialog(this, session);
			dialog.setVisible(true);
			JOptionPane.showMessageDialog(this, dialog.succeeds() ? "Login eseguito" : "Login non eseguito");
		});
		addButton("Sblocca PIN", e -> new UnlockPINDialog(this, session).setVisible(true));
		// The key is looked up when the button is pressed, so a login done first through PIN makes
		// it visible. Without a login it may be null.
		addButton("Pannello di test", e -> new TestPanel(this, session, firstPrivateKey()).setVisible(true));
		addButton("Registra certificati", e -> minidriver(true));
		addButton("Rimuovi certificati", e -> minidriver(false));
	}

	private void addButton(String text, ActionListener listener)
	{
		JButton button = new JButton(text);
		button.setBackground(new Color(236, 102, 52));
		button.addActionListener(listener);
		getContentPane().add(button);
	}

	/**
	 * The token's first private key, or null when there is none (private keys show only after
	 * login).
	 */
	PrivateKey firstPrivateKey()
	{
		return (PrivateKey) session.getObjects().find(Collections.singletonList(
				new CryptokiAttribute(0x00000000 /*CKA_CLASS*/, Integer.valueOf(CryptokiObject.CKO_PRIVATE_KEY))));
	}

	/**
	 * Registers or removes the card's certificates through its minidriver and shows the code it
	 * returns.
	 */
	void minidriver(boolean register)
	{
		// The library is loaded for each action and unloaded before the result is shown.
		Minidriver.loadLibrary(System.getProperty("minidriver", "minidriver"));
		int ret = register ? Minidriver.RegisterCertificates() : Minidriver.UnregisterCertificates();
		Minidriver.unloadLibrary();
		JOptionPane.showMessageDialog(this, "Codice restituito dal minidriver: " + ret);
	}
}
