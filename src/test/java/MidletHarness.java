import java.io.File;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

// Starts Main in MicroEmulator's headless host and drives its screens as a user would.
public class MidletHarness {
    public static void start() throws Exception {
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "Main"});
    }

    // Starts Main as on its first start, with no record stores
    public static void freshStart() throws Exception {
        if (Main.instance != null) Main.shutdown();
        File[] stores = new File(System.getProperty("user.home"), ".microemulator/suite-null").listFiles();
        for (int i = 0; stores != null && i < stores.length; i++) stores[i].delete();
        start();
    }

    public static Displayable current() throws Exception {
        final Object done = new Object();
        final boolean[] ran = {false};
        synchronized (done) {
            Display.getDisplay(Main.instance).callSerially(new Runnable() {
                public void run() {
                    synchronized (done) { ran[0] = true; done.notifyAll(); }
                }
            });
            while (!ran[0]) done.wait(5000);
        }
        return Display.getDisplay(Main.instance).getCurrent();
    }

    // Waits until a screen of the given kind shows
    public static Displayable waitFor(Class kind, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        Displayable d;
        while (!kind.isInstance(d = current()) && System.currentTimeMillis() < end) Thread.sleep(50);
        return d;
    }

    // Sends a command of this priority to the controller from the shown screen
    public static void command(int priority) throws Exception {
        Main.controller.commandAction(new Command("", Command.ITEM, priority), current());
    }
}
