import java.awt.Image;
import java.awt.Point;
import java.awt.image.BufferedImage;

import com.sshtools.javardp.DefaultCredentialsProvider;
import com.sshtools.javardp.IContext;
import com.sshtools.javardp.Options;
import com.sshtools.javardp.RdesktopDisconnectException;
import com.sshtools.javardp.State;
import com.sshtools.javardp.graphics.RdesktopCanvas;
import com.sshtools.javardp.graphics.RdpCursor;
import com.sshtools.javardp.graphics.WrappedImage;
import com.sshtools.javardp.keymapping.KeyCode_FileBased;
import com.sshtools.javardp.layers.Rdp;
import com.sshtools.javardp.rdp5.VChannels;

// The remote session, spoken through the RDP library; Globals.cachedBitmap holds its desktop.
public final class Connection
{
    public static boolean aborted = false;
    public static Rdp rdp = null;
    public static RdesktopCanvas canvas = null;

    // Opens the session; returns null or the error text
    public static String connect(String address, String user, String password, String domain, String resolution)
    {
        aborted = false;
        try
        {
            int x = resolution.indexOf('x');
            Options options = new Options();
            options.setWidth(Integer.parseInt(resolution.substring(0, x).trim()));
            options.setHeight(Integer.parseInt(resolution.substring(x + 1).trim()));
            options.setBpp(16);
            options.setMapClipboard(false);
            options.setBitmapCaching(Globals.useBitCache);
            // The library puts RdpStrings' cookie prefix in front of the user name itself
            options.setCookie(user);
            options.setClientIp(RdpStrings.getRdpString(1));
            options.setClientDir(RdpStrings.getRdpString(2));
            // The keyboard layout that the server gets is the keymap's map code: the chosen language's LCID
            options.setKeymap(new KeyCode_FileBased(options, Connection.class.getResource("/keymaps/en-us"),
                    Connection.class.getResourceAsStream("/keymaps/en-us"))
            {
                public int getMapCode()
                {
                    return Globals.localeId;
                }
            });
            final State state = new State(options);
            Globals.cachedState = state;
            IContext context = new IContext()
            {
                public void ready(IContext.ReadyType type)
                {
                    state.getCanvas().triggerReady(type);
                }

                public void error(Exception ex, boolean fatal)
                {
                    CommandFactory.logError("rdp", ex);
                }

                public byte[] loadLicense()
                {
                    return null;
                }

                public void saveLicense(byte license[]) {}

                public void screenResized(int width, int height, boolean clientInitiated) {}

                public void setLoggedOn() {}

                public void toggleFullScreen() {}

                public void dispose() {}
            };
            // The desktop as the server draws it; each drawing repaints the session screen
            WrappedImage desktop = new WrappedImage(options.getWidth(), options.getHeight(), BufferedImage.TYPE_INT_RGB)
            {
                public boolean getLockingKeyState(int key)
                {
                    return false;
                }

                public RdpCursor createCursor(String name, Point hotspot, Image data)
                {
                    return new RdpCursor(hotspot, name, data);
                }

                public void setCursor(RdpCursor cursor) {}

                public void repaint(long time, int x, int y, int width, int height)
                {
                    if (Globals.activeSession != null)
                        Globals.activeSession.repaint();
                }
            };
            Globals.cachedBitmap = desktop;
            canvas = new RdesktopCanvas(context, state, desktop);
            rdp = new Rdp(context, state, new VChannels(state));
            rdp.connect(new Network(address), new DefaultCredentialsProvider(domain, user, password.toCharArray()), "", "");
            return null;
        }
        catch (Exception ex)
        {
            return ex.getMessage() != null ? ex.getMessage() : ex.toString();
        }
    }

    // Runs the session until it ends; returns null for a normal end or the error text
    public static String getError()
    {
        try
        {
            rdp.mainLoop();
            return null;
        }
        catch (RdesktopDisconnectException ex)
        {
            int reason = ex.getReason();
            if (reason == 0 || aborted)
                return null;
            // Reasons 1 to 8 are messages 2 to 9, licensing reasons 0x100 to 0x10A messages 10 to 20,
            // and any other reason is message 22, "Unknown reason"
            return RdpStrings.getErrorMessage(reason <= 8 ? reason + 1
                    : reason >= 0x100 && reason <= 0x10A ? reason - 0x100 + 10 : 22);
        }
        catch (Exception ex)
        {
            return aborted ? null : (ex.getMessage() != null ? ex.getMessage() : ex.toString());
        }
    }

    // Stops a connection in progress or a running session
    public static void cancel()
    {
        aborted = true;
        Network.close();
    }
}
