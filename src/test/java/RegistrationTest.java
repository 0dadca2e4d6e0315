/*
 * Starts a licence server process from stubs/LicenceServer.java on a free port and names it as the
 * JVM's HTTP proxy, so the MIDlet's registration request goes to it. Each test opens the
 * registration form with priority 9 from the address list, sends a key with priority 1 and reads
 * the message Form. After a refusal or a malformed reply the settings "r" and "RKUnReg" must
 * remain 0.
 */
import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// Registration against the stand-in licence server in stubs/, reached as the HTTP proxy.
public class RegistrationTest {
    /**
     * The server's process, destroyed after the class's tests.
     */
    static Process server;

    @BeforeClass
    public static void startLicenceServer() throws Exception {
        int port = SessionTest.freePort();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Java's launcher runs the single source file directly, with its output on this process's
        // console.
        server = new ProcessBuilder(java, "stubs/LicenceServer.java", Integer.toString(port)).inheritIO().start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port));
        // Polls up to 100 times at 100 ms until a socket connects, then returns; if none connects
        // the method ends without failing.
        for (int i = 0; i < 100; i++) {
            try (java.net.Socket s = new java.net.Socket("127.0.0.1", port)) {
                return;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopLicenceServer() {
        server.destroy();
    }

    @Before
    public void started() throws Exception {
        if (Main.instance == null) MidletHarness.start();
        assertTrue(MidletHarness.waitFor(List.class, 5000) instanceof List);
    }

    // Sends the key from the registration form and returns the message text once the reply shows
    static String register(String key) throws Exception {
        MidletHarness.command(9);
        Form form = (Form) MidletHarness.current();
        ((TextField) form.get(1)).setString(key);
        MidletHarness.command(1);
        StringItem message = (StringItem) ((Form) MidletHarness.current()).get(0);
        assertTrue(message.getText(), message.getText().startsWith("Connecting to www.registration.example\n"));
        // Polls up to 10 s while the text still starts with "Connecting"; if the reply never
        // comes, that text is returned and the caller's check fails.
        for (int i = 0; i < 100 && message.getText().startsWith("Connecting"); i++) Thread.sleep(100);
        return message.getText();
    }

    @Test
    public void theStandInRefusesAKey() throws Exception {
        // Priority 6 on the reply form returns to the address list.
        assertEquals("Refused: this stand-in licence server accepts no key.", register("1234-5678"));
        MidletHarness.command(6);
        assertTrue(MidletHarness.current() instanceof List);
        assertEquals(0, Main.controller.settings.getIntValue("r"));
        assertEquals(0, Main.controller.settings.getIntValue("RKUnReg"));
    }

    @Test
    public void aMalformedAcceptanceShowsTheErrorWithItsCount() throws Exception {
        register("1234-5678");
        // Feeds a reply payload straight into the controller's event path, which must show
        // registration error 6 and leave "r" at 0.
        Main.controller.dispatchEvent(1, null, null, "OAAAAAAAA");
        String text = ((StringItem) ((Form) MidletHarness.current()).get(0)).getText();
        assertTrue(text, text.startsWith("Registration error 6\n\nPlease contact sampleapps.example"));
        assertEquals(0, Main.controller.settings.getIntValue("r"));
        MidletHarness.command(6);
    }

    @Test
    public void anEmptyKeyIsRefusedAndBackGoesToTheList() throws Exception {
        // Sending priority 1 with no key typed shows an error Form; priority 3 returns to the
        // Registration form and priority 2 from there to the list.
        MidletHarness.command(9);
        MidletHarness.command(1);
        Form error = (Form) MidletHarness.current();
        assertEquals("Please enter a registration key.", ((StringItem) error.get(0)).getText());
        MidletHarness.command(3);
        assertEquals("Registration", ((Form) MidletHarness.current()).getTitle());
        MidletHarness.command(2);
        assertTrue(MidletHarness.current() instanceof List);
    }
}
