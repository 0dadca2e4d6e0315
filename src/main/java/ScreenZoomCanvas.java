// SKELETON until the session issue is done.
public final class ScreenZoomCanvas extends MenuCanvas
{
    public boolean closed = false;

    public ScreenZoomCanvas(Main midlet, AddressBookController controller, int menuKey, int selectKey, int orientation, boolean fullDesktop)
    {
        super(menuKey, selectKey, orientation, fullDesktop);
    }
}
