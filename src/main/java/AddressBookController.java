/*
 * Runs the menu side of a MIDP remote-session client. It seeds and migrates settings in an
 * RMS-backed key-value store, builds the address book, edit, options, message, registration and
 * traffic screens, and reacts to their commands. Every command goes through the synchronized
 * dispatchEvent, which sends event 0 to handleCommand and event 1 (a registration server reply) to
 * reply decoding. showScreen records the screen in screenId, and handleCommand branches on that id
 * and on the command priority, so priorities act as command identifiers. A connection runs run()
 * on its own thread, which ends by calling commandAction(null, null) to show the error or the
 * list.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Runnable is used only for the connection thread: startConnection starts a Thread on this object,
 * so run() executes off the UI thread while the connecting message stays on screen.
 */
public final class AddressBookController implements CommandListener, Runnable {

	/*****************************************************************
	 * Screens *
	 *****************************************************************/

	static int screenList = 0;
	/**
	 * Screen ids compared by showScreen and handleCommand; screenId holds the one last shown.
	 */
	static int screenEdit = 1;
	static int screenMessage = 2;
	static int screenOptions = 3;
	/**
	 * 1 means the edit form loads and overwrites the entry at selectedIndex; 0 means a new entry,
	 * saved under a null key.
	 */
	public int editMode;
	/**
	 * Chooses the body and commands of the message screen and how its command is handled: 0
	 * connecting, 1 and 8 errors, 3 waiting for registration, 4 registered, 5 connection limit, 6
	 * unregistered notice, 7 unsupported device.
	 */
	public int messageKind = -1;
	/**
	 * 255 shows the top options menu; 0 to 5 show the submenu whose menu row has that index.
	 */
	public int optionsKind;
	static int screenRegister = 5;
	static int screenTraffic = 6;
	/*****************************************************************
	 * Resources *
	 *****************************************************************/

	public Main midlet = null;

	/**
	 * Sent as the second registration field and mixed into the value that is hashed during
	 * registration.
	 */
	static String appVersion = "1.3.1";

	/**
	 * Doubles as the name of the settings record store and as a localization key.
	 */
	public static String settingsName = "Setup";
	/**
	 * Doubles as the name of the address book record store and as the list title key.
	 */
	public static String titleAddressBook = "AddressBook";
	public static String titleNewAddress = "NewAddress";
	public static String labelHost = "Host";
	public static String labelPassword = "Password";
	public static String labelUsername = "Username";
	public static String labelConnect = "Connect";
	public static String labelDisconnect = "Disconnect";
	public static String labelDomain = "Domain";
	public static String labelExit = "Exit";
	public static String labelBack = "Back";
	public static String labelCancel = "Cancel";
	public static String labelSave = "Save";
	/**
	 * The stored value is an index: 0 to 3 pick from resolutions, resolutions.length (4) picks the
	 * device size, and resolutions.length + 1 (5) picks the custom size.
	 */
	public static String keyDeskSize = "DeskSize";
	public static String textConnectTo = "ConnectTo";
	public static String textPleaseWait = "PleaseWait";
	public static String labelOk = "Ok";
	public static String labelKeyboard = "Keyboard";
	public static String labelSend = "Send";
	public static String labelHelp = "Help";
	public static String labelScroll = "Scroll";
	public static String labelMouse = "Mouse";
	public static String labelSendKey = "SendKey";
	/**
	 * Joined with a key number such as -2, -1 or 0 to form the settings key holding that
	 * shortcut's key code.
	 */
	public static String keysPrefix = "Keys";
	public static String labelInsertKey = "InsertKey";
	public static String labelDelete = "Delete";
	public static String labelAddress = "Address";
	public static String titleRegistration = "Registration";
	public static String labelCustom = "Custom";
	public static String titleException = "Exception";
	public static String labelRegister = "Register";
	public static String labelAbout = "About";
	public static String titleError = "Error";
	/**
	 * Serves both as a text key and as a settings flag that is set to 1 once a registration reply
	 * confirms the key.
	 */
	public static String unregisteredKey = "RKUnReg";
	public static String labelUnregister = "Unreg";
	public static String titleConnection = "Connection";
	public static String labelDevice = "Device";
	public static String labelClear = "Clear";
	public static String labelAssign = "Ass";
	public static String labelUnassign = "UnAss";
	public static String labelMagnifier = "Magnifier";
	public static String labelZoomIn = "ZoomIn";
	public static String labelZoomOut = "ZoomOut";
	public static String titleTraffic = "Traffic";
	public static String labelIncoming = "Incoming";
	public static String labelOutgoing = "Outgoing";
	public static String keyBitCache = "BitCach";
	public static String keyDirectIn = "DirIn";
	public static String keyFullDesktop = "FullDesk";
	/**
	 * Order matters because the index of the chosen entry is what gets stored under keyDeskSize.
	 */
	public static final String[] resolutions = { "320x240", "480x360", "640x480",
			"800x600" };
	/**
	 * getSystemProperty puts this and a dot in front of any property name that contains no dot.
	 */
	public static String propertyPrefix = "microedition";
	public static String propertyProfiles = "profiles";
	public static String propertyPlatform = "platform";
	public static String keyDeskOrientation = "DeskOr";
	/**
	 * The waiting screen for registration gets the host shown to the user by cutting 7 characters
	 * off each end of this value and keeping the part before the first slash, so the shape of the
	 * value matters.
	 */
	public static String registrationUrl = "http://www.registration.example/cgi-bin/register.exe";
	/**
	 * Base64 text decoded for the registered notice, both on the message screen and when a reply
	 * confirms registration.
	 */
	public static String encodedNotice = "SXMgcmVnaXN0ZXJlZCEg";

	// traffic counters of the current session
	public static int sessionIncoming = 0;
	/**
	 * run resets both counters to zero when a connection starts and adds them to the stored totals
	 * after the session returns; the traffic screen shows them as the last session.
	 */
	public static int sessionOutgoing = 0;

	/*****************************************************************
	 * MIDlet state *
	 *****************************************************************/

	private SplashScreen splash;

	/**
	 * showScreen sets this to true and handleCommand clears it first, so in the list branch it
	 * stays false only when no command built a screen; that case is treated as a plain selection
	 * and opens the editor.
	 */
	public boolean busy;
	/**
	 * Row last focused in whichever List was active: the address list, the options menu or the
	 * shortcut key list.
	 */
	public int selectedIndex;
	/**
	 * Options menu row to highlight again when leaving a submenu.
	 */
	public int savedIndex;
	/**
	 * Starts at -1, so no screen branch in handleCommand matches before the first screen is shown.
	 */
	public int screenId;
	public Displayable currentDisplayable;
	public boolean storeOpened;
	public String messageTitle;
	public String messageBody;
	/**
	 * Stored entry string of the address being connected; CommandFactory.field reads host,
	 * username, encoded password, domain and description at indices 0 to 4.
	 */
	public String pendingAddress;
	/**
	 * Starts as "" and is later set by run to the failure text, or to null on success or abort;
	 * handleCommand's null event shows the list only when it is null.
	 */
	public String connectError;

