/*
 * Drives the running MIDlet through MidletHarness by sending commands of given priorities to
 * Main.controller, then reads back the shown Displayable and the RmsKeyValueStore settings and
 * address book. All tests share one MIDlet and its record stores, so the @Before method restarts
 * it when an earlier test shut it down and waits for the address list. The helpers fill and select
 * act on whatever screen is current, so each must be called only while a Form or a List shows.
 * CommandFactory.join and field, and RmsKeyValueStore.collectEntries, are also checked directly
 * without the screens.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

// The address book, settings, traffic, about and exit, driven from Main as its screens do.
public class AddressBookTest {
    /**
     * Command priority that select sends to act on the highlighted row of the current list.
     */
    static final int SELECT = 0;

    /**
     * waitFor returns whatever screen shows once its 5000 ms run out, so the instanceof check is
     * what fails when the list never appears.
     */
    @Before
    public void started() throws Exception {
        if (Main.instance == null) MidletHarness.start();
        assertTrue(MidletHarness.waitFor(List.class, 5000) instanceof List);
    }

    /**
     * Sets TextFields of the current Form in item order from index 0, and items past values.length
     * keep their text, so fill("a", "b") changes only the first two fields; a non-Form screen or a
     * non-TextField item throws ClassCastException.
     */
    static Form fill(String... values) throws Exception {
        Form form = (Form) MidletHarness.current();
        for (int i = 0; i < values.length; i++) ((TextField) form.get(i)).setString(values[i]);
        return form;
    }

    /**
     * Returns the List that showed before the command, not the screen the command leads to.
     */
    static List select(int index) throws Exception {
        List list = (List) MidletHarness.current();
        list.setSelectedIndex(index, true);
        MidletHarness.command(SELECT);
        return list;
    }

    /**
     * freshStart deletes the record store files, so Main writes its defaults again: five int
     * settings at 1, LCID at 1033 and a Device value with an 'x' after its first character.
     */
    @Test
    public void startStoresDefaultsAndShowsTheList() throws Exception {
        MidletHarness.freshStart();
        assertTrue(MidletHarness.waitFor(List.class, 5000) instanceof List);
        RmsKeyValueStore settings = Main.controller.settings;
        for (String key : new String[] {"n", "n2", "n3", "n4", "s1"}) assertEquals(1, settings.getIntValue(key));
        assertEquals(1033, settings.getIntValue("LCID"));
        assertTrue(settings.getValue("Device").indexOf('x') > 0);
        assertEquals("Address book", ((List) MidletHarness.current()).getTitle());
    }

    /**
     * Main.shutdown comes first so that start builds a new instance that reads the MIDP-1.0
     * profile; the finally block puts MIDP-2.0 back so that later starts in this JVM are not
     * refused.
     */
    @Test
    public void midp1DeviceIsRefusedAndOkExits() throws Exception {
        Main.shutdown();
        System.setProperty("microedition.profiles", "MIDP-1.0");
        try {
            MidletHarness.start();
            Form form = (Form) MidletHarness.waitFor(Form.class, 5000);
            assertEquals("This application needs a MIDP 2.0 device.", ((StringItem) form.get(0)).getText());
            MidletHarness.command(3);
            assertNull(Main.instance);
        } finally {
            System.setProperty("microedition.profiles", "MIDP-2.0");
        }
    }

    @Test
    public void addEditAndDeleteAnAddress() throws Exception {
        // Counted first because entries saved by earlier tests stay in the record store.
        int before = ((List) MidletHarness.current()).size();
        MidletHarness.command(4);
        // With only the host and user set, an empty host must keep the form on screen after
        // priority 1.
        fill("", "bob");
        MidletHarness.command(1);
        assertTrue("an empty host is refused", MidletHarness.current() instanceof Form);
        // Fields in order: host, user, password, a fourth field, and a fifth field that becomes
        // the shown name when it is not empty.
        fill("host.example", "bob", "s3cret", "WORK", "");
        MidletHarness.command(1);
        MidletHarness.command(4);
        fill("other.example", "amy", "pw", "", "Office");
        MidletHarness.command(1);
        List list = (List) MidletHarness.current();
        assertEquals(before + 2, list.size());
        // Newest entry first; with a name the row reads "name (host)", without one it reads "host
        // user".
        assertEquals("Office (other.example)", list.getString(0));
        assertEquals("host.example bob", list.getString(1));
        // The stored value is looked up through addressList at the same index as the list row, so
        // the two must stay in the same order.
        String stored = Main.controller.addressBook.getValue((String) Main.controller.addressList.elementAt(1));
        String password = CommandFactory.field(2, stored);
        assertTrue(password.startsWith("!^#") && password.indexOf("s3cret") == -1);

        // The edit form shows the password decoded back to its plain text, although the stored
        // field holds neither it nor its letters in order.
        select(1);
        Form form = (Form) MidletHarness.current();
        assertEquals("s3cret", ((TextField) form.get(2)).getString());
        assertEquals("WORK", ((TextField) form.get(3)).getString());
        // Only host and user are given, so the password and fourth field keep the values loaded
        // into the form.
        fill("host.example", "bob2");
        MidletHarness.command(1);
        assertEquals("the edited entry moves to the top", "host.example bob2", ((List) MidletHarness.current()).getString(0));

        select(0);
        MidletHarness.command(2);
        assertEquals("Back keeps the entry", "host.example bob2", ((List) MidletHarness.current()).getString(0));
        ((List) MidletHarness.current()).setSelectedIndex(0, true);
        // Two priority-5 commands with row 0 highlighted bring the size back to before, so both
        // entries added here are gone.
        MidletHarness.command(5);
        MidletHarness.command(5);
        assertEquals(before, ((List) MidletHarness.current()).size());
    }

    /**
     * 1234567 is shown with spaces between groups of three digits; priority 6 zeroes the stored
     * counter and rewrites the text, and priority 10 returns to the list.
     */
    @Test
    public void trafficShowsClearsAndGoesBack() throws Exception {
        Main.controller.settings.putInt("Incoming", 1234567);
        MidletHarness.command(7);
        String text = ((StringItem) ((Form) MidletHarness.current()).get(0)).getText();
        assertTrue(text, text.indexOf("Incoming - 1 234 567") > 0);
        MidletHarness.command(6);
        assertEquals(0, Main.controller.settings.getIntValue("Incoming"));
        text = ((StringItem) ((Form) MidletHarness.current()).get(0)).getText();
        assertTrue(text, text.indexOf("Incoming - 1 234 567") == -1);
        MidletHarness.command(10);
        assertTrue(MidletHarness.current() instanceof List);
    }

    /**
     * Priority 8 from the address list opens the settings list, which must have six rows before
     * index is chosen.
     */
    static void openSetting(int index) throws Exception {
        MidletHarness.command(8);
        assertEquals(6, ((List) MidletHarness.current()).size());
        select(index);
    }

    /**
     * Choice 5 takes its size from the text field: "300" has no 'x', and 49 on either side is
     * refused, leaving the same form up, while "50x50" is saved with DeskSize 5 and the Settings
     * list returns.
     */
    @Test
    public void displaySizeIsSavedAndACustomSizeIsChecked() throws Exception {
        openSetting(0);
        Form form = (Form) MidletHarness.current();
        ((ChoiceGroup) form.get(0)).setSelectedIndex(5, true);
        for (String bad : new String[] {"300", "49x300", "300x49"}) {
            ((TextField) form.get(1)).setString(bad);
            MidletHarness.command(6);
            assertSame(bad, form, MidletHarness.current());
        }
        ((TextField) form.get(1)).setString("50x50");
        MidletHarness.command(6);
        assertEquals("50x50", Main.controller.settings.getValue("Custom"));
        assertEquals(5, Main.controller.settings.getIntValue("DeskSize"));
        assertEquals("Settings", ((List) MidletHarness.current()).getTitle());

        // A shutdown and new start read the record store again, which shows the value was written
        // to it.
        Main.shutdown();
        MidletHarness.start();
        MidletHarness.waitFor(List.class, 5000);
        assertEquals("settings persist across restarts", "50x50", Main.controller.settings.getValue("Custom"));
    }

    /**
     * Row 2 lists locales with LCID 1033 shown as selected; choosing index 2 and priority 6 saves
     * 1031.
     */
    @Test
    public void choiceSettingsAreSaved() throws Exception {
        openSetting(2);
        ChoiceGroup locales = (ChoiceGroup) ((Form) MidletHarness.current()).get(0);
        assertEquals("English (United States)", locales.getString(locales.getSelectedIndex()));
        locales.setSelectedIndex(2, true);
        MidletHarness.command(6);
        assertEquals(1031, Main.controller.settings.getIntValue("LCID"));

        // kind runs 1 then 5; clearing choice 0 of each form and saving must leave the keys
        // BitCach and FullDesk present.
        for (int kind = 1; kind <= 5; kind += 4) {
            select(kind);
            ((ChoiceGroup) ((Form) MidletHarness.current()).get(0)).setSelectedIndex(0, false);
            MidletHarness.command(6);
        }
        assertTrue(Main.controller.settings.hasValue("BitCach"));
        assertTrue(Main.controller.settings.hasValue("FullDesk"));

        // Row 4 gives choices with images; priority 9 leaves DeskOr at 0, while priority 6 saves
        // index 1.
        select(4);
        ChoiceGroup orientation = (ChoiceGroup) ((Form) MidletHarness.current()).get(0);
        assertNotNull(orientation.getImage(1));
        orientation.setSelectedIndex(2, true);
        MidletHarness.command(9);
        assertEquals("Back does not save", 0, Main.controller.settings.getIntValue("DeskOr"));
        select(4);
        ((ChoiceGroup) ((Form) MidletHarness.current()).get(0)).setSelectedIndex(1, true);
        MidletHarness.command(6);
        assertEquals(1, Main.controller.settings.getIntValue("DeskOr"));
        MidletHarness.command(9);
        assertTrue(MidletHarness.current() instanceof List);
        // Puts the defaults back so that later tests, such as the session test that sets LCID
        // itself, start from known settings.
        Main.controller.settings.putInt("LCID", 1033);
        Main.controller.settings.putInt("DeskOr", 0);
        Main.controller.settings.putInt("BitCach", 0);
        Main.controller.settings.putInt("FullDesk", 0);
    }

    /**
     * Row 3 lists two keys; on the ListItemEditor one key press stores its code under "Keys-1",
     * returns to the same List object and writes the code into row 1; priority 4 empties the
     * stored value.
     */
    @Test
    public void shortcutKeyIsAssignedAndCleared() throws Exception {
        openSetting(3);
        List keys = (List) MidletHarness.current();
        assertEquals(2, keys.size());
        select(1);
        ((ListItemEditor) MidletHarness.current()).keyPressed(-7);
        assertSame(keys, MidletHarness.current());
        assertEquals("Menu key - Assigned [-7]", keys.getString(1));
        assertEquals(-7, Main.controller.settings.getIntValue("Keys-1"));
        keys.setSelectedIndex(1, true);
        MidletHarness.command(4);
        assertEquals("Menu key - Not assigned", keys.getString(1));
        assertEquals("", Main.controller.settings.getValue("Keys-1"));
        // Two Back commands leave the key list and then the settings list.
        MidletHarness.command(9);
        MidletHarness.command(9);
    }

    /**
     * After 1200 ms the splash is still the current screen, so it waits for a key rather than
     * closing by itself within that time.
     */
    @Test
    public void aboutShowsTheSplashUntilAKey() throws Exception {
        MidletHarness.command(10);
        SplashScreen splash = (SplashScreen) MidletHarness.waitFor(SplashScreen.class, 2000);
        Thread.sleep(1200);
        assertSame("it waits for a key", splash, MidletHarness.current());
        splash.keyPressed(-5);
        assertTrue(MidletHarness.waitFor(List.class, 2000) instanceof List);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        MidletHarness.command(11);
        assertNull(Main.instance);
    }

    @Test
    public void fieldsRoundTripThroughJoin() {
        // join(value, entry) adds value as the field after those already in entry, so the
        // innermost "a" is field 0 and the outer "c d" field 2; the space survives and field 5,
        // past the end, gives "".
        String entry = CommandFactory.join("c d", CommandFactory.join("", CommandFactory.join("a", "")));
        assertEquals("a", CommandFactory.field(0, entry));
        assertEquals("", CommandFactory.field(1, entry));
        assertEquals("c d", CommandFactory.field(2, entry));
        assertEquals("", CommandFactory.field(5, entry));
    }

    @Test
    public void collectEntriesGivesNewestFirst() {
        RmsKeyValueStore store = new RmsKeyValueStore("OrderTest", 1000);
        store.put("2", "two");
        store.put("10", "ten");
        store.put("1", "one");
        Vector keys = new Vector();
        Vector values = new Vector();
        store.collectEntries(keys, values);
        // Keys were put as 2, 10, 1, so [10, 2, 1] is neither insertion nor string order but
        // numeric order, largest first.
        assertEquals("[10, 2, 1]", keys.toString());
        assertEquals("[ten, two, one]", values.toString());
    }
}
