/*
 * MIDlet entry point that keeps itself and its AddressBookController in static fields so other
 * code can reach the display. startApp builds a new controller on every start, while destroyApp
 * and shutdown release the network and cached globals through releaseResources. showAlert and
 * showScreen switch the current Displayable, optionally putting an error Alert in front of it.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
    public static AddressBookController controller = null;
    public static Main instance;

    public Main() {
        instance = this;
    }

    public final void startApp() {
        controller = new AddressBookController(this);
    }

    public final void pauseApp() {}

    public final void destroyApp(boolean unconditional) {
        releaseResources();
    }

    /**
     * With text null it just shows displayable; otherwise it shows an error Alert titled text with
     * errorMsg as its body, then returns to displayable or, when that is null, to the screen that
     * is current now.
     */
    public static synchronized void showAlert(Displayable displayable, String text, String errorMsg) {
        Display d = Display.getDisplay(instance);
        if (text == null) {
            d.setCurrent(displayable);
            return;
        }
        Alert alert = new Alert(text, errorMsg, null, AlertType.ERROR);
        // The timeout is in milliseconds, so this is roughly eleven days.
        alert.setTimeout(1000000000);
        if (displayable == null) {
            displayable = Display.getDisplay(instance).getCurrent();
        }
        d.setCurrent(alert, displayable);
    }

    public static void showScreen(Displayable displayable) {
        showAlert(displayable, null, null);
    }

    /**
     * Each release sits in its own try, so one failure does not stop the rest; the session is
     * marked closed before it is dropped.
     */
    public static void releaseResources() {
        try {
            Network.close();
        } catch (Exception e) {}
        try {
            if (Globals.activeSession != null) {
                Globals.activeSession.closed = true;
                Globals.activeSession = null;
            }
        } catch (Exception e) {}
        try {
            if (Globals.cachedBitmap != null) {
                Globals.cachedBitmap = null;
            }
        } catch (Exception e) {}
        try {
            if (Globals.cachedCursor != null) {
                Globals.cachedCursor = null;
            }
        } catch (Exception e) {}
        try {
            if (Globals.cachedState != null) {
                Globals.cachedState = null;
            }
        } catch (Exception e) {}
    }

    public static Main getInstance() {
        return instance;
    }

    public static void shutdown() {
        // releaseResources runs again inside destroyApp; instance is cleared last because
        // destroyApp and notifyDestroyed both need it.
        releaseResources();
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