	// localized texts
	public static Localizer strings;
	// address book keys or locale codes
	public Vector addressList;
	public RmsKeyValueStore settings;
	public RmsKeyValueStore addressBook;

	/**
	 * Sets defaults, then either shows the unsupported-device message and stops, or opens both
	 * stores and applies one-time setting migrations. Each migration is guarded by a marker (n,
	 * n2, n3, n4) that is empty until that migration writes it, so each runs once per store.
	 * Afterwards it inserts the version and the first splash line into some localized texts. Any
	 * exception is logged, and the splash is still marked ready so it can finish.
	 */
	public AddressBookController(Main midlet) {
		busy = storeOpened = false;
		screenId = -1;
		currentDisplayable = null;
		connectError = "";
		settings = addressBook = null;
		splash = null;
		try {
			this.midlet = midlet;
			// fail fast on wrong devices
			if (isMidp1Only()) {
				// strings not read yet
				strings = new Localizer("l", false);
				// Kind 7 has only an OK command, and handleCommand answers it with Main.shutdown.
				messageKind = 7;
				messageTitle = "";
				messageBody = strings.translate("OnlyMIDP2");
				showScreen(screenMessage);
				return;
			}
			if (!storeOpened) {
				splash = new SplashScreen();
				storeOpened = true;
				settings = new RmsKeyValueStore(settingsName, 0);
				strings = new Localizer("l", false);
				addressBook = new RmsKeyValueStore(titleAddressBook, 1000);
				// An empty value means the marker was never stored, i.e. first run: this stores a
				// default custom size and the install time, which is later sent with registration
				// requests.
				if (settings.getValue("n").length() == 0) {
					settings.putInt("n", 1);
					settings.put(labelCustom, "240x260");
					// install time
					settings.put("t", Long.toString(System
							.currentTimeMillis()));
				}
				if (settings.getValue("n2").length() == 0) {
					settings.putInt("n2", 1);
					// A stored desk size of 4 becomes 5, the custom-size index; any other stored
					// value becomes 0, the first fixed resolution.
					if (settings.getIntValue(keyDeskSize) == 4) {
						settings.putInt(keyDeskSize, 5);
					} else {
						settings.putInt(keyDeskSize, 0);
					}
				}
				if (settings.getValue("n3").length() == 0) {
					settings.putInt("n3", 1);
					// Default soft key codes, stored under the keys for -1 (right) and -2 (left)
					// and later passed to ScreenZoomCanvas; the branches below swap in other code
					// pairs depending on the device.
					int rightIndex = -6;
					int leftIndex = -5;
					// Siemens soft key codes
					if (CommandFactory.hasClass("com.siemens.mp.io.File")) {
						rightIndex = -4;
						leftIndex = -26;
					} else if (getSystemProperty(propertyPlatform) == null) {
						// devices without a platform property
						rightIndex = -20;
						leftIndex = -23;
					}
					settings.putInt(keysPrefix + "-2", leftIndex);
					settings.putInt(keysPrefix + "-1", rightIndex);
				}
				if (settings.getValue("n4").length() == 0) {
					settings.putInt("n4", 1);
					// Default locale id; the locale submenu preselects the resource line whose
					// code equals it, and run copies it to Globals.localeId.
					settings.putInt("LCID", 1033);
				}
			}
			// values inserted into the texts below
			String first = SplashScreen.lines[0];
			// Drops the first four characters of the fifth splash line to get the version text
			// inserted below.
			String version = SplashScreen.lines[4].substring(4);
			// tweak existing strings
			String keys[] = { "E5", "MC", "RKProblem", unregisteredKey };
			// Each of the four texts has every "~" replaced by the version; this needs strings to
			// be loaded, which the branches above guarantee.
			for (int i = 0; i < keys.length; i++) {
				String text = strings.translate(keys[i]);
				strings.put(keys[i], CommandFactory.replaceAll(text, "~",
						version));
			}
			String text = strings.translate(unregisteredKey);
			// The unregistered notice also gets "|" replaced by the first splash line, after the
			// "~" replacement in the loop.
			strings.put(unregisteredKey, CommandFactory.replaceAll(text, "|",
					first));
		} catch (Exception ex) {
			CommandFactory.logError("m", ex);
		}
		if (splash != null) {
			// Lets the splash screen finish now that stores and texts are ready.
			splash.ready = true;
		}
	}

