// Values shared between the address book and the remote session.
public final class Globals
{
    public static int defaultPort = 3389;
    // Keyboard layout that the server gets
    public static int localeId = 1033;
    public static boolean useBitCache = true;
    public static ScreenZoomCanvas activeSession = null;
    public static Object cachedBitmap = null;
    public static Object cachedCursor = null;
    public static Object cachedState = null;
}
