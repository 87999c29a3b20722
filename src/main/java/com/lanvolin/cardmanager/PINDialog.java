/*
 * Builds a modal, always-on-top dialog that asks for a PIN and logs the given Session in as the
 * normal user. The constructor lays out a white vertical stack of panels: a logo, the password
 * field with a show/hide toggle, a hidden error label, an OK/Cancel row and a footer. Pressing
 * Enter in the field and clicking OK both call onOk with the same session. onOk either sets
 * succeeds and closes the dialog, or leaves it open with a message in lblError. Callers show the
 * dialog, which blocks while modal, and then read succeeds() and, if needed, getPIN().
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
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/**
 * Dialog per l'apertura di una sessione sulla smartcard
 */
public class PINDialog extends JDialog 
{

	private JPasswordField passwordField;
	private JPanel panel_3;
	/**
	 * Stays false unless onOk closes the dialog after an accepted login or with a null session.
	 * Cancel closes without changing it.
	 */
	boolean succeeds=false;
	private JPanel panel_4;
	private JLabel lblError;
	/**
	 * These two texts are used for the wrong-PIN and locked-PIN return codes. The other failure
	 * messages are literals inside onOk.
	 */
	private String errorWrongPIN="An incorrect PIN was entered";
	private String errorPINLocked="The PIN is locked";
	/**
	 * Crea il dialog
	 * 
	 * @param parent Frame padre
	 * @param session Sessione aperta sulla smartcard 
	 */
    public PINDialog(Frame parent, final Session session) 
    {
        // Because the dialog is modal, a caller's setVisible(true) blocks until one of the
        // handlers below calls dispose.
        super(parent, "PIN", true);
		String title="PIN";

        setTitle(title);
        this.setIconImage(Toolkit.getDefaultToolkit().getImage(PINDialog.class.getResource("/com/lanvolin/cardmanager/resources/pincode.png")));
        setAlwaysOnTop(true);
        setBackground(Color.WHITE);
        setSize(400, 250);

        // setSize must run first, since the dialog's own width and height are read here to centre
        // it. For example, on a 1920x1080 screen the 400x250 dialog lands at (760, 415).
        setLocation(Toolkit.getDefaultToolkit().getScreenSize().width/2-getWidth()/2,
        		Toolkit.getDefaultToolkit().getScreenSize().height/2-getHeight()/2);
        
        JPanel panel = new JPanel();
        panel.setBackground(new Color(255, 255, 255));
        getContentPane().add(panel, BorderLayout.CENTER);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        
        panel_3 = new JPanel();
        panel_3.setOpaque(false);
        panel_3.setBorder(null);
        panel_3.setBackground(new Color(255, 255, 255));
        // The cast relies on JPanel's default FlowLayout, which is still in place because this
        // panel never gets setLayout.
        FlowLayout flowLayout_1 = (FlowLayout) panel_3.getLayout();
        flowLayout_1.setVgap(20);
        panel.add(panel_3);
        
        JLabel lblNewLabel = new JLabel("");
        lblNewLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        lblNewLabel.setBackground(Color.WHITE);
        lblNewLabel.setIcon(new ImageIcon(new ImageIcon(UnlockPINDialog.class.getResource("/com/lanvolin/cardmanager/resources/aruba.png")).getImage().getScaledInstance(200, 40,  java.awt.Image.SCALE_SMOOTH)));
        panel_3.add(lblNewLabel);
        
        JPanel panel_1 = new JPanel();
        panel_1.setOpaque(false);
        // Keeps whatever border the panel already had and adds a 16-pixel margin on the left and
        // right, so the field does not touch the dialog edges.
        Border border = panel_1.getBorder();
        Border margin = new EmptyBorder(0,16,0,16);
        panel_1.setBorder(new CompoundBorder(border, margin));
        panel_1.setBackground(new Color(255, 255, 255));
        
        panel.add(panel_1);
        
        passwordField = new JPasswordField();
        // Enter is caught on the field itself, so the PIN can be submitted without moving focus to
        // the OK button.
        passwordField.addKeyListener(new KeyAdapter() {
        	@Override
        	public void keyPressed(KeyEvent e) 
        	{
        		if(e.getKeyCode()==KeyEvent.VK_ENTER)
        			onOk(session);
        	}
        });
        passwordField.setPreferredSize(new Dimension(7, 15));
        passwordField.setHorizontalAlignment(SwingConstants.CENTER);
        // The look-and-feel's mask character is saved so the eye button can restore it. Comparing
        // against it tells whether the field is currently masked.
        final char defaultEchoChar = passwordField.getEchoChar();

        panel_1.setLayout(new BoxLayout(panel_1, BoxLayout.X_AXIS));
        
        passwordField.setFont(new Font("Tahoma", Font.PLAIN, 30));
        panel_1.add(passwordField);
        
        JButton btnNewButton = new JButton("");
        btnNewButton.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
        		// An echo character of 0 makes JPasswordField show the typed characters. The next
        		// click puts the saved mask back.
        		if(passwordField.getEchoChar()==defaultEchoChar) 
        		{
        			passwordField.setEchoChar((char)0);
        		}
        		else
        			passwordField.setEchoChar(defaultEchoChar);
        	}
        });
        btnNewButton.setOpaque(false);
        btnNewButton.setFocusTraversalKeysEnabled(false);
        btnNewButton.setFocusPainted(false);
        btnNewButton.setBorderPainted(false);
        btnNewButton.setBorder(null);
        btnNewButton.setPreferredSize(new Dimension(30, 30));
        btnNewButton.setMaximumSize(new Dimension(20, 20));
        btnNewButton.setIcon(new ImageIcon(PINDialog.class.getResource("/com/lanvolin/cardmanager/resources/eye.png")));
        panel_1.add(btnNewButton);
        
        panel_4 = new JPanel();
        panel_4.setBackground(new Color(255, 255, 255));
        panel.add(panel_4);
        
        lblError = new JLabel("New label");
        lblError.setHorizontalAlignment(SwingConstants.CENTER);
        lblError.setFont(new Font("Tahoma", Font.PLAIN, 12));
        lblError.setForeground(new Color(255, 0, 0));
        // The label starts hidden and holds two spaces. onOk writes the same placeholder before
        // each attempt and makes the label visible only when it has a message to show.
        lblError.setVisible(false);
        lblError.setText("  ");
        panel_4.add(lblError);
        
        JPanel panel_2 = new JPanel();
        panel_2.setBackground(new Color(255, 255, 255));
        FlowLayout flowLayout = (FlowLayout) panel_2.getLayout();
        flowLayout.setVgap(20);
        panel.add(panel_2);
        
        JButton btnOK = new JButton("OK");
        btnOK.setBackground(new Color(236, 102, 52));
        btnOK.setBorderPainted(false);
        btnOK.setBorder(null);
        btnOK.setDefaultCapable(false);
        btnOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                	onOk(session);
            }
        });
        btnOK.setPreferredSize(new Dimension(100, 30));
        btnOK.setMinimumSize(new Dimension(100, 23));
        panel_2.add(btnOK);

        JButton btnCancel = new JButton("Cancel");
        btnCancel.setBackground(new Color(236, 102, 52));
        btnCancel.setDefaultCapable(false);
        btnCancel.setBorderPainted(false);
        btnCancel.setBorder(null);
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Closes without setting succeeds, so the caller sees a failed or abandoned entry.
                setVisible(false);
                dispose();
            }
        });
        btnCancel.setPreferredSize(new Dimension(100, 30));
        btnCancel.setMinimumSize(new Dimension(100, 23));
        panel_2.add(btnCancel);
        
        JPanel panel_5 = new JPanel();
        panel_5.setBackground(new Color(255, 255, 255));
        panel.add(panel_5);
        panel_5.setLayout(new BoxLayout(panel_5, BoxLayout.X_AXIS));
        
        JLabel lblNewLabel_1 = new JLabel("Powered by   ");
        panel_5.add(lblNewLabel_1);
        
        JLabel lblNewLabel_2 = new JLabel("");
        lblNewLabel_2.setBackground(new Color(255, 255, 255));
        lblNewLabel_2.setIcon(new ImageIcon(new ImageIcon(App.class.getResource("/com/lanvolin/cardmanager/resources/lanvolin.png")).getImage().getScaledInstance(80, 15,  java.awt.Image.SCALE_SMOOTH)));
        panel_5.add(lblNewLabel_2);
            
    }
 
    /**
     * Logs in with CKU_USER using the field's text, then maps the return code either to a
     * successful close or to a message in lblError. A null session skips the login and counts as
     * success.
     */
    private void onOk(Session session) {
    	int ret;
    	// Clears the previous message. A label made visible by an earlier failure stays visible
    	// and just shows the blank placeholder.
    	lblError.setText("  ");
    	if(session!=null)
    	{
			String pin=getPIN();
			// The PIN is passed as a String built from the password field.
			ret=session.login(Session.CKU_USER, pin);

			System.out.println("actionPerformed ret "+ret);
			// CKR_USER_ALREADY_LOGGED_IN is accepted like CKR_OK, so a session that is already
			// logged in also closes the dialog with success.
			if(ret==CryptokiException.CKR_OK || ret==CryptokiException.CKR_USER_ALREADY_LOGGED_IN)
			{
				succeeds=true;
				setVisible(false);
				dispose();
			}
			else if(ret==CryptokiException.CKR_PIN_INCORRECT || ret==CryptokiException.CKR_PIN_INVALID || ret==CryptokiException.CKR_PIN_LEN_RANGE)
			{
				lblError.setVisible(true);
				lblError.setText(this.errorWrongPIN);
			}
			else if(ret==CryptokiException.CKR_PIN_LOCKED)
			{
				lblError.setVisible(true);
				lblError.setText(this.errorPINLocked);
			}
			else if(ret==CryptokiException.CKR_SESSION_HANDLE_INVALID || ret==CryptokiException.CKR_SESSION_CLOSED)
			{
				lblError.setVisible(true);
				lblError.setText("La sessione con la CNS non è più valida");
			}
			else if(ret == CryptokiException.CKR_DEVICE_REMOVED)
			{
				lblError.setVisible(true);
				lblError.setText("La CNS è stata rimossa");
			}
			else
			{
				// Any code not matched above is shown with its numeric value in parentheses.
				lblError.setVisible(true);
				lblError.setText("Errore durante la comunicazione con la CNS: ("+ret+")");
			}
    	}
    	else
    	{
    		// With no session there is nothing to check, so the dialog closes and reports success.
    		succeeds=true;
			setVisible(false);
			dispose();

    	}
    	
	}

	/**
	 * Meant to be read after the modal dialog returns. It is true only when onOk closed the
	 * dialog.
	 */
	public boolean succeeds()
    {
    	return succeeds;
    }
    
    public String getPIN()
    {
    	// Builds a new String from the field's char array on each call. onOk uses it for the
    	// login, and callers may read it once the dialog has closed.
    	return new String(passwordField.getPassword());
    }
}
