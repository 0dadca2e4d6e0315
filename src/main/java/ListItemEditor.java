/*
 * Shows the name of shortcut key number key, centred on a white screen, and the first key press
 * stores its code in the settings under keysPrefix plus that number. It then rewrites the list row
 * at index with the label and the new code, and returns to that list.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

// Waits for one key press and assigns its code to shortcut key number key.
public final class ListItemEditor extends Canvas
{
    private int key;
    private int index;
    private List list;

    public ListItemEditor(int key, int index, List list)
    {
        this.key = key;
        this.index = index;
        this.list = list;
        // Shown as soon as it is built, so creating the editor starts the capture.
        Main.showScreen(this);
    }

    protected final void keyPressed(int keyCode)
    {
        Main.controller.settings.putInt(AddressBookController.keysPrefix + key, keyCode);
        Localizer strings = AddressBookController.strings;
        list.set(index, strings.translate("K" + key) + " - "
                + strings.translate(AddressBookController.labelAssign) + " [" + keyCode + "]", null);
        Main.showScreen(list);
    }

    protected final void paint(Graphics g)
    {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.drawString(AddressBookController.strings.translate("K" + key), getWidth() / 2,
                getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
    }
}
