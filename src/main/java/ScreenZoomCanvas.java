/*
 * Draws the remote desktop from Globals.cachedBitmap scaled onto the screen, either fitted whole
 * or as a window of it at an integer zoom from 1 to 4, and rotates the picture when orientation is
 * not 0. Arrow keys either scroll that window or move a mouse pointer kept in desktop coordinates,
 * and pointer moves and clicks go to the session through Connection.rdp. Menu commands switch
 * between these modes, change the zoom, open a text box whose contents are sent as key scancodes,
 * pick named special keys, or cancel the connection. The desktop must already be in
 * Globals.cachedBitmap when the constructor runs, since the pointer is centred on it.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;

import com.sshtools.javardp.Input;
import com.sshtools.javardp.graphics.WrappedImage;

// The remote desktop on the phone screen: fitted or zoomed, scrolled and rotated, with the session menu.
public final class ScreenZoomCanvas extends MenuCanvas implements CommandListener
{
    /**
     * Once true, no desktop is drawn and key presses and commands are ignored.
     */
    public boolean closed = false;

    private static final int modeNone = 0;
    private static final int modeMouse = 1;
    private static final int modeScroll = 2;

    /**
     * Stays modeNone until Mouse or Scroll is chosen; in modeNone an arrow key only repaints.
     */
    private int mode = modeNone;
    // 0 fits the desktop to the screen; otherwise each desktop pixel takes zoom screen pixels
    private int zoom = 0;
    /**
     * Top-left corner of the visible window in desktop pixels; moveView keeps the window inside
     * the desktop.
     */
    private int viewX = 0;
    private int viewY = 0;
    // Mouse pointer in desktop coordinates
    private InputState pointer = new InputState();
    private KeySequenceEncoder encoder = new KeySequenceEncoder();
    private Command keyboard, sendKey, mouse, scroll, magnifier, zoomIn, zoomOut, disconnect;
    private Command send, insertKey, back;
    private TextBox text;
    private List specialKeys;
    // Whether the chosen special key goes into the text instead of being sent
    private boolean inserting = false;

    public ScreenZoomCanvas(Main midlet, AddressBookController controller, int menuKey, int selectKey, int orientation, boolean fullDesktop)
    {
        super(menuKey, selectKey, orientation, fullDesktop);
        keyboard = addMenuItem(this, AddressBookController.labelKeyboard, Command.SCREEN, 1);
        sendKey = addMenuItem(this, AddressBookController.labelSendKey, Command.SCREEN, 2);
        mouse = addMenuItem(this, AddressBookController.labelMouse, Command.SCREEN, 3);
        scroll = addMenuItem(this, AddressBookController.labelScroll, Command.SCREEN, 4);
        magnifier = addMenuItem(this, AddressBookController.labelMagnifier, Command.SCREEN, 5);
        zoomIn = addMenuItem(this, AddressBookController.labelZoomIn, Command.SCREEN, 6);
        zoomOut = addMenuItem(this, AddressBookController.labelZoomOut, Command.SCREEN, 7);
        disconnect = addMenuItem(this, AddressBookController.labelDisconnect, Command.EXIT, 8);
        setCommandListener(this);

        text = new TextBox(AddressBookController.strings.translate(AddressBookController.labelKeyboard), "", 1000, TextField.ANY);
        send = CommandFactory.createCommand(text, AddressBookController.labelSend, Command.OK, 1);
        insertKey = CommandFactory.createCommand(text, AddressBookController.labelInsertKey, Command.SCREEN, 2);
        back = CommandFactory.createCommand(text, AddressBookController.labelBack, Command.BACK, 3);
        text.setCommandListener(this);
        specialKeys = new List(AddressBookController.strings.translate(AddressBookController.labelSendKey), List.IMPLICIT);
        // Only special keys that have a code other than -1 are offered, followed by the twelve
        // function keys.
        for (int i = 0; i < encoder.keyNames.length; i++)
            if (encoder.keyCodes[i] != -1)
                specialKeys.append(encoder.keyNames[i], null);
        for (int i = 1; i < 13; i++)
            specialKeys.append(KeySequenceEncoder.functionKeyName(i), null);
        specialKeys.addCommand(back);
        specialKeys.setCommandListener(this);

        WrappedImage desktop = (WrappedImage)Globals.cachedBitmap;
        // The pointer starts at the desktop centre, so cachedBitmap must be set before
        // construction.
        pointer.xPos = desktop.getDisplayWidth() / 2;
        pointer.yPos = desktop.getDisplayHeight() / 2;
    }

    // Width and height of the screen as the desktop is drawn on it
    private int screenWidth()
    {
        // A nonzero orientation turns the picture by 90 degrees, so the screen's width and height
        // swap.
        return orientation == 0 ? getWidth() : getHeight();
    }

    private int screenHeight()
    {
        return orientation == 0 ? getHeight() : getWidth();
    }

    private int viewWidth(WrappedImage desktop)
    {
        // At zoom z the window holds screenWidth / z desktop pixels, capped at the desktop: a
        // 240-pixel screen at zoom 2 shows 120 pixels.
        return zoom == 0 ? desktop.getDisplayWidth() : Math.min(desktop.getDisplayWidth(), screenWidth() / zoom);
    }

    private int viewHeight(WrappedImage desktop)
    {
        return zoom == 0 ? desktop.getDisplayHeight() : Math.min(desktop.getDisplayHeight(), screenHeight() / zoom);
    }

    // Moves the view by dx, dy desktop pixels, kept inside the desktop
    private void moveView(int dx, int dy)
    {
        WrappedImage desktop = (WrappedImage)Globals.cachedBitmap;
        // The window is never wider than the desktop, so the upper bound is never negative: with a
        // desktop 800 wide and a window of 120, viewX stays within 0..680.
        viewX = Math.max(0, Math.min(viewX + dx, desktop.getDisplayWidth() - viewWidth(desktop)));
        viewY = Math.max(0, Math.min(viewY + dy, desktop.getDisplayHeight() - viewHeight(desktop)));
    }

    // Changes the zoom and centres the view on the pointer
    private void setZoom(int newZoom)
    {
        WrappedImage desktop = (WrappedImage)Globals.cachedBitmap;
        // Zoom is clamped to 0..4, so Zoom out at 0 keeps the fitted view and Zoom in at 4 stays
        // at 4.
        zoom = Math.max(0, Math.min(newZoom, 4));
        // Reset to 0 so the offsets given to moveView act as absolute positions: a pointer at x
        // 400 with a 120-wide window gives viewX 340.
        viewX = viewY = 0;
        moveView(pointer.xPos - viewWidth(desktop) / 2, pointer.yPos - viewHeight(desktop) / 2);
    }

    protected void paint(Graphics g)
    {
        WrappedImage desktop = (WrappedImage)Globals.cachedBitmap;
        // With visible false the base class paints before the desktop, which then covers it; with
        // visible true it paints after, on top.
        if (!visible)
            super.paint(g);
        if (!closed && desktop != null)
        {
            int sw = screenWidth();
            int sh = screenHeight();
            int vw = viewWidth(desktop);
            int vh = viewHeight(desktop);
            int src[] = desktop.getRGB(viewX, viewY, vw, vh, null, 0, vw);
            int dst[] = new int[sw * sh];
            // Nearest-neighbour scaling: screen column x takes window column x * vw / sw, so with
            // vw 120 and sw 240, columns 0 and 1 both take column 0; rows work the same way.
            for (int y = 0; y < sh; y++)
                for (int x = 0; x < sw; x++)
                    dst[y * sw + x] = src[(y * vh / sh) * vw + x * vw / sw];
            if (mode == modeMouse)
            {
                // The pointer is a cross in inverted colours
                int px = (pointer.xPos - viewX) * sw / vw;
                int py = (pointer.yPos - viewY) * sh / vh;
                // The pointer is mapped to screen pixels with the same scale and drawn as arms of
                // 11 pixels; i 0 is skipped on the vertical arm so the centre is inverted only
                // once.
                for (int i = -5; i <= 5; i++)
                {
                    if (px + i >= 0 && px + i < sw && py >= 0 && py < sh)
                        dst[py * sw + px + i] ^= 0xffffff;
                    if (py + i >= 0 && py + i < sh && px >= 0 && px < sw && i != 0)
                        dst[(py + i) * sw + px] ^= 0xffffff;
                }
            }
            Image img = Image.createRGBImage(dst, sw, sh, false);
            // Orientation 1 turns the picture by 90 degrees, and any other nonzero value turns it
            // by 270.
            if (orientation != 0)
                img = Image.createImage(img, 0, 0, sw, sh, orientation == 1 ? Sprite.TRANS_ROT90 : Sprite.TRANS_ROT270);
            drawImageOriented(g, img, 0, 0);
        }
        if (visible)
            super.paint(g);
    }

    protected void keyRepeated(int keyCode)
    {
        // Holding a key repeats its action, so the pointer or the view keeps moving.
        keyPressed(keyCode);
    }

    protected void keyPressed(int keyCode)
    {
        if (closed)
            return;
        // In customMode handleKey may map the key to a menu command, which then runs; while the
        // menu is visible, and for key 5 or the menu key, nothing else happens.
        if (customMode)
        {
            Command chosen = handleKey(keyCode);
            if (chosen != null)
            {
                commandAction(chosen, this);
                return;
            }
            if (visible || keyCode == KEY_NUM5 || keyCode == menuKey)
                return;
        }
        int action = translateKey(keyCode);
        int dx = action == LEFT ? -1 : action == RIGHT ? 1 : 0;
        int dy = action == UP ? -1 : action == DOWN ? 1 : 0;
        WrappedImage desktop = (WrappedImage)Globals.cachedBitmap;
        if (mode == modeScroll)
            moveView(dx * viewWidth(desktop) / 4, dy * viewHeight(desktop) / 4);
        if (mode == modeMouse)
        {
            if (action == FIRE || (selectKey != 0 && keyCode == selectKey))
            {
                // The fire key, or the select key when one is set, sends two input events at the
                // pointer position.
                Connection.rdp.sendInput(Input.getTime(), 0x8001, 0x9000, pointer.xPos, pointer.yPos);
                Connection.rdp.sendInput(Input.getTime(), 0x8001, 0x1000, pointer.xPos, pointer.yPos);
            }
            else if (dx != 0 || dy != 0)
            {
                // Steps of eight screen pixels; the view follows the pointer
                int vw = viewWidth(desktop);
                int vh = viewHeight(desktop);
                // Eight screen pixels become at least one desktop pixel: a fitted 800-pixel
                // desktop on a 240-pixel screen gives 8 * 800 / 240 = 26, and the pointer stays
                // inside the desktop.
                pointer.xPos = Math.max(0, Math.min(pointer.xPos + dx * Math.max(1, 8 * vw / screenWidth()), desktop.getDisplayWidth() - 1));
                pointer.yPos = Math.max(0, Math.min(pointer.yPos + dy * Math.max(1, 8 * vh / screenHeight()), desktop.getDisplayHeight() - 1));
                // When the pointer leaves the window, the view shifts just far enough to show it
                // again: left by the gap before viewX, or right by the overshoot past the last
                // visible column.
                moveView(pointer.xPos < viewX ? pointer.xPos - viewX : Math.max(0, pointer.xPos - viewX - vw + 1),
                        pointer.yPos < viewY ? pointer.yPos - viewY : Math.max(0, pointer.yPos - viewY - vh + 1));
                Connection.rdp.sendInput(Input.getTime(), 0x8001, 0x0800, pointer.xPos, pointer.yPos);
            }
        }
        repaint();
    }

    // Sends the text as key presses and releases
    private void sendText(String s)
    {
        short codes[] = encoder.encode(s);
        // The encoder gives pairs of a flag and a scancode; flag 0 sends 0 as the input flags and
        // any other value sends 0xC000; a null result sends nothing.
        for (int i = 0; codes != null && i < codes.length; i += 2)
            Connection.canvas.getInput().sendScancode(Input.getTime(), codes[i] == 0 ? 0 : 0xC000, codes[i + 1]);
    }

    public void commandAction(Command c, Displayable d)
    {
        if (closed)
            return;
        if (c == keyboard)
            Main.showScreen(text);
        if (c == sendKey || c == insertKey)
        {
            // Records whether the list was opened from the text box, which decides where the
            // chosen key and Back go.
            inserting = c == insertKey;
            Main.showScreen(specialKeys);
        }
        if (c == send)
        {
            sendText(text.getString());
            text.setString("");
            Main.showScreen(this);
        }
        if (c == back)
            Main.showScreen(d == specialKeys && inserting ? text : this);
        if (c == List.SELECT_COMMAND)
        {
            // The chosen name gets a '#' prefix before it is inserted into the text or sent.
            String name = "#" + specialKeys.getString(specialKeys.getSelectedIndex());
            if (inserting)
            {
                text.insert(name, text.getCaretPosition());
                Main.showScreen(text);
            }
            else
            {
                sendText(name);
                Main.showScreen(this);
            }
        }
        if (c == mouse)
            mode = modeMouse;
        if (c == scroll)
            mode = modeScroll;
        // The magnifier toggles between the fitted view (0) and zoom 2.
        if (c == magnifier)
            setZoom(zoom == 0 ? 2 : 0);
        if (c == zoomIn)
            setZoom(zoom + 1);
        if (c == zoomOut)
            setZoom(zoom - 1);
        // Marking the connection aborted makes its end count as a normal one rather than an error,
        // and the socket is closed.
        if (c == disconnect)
            Connection.cancel();
        // Every command repaints, since the mode, zoom or view may have changed.
        repaint();
    }
}
