/*
 * Runs remote sessions against an xrdp server that stubs/xrdp.sh starts on a free loopback port
 * with its files under target/xrdp. Tests add an address for a host and port, pass the
 * unregistered notice, and then check the screens, the desktop bitmap held in Globals.cachedBitmap
 * and the server's log. @Before sets "l" to 0 and DeskSize to 2 before each test. Private
 * ScreenZoomCanvas fields, its menu Commands and the pointer InputState, are read by reflection,
 * and the pixel helpers compare desktop regions before and after input.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.net.ServerSocket;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sshtools.javardp.graphics.WrappedImage;

// The remote session against Debian's xrdp, started on a loopback port by stubs/xrdp.sh.
public class SessionTest {
    /**
     * Server port, chosen once for the class and used by the German session test to connect.
     */
    static int port;

    /**
     * Binds port 0 so the system picks a free port, then closes it; the number serves either to
     * start a server or, with nothing listening, as a port that refuses connections.
     */
    static int freePort() throws Exception {
        try (ServerSocket probe = new ServerSocket(0)) {
            return probe.getLocalPort();
        }
    }

    static void xrdp(String... args) throws Exception {
        String[] command = new String[args.length + 2];
        command[0] = "bash";
        command[1] = "stubs/xrdp.sh";
        System.arraycopy(args, 0, command, 2, args.length);
        // Runs bash stubs/xrdp.sh with the given arguments, sharing this console, and fails unless
        // the script exits with 0.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    @BeforeClass
    public static void startServer() throws Exception {
        port = freePort();
        xrdp("start", Integer.toString(port), "target/xrdp");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        xrdp("stop", "target/xrdp");
    }

    @Before
    public void started() throws Exception {
        if (Main.instance == null) MidletHarness.start();
        assertTrue(MidletHarness.waitFor(List.class, 5000) instanceof List);
        Main.controller.settings.putInt("l", 0);
        Main.controller.settings.putInt("DeskSize", 2);
    }

    // Adds an address for host, selects it and chooses Connect; returns the message that shows
    static String chooseConnect(String host) throws Exception {
        MidletHarness.command(4);
        AddressBookTest.fill(host);
        MidletHarness.command(1);
        ((List) MidletHarness.current()).setSelectedIndex(0, true);
        MidletHarness.command(2);
        return ((StringItem) ((Form) MidletHarness.current()).get(0)).getText();
    }

    // Connects to host, with OK on the unregistered notice; returns the connecting message
    static String connect(String host) throws Exception {
        String notice = chooseConnect(host);
        assertTrue(notice, notice.startsWith("This copy of SampleApps is not registered"));
        // Priority 3 is OK on the notice, which leads to the connecting message.
        MidletHarness.command(3);
        return ((StringItem) ((Form) MidletHarness.current()).get(0)).getText();
    }

    static Object field(ScreenZoomCanvas screen, String name) throws Exception {
        Field f = ScreenZoomCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(screen);
    }

    static Command menu(ScreenZoomCanvas screen, String name) throws Exception {
        return (Command) field(screen, name);
    }

    static int[] desktopPixels() {
        WrappedImage desktop = (WrappedImage) Globals.cachedBitmap;
        // Whole desktop as row-major RGB, one row of getDisplayWidth() pixels after another.
        return desktop.getRGB(0, 0, desktop.getDisplayWidth(), desktop.getDisplayHeight(), null, 0, desktop.getDisplayWidth());
    }

    static int colours(int[] pixels) {
        java.util.HashSet<Integer> seen = new java.util.HashSet<Integer>();
        // Alpha is masked off so only distinct RGB colours count; a high count means the server
        // has drawn something.
        for (int p : pixels) seen.add(p & 0xffffff);
        return seen.size();
    }

    /**
     * Paints the canvas into an image of its own size, so this gives what the user sees after zoom
     * and scroll, unlike desktopPixels.
     */
    static int[] screenPixels(ScreenZoomCanvas screen) {
        Image img = Image.createImage(screen.getWidth(), screen.getHeight());
        screen.paint(img.getGraphics());
        int[] rgb = new int[screen.getWidth() * screen.getHeight()];
        img.getRGB(rgb, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
        return rgb;
    }

    /**
     * Checks the half-open box x0 to x1, y0 to y1 at index y * width + x; before must come from
     * desktopPixels at the same desktop width.
     */
    static boolean changedIn(int[] before, int x0, int y0, int x1, int y1) {
        int[] now = desktopPixels();
        int width = ((WrappedImage) Globals.cachedBitmap).getDisplayWidth();
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++)
                if (before[y * width + x] != now[y * width + x]) return true;
        return false;
    }

    @Test
    public void aSessionInGermanShowsTheLoginDialogTakesTextAndClicksAndDisconnects() throws Exception {
        // LCID is set before connecting so the session starts with LCID 1031, which the log check
        // at the end relies on.
        Main.controller.settings.put("LCID", "1031");
        assertEquals("Connecting to 127.0.0.1:" + port + "\nplease wait...", connect("127.0.0.1:" + port));
        ScreenZoomCanvas screen = (ScreenZoomCanvas) MidletHarness.waitFor(ScreenZoomCanvas.class, 15000);
        // Waits up to 10 s for the desktop to reach 50 colours before looking at the canvas.
        for (int i = 0; i < 100 && colours(desktopPixels()) < 50; i++) Thread.sleep(100);
        assertTrue("the login dialog reaches the session screen", colours(screenPixels(screen)) >= 10);

        // The username field of xrdp's 640x480 dialog has the focus; the password field is below it
        int[] before = desktopPixels();
        screen.commandAction(menu(screen, "keyboard"), screen);
        TextBox text = (TextBox) MidletHarness.current();
        text.setString("Hello");
        screen.commandAction(menu(screen, "send"), text);
        assertSame(screen, MidletHarness.current());
        Thread.sleep(1000);
        assertTrue("the server draws the typed text", changedIn(before, 256, 272, 464, 290));

        screen.commandAction(menu(screen, "mouse"), screen);
        InputState pointer = (InputState) field(screen, "pointer");
        // Puts the pointer over the password field, and the key stored under "Keys-2" then clicks
        // there.
        pointer.xPos = 360;
        pointer.yPos = 307;
        screen.keyPressed(Main.controller.settings.getIntValue("Keys-2"));
        before = desktopPixels();
        // Reuses the TextBox from the keyboard command to send "pw" to the field that now has the
        // focus.
        text.setString("pw");
        screen.commandAction(menu(screen, "send"), text);
        Thread.sleep(1000);
        assertTrue("the click moved the focus to the password field", changedIn(before, 256, 298, 464, 316));

        int[] view = screenPixels(screen);
        screen.commandAction(menu(screen, "zoomIn"), screen);
        int[] zoomed = screenPixels(screen);
        assertFalse("zooming in changes the view", java.util.Arrays.equals(view, zoomed));
        screen.commandAction(menu(screen, "scroll"), screen);
        screen.keyPressed(screen.getKeyCode(ScreenZoomCanvas.LEFT));
        // After zooming in, the scroll mode and a LEFT key must change the painted view again.
        assertFalse("scrolling moves the view", java.util.Arrays.equals(zoomed, screenPixels(screen)));

        screen.commandAction(menu(screen, "disconnect"), screen);
        assertTrue(MidletHarness.waitFor(List.class, 5000) instanceof List);
        // After disconnect the static byte counters hold the session's traffic, and the server log
        // must show keylayout 0x00000407.
        assertTrue(AddressBookController.sessionIncoming > 1000 && AddressBookController.sessionOutgoing > 100);
        String log = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("target/xrdp/xrdp.log")));
        assertTrue("the server got the German keyboard layout", log.contains("keylayout:[0x00000407]"));
        MidletHarness.command(5);
    }

    @Test
    public void aRefusedConnectionShowsTheErrorAndOkGoesToTheList() throws Exception {
        // Nothing listens on a fresh free port, so the connection is refused.
        connect("127.0.0.1:" + freePort());
        Form error = (Form) MidletHarness.current();
        // Polls up to 100 times at 50 ms while the title is still "Connection", until the error
        // form replaces it.
        for (int i = 0; i < 100 && error.getTitle().equals("Connection"); i++) {
            Thread.sleep(50);
            error = (Form) MidletHarness.current();
        }
        assertEquals("Error", error.getTitle());
        assertTrue(((StringItem) error.get(0)).getText().length() > 0);
        MidletHarness.command(3);
        assertTrue(MidletHarness.current() instanceof List);
        MidletHarness.command(5);
    }

    @Test
    public void cancelWhileConnectingGoesToTheList() throws Exception {
        // This socket accepts but never replies, so the session stays in the connecting step until
        // priority 6 cancels it and sets Connection.aborted.
        try (ServerSocket silent = new ServerSocket(0)) {
            connect("127.0.0.1:" + silent.getLocalPort());
            silent.accept();
            MidletHarness.command(6);
            assertTrue(MidletHarness.waitFor(List.class, 5000) instanceof List);
            assertTrue(Connection.aborted);
        }
        MidletHarness.command(5);
    }

    @Test
    public void unregisteredCopiesGetTwoConnectionsAnHour() throws Exception {
        int closed = freePort();
        // Two attempts on a closed port each end on an error Form, so waitFor for a List times
        // out; a third attempt must then show the limit notice instead of connecting.
        for (int i = 0; i < 2; i++) {
            connect("127.0.0.1:" + closed);
            MidletHarness.waitFor(List.class, 5000);
            assertTrue(MidletHarness.current() instanceof Form);
            MidletHarness.command(3);
            MidletHarness.command(5);
        }
        String text = chooseConnect("127.0.0.1:" + closed);
        assertTrue(text, text.startsWith("Unregistered copies allow two connections an hour."));
        MidletHarness.command(3);
        MidletHarness.command(5);
    }
}
