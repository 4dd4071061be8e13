/*
 * Runs the client's whole phone UI as one Canvas. It paints the splash, form pages, the contact
 * list, chat windows, browser-style pages and the camera and file screens, overlays popup menus,
 * and turns soft-key commands and key presses into state changes and ServerConnection requests.
 * Three integers steer it: currentScreen picks what paint draws and which soft keys it installs,
 * actionState picks the overlaid popup menu, and pendingAction tells commandAction which
 * multi-step flow a Continue, Back or text-box result belongs to. A thread started by the
 * constructor waits for the first paint, runs initialize(), then does camera tests, blinks the
 * busy indicator or sleeps until notified. Settings, camera results, server address and recent
 * rooms persist in small record stores.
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
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import com.quavovia.Roshan.b;
import multime.FakeDisplay;
import multime.MultiME;
import multime.misc.PublicKeys;

/**
 * Implements Runnable so the constructor can hand this object to its own thread, and
 * CommandListener so one commandAction serves this canvas, the camera form and every TextBox built
 * here.
 */
public class MainCanvas extends Canvas implements CommandListener, Runnable, PublicKeys {
	static {
		// Registers the class with MultiME under "bj", the same key that the image and
		// record-store calls below pass.
		MultiME.classLoaded("bj");
	}

	/**
	 * Filled once in the constructor from getWidth and getHeight; the layout arithmetic in paint
	 * and the key handlers uses these copies.
	 */
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Height of the header strip: the measured line height plus 4. The run loop repaints only rows
	 * 0 to contentTop while blinking, and content areas start here.
	 */
	public static int contentTop;
	/**
	 * Screen height left under the header, used to centre popup menus and to size the framed
	 * contact and chat area.
	 */
	public static int contentHeight;

	/**
	 * Queue of incoming contact requests as String arrays: element 0 is the requester, shown on
	 * the request page and passed to accept or reject, and element 1 is the address opened by View
	 * User. Paint and the handlers read only the head; nothing here removes it.
	 */
	public Vector requestQueue = new Vector();
	private b midlet;

	/**
	 * Holds the open chats: getCurrentIndex() of -1 means the contact list is showing, any other
	 * index selects the ChatWindow that screen 6 draws and that message sending targets.
	 */
	public ColorGradient gradient = null;
	public ContactList contactList = null;
	private PhotoCapture cameraCapture = null;
	private ServerConnection network = null;
	/**
	 * Page context for the browser-style screens 44, 46 and 48. openPage and the Ok command build
	 * a fresh one, closing sets it to null, and camera or file screens return to screen 48 while
	 * it is non-null.
	 */
	private FormContext browser = null;
	/**
	 * Storage browser for screen 47; created from the Send Photo menu and dropped when that screen
	 * closes.
	 */
	private PhotoStorage filePicker = null;

	/**
	 * Shown while the camera capture starts; its Capture and Close commands come back through
	 * commandAction.
	 */
	public Form cameraForm = new Form("Camera");

	/**
	 * Form page for the ordinary form screens; paint rebuilds it whenever its screen field differs
	 * from currentScreen, so setting currentScreen is enough to switch forms.
	 */
	public FormPage page = null;
	/**
	 * Separate page for the popup-style screens 1, 8, 12, 18, 35, 36 and 49, so a form page under
	 * it keeps its typed values.
	 */
	public FormPage popupPage = null;
	/**
	 * Captured when a group or contact menu entry is chosen, so the later confirm or network step
	 * still targets it after the list selection moves.
	 */
	public ContactItem selectedGroup;
	public ContactItem selectedContact;

	/**
	 * Rooms from the server as ImageRequest records; showChatRooms lists field 1 as the name with
	 * fields 4 and 3 shown as "(a/b)".
	 */
	public Vector chatRooms = new Vector();
	/**
	 * Received-file offers waiting for an answer, oldest first. Paint offers the head in a popup;
	 * Ok and No remove it. Access is locked on the vector because the network side adds to it.
	 */
	private Vector pendingPhotos = new Vector();

	/**
	 * Count of outstanding startBusy calls; busy stays true until stopBusy brings it back to zero
	 * or below.
	 */
	public int busyCount = 0;

	/**
	 * Image counters of the current browser page, shown as "Loading Images loaded/total" while
	 * loadPhase is 2.
	 */
	public static int totalImages = 0;
	public static int loadedImages = 0;
	/**
	 * While true the run loop blinks cursorBlink every 750 ms and repaints the header.
	 */
	public static boolean busy = false;
	/**
	 * True until the background thread finishes initialize(); paint shows the splash and the run
	 * loop waits while it holds.
	 */
	public static boolean loading = true;

	/**
	 * Camera resolution test state: while cameraTesting is true the run loop tests resolution
	 * cameraTestStep (1 to 8) and advances it; step 9 ends the test.
	 */
	public static boolean cameraTesting = false;
	public static int cameraTestStart = 1;
	public static int cameraTestStep = 1;

	/**
	 * Selects the external IM protocol by code: 85, 86 or 87. The initial 1 matches none of them,
	 * so getProtocolName returns null until a code is set.
	 */
	public int protocol = 1;
	public static String originNumber;
	/**
	 * Gates Make Call and Send SMS; when false those entries show a notice and lead to the
	 * activation screen 41.
	 */
	public static boolean accountActivated;
	/**
	 * The supported flags decide whether the Chat chooser offers that protocol's chat option.
	 */
	public static boolean msnSupported = false;
	public static boolean yahooSupported = false;
	public static boolean aimSupported = false;
	/**
	 * The enabled flags seed the stored per-protocol settings 4, 5 and 7 when their stores are
	 * empty, enable Remove IM, and let continueLogin skip the setup screen for an enabled
	 * protocol.
	 */
	public static boolean msnEnabled = false;
	public static boolean yahooEnabled = false;
	public static boolean aimEnabled = false;
	/**
	 * Sent with each IM connect request and updated from the checkbox of that label on a submitted
	 * form.
	 */
	public static boolean showOfflineContacts = false;
	/**
	 * Page number for chat room paging; the next and previous entries pre-increment or
	 * pre-decrement it before requesting.
	 */
	public static int chatRoomPage = 1;
	/**
	 * Matched by substring in testCameraResolution to choose the capture locator.
	 */
	public static String deviceModel = null;

	/**
	 * When 1, the camera test preview is sized 120 x 160.
	 */
	public static int cameraLargeDisplayFlag = 0;
	/**
	 * Login-time announcement: with announcementType 1 the message is shown as text, otherwise
	 * announcementUrl is opened as a page on screen 48.
	 */
	public static String announcementMessage = null;
	public static byte announcementType = 1;
	/**
	 * Notice queued for the next paint; type 1 shows it as an info popup, other types open it as a
	 * page address.
	 */
	public static String pendingNotice = null;
	public static byte pendingNoticeType = 1;
	public static String serverName = null;
	public static String portName = null;

	public static boolean connectionFlag = false;
	/**
	 * Last room search text, kept so the next and previous page entries repeat the same search;
	 * null while browsing without a search.
	 */
	private String searchTerm;
	/**
	 * Login progress: 0 during login IM setup, 1 while connectNextIm walks the protocols, 2 while
	 * editing IM details from the menu, 3 while removing an IM, 4 when the walk is over.
	 */
	public int loginStage = 0;
	/**
	 * While true on browser screens the soft keys become Select and Back, and Select clears the
	 * open list instead of acting on a menu.
	 */
	public static boolean selectListOpen = false;
	/**
	 * Result of the last browser paint; when true the browser menu offers Continue.
	 */
	private static boolean focusShown = false;

	/**
	 * Browser page progress: 0 fetching, 1 raw lines arrived and need layout, 2 waiting for
	 * images, 3 done, after which paint stops the cursor.
	 */
	public static int loadPhase = 0;

	public Vector contactRequests = new Vector();
	/**
	 * Maps Integer icon index to an int ARGB array; index 52 is filled by the constructor, other
	 * indices load on first request.
	 */
	public static Hashtable iconCache = new Hashtable();

	/**
	 * Toggled by the run loop every 750 ms while busy, for the header's blinking indicator.
	 */
	public boolean cursorBlink = false;
	private Thread uiThread;
	/**
	 * Which popup menu is overlaid: 0 means none, and getActiveMenu maps the other values to menu
	 * fields, falling back to currentMenu.
	 */
	private int actionState = 0;
	/**
	 * Tells the Continue and Back handlers which flow the open dialog or text box belongs to; each
	 * entry point sets it before showing its dialog.
	 */
	public static int pendingAction = 0;

	/**
	 * The TextBox shown last; comparing display.getCurrent() with it tells commandAction that a
	 * command came from a text box.
	 */
	private TextBox textInput;

	public FakeDisplay display;

	/**
	 * Scratch text shared across flows: the SMS body, the mobile number while adding a phone
	 * contact, the username while adding a user, and the first argument of a call-back request.
	 */
	public static String smsText = "";
	public static String callbackNumber = "";

	/**
	 * Used two ways: the "activate first" notice sets it so later steps return to the contact
	 * list, and the add and accept contact flows use it to carry a checkbox choice to the server
	 * call.
	 */
	private static boolean pendingActivation = false;
	/**
	 * Share-mobile choice read from the contact request page and passed to acceptContact.
	 */
	private static boolean shareMobile = false;
	/**
	 * Screen code that paint, the command handlers and the key handlers all branch on.
	 */
	public static int currentScreen;
	public static String emptyText = "";
	/**
	 * Request record (type 906) collecting tagged IM credentials: tags 15 and 16 for protocol 85,
	 * 18 and 19 for 86, 21 and 22 for 87. When it is null, Add/Edit IM first sends command 905.
	 */
	public ImageRequest imAccount = null;
	/**
	 * Set when Connection Type is chosen from a form; screen 42's page is then titled "Connection
	 * Type" and gets Back instead of Exit.
	 */
	public static boolean activationRequired = false;

	/**
	 * Page addresses; while one is null its menu entry requests an info page by type code instead
	 * of opening it.
	 */
	public static String scrapbookUrl = null;
	public static String announcementUrl = null;
	public static String accountUrl = null;
	public static String communityUrl = null;
	public static String profileUrl = null;
	public static String photoUrl = null;
	public static String mailUrl = null;

	public static int unusedCounter = 0;

	private Command closeCommand;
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
	 * The command that FIRE triggers; paint sets it while installing soft keys, so it always
	 * follows the latest repaint.
	 */
	private Command softKeyCommand;
	private Command unblockCommand;
	private Command captureCommand;
	/**
	 * A one-space label used to fill a soft-key slot; commandAction returns at once on it.
	 */
	private Command blankCommand;
	private Command okCommand;
	private Command noCommand;

	/**
	 * Fixed menus built in initialize(); their second constructor argument equals the actionState
	 * under which getActiveMenu returns them.
	 */
	private PopupMenu mainMenu;
	private PopupMenu groupMenu;
	private PopupMenu settingsMenu;
	private PopupMenu addToGroupMenu;
	private PopupMenu chatRoomsMenu;
	private PopupMenu mailMenu;

	/**
	 * Menus rebuilt per use: confirmMenu for yes/no questions (state 22), inviteMenu as the
	 * progress dialog (23), errorMenu (21), infoMenu (20) and currentMenu for every other state.
	 */
	public PopupMenu confirmMenu;
	public PopupMenu currentMenu;
	public PopupMenu inviteMenu = null;
	public PopupMenu errorMenu = null;
	public PopupMenu infoMenu = null;
	public static String amountLabel = "Amount (AUD$)";
	/**
	 * Graphics of a 1 x 1 off-screen image, so text can be measured with the small font before any
	 * paint.
	 */
	public static Graphics measureGraphics = Image.createImage(1, 1).getGraphics();
	public static Font smallFont;
	public static Font largeFont;
	public int fontHeight = 0;

	/**
	 * The thread starts before the screen metrics are stored; run() first waits for a paint notify
	 * or ten seconds before calling initialize().
	 */
	public MainCanvas(b midlet) {
		this.midlet = midlet;
		uiThread = new Thread(this);
		uiThread.start();
		display = FakeDisplay.getDisplay(this.midlet);
		screenWidth = getWidth();
		screenHeight = getHeight();
		measureGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		// Header height comes from the measuring font: with a baseline of 11 this gives contentTop
		// 15 and, on a 320-pixel screen, contentHeight 305.
		fontHeight = getLineHeight(measureGraphics);
		contentTop = fontHeight + 4;
		contentHeight = screenHeight - contentTop;
		Image image = null;
		try {
			image = MultiME.createImage("/k.png", "bj");
		} catch (Exception e) {
		}
		// the splash logo is kept in the icon cache under index 52
		int[] pixels = new int[7316];
		// The 118 x 62 logo fills the buffer exactly (118 * 62 = 7316) with scan length 118.
		image.getRGB(pixels, 0, 118, 0, 0, 118, 62);
		iconCache.put(new Integer(52), pixels);
	}

	/**
	 * Uses the baseline position as line height unless it is 4 or less, then the full font height:
	 * a baseline of 3 with height 14 gives 14.
	 */
	public static int getLineHeight(Graphics graphics) {
		return graphics.getFont().getBaselinePosition() <= 4 ? graphics.getFont().getHeight()
				: graphics.getFont().getBaselinePosition();
	}

	// icons are 12x12 tiles of /j.png, loaded on first use
	public static int[] getIcon(int index) {
		// Indices outside 0 to 52 return null. Tile position comes from the index: column index /
		// 5, row index % 5, each 12 pixels, so index 7 reads the tile at x 12, y 24. Index 52
		// skips loading because the constructor stored the logo under it.
		if (index >= 0 && index <= 52) {
			if (index != 52 && iconCache.get(new Integer(index)) == null) {
				loadIcon(index / 5 * 12, index % 5 * 12, new Integer(index));
			}
			return (int[]) iconCache.get(new Integer(index));
		}
		return null;
	}

	/**
	 * Copies one 12 x 12 tile (144 pixels) from /j.png at pixel offset x, y into the cache; the
	 * sheet is decoded again on each call.
	 */
	public static void loadIcon(int x, int y, Integer key) {
		Image image = null;
		try {
			image = MultiME.createImage("/j.png", "bj");
		} catch (Exception e) {
		}
		int[] pixels = new int[144];
		image.getRGB(pixels, 0, 12, x, y, 12, 12);
		iconCache.put(key, pixels);
	}

