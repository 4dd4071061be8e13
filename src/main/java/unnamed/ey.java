/*
 * Runs the client's single Canvas: it paints every view, turns soft-key commands and keypad input
 * into actions, and keeps settings in record stores. A worker thread started by the constructor
 * waits on the splash, then calls initialize() to build the views, menus and ServerConnection2.
 * After that it blinks the header while beginBusy periods are open, or probes camera sizes. Two
 * integers steer everything: the static screen picks the base view and activeDialog picks the
 * MenuScreen drawn over it, while inputPurpose tells the continue, back and finish handlers what
 * the current text box or dialog is for. paint also rebuilds the soft keys and sets
 * currentCommand, which the fire key reuses, and commandAction dispatches on this shared state,
 * often by comparing menu labels.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import com.quavovia.Roshan.MainMidlet;
import multime.FakeDisplay;
import multime.MultiME;
import multime.misc.PublicKeys;

public class ey extends Canvas implements CommandListener, Runnable, PublicKeys {

	/**
	 * Public layout statics, set once in the constructor from the canvas size.
	 */
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * barY marks the top of the content panel below the header strip, and panelHeight is
	 * everything from barY down to the bottom edge.
	 */
	public static int barY;
	public static int panelHeight;
	/**
	 * Queue of incoming contact requests, each a String[] whose element 0 is shown and answered
	 * and whose element 1 is opened as a page by View User. Only the first element is ever read
	 * here, and every read synchronizes on the vector.
	 */
	public Vector contactRequests = new Vector();
	private MainMidlet host;
	/**
	 * The chat tabs and the contact list stay null until initialize() runs on the worker thread.
	 */
	public ChatPanel chatView = null;
	public BuddyList3 contactList = null;
	/**
	 * Camera and photo-upload helpers exist only while screens 45 and 47 are up; the close command
	 * releases and nulls them.
	 */
	private CameraCapture cameraCapture = null;
	/**
	 * connection is built in initialize() and every server request below goes through it.
	 * chatSession holds the page shown on screens 44, 46 and 48 and is replaced by each
	 * startSession call.
	 */
	private ServerConnection2 connection = null;
	private ChatSession chatSession = null;
	private PhotoUploader fileUploader = null;
	public Form cameraForm = new Form("Camera");
	public FormScreen mainForm = null;
	public FormScreen aboutForm = null;
	/**
	 * Group and contact captured when an action starts, so the later continue or finish step still
	 * acts on them after the list cursor or the text box has changed.
	 */
	public ContactEntry selectedGroup;
	public ContactEntry selectedContact;
	/**
	 * Room records for the room picker; showChatRooms labels each with its field 1 and shows
	 * fields 4 and 3 as "(a/b)" beside it.
	 */
	public Vector chatRooms = new Vector();
	/**
	 * FIFO of received-file records: paint prompts for the head entry, Ok opens its field 5 and No
	 * discards it, and both remove index 0. Access is synchronized on the vector.
	 */
	private Vector pendingFiles = new Vector();
	/**
	 * Count of open beginBusy calls; the header keeps blinking until endBusy brings it back to
	 * zero or below.
	 */
	public int busyCount = 0;
	/**
	 * Image progress for the page being loaded; paint shows them as "Loading Images loaded/total"
	 * and moves on once imagesLoaded passes imagesTotal.
	 */
	public static int imagesTotal;
	public static int imagesLoaded;
	public static boolean blinking;
	/**
	 * True from class load until the worker thread finishes initialize(); while true, paint draws
	 * only the splash.
	 */
	public static boolean loading;
	/**
	 * Camera calibration state: while cameraTesting is set, the worker calls captureSnapshot for
	 * cameraTestStep 1 through 8, one size per loop pass.
	 */
	public static boolean cameraTesting;
	public static int tickCount;
	public static int cameraTestStep;
	/**
	 * Selects the IM service: 85, 86 and 87 are the three values getProtocolName knows.
	 * connectNext also treats the value as a position, trying the services from that code onward.
	 */
	public int imType = 1;
	public static String ownNumber;
	/**
	 * Gates Make Call and Send SMS; when false those entries open an activation prompt instead,
	 * and runConnectStep sends the user to the activation form.
	 */
	public static boolean accountActivated;
	/**
	 * The three *Chat flags decide whether the per-service entries appear in the Chat chooser. The
	 * *Recorded flags seed empty service settings in readSettingInt and enable the Remove IM entry
	 * in showAccountMenu.
	 */
	public static boolean msnChat;
	public static boolean yahooChat;
	public static boolean aimChat;
	public static boolean msnRecorded;
	public static boolean yahooRecorded;
	public static boolean aimRecorded;
	/**
	 * Passed with every IM sign-in request, and updated from the matching checkbox when a form is
	 * submitted.
	 */
	public static boolean showOfflineContacts;
	/**
	 * Page number for room listings; showChatRooms resets it to 1, and the next and previous
	 * actions change it before requesting.
	 */
	public static int roomPage;
	/**
	 * Matched against three device model names in captureSnapshot to choose the capture locator.
	 */
	public static String deviceModel;
	public static int cameraFixedSize;
	/**
	 * When announcementMode is 1 the announcement text is shown in a dialog; any other mode opens
	 * announceUrl as a page instead. pendingInfo and pendingInfoMode follow the same split inside
	 * paint.
	 */
	public static String announcement;
	public static byte announcementMode;
	public static String pendingInfo;
	public static byte pendingInfoMode;
	public static String lastMessage;
	public static String lastError;
	public static boolean ready;
	private String roomFilter;
	/**
	 * Progress of the IM sign-in sequence. runConnectStep sets 0 while setup forms are shown and 1
	 * during automatic connecting, and connectNext sets 4 when nothing is left. The account menu
	 * uses 2 for Add/Edit and 3 for Remove. The back handlers on form 22 and on the error dialog
	 * branch on it.
	 */
	public int loginStage = 0;
	/**
	 * When true on a page screen, paint offers Select and Back, and Select goes straight to
	 * chatSession.select() instead of a menu. Back and Select on those screens clear it.
	 */
	public static boolean commandBusy;
	/**
	 * Result of the last chatSession.paint call; the page menu shows Continue only when it is
	 * true.
	 */
	private static boolean canContinue;
	/**
	 * Page loading stage: paint waits at 0, lays the page out at 1, moves from 1 to 2 when images
	 * are expected or straight to 3, and from 2 to 3 once they are in.
	 */
	public static int loadStage;
	public Vector queuedItems = new Vector();
	/**
	 * Pixel arrays keyed by Integer icon id: ids 0 to 51 are 12x12 tiles loaded on first use, and
	 * id 52 is the 118x62 splash stored by the constructor.
	 */
	public static Hashtable iconCache;
	/**
	 * Toggled every 750 ms by the worker while blinking; only the header strip is repainted for
	 * it.
	 */
	public boolean cursorOn = false;
	private Thread uiThread;
	/**
	 * Current overlay id, 0 for none. getCurrentMenu maps it to the MenuScreen drawn over the
	 * view, and the soft keys in paint depend on it. Mostly changed through setMode.
	 */
	private int activeDialog = 0;
	/**
	 * Shared across steps to say what the text box or dialog in front is for. The continue, back
	 * and finish handlers switch on it, so every flow sets it before showing its box or dialog.
	 */
	public static int inputPurpose;
	private TextBox inputBox;
	/**
	 * Obtained from FakeDisplay for the host midlet; every switch between this canvas, the text
	 * box and the camera form goes through it.
	 */
	public FakeDisplay display;
	/**
	 * Scratch text carried between steps of a flow: the SMS body before the number is asked, the
	 * mobile number while adding a contact, the username before the group picker, and the first
	 * argument of the call-back request.
	 */
	public static String smsText;
	public static String callTarget;
	/**
	 * Set when Make Call or Send SMS was refused for a missing activation, so finishing or
	 * postponing activation returns to the list instead of running the remaining connect steps.
	 * The add-contact and contact-request flows reuse it as the flag passed to addContact and
	 * acceptContact.
	 */
	private static boolean activationPending;
	private static boolean shareMobile;
	/**
	 * Base view id. 10 and 6 paint the list or the active chat, 44, 46 and 48 a loaded page, 45
	 * the camera and 47 the uploader. The other ids name forms built lazily in paint: 1, 8, 12,
	 * 18, 35, 36 and 49 are drawn by aboutForm, the rest by mainForm.
	 */
	public static int screen;
	public static String cachedStatus;
	/**
	 * Request object (id 906) filled with credential fields for saveImDetails: 15 to 17 for imType
	 * 85, 18 to 20 for 86, 21 to 23 for 87. Built lazily and reused once created.
	 */
	public UserProfile profile = null;
	/**
	 * Set by the Connection Type field; form 42 takes its title from it.
	 */
	public static boolean useConnectionType;
	/**
	 * Page addresses fetched from the server on demand: while one is null, its menu entry requests
	 * it with requestInfo; otherwise the entry opens it directly with startSession.
	 */
	public static String scrapbookUrl;
	public static String announceUrl;
	public static String accountUrl;
	public static String communityUrl;
	public static String profileUrl;
	public static String photoUrl;
	public static String mailUrl;
	public static int unusedCount;

	// Commands
	private Command closeCommand;
	/**
	 * Each Command is a single object created in initialize(). commandAction tells them apart by
	 * identity, so they must not be recreated while their references are held.
	 */
	private Command menuCommand;
	private Command writeCommand;
	private Command backCommand;
	private Command selectCommand;
	private Command continueCommand;
	private Command sendCommand;
	private Command editCommand;
	private Command finishCommand;
	private Command exitCommand;
	/**
	 * The command the fire key runs: paint and showTextInput set it alongside the soft keys they
	 * add, and __keyPressed passes it to commandAction.
	 */
	private Command currentCommand;
	private Command unblockCommand;
	private Command captureCommand;
	/**
	 * A command labelled with a space; commandAction ignores it, and paint adds it next to Back or
	 * Close on screens where no other action applies.
	 */
	private Command blankCommand;
	private Command okCommand;
	private Command noCommand;

	// Menus
	private MenuScreen mainMenu;
	/**
	 * Fixed menus are built once in initialize(). Selection is dispatched by matching the entry
	 * label text, so a renamed entry must be renamed in commandAction too.
	 */
	private MenuScreen groupMenu;
	private MenuScreen settingsMenu;
	private MenuScreen groupPicker;
	private MenuScreen chatRoomMenu;
	private MenuScreen mailMenu;
	/**
	 * Yes/no dialog (id 22); its Continue runs the action stored in inputPurpose, and its Back
	 * returns to getReturnMode().
	 */
	public MenuScreen confirmDialog;
	/**
	 * Menu rebuilt for transient choices; getCurrentMenu returns it for any mode without a fixed
	 * menu of its own.
	 */
	public MenuScreen currentMenu;

	// Standard Dialogs
	public MenuScreen infoDialog = null;
	/**
	 * infoDialog is the progress box for mode 23, errorDialog serves mode 21 and noticeDialog mode
	 * 20; openDialog picks between the last two by context.
	 */
	public MenuScreen errorDialog = null;
	public MenuScreen noticeDialog = null;

	// Text References
	public static String amountLabel;

	// Fonts & Misc Var
	public static Graphics measureGraphics;
	/**
	 * smallFont holds the medium proportional font and largeFont the large one, both set in the
	 * constructor; measureGraphics carries the small size for measuring.
	 */
	public static Font smallFont;
	public static Font largeFont;
	/**
	 * Height of one text line, from lineHeightOf on the small font; barY and panelHeight derive
	 * from it.
	 */
	public int lineHeight = 0;

	static {
		// The same assignments are repeated in staticClinitSuperClone, so a default added here
		// must be added there too to be restored by that call.
		MultiME.classLoaded("ey");
		imagesTotal = 0;
		imagesLoaded = 0;
		blinking = false;
		loading = true;
		cameraTesting = false;
		tickCount = 1;
		cameraTestStep = 1;
		msnChat = false;
		yahooChat = false;
		aimChat = false;
		msnRecorded = false;
		yahooRecorded = false;
		aimRecorded = false;
		showOfflineContacts = false;
		roomPage = 1;
		deviceModel = null;
		cameraFixedSize = 0;
		announcement = null;
		announcementMode = 1;
		pendingInfo = null;
		pendingInfoMode = 1;
		lastMessage = null;
		lastError = null;
		ready = false;
		commandBusy = false;
		canContinue = false;
		loadStage = 0;
		iconCache = new Hashtable();
		inputPurpose = 0;
		smsText = "";
		callTarget = "";
		activationPending = false;
		shareMobile = false;
		cachedStatus = "";
		useConnectionType = false;
		scrapbookUrl = null;
		announceUrl = null;
		accountUrl = null;
		communityUrl = null;
		profileUrl = null;
		photoUrl = null;
		mailUrl = null;
		unusedCount = 0;
		amountLabel = "Amount (AUD$)";
		// A 1x1 offscreen image gives a Graphics for font measurement before any paint call has
		// supplied one.
		measureGraphics = Image.createImage(1, 1).getGraphics();
	}

	/**
	 * Builds the canvas for the host midlet: starts the worker, takes the display, derives the
	 * layout from the small font's line height and preloads the splash pixels.
	 */
	public ey(MainMidlet host) {
		this.host = host;
		// The worker starts before the layout fields below are set, but its first pass blocks in
		// wait while loading is true, so initialize() only runs after paint notifies it or ten
		// seconds pass.
		uiThread = new Thread(this);
		uiThread.start();
		display = FakeDisplay.getDisplay(this.host);
		screenWidth = getWidth();
		screenHeight = getHeight();
		// Only measureGraphics gets the small size; lineHeight below is measured with it.
		measureGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		// Worked example: a baseline of 13 gives lineHeight 13, barY 17, and on a screen 208
		// pixels tall a panelHeight of 191.
		lineHeight = lineHeightOf(measureGraphics);
		barY = lineHeight + 4;
		panelHeight = screenHeight - barY;
		Image source = null;
		try {
			// The splash image is read before the first paint, so getIcon(52) is ready for the
			// loading screen.
			source = MultiME.createImage("/k.png", "ey");
		}
		catch (Exception e) {
		}
		int[] pixelData = new int[118 * 62];
		// Copies the 118x62 block at the image's top-left corner, with scanlength 118 so rows pack
		// without gaps.
		source.getRGB(pixelData, 0, 118, 0, 0, 118, 62);
		iconCache.put(new Integer(52), pixelData);
	}

	/**
	 * Uses the font's baseline position as the line height when it exceeds 4 pixels and falls back
	 * to the full font height otherwise; a baseline of 13 gives 13, a baseline of 3 gives
	 * getHeight().
	 */
	public static int lineHeightOf(Graphics g) {
		return (g.getFont().getBaselinePosition() > 4 ?
				g.getFont().getBaselinePosition() : g.getFont().getHeight());
	}

	/**
	 * Returns the cached pixel array for an icon id, or null for ids outside 0 to 52. Tiles load
	 * on first request, so the sheet is decoded once per id.
	 */
	public static int[] getIcon(int iconId) {
		if (iconId < 0 || iconId > 52) {
			return null;
		}

		// Id 52 is never loaded from the tile sheet, only stored by the constructor. The sheet
		// position comes from the id with 5 tiles per column: id 17 reads x = (17/5)*12 = 36 and y
		// = (17%5)*12 = 24.
		if (iconId != 52 && iconCache.get(new Integer(iconId)) == null) {
			loadIcon((iconId / 5) * 12, (iconId % 5) * 12, new Integer(iconId));
		}
		return (int[])iconCache.get(new Integer(iconId));
	}

	/**
	 * Decodes the whole tile sheet on every call, copies one 12x12 tile at (sx, sy) with
	 * scanlength 12 and caches it under key; the reference to the sheet is cleared afterwards.
	 */
	public static void loadIcon(int sx, int sy, Integer key) {
		Image source = null;
		try {
			source = MultiME.createImage("/j.png", "ey");
		}
		catch (Exception e) {
		}
		int[] pixelData = new int[12 * 12];
		source.getRGB(pixelData, 0, 12, sx, sy, 12, 12);
		iconCache.put(key, pixelData);
		source = null;
	}

	/**
	 * Opens one busy period: bumps the counter, turns blinking on and notifies the worker so it
	 * leaves its 30-second idle wait and starts toggling cursorOn.
	 */
	public void beginBusy() {
		synchronized (this) {
			busyCount++;
			blinking = true;
			try {
				notify();
			}
			catch (Exception e) {
			}
		}
	}

	/**
	 * Closes one busy period. Blinking stops only when the count drops to zero or below, so after
	 * two beginBusy calls and one endBusy the header still blinks.
	 */
	public void endBusy() {
		synchronized (this) {
			busyCount--;
			if (busyCount <= 0) {
				blinking = false;
			}
		}
	}

	/**
	 * Hands a slice of received bytes to the current page session; with no session the data is
	 * dropped.
	 */
	public void feedData(byte[] data, int start, int length) {
		if (chatSession != null) {
			chatSession.appendData(data, start, length);
		}
	}

	/**
	 * activeDialog is read through getMode by paint, getCurrentMenu and the key handlers; setting
	 * it does not repaint.
	 */
	public void setMode(int mode) {
		activeDialog = mode;
	}

	public int getMode() {
		return activeDialog;
	}

	/**
	 * Opens a page view. It resets loadStage to 0 so paint shows Loading..., makes a new
	 * ChatSession over the shared connection, stores the base URL derived from url in the static
	 * ChatSession.baseUrl, switches to targetScreen with no overlay and sends the page request.
	 * paint then walks loadStage as the data arrives.
	 */
	public void startSession(String url, String query, int targetScreen) {
		loadStage = 0;
		chatSession = new ChatSession(this, connection);
		ChatSession.baseUrl = CameraSupport.extractBaseUrl(url);
		screen = targetScreen;
		activeDialog = 0;
		// Request code 998 is also used when a received file is opened with okCommand.
		connection.requestPage((short)998, url, query);
		chatSession.startLoading();
		repaint();
	}

	/**
	 * Maps imType 85, 86 and 87 to the service label shown in dialogs and form titles; any other
	 * value gives null.
	 */
	public String getProtocolName() {
		if (imType == 85) {
			return "MSN";
		}
		else if (imType == 86) {
			return "Yahoo!";
		}
		else if (imType == 87) {
			return "AIM";
		}
		return null;
	}

	/**
	 * Runs once on the worker thread after the splash: builds the list and chat views, the
	 * commands, the fixed menus and the server connection, then picks the first screen. It must
	 * finish before loading is cleared, since paint dereferences these objects once loading is
	 * false.
	 */
	private void initialize() {
		// The contact list comes first because the chat panel and the connection are given it.
		contactList = new BuddyList3(this);
		chatView = new ChatPanel(this, contactList);

		// Create commands
		sendCommand = new Command("Send", Command.SCREEN, 1);
		menuCommand = new Command("Menu", Command.SCREEN, 1);
		selectCommand = new Command("Select", Command.SCREEN, 1);
		editCommand = new Command("Edit", Command.SCREEN, 1);
		continueCommand = new Command("Continue", Command.SCREEN, 1);
		finishCommand = new Command("Finish", Command.SCREEN, 1);
		unblockCommand = new Command("Unblock", Command.SCREEN, 1);
		blankCommand = new Command(" ", Command.SCREEN, 1);
		captureCommand = new Command("Capture", Command.SCREEN, 1);
		writeCommand = new Command("Write", Command.BACK, 1);
		closeCommand = new Command("Close", Command.BACK, 1);
		backCommand = new Command("Back", Command.BACK, 1);
		exitCommand = new Command("Exit", Command.BACK, 1);
		okCommand = new Command("Ok", Command.SCREEN, 1);
		noCommand = new Command("No", Command.BACK, 1);

		// Canvas commands reach commandAction through this listener; the text boxes and the camera
		// form register it too.
		setCommandListener(this);

		// Initialize Menus
		mainMenu = new MenuScreen(this, 1, "Menu", 0);
		mainMenu.addItem(-1, "Chat", (byte)1, null, -1);
		mainMenu.addItem(-1, null, (byte)1, null, -1);
		mainMenu.addItem(-1, "Make Call", (byte)1, null, -1);
		mainMenu.addItem(-1, "Send SMS", (byte)1, null, -1);
		mainMenu.addItem(-1, "Invite Friend", (byte)1, null, -1);
		mainMenu.addItem(-1, "My Scrapbook", (byte)1, null, -1);
		mainMenu.addItem(-1, "Set Presence", (byte)1, null, -1);
		mainMenu.addItem(-1, null, (byte)1, null, -1);
		mainMenu.addItem(-1, "View Profile", (byte)1, null, -1);
		mainMenu.addItem(-1, "View Details", (byte)1, null, -1);
		mainMenu.addItem(-1, "mig33 Community", (byte)1, null, -1);
		mainMenu.addItem(-1, "Add Contact", (byte)1, null, -1);
		mainMenu.addItem(-1, "Add Group", (byte)1, null, -1);
		mainMenu.addItem(-1, "Delete Contact", (byte)1, null, -1);
		mainMenu.addItem(-1, "Move to Group", (byte)1, null, -1);
		mainMenu.addItem(-1, null, (byte)1, null, -1);
		mainMenu.addItem(-1, "My Profile", (byte)1, null, -1);
		mainMenu.addItem(-1, "My Account", (byte)1, null, -1);
		mainMenu.addItem(-1, "Other IM", (byte)1, null, -1);
		mainMenu.addItem(-1, "Settings", (byte)1, null, -1);
		mainMenu.addItem(-1, "Exit", (byte)1, null, -1);

		// Entry 0 toggles between Collapse and Expand for the selected group.
		groupMenu = new MenuScreen(this, 2, "Menu", 0);
		groupMenu.addItem(-1, "Collapse", (byte)1, null, -1);
		groupMenu.addItem(-1, null, (byte)1, null, -1);
		groupMenu.addItem(-1, "Make Call", (byte)1, null, -1);
		groupMenu.addItem(-1, "Send SMS", (byte)1, null, -1);
		groupMenu.addItem(-1, "Invite Friend", (byte)1, null, -1);
		groupMenu.addItem(-1, "My Scrapbook", (byte)1, null, -1);
		groupMenu.addItem(-1, "Set Presence", (byte)1, null, -1);
		groupMenu.addItem(-1, null, (byte)1, null, -1);
		groupMenu.addItem(-1, "mig33 Community", (byte)1, null, -1);
		groupMenu.addItem(-1, "Add Contact", (byte)1, null, -1);
		groupMenu.addItem(-1, "Add Group", (byte)1, null, -1);
		groupMenu.addItem(-1, "Rename Group", (byte)1, null, -1);
		groupMenu.addItem(-1, "Delete Group", (byte)1, null, -1);
		groupMenu.addItem(-1, null, (byte)1, null, -1);
		groupMenu.addItem(-1, "My Profile", (byte)1, null, -1);
		groupMenu.addItem(-1, "My Account", (byte)1, null, -1);
		groupMenu.addItem(-1, "Other IM", (byte)1, null, -1);
		groupMenu.addItem(-1, "Settings", (byte)1, null, -1);
		groupMenu.addItem(-1, "Exit", (byte)1, null, -1);

		chatRoomMenu = new MenuScreen(this, 10, "Menu", 0);
		chatRoomMenu.addItem(-1, "Open Chat Rooms", (byte)1, null, -1);
		chatRoomMenu.addItem(-1, null, (byte)1, null, -1);
		chatRoomMenu.addItem(-1, "Make Call", (byte)1, null, -1);
		chatRoomMenu.addItem(-1, "Send SMS", (byte)1, null, -1);
		chatRoomMenu.addItem(-1, "Invite Friend", (byte)1, null, -1);
		chatRoomMenu.addItem(-1, "My Scrapbook", (byte)1, null, -1);
		chatRoomMenu.addItem(-1, "Set Presence", (byte)1, null, -1);
		chatRoomMenu.addItem(-1, null, (byte)1, null, -1);
		chatRoomMenu.addItem(-1, "mig33 Community", (byte)1, null, -1);
		chatRoomMenu.addItem(-1, "Add Contact", (byte)1, null, -1);
		chatRoomMenu.addItem(-1, "Add Group", (byte)1, null, -1);
		chatRoomMenu.addItem(-1, null, (byte)1, null, -1);
		chatRoomMenu.addItem(-1, "My Profile", (byte)1, null, -1);
		chatRoomMenu.addItem(-1, "My Account", (byte)1, null, -1);
		chatRoomMenu.addItem(-1, "Other IM", (byte)1, null, -1);
		chatRoomMenu.addItem(-1, "Settings", (byte)1, null, -1);
		chatRoomMenu.addItem(-1, "Exit", (byte)1, null, -1);

		mailMenu = new MenuScreen(this, 39, "Menu", 0);
		mailMenu.addItem(-1, "Open Mail", (byte)1, null, -1);
		mailMenu.addItem(-1, null, (byte)1, null, -1);
		mailMenu.addItem(-1, "Make Call", (byte)1, null, -1);
		mailMenu.addItem(-1, "Send SMS", (byte)1, null, -1);
		mailMenu.addItem(-1, "Add Contact", (byte)1, null, -1);
		mailMenu.addItem(-1, "Invite Friend", (byte)1, null, -1);
		mailMenu.addItem(-1, null, (byte)1, null, -1);
		mailMenu.addItem(-1, "My Account", (byte)1, null, -1);
		mailMenu.addItem(-1, "My Scrapbook", (byte)1, null, -1);
		mailMenu.addItem(-1, "mig33 Community", (byte)1, null, -1);
		mailMenu.addItem(-1, "Other IM", (byte)1, null, -1);
		mailMenu.addItem(-1, null, (byte)1, null, -1);
		mailMenu.addItem(-1, "Add Group", (byte)1, null, -1);
		mailMenu.addItem(-1, "Set Presence", (byte)1, null, -1);
		mailMenu.addItem(-1, "Settings", (byte)1, null, -1);
		mailMenu.addItem(-1, "Exit", (byte)1, null, -1);

		// Entries are addressed by index later: 0 and 1 are rewritten when the toggles change and
		// 3 when Settings opens, so their order must stay fixed. The ON/OFF text comes from the
		// stored setting.
		settingsMenu = new MenuScreen(this, 3, "Settings", 0);
		settingsMenu.addItem(-1, "Save Password", (byte)1, (readSettingInt(1) == 1 ? "ON" : "OFF"), -1);
		settingsMenu.addItem(-1, "Sound", (byte)1, (readSettingInt(2) == 1 ? "ON" : "OFF"), -1);
		settingsMenu.addItem(-1, "Blocked Users", (byte)1, null, -1);
		// Style 2 is the value given throughout to entries that cannot be chosen, such as the
		// camera entries when CameraSupport.hasCamera() is false.
		settingsMenu.addItem(-1, "Current Conn.", (byte)2, "HTTP", -1);
		settingsMenu.addItem(-1, "Camera Settings", (CameraSupport.hasCamera() ? (byte)1 : (byte)2), null, -1);
		settingsMenu.addItem(-1, "Camera Retest", (CameraSupport.hasCamera() ? (byte)1 : (byte)2), null, -1);
		settingsMenu.addItem(-1, "About mig33", (byte)1, null, -1);

		// Camera setup
		cameraForm.addCommand(captureCommand);
		cameraForm.addCommand(closeCommand);
		cameraForm.setCommandListener(this);

		// Create server connection handler object
		connection = new ServerConnection2(this, host, contactList, chatView);
		connection.start();

		// With stored credentials the app opens on the login form (15), filling in the password
		// only when setting 1 is on; otherwise it opens on form 49.
		if (ServerConnection2.loadCredentials()) {
			mainForm = new FormScreen("mig33", 15, null);
			mainForm.setValues(ServerConnection2.credentials[0],
					(readSettingInt(1) == 0 ? null : ServerConnection2.credentials[1]));
			screen = 15;
		}
		else {
			aboutForm = new FormScreen("mig33", 49, null);
			screen = 49;
		}
	}

	/**
	 * Draws the current view, then any overlay menu, then rebuilds the soft keys. It also turns
	 * queued events into UI: a contact request, pending info and a received file each switch
	 * screen or mode here, so they take effect on a repaint.
	 */
	public void paint(Graphics g) {
		if (loading) {
			// Centres the 118x62 splash; on a 176x208 screen it lands at (29, 70).
			g.drawRGB(getIcon(52), 0, 118,
					screenWidth / 2 - 59, screenHeight / 2 - 34,
					118, 62, true);
			g.drawString("Loading...", screenWidth / 2, screenHeight / 2,
					Graphics.HCENTER | Graphics.TOP);
			// Wakes the worker from its splash wait, so initialize() starts as soon as the splash
			// is on screen instead of after the full ten seconds.
			synchronized (this) {
				try {
					notify();
				}
				catch (Exception e) {
				}
			}
			return;
		}

		// Requests interrupt only the list and chat views. The first request becomes form 8, named
		// by its element 0, and it is not removed from the queue here.
		if (!contactRequests.isEmpty() && (screen == 10 || screen == 6)) {
			synchronized (contactRequests) {
				String[] params = (String[])contactRequests.firstElement();
				aboutForm = new FormScreen("Contact Request", 8, params[0]);
				screen = 8;
				setMode(0);
			}
		}
		else if (pendingInfo != null && display.getCurrent() != inputBox) {
			// While the text box is in front, pendingInfo waits. Mode 1 shows it as an Info notice
			// over the current screen. Any other mode treats it as an address and opens it as page
			// 48, returning early so the next paint draws the page.
			if (pendingInfoMode != 1) {
				startSession(pendingInfo, null, 48);
				pendingInfo = null;
				return;
			}
			openDialog(pendingInfo, 43, "Info", 0, screen, 20);
			pendingInfo = null;
		}

		if (screen != 10 && screen != 6) {
			if (screen == 44 || screen == 48 || screen == 46) {
				// Page view, loading in stages
				if (loadStage == 0) {
					// Stage 0 waits for ChatSession.pageData; stage 1 is handled once it is set.
					ChatSession.statusText = "Loading...";
				}
				else if (loadStage == 1 && ChatSession.pageData != null) {
					// prepare lays the page out against this Graphics; when imagesTotal is then
					// above zero, images are still to come and stage 2 counts them.
					try {
						chatSession.prepare(g);
						if (imagesTotal > 0) {
							ChatSession.statusText = "Loading Images " +
									imagesLoaded + "/" + imagesTotal;
							loadStage = 2;
						}
						else {
							loadStage = 3;
						}
					}
					catch (Exception e) {
						// A layout failure still ends loading, with an error status shown.
						loadStage = 3;
						ChatSession.statusText = "Error loading";
					}
				}
				else if (loadStage == 2) {
					// Stage 2 ends only after imagesLoaded goes past imagesTotal; until then the
					// counter, such as "Loading Images 2/5", is shown.
					if (imagesLoaded > imagesTotal) {
						ChatSession.statusText = "Loading Complete";
						loadStage = 3;
					}
					else {
						ChatSession.statusText = "Loading Images " +
								imagesLoaded + "/" + imagesTotal;
					}
				}
				// finishLoading is called on every paint while in stage 3, not just once.
				if (loadStage == 3) {
					chatSession.finishLoading();
				}
				// The page's paint reports whether a continue action is available, and the page
				// menu reads this later.
				canContinue = chatSession.paint(g);
			}
			else if (screen == 45) {
				// The camera view paints only after capture has started (state 1 or more); until
				// then the camera form is in front.
				if (cameraCapture.state >= 1) {
					cameraCapture.paint(g);
				}
			}
			else if (screen == 47) {
				fileUploader.paint(g);
			}
			else {
				// Forms are created lazily when the screen changes. A mainForm whose formId
				// already equals screen is kept, so its entered values survive repaints. Form 15
				// reloads the saved credentials each time it is rebuilt.
				if (mainForm == null || mainForm.formId != screen) {
					switch (screen) {
						case 3:
							mainForm = new FormScreen("Add Contact", screen, null);
							break;
						case 4:
							mainForm = new FormScreen("Add mig33 contact", screen, null);
							break;
						case 9:
							mainForm = new FormScreen("Contact Details", screen, null);
							break;
						case 11:
							mainForm = new FormScreen("Create Room", screen, null);
							break;
						case 13:
							mainForm = new FormScreen("Connection Type", screen, null);
							break;
						case 14:
							mainForm = new FormScreen("Forgot Details", screen, null);
							break;
						case 15:
							mainForm = new FormScreen("Login", screen, null);
							ServerConnection2.loadCredentials();
							mainForm.setValues(ServerConnection2.credentials[0],
									(readSettingInt(1) == 1 ? ServerConnection2.credentials[1] : null));
							break;
						case 17:
							mainForm = new FormScreen("Make Call", screen, null);
							break;
						case 22:
							mainForm = new FormScreen((imType == 85 ? "MSN Setup" :
									(imType == 86 ? "Yahoo! Setup" : "AIM Setup")), screen, getProtocolName());
							break;
						case 23:
							mainForm = new FormScreen("Invite Friend", screen, null);
							break;
						case 30:
							mainForm = new FormScreen("Registration", screen, null);
							break;
						case 34:
							mainForm = new FormScreen("Search Room", screen, null);
							break;
						case 40:
							mainForm = new FormScreen("Resend Code", screen, null);
							break;
						case 41:
							mainForm = new FormScreen("Activate Account", screen, null);
							break;
						case 42:
							mainForm = new FormScreen((useConnectionType ? "Connection Type" : "mig33"), screen, null);
							break;
						case 43:
							mainForm = new FormScreen("Welcome to mig33", screen, null);
							break;
						default:
							break;
					}
				}
				// aboutForm is rebuilt the same way for screens 8, 1 and 49; a form 8 built here
				// gets a blank name in place of a request's name.
				if (aboutForm == null || aboutForm.formId != screen) {
					if (screen == 8) {
						aboutForm = new FormScreen("Contact Request", screen, " ");
					}
					else if (screen == 1) {
						aboutForm = new FormScreen("About mig33", screen, null);
					}
					else if (screen == 49) {
						aboutForm = new FormScreen("mig33", screen, null);
					}
				}
				// Screens 1, 8, 12, 18, 35, 36 and 49 paint aboutForm; every other form screen
				// paints mainForm.
				switch (screen) {
					case 1:
					case 8:
					case 12:
					case 18:
					case 35:
					case 36:
					case 49:
						aboutForm.paint(g);
						break;
					default:
						mainForm.paint(g);
						break;
				}
			}
		}
		else {
			// Contact list or chat panel
			chatView.paintHeader(g);
			g.setColor(142, 179, 231);
			g.fillRect(0, barY, screenWidth, screenHeight - barY);
			g.setColor(255, 255, 255);
			g.fillRect(2, barY + 2, screenWidth - 4, panelHeight - 4);
			g.setClip(2, barY + 2, screenWidth - 4, panelHeight - 4);

			// Active index -1 means no chat tab is open, so the contact list is drawn.
			if (chatView.getActiveIndex() == -1) {
				contactList.paint(g);
			}
			else {
				chatView.getChat(chatView.getActiveIndex()).paint(g);
			}

			// A received file opens a File Received prompt (mode 37) with the record's field 4 as
			// text; the prompt is rebuilt on every paint until Ok or No removes the head of the
			// queue.
			if (!pendingFiles.isEmpty()) {
				synchronized (pendingFiles) {
					UserProfile pending = currentPendingFile();
					currentMenu = new MenuScreen(this, 37, "File Received", 0);
					currentMenu.setMessage(pending.getString((short)4));
					setMode(37);
				}
			}

			// Darker lines on the top and left and lighter ones on the bottom and right give the
			// panel a sunken edge.
			g.setColor(51, 85, 153);
			g.drawLine(2, barY + panelHeight - 2, 2, barY + 2);
			g.drawLine(2, barY + 2, screenWidth - 2, barY + 2);
			g.setColor(136, 170, 221);
			g.drawLine(screenWidth - 2, barY + 2, screenWidth - 2, barY + panelHeight - 2);
			g.drawLine(screenWidth - 2, barY + panelHeight - 2, 2, barY + panelHeight - 2);
		}

		// The overlay is centred in the panel below the header, with a grey shadow 3 px down and
		// to the right. For screenWidth 176 and a menu 120 wide, the menu starts at x 28 and the
		// shadow at x 31. The clip is set to the menu rectangle before the menu draws.
		MenuScreen menu = getCurrentMenu();
		if (menu != null) {
			g.setColor(160, 160, 160);
			g.fillRect((screenWidth - menu.width) / 2 + 3,
					(panelHeight - menu.height) / 2 + barY + 3,
					menu.width, menu.height);
			g.setClip((screenWidth - menu.width) / 2,
					(panelHeight - menu.height) / 2 + barY,
					menu.width, menu.height);
			menu.paint(g);
		}

		// Command UI management
		removeCommand(selectCommand);
		removeCommand(menuCommand);
		removeCommand(writeCommand);
		removeCommand(closeCommand);
		removeCommand(finishCommand);
		removeCommand(editCommand);
		removeCommand(continueCommand);
		removeCommand(exitCommand);
		removeCommand(backCommand);
		removeCommand(unblockCommand);
		removeCommand(blankCommand);
		removeCommand(captureCommand);
		removeCommand(okCommand);
		removeCommand(noCommand);

		// With an overlay open, the keys follow the overlay: modes 20, 21, 23, 40 and 37 return
		// early with their own set, and the rest get their action plus Back.
		if (activeDialog > 0) {
			switch (activeDialog) {
				case 8:
					addCommand(currentCommand = finishCommand);
					break;
				case 20:
					addCommand(currentCommand = continueCommand);
					return;
				case 21:
				case 23:
				case 40:
					addCommand(blankCommand);
					addCommand(currentCommand = backCommand);
					return;
				case 22:
					addCommand(currentCommand = continueCommand);
					break;
				case 34:
					addCommand(currentCommand = unblockCommand);
					break;
				case 37:
					addCommand(okCommand);
					addCommand(noCommand);
					return;
				default:
					addCommand(currentCommand = selectCommand);
					break;
			}
			addCommand(backCommand);
		}
		else {
			// Without an overlay the keys follow the screen; currentCommand records which one the
			// fire key triggers.
			switch (screen) {
				case 1:
				case 12:
				case 18:
				case 35:
				case 36:
					addCommand(blankCommand);
					addCommand(currentCommand = closeCommand);
					break;
				case 3:
				case 4:
				case 9:
				case 11:
				case 13:
				case 14:
				case 15:
				case 17:
				case 22:
				case 23:
				case 30:
				case 34:
				case 40:
				case 41:
				case 42:
				case 43:
					// On form screens the fire key continues when the cursor is on a field of type
					// 5 and edits otherwise. Forms 41, 15 and 42 get no Back here. 15, and 42 with
					// the default title, get Exit, while 42 titled Connection Type gets Back.
					if (mainForm.getFieldType(mainForm.getCursor()) == 5) {
						addCommand(currentCommand = continueCommand);
					}
					else {
						addCommand(currentCommand = editCommand);
					}
					if (screen != 41 && screen != 15 && screen != 42) {
						addCommand(backCommand);
					}
					if (screen == 15 ||
							(screen == 42 && mainForm.title.equals("mig33"))) {
						addCommand(exitCommand);
					}
					else if (screen == 42 && mainForm.title.equals("Connection Type")) {
						addCommand(backCommand);
					}
					break;
				case 6:
					addCommand(menuCommand);
					addCommand(currentCommand = writeCommand);
					break;
				case 8:
					if (aboutForm.getFieldType(aboutForm.getCursor()) == 5) {
						addCommand(currentCommand = continueCommand);
					}
					else {
						addCommand(currentCommand = editCommand);
					}
					break;
				case 10:
					addCommand(currentCommand = menuCommand);
					break;
				case 44:
				case 46:
				case 48:
					// A page in busy-select mode offers Select and Back; otherwise Menu and Close.
					if (commandBusy) {
						addCommand(currentCommand = selectCommand);
						addCommand(backCommand);
					}
					else {
						addCommand(currentCommand = menuCommand);
						addCommand(closeCommand);
					}
					break;
				case 45:
					// Continue appears only once the camera reaches state 2.
					if (cameraCapture.state == 2) {
						addCommand(currentCommand = continueCommand);
					}
					addCommand(closeCommand);
					break;
				case 47:
					// In state 0 Continue calls openSelected. In later states Continue appears
					// only when image bytes are ready; otherwise the fire key maps to Back.
					if (fileUploader.state == 0) {
						addCommand(continueCommand);
						addCommand(closeCommand);
						currentCommand = continueCommand;
						break;
					}
					if (fileUploader.imageData != null) {
						addCommand(currentCommand = continueCommand);
					}
					else {
						addCommand(blankCommand);
						currentCommand = backCommand;
					}
					addCommand(backCommand);
					break;
				// Form 49 either continues to form 42 or exits.
				case 49:
					currentCommand = continueCommand;
					addCommand(continueCommand);
					addCommand(exitCommand);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Reads an integer setting, stored as decimal text in record 1 of a store chosen by id (1, 2
	 * and 4 to 10). An empty store is seeded with its default and that default is returned. A
	 * failure returns the default chosen so far, starting at 1.
	 */
	public static int readSettingInt(int item) {
		int returnItem = 1;
		RecordStore store = null;
		try {
			switch (item) {
				case 1:
					store = MultiME.openRecordStore("Save Password", true, "ey");
					break;
				case 2:
					store = MultiME.openRecordStore("Sound", true, "ey");
					break;
				case 4:
					store = MultiME.openRecordStore("MSN", true, "ey");
					break;
				case 5:
					store = MultiME.openRecordStore("Yahoo!", true, "ey");
					break;
				case 6:
					store = MultiME.openRecordStore("Show offline contacts", true, "ey");
					break;
				case 7:
					store = MultiME.openRecordStore("AIM", true, "ey");
					break;
				case 8:
					store = MultiME.openRecordStore("Camera Settings", true, "ey");
					break;
				case 9:
					store = MultiME.openRecordStore("Camera Calibration", true, "ey");
					break;
				case 10:
					store = MultiME.openRecordStore("TCP", true, "ey");
					break;
				default:
					break;
			}
			byte[] numval = null;
			if (store.getNumRecords() == 0) {
				// Defaults for an empty store: ids 4, 5 and 7 take the matching *Recorded flag, 6,
				// 8 and 9 take 0, and 1 and 2 keep 1; only id 10 is left empty.
				if (item == 4) {
					returnItem = msnRecorded ? 1 : 0;
				}
				else if (item == 5) {
					returnItem = yahooRecorded ? 1 : 0;
				}
				else if (item == 6) {
					returnItem = 0;
				}
				else if (item == 7) {
					returnItem = aimRecorded ? 1 : 0;
				}
				else if (item == 8) {
					returnItem = 0;
				}
				else if (item == 9) {
					returnItem = 0;
				}
				else if (item == 10) {
					// No connection type stored yet
					return -1;
				}
				// The default is written back as text, so the store holds a record 1 from now on
				// and writeSettingInt can update it.
				numval = new StringBuffer().append(returnItem).toString().getBytes();
				store.addRecord(numval, 0, numval.length);
				return returnItem;
			}
			// A stored "0" gives 0; bytes that are not a decimal number throw and fall to the
			// catch.
			return Integer.parseInt(new String(store.getRecord(1)));
		}
		catch (Exception e) {
			// The finally block still closes the store on every path, including the early returns.
			return returnItem;
		}
		finally {
			closeStore(store);
		}
	}

	/**
	 * Stores value as decimal text (1 becomes the single character "1"), using the same
	 * id-to-store mapping as readSettingInt.
	 */
	public static void writeSettingInt(int item, int value) {
		RecordStore store = null;
		try {
			switch (item) {
				case 1:
					store = MultiME.openRecordStore("Save Password", true, "ey");
					break;
				case 2:
					store = MultiME.openRecordStore("Sound", true, "ey");
					break;
				case 4:
					store = MultiME.openRecordStore("MSN", true, "ey");
					break;
				case 5:
					store = MultiME.openRecordStore("Yahoo!", true, "ey");
					break;
				case 6:
					store = MultiME.openRecordStore("Show offline contacts", true, "ey");
					break;
				case 7:
					store = MultiME.openRecordStore("AIM", true, "ey");
					break;
				case 8:
					store = MultiME.openRecordStore("Camera Settings", true, "ey");
					break;
				case 9:
					store = MultiME.openRecordStore("Camera Calibration", true, "ey");
					break;
				case 10:
					store = MultiME.openRecordStore("TCP", true, "ey");
					break;
				default:
					break;
			}
			byte[] numval = new StringBuffer().append(value).toString().getBytes();
			// The TCP store may still be empty, the others were created on read
			if (item == 10 && store.getNumRecords() == 0) {
				store.addRecord(numval, 0, numval.length);
			}
			else {
				// Relies on readSettingInt having seeded record 1; otherwise setRecord throws and
				// the value is not stored.
				store.setRecord(1, numval, 0, numval.length);
			}
		}
		catch (Exception e) {
		}
		finally {
			closeStore(store);
		}
	}

	/**
	 * Records whether a capture size works. Each size key 1 to 8 has its own store, named by its
	 * query fragment, holding 1 for supported or 0 for not as decimal text in record 1.
	 */
	public static void writeCameraSize(int key, int value) {
		RecordStore store = null;
		try {
			switch (key) {
				case 1:
					store = MultiME.openRecordStore("&width=120&height=160", true, "ey");
					break;
				case 2:
					store = MultiME.openRecordStore("&width=240&height=320", true, "ey");
					break;
				case 3:
					store = MultiME.openRecordStore("&width=288&height=352", true, "ey");
					break;
				case 4:
					store = MultiME.openRecordStore("&width=480&height=640", true, "ey");
					break;
				case 5:
					store = MultiME.openRecordStore("&width=160&height=120", true, "ey");
					break;
				case 6:
					store = MultiME.openRecordStore("&width=320&height=240", true, "ey");
					break;
				case 7:
					store = MultiME.openRecordStore("&width=352&height=288", true, "ey");
					break;
				case 8:
					store = MultiME.openRecordStore("&width=640&height=480", true, "ey");
					break;
				default:
					break;
			}
			byte[] numval = new StringBuffer().append(value).toString().getBytes();
			if (store.getNumRecords() == 0) {
				store.addRecord(numval, 0, numval.length);
			}
			else {
				store.setRecord(1, numval, 0, numval.length);
			}
		}
		catch (Exception e) {
		}
		finally {
			closeStore(store);
		}
	}

	/**
	 * Returns the stored support flag for a size key, seeding an empty store with 0. A size never
	 * tested therefore reads as unsupported, and its entry in showCameraSettings is disabled.
	 * Failures also return 0.
	 */
	public static int readCameraSize(int item) {
		int returnItem = 0;
		RecordStore store = null;
		try {
			switch (item) {
				case 1:
					store = MultiME.openRecordStore("&width=120&height=160", true, "ey");
					break;
				case 2:
					store = MultiME.openRecordStore("&width=240&height=320", true, "ey");
					break;
				case 3:
					store = MultiME.openRecordStore("&width=288&height=352", true, "ey");
					break;
				case 4:
					store = MultiME.openRecordStore("&width=480&height=640", true, "ey");
					break;
				case 5:
					store = MultiME.openRecordStore("&width=160&height=120", true, "ey");
					break;
				case 6:
					store = MultiME.openRecordStore("&width=320&height=240", true, "ey");
					break;
				case 7:
					store = MultiME.openRecordStore("&width=352&height=288", true, "ey");
					break;
				case 8:
					store = MultiME.openRecordStore("&width=640&height=480", true, "ey");
					break;
				default:
					break;
			}
			byte[] numval = null;
			if (store.getNumRecords() == 0) {
				numval = new StringBuffer().append(returnItem).toString().getBytes();
				store.addRecord(numval, 0, numval.length);
			}
			else {
				numval = store.getRecord(1);
				returnItem = Integer.parseInt(new String(numval));
			}
		}
		catch (Exception e) {
		}
		finally {
			closeStore(store);
		}
		return returnItem;
	}

	/**
	 * Probes one capture size: opens the camera player, shows its video through a GUI-primitive
	 * display mode, starts it and asks for a JPEG snapshot at the size for sizeValue. Returns
	 * false when the camera cannot be opened or started, and true otherwise, whether or not the
	 * size itself worked.
	 */
	public boolean captureSnapshot(int sizeValue) {
		Player player = null;
		String widthHeightParam = null;

		try {
			// These Nokia models capture through capture://image
			if (deviceModel.indexOf("Nokia5300") == -1 &&
					deviceModel.indexOf("Nokia6233") == -1 &&
					deviceModel.indexOf("Nokia6085") == -1) {
				// All other devices use the video capture locator.
				player = Manager.createPlayer("capture://video");
			}
			else {
				player = Manager.createPlayer("capture://image");
			}
			player.realize();
			VideoControl videoControl = (VideoControl)player.getControl("VideoControl");
			videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);
			// Fixed size devices get a 120x160 preview
			if (cameraFixedSize == 1) {
				videoControl.setDisplaySize(120, 160);
			}
			player.start();

			// The keys match writeCameraSize and readCameraSize: 1 to 4 are portrait sizes and 5
			// to 8 the same sizes turned sideways. Key 6, for example, asks for
			// encoding=jpeg&width=320&height=240.
			switch (sizeValue) {
				case 1:
					widthHeightParam = "&width=120&height=160";
					break;
				case 2:
					widthHeightParam = "&width=240&height=320";
					break;
				case 3:
					widthHeightParam = "&width=288&height=352";
					break;
				case 4:
					widthHeightParam = "&width=480&height=640";
					break;
				case 5:
					widthHeightParam = "&width=160&height=120";
					break;
				case 6:
					widthHeightParam = "&width=320&height=240";
					break;
				case 7:
					widthHeightParam = "&width=352&height=288";
					break;
				case 8:
					widthHeightParam = "&width=640&height=480";
					break;
				default:
					break;
			}
			// Record whether the size is supported
			try {
				if (widthHeightParam != null) {
					// A snapshot that returns counts as supported and stores 1; one that throws
					// stores 0. An unknown key skips the probe and records nothing.
					videoControl.getSnapshot("encoding=jpeg" + widthHeightParam);
					writeCameraSize(sizeValue, 1);
				}
			}
			catch (Exception n) {
				writeCameraSize(sizeValue, 0);
			}
		}
		// No camera detected.
		catch (Exception e) {
			return false;
		}
		finally {
			// The player is stopped and closed on every path, so the camera is released before the
			// next size is probed; a failing stop does not prevent close.
			if (player != null) {
				try {
					player.stop();
				}
				catch (Exception e) {
				}
				player.close();
			}
			player = null;
		}
		return true;
	}

	/**
	 * Reads the stored server (1) or port (2) text from record 1; returns null when nothing is
	 * stored or the read fails.
	 */
	public static String readServerSetting(int item) {
		RecordStore store = null;
		try {
			switch (item) {
				case 1:
					store = MultiME.openRecordStore("Server", true, "ey");
					break;
				case 2:
					store = MultiME.openRecordStore("Port", true, "ey");
					break;
				default:
					break;
			}
			if (store.getNumRecords() == 0) {
				return null;
			}
			return new String(store.getRecord(1));
		}
		catch (Exception e) {
			return null;
		}
		finally {
			closeStore(store);
		}
	}

	/**
	 * Adds record 1 the first time and overwrites it afterwards; failures are ignored.
	 */
	public static void writeServerSetting(int item, String value) {
		RecordStore store = null;
		try {
			switch (item) {
				case 1:
					store = MultiME.openRecordStore("Server", true, "ey");
					break;
				case 2:
					store = MultiME.openRecordStore("Port", true, "ey");
					break;
				default:
					break;
			}
			byte[] info = value.getBytes();
			if (store.getNumRecords() == 0) {
				store.addRecord(info, 0, info.length);
			}
			else {
				store.setRecord(1, info, 0, info.length);
			}
		}
		catch (Exception e) {
		}
		finally {
			closeStore(store);
		}
	}

	/**
	 * Closes a store if one was opened, swallowing any error so it can sit in finally blocks.
	 */
	public static void closeStore(RecordStore store) {
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		}
		catch (Exception e) {
		}
	}

	// Frames Stuff: keeps the last five joined rooms
	public void addFrame(String url) {
		// A name already present is left alone. At five or more records, the record the
		// enumeration yields first is deleted before the new name is appended. The early return
		// still runs the finally, which closes the store and destroys the enumeration.
		RecordStore frameStore = null;
		RecordEnumeration records = null;
		try {
			frameStore = MultiME.openRecordStore("frms", true, "ey");
			records = frameStore.enumerateRecords(null, null, false);
			// Compares each stored name with url exactly, stepping the enumeration once per
			// record.
			for (int j = 1; j <= frameStore.getNumRecords(); j++) {
				if (url.compareTo(new String(records.nextRecord())) == 0) {
					return; // Frame exists
				}
			}
			records.reset();
			if (frameStore.getNumRecords() >= 5) {
				frameStore.deleteRecord(records.nextRecordId());
			}
			frameStore.addRecord(url.getBytes(), 0, url.getBytes().length);
		}
		catch (Exception e) {
		}
		finally {
			closeStore(frameStore);
			if (records != null) {
				records.destroy();
			}
		}
	}

	/**
	 * Joins all stored room names, each preceded by ';', so the names a and b give ";a;b". The
	 * store is opened without creating it, so a device with no saved rooms gets an empty string.
	 */
	private String readFrameList() {
		String framesList = "";
		RecordStore frameStore = null;
		RecordEnumeration records = null;
		try {
			frameStore = MultiME.openRecordStore("frms", false, "ey");
			records = frameStore.enumerateRecords(null, null, false);
			while (records.hasNextElement()) {
				framesList += (";" + new String(records.nextRecord()));
			}
		}
		catch (Exception e) {
		}
		finally {
			closeStore(frameStore);
			if (records != null) {
				records.destroy();
			}
		}
		return framesList;
	}

	/**
	 * Shows a notice (context 20) or an error-style dialog (any other context) with message and
	 * title. It first sets inputPurpose to responseType, so the dialog's Continue knows what to
	 * do, and screen to the view underneath. cancelId becomes the dialog's return mode for Back.
	 */
	public void openDialog(String message, int responseType, String title,
			int cancelId, int mainScreenReplace, int dialogContext) {
		inputPurpose = responseType;
		screen = mainScreenReplace;
		if (dialogContext == 20) {
			noticeDialog = new MenuScreen(this, dialogContext, title, cancelId);
			noticeDialog.setMessage(message);
		}
		else {
			errorDialog = new MenuScreen(this, dialogContext, title, cancelId);
			errorDialog.setMessage(message);
		}
		setMode(dialogContext);
	}

	/**
	 * Puts up the progress box (mode 23) over this canvas and starts its waiting state. returnMode
	 * is where Back goes, and Back also cancels the connection's request. Callers issue the server
	 * request right after this call.
	 */
	public synchronized void showInfoDialog(String title, int returnMode, String message) {
		setMode(23);
		infoDialog = new MenuScreen(this, 23, title, returnMode);
		infoDialog.setMessage(message);
		display.setCurrent(this);
		infoDialog.startWaiting();
	}

	/**
	 * Builds the per-service account menu for the current imType, keeping the current mode as its
	 * return mode. Remove IM is enabled only when that service's *Recorded flag is set.
	 */
	public synchronized void showAccountMenu() {
		String protocol = null;
		int enableIndex = 0;
		if (imType == 85) {
			protocol = "MSN";
			if (msnRecorded) {
				enableIndex = 1;
			}
		}
		else if (imType == 86) {
			protocol = "Yahoo!";
			if (yahooRecorded) {
				enableIndex = 1;
			}
		}
		else if (imType == 87) {
			protocol = "AIM";
			if (aimRecorded) {
				enableIndex = 1;
			}
		}
		currentMenu = new MenuScreen(this, 24, protocol, getMode());
		currentMenu.addItem(-1, "Sign In", (byte)1, null, -1);
		currentMenu.addItem(-1, "Sign Out", (byte)1, null, -1);
		currentMenu.addItem(-1, null, (byte)1, null, -1);
		currentMenu.addItem(-1, "Add/Edit IM", (byte)1, null, -1);
		currentMenu.addItem(-1, "Remove IM", (enableIndex != 0 ? (byte)1 : (byte)2), null, -1);
		setMode(24);
	}

	/**
	 * Builds the size menu from stored data: an asterisk marks the size saved in setting 8, and
	 * each size is enabled only if calibration stored 1 for it. Each entry's value equals its
	 * index, which is what Select stores back into setting 8. Back returns to the settings menu
	 * (mode 3).
	 */
	public void showCameraSettings() {
		int setting = readSettingInt(8);
		currentMenu = new MenuScreen(this, 36, "Camera Settings", 3);
		currentMenu.addItem(-1, "Camera Default", (byte)1, (setting == 0 ? "*" : null), 0);
		currentMenu.addItem(-1, "120x160", (readCameraSize(1) == 0 ? (byte)2 : (byte)1), (setting == 1 ? "*" : null), 1);
		currentMenu.addItem(-1, "240x320", (readCameraSize(2) == 0 ? (byte)2 : (byte)1), (setting == 2 ? "*" : null), 2);
		currentMenu.addItem(-1, "288x352", (readCameraSize(3) == 0 ? (byte)2 : (byte)1), (setting == 3 ? "*" : null), 3);
		currentMenu.addItem(-1, "480x640", (readCameraSize(4) == 0 ? (byte)2 : (byte)1), (setting == 4 ? "*" : null), 4);
		currentMenu.addItem(-1, "160x120", (readCameraSize(5) == 0 ? (byte)2 : (byte)1), (setting == 5 ? "*" : null), 5);
		currentMenu.addItem(-1, "320x240", (readCameraSize(6) == 0 ? (byte)2 : (byte)1), (setting == 6 ? "*" : null), 6);
		currentMenu.addItem(-1, "352x288", (readCameraSize(7) == 0 ? (byte)2 : (byte)1), (setting == 7 ? "*" : null), 7);
		currentMenu.addItem(-1, "640x480", (readCameraSize(8) == 0 ? (byte)2 : (byte)1), (setting == 8 ? "*" : null), 8);
		setMode(36);
	}

	/**
	 * Runs the post-login checks in order, starting at stage: 0 the HTTP-instead-of-TCP notice, 1
	 * account activation, 2 the announcement, 3 IM setup and connecting. Each check that applies
	 * shows its screen and stops, and the user's answer calls back with the next stage. For
	 * example, the notice's Continue (purpose 20) calls runConnectStep(1) and the announcement's
	 * (purpose 14) calls runConnectStep(3).
	 */
	public synchronized void runConnectStep(int stage) {
		// The notice appears only when TCP was saved as the connection type (setting 10) but HTTP
		// is in use now.
		if (stage == 0 && readSettingInt(10) == MainMidlet.connectionTcp &&
				MainMidlet.selected == MainMidlet.connectionHttp) {
			openDialog("Your current connection is connected through HTTP instead of TCP.",
					20, "Info", 0, screen, 20);
		}
		else if (stage <= 1 && !accountActivated) {
			// Opens the activation form; activationPending is cleared so completing or postponing
			// activation resumes the connect steps.
			screen = 41;
			activationPending = false;
			setMode(0);
		}
		else if (stage <= 2 && (announcement != null || announceUrl != null)) {
			// A text announcement waits in a notice with purpose 14; a page announcement sets
			// purpose 14 too, so closing that page resumes at stage 3.
			if (announcementMode == 1) {
				openDialog(announcement, 14, "Announcement", 0, screen, 20);
			}
			else {
				inputPurpose = 14;
				startSession(announceUrl, null, 48);
			}
		}
		else if (stage <= 3) {
			// Any enabled service whose details are not yet recorded opens its setup form (22)
			// first, in the order 85, 86, 87. With none left, automatic connecting begins at
			// imType 85.
			imType = 85;
			loginStage = 0;
			setMode(0);
			if (readSettingInt(4) == 1 && !msnRecorded) {
				screen = 22;
				mainForm = null;
				imType = 85;
			}
			else if (readSettingInt(5) == 1 && !yahooRecorded) {
				screen = 22;
				mainForm = null;
				imType = 86;
			}
			else if (readSettingInt(7) == 1 && !aimRecorded) {
				screen = 22;
				mainForm = null;
				imType = 87;
			}
			else {
				loginStage = 1;
				screen = 10;
				imType = 85;
				connectNext();
			}
		}
	}

	/**
	 * Signs in to the next enabled service at or after imType and shows progress; with none left,
	 * it sets loginStage 4 and shows the list. A failed sign-in comes back through the error
	 * dialog's Back, which advances imType, switches that service's setting off and calls this
	 * again.
	 */
	public synchronized void connectNext() {
		if (readSettingInt(4) == 1 && imType == 85) {
			showInfoDialog("Connect", 0, "Connecting to MSN");
			connection.sendImCommand((short)206, 2, 1, showOfflineContacts);
		}
		else if (readSettingInt(5) == 1 && imType <= 86) {
			showInfoDialog("Connect", 0, "Connecting to Yahoo!");
			connection.sendImCommand((short)206, 4, 1, showOfflineContacts);
		}
		else if (readSettingInt(7) == 1 && imType <= 87) {
			showInfoDialog("Connect", 0, "Connecting to AIM");
			connection.sendImCommand((short)206, 3, 1, showOfflineContacts);
		}
		else {
			loginStage = 4;
			screen = 10;
			setMode(0);
		}
	}

	/**
	 * Shortens text to fit maxWidth with a trailing "...": the prefix grows one character at a
	 * time until its width reaches maxWidth minus the width of "...". With maxWidth 60 and "..." 9
	 * pixels wide, the loop stops at the first prefix at least 51 pixels wide. Text that already
	 * fits is returned unchanged.
	 */
	public static String truncateText(String text, int maxWidth, Graphics g) {
		if (g.getFont().stringWidth(text) <= maxWidth) {
			return text;
		}
		int index = 1;
		while (index < text.length() &&
				g.getFont().stringWidth(text.substring(0, index)) <
				maxWidth - g.getFont().stringWidth("...")) {
			index++;
		}
		return text.substring(0, index).concat("...");
	}

	/**
	 * Forwards scrolling to the chat panel.
	 */
	public void scrollChat(int direction, int amount) {
		chatView.scroll(direction, amount);
	}

	/**
	 * Drops one trailing NUL character from a phone-number text box before its value is used;
	 * other constraints and empty strings are left untouched.
	 */
	private void trimTrailingNull() {
		if (inputBox.getConstraints() == TextField.PHONENUMBER &&
				inputBox.getString().length() > 0 &&
				inputBox.getString().charAt(inputBox.getString().length() - 1) == '\0') {
			inputBox.setString(inputBox.getString().substring(0, inputBox.getString().length() - 1));
		}
	}

	/**
	 * Lists the rooms in chatRooms as page 1, followed by fixed actions valued 1 (more rooms), 2
	 * (search) and 3 (create). Select treats value -1 as a room entry, and Back from this list
	 * returns to the room menu because its last value is 3.
	 */
	private void showChatRooms() {
		roomPage = 1;
		currentMenu = new MenuScreen(this, 7, "Chat Rooms", 0);
		for (int c = 0; c < chatRooms.size(); c++) {
			UserProfile room = (UserProfile)chatRooms.elementAt(c);
			currentMenu.addItem(0, room.getString((short)1),
					(byte)1, "(" + room.getField((short)4) +
					"/" + room.getField((short)3) + ")", -1);
		}
		currentMenu.addItem(-1, null, (byte)1, null, -1);
		currentMenu.addItem(-1, "More Rooms", (byte)1, null, 1);
		currentMenu.addItem(-1, "Search", (byte)1, null, 2);
		currentMenu.addItem(-1, "Create Room", (byte)1, null, 3);
		screen = 10;
		setMode(7);
	}

	/**
	 * Fills the group picker with one entry per group, valued by group id, and returns the count.
	 * Callers skip the picker when the count is 1 and use getValue(0) directly, so a single-group
	 * user adds contacts without a choice.
	 */
	private int showGroupPicker(String title, int cancelMode) {
		groupPicker = new MenuScreen(this, 8, title, cancelMode);
		Vector groups = contactList.getGroupItems();
		for (int entry = 0; entry < groups.size(); entry++) {
			groupPicker.addItem(-1, ((ContactEntry)groups.elementAt(entry)).getGroupName(),
					(byte)1, null, ((ContactEntry)groups.elementAt(entry)).getGroupId());
		}
		return groupPicker.getItemCount();
	}

	/**
	 * Builds the menu for the active chat tab by chat type: 3 gets room actions, 2 group-chat
	 * actions, and anything else one-to-one actions. Add appears only when the contact id is -1,
	 * and Invite and Block only when a username exists.
	 */
	private void showProfileMenu() {
		RoomUser master = chatView.getChat(chatView.getActiveIndex());
		setMode(29);
		currentMenu = new MenuScreen(this, 29, "Menu", 0);
		currentMenu.addItem(-1, "View User's Profile", (byte)1, null, -1);
		if (master.getType() == 3) {
			currentMenu.addItem(-1, "Private Chat", (byte)1, null, -1);
			currentMenu.addItem(-1, "Kick User", (byte)1, null, -1);
			currentMenu.addItem(-1, "Leave Room", (byte)1, null, -1);
		}
		else if (master.getType() == 2) {
			currentMenu.addItem(-1, "Add to Contact List", (byte)1, null, -1);
			currentMenu.addItem(-1, "Invite User", (byte)1, null, -1);
			currentMenu.addItem(-1, "Send Photo", (byte)1, null, -1);
			currentMenu.addItem(-1, "Close Chat", (byte)1, null, -1);
		}
		else {
			if (master.getContactId() == -1) {
				currentMenu.addItem(-1, "Add to Contact List", (byte)1, null, -1);
			}
			if (master.getUsername() != null) {
				currentMenu.addItem(-1, "Invite User", (byte)1, null, -1);
				currentMenu.addItem(-1, "Block User", (byte)1, null, -1);
			}
			currentMenu.addItem(-1, "Send Photo", (byte)1, null, -1);
			currentMenu.addItem(-1, "Close Chat", (byte)1, null, -1);
		}
		master = null;
		display.setCurrent(this);
	}

	/**
	 * Mode per selected item type: groups (0) reopen the group menu, contacts (1) the main menu,
	 * chat-room items (3) the room menu; other types leave the mode as it is.
	 */
	private void returnToList() {
		// Back to the menu that fits the selected list item
		switch (contactList.getItem(contactList.getCursor()).getType()) {
			case 0:
				setMode(2);
				break;
			case 1:
				setMode(1);
				break;
			case 3:
				setMode(10);
				break;
			default:
				break;
		}
	}

	/**
	 * Single dispatcher for every soft key on the canvas, the text box and the camera form, and
	 * for the fire key through __keyPressed. It branches on the command object, then on
	 * activeDialog, on whether the text box is in front, on inputPurpose or on screen, so one
	 * command means different things in each state.
	 */
	public void commandAction(Command command, Displayable screenObject) {
		// When MultiME.previewCommandAction returns true, the command is not handled here.
		if (MultiME.previewCommandAction(this, command, screenObject)) {
			return;
		}

		if (command == blankCommand) {
			return;
		}
		// Opens the head of the received-file queue as a page: a fresh session on screen 48, then
		// a request for the file's field 5. The entry is removed before loading starts.
		if (command == okCommand) {
			// Open the received file
			loadStage = 0;
			chatSession = new ChatSession(this, connection);
			screen = 48;
			activeDialog = 0;
			connection.sendRequest((short)998, currentPendingFile().getString((short)5));
			removePendingFile();
			chatSession.startLoading();
			repaint();
		}
		else if (command == noCommand) {
			// Declining drops the head entry and closes the prompt; the next paint prompts again
			// if more files are queued.
			setMode(0);
			removePendingFile();
			repaint();
		}
		else if (command == captureCommand) {
			// Starts capture and brings the canvas back; paint draws the camera once its state is
			// 1.
			cameraCapture.state = 1;
			display.setCurrent(this);
			cameraCapture.start();
			repaint();
		}
		else if (command == closeCommand) {
			// Close goes back to the parent of each view. Screens 12, 18, 35 and 36 return to form
			// 11, the current mainForm, form 34 and form 30; screen 1 returns to the settings menu
			// over the list.
			switch (screen) {
				case 1:
					screen = 10;
					setMode(3);
					break;
				case 12:
					screen = 11;
					break;
				case 18:
					screen = mainForm.formId;
					break;
				case 35:
					screen = 34;
					break;
				case 36:
					screen = 30;
					break;
				case 44:
				case 46:
				case 48:
					// Closing a page cancels the pending request and finishes the session. If the
					// page was the announcement (purpose 14), the connect steps continue at stage
					// 3; otherwise the list or the chat comes back, depending on whether a chat
					// tab is open.
					connection.cancel();
					chatSession.finishLoading();
					if (inputPurpose == 14) {
						inputPurpose = 0;
						runConnectStep(3);
					}
					else if (chatView.getActiveIndex() == -1) {
						screen = 10;
					}
					else {
						screen = 6;
					}
					chatSession = null;
					break;
				case 45:
					// Camera close returns to an open page if there is one, else to the list or
					// chat, then releases the camera.
					if (chatSession != null) {
						screen = 48;
					}
					else if (chatView.getActiveIndex() == -1) {
						screen = 10;
					}
					else {
						screen = 6;
					}
					display.setCurrent(this);
					cameraCapture.release();
					cameraCapture = null;
					break;
				case 47:
					if (chatSession != null) {
						screen = 48;
					}
					else if (chatView.getActiveIndex() == -1) {
						screen = 10;
					}
					else {
						screen = 6;
					}
					fileUploader = null;
					break;
				default:
					break;
			}
			repaint();
		}
		else if (command == menuCommand) {
			// Menu on the chat screen opens the profile menu; on the list it opens the menu that
			// fits the selected item type and resets its selection.
			if (screen == 6) {
				showProfileMenu();
			}
			else if (screen == 10) {
				ContactEntry menuItem = contactList.getItem(contactList.getCursor());
				if (menuItem.getType() == 3) {
					setMode(10);
					chatRoomMenu.resetSelection();
				}
				else if (menuItem.getType() == 4) {
					setMode(39);
					mailMenu.resetSelection();
				}
				else if (menuItem.getType() == 0) {
					// A group with no children gets a disabled Expand, so Select does nothing on
					// it.
					if (menuItem.getChildCount() == 0) {
						groupMenu.setItem(0, -1, "Expand", (byte)2, null, -1);
					}
					else {
						groupMenu.setItem(0, -1, (menuItem.isCollapsed() ? "Expand" : "Collapse"), (byte)1, null, -1);
					}
					setMode(2);
					groupMenu.resetSelection();
				}
				else if (menuItem.getType() == 1) {
					// Entry 0 becomes Chat when the contact is available with a presence other
					// than 99. When mailUrl is known and chat is not possible, it becomes Send
					// Mail for a contact with a username, or a disabled Chat otherwise.
					boolean enableChat = menuItem.isAvailable() && menuItem.getPresence() != 99;
					if (mailUrl != null) {
						if (enableChat) {
							mainMenu.setItem(0, -1, "Chat", (byte)1, null, -1);
						}
						else if (menuItem.getMig33Name() != null) {
							mainMenu.setItem(0, -1, "Send Mail", (byte)1, null, -1);
						}
						else {
							mainMenu.setItem(0, -1, "Chat", (byte)2, null, -1);
						}
					}
					else {
						mainMenu.setItem(0, -1, "Chat", (enableChat ? (byte)1 : (byte)2), null, -1);
					}
					setMode(1);
					mainMenu.resetSelection();
				}
			}
			else if (screen == 48 || screen == 44 || screen == 46) {
				// Page menu: Continue only when the last paint reported one, then Close Window; it
				// returns to the current mode.
				currentMenu = new MenuScreen(this, 38, "Menu", getMode());
				if (canContinue) {
					currentMenu.addItem(-1, "Continue", (byte)0, null, -1);
				}
				currentMenu.addItem(-1, "Close Window", (byte)0, null, -1);
				setMode(38);
			}
			repaint();
		}
		else if (command == unblockCommand) {
			// Unblocks the user named by the selected entry of the blocked-users list.
			showInfoDialog("Blocked Users", getMode(), "Unblocking " + currentMenu.getLabel(currentMenu.getSelected()));
			connection.setBlocked(currentMenu.getLabel(currentMenu.getSelected()), false);
		}
		// Close active dialog or send back
		else if (command == backCommand) {
			// Back on an overlay mostly returns to the overlay or view it came from; several modes
			// also undo or advance a flow.
			if (activeDialog > 0) {
				switch (activeDialog) {
					case 1:
					case 2:
					case 10:
					case 29:
						setMode(0);
						break;
					case 3:
					case 9:
					case 25:
					case 27:
						returnToList();
						break;
					case 7:
						// A room list whose last value is not -1 and at most 3 is the first page,
						// so Back goes to the room menu; any other list is rebuilt as page 1.
						if (currentMenu.getValue(currentMenu.getItemCount() - 1) <= 3 &&
								currentMenu.getValue(currentMenu.getItemCount() - 1) != -1) {
							setMode(10);
							break;
						}
						showChatRooms();
						break;
					case 8:
						// Back from the group picker uses its return mode, with -1 meaning no
						// overlay.
						setMode(groupPicker.getReturnMode() == -1 ? 0 : groupPicker.getReturnMode());
						break;
					case 21:
						// An error whose return mode is -1 sends the user to the login form and
						// clears the list.
						if (errorDialog.getReturnMode() == -1) {
							screen = 15;
							contactList.reset();
							setMode(0);
							break;
						}
						setMode(errorDialog.getReturnMode());
						if (errorDialog.getReturnMode() == 7) {
							showChatRooms();
						}
						else if (errorDialog.getReturnMode() == 29) {
							showProfileMenu();
						}
						// The failed service's setting is turned off and the next is tried: imType
						// 85 becomes 86, setting 4 becomes 0 and connectNext runs. After the 87
						// attempt the list is shown.
						if (loginStage == 1) {
							// IM sign in failed, try the next one
							if (imType == 85) {
								imType = 86;
								writeSettingInt(4, 0);
								connectNext();
								break;
							}
							if (imType == 86) {
								imType = 87;
								writeSettingInt(5, 0);
								connectNext();
								break;
							}
							writeSettingInt(7, 0);
							screen = 10;
							setMode(0);
						}
						break;
					case 22:
						// A confirm opened from the account menu returns by rebuilding that menu.
						if (confirmDialog.getReturnMode() == 24) {
							showAccountMenu();
							break;
						}
						setMode(confirmDialog.getReturnMode());
						break;
					case 23:
						// Back on a progress box abandons the request: the connection is cancelled
						// and waiting stops.
						setMode(infoDialog.getReturnMode());
						connection.cancel();
						infoDialog.stopWaiting();
						break;
					case 24:
						// Back from an account menu opens the service chooser and sets loginStage
						// 2.
						loginStage = 2;
						currentMenu = new MenuScreen(this, 27, "IMs", 0);
						currentMenu.addItem(-1, "MSN", (byte)1, null, -1);
						currentMenu.addItem(-1, "Yahoo!", (byte)1, null, -1);
						currentMenu.addItem(-1, "AIM", (byte)1, null, -1);
						setMode(27);
						break;
					case 28:
						// When Send Photo was opened over a page, Back returns to the page;
						// otherwise it returns to the chat profile menu.
						if (chatSession != null) {
							screen = 48;
							setMode(0);
							break;
						}
						setMode(29);
						showProfileMenu();
						break;
					case 30:
					case 31:
					case 32:
					case 33:
					case 35:
						showProfileMenu();
						break;
					case 34:
						setMode(3);
						break;
					case 40:
						// Moving cameraTestStep past 8 and clearing cameraTesting stops
						// calibration after the current probe.
						cameraTestStep = 9;
						cameraTesting = false;
						setMode(3);
						break;
					default:
						// Every other overlay returns to its menu's return mode.
						setMode(getCurrentMenu().getReturnMode());
						break;
				}
			}
			else if (display.getCurrent() == inputBox) {
				// Back from the text box depends on its purpose. The SMS number box goes back to
				// the message with the saved text, the display-name box goes back to the number
				// box, and form edits return to their forms.
				switch (inputPurpose) {
					case 0:
					case 1:
						returnToList();
						break;
					case 2:
						inputPurpose = 1;
						showTextInput("SMS Message:", (smsText != null ? smsText : ""), 160, TextField.ANY);
						return;
					case 4:
						screen = 3;
						break;
					case 5:
						inputPurpose = 4;
						showTextInput("Mobile Number", "", 320, TextField.PHONENUMBER);
						return;
					case 6:
						screen = 17;
						break;
					case 10:
						setMode(2);
						break;
					case 13:
						screen = 41;
						break;
					case 15:
						screen = 40;
						break;
					case 38:
						showProfileMenu();
						break;
					default:
						break;
				}
				display.setCurrent(this);
			}
			else if (activeDialog != -1 && screen != 14 && screen != 42 && screen != 30) {
				switch (screen) {
					case 3:
					case 17:
					case 23:
						returnToList();
						screen = 10;
						break;
					case 4:
						if (chatView.getActiveIndex() == -1) {
							screen = 3;
							break;
						}
						screen = 6;
						break;
					case 9:
						if (chatView.getActiveIndex() != -1) {
							showProfileMenu();
							break;
						}
						returnToList();
						screen = 10;
						break;
					case 11:
					case 34:
						showChatRooms();
						break;
					case 13:
						screen = 42;
						break;
					case 22:
						// Cancelling an IM setup form during the connect steps (loginStage 0)
						// turns that service's setting off and re-runs step 3 to look for the next
						// one; from the account menu (loginStage 2) it returns there.
						if (loginStage == 0) {
							switch (imType) {
								case 85:
									writeSettingInt(4, 0);
									break;
								case 86:
									writeSettingInt(5, 0);
									break;
								case 87:
									writeSettingInt(7, 0);
									break;
								default:
									break;
							}
							runConnectStep(3);
							break;
						}
						if (loginStage == 2) {
							loginStage = 4;
							screen = 10;
							showAccountMenu();
						}
						break;
					case 40:
						screen = 41;
						break;
					case 44:
					case 48:
						// Back on a page in busy-select mode only leaves that mode.
						commandBusy = false;
						break;
					case 47:
						// Back on the uploader returns it to state 0 and drops the loaded image.
						fileUploader.state = 0;
						fileUploader.imageData = null;
						fileUploader.statusText = "Processing...";
						break;
					default:
						break;
				}
			}
			else {
				// Back on screens 14, 42 and 30, or with activeDialog -1, goes to the login form.
				screen = 15;
				setMode(0);
			}
			repaint();
		}
		else if (command == selectCommand) {
			// Select acts on the visible menu; when no menu is open or commandBusy is set, it
			// forwards to the page session instead.
			MenuScreen menu = getCurrentMenu();
			if (menu != null && !commandBusy) {
				if (!menu.isDisabled(menu.getSelected())) {
					String label = menu.getLabel(menu.getSelected());
					switch (activeDialog) {
						case 7:
							// Room list actions: -1 joins the named room, 1 lists more rooms, 2
							// opens room search, 3 the create form, and 4 and 5 move a page
							// forward or back, keeping any search filter.
							if (currentMenu.getValue(currentMenu.getSelected()) != -1) {
								if (currentMenu.getValue(currentMenu.getSelected()) == 1) {
									roomFilter = null;
									showInfoDialog("Chat Rooms", 0, "Retrieving...");
									connection.requestRooms(null, -1, null);
								}
								else if (currentMenu.getValue(currentMenu.getSelected()) == 2) {
									screen = 34;
									setMode(0);
								}
								else if (currentMenu.getValue(currentMenu.getSelected()) == 3) {
									roomFilter = null;
									screen = 11;
									setMode(0);
								}
								else if (currentMenu.getValue(currentMenu.getSelected()) == 4) {
									showInfoDialog("Chat Rooms", 0, "Retrieving...");
									connection.requestRooms(roomFilter != null ? roomFilter : null, ++roomPage, null);
								}
								else if (currentMenu.getValue(currentMenu.getSelected()) == 5) {
									showInfoDialog("Chat Rooms", 0, "Retrieving...");
									connection.requestRooms(roomFilter != null ? roomFilter : null, --roomPage, null);
								}
								repaint();
							}
							else {
								// Joining records the room with addFrame first, so it is in the
								// saved list sent with the next room request.
								addFrame(currentMenu.getLabel(currentMenu.getSelected()));
								showInfoDialog("Chat Rooms", 7, "Joining chat room...");
								connection.sendRequest((short)703, currentMenu.getLabel(currentMenu.getSelected()));
							}
							return;
						case 9: {
							int presence = 1;
							// Maps presence entries to the value sent: ids 10, 11, 12 and 14 send
							// 1, 4, 3 and 99.
							switch (currentMenu.getId(currentMenu.getSelected())) {
								case 10:
									presence = 1;
									break;
								case 11:
									presence = 4;
									break;
								case 12:
									presence = 3;
									break;
								case 14:
									presence = 99;
									break;
								default:
									break;
							}
							showInfoDialog("Presence", 0, "Changing Presence");
							connection.setPresence(presence);
							return;
						}
						case 25:
							// Opens the chat chosen in the Chat chooser with the source code for
							// that service: 1, 4, 6 or 5.
							if (currentMenu.getLabel(currentMenu.getSelected()).equals("mig33 chat")) {
								chatView.openChat(selectedContact, 1, 1);
							}
							else if (currentMenu.getLabel(currentMenu.getSelected()).equals("MSN chat")) {
								chatView.openChat(selectedContact, 4, 1);
							}
							else if (currentMenu.getLabel(currentMenu.getSelected()).equals("Yahoo! chat")) {
								chatView.openChat(selectedContact, 6, 1);
							}
							else if (currentMenu.getLabel(currentMenu.getSelected()).equals("AIM chat")) {
								chatView.openChat(selectedContact, 5, 1);
							}
							repaint();
							return;
						case 27:
							if (currentMenu.getLabel(currentMenu.getSelected()).equals("MSN")) {
								imType = 85;
							}
							else if (currentMenu.getLabel(currentMenu.getSelected()).equals("Yahoo!")) {
								imType = 86;
							}
							else if (currentMenu.getLabel(currentMenu.getSelected()).equals("AIM")) {
								imType = 87;
							}
							showAccountMenu();
							repaint();
							return;
						case 28:
							// From Camera shows the camera form; if CameraCapture's constructor
							// throws, an error dialog opens over the chat screen instead.
							if (currentMenu.getLabel(currentMenu.getSelected()).equals("From Camera")) {
								try {
									screen = 45;
									activeDialog = 0;
									cameraForm.deleteAll();
									cameraCapture = new CameraCapture(this);
									display.setCurrent(cameraForm);
								}
								catch (Exception e) {
									openDialog("Ooops. Unfortunately we detected that your mobile phone does not support taking pictures from the application. Please contact mig33 support to confirm. "
											+ e.getMessage(), inputPurpose, "Error", 0, 6, 21);
									repaint();
								}
							}
							else if (currentMenu.getLabel(currentMenu.getSelected()).equals("From Storage")) {
								screen = 47;
								activeDialog = 0;
								fileUploader = new PhotoUploader(this);
								fileUploader.selection = 0;
								fileUploader.start();
								repaint();
							}
							else if (currentMenu.getLabel(currentMenu.getSelected()).equals("From Scrapbook")) {
								// The photo page address is fetched first if unknown (info type
								// 6), otherwise opened as page 48.
								if (photoUrl == null) {
									showInfoDialog("Send Photo", getMode(), "Retrieving Info...");
									connection.requestInfo((byte)6, null);
								}
								else {
									startSession(photoUrl, null, 48);
									repaint();
								}
							}
							return;
						case 29:
							if (currentMenu.getLabel(currentMenu.getSelected()).equals("View User's Profile")) {
								RoomUser chat = chatView.getChat(chatView.getActiveIndex());
								// Profile lookup by chat type: rooms (3) send request 707 and
								// group chats (2) request 754 with the room name, both with
								// inputPurpose 40; a one-to-one chat requests the user's info
								// directly.
								if (chat.getType() == 3) {
									inputPurpose = 40;
									showInfoDialog("View User's Profile", getMode(), "List room users");
									connection.sendRequest((short)707, chat.getRoomName());
								}
								else if (chat.getType() == 2) {
									inputPurpose = 40;
									showInfoDialog("Group Chat", 0, "Retrieving Info...");
									connection.sendRequest((short)754, chat.getRoomName());
								}
								else if (chat.getUsername() != null) {
									showInfoDialog("View Profile", getMode(), "Retrieving Info...");
									connection.requestInfo((byte)2, chat.getUsername());
								}
								chat = null;
							}
							else if (currentMenu.getLabel(currentMenu.getSelected()).equals("Invite User")) {
								currentMenu = new MenuScreen(this, 32, "Invite User", 0);
								// Invite candidates are contacts with a username whose presence is
								// not 99, excluding the signed-in user; an empty list shows a
								// warning instead.
								synchronized (contactList) {
									int count = contactList.getCount();
									for (int c = 0; c < count; c++) {
										if (contactList.getItem(c).getType() == 1 &&
												contactList.getItem(c).getMig33Name() != null &&
												contactList.getItem(c).getMig33Presence() != 99 &&
												!contactList.getItem(c).getMig33Name().equals(ServerConnection2.credentials[0])) {
											currentMenu.addItem(-1, contactList.getItem(c).getMig33Name(), (byte)1, null, -1);
										}
									}
								}
								if (currentMenu.getItemCount() == 0) {
									openDialog("None of your contacts are online.", inputPurpose, "Warning", 29, screen, 21);
								}
								else {
									setMode(32);
								}
							}
							else if (currentMenu.getLabel(currentMenu.getSelected()).equals("Private Chat")) {
								// Private Chat and Kick User both send request 707 for the room
								// and differ only in inputPurpose, 41 or 39.
								inputPurpose = 41;
								showInfoDialog("Private Chat", 29, "Retrieving...");
								connection.sendRequest((short)707, chatView.getChat(chatView.getActiveIndex()).getRoomName());
							}
							else if (currentMenu.getLabel(currentMenu.getSelected()).equals("Kick User")) {
								inputPurpose = 39;
								showInfoDialog("Kick User", 29, "Retrieving...");
								connection.sendRequest((short)707, chatView.getChat(chatView.getActiveIndex()).getRoomName());
							}
							else if (currentMenu.getLabel(currentMenu.getSelected()).equals("Leave Room")) {
								showInfoDialog("Leave Room", 0, "Processing...");
								connection.sendRequest((short)704, chatView.getChat(chatView.getActiveIndex()).getRoomName());
							}
							else if (currentMenu.getLabel(currentMenu.getSelected()).equals("Add to Contact List")) {
								if (chatView.getChat(chatView.getActiveIndex()).getUsername() != null) {
									mainForm = new FormScreen("Add mig33 contact", 4, chatView.getChat(chatView.getActiveIndex()).getUsername());
									screen = 4;
									setMode(0);
								}
								else {
									inputPurpose = 42;
									showInfoDialog("Group Chat", 0, "Retrieving Info...");
									connection.sendRequest((short)754, chatView.getChat(chatView.getActiveIndex()).getRoomName());
								}
							}
							else if (currentMenu.getLabel(currentMenu.getSelected()).equals("Block User")) {
								// Blocking asks for confirmation first; its Continue (purpose 35)
								// sends the block.
								inputPurpose = 35;
								confirmDialog = new MenuScreen(this, 22, "Block User", getMode());
								confirmDialog.setMessage("Are you sure you would like to block "
										+ chatView.getChat(chatView.getActiveIndex()).getUsername() + " ?");
								setMode(22);
							}
							else if (currentMenu.getLabel(currentMenu.getSelected()).equals("Close Chat")) {
								// A group chat is left on the server with request 753; other chats
								// close locally.
								if (chatView.getChat(chatView.getActiveIndex()).getType() == 2) {
									showInfoDialog("Leave Room", 0, "Leaving group chat...");
									connection.sendRequest((short)753, chatView.getChat(chatView.getActiveIndex()).getRoomName());
								}
								else {
									chatView.closeActive();
									setMode(0);
								}
							}
							else if (currentMenu.getLabel(currentMenu.getSelected()).equals("Send Photo")) {
								// inputPurpose -1 marks the photo as going to the active chat.
								currentMenu = new MenuScreen(this, 28, "Send Photo", getMode());
								inputPurpose = -1;
								currentMenu.addItem(-1, "From Camera", (CameraSupport.hasCamera() ? (byte)1 : (byte)2), null, -1);
								currentMenu.addItem(-1, "From Storage", (CameraSupport.hasFileAccess() ? (byte)1 : (byte)2), null, -1);
								currentMenu.addItem(-1, "From Scrapbook", (byte)1, null, -1);
								setMode(28);
							}
							repaint();
							return;
						case 30:
							showInfoDialog("Kick User", 0, "Request Kick...");
							connection.kickUser(currentMenu.getLabel(currentMenu.getSelected()),
									chatView.getChat(chatView.getActiveIndex()).getRoomName());
							return;
						case 31:
							// Entry 0 asks for a username to chat with; any other entry opens a
							// chat with the named user.
							if (currentMenu.getSelected() == 0) {
								inputPurpose = 38;
								showTextInput("Enter Username", "", 320, TextField.ANY);
							}
							else {
								ContactEntry contact = new ContactEntry(currentMenu.getLabel(currentMenu.getSelected()), 1, 1, 0);
								contact.setField(57, currentMenu.getLabel(currentMenu.getSelected()));
								chatView.openChat(contact, 1, 1);
								setMode(0);
								repaint();
							}
							return;
						case 32:
							showInfoDialog("Invite User", getMode(), "Inviting user...");
							// Invite sends the chat's username only when the chat has no room
							// name.
							connection.inviteUser((chatView.getChat(chatView.getActiveIndex()).getRoomName() != null ?
									null : chatView.getChat(chatView.getActiveIndex()).getUsername()),
									currentMenu.getLabel(currentMenu.getSelected()),
									chatView.getChat(chatView.getActiveIndex()).getRoomName());
							return;
						case 33:
							showInfoDialog("View Profile", getMode(), "Retrieving Info...");
							connection.requestInfo((byte)2, currentMenu.getLabel(currentMenu.getSelected()));
							return;
						case 35:
							if (inputPurpose == 42) {
								mainForm = new FormScreen("Add mig33 contact", 4, currentMenu.getLabel(currentMenu.getSelected()));
								screen = 4;
								setMode(0);
							}
							repaint();
							return;
						case 36:
							// Stores the selected size index as setting 8 and returns to the
							// settings menu.
							writeSettingInt(8, currentMenu.getSelected());
							setMode(currentMenu.getReturnMode());
							repaint();
							return;
						case 38:
							// Close Chat and Close Window leave the page for the list and drop the
							// session; Continue re-enters commandAction as the continue command
							// with no overlay.
							if (!currentMenu.getLabel(currentMenu.getSelected()).equals("Close Chat") &&
									!currentMenu.getLabel(currentMenu.getSelected()).equals("Close Window")) {
								if (currentMenu.getLabel(currentMenu.getSelected()).equals("Continue")) {
									setMode(0);
									commandAction(continueCommand, this);
								}
							}
							else {
								screen = 10;
								setMode(0);
								chatSession = null;
							}
							repaint();
							return;
						default:
							// Fixed-menu entries are dispatched by label. Chat lists each service
							// the contact can be reached on; with more than one it opens the
							// chooser, with one it opens that chat at once.
							if (label.compareTo("Chat") == 0) {
								int chatType = 1;
								selectedContact = contactList.getItem(contactList.getCursor());
								currentMenu = new MenuScreen(this, 25, "Chat", getMode());
								if (selectedContact.getMig33Name() != null && selectedContact.getMig33Presence() != 99) {
									currentMenu.addItem(-1, "mig33 chat", (byte)1, null, -1);
								}
								if (msnChat && selectedContact.getMsnName() != null && selectedContact.getMsnPresence() != 99) {
									currentMenu.addItem(-1, "MSN chat", (byte)1, null, -1);
									chatType = 4;
								}
								if (yahooChat && selectedContact.getYahooName() != null && selectedContact.getYahooPresence() != 99) {
									currentMenu.addItem(-1, "Yahoo! chat", (byte)1, null, -1);
									chatType = 6;
								}
								if (aimChat && selectedContact.getAimName() != null && selectedContact.getAimPresence() != 99) {
									currentMenu.addItem(-1, "AIM chat", (byte)1, null, -1);
									chatType = 5;
								}
								// With one entry, chatType already names it (1 unless a later
								// service was added); with no entries, a chat of type 1 is opened.
								if (currentMenu.getItemCount() > 1) {
									setMode(25);
								}
								else {
									chatView.openChat(selectedContact, chatType, 1);
								}
								repaint();
							}
							else if (label.compareTo("Send Mail") == 0) {
								selectedContact = contactList.getItem(contactList.getCursor());
								inputPurpose = 8;
								// Send Mail opens a message box (purpose 8) for the selected
								// contact.
								showTextInput("Write Message:", null, 320, TextField.ANY);
								activeDialog = 0;
							}
							else if (label.compareTo("View Profile") == 0) {
								String username = contactList.getItem(contactList.getCursor()).getMig33Name();
								if (username != null) {
									showInfoDialog("View Profile", getMode(), "Retrieving Info...");
									connection.requestInfo((byte)2, username);
								}
							}
							else if (label.compareTo("View Details") == 0) {
								selectedContact = contactList.getItem(contactList.getCursor());
								mainForm = new FormScreen("Contact Details", 9, null);
								// Fills the details form by matching field labels to the contact's
								// values; only text fields (type 0) are touched.
								for (int f = 0; f < mainForm.getFieldCount(); f++) {
									if (mainForm.getFieldType(f) == 0) {
										if (mainForm.getLabel(f).compareTo("Display Name") == 0) {
											mainForm.setValue(f, selectedContact.getDisplayName());
										}
										else if (mainForm.getLabel(f).compareTo("mig33 Username") == 0 &&
												selectedContact.getMig33Name() != null) {
											mainForm.setValue(f, selectedContact.getMig33Name());
										}
										else if (mainForm.getLabel(f).compareTo("Mobile Number") == 0) {
											mainForm.setValue(f, selectedContact.getMobile());
										}
										else if (mainForm.getLabel(f).compareTo("MSN Username") == 0) {
											mainForm.setValue(f, selectedContact.getMsnName());
										}
										else if (mainForm.getLabel(f).compareTo("Yahoo! ID") == 0) {
											mainForm.setValue(f, selectedContact.getYahooName());
										}
										else if (mainForm.getLabel(f).compareTo("AIM Username") == 0) {
											mainForm.setValue(f, selectedContact.getAimName());
										}
									}
								}
								screen = 9;
								setMode(0);
								repaint();
							}
							else if (label.compareTo("Sign In") == 0) {
								showInfoDialog("Connect", getMode(), "Connecting to " + getProtocolName());
								// Sign-in and sign-out send commands 206 and 302, with service
								// code 2, 4 or 3 for imType 85, 86 or 87.
								connection.sendImCommand((short)206, (imType == 85 ? 2 : (imType == 86 ? 4 : 3)), 1, showOfflineContacts);
							}
							else if (label.compareTo("Sign Out") == 0) {
								showInfoDialog("Disconnect", getMode(), "Disconnecting from " + getProtocolName());
								connection.sendImCommand((short)302, (imType == 85 ? 2 : (imType == 86 ? 4 : 3)), -1, false);
							}
							else if (label.compareTo("Add/Edit IM") == 0) {
								loginStage = 2;
								// Add/Edit needs the profile: without it the details are requested
								// first (905); with it the setup form is prefilled from fields
								// 15/16, 18/19 or 21/22.
								if (profile == null) {
									showInfoDialog("IM Details", getMode(), "Retrieving Info...");
									connection.request((short)905);
								}
								else {
									if (imType == 85) {
										mainForm = new FormScreen("MSN Setup", 22, "MSN");
										mainForm.setValues(profile.getString((short)15) != null ? profile.getString((short)15) : "",
												profile.getString((short)16) != null ? profile.getString((short)16) : "");
									}
									else if (imType == 86) {
										mainForm = new FormScreen("Yahoo! Setup", 22, "Yahoo!");
										mainForm.setValues(profile.getString((short)18) != null ? profile.getString((short)18) : "",
												profile.getString((short)19) != null ? profile.getString((short)19) : "");
									}
									else if (imType == 87) {
										mainForm = new FormScreen("AIM Setup", 22, "AIM");
										mainForm.setValues(profile.getString((short)21) != null ? profile.getString((short)21) : "",
												profile.getString((short)22) != null ? profile.getString((short)22) : "");
									}
									screen = 22;
									setMode(0);
									repaint();
								}
							}
							else if (label.compareTo("Open Chat Rooms") == 0) {
								roomFilter = null;
								chatRooms.removeAllElements();
								showInfoDialog("Chat Rooms", 0, "Retrieving...");
								// Opening rooms clears the cached list and sends the saved room
								// names from readFrameList with the request.
								connection.requestRooms(null, -1, readFrameList());
							}
							else if (label.compareTo("Open Mail") == 0) {
								startSession(mailUrl, null, 48);
								repaint();
							}
							else if (label.compareTo("Expand") == 0) {
								// Both toggles lock the list while its collapse state changes;
								// Collapse also refreshes the visible rows.
								synchronized (contactList) {
									contactList.setCollapsed(false, contactList.getCursor());
								}
								setMode(0);
								repaint();
							}
							else if (label.compareTo("Collapse") == 0) {
								synchronized (contactList) {
									contactList.setCollapsed(true, contactList.getCursor());
									contactList.updateView(true);
								}
								setMode(0);
								repaint();
							}
							else if (label.compareTo("Delete Contact") == 0) {
								inputPurpose = 21;
								selectedContact = contactList.getItem(contactList.getCursor());
								confirmDialog = new MenuScreen(this, 22, "Delete Contact", getMode());
								confirmDialog.setMessage("You are about to delete \"" + selectedContact.getDisplayName()
										+ "\" from your contact list."
										+ (selectedContact.getMsnName() == null && selectedContact.getYahooName() == null
												&& selectedContact.getAimName() == null ? ""
												: "This will also delete this contact from your desktop IM."));
								setMode(22);
								repaint();
							}
							else if (label.compareTo("Delete Group") == 0) {
								selectedGroup = contactList.getItem(contactList.getCursor());
								// A group can be deleted only when it has no children and is not
								// the last group.
								if (selectedGroup.getChildCount() == 0) {
									if (contactList.getGroupItems().size() > 1) {
										inputPurpose = 22;
										confirmDialog = new MenuScreen(this, 22, "Delete Group", getMode());
										confirmDialog.setMessage("You are about to delete the group \"" + selectedGroup.getGroupName()
												+ "\" from your contact list.");
										setMode(22);
									}
									else {
										openDialog("You must have at least one group.", inputPurpose, "Warning", 2, screen, 21);
									}
								}
								else {
									openDialog("Group must be empty and must not contain hidden contacts.", inputPurpose, "Warning", 2,
											screen, 21);
								}
								repaint();
							}
							else if (label.compareTo("Exit") == 0) {
								showInfoDialog("Logout", 0, "Logging Out...");
								connection.request((short)300);
							}
							else if (label.compareTo("About mig33") == 0) {
								screen = 1;
								setMode(0);
								repaint();
							}
							else if (label.compareTo("Make Call") == 0) {
								// Make Call prefills the destination with the selected contact's
								// mobile and the origin with ownNumber; when a destination was
								// filled, the cursor skips ahead from the origin field.
								if (accountActivated) {
									boolean hasDestination = false;
									screen = 17;
									setMode(0);
									mainForm = new FormScreen("Make Call", 17, null);
									ContactEntry item = contactList.getItem(contactList.getCursor());
									for (int f = 0; f < mainForm.getFieldCount(); f++) {
										if (mainForm.getFieldType(f) == 0) {
											if (mainForm.getLabel(f) != null && mainForm.getLabel(f).equals("Destination Number")) {
												if (item.getType() == 1 && item.getMobile() != null) {
													mainForm.setValue(f, item.getMobile());
													hasDestination = true;
												}
											}
											else if (mainForm.getLabel(f) != null && mainForm.getLabel(f).equals("Origin Number")) {
												mainForm.setValue(f, ownNumber);
												if (hasDestination) {
													// Move the cursor to the next button
													for (; mainForm.getFieldType(f) != 5; f++) {
													}
													mainForm.setCursor(f);
												}
											}
										}
									}
								}
								else {
									// Without activation, the confirm leads to the activation form
									// (purpose 23), and activationPending makes finishing it
									// return to the list.
									activationPending = true;
									confirmDialog = new MenuScreen(this, 22, "Info", getMode());
									confirmDialog.setMessage("You need to activate your account first.");
									setMode(22);
									inputPurpose = 23;
								}
								repaint();
							}
							else if (label.compareTo("Add Contact") == 0) {
								screen = 3;
								setMode(0);
								repaint();
							}
							else if (label.compareTo("Invite Friend") == 0) {
								screen = 23;
								setMode(0);
								repaint();
							}
							else if (label.compareTo("My Scrapbook") == 0) {
								if (scrapbookUrl == null) {
									showInfoDialog("My Scrapbook", getMode(), "Retrieving Info...");
									connection.requestInfo((byte)1, null);
								}
								else {
									startSession(scrapbookUrl, null, 48);
									repaint();
								}
							}
							else if (label.compareTo("mig33 Community") == 0) {
								if (communityUrl == null) {
									showInfoDialog("mig33 Community", getMode(), "Retrieving Info...");
									connection.requestInfo((byte)5, null);
								}
								else {
									startSession(communityUrl, null, 48);
									repaint();
								}
							}
							else if (label.compareTo("Send SMS") == 0) {
								if (accountActivated) {
									inputPurpose = 1;
									selectedContact = null;
									selectedGroup = null;
									// The SMS target is the selected item only if it is a contact;
									// the number box is prefilled from it later.
									if (contactList.getItem(contactList.getCursor()).getType() == 1) {
										selectedContact = contactList.getItem(contactList.getCursor());
									}
									setMode(0);
									showTextInput("SMS Message:", "", 160, TextField.ANY);
								}
								else {
									activationPending = true;
									inputPurpose = 23;
									confirmDialog = new MenuScreen(this, 22, "Info", getMode());
									confirmDialog.setMessage("You need to activate your account first.");
									setMode(22);
									repaint();
								}
							}
							else if (label.compareTo("Settings") == 0) {
								setMode(3);
								settingsMenu.resetSelection();
								// Entry 3 shows the connection type in use now.
								settingsMenu.setItem(3, -1, "Current Conn.", (byte)2,
										MainMidlet.selected == MainMidlet.connectionHttp ? "HTTP" : "TCP", -1);
								repaint();
							}
							else if (label.compareTo("Move to Group") == 0) {
								selectedContact = contactList.getItem(contactList.getCursor());
								showGroupPicker("Add to Group", getMode());
								setMode(8);
								repaint();
							}
							else if (label.compareTo("Set Presence") == 0) {
								currentMenu = new MenuScreen(this, 9, "Presence", 0);
								currentMenu.addItem(10, "Online", (byte)1, null, -1);
								currentMenu.addItem(11, "Away", (byte)1, null, -1);
								currentMenu.addItem(12, "Busy", (byte)1, null, -1);
								currentMenu.addItem(14, "Appear Offline", (byte)1, null, -1);
								setMode(9);
								repaint();
							}
							else if (label.compareTo("Other IM") == 0) {
								currentMenu = new MenuScreen(this, 27, "IMs", 0);
								currentMenu.addItem(-1, "MSN", (byte)1, null, -1);
								currentMenu.addItem(-1, "Yahoo!", (byte)1, null, -1);
								currentMenu.addItem(-1, "AIM", (byte)1, null, -1);
								setMode(27);
								repaint();
							}
							else if (label.compareTo("Save Password") == 0) {
								// Toggles setting 1 and redraws entry 0 from the stored value.
								writeSettingInt(1, readSettingInt(1) == 1 ? 0 : 1);
								settingsMenu.setItem(0, -1, "Save Password", (byte)1, (readSettingInt(1) == 1 ? "ON" : "OFF"), -1);
								setMode(3);
								repaint();
							}
							else if (label.compareTo("Sound") == 0) {
								writeSettingInt(2, readSettingInt(2) == 1 ? 0 : 1);
								settingsMenu.setItem(1, -1, "Sound", (byte)1, (readSettingInt(2) == 1 ? "ON" : "OFF"), -1);
								setMode(3);
								repaint();
							}
							else if (label.compareTo("My Account") == 0) {
								if (accountUrl == null) {
									showInfoDialog("My Account", getMode(), "Retrieving Info...");
									connection.requestInfo((byte)4, null);
								}
								else {
									startSession(accountUrl, null, 48);
									repaint();
								}
							}
							else if (label.compareTo("My Profile") == 0) {
								if (profileUrl == null) {
									showInfoDialog("My Profile", getMode(), "Retrieving Info...");
									connection.requestInfo((byte)3, null);
								}
								else {
									startSession(profileUrl, null, 48);
									repaint();
								}
							}
							else if (label.compareTo("Remove IM") == 0) {
								inputPurpose = 30;
								confirmDialog = new MenuScreen(this, 22, "Remove IM", 24);
								confirmDialog.setMessage("Removing " + getProtocolName() + " IM will remove all "
										+ getProtocolName()
										+ " contacts as well as your login details for that messenger.");
								setMode(22);
								repaint();
							}
							else if (label.compareTo("Blocked Users") == 0) {
								showInfoDialog("Blocked Users", getMode(), "Retrieving...");
								connection.requestBlockedUsers();
							}
							else if (label.compareTo("Camera Settings") == 0 || label.compareTo("Camera Retest") == 0) {
								if (label.compareTo("Camera Retest") == 0) {
									writeSettingInt(9, 0);
								}
								cameraTestStep = 1;
								// Calibration runs once per device: setting 9 stays 0 until all
								// eight sizes are probed, and Camera Retest clears it first. The
								// worker is notified so it starts probing.
								if (readSettingInt(9) == 0) {
									// Calibration runs in run()
									cameraTesting = true;
									currentMenu = new MenuScreen(this, 40, "Camera Settings", 3);
									currentMenu.setMessage("Please wait.. " + (cameraTestStep * 10) + "%");
									setMode(40);
									synchronized (this) {
										try {
											notify();
										}
										catch (Exception e) {
										}
									}
								}
								else {
									showCameraSettings();
									repaint();
								}
							}
							else if (label.compareTo("Add Group") == 0 || label.compareTo("Rename Group") == 0) {
								// Add Group uses purpose 0 and Rename Group purpose 10 with the
								// selected group; both ask for a name in the text box.
								if (label.compareTo("Add Group") == 0) {
									inputPurpose = 0;
								}
								else if (label.compareTo("Rename Group") == 0) {
									inputPurpose = 10;
									selectedGroup = contactList.getItem(contactList.getCursor());
								}
								setMode(0);
								showTextInput(label.equals("Add Group") ? "Group Name" : "New Group Name", "", 320, TextField.ANY);
							}
							break;
					}
				}
			}
			else {
				// Busy-select mode or no overlay: the page handles the selection and busy-select
				// mode ends.
				chatSession.select();
				commandBusy = false;
				repaint();
			}
		}
		else if (command == writeCommand) {
			// Write opens a fresh message box with Send and Back; its Send comes back as purpose
			// 7.
			inputPurpose = 7;
			setMode(0);
			inputBox = new TextBox("", "", 320, TextField.ANY);
			inputBox.addCommand(sendCommand);
			inputBox.addCommand(backCommand);
			inputBox.setCommandListener(this);
			inputBox.setTitle("Write Message:");
			display.setCurrent(inputBox);
			currentCommand = sendCommand;
		}
		// Continue or Store Input Values
		else if (command == continueCommand || command == sendCommand) {
			// Continue on an overlay acts on inputPurpose, which records what opened the dialog.
			if (activeDialog > 0) {
				switch (inputPurpose) {
					case 12:
					case 16:
					case 44:
						setMode(0);
						if (inputPurpose == 12) {
							screen = 15;
						}
						break;
					case 14:
						announcement = null;
						setMode(0);
						inputPurpose = 0;
						runConnectStep(3);
						break;
					case 15:
						// The resend request needs non-empty text and returns without repainting.
						if (inputBox.getString() != null && inputBox.getString().length() > 0) {
							trimTrailingNull();
							showInfoDialog("Resend Code", 0, "Requesting Authentication Code...");
							connection.sendRequest((short)205, inputBox.getString());
						}
						return;
					case 18:
						// Finishing activation resumes the connect steps, unless activation was
						// forced by a blocked call or SMS, in which case the list returns.
						if (!activationPending) {
							runConnectStep(1);
							break;
						}
						activationPending = false;
						screen = 10;
						setMode(0);
						break;
					case 19:
						setMode(3);
						break;
					case 20:
						runConnectStep(1);
						break;
					case 21:
						showInfoDialog("Delete Contact", 0, "Processing...");
						// Delete requests (406 for a contact, 409 for a group) return at once,
						// leaving the progress box up.
						connection.sendRequest((short)406, selectedContact.getContactId());
						return;
					case 22:
						showInfoDialog("Delete Group", 0, "Processing...");
						connection.sendRequest((short)409, selectedGroup.getGroupId());
						return;
					case 23:
						screen = 41;
						setMode(0);
						break;
					case 29:
						showInfoDialog("Make Call", 0, "Request Call Back...");
						connection.requestCall(smsText, callTarget, 0);
						break;
					case 30:
						loginStage = 3;
						// Removing a service sends its two credential fields as empty strings
						// through saveImDetails.
						if (profile == null) {
							profile = new UserProfile((short)906);
						}
						if (imType == 85) {
							showInfoDialog("Remove IM", getMode(), "Remove MSN...");
							profile.add(new ProfileField((short)15, ""));
							profile.add(new ProfileField((short)16, ""));
						}
						else if (imType == 86) {
							showInfoDialog("Remove IM", getMode(), "Remove YAHOO...");
							profile.add(new ProfileField((short)18, ""));
							profile.add(new ProfileField((short)19, ""));
						}
						else if (imType == 87) {
							showInfoDialog("Remove IM", getMode(), "Remove AIM...");
							profile.add(new ProfileField((short)21, ""));
							profile.add(new ProfileField((short)22, ""));
						}
						connection.saveImDetails();
						break;
					case 35:
						showInfoDialog("Block User", 29, "Processing...");
						connection.setBlocked(chatView.getChat(chatView.getActiveIndex()).getUsername(), true);
						break;
					case 38:
						if (inputBox.getString() != null && inputBox.getString().length() > 0) {
							// A typed username is lowercased before the chat is opened.
							ContactEntry contact = new ContactEntry(inputBox.getString().toLowerCase(), 1, 1, 0);
							contact.setField(57, inputBox.getString().toLowerCase());
							chatView.openChat(contact, 1, 1);
							display.setCurrent(this);
						}
						break;
					case 43:
						setMode(noticeDialog.getReturnMode());
						break;
					case 46:
						setMode(0);
						// Purpose 46 closes the overlay and re-runs continue, which then takes the
						// screen branch below.
						commandAction(continueCommand, this);
						break;
					default:
						break;
				}
				repaint();
			}
			// Inside input allocation, advance after save
			else if (display.getCurrent() == inputBox) {
				// Text box results by purpose; purposes that send a request return early, with the
				// progress box in front.
				switch (inputPurpose) {
					case 0:
					case 8:
					case 10:
						// Empty text leaves the box open; otherwise the group is added or renamed,
						// or mail is sent to the selected contact.
						if (inputBox.getString() != null && inputBox.getString().length() > 0) {
							if (inputPurpose == 0) {
								showInfoDialog("Add Group", 0, "Processing...");
								connection.addGroup(inputBox.getString());
							}
							else if (inputPurpose == 10) {
								showInfoDialog("Update", 0, "Processing...");
								connection.renameGroup(inputBox.getString(), selectedGroup.getGroupId());
							}
							else if (inputPurpose == 8) {
								showInfoDialog("Send Mail", 0, "Processing...");
								connection.sendMessage((short)9, selectedContact.getMig33Name(), selectedContact.getContactId(),
										inputBox.getString(), null, (short)1);
							}
						}
						return;
					case 1:
						// SMS takes two steps: the message is kept in smsText and a number box
						// follows, prefilled with the selected contact's mobile.
						smsText = inputBox.getString();
						inputPurpose = 2;
						showTextInput("Mobile Number",
								(selectedContact != null && selectedContact.getMobile() != null ? selectedContact.getMobile() : ""),
								320, TextField.PHONENUMBER);
						return;
					case 2:
						if (inputBox.getString() != null && inputBox.getString().length() > 0) {
							trimTrailingNull();
							showInfoDialog("SMS", 0, "Sending SMS...");
							connection.sendMessage((short)2, inputBox.getString(), -1, smsText, null, (short)1);
						}
						return;
					case 4:
						// Adding by mobile number: the number is kept in smsText, then the display
						// name is asked for.
						if (inputBox.getString().length() > 0) {
							trimTrailingNull();
							smsText = inputBox.getString();
							inputPurpose = 5;
							showTextInput("Display Name", "", 320, TextField.ANY);
						}
						return;
					case 5:
						// With more than one group the picker opens, and finishCommand completes
						// the add using the text box still held in inputBox; with one group the
						// contact goes to group getValue(0) now.
						if (showGroupPicker("Add to Group", getMode()) > 1) {
							setMode(8);
							break;
						}
						showInfoDialog("Add Contact", 0, "Processing...");
						connection.addContact(inputBox.getString(), smsText, null, null, null, null, groupPicker.getValue(0), false);
						return;
					case 6:
					case 9:
					case 11:
					case 15:
					case 24:
					case 25:
					case 27:
						// Form edits: a box titled Username is lowercased, and anything else has a
						// trailing NUL trimmed first.
						if (inputBox.getTitle().equals("Username")) {
							mainForm.setValue(mainForm.getCursor(), inputBox.getString().toLowerCase());
							break;
						}
						trimTrailingNull();
						mainForm.setValue(mainForm.getCursor(), inputBox.getString());
						break;
					case 7: {
						// An empty message after trimming leaves the box open. Otherwise it is
						// echoed into the chat and then routed: rooms by name, known contacts by
						// the screen name for their source (1, 4, 5 or 6), and others by username.
						String message = inputBox.getString().trim();
						if (message.length() > 0) {
							synchronized (chatView) {
								RoomUser room = chatView.getChat(chatView.getActiveIndex());
								room.addMessage(0, ServerConnection2.credentials[0], message);
								if (room.getRoomName() != null) {
									connection.sendRoomMessage((short)room.getSource(),
											room.getRoomName(), message, room.getType(), null, (short)1);
								}
								else if (room.getContactId() != -1) {
									String screenName = null;
									switch (room.getSource()) {
										case 1:
											screenName = room.getUsername();
											break;
										case 4:
											screenName = room.getMsnName();
											break;
										case 5:
											screenName = room.getAimName();
											break;
										case 6:
											screenName = room.getYahooName();
											break;
										default:
											break;
									}
									connection.sendMessage((short)room.getSource(),
											screenName,
											room.getContactId(), message, null, (short)1);
								}
								else if (room.getUsername() != null) {
									connection.sendMessage((short)room.getSource(),
											room.getUsername(), -1, message, null, (short)1);
								}
							}
							screen = 6;
							break;
						}
						return;
					}
					case 13:
						if (inputBox.getString() != null && inputBox.getString().length() > 0) {
							showInfoDialog("Activate Account", 0, "Processing...");
							connection.sendRequest((short)204, inputBox.getString());
						}
						break;
					case 31:
						if (inputBox.getString() != null && inputBox.getString().length() > 0) {
							if (mainForm.getLabel(mainForm.getCursor()).equals("MSN")) {
								showInfoDialog("Add Contact", 0, "Processing...");
								connection.addContact(null, null, null, null, inputBox.getString().trim(), null, -1, false);
							}
							else if (mainForm.getLabel(mainForm.getCursor()).equals("Yahoo!")) {
								showInfoDialog("Add Contact", 0, "Processing...");
								connection.addContact(null, null, null, null, null, inputBox.getString().trim(), -1, false);
							}
							else if (mainForm.getLabel(mainForm.getCursor()).equals("AIM")) {
								showInfoDialog("Add Contact", 0, "Processing...");
								connection.addContact(null, null, null, inputBox.getString().trim(), null, null, -1, false);
							}
						}
						return;
					case 47:
						if (inputBox.getString() != null && inputBox.getString().length() > 0) {
							// A non-empty entry is handed to the page session; an empty one leaves
							// the box open.
							chatSession.submitInput(inputBox.getString());
							break;
						}
						return;
					case 50:
						// Generic edits store text as typed, except the two username labels, which
						// are lowercased.
						if (!mainForm.getLabel(mainForm.getCursor()).equals("mig33 Username") &&
								!mainForm.getLabel(mainForm.getCursor()).equals("Recipient username")) {
							mainForm.setValue(mainForm.getCursor(), inputBox.getString());
							break;
						}
						mainForm.setValue(mainForm.getCursor(), inputBox.getString().toLowerCase());
						break;
					default:
						break;
				}
				display.setCurrent(this);
				repaint();
			}
			// Advance from Main & Options Screens
			else {
				// Continue on a form acts on the field under the cursor: help, navigation buttons,
				// text boxes for special fields, or submitting the form.
				switch (screen) {
					case 3:
					case 4:
					case 9:
					case 11:
					case 13:
					case 14:
					case 15:
					case 17:
					case 22:
					case 23:
					case 30:
					case 34:
					case 40:
					case 41:
						// A fresh error dialog collects the first validation message.
						errorDialog = new MenuScreen(this, 21, "Error", 0);
						// Help requests use topic 4, 5, 2 or 1 for forms 17, 30, 11 and 34.
						if (mainForm.getLabel(mainForm.getCursor()).compareTo("Help?") == 0) {
							if (screen == 17) {
								showInfoDialog("Make Call", 0, "Retrieving help...");
								connection.requestHelp(4);
							}
							else if (screen == 30) {
								showInfoDialog("Registration", 0, "Retrieving help...");
								connection.requestHelp(5);
							}
							else if (screen == 11) {
								showInfoDialog("Create Room", 0, "Retrieving help...");
								connection.requestHelp(2);
							}
							else if (screen == 34) {
								showInfoDialog("Search Room", 0, "Retrieving help...");
								connection.requestHelp(1);
							}
						}
						else if (mainForm.getLabel(mainForm.getCursor()).equals("mig33")) {
							screen = 4;
						}
						else {
							// Special fields open a text box with their own purpose and return;
							// Mobile Number does so only when it is a type 5 button.
							if (mainForm.getLabel(mainForm.getCursor()).equals("Mobile Number") &&
									mainForm.getFieldType(mainForm.getCursor()) == 5) {
								inputPurpose = 4;
								showTextInput("Mobile Number", "", 320, TextField.PHONENUMBER);
								return;
							}
							if (mainForm.getLabel(mainForm.getCursor()).equals("MSN")) {
								inputPurpose = 31;
								showTextInput("MSN Username", "", 320, TextField.ANY);
								return;
							}
							if (mainForm.getLabel(mainForm.getCursor()).equals("AIM")) {
								inputPurpose = 31;
								showTextInput("AIM Username", "", 320, TextField.ANY);
								return;
							}
							if (mainForm.getLabel(mainForm.getCursor()).equals("Yahoo!") && screen == 3) {
								inputPurpose = 31;
								showTextInput("Yahoo! ID", "", 320, TextField.ANY);
								return;
							}
							if (mainForm.getLabel(mainForm.getCursor()).equals("Connection Type")) {
								useConnectionType = true;
								screen = 42;
								repaint();
								return;
							}
							if (mainForm.getLabel(mainForm.getCursor()).equals("Enter Code")) {
								inputPurpose = 13;
								showTextInput("Enter Code", "", 320, TextField.NUMERIC);
								return;
							}
							if (mainForm.getLabel(mainForm.getCursor()).equals("Resend Code")) {
								screen = 40;
							}
							else if (mainForm.getLabel(mainForm.getCursor()).equals("Remind me later")) {
								// Remind me later resumes the connect steps at stage 2, unless
								// activation was forced, in which case it returns to the list.
								if (!activationPending) {
									runConnectStep(2);
								}
								else {
									activationPending = false;
									screen = 10;
								}
							}
							else if (mainForm.getLabel(mainForm.getCursor()).equals("Forgot Details")) {
								screen = 14;
							}
							else if (!mainForm.getLabel(mainForm.getCursor()).equals("Register")) {
								// Collect and check the form fields
								boolean success = true;
								boolean shareInfo = false;
								String username = null, password = null, mobile = null, destination = null, origin = null;
								String roomname = null, ownname = null, displayName = null;
								String msn = null, aim = null, yahoo = null;
								String server = null, port = null;

								// Validation walks every field in order; the first required field
								// left empty sets the message and stops the loop. Checkbox
								// settings are written as they are reached, so boxes before a
								// missing field are saved even when the form is rejected. A login
								// with an empty password, for example, sets "Password is
								// required." and opens the error dialog.
								for (int f = 0; f < mainForm.getFieldCount(); f++) {
									String title = mainForm.getLabel(f);
									String value = mainForm.getValue(f);
									// A field counts as present only when its value is non-null
									// and non-empty.
									boolean present = (value != null && value.length() > 0);
									if (mainForm.getFieldType(f) == 0) {
										if (title.equals("Username") || title.equals("Recipient username")) {
											if (!present) {
												success = false;
												errorDialog.updateMessage(title + " is required.");
												break;
											}
											username = mainForm.getValue(f);
											// On the login form the username is also kept as
											// ownname, the name login() is called with.
											if (screen == 15) {
												ownname = value;
											}
										}
										else if (title.equals("Display Name") || title.equals("Your name")) {
											if (!present) {
												success = false;
												errorDialog.updateMessage(title + " is required.");
												break;
											}
											displayName = value;
										}
										else if (title.equals("mig33 Username")) {
											if (present) {
												ownname = value;
											}
											else if (screen != 9) {
												success = false;
												errorDialog.updateMessage(title + " is required.");
												break;
											}
										}
										else if (title.equals("MSN Username")) {
											if (present) {
												msn = value;
											}
										}
										else if (title.equals("AIM Username")) {
											if (present) {
												aim = value;
											}
										}
										else if (title.equals("Yahoo! ID")) {
											if (present) {
												yahoo = value;
											}
										}
										else if (title.equals("Password")) {
											if (!present) {
												success = false;
												errorDialog.updateMessage(title + " is required.");
												break;
											}
											password = value;
										}
										else if (title.equals("Mobile Number")) {
											if (present) {
												mobile = value;
											}
											else if (screen != 9) {
												success = false;
												errorDialog.updateMessage(title + " is required.");
												break;
											}
										}
										else if (title.equals("Destination Number")) {
											if (!present) {
												success = false;
												errorDialog.updateMessage(title + " is required.");
												break;
											}
											destination = value;
										}
										else if (title.equals("Origin Number")) {
											if (!present) {
												success = false;
												errorDialog.updateMessage(title + " is required.");
												break;
											}
											origin = value;
										}
										else if (title.equals("Room Name") || title.equals("New room name")) {
											if (!present) {
												success = false;
												errorDialog.updateMessage(title + " is required.");
												break;
											}
											roomname = value;
										}
										else if (title.equals("Server")) {
											if (!present) {
												success = false;
												errorDialog.updateMessage(title + " is required.");
												break;
											}
											server = value;
										}
										else if (title.equals("Port")) {
											if (!present) {
												success = false;
												errorDialog.updateMessage(title + " is required.");
												break;
											}
											port = value;
										}
									}
									else if (mainForm.getFieldType(f) == 1) {
										if (title.equals("Password")) {
											if (!present) {
												success = false;
												errorDialog.updateMessage(title + " is required.");
												break;
											}
											password = value;
											if (screen == 15) {
												password = value.toString();
											}
										}
									}
									else if (mainForm.getFieldType(f) == 6) {
										// TC must be checked; Share Mobile is read and Save
										// Password stored directly. Any other checkbox maps its
										// label to setting 4, 5 or 7, defaulting to 6, and the
										// Show offline contacts box also updates
										// showOfflineContacts.
										if (mainForm.getValue(f).equals("TC")) {
											if (!mainForm.isChecked(f)) {
												success = false;
												errorDialog.updateMessage("You must agree to the terms and conditions.");
												break;
											}
										}
										else if (mainForm.getValue(f).equals("Share Mobile")) {
											shareInfo = mainForm.isChecked(f);
										}
										else if (mainForm.getValue(f).equals("Save Password")) {
											writeSettingInt(1, (mainForm.isChecked(f) ? 1 : 0));
											settingsMenu.setItem(0, -1, "Save Password", (byte)1, (readSettingInt(1) == 1 ? "ON" : "OFF"), -1);
										}
										else {
											int settingId;
											if (mainForm.getLabel(f).equals("MSN")) {
												settingId = 4;
											}
											else if (mainForm.getLabel(f).equals("Yahoo!")) {
												settingId = 5;
											}
											else if (mainForm.getLabel(f).equals("AIM")) {
												settingId = 7;
											}
											else {
												settingId = 6;
											}
											writeSettingInt(settingId, (mainForm.isChecked(f) ? 1 : 0));
											if (mainForm.getLabel(f).equals("Show offline contacts")) {
												showOfflineContacts = mainForm.isChecked(f);
											}
										}
									}
								}
								// On success each form sends its request behind a progress box;
								// otherwise the error dialog (mode 21) shows the message.
								if (success) {
									switch (screen) {
										case 4:
											// Adding by username keeps the name in smsText and the
											// share flag in activationPending for finishCommand,
											// in case the group picker opens.
											smsText = ownname;
											activationPending = shareInfo;
											if (showGroupPicker("Add to Group", getMode()) > 1) {
												setMode(8);
												repaint();
												break;
											}
											showInfoDialog("Add Contact", 0, "Processing...");
											connection.addContact(null, null, ownname, null, null, null, groupPicker.getValue(0), shareInfo);
											break;
										case 9:
											showInfoDialog("Update Details", 0, "Processing...");
											connection.updateContact(displayName, mobile, ownname, msn, yahoo, aim,
													selectedContact.getContactId(), selectedContact.getGroupId());
											break;
										case 11:
											showInfoDialog("Create Room", 0, "Processing...");
											connection.sendRequest((short)705, roomname);
											break;
										case 13:
											// Manual connection settings select TCP with the typed
											// server and port, then test them with request 2.
											MainMidlet.selected = MainMidlet.connectionTcp;
											ServerSettings.server = server;
											ServerSettings.port = port;
											showInfoDialog("Ping", 0, "Testing Connection...");
											connection.request((short)2);
											break;
										case 14:
											showInfoDialog("Forgot Details", 0, "Requesting Info...");
											connection.requestForgotDetails(mobile);
											break;
										case 15:
											showInfoDialog("Login", 0, "Connecting...");
											connection.login(ownname, password);
											break;
										case 17:
											showInfoDialog("Make Call", 0, "Retrieving Info...");
											connection.requestCall(origin, destination, 1);
											break;
										case 22:
											// Setup stores the username, password and a zero byte
											// in the fields for the current service, then saves
											// them.
											if (profile == null) {
												profile = new UserProfile((short)906);
											}
											if (imType == 85) {
												showInfoDialog("MSN Setup", getMode(), "Processing...");
												profile.add(new ProfileField((short)15, username));
												profile.add(new ProfileField((short)16, password));
												profile.add(new ProfileField((short)17, (byte)0));
											}
											else if (imType == 86) {
												showInfoDialog("Yahoo! Setup", getMode(), "Processing...");
												profile.add(new ProfileField((short)18, username));
												profile.add(new ProfileField((short)19, password));
												profile.add(new ProfileField((short)20, (byte)0));
											}
											else if (imType == 87) {
												showInfoDialog("AIM Setup", getMode(), "Processing...");
												profile.add(new ProfileField((short)21, username));
												profile.add(new ProfileField((short)22, password));
												profile.add(new ProfileField((short)23, (byte)0));
											}
											connection.saveImDetails();
											break;
										case 23:
											showInfoDialog("Invite Friend", 0, "Processing...");
											connection.inviteFriend(mobile, displayName);
											break;
										case 30:
											showInfoDialog("Registration", 0, "Registering User...");
											connection.register(username, password, mobile);
											break;
										case 34:
											currentMenu = null;
											roomFilter = roomname;
											showInfoDialog("Search Room", 0, "Retrieving Info...");
											connection.requestRooms(roomname, -1, null);
											break;
										case 40:
											showInfoDialog("Resend Code", 0, "Processing...");
											connection.sendRequest((short)205, mobile);
											break;
										default:
											break;
									}
								}
								else {
									setMode(21);
								}
							}
							else {
								screen = 30;
							}
						}
						repaint();
						break;
					case 8:
						// Allowing a request: both flags start true and are cleared by unchecked
						// boxes; then the picker opens, or the request is accepted into group
						// getValue(0).
						if (aboutForm.getLabel(aboutForm.getCursor()).equals("Allow")) {
							activationPending = true;
							shareMobile = true;
							for (int f = 0; f < aboutForm.getFieldCount(); f++) {
								if (aboutForm.getFieldType(f) == 6) {
									if (aboutForm.getValue(f).equals("Add to Contact List")) {
										if (!aboutForm.isChecked(f)) {
											activationPending = false;
										}
									}
									else if (aboutForm.getValue(f).equals("Share Mobile") &&
											!aboutForm.isChecked(f)) {
										shareMobile = false;
									}
								}
							}
							if (showGroupPicker("Add to Group", getMode()) > 1) {
								setMode(8);
								display.setCurrent(this);
								repaint();
								break;
							}
							showInfoDialog("Accept Contact", 0, "Processing...");
							synchronized (contactRequests) {
								String[] params = (String[])contactRequests.firstElement();
								connection.acceptContact(params[0], activationPending, shareMobile, groupPicker.getValue(0));
							}
							break;
						}
						if (aboutForm.getLabel(aboutForm.getCursor()).equals("Reject")) {
							showInfoDialog("Contact Request", 0, "Processing...");
							synchronized (contactRequests) {
								String[] params = (String[])contactRequests.firstElement();
								connection.sendRequest((short)414, params[0]);
							}
							break;
						}
						if (aboutForm.getLabel(aboutForm.getCursor()).equals("View User")) {
							synchronized (contactRequests) {
								startSession(((String[])contactRequests.firstElement())[1], null, 48);
							}
							repaint();
						}
						break;
					case 42:
						// Form 42: Manual opens the server form; HTTP is stored as setting 10,
						// while other choices select TCP without storing it. HTTP and TCP then
						// connect with request 2.
						if (mainForm.getLabel(mainForm.getCursor()).equals("Manual")) {
							screen = 13;
							repaint();
							return;
						}
						if (mainForm.getLabel(mainForm.getCursor()).equals("HTTP")) {
							MainMidlet.selected = MainMidlet.connectionHttp;
							writeSettingInt(10, MainMidlet.selected);
						}
						else {
							MainMidlet.selected = MainMidlet.connectionTcp;
						}
						showInfoDialog("Connection", 0, "Connecting...");
						connection.request((short)2);
						break;
					case 43:
						if (mainForm.getLabel(mainForm.getCursor()).equals("Login")) {
							screen = 15;
						}
						else if (mainForm.getLabel(mainForm.getCursor()).equals("Registration")) {
							screen = 30;
						}
						repaint();
						break;
					case 44:
					case 46:
					case 48: {
						// The page's selected action is a String[]. value[0] "2" sends value[1] to
						// the active chat as type 5, "0" or "1" opens value[1] with query
						// value[2], and any other code opens the upload source menu with purpose
						// 26.
						String[] value = chatSession.getSelectedAction();
						if (value != null) {
							if (value[0].equals("2")) {
								synchronized (chatView) {
									RoomUser room = chatView.getChat(chatView.getActiveIndex());
									room.addMessage(0, ServerConnection2.credentials[0], "Sending Photo in progress...");
									if (room.getContactId() != -1) {
										String screenName = null;
										switch (room.getSource()) {
											case 1:
												screenName = room.getUsername();
												break;
											case 4:
												screenName = room.getMsnName();
												break;
											case 5:
												screenName = room.getAimName();
												break;
											case 6:
												screenName = room.getYahooName();
												break;
											default:
												break;
										}
										connection.sendMessage((short)room.getSource(),
												screenName,
												room.getContactId(), value[1], null, (short)5);
									}
									else if (room.getRoomName() != null) {
										connection.sendRoomMessage((short)room.getSource(),
												room.getRoomName(), value[1], room.getType(), null, (short)5);
									}
								}
								screen = 6;
							}
							else if (!value[0].equals("0") && !value[0].equals("1")) {
								currentMenu = new MenuScreen(this, 28, "Upload Photos", getMode());
								inputPurpose = 26;
								currentMenu.addItem(-1, "From Camera", (CameraSupport.hasCamera() ? (byte)1 : (byte)2), null, -1);
								currentMenu.addItem(-1, "From Storage", (CameraSupport.hasFileAccess() ? (byte)1 : (byte)2), null, -1);
								setMode(28);
							}
							else {
								startSession(value[1], value[2], 48);
							}
						}
						repaint();
						break;
					}
					case 45:
					case 47:
						// An uploader in state 0 opens its selection. Once an image is ready,
						// purpose -1 sends it to the active chat (camera bytes on 45, uploader
						// bytes on 47) and purpose 26 uploads it.
						if (screen == 47 && fileUploader.state == 0) {
							fileUploader.openSelected();
							break;
						}
						if (inputPurpose == -1) {
							synchronized (chatView) {
								RoomUser room = chatView.getChat(chatView.getActiveIndex());
								room.addMessage(0, ServerConnection2.credentials[0], "Sending Photo in progress...");
								if (room.getContactId() != -1) {
									String screenName = null;
									switch (room.getSource()) {
										case 1:
											screenName = room.getUsername();
											break;
										case 4:
											screenName = room.getMsnName();
											break;
										case 5:
											screenName = room.getAimName();
											break;
										case 6:
											screenName = room.getYahooName();
											break;
										default:
											break;
									}
									connection.sendMessage((short)room.getSource(),
											screenName,
											room.getContactId(),
											"Sending Photo in progress...",
											(screen == 45 ? cameraCapture.imageData : fileUploader.imageData), (short)2);
								}
								else if (room.getRoomName() != null) {
									connection.sendRoomMessage((short)room.getSource(), room.getRoomName(), null,
											room.getType(), (screen == 45 ? cameraCapture.imageData : fileUploader.imageData), (short)2);
								}
							}
							screen = 6;
						}
						else if (inputPurpose == 26) {
							// The upload target comes from the page's selected action code, with 3
							// mapped to 1; with no page it is 1. With a page but no selection,
							// nothing happens.
							short target = 1;
							if (chatSession != null) {
								String[] value = chatSession.getSelectedAction();
								if (value == null) {
									return;
								}
								target = Short.parseShort(value[0]);
								if (target == 3) {
									target = 1;
								}
							}
							showInfoDialog("Upload Photos", 0, "Processing...");
							connection.uploadPhoto((short)1, (screen == 45 ? cameraCapture.imageData : fileUploader.imageData), target);
							screen = 48;
							inputPurpose = -1;
						}
						repaint();
						break;
					case 49:
						// Leaving form 49 always builds form 42 with its default title.
						mainForm = new FormScreen("mig33", 42, null);
						screen = 42;
						repaint();
						break;
					default:
						break;
				}
			}
		}
		// Confirms and Finishes Group selection
		else if (command == finishCommand) {
			// Finish completes the group picker for the flow on screen: add by mobile (3), move
			// contact (10), add by username (4) or accept a request (8), each with the selected
			// group id.
			if (screen == 3) {
				if (mainForm.getLabel(mainForm.getCursor()).equals("Mobile Number")) {
					showInfoDialog("Add Contact", 8, "Processing...");
					connection.addContact(inputBox.getString(), smsText, null, null, null, null,
							groupPicker.getValue(groupPicker.getSelected()), false);
				}
			}
			else if (screen == 10) {
				showInfoDialog("Move to Group", 8, "Processing...");
				connection.moveContact(selectedContact.getContactId(), groupPicker.getValue(groupPicker.getSelected()));
			}
			else if (screen == 4) {
				showInfoDialog("Add Contact", 0, "Processing...");
				connection.addContact(null, null, smsText, null, null, null,
						groupPicker.getValue(groupPicker.getSelected()), activationPending);
			}
			else if (screen == 8) {
				String[] data = (String[])contactRequests.firstElement();
				showInfoDialog("Accept Contact", 0, "Processing...");
				connection.acceptContact(data[0], activationPending, shareMobile, groupPicker.getValue(groupPicker.getSelected()));
			}
		}
		// Edit value of text field and save
		else if (command == editCommand) {
			// Edit opens the text box for the field under the cursor, or toggles it when it is a
			// checkbox; purpose 50 is the default and the screens below override it.
			inputPurpose = 50;
			switch (screen) {
				case 4:
				case 9:
				case 15:
				case 22:
				case 30:
					// Only text (type 0) and password (type 1) fields open a box; type 6 toggles,
					// and other types do nothing.
					if (mainForm.getFieldType(mainForm.getCursor()) != 0 &&
							mainForm.getFieldType(mainForm.getCursor()) != 1) {
						if (mainForm.getFieldType(mainForm.getCursor()) == 6) {
							mainForm.setChecked(mainForm.getCursor(), !mainForm.isChecked(mainForm.getCursor()));
							repaint();
						}
						break;
					}
					if (screen == 9) {
						inputPurpose = 11;
					}
					else if (screen == 15) {
						inputPurpose = 9;
					}
					else if (screen == 22) {
						inputPurpose = 25;
					}
					// Mobile Number gets a phone-number box and Password a masked box, except on
					// registration (30), where the password is typed in plain.
					showTextInput(mainForm.getLabel(mainForm.getCursor()),
							mainForm.getValue(mainForm.getCursor()) != null ? mainForm.getValue(mainForm.getCursor()) : "", 320,
							(mainForm.getLabel(mainForm.getCursor()).equals("Mobile Number") ?
									TextField.PHONENUMBER :
									(mainForm.getLabel(mainForm.getCursor()).equals("Password") && screen != 30 ?
											TextField.PASSWORD : TextField.ANY)));
					break;
				case 8:
					aboutForm.setChecked(aboutForm.getCursor(), !aboutForm.isChecked(aboutForm.getCursor()));
					repaint();
					break;
				default: {
					// Forms 17, 40 and 14, and the Mobile Number field on 23, get phone-number
					// boxes, Port on 13 a numeric box, and anything else plain text.
					inputPurpose = 27;
					int style = TextField.ANY;
					if (screen == 23) {
						if (mainForm.getLabel(mainForm.getCursor()).equals("Mobile Number")) {
							style = TextField.PHONENUMBER;
						}
					}
					else if (screen == 17) {
						inputPurpose = 6;
						style = TextField.PHONENUMBER;
					}
					else if (screen == 40) {
						inputPurpose = 15;
						style = TextField.PHONENUMBER;
					}
					else if (screen == 14) {
						inputPurpose = 24;
						style = TextField.PHONENUMBER;
					}
					else if (screen == 13 && mainForm.getLabel(mainForm.getCursor()).equals("Port")) {
						style = TextField.NUMERIC;
					}
					showTextInput(mainForm.getLabel(mainForm.getCursor()),
							mainForm.getValue(mainForm.getCursor()) != null ? mainForm.getValue(mainForm.getCursor()) : "", 320,
							style);
					break;
				}
			}
		}
		else if (command == exitCommand) {
			// Exit sends logout (request 300) on any screen but the login, connection and first
			// screens, where it closes the app.
			if (screen != 15 && screen != 42 && screen != 49) {
				showInfoDialog("Logout", 0, "Logging Out...");
				connection.request((short)300);
			}
			else {
				host.exitApp();
			}
		}
	}

	/**
	 * Replaces inputBox with a new TextBox and shows it with Continue and Back; callers set
	 * inputPurpose first so the result is routed.
	 */
	public void showTextInput(String title, String contents, int size, int style) {
		inputBox = new TextBox(title, contents, size, style);
		inputBox.setCommandListener(this);
		inputBox.removeCommand(editCommand);
		inputBox.removeCommand(finishCommand);
		inputBox.removeCommand(sendCommand);
		inputBox.addCommand(continueCommand);
		inputBox.addCommand(backCommand);
		display.setCurrent(inputBox);
		currentCommand = continueCommand;
	}

	/**
	 * Key events go through MultiME.globalKeyPressed; the keypad logic for this canvas is in
	 * __keyPressed.
	 */
	public void keyPressed(int keyCode) {
		MultiME.globalKeyPressed(this, keyCode);
	}

	/**
	 * Maps the mode to the menu to draw and act on: fixed menus for 1, 2, 3, 8, 10 and 39, the
	 * standard dialogs for 20 to 23, currentMenu for any other non-zero mode, and null for 0.
	 */
	private MenuScreen getCurrentMenu() {
		if (getMode() == 0) {
			return null;
		}
		if (getMode() == 3) {
			return settingsMenu;
		}
		if (getMode() == 1) {
			return mainMenu;
		}
		if (getMode() == 2) {
			return groupMenu;
		}
		if (getMode() == 8) {
			return groupPicker;
		}
		if (getMode() == 10) {
			return chatRoomMenu;
		}
		if (getMode() == 21) {
			return errorDialog;
		}
		if (getMode() == 20) {
			return noticeDialog;
		}
		if (getMode() == 22) {
			return confirmDialog;
		}
		if (getMode() == 23) {
			return infoDialog;
		}
		if (getMode() == 39) {
			return mailMenu;
		}
		return currentMenu;
	}

	/**
	 * Draws a small black wedge of four rows, 2, 4, 6 and 8 pixels wide, each row starting one
	 * pixel further left and one lower, so it widens downward from (x, y); the previous colour is
	 * restored.
	 */
	public static void drawArrowTopLeft(Graphics g, int x, int y) {
		int prevColor = g.getColor();
		g.setColor(0, 0, 0);
		for (int j = 0; j < 4; j++) {
			g.drawLine(x, y, x + 1 + (j * 2), y);
			x--;
			y++;
		}
		g.setColor(prevColor);
	}

	/**
	 * Same wedge mirrored vertically: it starts one row above y and widens upward.
	 */
	public static void drawArrowBottomLeft(Graphics g, int x, int y) {
		int prevColor = g.getColor();
		g.setColor(0, 0, 0);
		y--;
		for (int j = 0; j < 4; j++) {
			g.drawLine(x, y, x + 1 + (j * 2), y);
			x--;
			y--;
		}
		g.setColor(prevColor);
	}

	/**
	 * Four vertical strokes 2, 4, 6 and 8 pixels tall, each one pixel to the right and one higher,
	 * so the wedge widens to the right from (x, y).
	 */
	public static void drawArrowTopRight(Graphics g, int x, int y) {
		int prevColor = g.getColor();
		g.setColor(0, 0, 0);
		for (int j = 0; j < 4; j++) {
			g.drawLine(x, y, x, y + 1 + (j * 2));
			x++;
			y--;
		}
		g.setColor(prevColor);
	}

	/**
	 * Same vertical wedge drawn leftward from x - 1, widening to the left.
	 */
	public static void drawArrowBottomRight(Graphics g, int x, int y) {
		int prevColor = g.getColor();
		g.setColor(0, 0, 0);
		x--;
		for (int j = 0; j < 4; j++) {
			g.drawLine(x, y, x, y + 1 + (j * 2));
			x--;
			y--;
		}
		g.setColor(prevColor);
	}

	/**
	 * Queue helpers synchronize on pendingFiles. removePendingFile expects a non-empty queue,
	 * while currentPendingFile returns null for an empty one.
	 */
	public void addPendingFile(UserProfile file) {
		synchronized (pendingFiles) {
			pendingFiles.addElement(file);
		}
	}

	public void removePendingFile() {
		synchronized (pendingFiles) {
			pendingFiles.removeElementAt(0);
		}
	}

	public UserProfile currentPendingFile() {
		synchronized (pendingFiles) {
			if (pendingFiles.size() > 0) {
				return (UserProfile)pendingFiles.elementAt(0);
			}
			return null;
		}
	}

	/**
	 * Worker loop: the splash and initialize once, then camera calibration steps, header blinking
	 * while busy, or an idle wait that beginBusy, paint and the camera entries cut short with
	 * notify.
	 */
	public void run() {
		while (true) {
			if (loading) {
				// Time for loading screen
				synchronized (this) {
					try {
						// Waits up to ten seconds, or until paint notifies after drawing the
						// splash.
						wait(10000L);
					}
					catch (Exception e) {
					}
				}
				initialize();
				loading = false;
				repaint();
			}
			else if (cameraTesting) {
				// Camera calibration, one size per pass
				if (cameraTestStep <= 8) {
					// The progress shown is the next step times ten, so after the first size it
					// reads 20% and after the eighth 90%.
					captureSnapshot(cameraTestStep);
					cameraTestStep++;
					currentMenu.updateMessage("Please wait.. " + (cameraTestStep * 10) + "%");
				}
				else {
					cameraTesting = false;
					// Setting 9 to 1 marks calibration done, so the next Camera Settings opens the
					// size menu directly.
					writeSettingInt(9, 1);
					showCameraSettings();
				}
				repaint();
			}
			else if (blinking) {
				// Blinking indicator while busy
				cursorOn = !cursorOn;
				// Only the header strip above barY is repainted for each toggle.
				repaint(0, 0, screenWidth, barY);
				try {
					Thread.sleep(750L);
				}
				catch (Exception e) {
				}
			}
			else {
				synchronized (this) {
					try {
						// Idles up to 30 seconds when there is nothing to do, then rechecks the
						// flags.
						wait(30000L);
					}
					catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * Repeats the static initializer's assignments, restoring each static it sets and making a new
	 * icon cache and measuring Graphics. Fields the initializer leaves alone, such as the screen
	 * size, screen and fonts, are not touched.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("ey");
		imagesTotal = 0;
		imagesLoaded = 0;
		blinking = false;
		loading = true;
		cameraTesting = false;
		tickCount = 1;
		cameraTestStep = 1;
		msnChat = false;
		yahooChat = false;
		aimChat = false;
		msnRecorded = false;
		yahooRecorded = false;
		aimRecorded = false;
		showOfflineContacts = false;
		roomPage = 1;
		deviceModel = null;
		cameraFixedSize = 0;
		announcement = null;
		announcementMode = 1;
		pendingInfo = null;
		pendingInfoMode = 1;
		lastMessage = null;
		lastError = null;
		ready = false;
		commandBusy = false;
		canContinue = false;
		loadStage = 0;
		iconCache = new Hashtable();
		inputPurpose = 0;
		smsText = "";
		callTarget = "";
		activationPending = false;
		shareMobile = false;
		cachedStatus = "";
		useConnectionType = false;
		scrapbookUrl = null;
		announceUrl = null;
		accountUrl = null;
		communityUrl = null;
		profileUrl = null;
		photoUrl = null;
		mailUrl = null;
		unusedCount = 0;
		amountLabel = "Amount (AUD$)";
		measureGraphics = Image.createImage(1, 1).getGraphics();
	}

	/**
	 * Keypad handling by game action: up and down move the overlay selection or scroll the current
	 * view, and left and right switch chat tabs on the list and chat views or scroll a page. Fire
	 * runs the action for the current state, and number keys page the list or a page.
	 */
	public void __keyPressed(int keyCode) {
		switch (getGameAction(keyCode)) {
			case Canvas.UP:
				if (activeDialog > 0) {
					getCurrentMenu().selectPrevious();
					repaint();
					break;
				}
				switch (screen) {
					case 1:
					case 12:
					case 18:
					case 35:
					case 36:
					case 49:
						aboutForm.scrollUp();
						repaint();
						break;
					case 6:
						if (chatView.getChat(chatView.getActiveIndex()).scrollUp()) {
							repaint(0, barY, screenWidth, screenHeight - barY);
						}
						break;
					case 10:
						contactList.moveUp();
						repaint(0, barY, screenWidth, screenHeight - barY);
						break;
					case 44:
					case 48:
						chatSession.scrollUp();
						repaint();
						break;
					case 47:
						fileUploader.moveUp();
						repaint();
						break;
					default:
						(screen == 8 ? aboutForm : mainForm).previousField();
						repaint();
						break;
				}
				break;
			case Canvas.LEFT:
				// Tab switching works only with no overlay open on the list or chat view.
				if (getMode() == 0 && (screen == 10 || screen == 6)) {
					chatView.switchTab(1);
					repaint();
					break;
				}
				if (screen != 48 && screen != 44) {
					if (screen == 47) {
						fileUploader.moveLeft();
						repaint();
					}
					break;
				}
				chatSession.scrollLeft();
				repaint();
				break;
			case Canvas.RIGHT:
				if (getMode() == 0 && (screen == 10 || screen == 6)) {
					chatView.switchTab(2);
					repaint();
					break;
				}
				if (screen != 48 && screen != 44) {
					if (screen == 47) {
						fileUploader.moveRight();
						repaint();
					}
					break;
				}
				chatSession.scrollRight();
				repaint();
				break;
			case Canvas.DOWN:
				if (getMode() > 0) {
					getCurrentMenu().selectNext();
					repaint();
					break;
				}
				switch (screen) {
					case 1:
					case 12:
					case 18:
					case 35:
					case 36:
					case 49:
						aboutForm.scrollDown();
						repaint();
						break;
					case 6:
						if (chatView.getChat(chatView.getActiveIndex()).scrollDown()) {
							repaint(0, barY, screenWidth, screenHeight - barY);
						}
						break;
					case 10:
						contactList.moveDown();
						repaint(0, barY, screenWidth, screenHeight - barY);
						break;
					case 44:
					case 48:
						chatSession.scrollDown();
						repaint();
						break;
					case 47:
						fileUploader.moveDown();
						repaint();
						break;
					default:
						(screen == 8 ? aboutForm : mainForm).nextField();
						repaint();
						break;
				}
				break;
			case Canvas.FIRE:
				// Fire on a list item opens the menu for its type and then selects its first
				// entry: menuCommand rebuilds and resets that menu, and selectCommand picks index
				// 0. A contact opens Chat or Send Mail, a group collapses or expands, and a room
				// item opens the room list.
				if (screen == 10 && getMode() == 0) {
					ContactEntry item = contactList.getItem(contactList.getCursor());
					if (item.getType() == 3) {
						setMode(10);
						chatRoomMenu.resetSelection();
					}
					else if (item.getType() == 4) {
						setMode(39);
						mailMenu.resetSelection();
					}
					else if (item.getType() == 1) {
						setMode(1);
						boolean enableChat = !(item.isAvailable() && item.getPresence() == 99);
						if (mailUrl != null) {
							if (enableChat) {
								mainMenu.setItem(0, -1, "Chat", (byte)1, null, -1);
							}
							else if (item.getMig33Name() != null) {
								mainMenu.setItem(0, -1, "Send Mail", (byte)1, null, -1);
							}
							else {
								mainMenu.setItem(0, -1, "Chat", (byte)2, null, -1);
							}
						}
						else {
							mainMenu.setItem(0, -1, "Chat", (enableChat ? (byte)1 : (byte)2), null, -1);
						}
						mainMenu.resetSelection();
					}
					else if (item.getType() == 0) {
						setMode(2);
						groupMenu.resetSelection();
					}
					commandAction(menuCommand, this);
					commandAction(selectCommand, this);
					break;
				}
				// Outside pages, fire runs the currentCommand set by the last paint.
				if (screen != 48 && screen != 44 && screen != 46) {
					if (currentCommand != null) {
						commandAction(currentCommand, this);
					}
					break;
				}
				// On a page, fire selects in busy-select mode and runs the overlay's command when
				// one is open. Otherwise it opens the page menu and picks its first entry:
				// Continue when available, else Close Window.
				if (commandBusy) {
					commandAction(selectCommand, this);
					break;
				}
				if (currentCommand != null && getMode() != 0) {
					commandAction(currentCommand, this);
					break;
				}
				commandAction(menuCommand, this);
				commandAction(selectCommand, this);
				break;
			default:
				// On the list, keys 3 and 9 page up and down and 1 and 7 jump to the top and
				// bottom; on pages, 9 and 3 page down and up.
				if (getMode() == 0) {
					if (screen == 10) {
						if (keyCode == Canvas.KEY_NUM3) {
							contactList.pageUp();
						}
						else if (keyCode == Canvas.KEY_NUM9) {
							contactList.pageDown();
						}
						else if (keyCode == Canvas.KEY_NUM1) {
							contactList.jumpToTop();
						}
						else if (keyCode == Canvas.KEY_NUM7) {
							contactList.jumpToBottom();
						}
					}
					else if (screen == 48 || screen == 46 || screen == 44) {
						if (keyCode == Canvas.KEY_NUM9) {
							chatSession.pageDown();
						}
						else if (keyCode == Canvas.KEY_NUM3) {
							chatSession.pageUp();
						}
					}
					repaint();
				}
				break;
		}
	}

	/**
	 * Repeated and released keys are routed through MultiME in the same way; the local handlers
	 * for them are empty.
	 */
	public void keyRepeated(int keyCode) {
		MultiME.globalKeyRepeated(this, keyCode);
	}

	public void __keyRepeated(int keyCode) {
	}

	public void keyReleased(int keyCode) {
		MultiME.globalKeyReleased(this, keyCode);
	}

	public void __keyReleased(int keyCode) {
	}

	/**
	 * Sets every static field to zero, false or null, including the screen layout, fonts, icon
	 * cache and measuring Graphics; loading ends up false here, unlike in the static initializer.
	 */
	public static void staticSuperCleaningRoutine() {
		screenWidth = 0;
		screenHeight = 0;
		barY = 0;
		panelHeight = 0;
		imagesTotal = 0;
		imagesLoaded = 0;
		blinking = false;
		loading = false;
		cameraTesting = false;
		tickCount = 0;
		cameraTestStep = 0;
		ownNumber = null;
		accountActivated = false;
		msnChat = false;
		yahooChat = false;
		aimChat = false;
		msnRecorded = false;
		yahooRecorded = false;
		aimRecorded = false;
		showOfflineContacts = false;
		roomPage = 0;
		deviceModel = null;
		cameraFixedSize = 0;
		announcement = null;
		announcementMode = 0;
		pendingInfo = null;
		pendingInfoMode = 0;
		lastMessage = null;
		lastError = null;
		ready = false;
		commandBusy = false;
		canContinue = false;
		loadStage = 0;
		iconCache = null;
		inputPurpose = 0;
		smsText = null;
		callTarget = null;
		activationPending = false;
		shareMobile = false;
		screen = 0;
		cachedStatus = null;
		useConnectionType = false;
		scrapbookUrl = null;
		announceUrl = null;
		accountUrl = null;
		communityUrl = null;
		profileUrl = null;
		photoUrl = null;
		mailUrl = null;
		unusedCount = 0;
		amountLabel = null;
		measureGraphics = null;
		smallFont = null;
		largeFont = null;
	}
}
