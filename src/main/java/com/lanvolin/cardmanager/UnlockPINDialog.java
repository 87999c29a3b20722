/*
 * Builds a modal Swing dialog that unlocks a card PIN. The user types the PUK and a new PIN twice,
 * and OK logs in to the session as security officer with the PUK, calls initPIN with the new PIN,
 * and logs out. The whole layout and every listener are set up in the constructor; the OK listener
 * reads the three fields through the getters below and sets succeeds only when the unlock returns
 * CKR_OK. Failures are shown in a red label or a message box and leave the dialog open, while
 * success or Cancel closes it.
 */
package com.lanvolin.cardmanager;

import com.lanvolin.jcryptoki.CryptokiException;
import com.lanvolin.jcryptoki.Session;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class UnlockPINDialog extends JDialog {

	private JPasswordField pukPasswordField;
	private JPasswordField newPasswordField;
	private JPasswordField confirmPasswordField;
	private JPanel panel_3;
	/**
	 * Starts false and is set true only on the CKR_OK path of the OK listener, so Cancel or
	 * closing the window leaves it false.
	 */
	boolean succeeds = false;
	private JPanel panel_4;
	private JLabel lblError;
	
	/**
	 * Shown in lblError for the incorrect, invalid and out-of-range PIN codes.
	 */
	private String errorWrongPIN = "An incorrect PIN was entered";
	private String errorPINLocked = "The PIN is locked";

	/**
	 * The dialog is modal over frame; a null session is accepted, but then OK only clears the
	 * error label and does nothing else.
	 */
	public UnlockPINDialog(Frame frame, Session session) {
		super(frame, "PIN", true);
		String title = "PIN";
		String confirm = "OK";

		setTitle(title);
		setIconImage(Toolkit.getDefaultToolkit().getImage(
				UnlockPINDialog.class.getResource("/com/lanvolin/cardmanager/resources/pincode.png")));
		setAlwaysOnTop(true);
		setBackground(Color.WHITE);
		setSize(400, 320);
		// Uses getWidth and getHeight, so it must run after setSize; with a 1920x1080 screen the
		// 400x320 dialog goes to x = 960 - 200 = 760 and y = 540 - 160 = 380.
		setLocation(Toolkit.getDefaultToolkit().getScreenSize().width / 2
				- getWidth() / 2, Toolkit.getDefaultToolkit().getScreenSize().height / 2
				- getHeight() / 2);
		JPanel panel = new JPanel();
		panel.setBackground(new Color(255, 255, 255));
		getContentPane().add(panel, BorderLayout.CENTER);
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		
				panel_3 = new JPanel();
				panel_3.setOpaque(false);
				panel_3.setBorder(null);
				panel_3.setBackground(new Color(192, 192, 192));
				// The cast holds because a new JPanel lays out with FlowLayout; the 20-pixel
				// vertical gap spaces the logo from the window edge and the PUK row.
				FlowLayout flowLayout_1 = (FlowLayout) panel_3.getLayout();
				flowLayout_1.setVgap(20);
				panel.add(panel_3);
				
				JLabel lblNewLabel = new JLabel("");
				lblNewLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
				lblNewLabel.setBackground(Color.WHITE);
				lblNewLabel.setIcon(new ImageIcon(
						new ImageIcon(UnlockPINDialog.class.getResource("/com/lanvolin/cardmanager/resources/aruba.png"))
								.getImage().getScaledInstance(200, 40, java.awt.Image.SCALE_SMOOTH)));
				panel_3.add(lblNewLabel);

		JPanel panel_1 = new JPanel();
		panel_1.setOpaque(false);
		Border border = panel_1.getBorder();
		Border margin = new EmptyBorder(0,16,0,16);
		// The CompoundBorder keeps whatever border the panel already had and adds 16 pixels of
		// margin on the left and right; the next two rows repeat this.
		panel_1.setBorder(new CompoundBorder(border, margin));
		panel_1.setBackground(new Color(255, 255, 255));
		panel.add(panel_1);
		
		pukPasswordField = new JPasswordField();
		pukPasswordField.setPreferredSize(new Dimension(7, 12));
		pukPasswordField.setToolTipText("PUK");
		pukPasswordField.setHorizontalAlignment(SwingConstants.CENTER);
		// Captured once from the PUK field and used by all three eye buttons to restore the mask,
		// so the three fields share this one echo character.
		final char defaultEchoChar = pukPasswordField.getEchoChar();
		
		panel_1.setLayout(new BoxLayout(panel_1, BoxLayout.X_AXIS));
		
		JLabel lblOldPIN = new JLabel("PUK   ");
		lblOldPIN.setPreferredSize(new Dimension(90,14));
		panel_1.add(lblOldPIN);
		pukPasswordField.setFont(new Font("Tahoma", Font.PLAIN, 30));
		panel_1.add(pukPasswordField);
		
		JButton btnNewButton = new JButton("");
		btnNewButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// An echo character of 0 makes a JPasswordField show its text in clear; a second
				// click puts the mask back.
				if(pukPasswordField.getEchoChar() == defaultEchoChar) {
					pukPasswordField.setEchoChar((char) 0);
				}else {
					pukPasswordField.setEchoChar(defaultEchoChar);
				}
			}
		});
		btnNewButton.setOpaque(false);
		btnNewButton.setFocusTraversalKeysEnabled(false);
		btnNewButton.setFocusPainted(false);
		btnNewButton.setBorderPainted(false);
		btnNewButton.setBorder(null);
		btnNewButton.setPreferredSize(new Dimension(30, 30));
		btnNewButton.setMaximumSize(new Dimension(20,20));
		// The path begins with a slash, so it resolves from the classpath root, and the class it
		// is called on only chooses the class loader.
		btnNewButton.setIcon(new ImageIcon(PINDialog.class.getResource("/com/lanvolin/cardmanager/resources/eye.png")));
		panel_1.add(btnNewButton);
		
		JPanel panel_1b = new JPanel();
		panel_1b.setOpaque(false);
		border = panel_1b.getBorder();
		margin = new EmptyBorder(0,16,0,16);
		panel_1b.setBorder(new CompoundBorder(border, margin));
		panel_1b.setBackground(new Color(255, 255, 255));
		panel.add(panel_1b);
		
		newPasswordField = new JPasswordField();
		newPasswordField.setPreferredSize(new Dimension(7, 12));
		newPasswordField.setToolTipText("Nuovo PIN");
		newPasswordField.setHorizontalAlignment(SwingConstants.CENTER);
		panel_1b.setLayout(new BoxLayout(panel_1b, BoxLayout.X_AXIS));
		
		JLabel lblNewPIN = new JLabel("Nuovo PIN   ");
		lblNewPIN.setPreferredSize(new Dimension(90,14));
		panel_1b.add(lblNewPIN);
		newPasswordField.setFont(new Font("Tahoma", Font.PLAIN, 30));
		panel_1b.add(newPasswordField);
		
		JButton btnNewButton2 = new JButton("");
		btnNewButton2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(newPasswordField.getEchoChar() == defaultEchoChar) {
					newPasswordField.setEchoChar((char) 0);
				}else {
					newPasswordField.setEchoChar(defaultEchoChar);
				}
			}
		});
		btnNewButton2.setOpaque(false);
		btnNewButton2.setFocusTraversalKeysEnabled(false);
		btnNewButton2.setFocusPainted(false);
		btnNewButton2.setBorderPainted(false);
		btnNewButton2.setBorder(null);
		btnNewButton2.setPreferredSize(new Dimension(30, 30));
		btnNewButton2.setMaximumSize(new Dimension(20,20));
		btnNewButton2.setIcon(new ImageIcon(PINDialog.class.getResource("/com/lanvolin/cardmanager/resources/eye.png")));
		panel_1b.add(btnNewButton2);
		
		JPanel panel_1c = new JPanel();
		panel_1c.setOpaque(false);
		border = panel_1c.getBorder();
		margin = new EmptyBorder(0,16,0,16);
		panel_1c.setBorder(new CompoundBorder(border, margin));
		panel_1c.setBackground(new Color(255, 255, 255));
		panel.add(panel_1c);
		
		confirmPasswordField = new JPasswordField();
		confirmPasswordField.setPreferredSize(new Dimension(7, 12));
		confirmPasswordField.setToolTipText("Conferma PIN");
		confirmPasswordField.setHorizontalAlignment(SwingConstants.CENTER);
		panel_1c.setLayout(new BoxLayout(panel_1c, BoxLayout.X_AXIS));
		
		JLabel lblConfPIN = new JLabel("Conferma PIN   ");
		lblConfPIN.setPreferredSize(new Dimension(90,14));
		panel_1c.add(lblConfPIN);
		confirmPasswordField.setFont(new Font("Tahoma", Font.PLAIN, 30));
		panel_1c.add(confirmPasswordField);
		
		JButton btnNewButton3 = new JButton("");
		btnNewButton3.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(confirmPasswordField.getEchoChar() == defaultEchoChar) {
					confirmPasswordField.setEchoChar((char) 0);
				}else {
					confirmPasswordField.setEchoChar(defaultEchoChar);
				}
			}
		});
		btnNewButton3.setOpaque(false);
		btnNewButton3.setFocusTraversalKeysEnabled(false);
		btnNewButton3.setFocusPainted(false);
		btnNewButton3.setBorderPainted(false);
		btnNewButton3.setBorder(null);
		btnNewButton3.setPreferredSize(new Dimension(30, 30));
		btnNewButton3.setMaximumSize(new Dimension(20,20));
		btnNewButton3.setIcon(new ImageIcon(PINDialog.class.getResource("/com/lanvolin/cardmanager/resources/eye.png")));
		panel_1c.add(btnNewButton3);

		panel_4 = new JPanel();
		panel_4.setBackground(new Color(255, 255, 255));
		panel.add(panel_4);
		
		// Starts hidden with blank text; the 200-pixel preferred width keeps room in its row for
		// the error messages set later.
		lblError = new JLabel("New label");
		lblError.setPreferredSize(new Dimension(200,14));
		lblError.setHorizontalAlignment(SwingConstants.CENTER);
		lblError.setFont(new Font("Tahoma", Font.PLAIN, 12));
		lblError.setForeground(new Color(255, 0, 0));
		lblError.setVisible(false);
		lblError.setText("  ");
		panel_4.add(lblError);

		JPanel panel_2 = new JPanel();
		panel_2.setBackground(new Color(255, 255, 255));
		FlowLayout flowLayout = (FlowLayout) panel_2.getLayout();
		flowLayout.setVgap(20);
		panel.add(panel_2);

		JButton btnOK = new JButton(confirm);
		btnOK.setBackground(new Color(236, 102, 52));
		btnOK.setBorderPainted(false);
		btnOK.setBorder(null);
		btnOK.setDefaultCapable(false);
		btnOK.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				
				// Clears the message from a previous attempt; the label stays visible once shown,
				// so a blank label keeps the row's height stable.
				lblError.setText("  ");
				
				if(session == null) return;
				String newpin = getNewPIN();
				String puk = getPUK();
				String confpin = getConfPIN();
				
				// The check runs before any call to the session, so mismatched entries never reach
				// the card; two empty fields are equal and go on to the login.
				if(!newpin.equals(confpin)) {
					lblError.setVisible(true);
					lblError.setText("I due pin non corrispondono");
				}else {
					// the security officer logs in with the PUK
					int ret = session.login(Session.CKU_SO, puk);
					// Only the numeric login code is printed, never the PUK or PIN.
					System.out.println("actionPerformed ret "+ret);
					
					// A login result of CKR_USER_ALREADY_LOGGED_IN is handled exactly like CKR_OK,
					// so initPIN still runs. Every other login code skips initPIN and falls through
					// to the branches below with the login code itself.
					if (ret == CryptokiException.CKR_OK || ret == CryptokiException.CKR_USER_ALREADY_LOGGED_IN) {
						ret = session.initPIN(newpin);
						// the PUK login ends here, whether initPIN succeeds or fails
						session.logout();
					}
					
					// Here ret holds the initPIN code when login succeeded, else the login code;
					// for example a wrong PUK makes login return CKR_PIN_INCORRECT and lands in
					// the wrong PIN branch, as does an initPIN result of CKR_PIN_LEN_RANGE.
					if(ret == CryptokiException.CKR_OK) {
						// If the unlock fails, the dialog stays open for another attempt.
						JOptionPane.showMessageDialog(UnlockPINDialog.this, "PIN Sbloccato con successo");
						// Set before dispose so a caller reading succeeds() after the modal dialog
						// returns sees true.
						succeeds = true;
						setVisible(false);
						dispose();
					}else if(ret == CryptokiException.CKR_PIN_INCORRECT || ret == CryptokiException.CKR_PIN_INVALID || ret == CryptokiException.CKR_PIN_LEN_RANGE) {
						lblError.setVisible(true);
						lblError.setText(errorWrongPIN);
					}else if(ret == CryptokiException.CKR_PIN_LOCKED) {
						lblError.setVisible(true);
						lblError.setText(errorPINLocked);
					}else if(ret == CryptokiException.CKR_USER_ANOTHER_ALREADY_LOGGED_IN) {
						JOptionPane.showMessageDialog(UnlockPINDialog.this, "Hai già eseguito il login e pertanto non puoi eseguire lo sblocco del PIN");
					}else if (ret == CryptokiException.CKR_SESSION_CLOSED || ret == CryptokiException.CKR_SESSION_HANDLE_INVALID) {
						lblError.setVisible(true);
						lblError.setText("La sessione con la CNS non è più valida");
					}else if (ret == CryptokiException.CKR_DEVICE_REMOVED) {
						lblError.setVisible(true);
						lblError.setText("La CNS è stata rimossa");
					}else {
						lblError.setVisible(true);
						lblError.setText("Errore durante la comunicazione con la CNS: (" + ret + ")");
					}
				}
			
				
			}
		});
		btnOK.setPreferredSize(new Dimension(100, 23));
		// Preferred and minimum sizes match so the FlowLayout row keeps both buttons at 100x23.
		btnOK.setMinimumSize(new Dimension(100, 23));
		panel_2.add(btnOK);

		JButton btnCancel = new JButton("Cancel");
		btnCancel.setBackground(new Color(236, 102, 52));
		btnCancel.setDefaultCapable(false);
		btnCancel.setBorderPainted(false);
		btnCancel.setBorder(null);
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				// Closes without touching the session, so succeeds stays false.
				setVisible(false);
				dispose();
			}
		});
		btnCancel.setPreferredSize(new Dimension(100, 23));
		btnCancel.setMinimumSize(new Dimension(100, 23));
		panel_2.add(btnCancel);

		// Footer row with the "Powered by" text and a scaled logo, laid out left to right.
		JPanel panel_5 = new JPanel();
		panel_5.setBackground(new Color(255, 255, 255));
		panel.add(panel_5);
		panel_5.setLayout(new BoxLayout(panel_5, BoxLayout.X_AXIS));
		
		JLabel lblNewLabel_1 = new JLabel("Powered by   ");
		panel_5.add(lblNewLabel_1);
				
				JLabel lblNewLabel_2 = new JLabel("");
				lblNewLabel_2.setBackground(new Color(255, 255, 255));
				lblNewLabel_2.setIcon(new ImageIcon(new ImageIcon(App.class.getResource("/com/lanvolin/cardmanager/resources/lanvolin.png")).getImage().getScaledInstance(80, 15, java.awt.Image.SCALE_SMOOTH)));
				panel_5.add(lblNewLabel_2);
		
	}

	/**
	 * Returns false until the OK listener has seen CKR_OK from the unlock.
	 */
	public boolean succeeds() {
		return succeeds;
	}

	/**
	 * Builds a String from the field's char array; an empty field yields an empty string, and the
	 * field keeps its content.
	 */
	public String getNewPIN() {
		return new String(newPasswordField.getPassword());
	}
	
	/**
	 * Sent as the security officer credential in the login call of the OK listener.
	 */
	public String getPUK() {
		return new String(pukPasswordField.getPassword());
	}

	/**
	 * Compared with getNewPIN before the card is contacted.
	 */
	public String getConfPIN() {
		return new String(confirmPasswordField.getPassword());
	}

}