	/**
	 * Builds the Displayable for one screen id and, when currentDisplayable is set, records
	 * screenId, displays it and installs this object as its command listener. The branches are
	 * separate if blocks keyed on the id. currentDisplayable is not cleared first, so an id that
	 * builds nothing shows the previous displayable again. Exceptions are logged with the screen
	 * id and selected row.
	 */
	private void showScreen(int screen) {
		try {
			int i = 0;
			int key = 0;
			String s = "";
			busy = true;
			if (screen == screenList) {
				List list = new List(strings.translate(titleAddressBook),
						List.IMPLICIT);
				currentDisplayable = list;
				Vector keyList = new Vector();
				// collectEntries fills addressList with store keys and keyList with the entry
				// strings, element by element, so list row i matches key i; handleCommand relies
				// on this when it indexes addressList by selectedIndex.
				addressList = new Vector();
				addressBook.collectEntries(addressList, keyList);
				for (i = 0; i < keyList.size(); ++i) {
					s = (String) keyList.elementAt(i);
					// use desc, host, username
					if (CommandFactory.field(4, s).length() > 0) {
						list.append(CommandFactory.field(4, s) + " ("
								+ CommandFactory.field(0, s) + ")", null);
					} else {
						list.append(CommandFactory.field(0, s) + " "
								+ CommandFactory.field(1, s), null);
					}
				}
				// Connect and Delete are added only when the store has entries, so an empty book
				// offers neither.
				if (addressBook.keyToRecordId.size() > 0) {
					CommandFactory.addCommand(currentDisplayable,
							labelConnect, Command.ITEM, 2);
					CommandFactory.addCommand(currentDisplayable,
							labelDelete, Command.ITEM, 5);
				}
				// Priorities are the ids handleCommand matches on this screen: 2 connect, 4 new, 5
				// delete, 7 traffic, 8 settings, 9 registration, 10 about, 11 exit.
				CommandFactory.addCommand(currentDisplayable, titleNewAddress,
						Command.ITEM, 4);
				CommandFactory.addCommand(currentDisplayable, titleTraffic,
						Command.ITEM, 7);
				CommandFactory.addCommand(currentDisplayable, settingsName,
						Command.ITEM, 8);
				CommandFactory.addCommand(currentDisplayable,
						titleRegistration, Command.ITEM, 9);
				CommandFactory.addCommand(currentDisplayable, labelAbout,
						Command.ITEM, 10);
				CommandFactory.addCommand(currentDisplayable, labelExit,
						Command.EXIT, 11);
			}
			/*****************************************************************
			 * *
			 * Edit Address *
			 * *
			 *****************************************************************/
			if (screen == screenEdit) {
				String entry = null;
				// For editing, the selected row's key is looked up in the store to get the entry
				// string the fields are filled from.
				if (editMode == 1) {
					entry = (String) addressList.elementAt(selectedIndex);
					entry = addressBook.getValue(entry);
				}
				Form form = new Form(strings.translate(labelAddress));
				// screen items
				form
						.append(new TextField(strings.translate(labelHost)
								+ ":", (editMode == 1) ? CommandFactory.field(
								0, entry) : "", 255, TextField.ANY));
				form.append(new TextField(strings.translate(labelUsername)
						+ ":", (editMode == 1) ? CommandFactory
						.field(1, entry) : "", 255, TextField.ANY));
				// The stored password is shown decoded; saving encodes it again through
				// transformPassword(…, true).
				form.append(new TextField(strings.translate(labelPassword)
						+ ":", (editMode == 1) ? transformPassword(
						CommandFactory.field(2, entry), false) : "", 255,
						TextField.PASSWORD));
				form.append(new TextField(strings.translate(labelDomain)
						+ ":", (editMode == 1) ? CommandFactory
						.field(3, entry) : "", 255, TextField.ANY));
				// The five fields are appended in order 0 to 4, the same positions handleCommand
				// reads with Form.get when saving.
				form.append(new TextField(strings.translate("Desc") + ":",
						(editMode == 1) ? CommandFactory.field(4,
								entry) : "", 255, TextField.ANY));
				currentDisplayable = form;
				CommandFactory.addCommand(currentDisplayable, labelSave,
						Command.ITEM, 1);
				// Back and Cancel share priority 2; handleCommand returns to the list for any
				// priority other than 1.
				if (editMode == 1) {
					CommandFactory.addCommand(currentDisplayable, labelBack,
							Command.BACK, 2);
				} else {
					CommandFactory.addCommand(currentDisplayable, labelCancel,
							Command.CANCEL, 2);
				}
			}
			/*****************************************************************
			 * *
			 * OPTIONS *
			 * *
			 *****************************************************************/
			if (screen == screenOptions) {
				if (optionsKind == 255) {
					List list = new List(strings.translate(settingsName),
							List.IMPLICIT);
					// Appends texts O0 to O5 and stops at the first one that is null or shorter
					// than three characters; i is incremented inside the condition so row n is
					// option n. If O3 translates to "", the menu has three rows.
					for (i = 0; i < 6
							&& (s = strings.translate("O" + (i++))) != null
							&& s.length() > 2;)
						list.append(s, null);
					currentDisplayable = list;
					CommandFactory.addCommand(currentDisplayable, labelBack,
							Command.BACK, 9);
					// Row 0 is already the default, so only a later row is restored.
					if (selectedIndex > 0 && selectedIndex < list.size()) {
						list.setSelectedIndex(selectedIndex, true);
					}
				} else {
					// Submenus share Save (priority 6) and Back (priority 9), which handleCommand
					// treats as store-and-return and return.
					Form form = new Form(strings.translate(messageTitle));
					currentDisplayable = form;
					CommandFactory.addCommand(currentDisplayable, labelSave,
							Command.OK, 6);
					CommandFactory.addCommand(currentDisplayable, labelBack,
							Command.BACK, 9);
					// Display settings
					if (optionsKind == 0) {
						ChoiceGroup desks = new ChoiceGroup(strings
								.translate(keyDeskSize),
								Choice.EXCLUSIVE);
						// Rows 0 to 3 are fixed sizes, row 4 is the device size and row 5 is
						// custom, matching the indices stored under keyDeskSize and read by run.
						for (i = 0; i < resolutions.length; ++i) {
							desks.append(resolutions[i], null);
						}
						desks.append(strings.translate(labelDevice)
								+ " "
								+ settings.getValue(labelDevice),
								null);
						desks.append(strings.translate(labelCustom), null);
						// Selects the stored index only when it is between 0 and 5; otherwise the
						// group keeps its own default.
						if ((key = settings.getIntValue(keyDeskSize)) >= 0
								&& key <= resolutions.length + 1) {
							desks.setSelectedIndex(key, true);
						}
						form.append(desks);
						form.append(new TextField(strings
								.translate(labelCustom), settings
								.getValue(labelCustom), 255, TextField.ANY));
					}
					// Advanced settings
					if (optionsKind == 1) {
						ChoiceGroup options = new ChoiceGroup("",
								Choice.MULTIPLE);
						// Bitmap caching
						options.append(strings.translate(keyBitCache), null);
						// The box starts checked when no value is stored; Save writes the inverted
						// check state, so the two stay paired.
						options.setSelectedIndex(0, !settings
								.hasValue(keyBitCache));
						form.append(options);
					}
					// locale
					if (optionsKind == 2) {
						ChoiceGroup locale = new ChoiceGroup("",
								Choice.EXCLUSIVE);
						byte[] resource;
						// Resource "b" holds lines of "code name"; each line with a space adds a
						// choice named by the rest of the line and stores the code in addressList
						// at the same index, so choice and code stay aligned. Lines without a
						// space and a last line with no newline add nothing.
						if ((resource = CommandFactory
								.loadResource("b", 5000)) != null) {
							String all = new String(resource);
							i = 0;
							key = settings.getIntValue("LCID");
							// addressList now holds locale codes instead of address keys; the list
							// screen refills it when shown again.
							addressList = new Vector();
							int end;
							for (; (end = all.indexOf('\n', i)) != -1; i = end + 1) {
								int j = 0;
								if ((j = all.indexOf(' ', i)) != -1) {
									String name = all.substring(j, end).trim();
									locale.append(name, null);
									String code = all.substring(i, j).trim();
									if (CommandFactory.textToInt(code) == key) {
										locale.setSelectedIndex(locale.size() - 1,
												true);
									}
									addressList.addElement(code);
								}
							}
						}
						form.append(locale);
					}
					// shortcut keys
					if (optionsKind == 3) {
						// This submenu replaces the form with a List, so the Save and Back just
						// added to the form are not shown; Clear and Back are added to the list
						// instead.
						List list = new List(strings.translate(messageTitle),
								List.IMPLICIT);
						currentDisplayable = list;
						// Rows start at key number -2 and continue while text "K" plus the number
						// exists and is longer than two characters, so row r describes key r - 2,
						// e.g. row 0 is key -2. A stored code of 0 shows as unassigned.
						i = -2;
						while ((s = strings.translate("K" + i)) != null
								&& s.length() > 2) {
							list.append(s + " - "
									+ ((key = settings
											.getIntValue(keysPrefix + (i++))) == 0 ? strings
											.translate(labelUnassign)
											: (strings
													.translate(labelAssign)
													+ " [" + key + "]"))
									+ "", null);
						}
						if (selectedIndex > 0 && selectedIndex < list.size()) {
							list.setSelectedIndex(selectedIndex, true);
						}
						CommandFactory.addCommand(currentDisplayable,
								labelClear, Command.ITEM, 4);
						CommandFactory.addCommand(currentDisplayable,
								labelBack, Command.BACK, 9);
					}
					// desk orientation
					if (optionsKind == 4) {
						// Rows 0 default, 1 right and 2 left; the selected index is stored, and
						// run swaps width and height for any nonzero value.
						ChoiceGroup orient = new ChoiceGroup(strings
								.translate(messageTitle), Choice.EXCLUSIVE);
						orient.append(strings.translate("Default"),
								CommandFactory.loadIcon(2));
						orient.append(strings.translate("Right"),
								CommandFactory.loadIcon(2, 1));
						orient.append(strings.translate("Left"),
								CommandFactory.loadIcon(2, 2));
						orient.setSelectedIndex(settings
								.getIntValue(keyDeskOrientation), true);
						form.append(orient);
					}
					// other settings
					if (optionsKind == 5) {
						ChoiceGroup options = new ChoiceGroup("",
								Choice.MULTIPLE);
						// full desktop
						options.append(strings.translate(keyFullDesktop),
								null);
						options.setSelectedIndex(0, !settings
								.hasValue(keyFullDesktop));
						form.append(options);
					}
				}
			}
			/*****************************************************************
			 * *
			 * Message *
			 * *
			 *****************************************************************/
			if (screen == screenMessage) {
				Form form = new Form(strings.translate(messageTitle));
				currentDisplayable = form;
				// Kind 0 is the connecting message; its Cancel makes handleCommand call
				// Connection.cancel.
				if (messageKind == 0) {
					form.append(new StringItem("", messageBody));
					CommandFactory.addCommand(currentDisplayable,
							labelCancel, Command.CANCEL, 6);
				}
				if (messageKind == 1) {
					// error
					form.append(new StringItem("", messageBody));
					CommandFactory.addCommand(currentDisplayable, labelOk,
							Command.OK, 3);
				}
				if (messageKind == 3) {
					// Cuts 7 characters off each end of the registration URL, then keeps the text
					// before the first slash as the host shown while waiting; this screen has no
					// command until the reply adds OK.
					String hostPort = registrationUrl.substring(7,
							registrationUrl.length() - 7);
					String host = hostPort.substring(0, hostPort
							.indexOf("/"));
					form.append(new StringItem("", strings
							.translate(textConnectTo)
							+ " "
							+ host + "\n\n" + strings.translate(textPleaseWait)));
				}
				// is registered
				if (messageKind == 4) {
					// Decodes the registered notice.
					s = new String(Base64.decode(encodedNotice));
					form.append(new StringItem("", s));
					CommandFactory.addCommand(currentDisplayable, labelOk,
							Command.OK, 3);
				}
				// unregistered connection limit
				if (messageKind == 5) {
					form.append(new StringItem("", strings.translate("MC")));
					CommandFactory.addCommand(currentDisplayable, labelOk,
							Command.OK, 3);
				}
				// unregistered notice
				if (messageKind == 6) {
					form
							.append(new StringItem("",
									strings.translate(unregisteredKey)));
					CommandFactory.addCommand(currentDisplayable, labelOk,
							Command.OK, 3);
				}
				if (messageKind == 7) {
					// unsupported device
					form.append(new StringItem("", messageBody));
					CommandFactory.addCommand(currentDisplayable, labelOk,
							Command.OK, 3);
				}
				if (messageKind == 8) {
					// error
					form.append(new StringItem("", messageBody));
					CommandFactory.addCommand(currentDisplayable, labelOk,
							Command.OK, 3);
				}
			}
			/*****************************************************************
			 * *
			 * Register Application *
			 * *
			 *****************************************************************/
			if (screen == screenRegister) {
				Form form = new Form(strings.translate(titleRegistration));
				form.append(new StringItem("", strings.translate("RKEnter")));
				// Item 1 of this form is the key field, which handleCommand reads with get(1); it
				// takes at most 18 characters.
				form
						.append(new TextField("", "", 18,
								TextField.ANY));
				form.append(new StringItem("", strings.translate("RKWay")));
				form.append(new StringItem("", strings
						.translate("RKProblem")));
				currentDisplayable = form;
				CommandFactory.addCommand(currentDisplayable, labelRegister,
						Command.OK, 1);
				CommandFactory.addCommand(currentDisplayable, labelBack,
						Command.BACK, 2);
			}
			/*****************************************************************
			 * *
			 * Traffic *
			 * *
			 *****************************************************************/
			if (screen == screenTraffic) {
				Form form = new Form(strings.translate(titleTraffic));
				// Stored totals come from settings and last-session values from the static
				// counters, each passed through CommandFactory.formatCount.
				s = strings.translate("Total") + ":\n"
						+ strings.translate(labelIncoming)
						+ " - "
						+ CommandFactory.formatCount((settings
								.getIntValue(labelIncoming)))
						+ "\n"
						+ strings.translate(labelOutgoing)
						+ " - "
						+ CommandFactory.formatCount((settings
								.getIntValue(labelOutgoing))) + "\n\n"
						+ strings.translate("LastSess") + ":\n"
						+ strings.translate(labelIncoming) + " - "
						+ CommandFactory.formatCount((sessionIncoming)) + "\n"
						+ strings.translate(labelOutgoing) + " - "
						+ CommandFactory.formatCount((sessionOutgoing));
				form.append(new StringItem("", s));
				currentDisplayable = form;
				// Clear has priority 6, the value handleCommand checks to reset all counters; any
				// other command returns to the list.
				CommandFactory.addCommand(currentDisplayable, labelClear,
						Command.ITEM, 6);
				CommandFactory.addCommand(currentDisplayable, labelBack,
						Command.BACK, 10);
			}
			// common return
			if (currentDisplayable != null) {
				screenId = screen;
				Main.showScreen(currentDisplayable);
				currentDisplayable.setCommandListener(this);
			}
		} catch (Exception ex) {
			CommandFactory.logError("mb"
					+ (screen + ":" + selectedIndex), ex);
		}
	}

