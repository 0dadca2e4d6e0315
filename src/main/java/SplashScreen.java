/*
 * Shows a splash canvas with five centred text lines and a status line, then hands control to
 * Main.controller. The constructor measures the text block, shows the screen through
 * Main.showScreen and starts a thread that runs run, polling every 50 ms. Nothing in this class
 * sets the public ready flag true. Once something does, run repaints once so "Press any key"
 * replaces "Loading...". It then waits for keyPressed to set anyKeyPressed, or for timeout
 * milliseconds past startTime, and starts the controller.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SplashScreen extends MenuCanvas
    implements Runnable
{

    public SplashScreen()
    {
        super(0, 0, 0, true);
        width = 320;
        height = 200;
        totalHeight = 0;
        ready = false;
        anyKeyPressed = false;
        startTime = 0L;
        timeout = 1000L;
        failed = false;
        int step = 0;
        try
        {
            // lines is static, so this static guard keeps a second splash instance from appending
            // the version to the same string again.
            if(!initialized)
            {
                lines[1] += AddressBookController.appVersion;
                initialized = true;
            }
            // step counts the stages completed, for the error tag: a failure inside
            // Main.showScreen, for example, logs "a3". Errors from creating or starting the thread
            // are caught by the inner handler instead.
            step++;
            for(int i = 0; i < lines.length; i++)
            {
                Font font = Font.getFont(Font.FACE_SYSTEM, fontStyles[i], fontSizes[i]);
                totalHeight += font.getHeight();
            }

            Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            lineHeight = font.getHeight();
            step++;
            totalHeight += lineHeight;
            // totalHeight becomes half the combined height of the five text lines and one status
            // line, so paint can start the block at height / 2 - totalHeight. With line heights
            // 20, 16, 12, 12, 12 and 16, the sum of 88 halves to 44, and a 200-pixel screen starts
            // the text at 56.
            totalHeight /= 2;
            step++;
            Main.showScreen(this);
            step++;
            try
            {
                thread = new Thread(this);
                step++;
                startTime = System.currentTimeMillis();
                thread.start();
                step++;
            }
            catch(Exception e)
            {
                CommandFactory.logError("aa", e);
                failed = true;
                return;
            }
        }
        catch(Exception e)
        {
            CommandFactory.logError("a" + step, e);
        }
    }

    protected final void keyPressed(int keyCode)
    {
        // If the thread could not be started, no run loop exists to start the controller, so a key
        // press does it once ready is set.
        if(failed && ready)
        {
            Main.controller.start();
        }
        anyKeyPressed = true;
    }

    protected final void paint(Graphics g)
    {
        try
        {
            width = getWidth();
            height = getHeight();
            g.setColor(0xffffe9);
            g.fillRect(0, 0, width, height);
            g.setColor(0);
            int y = 0;
            // Clamps the offset so a block taller than the screen starts at the top edge instead
            // of above it.
            if(height / 2 - totalHeight < 0)
            {
                totalHeight = height / 2;
            }
            for(int i = 0; i < lines.length; i++)
            {
                Font font = Font.getFont(Font.FACE_SYSTEM, fontStyles[i], fontSizes[i]);
                g.setFont(font);
                // A line is drawn only if it, plus one status-line height, ends above the bottom;
                // y still advances for skipped lines.
                if(y + lineHeight + font.getHeight() < height)
                {
                    g.drawString(lines[i], width / 2, height / 2 - totalHeight + y, Graphics.HCENTER | Graphics.TOP);
                }
                y += font.getHeight();
            }

            Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            g.setFont(font);
            if(ready)
            {
                g.drawString("Press any key", width / 2, height - font.getHeight(), Graphics.HCENTER | Graphics.TOP);
            } else
            {
                g.drawString("Loading...", width / 2, height - font.getHeight(), Graphics.HCENTER | Graphics.TOP);
            }
        }
        catch(Exception exception) { }
    }

    public final void run()
    {
        try
        {
            // Wait until loading is done, then until a key press or the timeout.
            for(boolean ready2ndtime = false; !ready || !anyKeyPressed && System.currentTimeMillis() - startTime < timeout; Thread.sleep(50L))
            {
                // startTime is taken before the thread starts, so if loading outlasts timeout, the
                // wait for a key ends on the first check after ready.
                if(ready && !ready2ndtime)
                {
                    ready2ndtime = true;
                    repaint();
                }
            }

            Main.controller.start();
        }
        catch(Exception exception) { }
    }

    private int lineHeight;
    private static int fontSizes[] = {
        Font.SIZE_LARGE, Font.SIZE_MEDIUM, Font.SIZE_SMALL, Font.SIZE_SMALL, Font.SIZE_SMALL
    };
    private static int fontStyles[] = {
        Font.STYLE_BOLD, Font.STYLE_PLAIN, Font.STYLE_ITALIC, Font.STYLE_ITALIC, Font.STYLE_UNDERLINED
    };
    public static boolean initialized = false;
    private Thread thread;
    public int width;
    public int height;
    private int totalHeight;
    public boolean ready;
    public boolean anyKeyPressed;
    public long startTime;
    public long timeout;
    private boolean failed;
    public static String lines[] = {
        "SampleApps", "Version ", "Copyright (c) 2006", "Example Corp", "www.sampleapps.example"
    };

}
