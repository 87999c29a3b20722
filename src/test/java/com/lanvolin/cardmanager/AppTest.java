/*
 * Drives the card manager's window end to end. One read-write serial session, on the first slot of
 * the module named by pkcs11.module, backs the App for all tests and is logged out after each.
 * Tests click buttons found by their text, then poll for the window, label or option pane that the
 * click opens. Tests that change the PIN set it back to 12345, which testPanel logs in with.
 */
package com.lanvolin.cardmanager;

import static org.junit.jupiter.api.Assertions.*;

import com.lanvolin.jcryptoki.Session;
import com.lanvolin.jcryptoki.SessionInfo;
import com.lanvolin.jcryptoki.Wrapper;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Drives the card manager's window as a user does, on the token that stubs/hosts.sh makes (needs a display). */
class AppTest {
    static Session session;
    static App app;

    @BeforeAll
    static void start() throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        // CKF_SERIAL_SESSION is included because the token refuses a session without it, as
        // CryptokiTest shows.
        session = Wrapper.loadModule(System.getProperty("pkcs11.module"), true).get(0).getToken()
                .openSession(SessionInfo.CKF_RW_SESSION | SessionInfo.CKF_SERIAL_SESSION);
        // invokeAndWait builds the window on the event thread and returns only once app is
        // assigned, so no test sees it null.
        SwingUtilities.invokeAndWait(() -> app = new App(session));
    }

    @AfterAll
    static void stop() {
        app.dispose();
        session.close();
    }

    @AfterEach
    void logout() {
        // Every test starts logged out, and pinLogin's first login relies on that.
        session.logout();
    }

    /**
     * Searches the whole tree depth-first in component order, still looking inside a container
     * that matched, and gives an empty list when nothing matches.
     */
    static <T extends Component> List<T> all(Container root, Class<T> type, Predicate<T> test) {
        List<T> found = new ArrayList<T>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c))) found.add(type.cast(c));
            if (c instanceof Container) found.addAll(all((Container) c, type, test));
        }
        return found;
    }

    static void click(Container root, String text) {
        // get(0) throws when no button has that text. The click is queued with invokeLater, so a
        // modal dialog it opens blocks the event thread and not the test thread that must answer
        // it.
        AbstractButton button = all(root, AbstractButton.class, b -> text.equals(b.getText())).get(0);
        SwingUtilities.invokeLater(button::doClick);
    }

    static <T extends Window> T showing(Class<T> type, Predicate<T> test) throws InterruptedException {
        // Polls every window 600 times with 50 ms sleeps, about 30 seconds, before failing.
        for (int i = 0; i < 600; i++) {
            for (Window w : Window.getWindows())
                if (type.isInstance(w) && w.isShowing() && test.test(type.cast(w))) return type.cast(w);
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getSimpleName() + " showing");
    }

    /** Answers the next option pane, typing input where it asks for some, and gives its message. */
    static String answer(String input) throws InterruptedException {
        // The dialog is the showing window that holds an option pane; answer then waits until it
        // closes, so the next call cannot find the same pane again.
        Window dialog = showing(Window.class, w -> !all(w, JOptionPane.class, p -> true).isEmpty());
        JOptionPane pane = all(dialog, JOptionPane.class, p -> true).get(0);
        if (input != null) all(pane, JTextField.class, f -> true).get(0).setText(input);
        click(pane, "OK");
        while (dialog.isShowing()) Thread.sleep(20);
        return String.valueOf(pane.getMessage());
    }

    static void waitForLabel(Window w, String text) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about 10 seconds, and the assertion then names the
        // missing text.
        for (int i = 0; i < 200 && all(w, JLabel.class, l -> text.equals(l.getText())).isEmpty(); i++) Thread.sleep(50);
        assertFalse(all(w, JLabel.class, l -> text.equals(l.getText())).isEmpty(), text);
    }

    static Window type(Window w, String... pins) {
        List<JPasswordField> fields = all(w, JPasswordField.class, f -> true);
        for (int i = 0; i < pins.length; i++) fields.get(i).setText(pins[i]);
        return w;
    }

    @Test
    void pinLogin() throws Exception {
        click(app, "PIN");
        PINDialog dialog = showing(PINDialog.class, d -> true);
        // A wrong PIN keeps the dialog open with an error label, so the same dialog is filled
        // again with the right PIN.
        click(type(dialog, "00000"), "OK");
        waitForLabel(dialog, "An incorrect PIN was entered");
        click(type(dialog, "12345"), "OK");
        assertEquals("Login eseguito", answer(null));
        assertTrue(session.isLoggedIn());
    }

    @Test
    void unlockPinWithPuk() throws Exception {
        click(app, "Sblocca PIN");
        UnlockPINDialog dialog = showing(UnlockPINDialog.class, d -> true);
        click(type(dialog, "12345678", "12", "12"), "OK"); // too short: the PUK login is undone
        waitForLabel(dialog, "An incorrect PIN was entered");
        assertFalse(session.isLoggedIn());
        click(type(dialog, "12345678", "11111", "22222"), "OK");
        waitForLabel(dialog, "I due pin non corrispondono");
        click(type(dialog, "12345678", "11111", "11111"), "OK");
        assertEquals("PIN Sbloccato con successo", answer(null));
        // Logging in with the new PIN proves the unlock, and setPIN then restores 12345 for the
        // other tests.
        assertEquals(0, session.login(Session.CKU_USER, "11111"));
        assertEquals(0, session.setPIN("11111", "12345"));
    }

    static String testPanel(String button, String label) throws Exception {
        assertEquals(0, session.login(Session.CKU_USER, "12345"));
        click(app, "Pannello di test");
        TestPanel panel = showing(TestPanel.class, d -> true);
        click(panel, button);
        assertTrue(answer(label).startsWith("Inserisci la label"));
        // The pane's message is "csr: " followed by the PEM request, and substring(5) drops those
        // five characters before openssl reads the file.
        String csr = answer(null);
        assertTrue(csr.startsWith("csr: -----BEGIN CERTIFICATE REQUEST-----"), csr);
        Path file = Files.createTempFile("csr", ".pem");
        Files.writeString(file, csr.substring(5));
        // openssl req -verify checks the request's signature against its own public key; both exit
        // code 0 and "verify OK" are required, with openssl's output as the failure message.
        Process openssl = new ProcessBuilder("openssl", "req", "-in", file.toString(), "-verify", "-noout")
                .redirectErrorStream(true).start();
        String out = new String(openssl.getInputStream().readAllBytes());
        assertEquals(0, openssl.waitFor(), out);
        assertTrue(out.contains("verify OK"), out);
        return label;
    }

    @Test
    void rsaRequestAndSignature() throws Exception {
        testPanel("Test RSA generazione + firma", "rsa-test");
        // 512 hex digits are 256 bytes, the length of a signature made with a 2048-bit RSA key.
        assertTrue(answer(null).matches("Signature: [0-9A-Fa-f]{512}"));
        // Disposed so that a later showing(TestPanel) call cannot find this panel.
        showing(TestPanel.class, d -> true).dispose();
    }

    @Test
    void eccRequestVerifiesTwice() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            testPanel("Test ECC generazione + firma", "ecc-test");
        } finally {
            System.setOut(out);
        }
        // split with limit -1 keeps trailing empty parts, so the part count minus one is the
        // number of occurrences; text ending with the phrase, which appears twice, splits into 3
        // parts, giving 2.
        assertEquals(2, printed.toString().split("Verify : true", -1).length - 1, printed.toString());
        showing(TestPanel.class, d -> true).dispose();
    }

    @Test
    void registerAndUnregisterCertificates() throws Exception {
        click(app, "Registra certificati");
        assertEquals("Codice restituito dal minidriver: 0", answer(null));
        click(app, "Rimuovi certificati");
        assertEquals("Codice restituito dal minidriver: 0", answer(null));
    }
}