	/**
	 * Counts nested busy periods and notifies the run loop, which may be in its 30-second wait, so
	 * blinking starts without delay.
	 */
	public void startBusy() {
		synchronized (this) {
			busyCount++;
			busy = true;
			try {
				notify();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Decrements the count and clears busy at zero or below: two startBusy calls and one stopBusy
	 * leave busy true.
	 */
	public void stopBusy() {
		synchronized (this) {
			busyCount--;
			if (busyCount <= 0) {
				busy = false;
			}
		}
	}

	/**
	 * Hands image bytes to the current browser page; bytes arriving after the page was closed are
	 * dropped.
	 */
	public void addImageData(byte[] data, int offset, int length) {
		if (browser != null) {
			browser.loadImageData(data, offset, length);
		}
	}

	public void setActionState(int actionState) {
		this.actionState = actionState;
	}

	public int getActionState() {
		return actionState;
	}

	/**
	 * Starts a fresh browser page: resets loadPhase, builds a new FormContext, stores the
	 * normalized base address and clears any menu before requesting the page (request 998) with
	 * optional post data. paint then drives loadPhase as content arrives.
	 */
	public void openPage(String url, String postData, int screen) {
		loadPhase = 0;
		browser = new FormContext(this, network);
		FormContext.baseUrl = Painter.normalizeUrl(url);
		currentScreen = screen;
		actionState = 0;
		network.requestPage((short) 998, url, postData);
		browser.startCursor();
		repaint();
	}

	/**
	 * Maps the protocol code to its display name for titles and progress text; any other code
	 * gives null.
	 */
	public String getProtocolName() {
		if (protocol == 85) {
			return "MSN";
		}
		if (protocol == 86) {
			return "Yahoo!";
		}
		if (protocol == 87) {
			return "AIM";
		}
		return null;
	}

	/**
	 * Runs once on the background thread after the splash. The order matters: contactList and
	 * gradient must exist before ServerConnection, which receives both, and the menu order fixes
	 * the indices that setItem later rewrites.
	 */
	private void initialize() {
		contactList = new ContactList(this);
		gradient = new ColorGradient(this, contactList);
		sendCommand = new Command("Send", Command.OK, 1);
		menuCommand = new Command("Menu", Command.OK, 1);
		selectCommand = new Command("Select", Command.OK, 1);
		editCommand = new Command("Edit", Command.OK, 1);
		continueCommand = new Command("Continue", Command.OK, 1);
		finishCommand = new Command("Finish", Command.OK, 1);
		unblockCommand = new Command("Unblock", Command.OK, 1);
		blankCommand = new Command(" ", Command.OK, 1);
		captureCommand = new Command("Capture", Command.OK, 1);
		writeCommand = new Command("Write", Command.BACK, 1);
		closeCommand = new Command("Close", Command.BACK, 1);
		backCommand = new Command("Back", Command.BACK, 1);
		exitCommand = new Command("Exit", Command.BACK, 1);
		okCommand = new Command("Ok", Command.OK, 1);
		noCommand = new Command("No", Command.BACK, 1);
		setCommandListener(this);
		// Entry 0 ("Chat") is rewritten on each menu opening to Chat, Send Mail or a style-2 Chat
		// depending on the contact.
		mainMenu = new PopupMenu(this, 1, "Menu", 0);
		mainMenu.addItem(-1, "Chat", (byte) 1, null, -1);
		mainMenu.addItem(-1, null, (byte) 1, null, -1);
		mainMenu.addItem(-1, "Make Call", (byte) 1, null, -1);
		mainMenu.addItem(-1, "Send SMS", (byte) 1, null, -1);
		mainMenu.addItem(-1, "Invite Friend", (byte) 1, null, -1);
		mainMenu.addItem(-1, "My Scrapbook", (byte) 1, null, -1);
		mainMenu.addItem(-1, "Set Presence", (byte) 1, null, -1);
		mainMenu.addItem(-1, null, (byte) 1, null, -1);
		mainMenu.addItem(-1, "View Profile", (byte) 1, null, -1);
		mainMenu.addItem(-1, "View Details", (byte) 1, null, -1);
		mainMenu.addItem(-1, "mig33 Community", (byte) 1, null, -1);
		mainMenu.addItem(-1, "Add Contact", (byte) 1, null, -1);
		mainMenu.addItem(-1, "Add Group", (byte) 1, null, -1);
		mainMenu.addItem(-1, "Delete Contact", (byte) 1, null, -1);
		mainMenu.addItem(-1, "Move to Group", (byte) 1, null, -1);
		mainMenu.addItem(-1, null, (byte) 1, null, -1);
		mainMenu.addItem(-1, "My Profile", (byte) 1, null, -1);
		mainMenu.addItem(-1, "My Account", (byte) 1, null, -1);
		mainMenu.addItem(-1, "Other IM", (byte) 1, null, -1);
		mainMenu.addItem(-1, "Settings", (byte) 1, null, -1);
		mainMenu.addItem(-1, "Exit", (byte) 1, null, -1);
		// Entry 0 is rewritten to Expand or Collapse when the group menu opens.
		groupMenu = new PopupMenu(this, 2, "Menu", 0);
		groupMenu.addItem(-1, "Collapse", (byte) 1, null, -1);
		groupMenu.addItem(-1, null, (byte) 1, null, -1);
		groupMenu.addItem(-1, "Make Call", (byte) 1, null, -1);
		groupMenu.addItem(-1, "Send SMS", (byte) 1, null, -1);
		groupMenu.addItem(-1, "Invite Friend", (byte) 1, null, -1);
		groupMenu.addItem(-1, "My Scrapbook", (byte) 1, null, -1);
		groupMenu.addItem(-1, "Set Presence", (byte) 1, null, -1);
		groupMenu.addItem(-1, null, (byte) 1, null, -1);
		groupMenu.addItem(-1, "mig33 Community", (byte) 1, null, -1);
		groupMenu.addItem(-1, "Add Contact", (byte) 1, null, -1);
		groupMenu.addItem(-1, "Add Group", (byte) 1, null, -1);
		groupMenu.addItem(-1, "Rename Group", (byte) 1, null, -1);
		groupMenu.addItem(-1, "Delete Group", (byte) 1, null, -1);
		groupMenu.addItem(-1, null, (byte) 1, null, -1);
		groupMenu.addItem(-1, "My Profile", (byte) 1, null, -1);
		groupMenu.addItem(-1, "My Account", (byte) 1, null, -1);
		groupMenu.addItem(-1, "Other IM", (byte) 1, null, -1);
		groupMenu.addItem(-1, "Settings", (byte) 1, null, -1);
		groupMenu.addItem(-1, "Exit", (byte) 1, null, -1);
		chatRoomsMenu = new PopupMenu(this, 10, "Menu", 0);
		chatRoomsMenu.addItem(-1, "Open Chat Rooms", (byte) 1, null, -1);
		chatRoomsMenu.addItem(-1, null, (byte) 1, null, -1);
		chatRoomsMenu.addItem(-1, "Make Call", (byte) 1, null, -1);
		chatRoomsMenu.addItem(-1, "Send SMS", (byte) 1, null, -1);
		chatRoomsMenu.addItem(-1, "Invite Friend", (byte) 1, null, -1);
		chatRoomsMenu.addItem(-1, "My Scrapbook", (byte) 1, null, -1);
		chatRoomsMenu.addItem(-1, "Set Presence", (byte) 1, null, -1);
		chatRoomsMenu.addItem(-1, null, (byte) 1, null, -1);
		chatRoomsMenu.addItem(-1, "mig33 Community", (byte) 1, null, -1);
		chatRoomsMenu.addItem(-1, "Add Contact", (byte) 1, null, -1);
		chatRoomsMenu.addItem(-1, "Add Group", (byte) 1, null, -1);
		chatRoomsMenu.addItem(-1, null, (byte) 1, null, -1);
		chatRoomsMenu.addItem(-1, "My Profile", (byte) 1, null, -1);
		chatRoomsMenu.addItem(-1, "My Account", (byte) 1, null, -1);
		chatRoomsMenu.addItem(-1, "Other IM", (byte) 1, null, -1);
		chatRoomsMenu.addItem(-1, "Settings", (byte) 1, null, -1);
		chatRoomsMenu.addItem(-1, "Exit", (byte) 1, null, -1);
		mailMenu = new PopupMenu(this, 39, "Menu", 0);
		mailMenu.addItem(-1, "Open Mail", (byte) 1, null, -1);
		mailMenu.addItem(-1, null, (byte) 1, null, -1);
		mailMenu.addItem(-1, "Make Call", (byte) 1, null, -1);
		mailMenu.addItem(-1, "Send SMS", (byte) 1, null, -1);
		mailMenu.addItem(-1, "Add Contact", (byte) 1, null, -1);
		mailMenu.addItem(-1, "Invite Friend", (byte) 1, null, -1);
		mailMenu.addItem(-1, null, (byte) 1, null, -1);
		mailMenu.addItem(-1, "My Account", (byte) 1, null, -1);
		mailMenu.addItem(-1, "My Scrapbook", (byte) 1, null, -1);
		mailMenu.addItem(-1, "mig33 Community", (byte) 1, null, -1);
		mailMenu.addItem(-1, "Other IM", (byte) 1, null, -1);
		mailMenu.addItem(-1, null, (byte) 1, null, -1);
		mailMenu.addItem(-1, "Add Group", (byte) 1, null, -1);
		mailMenu.addItem(-1, "Set Presence", (byte) 1, null, -1);
		mailMenu.addItem(-1, "Settings", (byte) 1, null, -1);
		mailMenu.addItem(-1, "Exit", (byte) 1, null, -1);
		// Entries 0, 1 and 3 are rewritten by index when their values change, so their positions
		// must stay fixed.
		settingsMenu = new PopupMenu(this, 3, "Settings", 0);
		settingsMenu.addItem(-1, "Save Password", (byte) 1, getSetting(1) == 1 ? "ON" : "OFF", -1);
		settingsMenu.addItem(-1, "Sound", (byte) 1, getSetting(2) == 1 ? "ON" : "OFF", -1);
		settingsMenu.addItem(-1, "Blocked Users", (byte) 1, null, -1);
		settingsMenu.addItem(-1, "Current Conn.", (byte) 2, "HTTP", -1);
		// Camera entries get style 2 when Painter reports no camera.
		settingsMenu.addItem(-1, "Camera Settings", Painter.isCameraSupported() ? (byte) 1 : (byte) 2, null, -1);
		settingsMenu.addItem(-1, "Camera Retest", Painter.isCameraSupported() ? (byte) 1 : (byte) 2, null, -1);
		settingsMenu.addItem(-1, "About mig33", (byte) 1, null, -1);
		cameraForm.addCommand(captureCommand);
		cameraForm.addCommand(closeCommand);
		cameraForm.setCommandListener(this);
		network = new ServerConnection(this, midlet, contactList, gradient);
		network.start();
		// With stored credentials the login form opens prefilled (the password only when setting 1
		// is not 0); otherwise the first-run popup page (screen 49) comes first.
		if (ServerConnection.loadCredentials()) {
			page = new FormPage("mig33", 15, null);
			page.setLoginFields(ServerConnection.credentials[0], getSetting(1) == 0 ? null : ServerConnection.credentials[1]);
			currentScreen = 15;
		} else {
			popupPage = new FormPage("mig33", 49, null);
			currentScreen = 49;
		}
	}

	/**
	 * Also installs the soft-key commands for the current state, so every state change needs a
	 * repaint to update the keys.
	 */
	public void paint(Graphics graphics) {
		if (loading) {
			// Centres the logo: 59 is half the 118-pixel width.
			graphics.drawRGB(getIcon(52), 0, 118, screenWidth / 2 - 59, screenHeight / 2 - 34, 118, 62, true);
			graphics.drawString("Loading...", screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
			// Wakes the background thread waiting in run(), so the first painted splash starts
			// initialize().
			synchronized (this) {
				try {
					notify();
				} catch (Exception e) {
				}
			}
		} else {
			// A queued contact request takes over the contact list or chat screen: it switches to
			// the request page (screen 8) for the queue head without removing it.
			if (!requestQueue.isEmpty() && (currentScreen == 10 || currentScreen == 6)) {
				synchronized (requestQueue) {
					String[] request = (String[]) requestQueue.firstElement();
					popupPage = new FormPage("Contact Request", 8, request[0]);
					currentScreen = 8;
					setActionState(0);
				}
			} else if (pendingNotice != null && display.getCurrent() != textInput) {
				if (pendingNoticeType != 1) {
					openPage(pendingNotice, null, 48);
					pendingNotice = null;
					return;
				}
				showMessage(pendingNotice, 43, "Info", 0, currentScreen, 20);
				pendingNotice = null;
			}
			if (currentScreen != 10 && currentScreen != 6) {
				if (currentScreen != 44 && currentScreen != 48 && currentScreen != 46) {
					// Camera screen: drawn only once the capture status reaches 1.
					if (currentScreen == 45) {
						if (cameraCapture.status >= 1) {
							cameraCapture.paint(graphics);
						}
					} else if (currentScreen == 47) {
						filePicker.draw(graphics);
					} else {
						// Builds the form page for the new screen when it changed; screens not
						// listed keep whatever page is set.
						if (page == null || page.screen != currentScreen) {
							switch (currentScreen) {
								case 3:
									page = new FormPage("Add Contact", currentScreen, null);
									break;
								case 4:
									page = new FormPage("Add mig33 contact", currentScreen, null);
									break;
								case 9:
									page = new FormPage("Contact Details", currentScreen, null);
									break;
								case 11:
									page = new FormPage("Create Room", currentScreen, null);
									break;
								case 13:
									page = new FormPage("Connection Type", currentScreen, null);
									break;
								case 14:
									page = new FormPage("Forgot Details", currentScreen, null);
									break;
								case 15: {
									page = new FormPage("Login", currentScreen, null);
									ServerConnection.loadCredentials();
									// The stored password is filled only while setting 1 equals 1.
									page.setLoginFields(ServerConnection.credentials[0],
											getSetting(1) == 1 ? ServerConnection.credentials[1] : null);
									break;
								}
								case 17:
									page = new FormPage("Make Call", currentScreen, null);
									break;
								case 22:
									page = new FormPage(protocol == 85 ? "MSN Setup" : protocol == 86 ? "Yahoo! Setup" : "AIM Setup",
											currentScreen, getProtocolName());
									break;
								case 23:
									page = new FormPage("Invite Friend", currentScreen, null);
									break;
								case 30:
									page = new FormPage("Registration", currentScreen, null);
									break;
								case 34:
									page = new FormPage("Search Room", currentScreen, null);
									break;
								case 40:
									page = new FormPage("Resend Code", currentScreen, null);
									break;
								case 41:
									page = new FormPage("Activate Account", currentScreen, null);
									break;
								case 42:
									// activationRequired decides the title, which paint and the
									// Exit rules below check.
									page = new FormPage(activationRequired ? "Connection Type" : "mig33", currentScreen, null);
									break;
								case 43:
									page = new FormPage("Welcome to mig33", currentScreen, null);
									break;
								default:
									break;
							}
						}
						// The request, about and first-run pages live in popupPage so the form
						// page underneath is kept.
						if (popupPage == null || popupPage.screen != currentScreen) {
							if (currentScreen == 8) {
								popupPage = new FormPage("Contact Request", currentScreen, " ");
							} else if (currentScreen == 1) {
								popupPage = new FormPage("About mig33", currentScreen, null);
							} else if (currentScreen == 49) {
								popupPage = new FormPage("mig33", currentScreen, null);
							}
						}
						// Popup-style screens draw popupPage; every other form screen draws page.
						switch (currentScreen) {
							case 1:
							case 8:
							case 12:
							case 18:
							case 35:
							case 36:
							case 49:
								popupPage.draw(graphics);
								break;
							default:
								page.draw(graphics);
								break;
						}
					}
				} else {
					// Browser screens: the status text follows loadPhase. Phase 1 lays out once
					// the raw lines arrive, then moves to 2 if images are expected or straight to
					// 3.
					if (loadPhase == 0) {
						FormContext.statusText = "Loading...";
					} else if (loadPhase == 1 && FormContext.rawLines != null) {
						try {
							browser.layout(graphics);
							if (totalImages > 0) {
								FormContext.statusText = new StringBuffer("Loading Images ").append(loadedImages).append("/")
										.append(totalImages).toString();
								loadPhase = 2;
							} else {
								loadPhase = 3;
							}
						} catch (Exception e) {
							loadPhase = 3;
							FormContext.statusText = "Error loading";
						}
					} else if (loadPhase == 2) {
						// Phase 3 comes only once loadedImages exceeds totalImages; with 3 images
						// the status still reads "3/3" until the count reaches 4.
						if (loadedImages > totalImages) {
							FormContext.statusText = "Loading Complete";
							loadPhase = 3;
						} else {
							FormContext.statusText = new StringBuffer("Loading Images ").append(loadedImages).append("/")
									.append(totalImages).toString();
						}
					}
					if (loadPhase == 3) {
						browser.stopCursor();
					}
					// The browser reports whether it has a focused item, which decides whether its
					// menu offers Continue.
					focusShown = browser.paint(graphics);
				}
			} else {
				// Contact and chat screens: header from gradient, a blue frame, a white inner area
				// and a clip to it, so list and chat drawing stays inside.
				gradient.draw(graphics);
				graphics.setColor(142, 179, 231);
				graphics.fillRect(0, contentTop, screenWidth, screenHeight - contentTop);
				graphics.setColor(255, 255, 255);
				graphics.fillRect(2, contentTop + 2, screenWidth - 4, contentHeight - 4);
				graphics.setClip(2, contentTop + 2, screenWidth - 4, contentHeight - 4);
				if (gradient.getCurrentIndex() == -1) {
					contactList.paint(graphics);
				} else {
					gradient.getChat(gradient.getCurrentIndex()).draw(graphics);
				}
				// A waiting received file turns into a File Received popup (state 37) on every
				// paint while the queue is non-empty, replacing any other menu state.
				if (!pendingPhotos.isEmpty()) {
					synchronized (pendingPhotos) {
						ImageRequest file = getReceivedFile();
						currentMenu = new PopupMenu(this, 37, "File Received", 0);
						currentMenu.setText(file.getString((short) 4));
						setActionState(37);
					}
				}
				// Bevel: dark lines on the left and top edges, light lines on the right and
				// bottom.
				graphics.setColor(51, 85, 153);
				graphics.drawLine(2, contentTop + contentHeight - 2, 2, contentTop + 2);
				graphics.drawLine(2, contentTop + 2, screenWidth - 2, contentTop + 2);
				graphics.setColor(136, 170, 221);
				graphics.drawLine(screenWidth - 2, contentTop + 2, screenWidth - 2, contentTop + contentHeight - 2);
				graphics.drawLine(screenWidth - 2, contentTop + contentHeight - 2, 2, contentTop + contentHeight - 2);
			}
			// Centres the active menu in the content area with a grey shadow 3 pixels right and
			// down: a 100-wide menu on a 240-wide screen sits at x 70 with its shadow at 73.
			PopupMenu menu = getActiveMenu();
			if (menu != null) {
				graphics.setColor(160, 160, 160);
				graphics.fillRect((screenWidth - menu.width) / 2 + 3, (contentHeight - menu.height) / 2 + contentTop + 3,
						menu.width, menu.height);
				graphics.setClip((screenWidth - menu.width) / 2, (contentHeight - menu.height) / 2 + contentTop, menu.width,
						menu.height);
				menu.draw(graphics);
			}
			// Removes every command and adds back the ones for the current state, so soft keys
			// follow currentScreen and actionState after each repaint.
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
			// With a menu open the keys depend on the menu state. States 20, 21, 23, 37 and 40
			// return without the trailing Back; 37 adds Ok and No and leaves softKeyCommand
			// unchanged.
			if (actionState > 0) {
				switch (actionState) {
					case 8:
						addCommand(finishCommand);
						softKeyCommand = finishCommand;
						break;
					case 20:
						addCommand(continueCommand);
						softKeyCommand = continueCommand;
						return;
					case 21:
					case 23:
					case 40:
						addCommand(blankCommand);
						addCommand(backCommand);
						softKeyCommand = backCommand;
						return;
					case 22:
						addCommand(continueCommand);
						softKeyCommand = continueCommand;
						break;
					case 34:
						addCommand(unblockCommand);
						softKeyCommand = unblockCommand;
						break;
					case 37:
						addCommand(okCommand);
						addCommand(noCommand);
						return;
					default:
						addCommand(selectCommand);
						softKeyCommand = selectCommand;
						break;
				}
				addCommand(backCommand);
			} else {
				// With no menu open the keys depend on the screen.
				switch (currentScreen) {
					case 1:
					case 12:
					case 18:
					case 35:
					case 36:
						addCommand(blankCommand);
						addCommand(closeCommand);
						softKeyCommand = closeCommand;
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
						// Form screens: Continue when the focused field has type 5, Edit
						// otherwise.
						if (page.getFieldType(page.getFocusedIndex()) == 5) {
							addCommand(continueCommand);
							softKeyCommand = continueCommand;
						} else {
							addCommand(editCommand);
							softKeyCommand = editCommand;
						}
						// Screens 41, 15 and 42 get no Back here; 15, and 42 built while
						// activationRequired was false, get Exit, and 42 titled "Connection Type"
						// gets Back instead.
						if (currentScreen != 41 && currentScreen != 15 && currentScreen != 42) {
							addCommand(backCommand);
						}
						if (currentScreen != 15 && (currentScreen != 42 || !page.title.equals("mig33"))) {
							if (currentScreen == 42 && page.title.equals("Connection Type")) {
								addCommand(backCommand);
							}
							break;
						}
						addCommand(exitCommand);
						break;
					// Chat screen: FIRE triggers Write.
					case 6:
						addCommand(menuCommand);
						addCommand(writeCommand);
						softKeyCommand = writeCommand;
						break;
					case 8:
						if (popupPage.getFieldType(popupPage.getFocusedIndex()) == 5) {
							addCommand(continueCommand);
							softKeyCommand = continueCommand;
							break;
						}
						addCommand(editCommand);
						softKeyCommand = editCommand;
						break;
					case 10:
						addCommand(menuCommand);
						softKeyCommand = menuCommand;
						break;
					case 44:
					case 46:
					case 48:
						// While a browser select list is open, Select and Back replace Menu and
						// Close.
						if (selectListOpen) {
							addCommand(selectCommand);
							softKeyCommand = selectCommand;
							addCommand(backCommand);
							break;
						}
						addCommand(menuCommand);
						softKeyCommand = menuCommand;
						addCommand(closeCommand);
						break;
					case 45:
						// Continue appears only once the capture status is 2.
						if (cameraCapture.status == 2) {
							addCommand(continueCommand);
							softKeyCommand = continueCommand;
						}
						addCommand(closeCommand);
						break;
					case 47:
						// Picker state 0 offers Continue and Close; otherwise Continue appears
						// only when image bytes are loaded, and Back is added.
						if (filePicker.state == 0) {
							addCommand(continueCommand);
							addCommand(closeCommand);
							softKeyCommand = continueCommand;
							break;
						}
						if (filePicker.imageData != null) {
							addCommand(continueCommand);
							softKeyCommand = continueCommand;
						} else {
							addCommand(blankCommand);
							softKeyCommand = backCommand;
						}
						addCommand(backCommand);
						break;
					case 49:
						softKeyCommand = continueCommand;
						addCommand(continueCommand);
						addCommand(exitCommand);
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Reads a numbered setting from its own record store as a decimal string in record 1. An empty
	 * store gets a default written and returned: 1, the current enabled flag for 4, 5 and 7, or 0
	 * for 6, 8 and 9. Ids without a store (3 or above 10) leave store null, and the resulting
	 * exception returns 1.
	 */
	public static int getSetting(int setting) {
		int value = 1;
		RecordStore store = null;
		try {
			switch (setting) {
				case 1:
					store = MultiME.openRecordStore("Save Password", true, "bj");
					break;
				case 2:
					store = MultiME.openRecordStore("Sound", true, "bj");
					break;
				case 4:
					store = MultiME.openRecordStore("MSN", true, "bj");
					break;
				case 5:
					store = MultiME.openRecordStore("Yahoo!", true, "bj");
					break;
				case 6:
					store = MultiME.openRecordStore("Show offline contacts", true, "bj");
					break;
				case 7:
					store = MultiME.openRecordStore("AIM", true, "bj");
					break;
				case 8:
					store = MultiME.openRecordStore("Camera Settings", true, "bj");
					break;
				case 9:
					store = MultiME.openRecordStore("Camera Calibration", true, "bj");
					break;
				case 10:
					store = MultiME.openRecordStore("TCP", true, "bj");
					break;
				default:
					break;
			}
			// First read of a fresh store: getSetting(2) finds no records, writes "1" and returns
			// 1.
			if (store.getNumRecords() == 0) {
				if (setting == 4) {
					value = msnEnabled ? 1 : 0;
				} else if (setting == 5) {
					value = yahooEnabled ? 1 : 0;
				} else if (setting == 6) {
					value = 0;
				} else if (setting == 7) {
					value = aimEnabled ? 1 : 0;
				} else if (setting == 8) {
					value = 0;
				} else if (setting == 9) {
					value = 0;
				} else if (setting == 10) {
					return -1;
				}
				byte[] bytes = new StringBuffer().append(value).toString().getBytes();
				store.addRecord(bytes, 0, bytes.length);
				return value;
			}
			// Record ids start at 1, so record 1 is the first value written to the store.
			return Integer.parseInt(new String(store.getRecord(1)));
		} catch (Exception e) {
			return value;
		} finally {
			closeStore(store);
		}
	}

	/**
	 * Overwrites record 1 with the value as a decimal string. Only setting 10 adds a record to an
	 * empty store; for the others record 1 must already exist (getSetting creates it), otherwise
	 * the write fails and the exception is swallowed.
	 */
	public static void setSetting(int setting, int value) {
		RecordStore store = null;
		try {
			switch (setting) {
				case 1:
					store = MultiME.openRecordStore("Save Password", true, "bj");
					break;
				case 2:
					store = MultiME.openRecordStore("Sound", true, "bj");
					break;
				case 4:
					store = MultiME.openRecordStore("MSN", true, "bj");
					break;
				case 5:
					store = MultiME.openRecordStore("Yahoo!", true, "bj");
					break;
				case 6:
					store = MultiME.openRecordStore("Show offline contacts", true, "bj");
					break;
				case 7:
					store = MultiME.openRecordStore("AIM", true, "bj");
					break;
				case 8:
					store = MultiME.openRecordStore("Camera Settings", true, "bj");
					break;
				case 9:
					store = MultiME.openRecordStore("Camera Calibration", true, "bj");
					break;
				case 10:
					store = MultiME.openRecordStore("TCP", true, "bj");
					break;
				default:
					break;
			}
			byte[] bytes = new StringBuffer().append(value).toString().getBytes();
			if (setting == 10 && store.getNumRecords() == 0) {
				store.addRecord(bytes, 0, bytes.length);
			} else {
				store.setRecord(1, bytes, 0, bytes.length);
			}
		} catch (Exception e) {
		} finally {
			closeStore(store);
		}
	}

	/**
	 * Records whether a camera resolution worked (1) or failed (0), one store per resolution named
	 * by its size query; record 1 is added on first write and overwritten later.
	 */
	public static void setResolutionSupported(int resolution, int supported) {
		RecordStore store = null;
		try {
			switch (resolution) {
				case 1:
					store = MultiME.openRecordStore("&width=120&height=160", true, "bj");
					break;
				case 2:
					store = MultiME.openRecordStore("&width=240&height=320", true, "bj");
					break;
				case 3:
					store = MultiME.openRecordStore("&width=288&height=352", true, "bj");
					break;
				case 4:
					store = MultiME.openRecordStore("&width=480&height=640", true, "bj");
					break;
				case 5:
					store = MultiME.openRecordStore("&width=160&height=120", true, "bj");
					break;
				case 6:
					store = MultiME.openRecordStore("&width=320&height=240", true, "bj");
					break;
				case 7:
					store = MultiME.openRecordStore("&width=352&height=288", true, "bj");
					break;
				case 8:
					store = MultiME.openRecordStore("&width=640&height=480", true, "bj");
					break;
				default:
					break;
			}
			byte[] bytes = new StringBuffer().append(supported).toString().getBytes();
			if (store.getNumRecords() == 0) {
				store.addRecord(bytes, 0, bytes.length);
			} else {
				store.setRecord(1, bytes, 0, bytes.length);
			}
		} catch (Exception e) {
		} finally {
			closeStore(store);
		}
	}

	/**
	 * Reads the stored result for a resolution; an empty store gets "0" written and returns 0, and
	 * ids outside 1 to 8 return 0 through the caught exception.
	 */
	public static int getResolutionSupported(int resolution) {
		int supported = 0;
		RecordStore store = null;
		try {
			switch (resolution) {
				case 1:
					store = MultiME.openRecordStore("&width=120&height=160", true, "bj");
					break;
				case 2:
					store = MultiME.openRecordStore("&width=240&height=320", true, "bj");
					break;
				case 3:
					store = MultiME.openRecordStore("&width=288&height=352", true, "bj");
					break;
				case 4:
					store = MultiME.openRecordStore("&width=480&height=640", true, "bj");
					break;
				case 5:
					store = MultiME.openRecordStore("&width=160&height=120", true, "bj");
					break;
				case 6:
					store = MultiME.openRecordStore("&width=320&height=240", true, "bj");
					break;
				case 7:
					store = MultiME.openRecordStore("&width=352&height=288", true, "bj");
					break;
				case 8:
					store = MultiME.openRecordStore("&width=640&height=480", true, "bj");
					break;
				default:
					break;
			}
			if (store.getNumRecords() == 0) {
				byte[] bytes = new StringBuffer().append(supported).toString().getBytes();
				store.addRecord(bytes, 0, bytes.length);
			} else {
				supported = Integer.parseInt(new String(store.getRecord(1)));
			}
		} catch (Exception e) {
		} finally {
			closeStore(store);
		}
		return supported;
	}

	// tries a snapshot at the given resolution and stores whether it worked
	public boolean testCameraResolution(int resolution) {
		Player player = null;
		String size = null;
		try {
			// Three listed device models get the image capture locator and all others the video
			// one; a null deviceModel throws here and the method returns false.
			if (deviceModel.indexOf("Nokia5300") == -1 && deviceModel.indexOf("Nokia6233") == -1
					&& deviceModel.indexOf("Nokia6085") == -1) {
				player = Manager.createPlayer("capture://video");
			} else {
				player = Manager.createPlayer("capture://image");
			}
			player.realize();
			// The preview runs as a GUI primitive; only a successful snapshot after start() counts
			// as support for the size.
			VideoControl control = (VideoControl) player.getControl("VideoControl");
			control.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);
			if (cameraLargeDisplayFlag == 1) {
				control.setDisplaySize(120, 160);
			}
			player.start();
			// The same size strings name the stores in setResolutionSupported, so the stored
			// result and the test use one key; ids outside 1 to 8 leave size null, skip the
			// snapshot and still return true.
			switch (resolution) {
				case 1:
					size = "&width=120&height=160";
					break;
				case 2:
					size = "&width=240&height=320";
					break;
				case 3:
					size = "&width=288&height=352";
					break;
				case 4:
					size = "&width=480&height=640";
					break;
				case 5:
					size = "&width=160&height=120";
					break;
				case 6:
					size = "&width=320&height=240";
					break;
				case 7:
					size = "&width=352&height=288";
					break;
				case 8:
					size = "&width=640&height=480";
					break;
				default:
					break;
			}
			// A snapshot failure is stored as 0 for that size, success as 1; a failure before this
			// point (player creation, realize, start) returns false and stores nothing.
			try {
				if (size != null) {
					control.getSnapshot(new StringBuffer("encoding=jpeg").append(size).toString());
					setResolutionSupported(resolution, 1);
				}
			} catch (Exception e) {
				setResolutionSupported(resolution, 0);
			}
		} catch (Exception e) {
			return false;
		} finally {
			// Stop errors are ignored so close() still runs and frees the camera for the next
			// step.
			if (player != null) {
				try {
					player.stop();
				} catch (Exception e) {
				}
				player.close();
			}
		}
		return true;
	}

	/**
	 * Reads the stored server (1) or port (2) string from record 1; an empty store, another id or
	 * a read error gives null.
	 */
	public static String getServerSetting(int setting) {
		RecordStore store = null;
		try {
			switch (setting) {
				case 1:
					store = MultiME.openRecordStore("Server", true, "bj");
					break;
				case 2:
					store = MultiME.openRecordStore("Port", true, "bj");
					break;
				default:
					break;
			}
			if (store.getNumRecords() == 0) {
				return null;
			}
			return new String(store.getRecord(1));
		} catch (Exception e) {
			return null;
		} finally {
			closeStore(store);
		}
	}

	/**
	 * Stores the server or port string, adding record 1 on first write; a null value or unknown id
	 * fails inside the try and nothing is written.
	 */
	public static void setServerSetting(int setting, String value) {
		RecordStore store = null;
		try {
			switch (setting) {
				case 1:
					store = MultiME.openRecordStore("Server", true, "bj");
					break;
				case 2:
					store = MultiME.openRecordStore("Port", true, "bj");
					break;
				default:
					break;
			}
			byte[] bytes = value.getBytes();
			if (store.getNumRecords() == 0) {
				store.addRecord(bytes, 0, bytes.length);
			} else {
				store.setRecord(1, bytes, 0, bytes.length);
			}
		} catch (Exception e) {
		} finally {
			closeStore(store);
		}
	}

	/**
	 * Closing is best effort: null stores are skipped and close errors swallowed, so the finally
	 * blocks above cannot throw here.
	 */
	public static void closeStore(RecordStore store) {
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	// keeps the last five joined chat rooms
	public void addRecentRoom(String room) {
		RecordStore store = null;
		RecordEnumeration enumeration = null;
		try {
			store = MultiME.openRecordStore("frms", true, "bj");
			enumeration = store.enumerateRecords(null, null, false);
			// Stops without change if the room is already stored; the comparison is exact and
			// case-sensitive.
			for (int i = 1; i <= store.getNumRecords(); i++) {
				if (room.compareTo(new String(enumeration.nextRecord())) == 0) {
					return;
				}
			}
			// At five stored rooms, the first record the unordered enumeration yields is deleted
			// to make room.
			enumeration.reset();
			if (store.getNumRecords() >= 5) {
				store.deleteRecord(enumeration.nextRecordId());
			}
			store.addRecord(room.getBytes(), 0, room.getBytes().length);
			return;
		} catch (Exception e) {
			return;
		} finally {
			closeStore(store);
			if (enumeration != null) {
				enumeration.destroy();
			}
		}
	}

	/**
	 * Joins stored room names, each prefixed by ";": rooms A and B give ";A;B". Opening without
	 * create means a missing store throws and "" is returned.
	 */
	private String getRecentRooms() {
		String rooms = "";
		RecordStore store = null;
		RecordEnumeration enumeration = null;
		try {
			store = MultiME.openRecordStore("frms", false, "bj");
			enumeration = store.enumerateRecords(null, null, false);
			while (enumeration.hasNextElement()) {
				rooms = new StringBuffer(String.valueOf(rooms)).append(";").append(new String(enumeration.nextRecord()))
						.toString();
			}
			return rooms;
		} catch (Exception e) {
		} finally {
			closeStore(store);
			if (enumeration != null) {
				enumeration.destroy();
			}
		}
		return rooms;
	}

	/**
	 * Shows a text popup: menuType 20 uses infoMenu, any other value errorMenu, and actionState
	 * becomes menuType so getActiveMenu finds it. action goes into pendingAction for the Continue
	 * handler; for example 43 restores infoMenu's return state.
	 */
	public void showMessage(String text, int action, String title, int returnState, int screen, int menuType) {
		pendingAction = action;
		currentScreen = screen;
		if (menuType == 20) {
			infoMenu = new PopupMenu(this, menuType, title, returnState);
			infoMenu.setText(text);
		} else {
			errorMenu = new PopupMenu(this, menuType, title, returnState);
			errorMenu.setText(text);
		}
		setActionState(menuType);
	}

	/**
	 * Puts up the progress dialog (state 23) with animation and brings the canvas forward; its
	 * Back cancels the network request and returns to returnState. Most network calls in
	 * commandAction are made just after this.
	 */
	public synchronized void showProgress(String title, int returnState, String text) {
		setActionState(23);
		inviteMenu = new PopupMenu(this, 23, title, returnState);
		inviteMenu.setText(text);
		display.setCurrent(this);
		inviteMenu.startAnimation();
	}

	/**
	 * Builds the per-protocol IM menu (state 24) titled by protocol; Remove IM has style 2 unless
	 * that protocol's enabled flag is set. Its return state is the state that was active when it
	 * opened.
	 */
	public synchronized void showImMenu() {
		String title = null;
		int enabled = 0;
		if (protocol == 85) {
			title = "MSN";
			if (msnEnabled) {
				enabled = 1;
			}
		} else if (protocol == 86) {
			title = "Yahoo!";
			if (yahooEnabled) {
				enabled = 1;
			}
		} else if (protocol == 87) {
			title = "AIM";
			if (aimEnabled) {
				enabled = 1;
			}
		}
		currentMenu = new PopupMenu(this, 24, title, getActionState());
		currentMenu.addItem(-1, "Sign In", (byte) 1, null, -1);
		currentMenu.addItem(-1, "Sign Out", (byte) 1, null, -1);
		currentMenu.addItem(-1, null, (byte) 1, null, -1);
		currentMenu.addItem(-1, "Add/Edit IM", (byte) 1, null, -1);
		currentMenu.addItem(-1, "Remove IM", enabled != 0 ? (byte) 1 : (byte) 2, null, -1);
		setActionState(24);
	}

	/**
	 * Lists the nine camera size choices (state 36) with "*" on the stored setting 8. Tags run 0
	 * to 8 in list order, so the selected index stored on Select equals the tag; untested or
	 * failed sizes get style 2.
	 */
	public void showCameraSettings() {
		int selected = getSetting(8);
		currentMenu = new PopupMenu(this, 36, "Camera Settings", 3);
		currentMenu.addItem(-1, "Camera Default", (byte) 1, selected == 0 ? "*" : null, 0);
		currentMenu.addItem(-1, "120x160", getResolutionSupported(1) == 0 ? (byte) 2 : (byte) 1, selected == 1 ? "*" : null, 1);
		currentMenu.addItem(-1, "240x320", getResolutionSupported(2) == 0 ? (byte) 2 : (byte) 1, selected == 2 ? "*" : null, 2);
		currentMenu.addItem(-1, "288x352", getResolutionSupported(3) == 0 ? (byte) 2 : (byte) 1, selected == 3 ? "*" : null, 3);
		currentMenu.addItem(-1, "480x640", getResolutionSupported(4) == 0 ? (byte) 2 : (byte) 1, selected == 4 ? "*" : null, 4);
		currentMenu.addItem(-1, "160x120", getResolutionSupported(5) == 0 ? (byte) 2 : (byte) 1, selected == 5 ? "*" : null, 5);
		currentMenu.addItem(-1, "320x240", getResolutionSupported(6) == 0 ? (byte) 2 : (byte) 1, selected == 6 ? "*" : null, 6);
		currentMenu.addItem(-1, "352x288", getResolutionSupported(7) == 0 ? (byte) 2 : (byte) 1, selected == 7 ? "*" : null, 7);
		currentMenu.addItem(-1, "640x480", getResolutionSupported(8) == 0 ? (byte) 2 : (byte) 1, selected == 8 ? "*" : null, 8);
		setActionState(36);
	}

	/**
	 * Runs the login follow-up in stages; step says where to start, and each call stops at the
	 * first stage that has something to show. 0 warns when setting 10 equals b.tcpMode while
	 * b.connectionMode equals b.httpMode, 1 sends unactivated accounts to screen 41, 2 shows a
	 * pending announcement, 3 handles IM setup. The dialogs lead back here: Continue on the
	 * warning (20) calls step 1, and closing the announcement (14) calls step 3.
	 */
	public synchronized void continueLogin(int step) {
		if (step == 0 && getSetting(10) == b.tcpMode
				&& b.connectionMode == b.httpMode) {
			showMessage("Your current connection is connected through HTTP instead of TCP.", 20, "Info", 0, currentScreen, 20);
		} else if (step <= 1 && !accountActivated) {
			currentScreen = 41;
			pendingActivation = false;
			setActionState(0);
		} else if (step <= 2 && (announcementMessage != null || announcementUrl != null)) {
			if (announcementType == 1) {
				showMessage(announcementMessage, 14, "Announcement", 0, currentScreen, 20);
			} else {
				pendingAction = 14;
				openPage(announcementUrl, null, 48);
			}
		} else if (step <= 3) {
			// The first protocol whose stored setting is on but whose enabled flag is false opens
			// its setup form (screen 22); with none left the contact list shows and connectNextIm
			// starts connecting from protocol 85.
			protocol = 85;
			loginStage = 0;
			setActionState(0);
			if (getSetting(4) == 1 && !msnEnabled) {
				currentScreen = 22;
				this.page = null;
				protocol = 85;
			} else if (getSetting(5) == 1 && !yahooEnabled) {
				currentScreen = 22;
				this.page = null;
				protocol = 86;
			} else if (getSetting(7) == 1 && !aimEnabled) {
				currentScreen = 22;
				this.page = null;
				protocol = 87;
			} else {
				loginStage = 1;
				currentScreen = 10;
				protocol = 85;
				connectNextIm();
			}
		}
	}

	/**
	 * Connects stored IMs in order, using protocol as the cursor: with protocol 85 and setting 4
	 * off but setting 5 on, the request goes out with type 4. The request type differs from the
	 * protocol code: 2 for 85, 4 for 86, 3 for 87. Past the last, loginStage becomes 4 and the
	 * contact list shows.
	 */
	public synchronized void connectNextIm() {
		if (getSetting(4) == 1 && protocol == 85) {
			showProgress("Connect", 0, "Connecting to MSN");
			network.sendImRequest((short) 206, 2, 1, showOfflineContacts);
		} else if (getSetting(5) == 1 && protocol <= 86) {
			showProgress("Connect", 0, "Connecting to Yahoo!");
			network.sendImRequest((short) 206, 4, 1, showOfflineContacts);
		} else if (getSetting(7) == 1 && protocol <= 87) {
			showProgress("Connect", 0, "Connecting to AIM");
			network.sendImRequest((short) 206, 3, 1, showOfflineContacts);
		} else {
			loginStage = 4;
			currentScreen = 10;
			setActionState(0);
		}
	}

	/**
	 * Returns text unchanged if it fits; otherwise grows a prefix from one character while it is
	 * narrower than maxWidth minus the width of "...", then appends "...". With maxWidth 60 and
	 * "..." 9 wide, it stops at the first prefix 51 or more wide.
	 */
	public static String truncate(String text, int maxWidth, Graphics graphics) {
		if (graphics.getFont().stringWidth(text) <= maxWidth) {
			return text;
		}
		int length;
		for (length = 1; length < text.length() && graphics.getFont().stringWidth(text.substring(0, length)) < maxWidth
				- graphics.getFont().stringWidth("..."); length++) {
		}
		return text.substring(0, length).concat("...");
	}

	public void updateChat(int first, int second) {
		gradient.update(first, second);
	}

	/**
	 * Some phone-number boxes can leave a trailing '\0'; one such character is removed before the
	 * number is sent or stored.
	 */
	private void stripTrailingNull() {
		if (textInput.getConstraints() == javax.microedition.lcdui.TextField.PHONENUMBER && textInput.getString().length() > 0
				&& textInput.getString().charAt(textInput.getString().length() - 1) == '\0') {
			textInput.setString(textInput.getString().substring(0, textInput.getString().length() - 1));
		}
	}

	/**
	 * Lists the fetched rooms (tag -1, price-style "(a/b)" suffix) followed by actions tagged 1 to
	 * 3. Select joins a tag -1 entry and acts on the others by tag; resetting chatRoomPage to 1
	 * makes paging restart from this list.
	 */
	void showChatRooms() {
		chatRoomPage = 1;
		currentMenu = new PopupMenu(this, 7, "Chat Rooms", 0);
		for (int i = 0; i < chatRooms.size(); i++) {
			ImageRequest room = (ImageRequest) chatRooms.elementAt(i);
			currentMenu.addItem(0, room.getString((short) 1), (byte) 1,
					new StringBuffer("(").append(room.getInt((short) 4)).append("/").append(room.getInt((short) 3))
							.append(")").toString(), -1);
		}
		currentMenu.addItem(-1, null, (byte) 1, null, -1);
		currentMenu.addItem(-1, "More Rooms", (byte) 1, null, 1);
		currentMenu.addItem(-1, "Search", (byte) 1, null, 2);
		currentMenu.addItem(-1, "Create Room", (byte) 1, null, 3);
		currentScreen = 10;
		setActionState(7);
	}

	/**
	 * Fills the group chooser (state 8) with tags set to group ids, read later by Finish. Callers
	 * skip the chooser when this returns 1 or less and use the tag of entry 0 directly.
	 */
	private int buildGroupMenu(String title, int returnState) {
		addToGroupMenu = new PopupMenu(this, 8, title, returnState);
		Vector groups = contactList.getGroupItems();
		for (int i = 0; i < groups.size(); i++) {
			addToGroupMenu.addItem(-1, ((ContactItem) groups.elementAt(i)).getGroupName(), (byte) 1, null,
					((ContactItem) groups.elementAt(i)).getGroupId());
		}
		return addToGroupMenu.size();
	}

	/**
	 * Builds the chat menu (state 29) from the current chat's type: type 3 gets room actions, type
	 * 2 group actions, and other chats get Add to Contact List only without a contact id and
	 * Invite and Block only with a known username.
	 */
	private void showChatMenu() {
		ChatWindow chat = gradient.getChat(gradient.getCurrentIndex());
		setActionState(29);
		currentMenu = new PopupMenu(this, 29, "Menu", 0);
		currentMenu.addItem(-1, "View User's Profile", (byte) 1, null, -1);
		if (chat.getType() == 3) {
			currentMenu.addItem(-1, "Private Chat", (byte) 1, null, -1);
			currentMenu.addItem(-1, "Kick User", (byte) 1, null, -1);
			currentMenu.addItem(-1, "Leave Room", (byte) 1, null, -1);
		} else if (chat.getType() == 2) {
			currentMenu.addItem(-1, "Add to Contact List", (byte) 1, null, -1);
			currentMenu.addItem(-1, "Invite User", (byte) 1, null, -1);
			currentMenu.addItem(-1, "Send Photo", (byte) 1, null, -1);
			currentMenu.addItem(-1, "Close Chat", (byte) 1, null, -1);
		} else {
			if (chat.getContactId() == -1) {
				currentMenu.addItem(-1, "Add to Contact List", (byte) 1, null, -1);
			}
			if (chat.getUsername() != null) {
				currentMenu.addItem(-1, "Invite User", (byte) 1, null, -1);
				currentMenu.addItem(-1, "Block User", (byte) 1, null, -1);
			}
			currentMenu.addItem(-1, "Send Photo", (byte) 1, null, -1);
			currentMenu.addItem(-1, "Close Chat", (byte) 1, null, -1);
		}
		display.setCurrent(this);
	}

	/**
	 * Returns to the menu matching the selected list item's type: 0 group menu, 1 contact menu, 3
	 * chat rooms menu, 4 mail menu; other types leave actionState as it was.
	 */
	private void showContactMenu() {
		switch (contactList.getItem(contactList.getSelectedIndex()).getType()) {
			case 0:
				setActionState(2);
				break;
			case 1:
				setActionState(1);
				break;
			case 3:
				setActionState(10);
				break;
			case 4:
				setActionState(39);
				break;
			default:
				break;
		}
	}

	/**
	 * Dispatches on the command and then on actionState, currentScreen and pendingAction. Continue
	 * and Send share one path, chosen in order: open menu, open text box, then the current screen.
	 */
	public void commandAction(Command command, Displayable displayable) {
		// MultiME gets the first look; a true result means it handled the command and nothing
		// below runs.
		if (!MultiME.previewCommandAction(this, command, displayable)) {
			if (command == blankCommand) {
				return;
			}
			// Accepts the offered file: drops it from the queue and opens its address (field 5) as
			// a browser page on screen 48.
			if (command == okCommand) {
				ImageRequest file = getReceivedFile();
				removeReceivedFile();
				loadPhase = 0;
				browser = new FormContext(this, network);
				currentScreen = 48;
				actionState = 0;
				network.sendRequest((short) 998, file.getString((short) 5));
				browser.startCursor();
				repaint();
			} else if (command == noCommand) {
				setActionState(0);
				removeReceivedFile();
				repaint();
			} else if (command == captureCommand) {
				// Status 1 makes paint start drawing the capture screen once the canvas is current
				// again.
				cameraCapture.status = 1;
				display.setCurrent(this);
				cameraCapture.start();
				repaint();
			} else if (command == closeCommand) {
				switch (currentScreen) {
					case 1:
						currentScreen = 10;
						setActionState(3);
						break;
					case 12:
						currentScreen = 11;
						break;
					case 18:
						currentScreen = this.page.screen;
						break;
					case 35:
						currentScreen = 34;
						break;
					case 36:
						currentScreen = 30;
						break;
					// Closing a page cancels its download; an announcement page (pendingAction 14)
					// resumes login at stage 3, otherwise the chat or contact list returns
					// depending on whether a chat is open.
					case 44:
					case 46:
					case 48:
						network.cancel();
						browser.stopCursor();
						if (pendingAction == 14) {
							pendingAction = 0;
							continueLogin(3);
						} else if (gradient.getCurrentIndex() == -1) {
							currentScreen = 10;
						} else {
							currentScreen = 6;
						}
						browser = null;
						break;
					// Camera and file screens go back to the browser page if one is open, else to
					// the chat or list; the camera is released and dropped.
					case 45:
						if (browser != null) {
							currentScreen = 48;
						} else if (gradient.getCurrentIndex() == -1) {
							currentScreen = 10;
						} else {
							currentScreen = 6;
						}
						display.setCurrent(this);
						cameraCapture.release();
						cameraCapture = null;
						break;
					case 47:
						if (browser != null) {
							currentScreen = 48;
						} else if (gradient.getCurrentIndex() == -1) {
							currentScreen = 10;
						} else {
							currentScreen = 6;
						}
						filePicker = null;
						break;
					default:
						break;
				}
				repaint();
			} else if (command == menuCommand) {
				if (currentScreen == 6) {
					showChatMenu();
				} else if (currentScreen == 10) {
					ContactItem item = contactList.getItem(contactList.getSelectedIndex());
					// Opens the menu for the selected item's type, rewriting entry 0 first so it
					// matches the item.
					if (item.getType() == 3) {
						setActionState(10);
						chatRoomsMenu.resetSelection();
					} else if (item.getType() == 4) {
						setActionState(39);
						mailMenu.resetSelection();
					} else if (item.getType() == 0) {
						// A group with no children gets a style-2 Expand. Otherwise the label is
						// Expand while isExpanded() is true and Collapse while false, and the
						// Expand and Collapse handlers pass false and true to setExpanded.
						if (item.getChildCount() == 0) {
							groupMenu.setItem(0, -1, "Expand", (byte) 2, null, -1);
						} else {
							groupMenu.setItem(0, -1, item.isExpanded() ? "Expand" : "Collapse", (byte) 1, null, -1);
						}
						setActionState(2);
						groupMenu.resetSelection();
					} else if (item.getType() == 1) {
						// Chat counts as available when the contact has a chat id and its sort
						// order is not 99. With mailUrl set, an unavailable contact with a user id
						// gets Send Mail instead; otherwise Chat is given style 2.
						int chatAvailable = item.hasChatId() && item.getSortOrder() != 99 ? 1 : 0;
						if (mailUrl != null) {
							if (chatAvailable != 0) {
								mainMenu.setItem(0, -1, "Chat", (byte) 1, null, -1);
							} else if (item.getMigId() != null) {
								mainMenu.setItem(0, -1, "Send Mail", (byte) 1, null, -1);
							} else {
								mainMenu.setItem(0, -1, "Chat", (byte) 2, null, -1);
							}
						} else {
							mainMenu.setItem(0, -1, "Chat", chatAvailable != 0 ? (byte) 1 : (byte) 2, null, -1);
						}
						setActionState(1);
						mainMenu.resetSelection();
					}
				} else if (currentScreen == 48 || currentScreen == 44 || currentScreen == 46) {
					// Browser menu (state 38): Continue only when the page reported a focused
					// item, plus Close Window; its return state is the state that was active
					// before.
					currentMenu = new PopupMenu(this, 38, "Menu", getActionState());
					if (focusShown) {
						currentMenu.addItem(-1, "Continue", (byte) 0, null, -1);
					}
					currentMenu.addItem(-1, "Close Window", (byte) 0, null, -1);
					setActionState(38);
				}
				repaint();
			} else if (command == unblockCommand) {
				// Unblocks the user named by the selected entry of the blocked-users list.
				showProgress("Blocked Users", getActionState(),
						new StringBuffer("Unblocking ").append(currentMenu.getLabel(currentMenu.getSelectedIndex())).toString());
				network.setBlocked(currentMenu.getLabel(currentMenu.getSelectedIndex()), false);
			} else if (command == backCommand) {
				// Back steps out of the open menu to where it came from, per state.
				if (actionState > 0) {
					switch (actionState) {
						case 1:
						case 2:
						case 10:
						case 29:
							setActionState(0);
							break;
						case 3:
						case 9:
						case 25:
						case 27:
							showContactMenu();
							break;
						case 7:
							// If the list's last entry carries tag 1 to 3 this is the base room
							// list, so Back returns to the chat rooms menu; a paged or search list
							// rebuilds the base list instead.
							if (currentMenu.getTag(currentMenu.size() - 1) <= 3 && currentMenu.getTag(currentMenu.size() - 1) != -1) {
								setActionState(10);
								break;
							}
							showChatRooms();
							break;
						case 8:
							// A return state of -1 means no menu to return to.
							setActionState(addToGroupMenu.getReturnState() == -1 ? 0 : addToGroupMenu.getReturnState());
							break;
						case 21:
							// Return state -1 on an error resets to the login screen. While
							// loginStage is 1 a failed IM connect turns that protocol's setting
							// off and tries the next: after a failure on 85, setting 4 becomes 0,
							// protocol 86, and connectNextIm continues.
							if (errorMenu.getReturnState() == -1) {
								currentScreen = 15;
								contactList.resetItems();
								setActionState(0);
								break;
							}
							setActionState(errorMenu.getReturnState());
							if (errorMenu.getReturnState() == 7) {
								showChatRooms();
							} else if (errorMenu.getReturnState() == 29) {
								showChatMenu();
							}
							if (loginStage == 1) {
								if (protocol == 85) {
									protocol = 86;
									setSetting(4, 0);
									connectNextIm();
									break;
								}
								if (protocol == 86) {
									protocol = 87;
									setSetting(5, 0);
									connectNextIm();
									break;
								}
								setSetting(7, 0);
								currentScreen = 10;
								setActionState(0);
							}
							break;
						case 22:
							// A declined confirm from the IM menu rebuilds that menu so its
							// entries reflect the current flags.
							if (confirmMenu.getReturnState() == 24) {
								showImMenu();
								break;
							}
							setActionState(confirmMenu.getReturnState());
							break;
						case 23:
							// Cancels the request behind the progress dialog as well as hiding it.
							setActionState(inviteMenu.getReturnState());
							network.cancel();
							inviteMenu.stopAnimation();
							break;
						case 24:
							// Back from the IM menu shows the protocol picker, marking the flow as
							// IM editing.
							loginStage = 2;
							currentMenu = new PopupMenu(this, 27, "IMs", 0);
							currentMenu.addItem(-1, "MSN", (byte) 1, null, -1);
							currentMenu.addItem(-1, "Yahoo!", (byte) 1, null, -1);
							currentMenu.addItem(-1, "AIM", (byte) 1, null, -1);
							setActionState(27);
							break;
						case 28:
							if (browser != null) {
								currentScreen = 48;
								setActionState(0);
								break;
							}
							setActionState(29);
							showChatMenu();
							break;
						case 30:
						case 31:
						case 32:
						case 33:
						case 35:
							showChatMenu();
							break;
						case 34:
							setActionState(3);
							break;
						case 40:
							// Abandons the camera test: step 9 and a cleared flag stop the run
							// loop's test branch.
							cameraTestStep = 9;
							cameraTesting = false;
							setActionState(3);
							break;
						default:
							setActionState(getActiveMenu().getReturnState());
							break;
					}
				} else if (display.getCurrent() == textInput) {
					// In a text box Back steps one prompt back: from the SMS number (2) to the SMS
					// text, kept in smsText, and from the display name (5) to the mobile number.
					switch (pendingAction) {
						case 0:
						case 1:
							showContactMenu();
							break;
						case 2:
							pendingAction = 1;
							showTextInput("SMS Message:", smsText != null ? smsText : "", 160, javax.microedition.lcdui.TextField.ANY);
							return;
						case 4:
							currentScreen = 3;
							break;
						case 5:
							pendingAction = 4;
							showTextInput("Mobile Number", "", 320, javax.microedition.lcdui.TextField.PHONENUMBER);
							return;
						case 6:
							currentScreen = 17;
							break;
						case 10:
							setActionState(2);
							break;
						case 13:
							currentScreen = 41;
							break;
						case 15:
							currentScreen = 40;
							break;
						case 38:
							showChatMenu();
							break;
						default:
							break;
					}
					display.setCurrent(this);
				} else if (actionState != -1 && currentScreen != 14 && currentScreen != 42 && currentScreen != 30) {
					switch (currentScreen) {
						case 3:
						case 17:
						case 23:
							showContactMenu();
							currentScreen = 10;
							break;
						case 4:
							if (gradient.getCurrentIndex() == -1) {
								currentScreen = 3;
								break;
							}
							currentScreen = 6;
							break;
						case 9:
							if (gradient.getCurrentIndex() != -1) {
								showChatMenu();
								break;
							}
							showContactMenu();
							currentScreen = 10;
							break;
						case 11:
						case 34:
							showChatRooms();
							break;
						case 13:
							currentScreen = 42;
							break;
						case 22:
							// Declining IM setup during login clears that protocol's setting, so
							// continueLogin(3) moves on to the next protocol; during IM editing it
							// returns to the IM menu.
							if (loginStage == 0) {
								switch (protocol) {
									case 85:
										setSetting(4, 0);
										break;
									case 86:
										setSetting(5, 0);
										break;
									case 87:
										setSetting(7, 0);
										break;
									default:
										break;
								}
								continueLogin(3);
								break;
							}
							if (loginStage == 2) {
								loginStage = 4;
								currentScreen = 10;
								showImMenu();
							}
							break;
						case 40:
							currentScreen = 41;
							break;
						case 44:
						case 48:
							selectListOpen = false;
							break;
						case 47:
							// Back on an image preview returns the picker to its list state.
							filePicker.state = 0;
							filePicker.imageData = null;
							filePicker.statusText = "Processing...";
							break;
						default:
							break;
					}
				} else {
					currentScreen = 15;
					setActionState(0);
				}
				repaint();
			} else if (command == selectCommand) {
				PopupMenu menu = getActiveMenu();
				// Select acts on the active menu unless a browser select list is open, which it
				// closes instead; disabled entries are ignored.
				if (menu != null && !selectListOpen) {
					if (!menu.isDisabled(menu.getSelectedIndex())) {
						String label = menu.getLabel(menu.getSelectedIndex());
						switch (actionState) {
							case 7:
								// Tag -1 marks a room: it is recorded as recent and joined
								// (request 703). Tags 4 and 5 step the page and repeat the saved
								// search.
								if (currentMenu.getTag(currentMenu.getSelectedIndex()) != -1) {
									if (currentMenu.getTag(currentMenu.getSelectedIndex()) == 1) {
										searchTerm = null;
										showProgress("Chat Rooms", 0, "Retrieving...");
										network.requestChatRooms(null, -1, null);
									} else if (currentMenu.getTag(currentMenu.getSelectedIndex()) == 2) {
										currentScreen = 34;
										setActionState(0);
									} else if (currentMenu.getTag(currentMenu.getSelectedIndex()) == 3) {
										searchTerm = null;
										currentScreen = 11;
										setActionState(0);
									} else if (currentMenu.getTag(currentMenu.getSelectedIndex()) == 4) {
										showProgress("Chat Rooms", 0, "Retrieving...");
										network.requestChatRooms(searchTerm != null ? searchTerm : null, ++chatRoomPage, null);
									} else if (currentMenu.getTag(currentMenu.getSelectedIndex()) == 5) {
										showProgress("Chat Rooms", 0, "Retrieving...");
										network.requestChatRooms(searchTerm != null ? searchTerm : null, --chatRoomPage, null);
									}
									repaint();
								} else {
									addRecentRoom(currentMenu.getLabel(currentMenu.getSelectedIndex()));
									showProgress("Chat Rooms", 7, "Joining chat room...");
									network.sendRequest((short) 703, currentMenu.getLabel(currentMenu.getSelectedIndex()));
								}
								return;
							case 9: {
								int presence = 1;
								// Maps the presence entry id to the code sent: 10 gives 1, 11
								// gives 4, 12 gives 3, 14 gives 99.
								switch (currentMenu.getId(currentMenu.getSelectedIndex())) {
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
								showProgress("Presence", 0, "Changing Presence");
								network.setPresence(presence);
								return;
							}
							case 25:
								// Opens a chat with the captured contact on the chosen protocol:
								// 1, 4, 6 or 5 by label.
								if (currentMenu.getLabel(currentMenu.getSelectedIndex()).equals("mig33 chat")) {
									gradient.openChat(selectedContact, 1, 1);
								} else if (currentMenu.getLabel(currentMenu.getSelectedIndex()).equals("MSN chat")) {
									gradient.openChat(selectedContact, 4, 1);
								} else if (currentMenu.getLabel(currentMenu.getSelectedIndex()).equals("Yahoo! chat")) {
									gradient.openChat(selectedContact, 6, 1);
								} else if (currentMenu.getLabel(currentMenu.getSelectedIndex()).equals("AIM chat")) {
									gradient.openChat(selectedContact, 5, 1);
								}
								repaint();
								return;
							case 27:
								if (currentMenu.getLabel(currentMenu.getSelectedIndex()).equals("MSN")) {
									protocol = 85;
								} else if (currentMenu.getLabel(currentMenu.getSelectedIndex()).equals("Yahoo!")) {
									protocol = 86;
								} else if (currentMenu.getLabel(currentMenu.getSelectedIndex()).equals("AIM")) {
									protocol = 87;
								}
								showImMenu();
								repaint();
								return;
							case 28:
								// The camera screen shows cameraForm while PhotoCapture starts; if
								// construction throws, an error popup over the chat screen reports
								// the exception text.
								if (currentMenu.getLabel(currentMenu.getSelectedIndex()).equals("From Camera")) {
									try {
										currentScreen = 45;
										actionState = 0;
										cameraForm.deleteAll();
										cameraCapture = new PhotoCapture(this);
										display.setCurrent(cameraForm);
									} catch (Exception e) {
										showMessage(new StringBuffer(
												"Ooops. Unfortunately we detected that your mobile phone does not support taking pictures from the application. Please contact mig33 support to confirm. ")
												.append(e.getMessage()).toString(), pendingAction, "Error", 0, 6, 21);
										repaint();
									}
								} else if (currentMenu.getLabel(currentMenu.getSelectedIndex()).equals("From Storage")) {
									currentScreen = 47;
									actionState = 0;
									filePicker = new PhotoStorage(this);
									filePicker.mode = 0;
									filePicker.start();
									repaint();
								} else if (currentMenu.getLabel(currentMenu.getSelectedIndex()).equals("From Scrapbook")) {
									if (photoUrl == null) {
										showProgress("Send Photo", getActionState(), "Retrieving Info...");
										network.requestInfoPage((byte) 6, null);
									} else {
										openPage(photoUrl, null, 48);
										repaint();
									}
								}
								return;
							case 29:
								// Profile lookup: room and group chats first fetch the user list
								// (requests 707 and 754) with pendingAction 40, so the reply
								// handler knows why; private chats request the profile directly.
								if (currentMenu.getLabel(currentMenu.getSelectedIndex()).equals("View User's Profile")) {
									ChatWindow chat = gradient.getChat(gradient.getCurrentIndex());
									if (chat.getType() == 3) {
										pendingAction = 40;
										showProgress("View User's Profile", getActionState(), "List room users");
										network.sendRequest((short) 707, chat.getRoomName());
									} else if (chat.getType() == 2) {
										pendingAction = 40;
										showProgress("Group Chat", 0, "Retrieving Info...");
										network.sendRequest((short) 754, chat.getRoomName());
									} else if (chat.getUsername() != null) {
										showProgress("View Profile", getActionState(), "Retrieving Info...");
										network.requestInfoPage((byte) 2, chat.getUsername());
									}
								} else if (currentMenu.getLabel(currentMenu.getSelectedIndex()).equals("Invite User")) {
									currentMenu = new PopupMenu(this, 32, "Invite User", 0);
									synchronized (contactList) {
										int count = contactList.getCount();
										for (int i = 0; i < count; i++) {
											// Invitable contacts are list entries of type 1 with a
											// user id, a status other than 99, and not the
											// logged-in user; an empty result shows a warning
											// whose return state is the chat menu.
											if (contactList.getItem(i).getType() == 1 && contactList.getItem(i).getMigId() != null
													&& contactList.getItem(i).getMigStatus() != 99
													&& !contactList.getItem(i).getMigId().equals(ServerConnection.credentials[0])) {
												currentMenu.addItem(-1, contactList.getItem(i).getMigId(), (byte) 1, null, -1);
											}
										}
									}
									if (currentMenu.size() == 0) {
										showMessage("None of your contacts are online.", pendingAction, "Warning", 29, currentScreen, 21);
									} else {
										setActionState(32);
									}
								} else if (currentMenu.getLabel(currentMenu.getSelectedIndex()).equals("Private Chat")) {
									pendingAction = 41;
									showProgress("Private Chat", 29, "Retrieving...");
									network.sendRequest((short) 707, gradient.getChat(gradient.getCurrentIndex()).getRoomName());
								} else if (currentMenu.getLabel(currentMenu.getSelectedIndex()).equals("Kick User")) {
									pendingAction = 39;
									showProgress("Kick User", 29, "Retrieving...");
									network.sendRequest((short) 707, gradient.getChat(gradient.getCurrentIndex()).getRoomName());
								} else if (currentMenu.getLabel(currentMenu.getSelectedIndex()).equals("Leave Room")) {
									showProgress("Leave Room", 0, "Processing...");
									network.sendRequest((short) 704, gradient.getChat(gradient.getCurrentIndex()).getRoomName());
								} else if (currentMenu.getLabel(currentMenu.getSelectedIndex()).equals("Add to Contact List")) {
									if (gradient.getChat(gradient.getCurrentIndex()).getUsername() != null) {
										this.page = new FormPage("Add mig33 contact", 4,
												gradient.getChat(gradient.getCurrentIndex()).getUsername());
										currentScreen = 4;
										setActionState(0);
									} else {
										pendingAction = 42;
										showProgress("Group Chat", 0, "Retrieving Info...");
										network.sendRequest((short) 754, gradient.getChat(gradient.getCurrentIndex()).getRoomName());
									}
								} else if (currentMenu.getLabel(currentMenu.getSelectedIndex()).equals("Block User")) {
									pendingAction = 35;
									confirmMenu = new PopupMenu(this, 22, "Block User", getActionState());
									confirmMenu.setText(new StringBuffer("Are you sure you would like to block ")
											.append(gradient.getChat(gradient.getCurrentIndex()).getUsername()).append(" ?").toString());
									setActionState(22);
								} else if (currentMenu.getLabel(currentMenu.getSelectedIndex()).equals("Close Chat")) {
									if (gradient.getChat(gradient.getCurrentIndex()).getType() == 2) {
										showProgress("Leave Room", 0, "Leaving group chat...");
										network.sendRequest((short) 753, gradient.getChat(gradient.getCurrentIndex()).getRoomName());
									} else {
										gradient.closeCurrent();
										setActionState(0);
									}
								} else if (currentMenu.getLabel(currentMenu.getSelectedIndex()).equals("Send Photo")) {
									// pendingAction -1 marks the photo as going into the current
									// chat when Continue is pressed on the camera or file screen.
									currentMenu = new PopupMenu(this, 28, "Send Photo", getActionState());
									pendingAction = -1;
									currentMenu.addItem(-1, "From Camera", Painter.isCameraSupported() ? (byte) 1 : (byte) 2, null, -1);
									currentMenu.addItem(-1, "From Storage", Painter.isFileSystemSupported() ? (byte) 1 : (byte) 2, null,
											-1);
									currentMenu.addItem(-1, "From Scrapbook", (byte) 1, null, -1);
									setActionState(28);
								}
								repaint();
								return;
							case 30:
								showProgress("Kick User", 0, "Request Kick...");
								network.kickUser(currentMenu.getLabel(currentMenu.getSelectedIndex()),
										gradient.getChat(gradient.getCurrentIndex()).getRoomName());
								return;
							case 31:
								// The first entry prompts for a username (pendingAction 38); any
								// other opens a private chat with the listed name.
								if (currentMenu.getSelectedIndex() == 0) {
									pendingAction = 38;
									showTextInput("Enter Username", "", 320, javax.microedition.lcdui.TextField.ANY);
								} else {
									ContactItem contact = new ContactItem(currentMenu.getLabel(currentMenu.getSelectedIndex()), 1, 1, 0);
									contact.setAttribute(57, currentMenu.getLabel(currentMenu.getSelectedIndex()));
									gradient.openChat(contact, 1, 1);
									setActionState(0);
									repaint();
								}
								return;
							case 32:
								showProgress("Invite User", getActionState(), "Inviting user...");
								// A username is passed only when the chat has no room name; in a
								// room the room name carries the invite.
								network.inviteUser(gradient.getChat(gradient.getCurrentIndex()).getRoomName() != null ? null
										: gradient.getChat(gradient.getCurrentIndex()).getUsername(),
										currentMenu.getLabel(currentMenu.getSelectedIndex()),
										gradient.getChat(gradient.getCurrentIndex()).getRoomName());
								return;
							case 33:
								showProgress("View Profile", getActionState(), "Retrieving Info...");
								network.requestInfoPage((byte) 2, currentMenu.getLabel(currentMenu.getSelectedIndex()));
								return;
							case 35:
								// Only the add-contact lookup (pendingAction 42) acts on the
								// chosen user, opening the add form prefilled.
								if (pendingAction == 42) {
									this.page = new FormPage("Add mig33 contact", 4, currentMenu.getLabel(currentMenu.getSelectedIndex()));
									currentScreen = 4;
									setActionState(0);
								}
								repaint();
								return;
							case 36:
								// Stores the chosen index as setting 8; tags equal indices, so 0
								// means the camera default.
								setSetting(8, currentMenu.getSelectedIndex());
								setActionState(currentMenu.getReturnState());
								repaint();
								return;
							case 38:
								// Continue clears the menu and re-runs the Continue command on the
								// page; Close Window drops the page and returns to the chat or
								// list.
								if (!currentMenu.getLabel(currentMenu.getSelectedIndex()).equals("Close Chat")
										&& !currentMenu.getLabel(currentMenu.getSelectedIndex()).equals("Close Window")) {
									if (currentMenu.getLabel(currentMenu.getSelectedIndex()).equals("Continue")) {
										setActionState(0);
										commandAction(continueCommand, this);
									}
								} else {
									currentScreen = gradient.getCurrentIndex() == -1 ? 10 : 6;
									setActionState(0);
									browser = null;
								}
								repaint();
								return;
							default:
								// Offers one entry per protocol where the contact is reachable; if
								// one entry or none results, the chat opens directly with the last
								// protocol found (1 when none), so a contact reachable only
								// through protocol 4 opens with 4.
								if (label.compareTo("Chat") == 0) {
									int chatProtocol = 1;
									selectedContact = contactList.getItem(contactList.getSelectedIndex());
									currentMenu = new PopupMenu(this, 25, "Chat", getActionState());
									if (selectedContact.getMigId() != null && selectedContact.getMigStatus() != 99) {
										currentMenu.addItem(-1, "mig33 chat", (byte) 1, null, -1);
									}
									if (msnSupported && selectedContact.getMsnId() != null
											&& selectedContact.getMsnStatus() != 99) {
										currentMenu.addItem(-1, "MSN chat", (byte) 1, null, -1);
										chatProtocol = 4;
									}
									if (yahooSupported && selectedContact.getYahooId() != null
											&& selectedContact.getYahooStatus() != 99) {
										currentMenu.addItem(-1, "Yahoo! chat", (byte) 1, null, -1);
										chatProtocol = 6;
									}
									if (aimSupported && selectedContact.getAimId() != null
											&& selectedContact.getAimStatus() != 99) {
										currentMenu.addItem(-1, "AIM chat", (byte) 1, null, -1);
										chatProtocol = 5;
									}
									if (currentMenu.size() > 1) {
										setActionState(25);
									} else {
										gradient.openChat(selectedContact, chatProtocol, 1);
									}
									repaint();
									break;
								}
								if (label.compareTo("Send Mail") == 0) {
									// pendingAction 8 routes the text box result to sendMessage
									// with type 9 for the captured contact.
									selectedContact = contactList.getItem(contactList.getSelectedIndex());
									pendingAction = 8;
									showTextInput("Write Message:", null, 320, javax.microedition.lcdui.TextField.ANY);
									actionState = 0;
									break;
								}
								if (label.compareTo("View Profile") == 0) {
									String username = contactList.getItem(contactList.getSelectedIndex()).getMigId();
									if (username != null) {
										showProgress("View Profile", getActionState(), "Retrieving Info...");
										network.requestInfoPage((byte) 2, username);
										break;
									}
									return;
								}
								// Copies contact fields into the details form by matching
								// text-field labels; the user id is set only when the contact has
								// one.
								if (label.compareTo("View Details") == 0) {
									selectedContact = contactList.getItem(contactList.getSelectedIndex());
									this.page = new FormPage("Contact Details", 9, null);
									for (int i = 0; i < this.page.getFieldCount(); i++) {
										if (this.page.getFieldType(i) == 0) {
											if (this.page.getLabel(i).compareTo("Display Name") == 0) {
												this.page.setValue(i, selectedContact.getNickname());
											} else if (this.page.getLabel(i).compareTo("mig33 Username") == 0
													&& selectedContact.getMigId() != null) {
												this.page.setValue(i, selectedContact.getMigId());
											} else if (this.page.getLabel(i).compareTo("Mobile Number") == 0) {
												this.page.setValue(i, selectedContact.getAlias());
											} else if (this.page.getLabel(i).compareTo("MSN Username") == 0) {
												this.page.setValue(i, selectedContact.getMsnId());
											} else if (this.page.getLabel(i).compareTo("Yahoo! ID") == 0) {
												this.page.setValue(i, selectedContact.getYahooId());
											} else if (this.page.getLabel(i).compareTo("AIM Username") == 0) {
												this.page.setValue(i, selectedContact.getAimId());
											}
										}
									}
									currentScreen = 9;
									setActionState(0);
									repaint();
									break;
								}
								if (label.compareTo("Sign In") == 0) {
									// The request type per protocol follows connectNextIm: 2, 4 or
									// 3; 206 connects and 302 disconnects.
									showProgress("Connect", getActionState(),
											new StringBuffer("Connecting to ").append(getProtocolName()).toString());
									network.sendImRequest((short) 206, protocol == 85 ? 2 : protocol == 86 ? 4 : 3, 1,
											showOfflineContacts);
									break;
								}
								if (label.compareTo("Sign Out") == 0) {
									showProgress("Disconnect", getActionState(),
											new StringBuffer("Disconnecting from ").append(getProtocolName()).toString());
									network.sendImRequest((short) 302, protocol == 85 ? 2 : protocol == 86 ? 4 : 3, -1, false);
									break;
								}
								if (label.compareTo("Add/Edit IM") == 0) {
									// Without cached IM details they are fetched first (command
									// 905); otherwise the setup form opens with the stored name
									// and password tags for the protocol.
									loginStage = 2;
									if (imAccount == null) {
										showProgress("IM Details", getActionState(), "Retrieving Info...");
										network.sendCommand((short) 905);
										break;
									}
									if (protocol == 85) {
										this.page = new FormPage("MSN Setup", 22, "MSN");
										this.page.setLoginFields(imAccount.getString((short) 15) != null ? imAccount.getString((short) 15) : "",
												imAccount.getString((short) 16) != null ? imAccount.getString((short) 16) : "");
									} else if (protocol == 86) {
										this.page = new FormPage("Yahoo! Setup", 22, "Yahoo!");
										this.page.setLoginFields(imAccount.getString((short) 18) != null ? imAccount.getString((short) 18) : "",
												imAccount.getString((short) 19) != null ? imAccount.getString((short) 19) : "");
									} else if (protocol == 87) {
										this.page = new FormPage("AIM Setup", 22, "AIM");
										this.page.setLoginFields(imAccount.getString((short) 21) != null ? imAccount.getString((short) 21) : "",
												imAccount.getString((short) 22) != null ? imAccount.getString((short) 22) : "");
									}
									currentScreen = 22;
									setActionState(0);
									repaint();
									break;
								}
								if (label.compareTo("Open Chat Rooms") == 0) {
									// Clears the old room list and sends the recent rooms string
									// with the request.
									searchTerm = null;
									chatRooms.removeAllElements();
									showProgress("Chat Rooms", 0, "Retrieving...");
									network.requestChatRooms(null, -1, getRecentRooms());
									break;
								}
								if (label.compareTo("Open Mail") == 0) {
									openPage(mailUrl, null, 48);
									repaint();
									break;
								}
								if (label.compareTo("Expand") == 0) {
									synchronized (contactList) {
										contactList.setExpanded(false, contactList.getSelectedIndex());
									}
									setActionState(0);
									repaint();
									break;
								}
								if (label.compareTo("Collapse") == 0) {
									synchronized (contactList) {
										contactList.setExpanded(true, contactList.getSelectedIndex());
										contactList.setRepaintPending(true);
									}
									setActionState(0);
									repaint();
									break;
								}
								// Confirm first (pendingAction 21); Continue then sends request
								// 406 with the contact id. The extra warning appears when the
								// contact has any external IM id.
								if (label.compareTo("Delete Contact") == 0) {
									pendingAction = 21;
									selectedContact = contactList.getItem(contactList.getSelectedIndex());
									confirmMenu = new PopupMenu(this, 22, "Delete Contact", getActionState());
									confirmMenu.setText(new StringBuffer("You are about to delete \"").append(selectedContact.getNickname())
											.append("\" from your contact list.")
											.append(selectedContact.getMsnId() == null && selectedContact.getYahooId() == null
													&& selectedContact.getAimId() == null ? ""
													: "This will also delete this contact from your desktop IM.")
											.toString());
									setActionState(22);
									repaint();
									break;
								}
								if (label.compareTo("Delete Group") == 0) {
									selectedGroup = contactList.getItem(contactList.getSelectedIndex());
									// Deletion is offered only for an empty group while more than
									// one group exists; otherwise a warning returns to the group
									// menu.
									if (selectedGroup.getChildCount() == 0) {
										if (contactList.getGroupItems().size() > 1) {
											pendingAction = 22;
											confirmMenu = new PopupMenu(this, 22, "Delete Group", getActionState());
											confirmMenu.setText(new StringBuffer("You are about to delete the group \"")
													.append(selectedGroup.getGroupName()).append("\" from your contact list.").toString());
											setActionState(22);
										} else {
											showMessage("You must have at least one group.", pendingAction, "Warning", 2, currentScreen, 21);
										}
									} else {
										showMessage("Group must be empty and must not contain hidden contacts.", pendingAction, "Warning",
												2, currentScreen, 21);
									}
									repaint();
									break;
								}
								if (label.compareTo("Exit") == 0) {
									showProgress("Logout", 0, "Logging Out...");
									network.sendCommand((short) 300);
									break;
								}
								if (label.compareTo("About mig33") == 0) {
									currentScreen = 1;
									setActionState(0);
									repaint();
									break;
								}
								if (label.compareTo("Make Call") == 0) {
									// Prefills the call form: destination from the selected
									// contact's alias, origin from originNumber, and when the
									// destination is filled the focus moves past the origin to the
									// next type-5 field.
									if (accountActivated) {
										int destinationFilled = 0;
										currentScreen = 17;
										setActionState(0);
										this.page = new FormPage("Make Call", 17, null);
										ContactItem item = contactList.getItem(contactList.getSelectedIndex());
										for (int i = 0; i < this.page.getFieldCount(); i++) {
											if (this.page.getFieldType(i) == 0) {
												if (this.page.getLabel(i) != null && this.page.getLabel(i).equals("Destination Number")) {
													if (item.getType() == 1 && item.getAlias() != null) {
														this.page.setValue(i, item.getAlias());
														destinationFilled = 1;
													}
												} else if (this.page.getLabel(i) != null && this.page.getLabel(i).equals("Origin Number")) {
													this.page.setValue(i, originNumber);
													if (destinationFilled != 0) {
														// move the focus to the next button
														for (; this.page.getFieldType(i) != 5; i++) {
														}
														this.page.setFocus(i);
													}
												}
											}
										}
									} else {
										// Unactivated accounts get a notice whose Continue
										// (pendingAction 23) goes to the activation screen.
										pendingActivation = true;
										confirmMenu = new PopupMenu(this, 22, "Info", getActionState());
										confirmMenu.setText("You need to activate your account first.");
										setActionState(22);
										pendingAction = 23;
									}
									repaint();
									break;
								}
								if (label.compareTo("Add Contact") == 0) {
									currentScreen = 3;
									setActionState(0);
									repaint();
									break;
								}
								if (label.compareTo("Invite Friend") == 0) {
									currentScreen = 23;
									setActionState(0);
									repaint();
									break;
								}
								if (label.compareTo("My Scrapbook") == 0) {
									if (scrapbookUrl == null) {
										showProgress("My Scrapbook", getActionState(), "Retrieving Info...");
										network.requestInfoPage((byte) 1, null);
										break;
									}
									openPage(scrapbookUrl, null, 48);
									repaint();
									break;
								}
								if (label.compareTo("mig33 Community") == 0) {
									if (communityUrl == null) {
										showProgress("mig33 Community", getActionState(), "Retrieving Info...");
										network.requestInfoPage((byte) 5, null);
										break;
									}
									openPage(communityUrl, null, 48);
									repaint();
									break;
								}
								if (label.compareTo("Add Group") != 0 && label.compareTo("Rename Group") != 0) {
									if (label.compareTo("Send SMS") == 0) {
										// SMS is a two-prompt flow: text first (pendingAction 1),
										// then number, prefilled from the selected contact when it
										// is a type-1 entry.
										if (accountActivated) {
											pendingAction = 1;
											selectedContact = null;
											selectedGroup = null;
											if (contactList.getItem(contactList.getSelectedIndex()).getType() == 1) {
												selectedContact = contactList.getItem(contactList.getSelectedIndex());
											}
											setActionState(0);
											showTextInput("SMS Message:", "", 160, javax.microedition.lcdui.TextField.ANY);
											break;
										}
										pendingActivation = true;
										pendingAction = 23;
										confirmMenu = new PopupMenu(this, 22, "Info", getActionState());
										confirmMenu.setText("You need to activate your account first.");
										setActionState(22);
										repaint();
										break;
									}
									if (label.compareTo("Settings") == 0) {
										// Refreshes the Current Conn. entry from the live
										// connection mode before showing the settings.
										setActionState(3);
										settingsMenu.resetSelection();
										settingsMenu.setItem(3, -1, "Current Conn.", (byte) 2,
												b.connectionMode == b.httpMode ? "HTTP" : "TCP", -1);
										repaint();
										break;
									}
									if (label.compareTo("Move to Group") == 0) {
										selectedContact = contactList.getItem(contactList.getSelectedIndex());
										buildGroupMenu("Add to Group", getActionState());
										setActionState(8);
										repaint();
										break;
									}
									if (label.compareTo("Set Presence") == 0) {
										currentMenu = new PopupMenu(this, 9, "Presence", 0);
										currentMenu.addItem(10, "Online", (byte) 1, null, -1);
										currentMenu.addItem(11, "Away", (byte) 1, null, -1);
										currentMenu.addItem(12, "Busy", (byte) 1, null, -1);
										currentMenu.addItem(14, "Appear Offline", (byte) 1, null, -1);
										setActionState(9);
										repaint();
										break;
									}
									if (label.compareTo("Other IM") == 0) {
										currentMenu = new PopupMenu(this, 27, "IMs", 0);
										currentMenu.addItem(-1, "MSN", (byte) 1, null, -1);
										currentMenu.addItem(-1, "Yahoo!", (byte) 1, null, -1);
										currentMenu.addItem(-1, "AIM", (byte) 1, null, -1);
										setActionState(27);
										repaint();
										break;
									}
									if (label.compareTo("Save Password") == 0) {
										// Toggles the stored value and rereads it for the label,
										// so the menu shows what was stored.
										setSetting(1, getSetting(1) == 1 ? 0 : 1);
										settingsMenu.setItem(0, -1, "Save Password", (byte) 1, getSetting(1) == 1 ? "ON" : "OFF", -1);
										setActionState(3);
										repaint();
										break;
									}
									if (label.compareTo("Sound") == 0) {
										setSetting(2, getSetting(2) == 1 ? 0 : 1);
										settingsMenu.setItem(1, -1, "Sound", (byte) 1, getSetting(2) == 1 ? "ON" : "OFF", -1);
										setActionState(3);
										repaint();
										break;
									}
									if (label.compareTo("My Account") == 0) {
										if (accountUrl == null) {
											showProgress("My Account", getActionState(), "Retrieving Info...");
											network.requestInfoPage((byte) 4, null);
											break;
										}
										openPage(accountUrl, null, 48);
										repaint();
										break;
									}
									if (label.compareTo("My Profile") == 0) {
										if (profileUrl == null) {
											showProgress("My Profile", getActionState(), "Retrieving Info...");
											network.requestInfoPage((byte) 3, null);
											break;
										}
										openPage(profileUrl, null, 48);
										repaint();
										break;
									}
									if (label.compareTo("Remove IM") == 0) {
										pendingAction = 30;
										confirmMenu = new PopupMenu(this, 22, "Remove IM", 24);
										confirmMenu.setText(new StringBuffer("Removing ").append(getProtocolName())
												.append(" IM will remove all ").append(getProtocolName())
												.append(" contacts as well as your login details for that messenger.").toString());
										setActionState(22);
										repaint();
										break;
									}
									if (label.compareTo("Blocked Users") == 0) {
										showProgress("Blocked Users", getActionState(), "Retrieving...");
										network.requestBlockedUsers();
										break;
									}
									if (label.compareTo("Camera Settings") != 0 && label.compareTo("Camera Retest") != 0) {
										break;
									}
									// Retest clears the calibrated flag (setting 9) so the test
									// runs again; otherwise a finished test goes straight to the
									// size list.
									if (label.compareTo("Camera Retest") == 0) {
										setSetting(9, 0);
									}
									cameraTestStep = 1;
									if (getSetting(9) == 0) {
										// the resolution test runs on the UI thread
										cameraTesting = true;
										currentMenu = new PopupMenu(this, 40, "Camera Settings", 3);
										currentMenu.setText(new StringBuffer("Please wait.. ").append(cameraTestStep * 10).append("%")
												.toString());
										setActionState(40);
										// Wakes the run loop, which performs the test steps and
										// updates the progress text.
										synchronized (this) {
											try {
												notify();
											} catch (Exception e) {
											}
										}
										break;
									}
									showCameraSettings();
									repaint();
									break;
								}
								if (label.compareTo("Add Group") == 0) {
									// pendingAction 0 adds a group and 10 renames the captured
									// group; the text box result is handled in the text-box
									// branch.
									pendingAction = 0;
								} else if (label.compareTo("Rename Group") == 0) {
									pendingAction = 10;
									selectedGroup = contactList.getItem(contactList.getSelectedIndex());
								}
								setActionState(0);
								showTextInput(label.equals("Add Group") ? "Group Name" : "New Group Name", "", 320, javax.microedition.lcdui.TextField.ANY);
								break;
						}
					}
				} else {
					// With a browser select list open, Select just closes it.
					browser.clearSelection();
					selectListOpen = false;
					repaint();
				}
			} else if (command == writeCommand) {
				// pendingAction 7 makes Send post the text to the current chat; Send takes the
				// same path as Continue.
				pendingAction = 7;
				setActionState(0);
				textInput = new TextBox("", "", 320, javax.microedition.lcdui.TextField.ANY);
				textInput.addCommand(sendCommand);
				textInput.addCommand(backCommand);
				textInput.setCommandListener(this);
				textInput.setTitle("Write Message:");
				display.setCurrent(textInput);
				softKeyCommand = sendCommand;
			} else if (command != continueCommand && command != sendCommand) {
				// Finish on the group chooser completes the flow that opened it, chosen by screen,
				// using the selected group's tag.
				if (command == finishCommand) {
					if (currentScreen == 3) {
						if (this.page.getLabel(this.page.getFocusedIndex()).equals("Mobile Number")) {
							showProgress("Add Contact", 8, "Processing...");
							network.addContact(textInput.getString(), smsText, null, null, null, null,
									addToGroupMenu.getTag(addToGroupMenu.getSelectedIndex()), false);
						}
					} else if (currentScreen == 10) {
						showProgress("Move to Group", 8, "Processing...");
						network.moveContact(selectedContact.getId(), addToGroupMenu.getTag(addToGroupMenu.getSelectedIndex()));
					} else if (currentScreen == 4) {
						showProgress("Add Contact", 0, "Processing...");
						network.addContact(null, null, smsText, null, null, null,
								addToGroupMenu.getTag(addToGroupMenu.getSelectedIndex()), pendingActivation);
					} else if (currentScreen == 8) {
						String[] request = (String[]) requestQueue.firstElement();
						showProgress("Accept Contact", 0, "Processing...");
						network.acceptContact(request[0], pendingActivation, shareMobile,
								addToGroupMenu.getTag(addToGroupMenu.getSelectedIndex()));
					}
				} else if (command == editCommand) {
					// pendingAction 50 is the default for form edits; screens 9, 15 and 22 use
					// their own codes.
					pendingAction = 50;
					switch (currentScreen) {
						case 4:
						case 9:
						case 15:
						case 22:
						case 30:
							// Only text (0) and password (1) fields open a text box; a type-6
							// field toggles its check instead.
							if (this.page.getFieldType(this.page.getFocusedIndex()) != 0
									&& this.page.getFieldType(this.page.getFocusedIndex()) != 1) {
								if (this.page.getFieldType(this.page.getFocusedIndex()) == 6) {
									this.page.setChecked(this.page.getFocusedIndex(), !this.page.isChecked(this.page.getFocusedIndex()));
									repaint();
								}
								break;
							}
							if (currentScreen == 9) {
								pendingAction = 11;
							} else if (currentScreen == 15) {
								pendingAction = 9;
							} else if (currentScreen == 22) {
								pendingAction = 25;
							}
							// Mobile Number edits as a phone number and Password as a password
							// field except on registration (screen 30), which shows it in clear
							// text.
							showTextInput(this.page.getLabel(this.page.getFocusedIndex()),
									this.page.getValue(this.page.getFocusedIndex()) != null ? this.page.getValue(this.page.getFocusedIndex())
											: "",
									320,
									this.page.getLabel(this.page.getFocusedIndex()).equals("Mobile Number") ? javax.microedition.lcdui.TextField.PHONENUMBER
											: this.page.getLabel(this.page.getFocusedIndex()).equals("Password") && currentScreen != 30 ? javax.microedition.lcdui.TextField.PASSWORD
													: javax.microedition.lcdui.TextField.ANY);
							break;
						case 8:
							popupPage.setChecked(popupPage.getFocusedIndex(), !popupPage.isChecked(popupPage.getFocusedIndex()));
							repaint();
							break;
						default: {
							// Other screens use pendingAction 27, with phone or numeric input
							// where the screen or label calls for it.
							pendingAction = 27;
							int constraints = javax.microedition.lcdui.TextField.ANY;
							if (currentScreen == 23) {
								if (this.page.getLabel(this.page.getFocusedIndex()).equals("Mobile Number")) {
									constraints = javax.microedition.lcdui.TextField.PHONENUMBER;
								}
							} else if (currentScreen == 17) {
								pendingAction = 6;
								constraints = javax.microedition.lcdui.TextField.PHONENUMBER;
							} else if (currentScreen == 40) {
								pendingAction = 15;
								constraints = javax.microedition.lcdui.TextField.PHONENUMBER;
							} else if (currentScreen == 14) {
								pendingAction = 24;
								constraints = javax.microedition.lcdui.TextField.PHONENUMBER;
							} else if (currentScreen == 13 && this.page.getLabel(this.page.getFocusedIndex()).equals("Port")) {
								constraints = javax.microedition.lcdui.TextField.NUMERIC;
							}
							showTextInput(this.page.getLabel(this.page.getFocusedIndex()),
									this.page.getValue(this.page.getFocusedIndex()) != null ? this.page.getValue(this.page.getFocusedIndex())
											: "",
									320, constraints);
							break;
						}
					}
				} else if (command == exitCommand) {
					// Exit on the login and connection screens quits the application; elsewhere it
					// first logs out (command 300).
					if (currentScreen != 15 && currentScreen != 42 && currentScreen != 49) {
						showProgress("Logout", 0, "Logging Out...");
						network.sendCommand((short) 300);
					} else {
						midlet.exitApp();
					}
				}
			} else if (actionState > 0) {
				// Continue with a popup open acts on pendingAction, the flow that opened the
				// popup.
				switch (pendingAction) {
					case 12:
					case 16:
					case 44:
						setActionState(0);
						// Closes the popup; code 12 also returns to login.
						if (pendingAction == 12) {
							currentScreen = 15;
						}
						break;
					case 14:
						// Continuing past the announcement clears it and resumes login at stage 3.
						announcementMessage = null;
						setActionState(0);
						pendingAction = 0;
						continueLogin(3);
						break;
					case 15:
						if (textInput.getString() != null && textInput.getString().length() > 0) {
							stripTrailingNull();
							showProgress("Resend Code", 0, "Requesting Authentication Code...");
							network.sendRequest((short) 205, textInput.getString());
						}
						return;
					case 18:
						// After the activation notice, login continues at stage 1 unless the
						// notice came from a menu action, which returns to the contact list.
						if (!pendingActivation) {
							continueLogin(1);
							break;
						}
						pendingActivation = false;
						currentScreen = 10;
						setActionState(0);
						break;
					case 19:
						setActionState(3);
						break;
					case 20:
						continueLogin(1);
						break;
					case 21:
						// Confirmed deletes send request 406 with the contact id or 409 with the
						// group id.
						showProgress("Delete Contact", 0, "Processing...");
						network.sendRequest((short) 406, selectedContact.getId());
						return;
					case 22:
						showProgress("Delete Group", 0, "Processing...");
						network.sendRequest((short) 409, selectedGroup.getGroupId());
						return;
					case 23:
						currentScreen = 41;
						setActionState(0);
						break;
					case 29:
						showProgress("Make Call", 0, "Request Call Back...");
						network.makeCall(smsText, callbackNumber, 0);
						break;
					case 30:
						// Removing an IM blanks that protocol's name and password tags in
						// imAccount and sends the update.
						loginStage = 3;
						if (imAccount == null) {
							imAccount = new ImageRequest((short) 906);
						}
						if (protocol == 85) {
							showProgress("Remove IM", getActionState(), "Remove MSN...");
							imAccount.addField(new TaggedValue((short) 15, ""));
							imAccount.addField(new TaggedValue((short) 16, ""));
						} else if (protocol == 86) {
							showProgress("Remove IM", getActionState(), "Remove YAHOO...");
							imAccount.addField(new TaggedValue((short) 18, ""));
							imAccount.addField(new TaggedValue((short) 19, ""));
						} else if (protocol == 87) {
							showProgress("Remove IM", getActionState(), "Remove AIM...");
							imAccount.addField(new TaggedValue((short) 21, ""));
							imAccount.addField(new TaggedValue((short) 22, ""));
						}
						network.updateImAccount();
						break;
					case 35:
						showProgress("Block User", 29, "Processing...");
						network.setBlocked(gradient.getChat(gradient.getCurrentIndex()).getUsername(), true);
						break;
					case 38:
						// Opens a private chat with the typed username in lower case; an empty
						// entry leaves the text box up.
						if (textInput.getString() != null && textInput.getString().length() > 0) {
							ContactItem contact = new ContactItem(textInput.getString().toLowerCase(), 1, 1, 0);
							contact.setAttribute(57, textInput.getString().toLowerCase());
							gradient.openChat(contact, 1, 1);
							display.setCurrent(this);
						}
						break;
					case 43:
						setActionState(infoMenu.getReturnState());
						break;
					case 46:
						// Clears the popup and re-runs Continue, so the screen branch handles it.
						setActionState(0);
						commandAction(continueCommand, this);
						break;
					default:
						break;
				}
				repaint();
			} else if (display.getCurrent() == textInput) {
				// A text box result is handled per pendingAction; returns keep the text box
				// showing, breaks return to the canvas.
				switch (pendingAction) {
					case 0:
					case 8:
					case 10:
						if (textInput.getString() != null && textInput.getString().length() > 0) {
							// An empty entry does nothing and leaves the text box up.
							if (pendingAction == 0) {
								showProgress("Add Group", 0, "Processing...");
								network.addGroup(textInput.getString());
							} else if (pendingAction == 10) {
								showProgress("Update", 0, "Processing...");
								network.renameGroup(textInput.getString(), selectedGroup.getGroupId());
							} else if (pendingAction == 8) {
								showProgress("Send Mail", 0, "Processing...");
								network.sendMessage((short) 9, selectedContact.getMigId(), selectedContact.getId(),
										textInput.getString(), null, (short) 1);
							}
						}
						return;
					case 1:
						// SMS step one keeps the text in smsText and asks for the number,
						// prefilled from the captured contact's alias.
						smsText = textInput.getString();
						pendingAction = 2;
						showTextInput("Mobile Number",
								selectedContact != null && selectedContact.getAlias() != null ? selectedContact.getAlias() : "",
								320, javax.microedition.lcdui.TextField.PHONENUMBER);
						return;
					case 2:
						if (textInput.getString() != null && textInput.getString().length() > 0) {
							stripTrailingNull();
							showProgress("SMS", 0, "Sending SMS...");
							network.sendMessage((short) 2, textInput.getString(), -1, smsText, null, (short) 1);
						}
						return;
					case 4:
						// Phone contact step one keeps the number in smsText and asks for the
						// display name.
						if (textInput.getString().length() > 0) {
							stripTrailingNull();
							smsText = textInput.getString();
							pendingAction = 5;
							showTextInput("Display Name", "", 320, javax.microedition.lcdui.TextField.ANY);
						}
						return;
					case 5:
						// With several groups the chooser opens and Finish adds the contact; with
						// one group it is added at once using that group's tag.
						if (buildGroupMenu("Add to Group", getActionState()) > 1) {
							setActionState(8);
							break;
						}
						showProgress("Add Contact", 0, "Processing...");
						network.addContact(textInput.getString(), smsText, null, null, null, null, addToGroupMenu.getTag(0), false);
						return;
					case 6:
					case 9:
					case 11:
					case 15:
					case 24:
					case 25:
					case 27:
						// Form field edits store the text in the focused field; a box titled
						// Username is stored in lower case.
						if (textInput.getTitle().equals("Username")) {
							this.page.setValue(this.page.getFocusedIndex(), textInput.getString().toLowerCase());
							break;
						}
						stripTrailingNull();
						this.page.setValue(this.page.getFocusedIndex(), textInput.getString());
						break;
					case 7: {
						// The trimmed message is added to the local chat before sending: rooms go
						// by room name, contacts by the protocol's recipient name and contact id,
						// and otherwise by username. An empty message leaves the text box up.
						String text = textInput.getString().trim();
						if (text.length() > 0) {
							synchronized (gradient) {
								ChatWindow chat = gradient.getChat(gradient.getCurrentIndex());
								chat.addMessage(0, ServerConnection.credentials[0], text);
								if (chat.getRoomName() != null) {
									network.sendRoomMessage((short) chat.getProtocol(), chat.getRoomName(), text, chat.getType(), null,
											(short) 1);
								} else if (chat.getContactId() != -1) {
									String recipient = null;
									switch (chat.getProtocol()) {
										case 1:
											recipient = chat.getUsername();
											break;
										case 4:
											recipient = chat.getMsnUsername();
											break;
										case 5:
											recipient = chat.getAimUsername();
											break;
										case 6:
											recipient = chat.getYahooId();
											break;
										default:
											break;
									}
									network.sendMessage((short) chat.getProtocol(), recipient, chat.getContactId(), text, null, (short) 1);
								} else if (chat.getUsername() != null) {
									network.sendMessage((short) chat.getProtocol(), chat.getUsername(), -1, text, null, (short) 1);
								}
							}
							currentScreen = 6;
							break;
						}
						return;
					}
					case 13:
						// The activation code goes out as request 204.
						if (textInput.getString() != null && textInput.getString().length() > 0) {
							showProgress("Activate Account", 0, "Processing...");
							network.sendRequest((short) 204, textInput.getString());
						}
						break;
					case 31:
						if (textInput.getString() != null && textInput.getString().length() > 0) {
							// The focused label picks the protocol slot in addContact.
							if (this.page.getLabel(this.page.getFocusedIndex()).equals("MSN")) {
								showProgress("Add Contact", 0, "Processing...");
								network.addContact(null, null, null, null, textInput.getString().trim(), null, -1, false);
							} else if (this.page.getLabel(this.page.getFocusedIndex()).equals("Yahoo!")) {
								showProgress("Add Contact", 0, "Processing...");
								network.addContact(null, null, null, null, null, textInput.getString().trim(), -1, false);
							} else if (this.page.getLabel(this.page.getFocusedIndex()).equals("AIM")) {
								showProgress("Add Contact", 0, "Processing...");
								network.addContact(null, null, null, textInput.getString().trim(), null, null, -1, false);
							}
						}
						return;
					case 47:
						if (textInput.getString() != null && textInput.getString().length() > 0) {
							// Hands the text to the focused browser input; an empty entry keeps
							// the text box showing.
							browser.setInputValue(textInput.getString());
							break;
						}
						return;
					case 50:
						// The two username labels tested here are stored in lower case.
						if (!this.page.getLabel(this.page.getFocusedIndex()).equals("mig33 Username")
								&& !this.page.getLabel(this.page.getFocusedIndex()).equals("Recipient username")) {
							this.page.setValue(this.page.getFocusedIndex(), textInput.getString());
							break;
						}
						this.page.setValue(this.page.getFocusedIndex(), textInput.getString().toLowerCase());
						break;
					default:
						break;
				}
				display.setCurrent(this);
				repaint();
			} else {
				switch (currentScreen) {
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
						// The error popup is prepared first, so a failed check below only has to
						// set its message and switch to state 21.
						errorMenu = new PopupMenu(this, 21, "Error", 0);
						// Help fetches screen-specific help by topic code: 4 call, 5 registration,
						// 2 create room, 1 search room.
						if (this.page.getLabel(this.page.getFocusedIndex()).compareTo("Help?") == 0) {
							if (currentScreen == 17) {
								showProgress("Make Call", 0, "Retrieving help...");
								network.requestHelp(4);
							} else if (currentScreen == 30) {
								showProgress("Registration", 0, "Retrieving help...");
								network.requestHelp(5);
							} else if (currentScreen == 11) {
								showProgress("Create Room", 0, "Retrieving help...");
								network.requestHelp(2);
							} else if (currentScreen == 34) {
								showProgress("Search Room", 0, "Retrieving help...");
								network.requestHelp(1);
							}
						} else if (this.page.getLabel(this.page.getFocusedIndex()).equals("mig33")) {
							currentScreen = 4;
						} else {
							// Button-type fields with these labels start sub-flows through a text
							// box instead of submitting the form.
							if (this.page.getLabel(this.page.getFocusedIndex()).equals("Mobile Number")
									&& this.page.getFieldType(this.page.getFocusedIndex()) == 5) {
								pendingAction = 4;
								showTextInput("Mobile Number", "", 320, javax.microedition.lcdui.TextField.PHONENUMBER);
								return;
							}
							if (this.page.getLabel(this.page.getFocusedIndex()).equals("MSN")) {
								pendingAction = 31;
								showTextInput("MSN Username", "", 320, javax.microedition.lcdui.TextField.ANY);
								return;
							}
							if (this.page.getLabel(this.page.getFocusedIndex()).equals("AIM")) {
								pendingAction = 31;
								showTextInput("AIM Username", "", 320, javax.microedition.lcdui.TextField.ANY);
								return;
							}
							if (this.page.getLabel(this.page.getFocusedIndex()).equals("Yahoo!") && currentScreen == 3) {
								pendingAction = 31;
								showTextInput("Yahoo! ID", "", 320, javax.microedition.lcdui.TextField.ANY);
								return;
							}
							if (this.page.getLabel(this.page.getFocusedIndex()).equals("Connection Type")) {
								activationRequired = true;
								currentScreen = 42;
								repaint();
								return;
							}
							if (this.page.getLabel(this.page.getFocusedIndex()).equals("Enter Code")) {
								pendingAction = 13;
								showTextInput("Enter Code", "", 320, javax.microedition.lcdui.TextField.NUMERIC);
								return;
							}
							if (this.page.getLabel(this.page.getFocusedIndex()).equals("Resend Code")) {
								currentScreen = 40;
							} else if (this.page.getLabel(this.page.getFocusedIndex()).equals("Remind me later")) {
								if (!pendingActivation) {
									continueLogin(2);
								} else {
									pendingActivation = false;
									currentScreen = 10;
								}
							} else if (this.page.getLabel(this.page.getFocusedIndex()).equals("Forgot Details")) {
								currentScreen = 14;
							} else if (!this.page.getLabel(this.page.getFocusedIndex()).equals("Register")) {
								int valid = 1;
								boolean shareMobileChecked = false;
								String username = null;
								String password = null;
								String mobileNumber = null;
								String destinationNumber = null;
								String origin = null;
								String roomName = null;
								String mig33Username = null;
								String displayName = null;
								String msnUsername = null;
								String aimUsername = null;
								String yahooId = null;
								String server = null;
								String port = null;
								for (int index = 0; index < this.page.getFieldCount(); index++) {
									String fieldLabel = this.page.getLabel(index);
									String value = this.page.getValue(index);
									// A field counts as filled only if non-null and non-empty.
									int hasValue = value != null && value.length() > 0 ? 1 : 0;
									if (this.page.getFieldType(index) == 0) {
										// Usernames, display names, passwords, phone numbers, room
										// names, server and port are required; the user id and
										// mobile number are optional on the details screen (9); IM
										// ids are optional.
										if (!fieldLabel.equals("Username") && !fieldLabel.equals("Recipient username")) {
											if (!fieldLabel.equals("Display Name") && !fieldLabel.equals("Your name")) {
												if (fieldLabel.equals("mig33 Username")) {
													if (hasValue != 0) {
														mig33Username = value;
													} else if (currentScreen != 9) {
														valid = 0;
														errorMenu.setMessage(new StringBuffer(String.valueOf(fieldLabel)).append(" is required.")
																.toString());
														// The break leaves the field loop, so validation
														// stops at the first missing field: an empty
														// Password gives "Password is required." and state
														// 21.
														break;
													}
												} else if (fieldLabel.equals("MSN Username")) {
													if (hasValue != 0) {
														msnUsername = value;
													}
												} else if (fieldLabel.equals("AIM Username")) {
													if (hasValue != 0) {
														aimUsername = value;
													}
												} else if (fieldLabel.equals("Yahoo! ID")) {
													if (hasValue != 0) {
														yahooId = value;
													}
												} else if (fieldLabel.equals("Password")) {
													if (hasValue == 0) {
														valid = 0;
														errorMenu.setMessage(new StringBuffer(String.valueOf(fieldLabel)).append(" is required.")
																.toString());
														break;
													}
													password = value;
												} else if (fieldLabel.equals("Mobile Number")) {
													if (hasValue != 0) {
														mobileNumber = value;
													} else if (currentScreen != 9) {
														valid = 0;
														errorMenu.setMessage(new StringBuffer(String.valueOf(fieldLabel)).append(" is required.")
																.toString());
														break;
													}
												} else if (fieldLabel.equals("Destination Number")) {
													if (hasValue == 0) {
														valid = 0;
														errorMenu.setMessage(new StringBuffer(String.valueOf(fieldLabel)).append(" is required.")
																.toString());
														break;
													}
													destinationNumber = value;
												} else if (fieldLabel.equals("Origin Number")) {
													if (hasValue == 0) {
														valid = 0;
														errorMenu.setMessage(new StringBuffer(String.valueOf(fieldLabel)).append(" is required.")
																.toString());
														break;
													}
													origin = value;
												} else if (!fieldLabel.equals("Room Name") && !fieldLabel.equals("New room name")) {
													if (fieldLabel.equals("Server")) {
														if (hasValue == 0) {
															valid = 0;
															errorMenu.setMessage(new StringBuffer(String.valueOf(fieldLabel)).append(" is required.")
																	.toString());
															break;
														}
														server = value;
													} else if (fieldLabel.equals("Port")) {
														if (hasValue == 0) {
															valid = 0;
															errorMenu.setMessage(new StringBuffer(String.valueOf(fieldLabel)).append(" is required.")
																	.toString());
															break;
														}
														port = value;
													}
												} else {
													if (hasValue == 0) {
														valid = 0;
														errorMenu.setMessage(new StringBuffer(String.valueOf(fieldLabel)).append(" is required.")
																.toString());
														break;
													}
													roomName = value;
												}
											} else {
												if (hasValue == 0) {
													valid = 0;
													errorMenu.setMessage(new StringBuffer(String.valueOf(fieldLabel)).append(" is required.")
															.toString());
													break;
												}
												displayName = value;
											}
										} else {
											if (hasValue == 0) {
												valid = 0;
												errorMenu.setMessage(new StringBuffer(String.valueOf(fieldLabel)).append(" is required.")
														.toString());
												break;
											}
											username = this.page.getValue(index);
											if (currentScreen == 15) {
												// On login the Username field is also the account id
												// sent with the password.
												mig33Username = value;
											}
										}
									} else if (this.page.getFieldType(index) == 1) {
										if (fieldLabel.equals("Password")) {
											if (hasValue == 0) {
												valid = 0;
												errorMenu.setMessage(new StringBuffer(String.valueOf(fieldLabel)).append(" is required.")
														.toString());
												break;
											}
											password = value;
											if (currentScreen == 15) {
												password = value.toString();
											}
										}
									} else if (this.page.getFieldType(index) == 6) {
										// Checkboxes are identified by their value: TC must be
										// checked, Share Mobile is read, Save Password is stored
										// at once, and the rest store setting 4, 5, 7 or 6 by
										// label. These writes happen as the loop reaches them,
										// even if a later field fails.
										if (this.page.getValue(index).equals("TC")) {
											if (!this.page.isChecked(index)) {
												valid = 0;
												errorMenu.setMessage("You must agree to the terms and conditions.");
												break;
											}
										} else if (this.page.getValue(index).equals("Share Mobile")) {
											shareMobileChecked = this.page.isChecked(index);
										} else if (this.page.getValue(index).equals("Save Password")) {
											setSetting(1, this.page.isChecked(index) ? 1 : 0);
											settingsMenu.setItem(0, -1, "Save Password", (byte) 1, getSetting(1) == 1 ? "ON" : "OFF", -1);
										} else {
											int settingId;
											if (this.page.getLabel(index).equals("MSN")) {
												settingId = 4;
											} else if (this.page.getLabel(index).equals("Yahoo!")) {
												settingId = 5;
											} else if (this.page.getLabel(index).equals("AIM")) {
												settingId = 7;
											} else {
												settingId = 6;
											}
											setSetting(settingId, this.page.isChecked(index) ? 1 : 0);
											if (this.page.getLabel(index).equals("Show offline contacts")) {
												showOfflineContacts = this.page.isChecked(index);
											}
										}
									}
								}
								// Each screen sends its own request with the collected values.
								if (valid != 0) {
									switch (currentScreen) {
										case 4:
											// The username and share choice are kept in smsText
											// and pendingActivation for Finish in case the group
											// chooser opens.
											smsText = mig33Username;
											pendingActivation = shareMobileChecked;
											if (buildGroupMenu("Add to Group", getActionState()) > 1) {
												setActionState(8);
												repaint();
												break;
											}
											showProgress("Add Contact", 0, "Processing...");
											network.addContact(null, null, mig33Username, null, null, null, addToGroupMenu.getTag(0),
													shareMobileChecked);
											break;
										case 9:
											showProgress("Update Details", 0, "Processing...");
											network.updateContact(displayName, mobileNumber, mig33Username, msnUsername, yahooId, aimUsername,
													selectedContact.getId(), selectedContact.getGroupId());
											break;
										case 11:
											showProgress("Create Room", 0, "Processing...");
											network.sendRequest((short) 705, roomName);
											break;
										case 13:
											// Manual connection: switches to TCP mode with the
											// typed gateway and tests it with command 2.
											b.connectionMode = b.tcpMode;
											GatewayConnection.gatewayHost = server;
											GatewayConnection.gatewayPort = port;
											showProgress("Ping", 0, "Testing Connection...");
											network.sendCommand((short) 2);
											break;
										case 14:
											showProgress("Forgot Details", 0, "Requesting Info...");
											network.forgotDetails(mobileNumber);
											break;
										case 15:
											showProgress("Login", 0, "Connecting...");
											network.login(mig33Username, password);
											break;
										case 17:
											showProgress("Make Call", 0, "Retrieving Info...");
											network.makeCall(origin, destinationNumber, 1);
											break;
										case 22:
											// Adds the typed name and password under the
											// protocol's tags plus a third tag with byte 0, then
											// sends the account update.
											if (imAccount == null) {
												imAccount = new ImageRequest((short) 906);
											}
											if (protocol == 85) {
												showProgress("MSN Setup", getActionState(), "Processing...");
												imAccount.addField(new TaggedValue((short) 15, username));
												imAccount.addField(new TaggedValue((short) 16, password));
												imAccount.addField(new TaggedValue((short) 17, (byte) 0));
											} else if (protocol == 86) {
												showProgress("Yahoo! Setup", getActionState(), "Processing...");
												imAccount.addField(new TaggedValue((short) 18, username));
												imAccount.addField(new TaggedValue((short) 19, password));
												imAccount.addField(new TaggedValue((short) 20, (byte) 0));
											} else if (protocol == 87) {
												showProgress("AIM Setup", getActionState(), "Processing...");
												imAccount.addField(new TaggedValue((short) 21, username));
												imAccount.addField(new TaggedValue((short) 22, password));
												imAccount.addField(new TaggedValue((short) 23, (byte) 0));
											}
											network.updateImAccount();
											break;
										case 23:
											showProgress("Invite Friend", 0, "Processing...");
											network.inviteFriend(mobileNumber, displayName);
											break;
										case 30:
											showProgress("Registration", 0, "Registering User...");
											network.register(username, password, mobileNumber);
											break;
										case 34:
											currentMenu = null;
											// Keeps the search so paging repeats it.
											searchTerm = roomName;
											showProgress("Search Room", 0, "Retrieving Info...");
											network.requestChatRooms(roomName, -1, null);
											break;
										case 40:
											showProgress("Resend Code", 0, "Processing...");
											network.sendRequest((short) 205, mobileNumber);
											break;
										default:
											break;
									}
								} else {
									setActionState(21);
								}
							} else {
								currentScreen = 30;
							}
						}
						repaint();
						break;
					case 8:
						if (popupPage.getLabel(popupPage.getFocusedIndex()).equals("Allow")) {
							// Allow starts from both choices on and turns each off if its checkbox
							// is unchecked, then accepts with the chosen group.
							pendingActivation = true;
							shareMobile = true;
							for (int i = 0; i < popupPage.getFieldCount(); i++) {
								if (popupPage.getFieldType(i) == 6) {
									if (popupPage.getValue(i).equals("Add to Contact List")) {
										if (!popupPage.isChecked(i)) {
											pendingActivation = false;
										}
									} else if (popupPage.getValue(i).equals("Share Mobile") && !popupPage.isChecked(i)) {
										shareMobile = false;
									}
								}
							}
							if (buildGroupMenu("Add to Group", getActionState()) > 1) {
								setActionState(8);
								display.setCurrent(this);
								repaint();
								break;
							}
							showProgress("Accept Contact", 0, "Processing...");
							synchronized (requestQueue) {
								String[] request = (String[]) requestQueue.firstElement();
								network.acceptContact(request[0], pendingActivation, shareMobile, addToGroupMenu.getTag(0));
								break;
							}
						}
						if (popupPage.getLabel(popupPage.getFocusedIndex()).equals("Reject")) {
							showProgress("Contact Request", 0, "Processing...");
							synchronized (requestQueue) {
								String[] request = (String[]) requestQueue.firstElement();
								network.sendRequest((short) 414, request[0]);
								break;
							}
						}
						if (popupPage.getLabel(popupPage.getFocusedIndex()).equals("View User")) {
							synchronized (requestQueue) {
								// View User opens the requester's address, element 1 of the queue
								// head.
								openPage(((String[]) requestQueue.firstElement())[1], null, 48);
							}
							repaint();
						}
						break;
					case 42:
						// Manual goes to the server form; HTTP is stored in setting 10; other
						// choices switch to TCP for this run without storing it.
						if (this.page.getLabel(this.page.getFocusedIndex()).equals("Manual")) {
							currentScreen = 13;
							repaint();
							return;
						}
						if (this.page.getLabel(this.page.getFocusedIndex()).equals("HTTP")) {
							b.connectionMode = b.httpMode;
							setSetting(10, b.connectionMode);
						} else {
							b.connectionMode = b.tcpMode;
						}
						showProgress("Connection", 0, "Connecting...");
						network.sendCommand((short) 2);
						break;
					case 43:
						if (this.page.getLabel(this.page.getFocusedIndex()).equals("Login")) {
							currentScreen = 15;
						} else if (this.page.getLabel(this.page.getFocusedIndex()).equals("Registration")) {
							currentScreen = 30;
						}
						repaint();
						break;
					case 44:
					case 46:
					case 48: {
						// Browser activation returns a link array: element 0 "2" posts element 1
						// into the current chat as a type-5 message, "0" and "1" open element 1
						// with element 2 as post data, and other types open the upload source menu
						// (pendingAction 26).
						String[] link = browser.activateItem();
						if (link != null) {
							if (link[0].equals("2")) {
								synchronized (gradient) {
									ChatWindow chat = gradient.getChat(gradient.getCurrentIndex());
									chat.addMessage(0, ServerConnection.credentials[0], "Sending Photo in progress...");
									if (chat.getContactId() != -1) {
										String recipient = null;
										switch (chat.getProtocol()) {
											case 1:
												recipient = chat.getUsername();
												break;
											case 4:
												recipient = chat.getMsnUsername();
												break;
											case 5:
												recipient = chat.getAimUsername();
												break;
											case 6:
												recipient = chat.getYahooId();
												break;
											default:
												break;
										}
										network.sendMessage((short) chat.getProtocol(), recipient, chat.getContactId(), link[1], null,
												(short) 5);
									} else if (chat.getRoomName() != null) {
										network.sendRoomMessage((short) chat.getProtocol(), chat.getRoomName(), link[1], chat.getType(), null,
												(short) 5);
									}
								}
								currentScreen = 6;
							} else if (!link[0].equals("0") && !link[0].equals("1")) {
								currentMenu = new PopupMenu(this, 28, "Upload Photos", getActionState());
								pendingAction = 26;
								currentMenu.addItem(-1, "From Camera", Painter.isCameraSupported() ? (byte) 1 : (byte) 2, null, -1);
								currentMenu.addItem(-1, "From Storage", Painter.isFileSystemSupported() ? (byte) 1 : (byte) 2, null, -1);
								setActionState(28);
							} else {
								openPage(link[1], link[2], 48);
							}
						}
						repaint();
						break;
					}
					case 45:
					case 47:
						// On the picker list, Continue opens the selected file instead of sending.
						if (currentScreen == 47 && filePicker.state == 0) {
							filePicker.openSelected();
							break;
						}
						// pendingAction -1 sends the snapshot or file bytes into the current chat
						// as a type-2 message.
						if (pendingAction == -1) {
							synchronized (gradient) {
								ChatWindow chat = gradient.getChat(gradient.getCurrentIndex());
								chat.addMessage(0, ServerConnection.credentials[0], "Sending Photo in progress...");
								if (chat.getContactId() != -1) {
									String recipient = null;
									switch (chat.getProtocol()) {
										case 1:
											recipient = chat.getUsername();
											break;
										case 4:
											recipient = chat.getMsnUsername();
											break;
										case 5:
											recipient = chat.getAimUsername();
											break;
										case 6:
											recipient = chat.getYahooId();
											break;
										default:
											break;
									}
									network.sendMessage((short) chat.getProtocol(), recipient, chat.getContactId(),
											"Sending Photo in progress...",
											currentScreen == 45 ? cameraCapture.snapshot : filePicker.imageData, (short) 2);
								} else if (chat.getRoomName() != null) {
									network.sendRoomMessage((short) chat.getProtocol(), chat.getRoomName(), null, chat.getType(),
											currentScreen == 45 ? cameraCapture.snapshot : filePicker.imageData, (short) 2);
								}
							}
							currentScreen = 6;
						} else if (pendingAction == 26) {
							short uploadType = 1;
							if (browser != null) {
								String[] link = browser.activateItem();
								if (link == null) {
									return;
								}
								// The upload type comes from the focused browser link, with type 3
								// sent as 1; without a browser it stays 1.
								uploadType = Short.parseShort(link[0]);
								if (uploadType == 3) {
									uploadType = 1;
								}
							}
							showProgress("Upload Photos", 0, "Processing...");
							byte[] photo = currentScreen == 45 ? cameraCapture.snapshot : filePicker.imageData;
							currentScreen = 48; // before the upload goes: its reply's dialog sets pendingAction and the screen
							pendingAction = -1;
							network.uploadPhoto((short) 1, photo, uploadType);
						}
						repaint();
						break;
					case 49:
						// The first-run popup continues to the connection page, built here with
						// the default title.
						this.page = new FormPage("mig33", 42, null);
						currentScreen = 42;
						repaint();
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Builds a new TextBox per prompt with Continue and Back; the result is handled by
	 * commandAction using the pendingAction set before the call. FIRE maps to Continue afterwards.
	 */
	public void showTextInput(String title, String text, int maxSize, int constraints) {
		textInput = new TextBox(title, text, maxSize, constraints);
		textInput.setCommandListener(this);
		textInput.removeCommand(editCommand);
		textInput.removeCommand(finishCommand);
		textInput.removeCommand(sendCommand);
		textInput.addCommand(continueCommand);
		textInput.addCommand(backCommand);
		display.setCurrent(textInput);
		softKeyCommand = continueCommand;
	}

	/**
	 * Key presses go to MultiME first.
	 */
	public void keyPressed(int keyCode) {
		MultiME.globalKeyPressed(this, keyCode);
	}

	/**
	 * Maps actionState to its menu; states without a fixed menu use currentMenu, and state 0 means
	 * none.
	 */
	private PopupMenu getActiveMenu() {
		if (getActionState() == 0) {
			return null;
		}
		if (getActionState() == 3) {
			return settingsMenu;
		}
		if (getActionState() == 1) {
			return mainMenu;
		}
		if (getActionState() == 2) {
			return groupMenu;
		}
		if (getActionState() == 8) {
			return addToGroupMenu;
		}
		if (getActionState() == 10) {
			return chatRoomsMenu;
		}
		if (getActionState() == 21) {
			return errorMenu;
		}
		if (getActionState() == 20) {
			return infoMenu;
		}
		if (getActionState() == 22) {
			return confirmMenu;
		}
		if (getActionState() == 23) {
			return inviteMenu;
		}
		if (getActionState() == 39) {
			return mailMenu;
		}
		return currentMenu;
	}

	/**
	 * Draws a 4-row arrowhead, widening 2 pixels per row as it moves down and left: from (10, 5)
	 * rows span 10-11, 9-12, 8-13 and 7-14, so it points up. The colour is restored afterwards.
	 */
	public static void drawUpArrow(Graphics graphics, int x, int y) {
		int color = graphics.getColor();
		graphics.setColor(0, 0, 0);
		for (int i = 0; i < 4; i++) {
			graphics.drawLine(x, y, x + 1 + 2 * i, y);
			x--;
			y++;
		}
		graphics.setColor(color);
	}

	/**
	 * Same shape mirrored vertically, starting one row above y and moving up, so the narrow row is
	 * at the bottom.
	 */
	public static void drawDownArrow(Graphics graphics, int x, int y) {
		int color = graphics.getColor();
		graphics.setColor(0, 0, 0);
		y--;
		for (int i = 0; i < 4; i++) {
			graphics.drawLine(x, y, x + 1 + 2 * i, y);
			x--;
			y--;
		}
		graphics.setColor(color);
	}

	/**
	 * Vertical strokes growing 2 pixels per column moving right and up, so the tip points left.
	 */
	public static void drawLeftArrow(Graphics graphics, int x, int y) {
		int color = graphics.getColor();
		graphics.setColor(0, 0, 0);
		for (int i = 0; i < 4; i++) {
			graphics.drawLine(x, y, x, y + 2 * i + 1);
			x++;
			y--;
		}
		graphics.setColor(color);
	}

	/**
	 * Starts one column left of x and moves left, so the tip points right.
	 */
	public static void drawRightArrow(Graphics graphics, int x, int y) {
		int color = graphics.getColor();
		graphics.setColor(0, 0, 0);
		x--;
		for (int i = 0; i < 4; i++) {
			graphics.drawLine(x, y, x, y + 2 * i + 1);
			x--;
			y--;
		}
		graphics.setColor(color);
	}

	/**
	 * Queue operations lock on the vector; removal takes the head and expects the queue to be
	 * non-empty.
	 */
	public void addReceivedFile(ImageRequest file) {
		synchronized (pendingPhotos) {
			pendingPhotos.addElement(file);
		}
	}

	public void removeReceivedFile() {
		synchronized (pendingPhotos) {
			pendingPhotos.removeElementAt(0);
		}
	}

	public ImageRequest getReceivedFile() {
		synchronized (pendingPhotos) {
			if (pendingPhotos.size() > 0) {
				return (ImageRequest) pendingPhotos.elementAt(0);
			}
			return null;
		}
	}

	/**
	 * Background loop: it waits for the splash paint before initializing, then runs one camera
	 * test step per pass, blinks while busy, or sleeps up to 30 seconds until a notify.
	 */
	public void run() {
		while (true) {
			if (loading) {
				synchronized (this) {
					try {
						wait(10000L);
					} catch (Exception e) {
					}
				}
				if (display.getCurrent() != this) {
					return; // the application has ended: its canvas starts nothing
				}
				initialize();
				loading = false;
				repaint();
				continue;
			}
			if (cameraTesting) {
				// Steps 1 to 8 test one size each and report (step * 10)%: after step 8 the text
				// reads 90%, and the next pass stores setting 9 as 1 and shows the size list.
				if (cameraTestStep <= 8) {
					testCameraResolution(cameraTestStep);
					cameraTestStep++;
					currentMenu.setMessage(new StringBuffer("Please wait.. ").append(cameraTestStep * 10).append("%").toString());
				} else {
					cameraTesting = false;
					setSetting(9, 1);
					showCameraSettings();
				}
				repaint();
				continue;
			}
			// While busy, only the header strip is repainted every 750 ms.
			if (busy) {
				cursorBlink = !cursorBlink;
				repaint(0, 0, screenWidth, contentTop);
				try {
					Thread.sleep(750L);
					continue;
				} catch (Exception e) {
					continue;
				}
			}
			synchronized (this) {
				try {
					if (!cameraTesting) wait(30000L); // the Camera Settings notify may come before this wait
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Resets the static state to its declared initial values and registers the class with MultiME
	 * again; the screen metrics and fonts are left as they are.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("bj");
		totalImages = 0;
		loadedImages = 0;
		busy = false;
		loading = true;
		cameraTesting = false;
		cameraTestStart = 1;
		cameraTestStep = 1;
		msnSupported = false;
		yahooSupported = false;
		aimSupported = false;
		msnEnabled = false;
		yahooEnabled = false;
		aimEnabled = false;
		showOfflineContacts = false;
		chatRoomPage = 1;
		deviceModel = null;
		cameraLargeDisplayFlag = 0;
		announcementMessage = null;
		announcementType = 1;
		pendingNotice = null;
		pendingNoticeType = 1;
		serverName = null;
		portName = null;
		connectionFlag = false;
		selectListOpen = false;
		focusShown = false;
		loadPhase = 0;
		iconCache = new Hashtable();
		pendingAction = 0;
		smsText = "";
		callbackNumber = "";
		pendingActivation = false;
		shareMobile = false;
		emptyText = "";
		activationRequired = false;
		scrapbookUrl = null;
		announcementUrl = null;
		accountUrl = null;
		communityUrl = null;
		profileUrl = null;
		photoUrl = null;
		mailUrl = null;
		unusedCounter = 0;
		amountLabel = "Amount (AUD$)";
		measureGraphics = Image.createImage(1, 1).getGraphics();
	}

	/**
	 * Maps the key to a game action; UP and DOWN move the open menu, else scroll or move focus on
	 * the current screen.
	 */
	public void __keyPressed(int keyCode) {
		switch (getGameAction(keyCode)) {
			case Canvas.UP:
				if (actionState > 0) {
					getActiveMenu().moveUp();
					repaint();
					break;
				}
				switch (currentScreen) {
					case 1:
					case 12:
					case 18:
					case 35:
					case 36:
					case 49:
						popupPage.scrollUp();
						repaint();
						break;
					case 6:
						if (gradient.getChat(gradient.getCurrentIndex()).scrollUp()) {
							repaint(0, contentTop, screenWidth, screenHeight - contentTop);
						}
						break;
					case 10:
						contactList.selectPrevious();
						repaint(0, contentTop, screenWidth, screenHeight - contentTop);
						break;
					case 44:
					case 48:
						browser.pageUp();
						repaint();
						break;
					case 47:
						filePicker.scrollUp();
						repaint();
						break;
					default:
						(currentScreen == 8 ? popupPage : this.page).focusPrevious();
						repaint();
						break;
				}
				break;
			case Canvas.LEFT:
				// With no menu on the list or chat screen LEFT and RIGHT switch tabs (1 and 2);
				// browser screens scroll sideways and the picker steps between files.
				if (getActionState() == 0 && (currentScreen == 10 || currentScreen == 6)) {
					gradient.switchTab(1);
					repaint();
					break;
				}
				if (currentScreen != 48 && currentScreen != 44) {
					if (currentScreen == 47) {
						filePicker.previous();
						repaint();
					}
					break;
				}
				browser.scrollLeft();
				repaint();
				break;
			case Canvas.RIGHT:
				if (getActionState() == 0 && (currentScreen == 10 || currentScreen == 6)) {
					gradient.switchTab(2);
					repaint();
					break;
				}
				if (currentScreen != 48 && currentScreen != 44) {
					if (currentScreen == 47) {
						filePicker.next();
						repaint();
					}
					break;
				}
				browser.scrollRight();
				repaint();
				break;
			case Canvas.DOWN:
				if (getActionState() > 0) {
					getActiveMenu().moveDown();
					repaint();
					break;
				}
				switch (currentScreen) {
					case 1:
					case 12:
					case 18:
					case 35:
					case 36:
					case 49:
						popupPage.scrollDown();
						repaint();
						break;
					case 6:
						if (gradient.getChat(gradient.getCurrentIndex()).scrollDown()) {
							repaint(0, contentTop, screenWidth, screenHeight - contentTop);
						}
						break;
					case 10:
						contactList.selectNext();
						repaint(0, contentTop, screenWidth, screenHeight - contentTop);
						break;
					case 44:
					case 48:
						browser.pageDown();
						repaint();
						break;
					case 47:
						filePicker.scrollDown();
						repaint();
						break;
					default:
						(currentScreen == 8 ? popupPage : this.page).focusNext();
						repaint();
						break;
				}
				break;
			case Canvas.FIRE:
				// FIRE on the list runs Menu and then Select, so one press acts on the entry
				// resetSelection leaves current; the Menu command rewrites entry 0 again with its
				// own availability test, which is the one that takes effect.
				if (currentScreen == 10 && getActionState() == 0) {
					ContactItem item = contactList.getItem(contactList.getSelectedIndex());
					if (item.getType() == 3) {
						setActionState(10);
						chatRoomsMenu.resetSelection();
					} else if (item.getType() == 4) {
						setActionState(39);
						mailMenu.resetSelection();
					} else if (item.getType() == 1) {
						setActionState(1);
						int chatAvailable = item.hasChatId() && item.getSortOrder() == 99 ? 0 : 1;
						if (mailUrl != null) {
							if (chatAvailable != 0) {
								mainMenu.setItem(0, -1, "Chat", (byte) 1, null, -1);
							} else if (item.getMigId() != null) {
								mainMenu.setItem(0, -1, "Send Mail", (byte) 1, null, -1);
							} else {
								mainMenu.setItem(0, -1, "Chat", (byte) 2, null, -1);
							}
						} else {
							mainMenu.setItem(0, -1, "Chat", chatAvailable != 0 ? (byte) 1 : (byte) 2, null, -1);
						}
						mainMenu.resetSelection();
					} else if (item.getType() == 0) {
						setActionState(2);
						groupMenu.resetSelection();
					}
					commandAction(menuCommand, this);
					commandAction(selectCommand, this);
					break;
				}
				// Outside browser screens FIRE triggers the last installed soft key.
				if (currentScreen != 48 && currentScreen != 44 && currentScreen != 46) {
					if (softKeyCommand != null) {
						commandAction(softKeyCommand, this);
					}
					break;
				}
				if (selectListOpen) {
					commandAction(selectCommand, this);
					break;
				}
				// On browser screens FIRE closes an open select list, triggers the soft key while
				// a menu is up, or else opens the page menu and selects its current entry.
				if (softKeyCommand != null && getActionState() != 0) {
					commandAction(softKeyCommand, this);
					break;
				}
				commandAction(menuCommand, this);
				commandAction(selectCommand, this);
				break;
			default:
				// Keys with no game action: 3 and 9 move, 1 and 7 jump on the contact list, and 9
				// and 3 scroll browser pages.
				if (getActionState() == 0) {
					if (currentScreen == 10) {
						if (keyCode == Canvas.KEY_NUM3) {
							contactList.moveUp();
						} else if (keyCode == Canvas.KEY_NUM9) {
							contactList.moveDown();
						} else if (keyCode == Canvas.KEY_NUM1) {
							contactList.scrollToTop();
						} else if (keyCode == Canvas.KEY_NUM7) {
							contactList.scrollToBottom();
						}
					} else if (currentScreen == 48 || currentScreen == 46 || currentScreen == 44) {
						if (keyCode == Canvas.KEY_NUM9) {
							browser.scrollDown();
						} else if (keyCode == Canvas.KEY_NUM3) {
							browser.scrollUp();
						}
					}
					repaint();
				}
				break;
		}
	}

	/**
	 * Repeats and releases also go to MultiME first.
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
	 * Clears every static field to zero, false or null, including the icon cache, fonts and
	 * measuring graphics; loading becomes false, so a new canvas needs staticClinitSuperClone to
	 * restore the initial values first.
	 */
	public static void staticSuperCleaningRoutine() {
		screenWidth = 0;
		screenHeight = 0;
		contentTop = 0;
		contentHeight = 0;
		totalImages = 0;
		loadedImages = 0;
		busy = false;
		loading = false;
		cameraTesting = false;
		cameraTestStart = 0;
		cameraTestStep = 0;
		originNumber = null;
		accountActivated = false;
		msnSupported = false;
		yahooSupported = false;
		aimSupported = false;
		msnEnabled = false;
		yahooEnabled = false;
		aimEnabled = false;
		showOfflineContacts = false;
		chatRoomPage = 0;
		deviceModel = null;
		cameraLargeDisplayFlag = 0;
		announcementMessage = null;
		announcementType = 0;
		pendingNotice = null;
		pendingNoticeType = 0;
		serverName = null;
		portName = null;
		connectionFlag = false;
		selectListOpen = false;
		focusShown = false;
		loadPhase = 0;
		iconCache = null;
		pendingAction = 0;
		smsText = null;
		callbackNumber = null;
		pendingActivation = false;
		shareMobile = false;
		currentScreen = 0;
		emptyText = null;
		activationRequired = false;
		scrapbookUrl = null;
		announcementUrl = null;
		accountUrl = null;
		communityUrl = null;
		profileUrl = null;
		photoUrl = null;
		mailUrl = null;
		unusedCounter = 0;
		amountLabel = null;
		measureGraphics = null;
		smallFont = null;
		largeFont = null;
	}
}