	/**
	 * Goes through the synchronized dispatchEvent so commands cannot run at the same time as a
	 * registration reply; run also calls this with two nulls when a connection ends.
	 */
	public final void commandAction(Command cmd, Displayable d) {
		dispatchEvent(0, cmd, d, null);
	}

	/**
	 * Acts on a command for the screen in screenId, mostly by changing the shared fields and
	 * calling showScreen. A call with both arguments null is the end-of-connection signal from
	 * run. Otherwise the selected row and command priority are read first, and the screen branch
	 * uses them. Exceptions, such as a bad number in the custom size, are logged with the screen,
	 * priority and row.
	 */
	private void handleCommand(Command cmd, Displayable d) {
		int cmdPriority = -1;
		int key = 0;
		int screen = screenId;
		try {
			String value = null;
			/*****************************************************************
			 * *
			 * Start up *
			 * *
			 *****************************************************************/
			if (cmd == null && d == null) {
				// Check Connection Error
				if (connectError != null) {
					// still showing the connecting message
					if (screenId == screenMessage && messageKind == 0) {
						// The connecting message is swapped for the error only while it is still
						// shown; after a cancel or an earlier screen change the error is dropped.
						messageTitle = titleError;
						messageBody = connectError;
						messageKind = 1;
						showScreen(screenMessage);
					}
					return;
				}
				// display Address Book
				showScreen(screenList);
				return;
			}
			// Cleared so the list branch can tell whether any command below built a new screen.
			busy = false;
			// List focus
			if (d instanceof List) {
				if (((List) d).size() > 0) {
					// An empty list keeps the previous selectedIndex, which the range checks below
					// then guard.
					selectedIndex = ((List) d).getSelectedIndex();
				}
			}
			cmdPriority = cmd.getPriority();
			/*****************************************************************
			 * *
			 * Address Book *
			 * *
			 *****************************************************************/
			if (screen == screenList) {
				if (cmdPriority == 2) {
					if (selectedIndex >= 0
							&& selectedIndex < addressList.size()) {
						int rtime = 3600;
						// Blocks a connection when the current hourly window ("p" holds its start
						// in seconds) began under 3600 s ago, at least 2 connections were counted
						// ("l"), and the app is not registered ("r"). Example: p=1000, now=2000,
						// l=2, r=0 blocks; r=1 allows.
						if ((((int) (System.currentTimeMillis() / 1000)) - settings
								.getIntValue("p")) < rtime
								&& settings.getIntValue("l") >= 2
								&& settings.getIntValue("r") == 0) {
							messageKind = 5;
							messageTitle = labelUnregister;
							showScreen(screenMessage);
						} else {
							// connect
							pendingAddress = addressBook
									.getValue((String) addressList
											.elementAt(selectedIndex));
							addressBook.put(
									(String) addressList.elementAt(selectedIndex),
									null);
							// Without the registered flag the notice comes first; its OK makes
							// handleCommand call startConnection.
							if (settings.getIntValue(unregisteredKey) == 0) {
								messageTitle = labelUnregister;
								messageKind = 6;
								showScreen(screenMessage);
							} else {
								startConnection();
							}
						}
					}
				}
				// add item
				if (cmdPriority == 4) {
					editMode = 0;
					showScreen(screenEdit);
				}
				// delete item
				if (cmdPriority == 5) {
					if (selectedIndex >= 0
							&& selectedIndex < addressList.size()) {
						addressBook.removeKey((String) addressList
								.elementAt(selectedIndex));
						showScreen(screenList);
					}
				}
				// traffic
				if (cmdPriority == 7) {
					showScreen(screenTraffic);
				}
				// options
				if (cmdPriority == 8) {
					optionsKind = 255;
					selectedIndex = 0;
					showScreen(screenOptions);
				}
				// register
				if (cmdPriority == 9) {
					messageTitle = titleRegistration;
					if (settings.getIntValue("r") == 0) {
						showScreen(screenRegister);
					} else {
						messageKind = 4;
						showScreen(screenMessage);
					}
				}
				// about
				if (cmdPriority == 10) {
					// Opens the splash as an about screen with a very long timeout and returns, so
					// no list screen is built here.
					SplashScreen about = new SplashScreen();
					about.timeout = 1000000L;
					about.ready = true;
					return;
				}
				// exit
				if (cmdPriority == 11) {
					Main.shutdown();
					return;
				}
				// Reached by a command that built no screen, such as the list's own select action;
				// it opens the editor for the focused row.
				if (!busy) {
					// list single click = edit
					if (selectedIndex >= 0
							&& selectedIndex < addressList.size()) {
						editMode = 1;
						showScreen(screenEdit);
					}
				}
			}
			/*****************************************************************
			 * *
			 * Edit address item *
			 * *
			 *****************************************************************/
			if (screen == screenEdit) {
				if (cmdPriority == 1) {
					// An empty host cancels the save and leaves the form open.
					String host = ((TextField) ((Form) d).get(0)).getString();
					if (host.length() == 0) {
						return;
					}
					// The stored value is built by joining the fields in order host, username,
					// encoded password, domain and description, the same order
					// CommandFactory.field reads as indices 0 to 4.
					value = CommandFactory.join(host, "");
					value = CommandFactory.join(((TextField) ((Form) d)
							.get(1)).getString(), value);
					value = CommandFactory
							.join(transformPassword(((TextField) ((Form) d)
									.get(2)).getString(), true), value);
					value = CommandFactory.join(((TextField) ((Form) d)
							.get(3)).getString(), value);
					value = CommandFactory.join(((TextField) ((Form) d)
							.get(4)).getString(), value);
					// Editing writes under the row's existing key; a new entry is put with a null
					// key.
					if (editMode == 1) {
						addressBook.put((String) addressList
								.elementAt(selectedIndex), value);
						addressBook.put((String) addressList
								.elementAt(selectedIndex), null);
					} else {
						addressBook.put(null, value);
					}
				}
				// Every command on the edit form ends on a rebuilt list, whether or not it saved.
				showScreen(screenList);
			}
			/*****************************************************************
			 * *
			 * OPTIONS * *
			 *****************************************************************/
			if (screen == screenOptions) {
				if (optionsKind == 255) {
					if (cmdPriority == 9) {
						// back
						showScreen(screenList);
					} else {
						// A menu row opens its submenu: the row number becomes optionsKind and the
						// title key "O" plus that number; savedIndex keeps the row for the return.
						if (selectedIndex != -1) {
							messageTitle = strings
									.translate("O" + selectedIndex);
							optionsKind = selectedIndex;
							savedIndex = selectedIndex;
							selectedIndex = 0;
							showScreen(screenOptions);
						}
					}
				} else {
					// Save (6) and Back (9) both return to the menu; only Save stores the form
					// values.
					if (cmdPriority == 6 || cmdPriority == 9) {
						if (cmdPriority == 6) {
							if (optionsKind == 0) {
								// Row 5 (custom) requires "WxH" with both numbers at least 50;
								// "200x300" is stored, while "40x300" or text without "x" returns
								// and leaves the form open. Non-numeric parts throw and are
								// logged.
								if ((key = ((ChoiceGroup) ((Form) d)
										.get(0)).getSelectedIndex()) == resolutions.length +
										1) {
									String name = ((TextField) ((Form) d)
											.get(1)).getString();
									int k;
									if ((k = name.indexOf("x", 0)) == -1) {
										return;
									} else if (Integer.parseInt(name
											.substring(0, k)) < 50
											|| Integer.parseInt(name
											.substring(k + 1)) < 50) {
										return;
									}
									settings.put(labelCustom, name);
								}
								// Stores the chosen row index, which run maps to a size string.
								if (key >= 0 && key <= resolutions.length + 1) {
									settings.putInt(keyDeskSize, key);
								}
							}
							if (optionsKind == 1) {
								settings.putBoolean(keyBitCache, !((ChoiceGroup) ((Form) d)
										.get(0)).isSelected(0));
							}
							if (optionsKind == 2) {
								// The chosen row indexes the locale codes stored in addressList
								// when the form was built.
								if ((key = ((ChoiceGroup) ((Form) d)
										.get(0)).getSelectedIndex()) >= 0 && key < addressList.size()) {
									settings.put("LCID", (String) addressList
											.elementAt(key));
								}
							}
							if (optionsKind == 4) {
								settings.putInt(keyDeskOrientation,
										((ChoiceGroup) ((Form) d)
												.get(0))
												.getSelectedIndex());
							}
							if (optionsKind == 5) {
								settings.putBoolean(keyFullDesktop,
										!((ChoiceGroup) ((Form) d)
												.get(0))
												.isSelected(0));
							}
						}
						optionsKind = 255;
						selectedIndex = savedIndex;
						showScreen(screenOptions);
					}
					// Converts the focused shortcut row to its key number, row 0 to -2; after Save
					// or Back optionsKind is 255, so the shortcut branch is skipped.
					key = (selectedIndex - 2);
					// shortcut keys
					if (optionsKind == 3) {
						// clear
						if (cmdPriority == 4) {
							((List) d).set(selectedIndex, strings
									.translate("K" + key)
									+ " - "
									+ strings
									.translate(labelUnassign),
									null);
							// Clear rewrites the row as unassigned and removes the stored code for
							// key selectedIndex - 2.
							settings.removeKey(keysPrefix + key);
						} else {
							// Any other command on the shortcut list hands the key number, row and
							// list to ListItemEditor.
							new ListItemEditor(key, selectedIndex, (List) d);
						}
					}
				}
			}
			/*****************************************************************
			 * *
			 * Message *
			 * *
			 *****************************************************************/
			if (screen == screenMessage) {
				// abort while connecting
				if (messageKind == 0) {
					// After the cancel, run sees Connection.aborted, clears connectError, and the
					// end event brings back the list.
					Connection.cancel();
				}
				// error
				if (messageKind == 1) {
					showScreen(screenList);
				}
				// informational messages
				if (messageKind == 3 || messageKind == 4 || messageKind == 5) {
					showScreen(screenList);
				}
				// The OK on the unregistered notice goes on with the connection for
				// pendingAddress.
				if (messageKind == 6) {
					// connect anyways
					startConnection();
				}
				// unsupported device
				if (messageKind == 7) {
					Main.shutdown();
				}
				// error, return to registration
				if (messageKind == 8) {
					showScreen(screenRegister);
				}
			}
			/*****************************************************************
			 * *
			 * Register Application *
			 * *
			 *****************************************************************/
			if (screen == screenRegister) {
				if (cmdPriority == 1) {
					// The waiting message (kind 3) is shown before the request is sent, so a later
					// reply finds it on screen and can replace its text.
					String name = ((TextField) ((Form) d).get(1))
							.getString();
					if (name.length() > 0) {
						messageTitle = titleRegistration;
						messageKind = 3;
						showScreen(screenMessage);
						sendRegistration(name);
					} else {
						messageTitle = titleError;
						// An empty key shows kind 8, whose OK leads back to the registration form.
						messageBody = strings.translate("RegKeyNot");
						messageKind = 8;
						showScreen(screenMessage);
					}
				}
				if (cmdPriority == 2) {
					showScreen(screenList);
				}
			}
			/*****************************************************************
			 * *
			 * Traffic *
			 * *
			 *****************************************************************/
			if (screen == screenTraffic) {
				// Clear zeros both the session counters and the stored totals, then redraws the
				// traffic screen.
				if (cmdPriority == 6) {
					sessionOutgoing = 0;
					sessionIncoming = 0;
					settings.putInt(labelIncoming, 0);
					settings.putInt(labelOutgoing, 0);
					showScreen(screenTraffic);
				} else {
					showScreen(screenList);
				}
			}
		} catch (Exception ex) {
			CommandFactory.logError("mc"
					+ (screen + ":" + cmdPriority + ":" + selectedIndex),
					ex);
		}
	}

	/**
	 * Prepares the connection: it builds the displayed address, counts the attempt for the hourly
	 * limit, shows the connecting message (kind 0) and then starts run on a new thread. The
	 * message must be shown first, because the end-of-connection event only replaces it while
	 * screenId and messageKind still match. If the thread cannot be created, the method returns
	 * and the message stays.
	 */
	private void startConnection() {
		String address;
		// address and port
		if (CommandFactory.field(0, pendingAddress).indexOf(':') == -1) {
			address = CommandFactory.field(0, pendingAddress) + ":"
					+ Globals.defaultPort;
		} else {
			address = CommandFactory.field(0, pendingAddress);
		}
		// count the connections of this hour for the unregistered limit
		int now = (int) (System.currentTimeMillis() / 1000);
		// A new window starts when at least 3600 s have passed since "p": p=1000, now=4700 resets
		// p to 4700 and l to 1; now=2000 would raise l by one.
		if (now - settings.getIntValue("p") >= 3600) {
			settings.putInt("p", now);
			settings.putInt("l", 1);
		} else {
			settings.putInt("l", settings.getIntValue("l") + 1);
		}
		// Start a connection thread and display a temporary message
		messageTitle = titleConnection;
		messageBody = strings.translate(textConnectTo) + " " + address + "\n"
				+ strings.translate(textPleaseWait);
		messageKind = 0;
		showScreen(screenMessage);
		// trap possible exception
		try {
			Thread connectThread = new Thread(this);
			// connect in the background
			connectThread.start();
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Synchronized so UI commands and registration replies are handled one at a time. Event 0
	 * forwards to handleCommand. Event 1 treats url as reply text: a first character "O" means the
	 * rest is Base64 of an encrypted, signed payload, and any other first character means the rest
	 * is shown as is. The result replaces the waiting text only if that screen is still showing.
	 */
	public final synchronized void dispatchEvent(final int eventId,
			final Command cmd, final Displayable d, final String url) {
		if (eventId == 0) {
			handleCommand(cmd, d);
		}
		// registration server reply
		if (eventId == 1) {
			String text = "";
			if (url.substring(0, 1).equals("O")) {
				int err = 0;
				// decode and check the reply
				try {
					// err records how far decoding got and ends up in the error text: 1 for a
					// payload of five characters or fewer, 2 if Base64 fails, and 6 for a
					// signature mismatch. It is reset to 0 only on success.
					err++;
					String btext = url.substring(1);
					if (btext.length() > 5) {
						err++;
						byte[] data = Base64.decode(btext);
						if (data != null && data.length > 0) {
							err++;
							Cipher decode = new Cipher();
							decode.init(Cipher.key);
							err++;
							data = decode.transform(data);
							err++;
							RmsKeyValueStore.accessRecord(1, 0,
									data);
							Checksum signed = new Checksum();
							// The checksum covers every byte after the first four, and those four
							// must equal deriveKey of it. For example, a 20-byte payload checks
							// bytes 4 to 19 against bytes 0 to 3.
							signed.update(data, 4, data.length - 4);
							err++;
							// has to match local signature
							if (CommandFactory.regionEquals(
									CommandFactory.deriveKey(signed.getValue()),
									data, 0, 4)) {
								// text starts after signature and
								// message flag
								int start_index = 5;
								// signed message flag
								if (data[4] == 'O') {
									// is registered
									data = Base64
											.decode(encodedNotice);
									// register, is registered
									settings.putInt("r", 1);
									// A flag byte of 'O' after the signature marks success: "r"
									// and the unregistered flag are set to 1, and the decoded
									// notice is shown from its start instead of the payload text
									// from byte 5.
									settings.putInt(unregisteredKey, 1);
									// text starts at beginning of data
									start_index = 0;
								}
								text = new String(data, start_index, data.length
										- start_index);
								err = 0;
							}
						}
					}
				} catch (Exception ex) {
				}
				if (err != 0) {
					// The failure text combines the stage number, the texts E5 and E4, and the
					// reply after its first two characters.
					text = strings.translate("E1") + " " + err + "\n\n"
							+ strings.translate("E5") + "\n\n"
							+ strings.translate("E4") + ": "
							+ url.substring(2);
				}
			} else {
				text = url.substring(1);
			}
			// The reply is ignored if the user left the waiting screen; otherwise its text is
			// replaced and an OK with priority 6 is added, which handleCommand answers with the
			// list.
			if (screenId == screenMessage && messageKind == 3) {
				((StringItem) ((Form) currentDisplayable).get(0))
						.setText(text);
				CommandFactory.addCommand(currentDisplayable, labelOk,
						Command.OK, 6);
			}
		}
	}

	/***************************************************
	 * *
	 * Toolkit *
	 * *
	 ***************************************************/
	private static String transformPassword(String msg, boolean enc) {
		// Encrypting transforms the bytes with the shared Cipher key, encodes them in Base64 and
		// adds the "!^#" prefix. Decrypting returns any value without that prefix unchanged, so
		// stored text without the prefix is shown as is; the prefix alone gives "". A
		// DataException returns the input unchanged. Cipher.key is a static shared with
		// sendRegistration and reply decoding.
		try {
			String pwPrefix = "!^#";
			// load secret key once
			if (Cipher.key == null) {
				Cipher.key = CommandFactory.loadResource("r", 1000);
			}
			Cipher cipher = new Cipher();
			cipher.init(Cipher.key);
			if (enc) {
				byte[] data = cipher.transform(CommandFactory.toBytes(msg));
				return pwPrefix + Base64.encode(data);
			}
			if (msg.length() < 3 || !msg.substring(0, 3).equals(pwPrefix)) {
				return msg;
			} else if (msg.length() == 3) {
				return "";
			}
			return CommandFactory.toText(cipher.transform(Base64.decode(msg
					.substring(3))));
		} catch (DataException de) {
			return msg;
		}
	}

	public static String getSystemProperty(String name) {
		String value = null;
		try {
			// Names without a dot get the "microedition." prefix: "platform" becomes
			// "microedition.platform", while "phone.imei" is used as given. Any exception leaves
			// null.
			value = System.getProperty((name.indexOf('.') == -1 ? (propertyPrefix + '.')
					: "") + name);
		} catch (Exception ex) {
		}
		return value;
	}

	private boolean isMidp1Only() {
		// True when the profiles property mentions neither MIDP-2 nor MIDP-3.
		return (getSystemProperty(propertyProfiles).indexOf("MIDP-2") == -1 && getSystemProperty(
				propertyProfiles).indexOf("MIDP-3") == -1);
	}

	/**
	 * Builds the registration request. It collects the key, version, device properties, memory,
	 * screen data, install time, a speed count, an IMEI-style property, notes and shortcut codes,
	 * joins them with "|", and puts a 4-byte checksum signature in front. The result is encrypted,
	 * Base64 and URL encoded, and appended to registrationUrl as the data parameter of an
	 * HttpRequest built with this controller. A separate value made from key, version, platform,
	 * memory, IMEI and "0" is hashed with SHA-1 and passed to RmsKeyValueStore.accessRecord.
	 * Failures are logged.
	 */
	private void sendRegistration(String key) {
		try {
			// Storage for parameters
			String p;
			int ui = 0;
			Vector reqParams = new Vector();
			// Key
			p = key;
			reqParams.addElement(p);
			// Version
			p = appVersion;
			reqParams.addElement(p);
			// Key + Version
			String LIKEY = key;
			LIKEY += appVersion;
			// Platform
			p = getSystemProperty(propertyPlatform);
			LIKEY += p;
			reqParams.addElement(p);
			// MIDP
			p = getSystemProperty(propertyProfiles);
			reqParams.addElement(p);
			// CLDC
			p = getSystemProperty("configuration");
			reqParams.addElement(p);
			// Locale
			p = getSystemProperty("locale");
			reqParams.addElement(p);
			// Memory
			try {
				// Total memory in kilobytes; if it cannot be read, -1 is sent and hashed instead.
				int memory = (int) Runtime.getRuntime().totalMemory() / 1024;
				reqParams.addElement(p = Integer.toString(memory));
				LIKEY += memory;
			} catch (Exception memEx) {
				reqParams.addElement(p = Integer.toString(-1));
				LIKEY += p;
			}
			String hw = "";
			// Screen colors
			try {
				// hw becomes "width x height:colors", e.g. "240x320:65536"; the empty Canvas
				// exists only to read the screen size. A failure leaves whatever was built so far.
				hw += ":" + Display.getDisplay(midlet).numColors();
				Canvas canvas = new Canvas() {

					protected final void paint(Graphics g) {
					}
				};
				// Dimensions
				hw = canvas.getWidth() + "x" + canvas.getHeight() + hw;
			} catch (Exception ex) {
			}
			reqParams.addElement(hw);
			// use INSTALLED time
			reqParams.addElement(p = settings.getValue("t"));
			// Numeric value
			final long time_actual = System.currentTimeMillis();
			// Counts how many passes over a 1000-byte buffer fit into 500 ms, giving a device
			// speed figure that is sent as text.
			ui = 0;
			byte sss[] = new byte[1000];
			while ((System.currentTimeMillis() - time_actual) < 500) {
				for (int i = 0; i < sss.length; ++i) {
					sss[i] = (byte) ((sss[i] + 234) * i);
				}
				ui++;
			}
			reqParams.addElement(p = Integer.toString(ui));
			// IMEI Number
			String[] imei_lookup = { "phone.imei", "com.nokia.IMEI",
					"com.siemens.IMEI", "com.sonyericsson.imei" };
			// Takes the first of the four properties that is set; if none is, p stays null.
			for (int i = 0; i < imei_lookup.length; ++i) {
				if ((p = getSystemProperty(imei_lookup[i])) != null) {
					break;
				}
			}
			reqParams.addElement(p);
			LIKEY += p;
			// Notes
			reqParams.addElement(settings.getValue("E"));
			reqParams.addElement(Integer.toString(0));
			// 1st value
			reqParams.addElement("");
			// 2nd value
			reqParams.addElement("");
			// 3rd value
			reqParams.addElement("");
			// shortcut keys
			reqParams
					.addElement(settings.getValue(keysPrefix + "-2") + ","
					+ settings.getValue(keysPrefix + "-1"));
			// join all parameters
			p = "";
			// Each value is followed by "|", with a second "|" after the first, e.g. key "AB" and
			// version 1.3.1 start as "AB||1.3.1|".
			for (int i = 0; i < reqParams.size(); ++i) {
				p += ((String) reqParams.elementAt(i)) + ('|');
				if (i == 0) {
					p += '|';
				}
			}
			// Encrypt Data
			String H = LIKEY + 0;
			byte[] data = p.getBytes();
			byte[] text = new byte[data.length + 4];
			Checksum cs = new Checksum();
			cs.update(data, 0, data.length);
			// store signature before data
			byte[] sign = CommandFactory.deriveKey(cs.getValue());
			// The 4-byte signature precedes the data, the same layout the reply decoding in
			// dispatchEvent checks.
			System.arraycopy(sign, 0, text, 0, 4);
			System.arraycopy(data, 0, text, 4, data.length);
			Sha1Digest mgs = new Sha1Digest();
			byte[] Hb = H.getBytes();
			mgs.update(Hb, 0, Hb.length);
			Cipher.key = CommandFactory.loadResource("r", 1000);
			Cipher enc = new Cipher();
			enc.init(Cipher.key);
			byte[] tsdata = enc.transform(text);
			byte key1[] = mgs.digest();
			RmsKeyValueStore.accessRecord(2, 0, key1);
			// Base64 and URL encode
			p = Base64.encode(tsdata);
			// Escapes the Base64 characters "+", "/" and "=" so the payload survives as a query
			// value.
			p = CommandFactory.replaceAll(p, "+", "%2B");
			p = CommandFactory.replaceAll(p, "/", "%2F");
			p = CommandFactory.replaceAll(p, "=", "%3D");
			p = registrationUrl + "?data=" + p;
			// Start hidden connection to register
			new HttpRequest(p, this);
		} catch (Exception e) {
			CommandFactory.logFailure("mr", e);
		}
	}

	/**
	 * Connection thread. It turns the stored desk size and orientation into a "WxH" string, opens
	 * the session with the fields of pendingAddress, and shows a ScreenZoomCanvas if
	 * Connection.connect returns null and the user has not aborted. The error that results, or
	 * null, goes into connectError, and the session traffic is added to the stored totals.
	 * commandAction(null, null) then asks handleCommand to show the error or the list, and
	 * Main.releaseResources runs even after an exception.
	 */
	public final void run() {
		try {
			// start a new connection
			sessionIncoming = sessionOutgoing = 0;
			String resolution;
			int key = settings.getIntValue(keyDeskSize);
			// fixed resolutions
			if (key >= 0 && key < resolutions.length) {
				resolution = resolutions[key];
			} else {
				// device resolution
				if (key == resolutions.length) {
					resolution = settings.getValue(labelDevice);
				} else // user defined resolution
				{
					resolution = settings.getValue(labelCustom);
				}
			}
			// swap width and height
			int keyOrient;
			if ((keyOrient = settings.getIntValue(keyDeskOrientation)) != 0) {
				int xi;
				// Any nonzero orientation swaps the two numbers, e.g. "800x600" becomes "600x800";
				// a string without "x" stays as it is.
				if ((xi = resolution.indexOf('x')) != -1) {
					resolution = resolution.substring(xi + 1) + 'x'
							+ resolution.substring(0, xi);
				}
			}
			// selected language
			Globals.localeId = settings.getIntValue("LCID");
			String address;
			if (CommandFactory.field(0, pendingAddress).indexOf(":") == -1) {
				address = CommandFactory.field(0, pendingAddress) + ":"
						+ Globals.defaultPort;
			} else {
				address = CommandFactory.field(0, pendingAddress);
			}
			// use bitmap cache
			Globals.useBitCache = !settings.hasValue(keyBitCache);
			// full desktop
			boolean completeDesktop = !settings.hasValue(keyFullDesktop);
			// open the remote session
			String error;
			// Connection.connect returns null on success; only then is the session canvas created
			// and shown, and Connection.getError becomes the reported result.
			if ((error = Connection.connect(address, CommandFactory
					.field(1, pendingAddress), transformPassword(
					CommandFactory.field(2, pendingAddress), false),
					CommandFactory.field(3, pendingAddress),
					resolution)) == null
					&& !Connection.aborted) {
				Globals.activeSession = new ScreenZoomCanvas(midlet, this, settings
						.getIntValue(keysPrefix + "-1"), settings
						.getIntValue(keysPrefix + "-2"), keyOrient,
						completeDesktop);
				Main.showScreen(Globals.activeSession);
				// return status
				error = Connection.getError();
			}
			// An aborted connection stores null so the end event shows the list rather than an
			// error.
			boolean aborted = Connection.aborted;
			if (error != null && !aborted) {
				connectError = error;
			} else {
				connectError = null;
			}
			// Adds this session's counters to the stored totals that the traffic screen shows.
			settings.putInt(labelIncoming, (settings
					.getIntValue(labelIncoming)) + sessionIncoming);
			settings.putInt(labelOutgoing, (settings
					.getIntValue(labelOutgoing)) + sessionOutgoing);
			/*****************************************************************
			 * *
			 * Connection error *
			 * *
			 *****************************************************************/
			commandAction(null, null);
		} catch (Exception ex) {
			System.out.println("Exception");
		}
		Main.releaseResources();
	}

	/*****************************************************************
	 * Stores the device screen size once and shows the address book. *
	 *****************************************************************/
	public final void start() {
		// display default setup settings
		if (settings.getValue("s1").length() == 0) {
			// On the first start, a splash area larger than 320x240 selects desk size index 4, the
			// device-size choice.
			settings.putInt("s1", 1);
			if (splash.width > 320 && splash.height > 240) {
				settings.putInt(keyDeskSize, 4);
			}
		}
		if (splash != null) {
			// Stores the splash size as "WxH", which desk size index 4 uses and the Device choice
			// shows; the splash is then released.
			settings.put(labelDevice, splash.width + "x"
					+ splash.height);
			splash = null;
		}
		// first start
		showScreen(screenList);
	}
}
