/*
 * Implements the main full-screen canvas of a chat client: it draws every screen, owns the
 * soft-key commands and routes every key press and command. Two integers drive it: the static
 * formState picks which screen paint draws, and dialogState, when positive, picks a MenuForm
 * overlaid on that screen, while inputMode records what the open text box or confirmation is
 * collecting. paint rebuilds a screen's form when its id changes and re-adds the soft commands on
 * every call, and commandAction and __keyPressed act on those fields, usually by sending a
 * NetworkConnection request behind a waiting dialog. A background thread started by the
 * constructor waits for the first paint, builds the menus and network objects, then runs the
 * camera size test and the cursor blink. Settings and recent room names live in small record
 * stores as decimal text.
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
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import com.quavovia.Roshan.RoshanMidletG;
import multime.FakeDisplay;
import multime.MultiME;
import multime.misc.PublicKeys;

/**
 * The canvas is its own CommandListener for itself, the camera form and every text box it creates,
 * and the Runnable for its one background thread, so all input and all timed work pass through
 * this object.
 */
public class hi extends Canvas 
  implements CommandListener, Runnable, PublicKeys {

  /**
   * The four layout values are set once in the constructor from the canvas size; the other code
   * reads them to place lists, menus and repaint regions.
   */
  public static int screenWidth;
  public static int screenHeight;
  /**
   * Top of the content area, one text line plus 4 pixels; everything above it is the header strip
   * that the blink loop repaints on its own.
   */
  public static int chatTop;
  public static int chatHeight;
  /**
   * Incoming contact requests, each a String array whose element 0 is passed to accept or reject
   * and element 1 is opened by View User; only the first element is ever used, and paint switches
   * to form 8 while the vector is non-empty and the contact list or a chat is showing.
   */
  public Vector contactRequests = new Vector();

  private RoshanMidletG midlet;
  /**
   * Holds the open chat windows; a focus index of -1 means the contact list itself is showing
   * rather than any window.
   */
  public ContactPanel contactPanel = null;
  public ContactList contactList = null;
  private CameraView cameraView = null;
  private NetworkConnection network = null;
  private ChatSession chatSession = null;
  private StorageBrowser storageBrowser = null;
  public Form cameraForm = new Form("Camera");
  /**
   * Serves the editable forms; paint builds a new one whenever its formId differs from formState,
   * so values typed into it survive only while formState stays the same.
   */
  public ChatForm currentForm = null;
  /**
   * Serves forms 1, 8 and 49 and is also what paint draws for the ids 12, 18, 35 and 36; it is
   * rebuilt on the same id-mismatch rule as currentForm.
   */
  public ChatForm secondaryForm = null;
  public ContactItem selectedGroup;
  public ContactItem selectedContact;
  public Vector chatRooms = new Vector();
  /**
   * Queue of received-file messages: push appends and peek and pop work on element 0, so the
   * oldest is shown first by the File Received prompt and answered by the Ok or No command.
   */
  private Vector messageStack = new Vector();
  /**
   * Nesting count of busy operations; blinkActive stays true while it is above zero, which keeps
   * run toggling the cursor.
   */
  public int busyCount = 0;
  /**
   * imageTotal and imagesLoaded drive the "Loading Images" status while a chat page loads; paint
   * finishes loading once imagesLoaded is greater than imageTotal.
   */
  public static int imageTotal;
  public static int imagesLoaded;
  public static boolean blinkActive;
  /**
   * True from class set-up until run has finished initUi; while it is true paint draws only the
   * splash and nothing else of the UI exists yet.
   */
  public static boolean loading;
  /**
   * Camera size test state: run tests one size per pass while cameraTestRunning is set, with
   * cameraTestIndex stepping from 1 to 8 and 9 meaning finished.
   */
  public static boolean cameraTestRunning;
  public static int sessionStep;
  public static int cameraTestIndex;
  /**
   * IM protocol code, 85, 86 or 87 for the three external services that getProtocolName names; the
   * starting value 1 matches none of them until a flow sets it.
   */
  public int imProtocol = 1;
  public static String originNumber;
  public static boolean activated;
  public static boolean msnEnabled;
  public static boolean yahooEnabled;
  public static boolean aimEnabled;
  public static boolean msnSignedIn;
  public static boolean yahooSignedIn;
  public static boolean aimSignedIn;
  public static boolean showOfflineContacts;
  /**
   * Page number of the chat room list; reset to 1 whenever the list is rebuilt and moved by one
   * for the next and previous page rows.
   */
  public static int chatRoomPage;
  public static String deviceModel;
  /**
   * When 1, the camera preview in captureSnapshot is sized 120 by 160 before starting; any other
   * value leaves the default size.
   */
  public static int cameraSizeFlag;
  public static String announcementText;
  public static byte announcementType;
  /**
   * Message waiting to be shown; paint consumes it once no text box is showing, using
   * pendingMessageType to decide between an Info dialog (type 1) and opening it as a chat page
   * (any other type).
   */
  public static String pendingMessage;
  public static byte pendingMessageType;
  public static String pendingMessageTitle;
  public static String pendingMessageBody;
  public static boolean pendingFlag;
  private String roomSearchName;
  /**
   * Where the IM sign-in flow stands: 0 while a start-up setup form is open, 1 while connecting
   * the enabled services in turn, 2 while editing an account from the menu, 3 while removing one,
   * 4 when done; Back and error handlers branch on it.
   */
  public int connectStage = 0;
  /**
   * While set during a chat page, the soft keys become Select and Back and Select goes straight to
   * chatSession.confirmSelection instead of any menu.
   */
  public static boolean commandsLocked;
  /**
   * Result of the last paintChat call; the chat page menu offers Continue only when it is true.
   */
  private static boolean chatRendered;
  /**
   * Chat page load progress advanced by paint: 0 shows Loading, 1 means history is ready to draw,
   * 2 waits for images, 3 finishes the load.
   */
  public static int chatState;
  public Vector messageQueue = new Vector();
  /**
   * Pixel arrays keyed by Integer: 0 to 51 are 12 by 12 tiles cut from the emoticon sheet on first
   * use, 52 is the 118 by 62 splash image stored by the constructor.
   */
  public static Hashtable emoticonCache;
  /**
   * Toggled by run every 750 ms while blinkActive is set; only the header strip is repainted for
   * it.
   */
  public boolean cursorVisible = false;
  private Thread uiThread;
  /**
   * 0 means no overlay; any positive value picks the overlay menu through getCurrentMenu and
   * changes the soft keys in paint, and Back also tests for -1.
   */
  private int dialogState = 0;
  /**
   * Static code for what the current text box or confirmation is collecting; Continue and Back in
   * commandAction branch on it, so each flow sets it just before opening its box or dialog.
   */
  public static int inputMode;
  private TextBox textBox;
  public FakeDisplay display;
  /**
   * Holds the first answer of a two-step input, such as the SMS text while the number is typed or
   * the number while the display name is typed, and the user name chosen before the group picker.
   */
  public static String lastText;
  public static String lastSecondaryText;
  /**
   * Multi-use flag: set when Make Call or Send SMS is refused for lack of activation so that
   * leaving the activation screens returns to the contact list, and reused in the add and accept
   * contact flows to carry a checkbox choice into the later network call.
   */
  private static boolean activationPending;
  private static boolean sharePending;
  /**
   * Current screen id; paint chooses what to draw from it, and most handlers move the UI by
   * assigning it and repainting.
   */
  public static int formState;
  public static String emptyString;
  /**
   * Account message of type 906 holding per-protocol user name and password fields; when null it
   * is requested with action 905, and setup or removal add fields to it before submitIM sends it.
   */
  public ImMessage imAccountData = null;
  /**
   * Set when the user opens Connection Type from a form, which makes form 42 titled "Connection
   * Type" and gives it Back instead of Exit.
   */
  public static boolean connectionTypeSet;
  /**
   * The page addresses start null; each menu entry that uses one first asks the server for it when
   * null and otherwise opens it as a chat page.
   */
  public static String scrapbookUrl;
  public static String announcementUrl;
  public static String accountUrl;
  public static String communityUrl;
  public static String profileUrl;
  public static String photoUrl;
  public static String mailUrl;
  public static int zeroValue;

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
   * The command the fire key runs; paint sets it together with the visible soft keys, and some
   * states leave it unchanged.
   */
  private Command primaryCommand;
  private Command unblockCommand;
  private Command captureCommand;
  private Command blankCommand;
  private Command okCommand;
  private Command noCommand;
  /**
   * The four context menus, built once in initUi, are reused and edited in place; activeMenu
   * instead holds whichever list was built most recently for a dynamic overlay.
   */
  private MenuForm chatMenu;
  private MenuForm groupMenu;
  private MenuForm settingsMenu;
  private MenuForm contactSelectMenu;
  private MenuForm roomMenu;
  private MenuForm mailMenu;
  public MenuForm blockDialog;
  public MenuForm activeMenu;
  public MenuForm confirmMenu = null;
  public MenuForm errorMenu = null;
  public MenuForm infoMenu = null;
  public static String amountLabel;
  /**
   * Graphics of a 1 by 1 off-screen image, used only to measure the header font before the canvas
   * has painted.
   */
  public static Graphics measureGraphics;
  public static Font smallFont;
  public static Font largeFont;
  public int lineHeight = 0;

  static {
    // The same starting values are assigned again by staticClinitSuperClone, so a change here must
    // be repeated there.
    MultiME.classLoaded("hi");
    imageTotal = 0;
    imagesLoaded = 0;
    blinkActive = false;
    loading = true;
    cameraTestRunning = false;
    sessionStep = 1;
    cameraTestIndex = 1;
    msnEnabled = false;
    yahooEnabled = false;
    aimEnabled = false;
    msnSignedIn = false;
    yahooSignedIn = false;
    aimSignedIn = false;
    showOfflineContacts = false;
    chatRoomPage = 1;
    deviceModel = null;
    cameraSizeFlag = 0;
    announcementText = null;
    announcementType = 1;
    pendingMessage = null;
    pendingMessageType = 1;
    pendingMessageTitle = null;
    pendingMessageBody = null;
    pendingFlag = false;
    commandsLocked = false;
    chatRendered = false;
    chatState = 0;
    emoticonCache = new Hashtable();
    inputMode = 0;
    lastText = "";
    lastSecondaryText = "";
    activationPending = false;
    sharePending = false;
    emptyString = "";
    connectionTypeSet = false;
    scrapbookUrl = null;
    announcementUrl = null;
    accountUrl = null;
    communityUrl = null;
    profileUrl = null;
    photoUrl = null;
    mailUrl = null;
    zeroValue = 0;
    amountLabel = "Amount (AUD$)";
    // Needs an image of at least 1 pixel because a Graphics object can only come from a mutable
    // image or a paint call.
    measureGraphics = Image.createImage(1, 1).getGraphics();
  }

  /**
   * Starts the background thread first; run waits for paint's notify (or 10 seconds) before
   * calling initUi, so the fields set below are normally ready by then.
   */
  public hi(RoshanMidletG midlet) {
    this.midlet = midlet;
    this.uiThread = new Thread(this);
    this.uiThread.start();

    // The display comes from the FakeDisplay wrapper, and every setCurrent call in the class goes
    // through it.
    this.display = FakeDisplay.getDisplay(this.midlet);
    screenWidth = this.getWidth();
    screenHeight = this.getHeight();

    // Face 64 is proportional and style 0 plain; size 8 is small, 0 medium and 16 large, so
    // smallFont holds the medium size and the measuring graphics uses the small one.
    measureGraphics.setFont(Font.getFont(64, 0, 8));
    smallFont = Font.getFont(64, 0, 0);
    largeFont = Font.getFont(64, 0, 16);
    // Example: a font with baseline 12 gives lineHeight 12, chatTop 16 and, on a 320-pixel screen,
    // chatHeight 304.
    this.lineHeight = measureLineHeight(measureGraphics);
    chatTop = this.lineHeight + 4;
    chatHeight = screenHeight - chatTop;

    Image image = null;
    try {
      image = MultiME.createImage("/k.png", "hi");
    } catch (Exception e) {
    }

    // the splash logo is kept in the cache under index 52
    int[] array = new int[7316];
    // 7316 ints is exactly 118 times 62, one full read of the image from its top-left corner with
    // scan length 118.
    image.getRGB(array, 0, 118, 0, 0, 118, 62);
    emoticonCache.put(new Integer(52), array);
  }

  /**
   * Uses the baseline position as the line height, falling back to the full font height when the
   * baseline is 4 pixels or less; for example a baseline of 3 and height 10 returns 10.
   */
  public static int measureLineHeight(Graphics graphics1) {
    return graphics1.getFont().getBaselinePosition() <= 4 ? graphics1.getFont().getHeight() : graphics1.getFont().getBaselinePosition();
  }

  /**
   * Loads tiles lazily and returns the cached array afterwards; index 52 is never cut from the
   * sheet because the constructor stores it, and any index outside 0 to 52 gives null. A tile's x
   * is (index / 5) times 12 and y is (index % 5) times 12, so index 7 is read from x 12, y 24.
   */
  public static int[] getEmoticonPixels(int index) {
    if (index >= 0 && index <= 52) {
      if (index != 52 && emoticonCache.get(new Integer(index)) == null) {
        cacheEmoticon(index / 5 * 12, index % 5 * 12, new Integer(index));
      }
      return (int[]) emoticonCache.get(new Integer(index));
    } else {
      return null;
    }
  }

  /**
   * Reads the whole sheet image again for each tile and keeps only the 144-pixel block at (x, y),
   * stored under the given key.
   */
  public static void cacheEmoticon(int x, int y, Integer key) {
    Image image = null;
    try {
      image = MultiME.createImage("/j.png", "hi");
    } catch (Exception e) {
    }

    int[] array = new int[12 * 12];
    image.getRGB(array, 0, 12, x, y, 12, 12);
    emoticonCache.put(key, array);
    Object o = null;
  }

  /**
   * The notify wakes run if it is parked in its idle wait, so the blink starts without waiting out
   * the 30-second timeout.
   */
  public void incrementBusy() {
    synchronized (this) {
      ++this.busyCount;
      blinkActive = true;

      try {
        this.notify();
      } catch (Exception e) {
      }
    }
  }

  /**
   * Turns the blink off once the count falls to zero or below; run sees the flag on its next pass
   * and returns to waiting.
   */
  public void decrementBusy() {
    synchronized (this) {
      --this.busyCount;
      if (this.busyCount <= 0) {
        blinkActive = false;
      }
    }
  }

  /**
   * Passes received chat page bytes on to the current session; they are dropped when no session is
   * open.
   */
  public void onChatData(byte[] data, int offset, int length) {
    if (this.chatSession != null) {
      this.chatSession.receive(data, offset, length);
    }
  }

  public void setDialogState(int dialogState) {
    this.dialogState = dialogState;
  }

  public int getDialogState() {
    return this.dialogState;
  }

  /**
   * Starts a fresh page session: chatState 0 makes paint show Loading, the normalized user name
   * goes into ChatSession's static field, the screen moves to formId (48 for every caller here),
   * any overlay is cleared, request 998 is sent with the address and optional message, and the
   * session starts loading.
   */
  public void openChat(String username, String msg, int formId) {
    chatState = 0;
    this.chatSession = new ChatSession(this, this.network);
    ChatSession.chatUser = DeviceSupport.normalizeName(username);
    formState = formId;
    this.setDialogState(0);
    this.network.sendUrlRequest((short) 998, username, msg);
    this.chatSession.load();
    this.repaint();
  }

  /**
   * Any code other than 85, 86 or 87 yields null, which the callers concatenate as the text
   * "null".
   */
  public String getProtocolName() {
    return this.imProtocol == 85 ? "MSN" : (this.imProtocol == 86 ? "Yahoo!" : (this.imProtocol == 87 ? "AIM" : null));
  }

  /**
   * Runs once on the background thread. It builds the contact views, commands and the four context
   * menus, starts the network, then picks the first screen: the login form 15 prefilled from the
   * stored account when accounts exist, otherwise the welcome form 49.
   */
  private void initUi() {
    this.contactList = new ContactList(this);
    this.contactPanel = new ContactPanel(this, this.contactList);

    // Type 4 is Command.SCREEN and type 2 Command.BACK, so Write, Close, Back, Exit and No are
    // offered to the device's back key position.
    this.sendCommand = new Command("Send", 4, 1);
    this.menuCommand = new Command("Menu", 4, 1);
    this.selectCommand = new Command("Select", 4, 1);
    this.editCommand = new Command("Edit", 4, 1);
    this.continueCommand = new Command("Continue", 4, 1);
    this.finishCommand = new Command("Finish", 4, 1);
    this.unblockCommand = new Command("Unblock", 4, 1);
    this.blankCommand = new Command(" ", 4, 1);
    this.captureCommand = new Command("Capture", 4, 1);
    this.writeCommand = new Command("Write", 2, 1);
    this.closeCommand = new Command("Close", 2, 1);
    this.backCommand = new Command("Back", 2, 1);
    this.exitCommand = new Command("Exit", 2, 1);
    this.okCommand = new Command("Ok", 4, 1);
    this.noCommand = new Command("No", 2, 1);
    this.setCommandListener(this);

    this.chatMenu = new MenuForm(this, 1, "Menu", 0);
    // Rows with a null label are separators; row 0 is the Chat slot that the menu and fire
    // handlers relabel or disable for the selected contact, so it must stay first.
    this.chatMenu.addItem(-1, "Chat", (byte) 1, null, -1);
    this.chatMenu.addItem(-1, null, (byte) 1, null, -1);
    this.chatMenu.addItem(-1, "Make Call", (byte) 1, null, -1);
    this.chatMenu.addItem(-1, "Send SMS", (byte) 1, null, -1);
    this.chatMenu.addItem(-1, "Invite Friend", (byte) 1, null, -1);
    this.chatMenu.addItem(-1, "My Scrapbook", (byte) 1, null, -1);
    this.chatMenu.addItem(-1, "Set Presence", (byte) 1, null, -1);
    this.chatMenu.addItem(-1, null, (byte) 1, null, -1);
    this.chatMenu.addItem(-1, "View Profile", (byte) 1, null, -1);
    this.chatMenu.addItem(-1, "View Details", (byte) 1, null, -1);
    this.chatMenu.addItem(-1, "mig33 Community", (byte) 1, null, -1);
    this.chatMenu.addItem(-1, "Add Contact", (byte) 1, null, -1);
    this.chatMenu.addItem(-1, "Add Group", (byte) 1, null, -1);
    this.chatMenu.addItem(-1, "Delete Contact", (byte) 1, null, -1);
    this.chatMenu.addItem(-1, "Move to Group", (byte) 1, null, -1);
    this.chatMenu.addItem(-1, null, (byte) 1, null, -1);
    this.chatMenu.addItem(-1, "My Profile", (byte) 1, null, -1);
    this.chatMenu.addItem(-1, "My Account", (byte) 1, null, -1);
    this.chatMenu.addItem(-1, "Other IM", (byte) 1, null, -1);
    this.chatMenu.addItem(-1, "Settings", (byte) 1, null, -1);
    this.chatMenu.addItem(-1, "Exit", (byte) 1, null, -1);

    // Row 0 here is rewritten to Expand or Collapse before the menu is shown.
    this.groupMenu = new MenuForm(this, 2, "Menu", 0);
    this.groupMenu.addItem(-1, "Collapse", (byte) 1, null, -1);
    this.groupMenu.addItem(-1, null, (byte) 1, null, -1);
    this.groupMenu.addItem(-1, "Make Call", (byte) 1, null, -1);
    this.groupMenu.addItem(-1, "Send SMS", (byte) 1, null, -1);
    this.groupMenu.addItem(-1, "Invite Friend", (byte) 1, null, -1);
    this.groupMenu.addItem(-1, "My Scrapbook", (byte) 1, null, -1);
    this.groupMenu.addItem(-1, "Set Presence", (byte) 1, null, -1);
    this.groupMenu.addItem(-1, null, (byte) 1, null, -1);
    this.groupMenu.addItem(-1, "mig33 Community", (byte) 1, null, -1);
    this.groupMenu.addItem(-1, "Add Contact", (byte) 1, null, -1);
    this.groupMenu.addItem(-1, "Add Group", (byte) 1, null, -1);
    this.groupMenu.addItem(-1, "Rename Group", (byte) 1, null, -1);
    this.groupMenu.addItem(-1, "Delete Group", (byte) 1, null, -1);
    this.groupMenu.addItem(-1, null, (byte) 1, null, -1);
    this.groupMenu.addItem(-1, "My Profile", (byte) 1, null, -1);
    this.groupMenu.addItem(-1, "My Account", (byte) 1, null, -1);
    this.groupMenu.addItem(-1, "Other IM", (byte) 1, null, -1);
    this.groupMenu.addItem(-1, "Settings", (byte) 1, null, -1);
    this.groupMenu.addItem(-1, "Exit", (byte) 1, null, -1);

    // Shown for room rows (contact type 3); like the others its labels are matched as text by the
    // Select handler.
    this.roomMenu = new MenuForm(this, 10, "Menu", 0);
    this.roomMenu.addItem(-1, "Open Chat Rooms", (byte) 1, null, -1);
    this.roomMenu.addItem(-1, null, (byte) 1, null, -1);
    this.roomMenu.addItem(-1, "Make Call", (byte) 1, null, -1);
    this.roomMenu.addItem(-1, "Send SMS", (byte) 1, null, -1);
    this.roomMenu.addItem(-1, "Invite Friend", (byte) 1, null, -1);
    this.roomMenu.addItem(-1, "My Scrapbook", (byte) 1, null, -1);
    this.roomMenu.addItem(-1, "Set Presence", (byte) 1, null, -1);
    this.roomMenu.addItem(-1, null, (byte) 1, null, -1);
    this.roomMenu.addItem(-1, "mig33 Community", (byte) 1, null, -1);
    this.roomMenu.addItem(-1, "Add Contact", (byte) 1, null, -1);
    this.roomMenu.addItem(-1, "Add Group", (byte) 1, null, -1);
    this.roomMenu.addItem(-1, null, (byte) 1, null, -1);
    this.roomMenu.addItem(-1, "My Profile", (byte) 1, null, -1);
    this.roomMenu.addItem(-1, "My Account", (byte) 1, null, -1);
    this.roomMenu.addItem(-1, "Other IM", (byte) 1, null, -1);
    this.roomMenu.addItem(-1, "Settings", (byte) 1, null, -1);
    this.roomMenu.addItem(-1, "Exit", (byte) 1, null, -1);

    // Shown for mail rows (contact type 4) with its own order of the shared entries.
    this.mailMenu = new MenuForm(this, 39, "Menu", 0);
    this.mailMenu.addItem(-1, "Open Mail", (byte) 1, null, -1);
    this.mailMenu.addItem(-1, null, (byte) 1, null, -1);
    this.mailMenu.addItem(-1, "Make Call", (byte) 1, null, -1);
    this.mailMenu.addItem(-1, "Send SMS", (byte) 1, null, -1);
    this.mailMenu.addItem(-1, "Add Contact", (byte) 1, null, -1);
    this.mailMenu.addItem(-1, "Invite Friend", (byte) 1, null, -1);
    this.mailMenu.addItem(-1, null, (byte) 1, null, -1);
    this.mailMenu.addItem(-1, "My Account", (byte) 1, null, -1);
    this.mailMenu.addItem(-1, "My Scrapbook", (byte) 1, null, -1);
    this.mailMenu.addItem(-1, "mig33 Community", (byte) 1, null, -1);
    this.mailMenu.addItem(-1, "Other IM", (byte) 1, null, -1);
    this.mailMenu.addItem(-1, null, (byte) 1, null, -1);
    this.mailMenu.addItem(-1, "Add Group", (byte) 1, null, -1);
    this.mailMenu.addItem(-1, "Set Presence", (byte) 1, null, -1);
    this.mailMenu.addItem(-1, "Settings", (byte) 1, null, -1);
    this.mailMenu.addItem(-1, "Exit", (byte) 1, null, -1);

    // Row indexes matter: Save Password (0), Sound (1) and Current Conn. (3) are later replaced in
    // place by setItem, so inserting rows above them would misplace those updates.
    this.settingsMenu = new MenuForm(this, 3, "Settings", 0);
    this.settingsMenu.addItem(-1, "Save Password", (byte) 1, loadSettingValue(1) == 1 ? "ON" : "OFF", -1);
    this.settingsMenu.addItem(-1, "Sound", (byte) 1, loadSettingValue(2) == 1 ? "ON" : "OFF", -1);
    this.settingsMenu.addItem(-1, "Blocked Users", (byte) 1, null, -1);
    // Shown as state 2, the state used elsewhere for rows that cannot be chosen; its value is
    // refreshed each time Settings opens.
    this.settingsMenu.addItem(-1, "Current Conn.", (byte) 2, "HTTP", -1);
    // Both camera rows are unavailable on devices without a camera.
    this.settingsMenu.addItem(-1, "Camera Settings", DeviceSupport.hasCamera() ? (byte) 1 : (byte) 2, null, -1);
    this.settingsMenu.addItem(-1, "Camera Retest", DeviceSupport.hasCamera() ? (byte) 1 : (byte) 2, null, -1);
    this.settingsMenu.addItem(-1, "About mig33", (byte) 1, null, -1);

    this.cameraForm.addCommand(this.captureCommand);
    this.cameraForm.addCommand(this.closeCommand);
    this.cameraForm.setCommandListener(this);

    // The network object gets the midlet and both contact views, and is started before the first
    // screen is chosen.
    this.network = new NetworkConnection(this, this.midlet, this.contactList, this.contactPanel);
    this.network.start();
    if (NetworkConnection.hasAccounts()) {
      this.currentForm = new ChatForm("mig33", 15, null);
      // Row values are the stored user name and, only when Save Password is not 0, the stored
      // password.
      this.currentForm.setFields(NetworkConnection.accounts[0], loadSettingValue(1) == 0 ? null : NetworkConnection.accounts[1]);
      formState = 15;
    } else {
      this.secondaryForm = new ChatForm("mig33", 49, null);
      formState = 49;
    }
  }

  /**
   * Draws the screen for formState, then an optional overlay, then rebuilds the soft commands. It
   * also advances state: it consumes contact requests and pending messages, steps the chat page
   * load and raises the File Received prompt, so a repaint is what drives those transitions.
   */
  public void paint(Graphics graphics1) {
    if (loading) {
      // The 118 by 62 splash is centred by offsets 59 and 34, and anchor 17 (HCENTER | TOP)
      // centres the text horizontally with its top at mid-screen.
      graphics1.drawRGB(getEmoticonPixels(52), 0, 118, screenWidth / 2 - 59, screenHeight / 2 - 34, 118, 62, true);
      graphics1.drawString("Loading...", screenWidth / 2, screenHeight / 2, 17);
      // This notify is what releases run from its 10-second start-up wait, so the UI is built only
      // after the splash has been drawn once.
      synchronized (this) {
        try {
          this.notify();
        } catch (Exception e) {
        }
      }
    } else {
      // Only the contact list (10) and a chat (6) are interrupted by a request, so a form being
      // filled in is never replaced.
      if (!this.contactRequests.isEmpty() && (formState == 10 || formState == 6)) {
        synchronized (this.contactRequests) {
          String[] request = (String[]) this.contactRequests.firstElement();
          this.secondaryForm = new ChatForm("Contact Request", 8, request[0]);
          formState = 8;
          this.setDialogState(0);
        }
      } else if (pendingMessage != null && this.display.getCurrent() != this.textBox) {
        if (pendingMessageType != 1) {
          this.openChat(pendingMessage, null, 48);
          pendingMessage = null;
          return;
        }

        this.showDialog(pendingMessage, 43, "Info", 0, formState, 20);
        pendingMessage = null;
      }

      if (formState != 10 && formState != 6) {
        if (formState != 44 && formState != 48 && formState != 46) {
          if (formState == 45) {
            // The camera view is drawn once capture has begun (state 1 or higher); before that the
            // screen is left as it was.
            if (this.cameraView.state >= 1) {
              this.cameraView.paint(graphics1);
            }
          } else if (formState == 47) {
            this.storageBrowser.paint(graphics1);
          } else {
            // Rebuilding only on an id mismatch keeps typed values; code that prepares a form
            // itself (such as Make Call or Contact Details) sets currentForm first so this switch
            // leaves it alone.
            if (this.currentForm == null || this.currentForm.formId != formState) {
              switch (formState) {
                case 3:
                  this.currentForm = new ChatForm("Add Contact", formState, null);
                  break;
                case 4:
                  this.currentForm = new ChatForm("Add mig33 contact", formState, null);
                  break;
                case 9:
                  this.currentForm = new ChatForm("Contact Details", formState, null);
                  break;
                case 11:
                  this.currentForm = new ChatForm("Create Room", formState, null);
                  break;
                case 13:
                  this.currentForm = new ChatForm("Connection Type", formState, null);
                  break;
                case 14:
                  this.currentForm = new ChatForm("Forgot Details", formState, null);
                  break;
                case 15:
                  this.currentForm = new ChatForm("Login", formState, null);
                  NetworkConnection.hasAccounts();
                  this.currentForm.setFields(NetworkConnection.accounts[0], loadSettingValue(1) == 1 ? NetworkConnection.accounts[1] : null);
                  break;
                case 17:
                  this.currentForm = new ChatForm("Make Call", formState, null);
                  break;
                case 22:
                  // The title follows imProtocol, with any code other than 85 or 86 taking the
                  // third title, and the form is given the protocol's display name.
                  this.currentForm = new ChatForm(this.imProtocol == 85 ? "MSN Setup" : (this.imProtocol == 86 ? "Yahoo! Setup" : "AIM Setup"), formState, this.getProtocolName());
                  break;
                case 23:
                  this.currentForm = new ChatForm("Invite Friend", formState, null);
                  break;
                case 30:
                  this.currentForm = new ChatForm("Registration", formState, null);
                  break;
                case 34:
                  this.currentForm = new ChatForm("Search Room", formState, null);
                  break;
                case 40:
                  this.currentForm = new ChatForm("Resend Code", formState, null);
                  break;
                case 41:
                  this.currentForm = new ChatForm("Activate Account", formState, null);
                  break;
                case 42:
                  // The same form 42 is titled by connectionTypeSet, and paint's soft-key code
                  // later tests that title to choose between Exit and Back.
                  this.currentForm = new ChatForm(connectionTypeSet ? "Connection Type" : "mig33", formState, null);
                  break;
                case 43:
                  this.currentForm = new ChatForm("Welcome to mig33", formState, null);
                  break;
                default:
                  break;
              }
            }

            // secondaryForm is rebuilt only for ids 8, 1 and 49; for 12, 18, 35 and 36 it must
            // already have been prepared by other code.
            if (this.secondaryForm == null || this.secondaryForm.formId != formState) {
              if (formState == 8) {
                this.secondaryForm = new ChatForm("Contact Request", formState, " ");
              } else if (formState == 1) {
                this.secondaryForm = new ChatForm("About mig33", formState, null);
              } else if (formState == 49) {
                this.secondaryForm = new ChatForm("mig33", formState, null);
              }
            }

            // These ids are drawn from secondaryForm and every other id from currentForm, which
            // must then be non-null.
            switch (formState) {
              case 1:
              case 8:
              case 12:
              case 18:
              case 35:
              case 36:
              case 49:
                this.secondaryForm.paint(graphics1);
                break;
              default:
                this.currentForm.paint(graphics1);
                break;
            }
          }
        } else {
          // State 0 only sets the Loading text; state 1 draws the history once and moves to 2 when
          // images are expected, else to 3. Example: with imageTotal 3 the status reads "Loading
          // Images 2/3" at two images and completes only when imagesLoaded reaches 4, since the
          // test is strictly greater.
          if (chatState == 0) {
            ChatSession.statusText = "Loading...";
          } else if (chatState == 1 && ChatSession.historyData != null) {
            try {
              this.chatSession.paint(graphics1);
              if (imageTotal > 0) {
                ChatSession.statusText = "Loading Images " + imagesLoaded + "/" + imageTotal;
                chatState = 2;
              } else {
                chatState = 3;
              }
            } catch (Exception e) {
              // Any exception while drawing the history ends loading at once with an error status
              // rather than leaving the page stuck.
              chatState = 3;
              ChatSession.statusText = "Error loading";
            }
          } else if (chatState == 2) {
            if (imagesLoaded > imageTotal) {
              ChatSession.statusText = "Loading Complete";
              chatState = 3;
            } else {
              ChatSession.statusText = "Loading Images " + imagesLoaded + "/" + imageTotal;
            }
          }

          // Once state 3 is reached finishLoad is called on every later paint as well, not only
          // once.
          if (chatState == 3) {
            this.chatSession.finishLoad();
          }

          // The chat area is painted on every pass whatever the load state, and its result decides
          // whether the menu shows Continue.
          chatRendered = this.chatSession.paintChat(graphics1);
        }
      } else {
        // Contact screen: header panel first, then a blue frame and white inner area, clipped 2
        // pixels inside so the list or chat cannot draw over the frame.
        this.contactPanel.paint(graphics1);
        graphics1.setColor(142, 179, 231);
        graphics1.fillRect(0, chatTop, screenWidth, screenHeight - chatTop);
        graphics1.setColor(255, 255, 255);
        graphics1.fillRect(2, chatTop + 2, screenWidth - 4, chatHeight - 4);
        graphics1.setClip(2, chatTop + 2, screenWidth - 4, chatHeight - 4);
        // With no focused window the contact list is drawn; otherwise only the focused chat
        // window.
        if (this.contactPanel.getFocusIndex() == -1) {
          this.contactList.paint(graphics1);
        } else {
          this.contactPanel.getItem(this.contactPanel.getFocusIndex()).paint(graphics1);
        }

        // The prompt is rebuilt on every paint while the queue is non-empty, and setting
        // dialogState 37 is what makes the Ok and No commands appear below.
        if (!this.messageStack.isEmpty()) {
          synchronized (this.messageStack) {
            ImMessage message = this.peekMessage();
            this.activeMenu = new MenuForm(this, 37, "File Received", 0);
            this.activeMenu.setMessage(message.getString((short) 4));
            this.setDialogState(37);
          }
        }

        // Dark lines on the left and top and light ones on the right and bottom give the content
        // area a sunken look.
        graphics1.setColor(51, 85, 153);
        graphics1.drawLine(2, chatTop + chatHeight - 2, 2, chatTop + 2);
        graphics1.drawLine(2, chatTop + 2, screenWidth - 2, chatTop + 2);
        graphics1.setColor(136, 170, 221);
        graphics1.drawLine(screenWidth - 2, chatTop + 2, screenWidth - 2, chatTop + chatHeight - 2);
        graphics1.drawLine(screenWidth - 2, chatTop + chatHeight - 2, 2, chatTop + chatHeight - 2);
      }

      // The overlay is centred in the content area with a grey shadow 3 pixels down and right.
      // Example: screen width 240, menu 200 by 100, chatHeight 300 and chatTop 20 place it at x
      // 20, y 120.
      MenuForm menu = this.getCurrentMenu();
      if (menu != null) {
        graphics1.setColor(160, 160, 160);
        graphics1.fillRect((screenWidth - menu.width) / 2 + 3, (chatHeight - menu.height) / 2 + chatTop + 3, menu.width, menu.height);
        graphics1.setClip((screenWidth - menu.width) / 2, (chatHeight - menu.height) / 2 + chatTop, menu.width, menu.height);
        menu.paint(graphics1);
      }

      // All commands are removed before adding the set for the current state, because a canvas
      // keeps every command added to it until removed.
      this.removeCommand(this.selectCommand);
      this.removeCommand(this.menuCommand);
      this.removeCommand(this.writeCommand);
      this.removeCommand(this.closeCommand);
      this.removeCommand(this.finishCommand);
      this.removeCommand(this.editCommand);
      this.removeCommand(this.continueCommand);
      this.removeCommand(this.exitCommand);
      this.removeCommand(this.backCommand);
      this.removeCommand(this.unblockCommand);
      this.removeCommand(this.blankCommand);
      this.removeCommand(this.captureCommand);
      this.removeCommand(this.okCommand);
      this.removeCommand(this.noCommand);
      // Overlay soft keys: states 20, 21, 23, 40 and 37 return early without a separate Back, and
      // the others add Back after their primary command.
      if (this.dialogState > 0) {
        switch (this.dialogState) {
          case 8:
            this.addCommand(this.finishCommand);
            this.primaryCommand = this.finishCommand;
            break;
          case 20:
            this.addCommand(this.continueCommand);
            this.primaryCommand = this.continueCommand;
            return;
          case 21:
          case 23:
          case 40:
            this.addCommand(this.blankCommand);
            this.addCommand(this.backCommand);
            this.primaryCommand = this.backCommand;
            return;
          case 22:
            this.addCommand(this.continueCommand);
            this.primaryCommand = this.continueCommand;
            break;
          case 34:
            this.addCommand(this.unblockCommand);
            this.primaryCommand = this.unblockCommand;
            break;
          case 37:
            this.addCommand(this.okCommand);
            this.addCommand(this.noCommand);
            // primaryCommand is not changed here, so the fire key keeps the previous state's
            // command while Ok and No are showing.
            return;
          default:
            this.addCommand(this.selectCommand);
            this.primaryCommand = this.selectCommand;
            break;
        }

        this.addCommand(this.backCommand);
      } else {
        // With no overlay the soft keys follow the screen id.
        switch (formState) {
          // Read-only screens get a blank left key and Close on the right.
          case 1:
          case 12:
          case 18:
          case 35:
          case 36:
            this.addCommand(this.blankCommand);
            this.addCommand(this.closeCommand);
            this.primaryCommand = this.closeCommand;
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
            // Row type 5 is a button row and takes Continue; any other row takes Edit, so the
            // label follows the selected row on each repaint.
            if (this.currentForm.getItemType(this.currentForm.getSelectedIndex()) == 5) {
              this.addCommand(this.continueCommand);
              this.primaryCommand = this.continueCommand;
            } else {
              this.addCommand(this.editCommand);
              this.primaryCommand = this.editCommand;
            }

            // Login (15), activation (41) and connection choice (42) get no Back here; login and
            // the untitled connection screen get Exit, while the "Connection Type" variant gets
            // Back instead.
            if (formState != 41 && formState != 15 && formState != 42) {
              this.addCommand(this.backCommand);
            }

            if (formState == 15 || formState == 42 && this.currentForm.title.equals("mig33")) {
              this.addCommand(this.exitCommand);
            } else if (formState == 42 && this.currentForm.title.equals("Connection Type")) {
              this.addCommand(this.backCommand);
            }
            break;
          case 6:
            this.addCommand(this.menuCommand);
            this.addCommand(this.writeCommand);
            this.primaryCommand = this.writeCommand;
            break;
          case 8:
            if (this.secondaryForm.getItemType(this.secondaryForm.getSelectedIndex()) == 5) {
              this.addCommand(this.continueCommand);
              this.primaryCommand = this.continueCommand;
            } else {
              this.addCommand(this.editCommand);
              this.primaryCommand = this.editCommand;
            }
            break;
          case 10:
            this.addCommand(this.menuCommand);
            this.primaryCommand = this.menuCommand;
            break;
          case 44:
          case 46:
          case 48:
            // On a chat page, locked mode offers Select and Back; otherwise Menu and Close.
            if (commandsLocked) {
              this.addCommand(this.selectCommand);
              this.primaryCommand = this.selectCommand;
              this.addCommand(this.backCommand);
            } else {
              this.addCommand(this.menuCommand);
              this.primaryCommand = this.menuCommand;
              this.addCommand(this.closeCommand);
            }
            break;
          case 45:
            // Continue appears only when the camera view reaches state 2; Close is always offered.
            if (this.cameraView.state == 2) {
              this.addCommand(this.continueCommand);
              this.primaryCommand = this.continueCommand;
            }

            this.addCommand(this.closeCommand);
            break;
          case 47:
            // State 0 of the browser offers Continue and Close; in other states Continue appears
            // only once a file is selected, and Back is always added.
            if (this.storageBrowser.state == 0) {
              this.addCommand(this.continueCommand);
              this.addCommand(this.closeCommand);
              this.primaryCommand = this.continueCommand;
            } else {
              if (this.storageBrowser.selectedFile != null) {
                this.addCommand(this.continueCommand);
                this.primaryCommand = this.continueCommand;
              } else {
                this.addCommand(this.blankCommand);
                this.primaryCommand = this.backCommand;
              }

              this.addCommand(this.backCommand);
            }
            break;
          // The welcome screen offers Continue and Exit.
          case 49:
            this.primaryCommand = this.continueCommand;
            this.addCommand(this.continueCommand);
            this.addCommand(this.exitCommand);
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Each key maps to its own one-record store holding the value as decimal text, read from record
   * 1. An empty store gets a default written: the signed-in flag for keys 4, 5 and 7, 0 for keys
   * 6, 8 and 9, and 1 for keys 1 and 2, while key 10 returns -1 without writing. Any exception,
   * including an unmapped key leaving store null or non-numeric text, returns the value held at
   * that moment, usually 1.
   */
  public static int loadSettingValue(int key) {
    int value = 1;
    RecordStore store = null;

    try {
      switch (key) {
        case 1:
          store = MultiME.openRecordStore("Save Password", true, "hi");
          break;
        case 2:
          store = MultiME.openRecordStore("Sound", true, "hi");
          break;
        case 4:
          store = MultiME.openRecordStore("MSN", true, "hi");
          break;
        case 5:
          store = MultiME.openRecordStore("Yahoo!", true, "hi");
          break;
        case 6:
          store = MultiME.openRecordStore("Show offline contacts", true, "hi");
          break;
        case 7:
          store = MultiME.openRecordStore("AIM", true, "hi");
          break;
        case 8:
          store = MultiME.openRecordStore("Camera Settings", true, "hi");
          break;
        case 9:
          store = MultiME.openRecordStore("Camera Calibration", true, "hi");
          break;
        case 10:
          store = MultiME.openRecordStore("TCP", true, "hi");
          break;
        default:
          break;
      }

      byte[] array = null;
      if (store.getNumRecords() == 0) {
        if (key == 4) {
          value = msnSignedIn ? 1 : 0;
        } else if (key == 5) {
          value = yahooSignedIn ? 1 : 0;
        } else if (key == 6) {
          value = 0;
        } else if (key == 7) {
          value = aimSignedIn ? 1 : 0;
        } else if (key == 8) {
          value = 0;
        } else if (key == 9) {
          value = 0;
        } else if (key == 10) {
          return -1;
        }

        // Writing the default means the next read finds record 1, the first id a new record store
        // hands out.
        byte[] bytes = (value + "").getBytes();
        store.addRecord(bytes, 0, bytes.length);
        return value;
      }
      return Integer.parseInt(new String(store.getRecord(1)));
    } catch (Exception e) {
      return value;
    } finally {
      closeStore(store);
    }
  }

  /**
   * Key 10 adds its record when the store is empty because loadSettingValue never writes one for
   * it; every other key overwrites record 1, and if that record does not exist yet setRecord
   * throws and the value is dropped, so loadSettingValue must have run for that key first.
   */
  public static void saveSettingValue(int key, int value) {
    RecordStore store = null;
    try {
      switch (key) {
        case 1:
          store = MultiME.openRecordStore("Save Password", true, "hi");
          break;
        case 2:
          store = MultiME.openRecordStore("Sound", true, "hi");
          break;
        case 4:
          store = MultiME.openRecordStore("MSN", true, "hi");
          break;
        case 5:
          store = MultiME.openRecordStore("Yahoo!", true, "hi");
          break;
        case 6:
          store = MultiME.openRecordStore("Show offline contacts", true, "hi");
          break;
        case 7:
          store = MultiME.openRecordStore("AIM", true, "hi");
          break;
        case 8:
          store = MultiME.openRecordStore("Camera Settings", true, "hi");
          break;
        case 9:
          store = MultiME.openRecordStore("Camera Calibration", true, "hi");
          break;
        case 10:
          store = MultiME.openRecordStore("TCP", true, "hi");
          break;
        default:
          break;
      }

      byte[] array = (value + "").getBytes();
      if (key == 10 && store.getNumRecords() == 0) {
        store.addRecord(array, 0, array.length);
      } else {
        store.setRecord(1, array, 0, array.length);
      }
    } catch (Exception e) {
    } finally {
      closeStore(store);
    }
  }

  /**
   * Stores 1 when a capture size worked and 0 when it failed, one store per size index; indexes 1
   * to 4 are portrait sizes and 5 to 8 the same sizes turned landscape.
   */
  public static void saveCameraSize(int index, int supported) {
    RecordStore store = null;
    try {
      switch (index) {
        case 1:
          store = MultiME.openRecordStore("&width=120&height=160", true, "hi");
          break;
        case 2:
          store = MultiME.openRecordStore("&width=240&height=320", true, "hi");
          break;
        case 3:
          store = MultiME.openRecordStore("&width=288&height=352", true, "hi");
          break;
        case 4:
          store = MultiME.openRecordStore("&width=480&height=640", true, "hi");
          break;
        case 5:
          store = MultiME.openRecordStore("&width=160&height=120", true, "hi");
          break;
        case 6:
          store = MultiME.openRecordStore("&width=320&height=240", true, "hi");
          break;
        case 7:
          store = MultiME.openRecordStore("&width=352&height=288", true, "hi");
          break;
        case 8:
          store = MultiME.openRecordStore("&width=640&height=480", true, "hi");
          break;
        default:
          break;
      }

      byte[] array = (supported + "").getBytes();
      if (store.getNumRecords() == 0) {
        store.addRecord(array, 0, array.length);
      } else {
        store.setRecord(1, array, 0, array.length);
      }
    } catch (Exception e) {
    } finally {
      closeStore(store);
    }
  }

  /**
   * An untested size reads as 0 and that 0 is written at once, so buildCameraSizeMenu shows it as
   * unavailable until a test stores 1.
   */
  public static int loadCameraSize(int index) {
    int supported = 0;
    RecordStore store = null;

    try {
      switch (index) {
        case 1:
          store = MultiME.openRecordStore("&width=120&height=160", true, "hi");
          break;
        case 2:
          store = MultiME.openRecordStore("&width=240&height=320", true, "hi");
          break;
        case 3:
          store = MultiME.openRecordStore("&width=288&height=352", true, "hi");
          break;
        case 4:
          store = MultiME.openRecordStore("&width=480&height=640", true, "hi");
          break;
        case 5:
          store = MultiME.openRecordStore("&width=160&height=120", true, "hi");
          break;
        case 6:
          store = MultiME.openRecordStore("&width=320&height=240", true, "hi");
          break;
        case 7:
          store = MultiME.openRecordStore("&width=352&height=288", true, "hi");
          break;
        case 8:
          store = MultiME.openRecordStore("&width=640&height=480", true, "hi");
          break;
        default:
          break;
      }

      byte[] array = null;
      if (store.getNumRecords() == 0) {
        byte[] bytes = (supported + "").getBytes();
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

  /**
   * Opens and starts the camera, takes one JPEG snapshot at the size for index and records 1 or 0
   * for that size depending on whether getSnapshot throws. It returns false only when creating or
   * starting the player fails (a null deviceModel included); a failed snapshot still returns true.
   * The finally block stops and closes the player on every path.
   */
  public boolean captureSnapshot(int index) {
    Player player = null;
    String s = null;

    try {
      if (deviceModel.indexOf("Nokia5300") == -1 && deviceModel.indexOf("Nokia6233") == -1 && deviceModel.indexOf("Nokia6085") == -1) {
        player = Manager.createPlayer("capture://video");
      } else {
        player = Manager.createPlayer("capture://image");
      }

      player.realize();
      VideoControl videoControl = (VideoControl) ((Controllable) player).getControl("VideoControl");

      // Mode 0 is USE_GUI_PRIMITIVE; the returned item is never placed on a screen, the call only
      // readies the control for getSnapshot.
      videoControl.initDisplayMode(0, null);
      if (cameraSizeFlag == 1) {
        videoControl.setDisplaySize(120, 160);
      }

      player.start();
      // The size strings must match the store names used by saveCameraSize and loadCameraSize for
      // the same index.
      switch (index) {
        case 1:
          s = "&width=120&height=160";
          break;
        case 2:
          s = "&width=240&height=320";
          break;
        case 3:
          s = "&width=288&height=352";
          break;
        case 4:
          s = "&width=480&height=640";
          break;
        case 5:
          s = "&width=160&height=120";
          break;
        case 6:
          s = "&width=320&height=240";
          break;
        case 7:
          s = "&width=352&height=288";
          break;
        case 8:
          s = "&width=640&height=480";
          break;
        default:
          break;
      }

      try {
        if (s != null) {
          // The snapshot bytes are discarded; only whether the call throws matters for the stored
          // result.
          videoControl.getSnapshot("encoding=jpeg" + s);
          saveCameraSize(index, 1);
        }
      } catch (Exception e) {
        saveCameraSize(index, 0);
      }
    } catch (Exception e) {
      return false;
    } finally {
      if (player != null) {
        try {
          player.stop();
        } catch (Exception e) {
        }

        player.close();
      }

      Object o = null;
    }

    return true;
  }

  /**
   * Key 1 reads the server and key 2 the port, as text; an empty store, an unmapped key or any
   * failure gives null.
   */
  public static String loadServerSetting(int key) {
    RecordStore store = null;

    try {
      switch (key) {
        case 1:
          store = MultiME.openRecordStore("Server", true, "hi");
          break;
        case 2:
          store = MultiME.openRecordStore("Port", true, "hi");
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
   * Adds the first record or overwrites record 1; a null string or an unmapped key throws inside
   * the try and nothing is stored.
   */
  public static void saveServerSetting(int key, String s) {
    RecordStore store = null;

    try {
      switch (key) {
        case 1:
          store = MultiME.openRecordStore("Server", true, "hi");
          break;
        case 2:
          store = MultiME.openRecordStore("Port", true, "hi");
          break;
        default:
          break;
      }

      byte[] array = s.getBytes();
      if (store.getNumRecords() == 0) {
        store.addRecord(array, 0, array.length);
      } else {
        store.setRecord(1, array, 0, array.length);
      }
    } catch (Exception e) {
    } finally {
      closeStore(store);
    }
  }

  /**
   * Closing failures are swallowed so every finally block can call this without its own try.
   */
  public static void closeStore(RecordStore store) {
    try {
      if (store != null) {
        store.closeRecordStore();
      }
    } catch (Exception e) {
    }
  }

  /**
   * Keeps up to five room names. It returns early when an equal name is already stored; otherwise,
   * at five or more records, it deletes the first record the enumeration yields (in an order the
   * implementation chooses, as no comparator is given) before adding the new name.
   */
  public void addRecentFrame(String string) {
    RecordStore store = null;
    RecordEnumeration enumerator = null;

    try {
      store = MultiME.openRecordStore("frms", true, "hi");
      enumerator = store.enumerateRecords(null, null, false);

      // The loop only counts; records are read through the enumeration, which is why it is reset
      // before the delete below.
      for (int index = 1; index <= store.getNumRecords(); ++index) {
        if (string.compareTo(new String(enumerator.nextRecord())) == 0) {
          return;
        }
      }

      enumerator.reset();
      // keep at most five recent entries
      if (store.getNumRecords() >= 5) {
        store.deleteRecord(enumerator.nextRecordId());
      }

      store.addRecord(string.getBytes(), 0, string.getBytes().length);
      return;
    } catch (Exception e) {
      return;
    } finally {
      closeStore(store);
      if (enumerator != null) {
        enumerator.destroy();
      }
    }
  }

  /**
   * Joins every stored name with a leading ';' each, so two names give ";first;second"; the store
   * is opened without create, so when it does not exist the empty string comes back.
   */
  private String readRecentFrames() {
    String string = "";
    RecordStore store = null;
    RecordEnumeration enumerator = null;

    try {
      store = MultiME.openRecordStore("frms", false, "hi");
      enumerator = store.enumerateRecords(null, null, false);

      while (enumerator.hasNextElement()) {
        string = string + ";" + new String(enumerator.nextRecord());
      }
      return string;
    } catch (Exception e) {
    } finally {
      closeStore(store);
      if (enumerator != null) {
        enumerator.destroy();
      }
    }

    return string;
  }

  /**
   * Sets inputMode and formState first, then builds the info menu when nState is 20 and the error
   * menu for any other value, both returning to returnState. paint shows Continue for 20 and only
   * Back for 21, so callers pick 20 for notices that continue a flow and 21 for warnings.
   */
  public void showDialog(String message, int targetMode, String title, int returnState, int targetState, int nState) {
    inputMode = targetMode;
    formState = targetState;

    if (nState == 20) {
      this.infoMenu = new MenuForm(this, nState, title, returnState);
      this.infoMenu.setMessage(message);
    } else {
      this.errorMenu = new MenuForm(this, nState, title, returnState);
      this.errorMenu.setMessage(message);
    }

    this.setDialogState(nState);
  }

  /**
   * Waiting overlay shown while a network request runs; Back from it restores returnState and
   * cancels the request. It makes the canvas current, so it can be called while a text box is
   * showing.
   */
  public synchronized void showConfirmDialog(String title, int returnState, String message) {
    this.setDialogState(23);
    this.confirmMenu = new MenuForm(this, 23, title, returnState);
    this.confirmMenu.setMessage(message);
    this.display.setCurrent(this);
    this.confirmMenu.present();
  }

  /**
   * Remove IM is offered only when the selected protocol's signed-in flag is set; the menu returns
   * to whichever overlay was open when it was built.
   */
  public synchronized void buildIMMenu() {
    String label = null;
    int removable = 0;
    if (this.imProtocol == 85) {
      label = "MSN";
      if (msnSignedIn) {
        removable = 1;
      }
    } else if (this.imProtocol == 86) {
      label = "Yahoo!";
      if (yahooSignedIn) {
        removable = 1;
      }
    } else if (this.imProtocol == 87) {
      label = "AIM";
      if (aimSignedIn) {
        removable = 1;
      }
    }

    this.activeMenu = new MenuForm(this, 24, label, this.getDialogState());
    this.activeMenu.addItem(-1, "Sign In", (byte) 1, null, -1);
    this.activeMenu.addItem(-1, "Sign Out", (byte) 1, null, -1);
    this.activeMenu.addItem(-1, null, (byte) 1, null, -1);
    this.activeMenu.addItem(-1, "Add/Edit IM", (byte) 1, null, -1);
    this.activeMenu.addItem(-1, "Remove IM", removable != 0 ? (byte) 1 : (byte) 2, null, -1);
    this.setDialogState(24);
  }

  /**
   * The stored choice (0 for camera default, 1 to 8 for sizes) is marked with "*", and each size
   * row is unavailable unless its test stored 1; the row order matches the index saved on Select.
   */
  public void buildCameraSizeMenu() {
    int selected = loadSettingValue(8);
    this.activeMenu = new MenuForm(this, 36, "Camera Settings", 3);
    this.activeMenu.addItem(-1, "Camera Default", (byte) 1, selected == 0 ? "*" : null, 0);
    this.activeMenu.addItem(-1, "120x160", loadCameraSize(1) == 0 ? (byte) 2 : (byte) 1, selected == 1 ? "*" : null, 1);
    this.activeMenu.addItem(-1, "240x320", loadCameraSize(2) == 0 ? (byte) 2 : (byte) 1, selected == 2 ? "*" : null, 2);
    this.activeMenu.addItem(-1, "288x352", loadCameraSize(3) == 0 ? (byte) 2 : (byte) 1, selected == 3 ? "*" : null, 3);
    this.activeMenu.addItem(-1, "480x640", loadCameraSize(4) == 0 ? (byte) 2 : (byte) 1, selected == 4 ? "*" : null, 4);
    this.activeMenu.addItem(-1, "160x120", loadCameraSize(5) == 0 ? (byte) 2 : (byte) 1, selected == 5 ? "*" : null, 5);
    this.activeMenu.addItem(-1, "320x240", loadCameraSize(6) == 0 ? (byte) 2 : (byte) 1, selected == 6 ? "*" : null, 6);
    this.activeMenu.addItem(-1, "352x288", loadCameraSize(7) == 0 ? (byte) 2 : (byte) 1, selected == 7 ? "*" : null, 7);
    this.activeMenu.addItem(-1, "640x480", loadCameraSize(8) == 0 ? (byte) 2 : (byte) 1, selected == 8 ? "*" : null, 8);
    this.setDialogState(36);
  }

  /**
   * The step argument says where to resume, and the first branch that applies ends the call; the
   * dialogs it opens continue with a higher step. Step 0 warns when TCP was stored but HTTP is in
   * use, step 1 or lower opens activation when not activated, step 2 or lower shows an
   * announcement, and step 3 or lower handles IM sign-in. Example: "Remind me later" passes 2,
   * skipping activation.
   */
  public synchronized void handleConnectionStep(int step) {
    if (step == 0 && loadSettingValue(10) == RoshanMidletG.tcpMode && RoshanMidletG.connectionMode == RoshanMidletG.httpMode) {
      this.showDialog("Your current connection is connected through HTTP instead of TCP.", 20, "Info", 0, formState, 20);
    } else if (step <= 1 && !activated) {
      formState = 41;
      activationPending = false;
      this.setDialogState(0);
    } else if (step <= 2 && (announcementText != null || announcementUrl != null)) {
      // Announcement type 1 is shown as text; any other type opens its address as a chat page, and
      // inputMode 14 makes closing that page resume at step 3.
      if (announcementType == 1) {
        this.showDialog(announcementText, 14, "Announcement", 0, formState, 20);
      } else {
        inputMode = 14;
        this.openChat(announcementUrl, null, 48);
      }
    } else if (step <= 3) {
      this.imProtocol = 85;
      this.connectStage = 0;
      this.setDialogState(0);
      // Services enabled in settings but not yet signed in get their setup form, checked in the
      // order 85, 86, 87; currentForm is cleared so paint builds the form for the chosen protocol.
      if (loadSettingValue(4) == 1 && !msnSignedIn) {
        formState = 22;
        this.currentForm = null;
        this.imProtocol = 85;
      } else if (loadSettingValue(5) == 1 && !yahooSignedIn) {
        formState = 22;
        this.currentForm = null;
        this.imProtocol = 86;
      } else if (loadSettingValue(7) == 1 && !aimSignedIn) {
        formState = 22;
        this.currentForm = null;
        this.imProtocol = 87;
      } else {
        // Nothing left to set up, so stage 1 starts connecting each enabled service from the first
        // one.
        this.connectStage = 1;
        formState = 10;
        this.imProtocol = 85;
        this.connectNextProtocol();
      }
    }
  }

  /**
   * imProtocol works as a cursor: with 85 all three services are candidates, 86 skips the first
   * and 87 leaves only the third. The first enabled candidate gets a Connecting dialog and request
   * 206 with network codes 2, 4 or 3; the error Back handler moves the cursor on, and with none
   * left stage 4 returns to the contact list. Example: cursor 86 with key 5 off and key 7 on
   * connects code 3.
   */
  public synchronized void connectNextProtocol() {
    if (loadSettingValue(4) == 1 && this.imProtocol == 85) {
      this.showConfirmDialog("Connect", 0, "Connecting to MSN");
      this.network.sendImSession((short) 206, 2, 1, showOfflineContacts);
    } else if (loadSettingValue(5) == 1 && this.imProtocol <= 86) {
      this.showConfirmDialog("Connect", 0, "Connecting to Yahoo!");
      this.network.sendImSession((short) 206, 4, 1, showOfflineContacts);
    } else if (loadSettingValue(7) == 1 && this.imProtocol <= 87) {
      this.showConfirmDialog("Connect", 0, "Connecting to AIM");
      this.network.sendImSession((short) 206, 3, 1, showOfflineContacts);
    } else {
      this.connectStage = 4;
      formState = 10;
      this.setDialogState(0);
    }
  }

  /**
   * Returns str unchanged when it fits; otherwise grows a prefix from one character until its
   * width reaches width minus the width of "...", then appends "...". Example: 6-pixel characters,
   * a 9-pixel ellipsis and width 40 give a limit of 31, and the loop stops at six characters (36
   * pixels).
   */
  public static String truncateText(String str, int width, Graphics g) {
    if (g.getFont().stringWidth(str) <= width) {
      return str;
    } else {
      int i = 1;
      while (i < str.length() && g.getFont().stringWidth(str.substring(0, i)) < width - g.getFont().stringWidth("...")) {
        ++i;
      }
      return str.substring(0, i).concat("...");
    }
  }

  /**
   * Delegates to the contact panel with the same arguments.
   */
  public void scrollContacts(int y, int index) {
    this.contactPanel.scrollTo(y, index);
  }

  /**
   * Only for PHONENUMBER boxes (constraint 3): removes a single trailing character with code 0
   * before the number is used.
   */
  private void trimTrailingNull() {
    if (this.textBox.getConstraints() == 3) {
      if (this.textBox.getString().length() > 0 && this.textBox.getString().charAt(this.textBox.getString().length() - 1) == 0) {
        this.textBox.setString(this.textBox.getString().substring(0, this.textBox.getString().length() - 1));
      }
    }
  }

  /**
   * Rebuilds the room overlay from chatRooms with page 1. Each room row shows its name (field 1)
   * and the fields 4 and 3 in brackets, and carries -1 as its last argument, which Select reads
   * back through getItemId to tell a room (join it) from the action rows 1 to 3.
   */
  private void buildChatRoomsMenu() {
    chatRoomPage = 1;
    this.activeMenu = new MenuForm(this, 7, "Chat Rooms", 0);

    for (int index = 0; index < this.chatRooms.size(); ++index) {
      ImMessage message = (ImMessage) this.chatRooms.elementAt(index);
      this.activeMenu.addItem(0, message.getString((short) 1), (byte) 1, "(" + message.getInt((short) 4) + "/" + message.getInt((short) 3) + ")", -1);
    }

    this.activeMenu.addItem(-1, null, (byte) 1, null, -1);
    this.activeMenu.addItem(-1, "More Rooms", (byte) 1, null, 1);
    this.activeMenu.addItem(-1, "Search", (byte) 1, null, 2);
    this.activeMenu.addItem(-1, "Create Room", (byte) 1, null, 3);
    // The overlay sits on the contact list screen, so closing it leaves the user on form 10.
    formState = 10;
    this.setDialogState(7);
  }

  /**
   * One row per group with the group id as its item id; the count it returns lets callers skip the
   * picker when there is only one group and use row 0 directly.
   */
  private int buildContactSelectMenu(String title, int returnState) {
    this.contactSelectMenu = new MenuForm(this, 8, title, returnState);
    Vector vector = this.contactList.getGroups();

    for (int index = 0; index < vector.size(); ++index) {
      this.contactSelectMenu.addItem(-1, ((ContactItem) vector.elementAt(index)).getName(), (byte) 1, null, ((ContactItem) vector.elementAt(index)).getGroupId());
    }

    return this.contactSelectMenu.getItemCount();
  }

  /**
   * Role 3 windows get Private Chat, Kick User and Leave Room; role 2 gets invite, photo and
   * close; others get Add to Contact List only when the window has no contact id (-1) and invite
   * and block only when it has a mobile number. It also makes the canvas current, so it can be
   * called from a text box.
   */
  private void buildContactOptionsMenu() {
    ChatWindow chat = this.contactPanel.getItem(this.contactPanel.getFocusIndex());
    this.setDialogState(29);
    this.activeMenu = new MenuForm(this, 29, "Menu", 0);
    this.activeMenu.addItem(-1, "View User's Profile", (byte) 1, null, -1);
    if (chat.getRole() == 3) {
      this.activeMenu.addItem(-1, "Private Chat", (byte) 1, null, -1);
      this.activeMenu.addItem(-1, "Kick User", (byte) 1, null, -1);
      this.activeMenu.addItem(-1, "Leave Room", (byte) 1, null, -1);
    } else if (chat.getRole() == 2) {
      this.activeMenu.addItem(-1, "Add to Contact List", (byte) 1, null, -1);
      this.activeMenu.addItem(-1, "Invite User", (byte) 1, null, -1);
      this.activeMenu.addItem(-1, "Send Photo", (byte) 1, null, -1);
      this.activeMenu.addItem(-1, "Close Chat", (byte) 1, null, -1);
    } else {
      if (chat.getContactId() == -1) {
        this.activeMenu.addItem(-1, "Add to Contact List", (byte) 1, null, -1);
      }

      if (chat.getMobile() != null) {
        this.activeMenu.addItem(-1, "Invite User", (byte) 1, null, -1);
        this.activeMenu.addItem(-1, "Block User", (byte) 1, null, -1);
      }

      this.activeMenu.addItem(-1, "Send Photo", (byte) 1, null, -1);
      this.activeMenu.addItem(-1, "Close Chat", (byte) 1, null, -1);
    }

    Object o = null;
    this.display.setCurrent(this);
  }

  /**
   * Reopens the context menu for the selected row type: 0 the group menu, 1 the contact menu, 3
   * the room menu; any other type leaves dialogState unchanged.
   */
  private void returnToPreviousScreen() {
    ContactItem item = this.contactList.getContact(this.contactList.getSelectedIndex());
    switch (item.getType()) {
      case 0:
        this.setDialogState(2);
        break;
      case 1:
        this.setDialogState(1);
        break;
      case 3:
        this.setDialogState(10);
        break;
      default:
        break;
    }
  }

  /**
   * Single handler for every command from the canvas, the camera form and text boxes, also called
   * directly by the key handler. It branches first on which command arrived, and Continue and Send
   * share one branch decided by overlay, then visible text box, then screen id.
   */
  public void commandAction(Command command, Displayable displayable) {
    // When the hook returns true the command counts as handled and nothing here runs.
    if (!MultiME.previewCommandAction(this, command, displayable)) {
      if (command == this.blankCommand) {
        return;
      }

      // Ok on File Received opens the head message's field 5 as a fresh chat page with request
      // 998, then removes that message from the queue.
      if (command == this.okCommand) {
        chatState = 0;
        this.chatSession = new ChatSession(this, this.network);
        formState = 48;
        this.setDialogState(0);
        this.network.sendRequest((short) 998, this.peekMessage().getString((short) 5));
        this.popMessage();
        this.chatSession.load();
        this.repaint();
      } else if (command == this.noCommand) {
        this.setDialogState(0);
        this.popMessage();
        this.repaint();
      } else if (command == this.captureCommand) {
        // Moving the camera view to state 1 before starting it is what lets paint draw it.
        this.cameraView.state = 1;
        this.display.setCurrent(this);
        this.cameraView.start();
        this.repaint();
      } else if (command == this.closeCommand) {
        // Close maps each screen to its parent: About to the list with Settings reopened, 12 to
        // 11, 18 to whatever form currentForm holds, 35 to 34, 36 to 30.
        switch (formState) {
          case 1:
            formState = 10;
            this.setDialogState(3);
            break;
          case 12:
            formState = 11;
            break;
          case 18:
            formState = this.currentForm.formId;
            break;
          case 35:
            formState = 34;
            break;
          case 36:
            formState = 30;
            break;
          case 44:
          case 46:
          case 48:
            // Closing a chat page cancels any request and ends the load; a page opened from an
            // announcement (inputMode 14) resumes start-up at step 3, others return to the list or
            // the focused chat. The session is dropped in every case.
            this.network.cancel();
            this.chatSession.finishLoad();
            if (inputMode == 14) {
              inputMode = 0;
              this.handleConnectionStep(3);
            } else if (this.contactPanel.getFocusIndex() == -1) {
              formState = 10;
            } else {
              formState = 6;
            }

            this.chatSession = null;
            break;
          case 45:
            // Camera and storage screens return to an open chat page first, then to the list or
            // the focused chat.
            if (this.chatSession != null) {
              formState = 48;
            } else if (this.contactPanel.getFocusIndex() == -1) {
              formState = 10;
            } else {
              formState = 6;
            }

            this.display.setCurrent(this);
            this.cameraView.shutdown();
            this.cameraView = null;
            break;
          case 47:
            if (this.chatSession != null) {
              formState = 48;
            } else if (this.contactPanel.getFocusIndex() == -1) {
              formState = 10;
            } else {
              formState = 6;
            }

            this.storageBrowser = null;
            break;
          default:
            break;
        }

        this.repaint();
      } else if (command == this.menuCommand) {
        // Menu opens the overlay matching the screen and, on the contact list, the selected row's
        // type.
        if (formState == 6) {
          this.buildContactOptionsMenu();
        } else if (formState == 10) {
          ContactItem item = this.contactList.getContact(this.contactList.getSelectedIndex());
          if (item.getType() == 3) {
            this.setDialogState(10);
            this.roomMenu.show();
          } else if (item.getType() == 4) {
            this.setDialogState(39);
            this.mailMenu.show();
          } else if (item.getType() == 0) {
            // A group with no contacts gets an unavailable Expand row. Otherwise the row reads
            // Expand when isExpanded is true, and Select passes false for Expand and true for
            // Collapse, so each choice flips the stored flag.
            if (item.getContactCount() == 0) {
              this.groupMenu.setItem(0, -1, "Expand", (byte) 2, null, -1);
            } else {
              this.groupMenu.setItem(0, -1, item.isExpanded() ? "Expand" : "Collapse", (byte) 1, null, -1);
            }

            this.setDialogState(2);
            this.groupMenu.show();
          } else if (item.getType() == 1) {
            // A contact can chat when online and not at presence 99; with a mail address known,
            // one who cannot chat but has a user name gets Send Mail instead, and anyone else an
            // unavailable Chat row.
            boolean canChat = item.isOnline() && item.getPresence() != 99;
            if (mailUrl != null) {
              if (canChat) {
                this.chatMenu.setItem(0, -1, "Chat", (byte) 1, null, -1);
              } else if (item.getMigUsername() != null) {
                this.chatMenu.setItem(0, -1, "Send Mail", (byte) 1, null, -1);
              } else {
                this.chatMenu.setItem(0, -1, "Chat", (byte) 2, null, -1);
              }
            } else {
              this.chatMenu.setItem(0, -1, "Chat", canChat ? (byte) 1 : (byte) 2, null, -1);
            }
            this.setDialogState(1);
            this.chatMenu.show();
          }
        } else if (formState == 48 || formState == 44 || formState == 46) {
          // Chat page menu (overlay 38) returning to the current overlay; Continue is offered only
          // when the last paintChat returned true.
          this.activeMenu = new MenuForm(this, 38, "Menu", this.getDialogState());
          if (chatRendered) {
            this.activeMenu.addItem(-1, "Continue", (byte) 0, null, -1);
          }

          this.activeMenu.addItem(-1, "Close Window", (byte) 0, null, -1);
          this.setDialogState(38);
        }

        this.repaint();
      } else if (command == this.unblockCommand) {
        // The user name is the selected row's label, and the confirm dialog returns to the block
        // list overlay.
        this.showConfirmDialog("Blocked Users", this.getDialogState(), "Unblocking " + this.activeMenu.getLabel(this.activeMenu.getSelectedIndex()));
        this.network.setBlocked(this.activeMenu.getLabel(this.activeMenu.getSelectedIndex()), false);
      } else if (command == this.backCommand) {
        // With an overlay open Back closes or steps out of it; the text box and screen cases below
        // are reached only without one.
        if (this.dialogState > 0) {
          switch (this.dialogState) {
            case 1:
            case 2:
            case 10:
            case 29:
              this.setDialogState(0);
              break;
            case 3:
            case 9:
            case 25:
            case 27:
              this.returnToPreviousScreen();
              break;
            case 7:
              // Only the list built by buildChatRoomsMenu ends with a row whose id is 1 to 3
              // (Create Room, 3), so Back there returns to the room menu; any other list in state
              // 7 is replaced by that rebuilt list.
              if (this.activeMenu.getItemId(this.activeMenu.getItemCount() - 1) <= 3 && this.activeMenu.getItemId(this.activeMenu.getItemCount() - 1) != -1) {
                this.setDialogState(10);
              } else {
                this.buildChatRoomsMenu();
              }
              break;
            case 8:
              this.setDialogState(this.contactSelectMenu.getMenuId() == -1 ? 0 : this.contactSelectMenu.getMenuId());
              break;
            case 21:
              // An error with return id -1 sends the user back to login with the contact list
              // reset. Otherwise the return overlay is restored, rebuilt for 7 and 29, and during
              // auto-connect (stage 1) the failing service is switched off in settings and the
              // next one tried; for example a failure on 85 stores key 4 as 0 and tries 86.
              if (this.errorMenu.getMenuId() == -1) {
                formState = 15;
                this.contactList.reset();
                this.setDialogState(0);
              } else {
                this.setDialogState(this.errorMenu.getMenuId());
                if (this.errorMenu.getMenuId() == 7) {
                  this.buildChatRoomsMenu();
                } else if (this.errorMenu.getMenuId() == 29) {
                  this.buildContactOptionsMenu();
                }

                if (this.connectStage == 1) {
                  if (this.imProtocol == 85) {
                    this.imProtocol = 86;
                    saveSettingValue(4, 0);
                    this.connectNextProtocol();
                  } else if (this.imProtocol == 86) {
                    this.imProtocol = 87;
                    saveSettingValue(5, 0);
                    this.connectNextProtocol();
                  } else {
                    saveSettingValue(7, 0);
                    formState = 10;
                    this.setDialogState(0);
                  }
                }
              }
              break;
            case 22:
              // A confirmation opened from the IM menu (24) rebuilds that menu so its items
              // reflect current sign-in flags.
              if (this.blockDialog.getMenuId() == 24) {
                this.buildIMMenu();
              } else {
                this.setDialogState(this.blockDialog.getMenuId());
              }
              break;
            case 23:
              // Cancelling the wait also cancels the network request, so a late reply does not act
              // on a screen the user has left.
              this.setDialogState(this.confirmMenu.getMenuId());
              this.network.cancel();
              this.confirmMenu.dismiss();
              break;
            case 24:
              // Back from the IM menu opens the list of IM services with stage 2, the same list
              // Other IM builds.
              this.connectStage = 2;
              this.activeMenu = new MenuForm(this, 27, "IMs", 0);
              this.activeMenu.addItem(-1, "MSN", (byte) 1, null, -1);
              this.activeMenu.addItem(-1, "Yahoo!", (byte) 1, null, -1);
              this.activeMenu.addItem(-1, "AIM", (byte) 1, null, -1);
              this.setDialogState(27);
              break;
            case 28:
              // Back from Send Photo returns to an open chat page, or else to the chat options
              // menu.
              if (this.chatSession != null) {
                formState = 48;
                this.setDialogState(0);
              } else {
                this.setDialogState(29);
                this.buildContactOptionsMenu();
              }
              break;
            case 30:
            case 31:
            case 32:
            case 33:
            case 35:
              this.buildContactOptionsMenu();
              break;
            case 34:
              this.setDialogState(3);
              break;
            case 40:
              // Index 9 is past the last size and clearing the running flag stops run at once, so
              // the test ends without saving a calibration.
              cameraTestIndex = 9;
              cameraTestRunning = false;
              this.setDialogState(3);
              break;
            default:
              // Any other overlay returns to its menu's stored return id.
              this.setDialogState(this.getCurrentMenu().getMenuId());
              break;
          }
        } else if (this.display.getCurrent() == this.textBox) {
          switch (inputMode) {
            case 0:
            case 1:
              this.returnToPreviousScreen();
              break;
            case 2:
              inputMode = 1;
              this.showTextBox("SMS Message:", lastText != null ? lastText : "", 160, 0);
              return;
            case 4:
              formState = 3;
              break;
            case 5:
              inputMode = 4;
              this.showTextBox("Mobile Number", "", 320, 3);
              return;
            case 6:
              formState = 17;
              break;
            case 10:
              this.setDialogState(2);
              break;
            case 13:
              formState = 41;
              break;
            case 15:
              formState = 40;
              break;
            case 38:
              this.buildContactOptionsMenu();
              break;
            default:
              break;
          }

          this.display.setCurrent(this);
        } else if (this.dialogState == -1 || formState == 14 || formState == 42 || formState == 30) {
          formState = 15;
          this.setDialogState(0);
        } else {
          switch (formState) {
            case 3:
            case 17:
            case 23:
              this.returnToPreviousScreen();
              formState = 10;
              break;
            case 4:
              if (this.contactPanel.getFocusIndex() == -1) {
                formState = 3;
              } else {
                formState = 6;
              }
              break;
            case 9:
              if (this.contactPanel.getFocusIndex() != -1) {
                this.buildContactOptionsMenu();
              } else {
                this.returnToPreviousScreen();
                formState = 10;
              }
              break;
            case 11:
            case 34:
              this.buildChatRoomsMenu();
              break;
            case 13:
              formState = 42;
              break;
            case 22:
              // Back from a setup form during start-up turns that service off in settings and
              // continues step 3 with the next one; from the menu (stage 2) it ends the flow with
              // the IM menu over the list.
              if (this.connectStage == 0) {
                switch (this.imProtocol) {
                  case 85:
                    saveSettingValue(4, 0);
                    break;
                  case 86:
                    saveSettingValue(5, 0);
                    break;
                  case 87:
                    saveSettingValue(7, 0);
                    break;
                  default:
                    break;
                }

                this.handleConnectionStep(3);
              } else if (this.connectStage == 2) {
                this.connectStage = 4;
                formState = 10;
                this.buildIMMenu();
              }
              break;
            case 40:
              formState = 41;
              break;
            case 44:
            case 48:
              // Back on a chat page in locked mode unlocks it; paint then restores Menu and Close.
              commandsLocked = false;
              break;
            case 47:
              // Back in the storage browser resets it to state 0 with no file chosen.
              this.storageBrowser.state = 0;
              this.storageBrowser.selectedFile = null;
              this.storageBrowser.statusText = "Processing...";
              break;
            default:
              break;
          }
        }

        this.repaint();
      } else if (command == this.selectCommand) {
        MenuForm menu = this.getCurrentMenu();
        // Select acts on the open overlay unless commands are locked; unavailable rows are
        // ignored.
        if (menu != null && !commandsLocked) {
          if (menu.isLocked(menu.getSelectedIndex())) {
            return;
          }

          String label = menu.getLabel(menu.getSelectedIndex());
          switch (this.dialogState) {
            case 7:
              // Action rows: 1 loads the first page of rooms, 2 opens the search form, 3 the
              // create form, 4 and 5 the next and previous page; a room row is remembered as
              // recent and joined with request 703.
              if (this.activeMenu.getItemId(this.activeMenu.getSelectedIndex()) != -1) {
                if (this.activeMenu.getItemId(this.activeMenu.getSelectedIndex()) == 1) {
                  this.roomSearchName = null;
                  this.showConfirmDialog("Chat Rooms", 0, "Retrieving...");
                  this.network.requestChatRooms(null, -1, null);
                } else if (this.activeMenu.getItemId(this.activeMenu.getSelectedIndex()) == 2) {
                  formState = 34;
                  this.setDialogState(0);
                } else if (this.activeMenu.getItemId(this.activeMenu.getSelectedIndex()) == 3) {
                  this.roomSearchName = null;
                  formState = 11;
                  this.setDialogState(0);
                } else if (this.activeMenu.getItemId(this.activeMenu.getSelectedIndex()) == 4) {
                  this.showConfirmDialog("Chat Rooms", 0, "Retrieving...");
                  // Pre-increment means page 1 requests page 2; the search name, if any, is passed
                  // so paging stays within search results.
                  this.network.requestChatRooms(this.roomSearchName != null ? this.roomSearchName : null, ++chatRoomPage, null);
                } else if (this.activeMenu.getItemId(this.activeMenu.getSelectedIndex()) == 5) {
                  this.showConfirmDialog("Chat Rooms", 0, "Retrieving...");
                  this.network.requestChatRooms(this.roomSearchName != null ? this.roomSearchName : null, --chatRoomPage, null);
                }

                this.repaint();
              } else {
                this.addRecentFrame(this.activeMenu.getLabel(this.activeMenu.getSelectedIndex()));
                this.showConfirmDialog("Chat Rooms", 7, "Joining chat room...");
                this.network.sendRequest((short) 703, this.activeMenu.getLabel(this.activeMenu.getSelectedIndex()));
              }
              return;
            case 9: {
              // Presence rows carry 10, 11, 12 and 14 as values, mapped to codes 1, 4, 3 and 99;
              // 99 is also the presence the chat checks treat as unavailable.
              int presence = 1;

              switch (this.activeMenu.getItemValue(this.activeMenu.getSelectedIndex())) {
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

              this.showConfirmDialog("Presence", 0, "Changing Presence");
              this.network.setPresence(presence);
              return;
            }
            case 25:
              // Source codes 1, 4, 6 and 5 are the same ones the send paths map to the mobile
              // number and the three protocol ids.
              if (this.activeMenu.getLabel(this.activeMenu.getSelectedIndex()).equals("mig33 chat")) {
                this.contactPanel.addItem(this.selectedContact, 1, 1);
              } else if (this.activeMenu.getLabel(this.activeMenu.getSelectedIndex()).equals("MSN chat")) {
                this.contactPanel.addItem(this.selectedContact, 4, 1);
              } else if (this.activeMenu.getLabel(this.activeMenu.getSelectedIndex()).equals("Yahoo! chat")) {
                this.contactPanel.addItem(this.selectedContact, 6, 1);
              } else if (this.activeMenu.getLabel(this.activeMenu.getSelectedIndex()).equals("AIM chat")) {
                this.contactPanel.addItem(this.selectedContact, 5, 1);
              }

              this.repaint();
              return;
            case 27:
              // Picks the protocol by label and rebuilds its IM menu.
              if (this.activeMenu.getLabel(this.activeMenu.getSelectedIndex()).equals("MSN")) {
                this.imProtocol = 85;
              } else if (this.activeMenu.getLabel(this.activeMenu.getSelectedIndex()).equals("Yahoo!")) {
                this.imProtocol = 86;
              } else if (this.activeMenu.getLabel(this.activeMenu.getSelectedIndex()).equals("AIM")) {
                this.imProtocol = 87;
              }

              this.buildIMMenu();
              this.repaint();
              return;
            case 28:
              if (this.activeMenu.getLabel(this.activeMenu.getSelectedIndex()).equals("From Camera")) {
                try {
                  // CameraView construction may throw on devices without capture support; the
                  // error dialog then returns to the chat screen 6.
                  formState = 45;
                  this.dialogState = 0;
                  this.cameraForm.deleteAll();
                  this.cameraView = new CameraView(this);
                  this.display.setCurrent(this.cameraForm);
                } catch (Exception e) {
                  this.showDialog("Ooops. Unfortunately we detected that your mobile phone does not support taking pictures from the application. Please contact mig33 support to confirm. " + e.getMessage(), inputMode, "Error", 0, 6, 21);
                  this.repaint();
                }
              } else if (this.activeMenu.getLabel(this.activeMenu.getSelectedIndex()).equals("From Storage")) {
                // Storage browser mode 0 is started before the screen repaints.
                formState = 47;
                this.dialogState = 0;
                this.storageBrowser = new StorageBrowser(this);
                this.storageBrowser.mode = 0;
                this.storageBrowser.start();
                this.repaint();
              } else if (this.activeMenu.getLabel(this.activeMenu.getSelectedIndex()).equals("From Scrapbook")) {
                // Without a known photo address the server is asked for page 6 first.
                if (photoUrl == null) {
                  this.showConfirmDialog("Send Photo", this.getDialogState(), "Retrieving Info...");
                  this.network.requestPageUrl((byte) 6, null);
                } else {
                  this.openChat(photoUrl, null, 48);
                  this.repaint();
                }
              }
              return;
            case 29:
              if (this.activeMenu.getLabel(this.activeMenu.getSelectedIndex()).equals("View User's Profile")) {
                ChatWindow chat = this.contactPanel.getItem(this.contactPanel.getFocusIndex());
                // Role 3 and role 2 windows fetch user lists with requests 707 and 754 and mark
                // inputMode 40 for the reply; other windows open the profile page of their mobile
                // number.
                if (chat.getRole() == 3) {
                  inputMode = 40;
                  this.showConfirmDialog("View User's Profile", this.getDialogState(), "List room users");
                  this.network.sendRequest((short) 707, chat.getUserId());
                } else if (chat.getRole() == 2) {
                  inputMode = 40;
                  this.showConfirmDialog("Group Chat", 0, "Retrieving Info...");
                  this.network.sendRequest((short) 754, chat.getUserId());
                } else if (chat.getMobile() != null) {
                  this.showConfirmDialog("View Profile", this.getDialogState(), "Retrieving Info...");
                  this.network.requestPageUrl((byte) 2, chat.getMobile());
                }

                Object o = null;
              } else if (this.activeMenu.getLabel(this.activeMenu.getSelectedIndex()).equals("Invite User")) {
                this.activeMenu = new MenuForm(this, 32, "Invite User", 0);
                synchronized (this.contactList) {
                  int count = this.contactList.getCount();

                  for (int index = 0; index < count; ++index) {
                    // Lists contacts of type 1 that have a user name, are not at presence 99 and
                    // are not the signed-in account; an empty list shows a warning that returns to
                    // the options menu.
                    if (this.contactList.getContact(index).getType() == 1 && this.contactList.getContact(index).getMigUsername() != null && this.contactList.getContact(index).getMigPresence() != 99 && !this.contactList.getContact(index).getMigUsername().equals(NetworkConnection.accounts[0])) {
                      this.activeMenu.addItem(-1, this.contactList.getContact(index).getMigUsername(), (byte) 1, null, -1);
                    }
                  }
                }

                if (this.activeMenu.getItemCount() == 0) {
                  this.showDialog("None of your contacts are online.", inputMode, "Warning", 29, formState, 21);
                } else {
                  this.setDialogState(32);
                }
              } else if (this.activeMenu.getLabel(this.activeMenu.getSelectedIndex()).equals("Private Chat")) {
                inputMode = 41;
                this.showConfirmDialog("Private Chat", 29, "Retrieving...");
                this.network.sendRequest((short) 707, this.contactPanel.getItem(this.contactPanel.getFocusIndex()).getUserId());
              } else if (this.activeMenu.getLabel(this.activeMenu.getSelectedIndex()).equals("Kick User")) {
                inputMode = 39;
                this.showConfirmDialog("Kick User", 29, "Retrieving...");
                this.network.sendRequest((short) 707, this.contactPanel.getItem(this.contactPanel.getFocusIndex()).getUserId());
              } else if (this.activeMenu.getLabel(this.activeMenu.getSelectedIndex()).equals("Leave Room")) {
                this.showConfirmDialog("Leave Room", 0, "Processing...");
                this.network.sendRequest((short) 704, this.contactPanel.getItem(this.contactPanel.getFocusIndex()).getUserId());
              } else if (this.activeMenu.getLabel(this.activeMenu.getSelectedIndex()).equals("Add to Contact List")) {
                if (this.contactPanel.getItem(this.contactPanel.getFocusIndex()).getMobile() != null) {
                  this.currentForm = new ChatForm("Add mig33 contact", 4, this.contactPanel.getItem(this.contactPanel.getFocusIndex()).getMobile());
                  formState = 4;
                  this.setDialogState(0);
                } else {
                  inputMode = 42;
                  this.showConfirmDialog("Group Chat", 0, "Retrieving Info...");
                  this.network.sendRequest((short) 754, this.contactPanel.getItem(this.contactPanel.getFocusIndex()).getUserId());
                }
              } else if (this.activeMenu.getLabel(this.activeMenu.getSelectedIndex()).equals("Block User")) {
                // inputMode 35 makes Continue on the confirmation block the window's mobile
                // number.
                inputMode = 35;
                this.blockDialog = new MenuForm(this, 22, "Block User", this.getDialogState());
                this.blockDialog.setMessage("Are you sure you would like to block " + this.contactPanel.getItem(this.contactPanel.getFocusIndex()).getMobile() + " ?");
                this.setDialogState(22);
              } else if (this.activeMenu.getLabel(this.activeMenu.getSelectedIndex()).equals("Close Chat")) {
                // A role 2 chat is left on the server with request 753; any other window is just
                // closed locally.
                if (this.contactPanel.getItem(this.contactPanel.getFocusIndex()).getRole() == 2) {
                  this.showConfirmDialog("Leave Room", 0, "Leaving group chat...");
                  this.network.sendRequest((short) 753, this.contactPanel.getItem(this.contactPanel.getFocusIndex()).getUserId());
                } else {
                  this.contactPanel.closeChat();
                  this.setDialogState(0);
                }
              } else if (this.activeMenu.getLabel(this.activeMenu.getSelectedIndex()).equals("Send Photo")) {
                this.activeMenu = new MenuForm(this, 28, "Send Photo", this.getDialogState());
                // inputMode -1 marks the photo for sending straight into the focused chat, as
                // opposed to 26 for uploading.
                inputMode = -1;
                this.activeMenu.addItem(-1, "From Camera", DeviceSupport.hasCamera() ? (byte) 1 : (byte) 2, null, -1);
                this.activeMenu.addItem(-1, "From Storage", DeviceSupport.hasStorage() ? (byte) 1 : (byte) 2, null, -1);
                this.activeMenu.addItem(-1, "From Scrapbook", (byte) 1, null, -1);
                this.setDialogState(28);
              }

              this.repaint();
              return;
            case 30:
              this.showConfirmDialog("Kick User", 0, "Request Kick...");
              // The label of the chosen row is the user to kick from the focused room.
              this.network.kickUser(this.activeMenu.getLabel(this.activeMenu.getSelectedIndex()), this.contactPanel.getItem(this.contactPanel.getFocusIndex()).getUserId());
              return;
            case 31:
              // Row 0 asks for a user name to type; any other row opens a chat with that row's
              // user.
              if (this.activeMenu.getSelectedIndex() == 0) {
                inputMode = 38;
                this.showTextBox("Enter Username", "", 320, 0);
              } else {
                ContactItem contact = new ContactItem(this.activeMenu.getLabel(this.activeMenu.getSelectedIndex()), 1, 1, 0);
                contact.setField(57, this.activeMenu.getLabel(this.activeMenu.getSelectedIndex()));
                this.contactPanel.addItem(contact, 1, 1);
                this.setDialogState(0);
                this.repaint();
              }
              return;
            case 32:
              this.showConfirmDialog("Invite User", this.getDialogState(), "Inviting user...");
              // The mobile number is passed only when the window has no user id.
              this.network.inviteToChat(this.contactPanel.getItem(this.contactPanel.getFocusIndex()).getUserId() != null ? null : this.contactPanel.getItem(this.contactPanel.getFocusIndex()).getMobile(), this.activeMenu.getLabel(this.activeMenu.getSelectedIndex()), this.contactPanel.getItem(this.contactPanel.getFocusIndex()).getUserId());
              return;
            case 33:
              this.showConfirmDialog("View Profile", this.getDialogState(), "Retrieving Info...");
              this.network.requestPageUrl((byte) 2, this.activeMenu.getLabel(this.activeMenu.getSelectedIndex()));
              return;
            case 35:
              if (inputMode == 42) {
                this.currentForm = new ChatForm("Add mig33 contact", 4, this.activeMenu.getLabel(this.activeMenu.getSelectedIndex()));
                formState = 4;
                this.setDialogState(0);
              }

              this.repaint();
              return;
            case 36:
              // The selected index is stored directly as the camera choice, which works because
              // rows 0 to 8 follow the size indexes.
              saveSettingValue(8, this.activeMenu.getSelectedIndex());
              this.setDialogState(this.activeMenu.getMenuId());
              this.repaint();
              return;
            case 38:
              // Closing clears the session and returns to the list; Continue re-enters this
              // handler with the Continue command.
              if (this.activeMenu.getLabel(this.activeMenu.getSelectedIndex()).equals("Close Chat") || this.activeMenu.getLabel(this.activeMenu.getSelectedIndex()).equals("Close Window")) {
                formState = 10;
                this.setDialogState(0);
                this.chatSession = null;
              } else if (this.activeMenu.getLabel(this.activeMenu.getSelectedIndex()).equals("Continue")) {
                this.setDialogState(0);
                this.commandAction(this.continueCommand, this);
              }

              this.repaint();
              return;
            default:
              // Remaining labels come from the shared context menus and are dispatched by text.
              if (label.compareTo("Chat") == 0) {
                int protocol = 1;
                this.selectedContact = this.contactList.getContact(this.contactList.getSelectedIndex());
                this.activeMenu = new MenuForm(this, 25, "Chat", this.getDialogState());
                // Each service row is offered only when enabled, known for the contact and not at
                // presence 99. With more than one row a chooser opens; otherwise the chat opens
                // directly with the last service found, or source 1 when none of the three was
                // added.
                if (this.selectedContact.getMigUsername() != null && this.selectedContact.getMigPresence() != 99) {
                  this.activeMenu.addItem(-1, "mig33 chat", (byte) 1, null, -1);
                }

                if (msnEnabled && this.selectedContact.getMsnUsername() != null && this.selectedContact.getMsnPresence() != 99) {
                  this.activeMenu.addItem(-1, "MSN chat", (byte) 1, null, -1);
                  protocol = 4;
                }

                if (yahooEnabled && this.selectedContact.getYahooUsername() != null && this.selectedContact.getYahooPresence() != 99) {
                  this.activeMenu.addItem(-1, "Yahoo! chat", (byte) 1, null, -1);
                  protocol = 6;
                }

                if (aimEnabled && this.selectedContact.getAimUsername() != null && this.selectedContact.getAimPresence() != 99) {
                  this.activeMenu.addItem(-1, "AIM chat", (byte) 1, null, -1);
                  protocol = 5;
                }

                if (this.activeMenu.getItemCount() > 1) {
                  this.setDialogState(25);
                } else {
                  this.contactPanel.addItem(this.selectedContact, protocol, 1);
                }

                this.repaint();
              } else if (label.compareTo("Send Mail") == 0) {
                this.selectedContact = this.contactList.getContact(this.contactList.getSelectedIndex());
                inputMode = 8;
                this.showTextBox("Write Message:", null, 320, 0);
                this.setDialogState(0);
              } else if (label.compareTo("View Profile") == 0) {
                String username = this.contactList.getContact(this.contactList.getSelectedIndex()).getMigUsername();
                if (username != null) {
                  this.showConfirmDialog("View Profile", this.getDialogState(), "Retrieving Info...");
                  this.network.requestPageUrl((byte) 2, username);
                }
              } else if (label.compareTo("View Details") == 0) {
                this.selectedContact = this.contactList.getContact(this.contactList.getSelectedIndex());
                this.currentForm = new ChatForm("Contact Details", 9, null);

                // Fills text rows (type 0) by their label from the selected contact; unmatched
                // rows keep their defaults.
                for (int index = 0; index < this.currentForm.getItemCount(); ++index) {
                  if (this.currentForm.getItemType(index) == 0) {
                    if (this.currentForm.getItemLabel(index).compareTo("Display Name") == 0) {
                      this.currentForm.setItemValue(index, this.selectedContact.getDisplayName());
                    } else if (this.currentForm.getItemLabel(index).compareTo("mig33 Username") == 0 && this.selectedContact.getMigUsername() != null) {
                      this.currentForm.setItemValue(index, this.selectedContact.getMigUsername());
                    } else if (this.currentForm.getItemLabel(index).compareTo("Mobile Number") == 0) {
                      this.currentForm.setItemValue(index, this.selectedContact.getMobile());
                    } else if (this.currentForm.getItemLabel(index).compareTo("MSN Username") == 0) {
                      this.currentForm.setItemValue(index, this.selectedContact.getMsnUsername());
                    } else if (this.currentForm.getItemLabel(index).compareTo("Yahoo! ID") == 0) {
                      this.currentForm.setItemValue(index, this.selectedContact.getYahooUsername());
                    } else if (this.currentForm.getItemLabel(index).compareTo("AIM Username") == 0) {
                      this.currentForm.setItemValue(index, this.selectedContact.getAimUsername());
                    }
                  }
                }

                formState = 9;
                this.setDialogState(0);
                this.repaint();
              } else if (label.compareTo("Sign In") == 0) {
                this.showConfirmDialog("Connect", this.getDialogState(), "Connecting to " + this.getProtocolName());
                // Network codes 2, 4 and 3 stand for protocols 85, 86 and 87; sign-in sends 206
                // and sign-out 302.
                this.network.sendImSession((short) 206, this.imProtocol == 85 ? 2 : (this.imProtocol == 86 ? 4 : 3), 1, showOfflineContacts);
              } else if (label.compareTo("Sign Out") == 0) {
                this.showConfirmDialog("Disconnect", this.getDialogState(), "Disconnecting from " + this.getProtocolName());
                this.network.sendImSession((short) 302, this.imProtocol == 85 ? 2 : (this.imProtocol == 86 ? 4 : 3), -1, false);
              } else if (label.compareTo("Add/Edit IM") == 0) {
                this.connectStage = 2;
                // Without account data it only requests it (905) and leaves the switch; otherwise
                // the setup form is prefilled from fields 15/16, 18/19 or 21/22, empty when a
                // field is null.
                if (this.imAccountData == null) {
                  this.showConfirmDialog("IM Details", this.getDialogState(), "Retrieving Info...");
                  this.network.sendAction((short) 905);
                  break;
                }

                if (this.imProtocol == 85) {
                  this.currentForm = new ChatForm("MSN Setup", 22, "MSN");
                  this.currentForm.setFields(this.imAccountData.getString((short) 15) != null ? this.imAccountData.getString((short) 15) : "", this.imAccountData.getString((short) 16) != null ? this.imAccountData.getString((short) 16) : "");
                } else if (this.imProtocol == 86) {
                  this.currentForm = new ChatForm("Yahoo! Setup", 22, "Yahoo!");
                  this.currentForm.setFields(this.imAccountData.getString((short) 18) != null ? this.imAccountData.getString((short) 18) : "", this.imAccountData.getString((short) 19) != null ? this.imAccountData.getString((short) 19) : "");
                } else if (this.imProtocol == 87) {
                  this.currentForm = new ChatForm("AIM Setup", 22, "AIM");
                  this.currentForm.setFields(this.imAccountData.getString((short) 21) != null ? this.imAccountData.getString((short) 21) : "", this.imAccountData.getString((short) 22) != null ? this.imAccountData.getString((short) 22) : "");
                }

                formState = 22;
                this.setDialogState(0);
                this.repaint();
              } else if (label.compareTo("Open Chat Rooms") == 0) {
                this.roomSearchName = null;
                // The room list is cleared first and the recent names are sent along with the
                // request.
                this.chatRooms.removeAllElements();
                this.showConfirmDialog("Chat Rooms", 0, "Retrieving...");
                this.network.requestChatRooms(null, -1, this.readRecentFrames());
              } else if (label.compareTo("Open Mail") == 0) {
                this.openChat(mailUrl, null, 48);
                this.repaint();
              } else if (label.compareTo("Expand") == 0) {
                synchronized (this.contactList) {
                  this.contactList.setExpanded(false, this.contactList.getSelectedIndex());
                }

                this.setDialogState(0);
                this.repaint();
              } else if (label.compareTo("Collapse") == 0) {
                synchronized (this.contactList) {
                  this.contactList.setExpanded(true, this.contactList.getSelectedIndex());
                  this.contactList.setDirty(true);
                }

                this.setDialogState(0);
                this.repaint();
              } else if (label.compareTo("Delete Contact") == 0) {
                inputMode = 21;
                this.selectedContact = this.contactList.getContact(this.contactList.getSelectedIndex());
                this.blockDialog = new MenuForm(this, 22, "Delete Contact", this.getDialogState());
                // The extra sentence is added only when the contact has at least one protocol user
                // name.
                this.blockDialog.setMessage("You are about to delete \"" + this.selectedContact.getDisplayName() + "\" from your contact list." + (this.selectedContact.getMsnUsername() == null && this.selectedContact.getYahooUsername() == null && this.selectedContact.getAimUsername() == null ? "" : "This will also delete this contact from your desktop IM."));
                this.setDialogState(22);
                this.repaint();
              } else if (label.compareTo("Delete Group") == 0) {
                this.selectedGroup = this.contactList.getContact(this.contactList.getSelectedIndex());
                // A group can be deleted only when it has no contacts and is not the last group;
                // otherwise a warning returns to the group menu.
                if (this.selectedGroup.getContactCount() == 0) {
                  if (this.contactList.getGroups().size() > 1) {
                    inputMode = 22;
                    this.blockDialog = new MenuForm(this, 22, "Delete Group", this.getDialogState());
                    this.blockDialog.setMessage("You are about to delete the group \"" + this.selectedGroup.getName() + "\" from your contact list.");
                    this.setDialogState(22);
                  } else {
                    this.showDialog("You must have at least one group.", inputMode, "Warning", 2, formState, 21);
                  }
                } else {
                  this.showDialog("Group must be empty and must not contain hidden contacts.", inputMode, "Warning", 2, formState, 21);
                }

                this.repaint();
              } else if (label.compareTo("Exit") == 0) {
                this.showConfirmDialog("Logout", 0, "Logging Out...");
                this.network.sendAction((short) 300);
              } else if (label.compareTo("About mig33") == 0) {
                formState = 1;
                this.setDialogState(0);
                this.repaint();
              } else if (label.compareTo("Make Call") == 0) {
                // Make Call needs activation. The form is built here so paint keeps it: the
                // destination takes the selected contact's mobile, the origin takes originNumber,
                // and when both are filled the selection jumps to the next button row.
                if (activated) {
                  boolean destinationSet = false;
                  formState = 17;
                  this.setDialogState(0);
                  this.currentForm = new ChatForm("Make Call", 17, null);
                  ContactItem contact = this.contactList.getContact(this.contactList.getSelectedIndex());

                  for (int index = 0; index < this.currentForm.getItemCount(); ++index) {
                    if (this.currentForm.getItemType(index) == 0) {
                      if (this.currentForm.getItemLabel(index) != null && this.currentForm.getItemLabel(index).equals("Destination Number")) {
                        if (contact.getType() == 1 && contact.getMobile() != null) {
                          this.currentForm.setItemValue(index, contact.getMobile());
                          destinationSet = true;
                        }
                      } else if (this.currentForm.getItemLabel(index) != null && this.currentForm.getItemLabel(index).equals("Origin Number")) {
                        this.currentForm.setItemValue(index, originNumber);
                        if (destinationSet) {
                          // jump to the next button item
                          while (this.currentForm.getItemType(index) != 5) {
                            // This advances the outer loop's index too, so scanning resumes after
                            // the button row.
                            ++index;
                          }

                          this.currentForm.selectItem(index);
                        }
                      }
                    }
                  }
                } else {
                  // inputMode 23 makes Continue on this notice open the activation form 41.
                  activationPending = true;
                  this.blockDialog = new MenuForm(this, 22, "Info", this.getDialogState());
                  this.blockDialog.setMessage("You need to activate your account first.");
                  this.setDialogState(22);
                  inputMode = 23;
                }
                this.repaint();
              } else if (label.compareTo("Add Contact") == 0) {
                formState = 3;
                this.setDialogState(0);
                this.repaint();
              } else if (label.compareTo("Invite Friend") == 0) {
                formState = 23;
                this.setDialogState(0);
                this.repaint();
              } else if (label.compareTo("My Scrapbook") == 0) {
                if (scrapbookUrl == null) {
                  this.showConfirmDialog("My Scrapbook", this.getDialogState(), "Retrieving Info...");
                  this.network.requestPageUrl((byte) 1, null);
                  break;
                }

                this.openChat(scrapbookUrl, null, 48);
                this.repaint();
              } else if (label.compareTo("mig33 Community") == 0) {
                if (communityUrl == null) {
                  this.showConfirmDialog("mig33 Community", this.getDialogState(), "Retrieving Info...");
                  this.network.requestPageUrl((byte) 5, null);
                  break;
                }

                this.openChat(communityUrl, null, 48);
                this.repaint();
              } else if (label.compareTo("Add Group") == 0 || label.compareTo("Rename Group") == 0) {
                if (label.compareTo("Add Group") == 0) {
                  // inputMode 0 marks a new group and 10 a rename of the selected group; Continue
                  // in the text box branches on it.
                  inputMode = 0;
                } else if (label.compareTo("Rename Group") == 0) {
                  inputMode = 10;
                  this.selectedGroup = this.contactList.getContact(this.contactList.getSelectedIndex());
                }

                this.setDialogState(0);
                this.showTextBox(label.equals("Add Group") ? "Group Name" : "New Group Name", "", 320, 0);
              } else if (label.compareTo("Send SMS") == 0) {
                if (activated) {
                  // Step one of SMS: the message text, then a number prefilled from the selected
                  // contact when it is a contact row.
                  inputMode = 1;
                  this.selectedContact = null;
                  this.selectedGroup = null;
                  if (this.contactList.getContact(this.contactList.getSelectedIndex()).getType() == 1) {
                    this.selectedContact = this.contactList.getContact(this.contactList.getSelectedIndex());
                  }

                  this.setDialogState(0);
                  this.showTextBox("SMS Message:", "", 160, 0);
                } else {
                  activationPending = true;
                  inputMode = 23;
                  this.blockDialog = new MenuForm(this, 22, "Info", this.getDialogState());
                  this.blockDialog.setMessage("You need to activate your account first.");
                  this.setDialogState(22);
                  this.repaint();
                }
              } else if (label.compareTo("Settings") == 0) {
                this.setDialogState(3);
                this.settingsMenu.show();
                // Row 3 is rewritten each time to show whether the current connection is HTTP or
                // TCP.
                this.settingsMenu.setItem(3, -1, "Current Conn.", (byte) 2, RoshanMidletG.connectionMode == RoshanMidletG.httpMode ? "HTTP" : "TCP", -1);
                this.repaint();
              } else if (label.compareTo("Move to Group") == 0) {
                this.selectedContact = this.contactList.getContact(this.contactList.getSelectedIndex());
                this.buildContactSelectMenu("Add to Group", this.getDialogState());
                this.setDialogState(8);
                this.repaint();
              } else if (label.compareTo("Set Presence") == 0) {
                this.activeMenu = new MenuForm(this, 9, "Presence", 0);
                this.activeMenu.addItem(10, "Online", (byte) 1, null, -1);
                this.activeMenu.addItem(11, "Away", (byte) 1, null, -1);
                this.activeMenu.addItem(12, "Busy", (byte) 1, null, -1);
                this.activeMenu.addItem(14, "Appear Offline", (byte) 1, null, -1);
                this.setDialogState(9);
                this.repaint();
              } else if (label.compareTo("Other IM") == 0) {
                this.activeMenu = new MenuForm(this, 27, "IMs", 0);
                this.activeMenu.addItem(-1, "MSN", (byte) 1, null, -1);
                this.activeMenu.addItem(-1, "Yahoo!", (byte) 1, null, -1);
                this.activeMenu.addItem(-1, "AIM", (byte) 1, null, -1);
                this.setDialogState(27);
                this.repaint();
              } else if (label.compareTo("Save Password") == 0) {
                // Toggles between 0 and 1 and reads the store back to label the row, so the label
                // always shows what was saved.
                saveSettingValue(1, loadSettingValue(1) == 1 ? 0 : 1);
                this.settingsMenu.setItem(0, -1, "Save Password", (byte) 1, loadSettingValue(1) == 1 ? "ON" : "OFF", -1);
                this.setDialogState(3);
                this.repaint();
              } else if (label.compareTo("Sound") == 0) {
                saveSettingValue(2, loadSettingValue(2) == 1 ? 0 : 1);
                this.settingsMenu.setItem(1, -1, "Sound", (byte) 1, loadSettingValue(2) == 1 ? "ON" : "OFF", -1);
                this.setDialogState(3);
                this.repaint();
              } else if (label.compareTo("My Account") == 0) {
                if (accountUrl == null) {
                  this.showConfirmDialog("My Account", this.getDialogState(), "Retrieving Info...");
                  this.network.requestPageUrl((byte) 4, null);
                  break;
                }

                this.openChat(accountUrl, null, 48);
                this.repaint();
              } else if (label.compareTo("My Profile") == 0) {
                if (profileUrl == null) {
                  this.showConfirmDialog("My Profile", this.getDialogState(), "Retrieving Info...");
                  this.network.requestPageUrl((byte) 3, null);
                  break;
                }

                this.openChat(profileUrl, null, 48);
                this.repaint();
              } else if (label.compareTo("Remove IM") == 0) {
                // Continue on this confirmation (inputMode 30) blanks the protocol's account
                // fields and submits them; its return id 24 brings back the IM menu.
                inputMode = 30;
                this.blockDialog = new MenuForm(this, 22, "Remove IM", 24);
                this.blockDialog.setMessage("Removing " + this.getProtocolName() + " IM will remove all " + this.getProtocolName() + " contacts as well as your login details for that messenger.");
                this.setDialogState(22);
                this.repaint();
              } else if (label.compareTo("Blocked Users") == 0) {
                // The block list arrives from the server; only the waiting dialog is shown here.
                this.showConfirmDialog("Blocked Users", this.getDialogState(), "Retrieving...");
                this.network.fetchBlocked();
              } else if (label.compareTo("Camera Settings") == 0 || label.compareTo("Camera Retest") == 0) {
                if (label.compareTo("Camera Retest") == 0) {
                  saveSettingValue(9, 0);
                }

                // Retest clears the calibration flag first; with no calibration stored the test
                // starts at index 1 and the percentage begins at 10.
                cameraTestIndex = 1;
                if (loadSettingValue(9) == 0) {
                  // the camera test itself runs on the ui thread
                  cameraTestRunning = true;
                  this.activeMenu = new MenuForm(this, 40, "Camera Settings", 3);
                  this.activeMenu.setMessage("Please wait.. " + cameraTestIndex * 10 + "%");
                  this.setDialogState(40);
                  // The notify wakes run so the first size is tested right away instead of after
                  // the 30-second wait.
                  synchronized (this) {
                    try {
                      this.notify();
                    } catch (Exception e) {
                    }
                  }
                  break;
                }
                this.buildCameraSizeMenu();
                this.repaint();
              }
              break;
          }
        } else {
          // With no overlay, or when commands are locked, Select confirms the chat page's current
          // choice and unlocks it.
          this.chatSession.confirmSelection();
          commandsLocked = false;
          this.repaint();
        }
      } else if (command == this.writeCommand) {
        // Writing in a chat uses its own box with Send and Back, and inputMode 7 routes Send to
        // the chat send code.
        inputMode = 7;
        this.setDialogState(0);
        this.textBox = new TextBox("", "", 320, 0);
        this.textBox.addCommand(this.sendCommand);
        this.textBox.addCommand(this.backCommand);
        this.textBox.setCommandListener(this);
        this.textBox.setTitle("Write Message:");
        this.display.setCurrent(this.textBox);
        this.primaryCommand = this.sendCommand;
      } else if (command != this.continueCommand && command != this.sendCommand) {
        // Finish confirms the group picker; the screen id tells which flow opened it: 3 add by
        // number, 10 move contact, 4 add by user name, 8 accept a request.
        if (command == this.finishCommand) {
          if (formState == 3) {
            if (this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("Mobile Number")) {
              this.showConfirmDialog("Add Contact", 8, "Processing...");
              // The number from the text box and the display name from lastText go with the chosen
              // group's id.
              this.network.addContact(this.textBox.getString(), lastText, null, null, null, null, this.contactSelectMenu.getItemId(this.contactSelectMenu.getSelectedIndex()), false);
            }
          } else if (formState == 10) {
            this.showConfirmDialog("Move to Group", 8, "Processing...");
            this.network.moveContact(this.selectedContact.getId(), this.contactSelectMenu.getItemId(this.contactSelectMenu.getSelectedIndex()));
          } else if (formState == 4) {
            this.showConfirmDialog("Add Contact", 0, "Processing...");
            this.network.addContact(null, null, lastText, null, null, null, this.contactSelectMenu.getItemId(this.contactSelectMenu.getSelectedIndex()), activationPending);
          } else if (formState == 8) {
            String[] request = (String[]) this.contactRequests.firstElement();
            this.showConfirmDialog("Accept Contact", 0, "Processing...");
            this.network.acceptContact(request[0], activationPending, sharePending, this.contactSelectMenu.getItemId(this.contactSelectMenu.getSelectedIndex()));
          }
        } else if (command == this.editCommand) {
          // inputMode 50 is the default for editing form rows; Contact Details, Login and setup
          // forms override it to 11, 9 and 25.
          inputMode = 50;
          switch (formState) {
            case 4:
            case 9:
            case 15:
            case 22:
            case 30:
              if (this.currentForm.getItemType(this.currentForm.getSelectedIndex()) == 0 || this.currentForm.getItemType(this.currentForm.getSelectedIndex()) == 1) {
                if (formState == 9) {
                  inputMode = 11;
                } else if (formState == 15) {
                  inputMode = 9;
                } else if (formState == 22) {
                  inputMode = 25;
                }
                // Mobile Number rows use PHONENUMBER (3) and Password rows PASSWORD (65536) except
                // on registration, where the password stays visible.
                this.showTextBox(this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()), this.currentForm.getItemValue(this.currentForm.getSelectedIndex()) != null ? this.currentForm.getItemValue(this.currentForm.getSelectedIndex()) : "", 320, this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("Mobile Number") ? 3 : (this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("Password") && formState != 30 ? 65536 : 0));
              } else if (this.currentForm.getItemType(this.currentForm.getSelectedIndex()) == 6) {
                // Row type 6 is a checkbox, toggled in place rather than edited.
                this.currentForm.setItemChecked(this.currentForm.getSelectedIndex(), !this.currentForm.isItemChecked(this.currentForm.getSelectedIndex()));
                this.repaint();
              }
              break;
            case 8:
              this.secondaryForm.setItemChecked(this.secondaryForm.getSelectedIndex(), !this.secondaryForm.isItemChecked(this.secondaryForm.getSelectedIndex()));
              this.repaint();
              break;
            default:
              // Other forms use inputMode 27 with number keypads (3) for mobile, call, resend and
              // forgot fields and NUMERIC (2) for the port.
              int keyStyle = 0;
              inputMode = 27;
              if (formState == 23) {
                if (this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("Mobile Number")) {
                  keyStyle = 3;
                }
              } else if (formState == 17) {
                inputMode = 6;
                keyStyle = 3;
              } else if (formState == 40) {
                inputMode = 15;
                keyStyle = 3;
              } else if (formState == 14) {
                inputMode = 24;
                keyStyle = 3;
              } else if (formState == 13 && this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("Port")) {
                keyStyle = 2;
              }
              this.showTextBox(this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()), this.currentForm.getItemValue(this.currentForm.getSelectedIndex()) != null ? this.currentForm.getItemValue(this.currentForm.getSelectedIndex()) : "", 320, keyStyle);
              break;
          }
        } else if (command == this.exitCommand) {
          // On pre-login screens Exit ends the application; elsewhere it logs out with action 300
          // first.
          if (formState != 15 && formState != 42 && formState != 49) {
            this.showConfirmDialog("Logout", 0, "Logging Out...");
            this.network.sendAction((short) 300);
          } else {
            this.midlet.exitApp();
          }
        }
      } else if (this.dialogState > 0) {
        // Continue on an overlay acts on the inputMode that opened it.
        switch (inputMode) {
          case 12:
          case 16:
          case 44:
            this.setDialogState(0);
            // Code 12 also returns to the login form; 16 and 44 only close the dialog.
            if (inputMode == 12) {
              formState = 15;
            }
            break;
          case 14:
            // Dismissing the announcement clears it so start-up resumes at step 3 without showing
            // it again.
            announcementText = null;
            this.setDialogState(0);
            inputMode = 0;
            this.handleConnectionStep(3);
            break;
          case 15:
            if (this.textBox.getString() != null && this.textBox.getString().length() > 0) {
              this.trimTrailingNull();
              this.showConfirmDialog("Resend Code", 0, "Requesting Authentication Code...");
              this.network.sendRequest((short) 205, this.textBox.getString());
            }
            return;
          case 18:
            // Code 18 continues start-up at step 1, unless activation was requested from a menu,
            // which returns to the list.
            if (!activationPending) {
              this.handleConnectionStep(1);
            } else {
              activationPending = false;
              formState = 10;
              this.setDialogState(0);
            }
            break;
          case 19:
            this.setDialogState(3);
            break;
          case 20:
            this.handleConnectionStep(1);
            break;
          case 21:
            // Requests 406 and 409 delete the selected contact and group by id.
            this.showConfirmDialog("Delete Contact", 0, "Processing...");
            this.network.sendIdRequest((short) 406, this.selectedContact.getId());
            return;
          case 22:
            this.showConfirmDialog("Delete Group", 0, "Processing...");
            this.network.sendIdRequest((short) 409, this.selectedGroup.getGroupId());
            return;
          case 23:
            formState = 41;
            this.setDialogState(0);
            break;
          case 29:
            this.showConfirmDialog("Make Call", 0, "Request Call Back...");
            this.network.makeCall(lastText, lastSecondaryText, 0);
            break;
          case 30:
            // Stage 3 marks removal; the protocol's user name and password fields are set empty in
            // the shared account message before submitting.
            this.connectStage = 3;
            if (this.imAccountData == null) {
              this.imAccountData = new ImMessage((short) 906);
            }

            if (this.imProtocol == 85) {
              this.showConfirmDialog("Remove IM", this.getDialogState(), "Remove MSN...");
              this.imAccountData.addField(new ProfileField2((short) 15, ""));
              this.imAccountData.addField(new ProfileField2((short) 16, ""));
            } else if (this.imProtocol == 86) {
              this.showConfirmDialog("Remove IM", this.getDialogState(), "Remove YAHOO...");
              this.imAccountData.addField(new ProfileField2((short) 18, ""));
              this.imAccountData.addField(new ProfileField2((short) 19, ""));
            } else if (this.imProtocol == 87) {
              this.showConfirmDialog("Remove IM", this.getDialogState(), "Remove AIM...");
              this.imAccountData.addField(new ProfileField2((short) 21, ""));
              this.imAccountData.addField(new ProfileField2((short) 22, ""));
            }

            this.network.submitIM();
            break;
          case 35:
            this.showConfirmDialog("Block User", 29, "Processing...");
            this.network.setBlocked(this.contactPanel.getItem(this.contactPanel.getFocusIndex()).getMobile(), true);
            break;
          case 38:
            // The typed user name is lowercased for both the contact and its field 57 before the
            // chat opens.
            if (this.textBox.getString() != null && this.textBox.getString().length() > 0) {
              ContactItem contact = new ContactItem(this.textBox.getString().toLowerCase(), 1, 1, 0);
              contact.setField(57, this.textBox.getString().toLowerCase());
              this.contactPanel.addItem(contact, 1, 1);
              this.display.setCurrent(this);
            }
            break;
          case 43:
            this.setDialogState(this.infoMenu.getMenuId());
            break;
          case 46:
            this.setDialogState(0);
            this.commandAction(this.continueCommand, this);
            break;
          default:
            break;
        }

        this.repaint();
      } else if (this.display.getCurrent() == this.textBox) {
        // Continue in a text box acts on inputMode; empty input in several cases leaves the box
        // open.
        switch (inputMode) {
          case 0:
          case 8:
          case 10:
            if (this.textBox.getString() != null && this.textBox.getString().length() > 0) {
              if (inputMode == 0) {
                this.showConfirmDialog("Add Group", 0, "Processing...");
                this.network.addGroup(this.textBox.getString());
              } else if (inputMode == 10) {
                this.showConfirmDialog("Update", 0, "Processing...");
                this.network.renameGroup(this.textBox.getString(), this.selectedGroup.getGroupId());
              } else if (inputMode == 8) {
                this.showConfirmDialog("Send Mail", 0, "Processing...");
                this.network.sendMessage((short) 9, this.selectedContact.getMigUsername(), this.selectedContact.getId(), this.textBox.getString(), null, (short) 1);
              }
            }
            return;
          case 1:
            // The SMS text is kept in lastText while the number box opens as step two.
            lastText = this.textBox.getString();
            inputMode = 2;
            this.showTextBox("Mobile Number", this.selectedContact != null && this.selectedContact.getMobile() != null ? this.selectedContact.getMobile() : "", 320, 3);
            return;
          case 2:
            if (this.textBox.getString() != null && this.textBox.getString().length() > 0) {
              this.trimTrailingNull();
              this.showConfirmDialog("SMS", 0, "Sending SMS...");
              // Sends as message type 2 to the typed number with no contact id (-1), the text
              // taken from lastText.
              this.network.sendMessage((short) 2, this.textBox.getString(), -1, lastText, null, (short) 1);
            }
            return;
          case 4:
            // Adding by number keeps the number in lastText and asks for the display name next.
            if (this.textBox.getString().length() > 0) {
              this.trimTrailingNull();
              lastText = this.textBox.getString();
              inputMode = 5;
              this.showTextBox("Display Name", "", 320, 0);
            }
            return;
          case 5:
            // More than one group opens the picker and Finish completes the add; with one group
            // the add goes out at once to group 0.
            if (this.buildContactSelectMenu("Add to Group", this.getDialogState()) > 1) {
              this.setDialogState(8);
              break;
            }
            this.showConfirmDialog("Add Contact", 0, "Processing...");
            this.network.addContact(this.textBox.getString(), lastText, null, null, null, null, this.contactSelectMenu.getItemId(0), false);
            return;
          case 6:
          case 9:
          case 11:
          case 15:
          case 24:
          case 25:
          case 27:
            // A box titled "Username" is lowercased before storing; other rows keep their case
            // after removing a trailing code 0.
            if (this.textBox.getTitle().equals("Username")) {
              this.currentForm.setItemValue(this.currentForm.getSelectedIndex(), this.textBox.getString().toLowerCase());
              break;
            }
            this.trimTrailingNull();
            this.currentForm.setItemValue(this.currentForm.getSelectedIndex(), this.textBox.getString());
            break;
          case 7: {
            // The message is echoed into the window first, then sent by window type: room or group
            // chat by user id, listed contact by the id for its source (mobile or one of three
            // protocol ids), unknown number by mobile. Text that is empty after trimming leaves
            // the box open.
            String text = this.textBox.getString().trim();
            if (text.length() > 0) {
              synchronized (this.contactPanel) {
                ChatWindow chat = this.contactPanel.getItem(this.contactPanel.getFocusIndex());
                chat.addMessage(0, NetworkConnection.accounts[0], text);
                if (chat.getUserId() != null) {
                  this.network.sendRoomMessage((short) chat.getSourceType(), chat.getUserId(), text, chat.getRole(), null, (short) 1);
                } else if (chat.getContactId() != -1) {
                  String recipient = null;
                  switch (chat.getSourceType()) {
                    case 1:
                      recipient = chat.getMobile();
                      break;
                    case 4:
                      recipient = chat.getMsnId();
                      break;
                    case 5:
                      recipient = chat.getAimId();
                      break;
                    case 6:
                      recipient = chat.getYahooId();
                      break;
                    default:
                      break;
                  }

                  this.network.sendMessage((short) chat.getSourceType(), recipient, chat.getContactId(), text, null, (short) 1);
                } else if (chat.getMobile() != null) {
                  this.network.sendMessage((short) chat.getSourceType(), chat.getMobile(), -1, text, null, (short) 1);
                }
              }

              formState = 6;
              break;
            }
            return;
          }
          case 13:
            // The activation code goes out as request 204 behind a waiting dialog.
            if (this.textBox.getString() != null && this.textBox.getString().length() > 0) {
              this.showConfirmDialog("Activate Account", 0, "Processing...");
              this.network.sendRequest((short) 204, this.textBox.getString());
            }
            break;
          case 31:
            if (this.textBox.getString() != null && this.textBox.getString().length() > 0) {
              // The service is taken from the selected form row's label and passed in its own
              // argument position, the others left null.
              if (this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("MSN")) {
                this.showConfirmDialog("Add Contact", 0, "Processing...");
                this.network.addContact(null, null, null, null, this.textBox.getString().trim(), null, -1, false);
              } else if (this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("Yahoo!")) {
                this.showConfirmDialog("Add Contact", 0, "Processing...");
                this.network.addContact(null, null, null, null, null, this.textBox.getString().trim(), -1, false);
              } else if (this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("AIM")) {
                this.showConfirmDialog("Add Contact", 0, "Processing...");
                this.network.addContact(null, null, null, this.textBox.getString().trim(), null, null, -1, false);
              }
            }
            return;
          case 47:
            // Text for a chat page form goes to the session; empty text keeps the box open.
            if (this.textBox.getString() != null && this.textBox.getString().length() > 0) {
              this.chatSession.sendText(this.textBox.getString());
              break;
            }
            return;
          case 50:
            // User name rows are stored lowercased, all other rows as typed.
            if (!this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("mig33 Username") && !this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("Recipient username")) {
              this.currentForm.setItemValue(this.currentForm.getSelectedIndex(), this.textBox.getString());
              break;
            }
            this.currentForm.setItemValue(this.currentForm.getSelectedIndex(), this.textBox.getString().toLowerCase());
            break;
          default:
            break;
        }

        this.display.setCurrent(this);
        this.repaint();
      } else {
        switch (formState) {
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
            // The error menu is made ready so validation can fill its message; it appears only if
            // validation fails and sets overlay 21.
            this.errorMenu = new MenuForm(this, 21, "Error", 0);
            // Help rows ask for help topics 4, 5, 2 and 1 for the call, registration, create room
            // and search room forms.
            if (this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).compareTo("Help?") == 0) {
              if (formState == 17) {
                this.showConfirmDialog("Make Call", 0, "Retrieving help...");
                this.network.requestHelp(4);
              } else if (formState == 30) {
                this.showConfirmDialog("Registration", 0, "Retrieving help...");
                this.network.requestHelp(5);
              } else if (formState == 11) {
                this.showConfirmDialog("Create Room", 0, "Retrieving help...");
                this.network.requestHelp(2);
              } else if (formState == 34) {
                this.showConfirmDialog("Search Room", 0, "Retrieving help...");
                this.network.requestHelp(1);
              }
            } else if (this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("mig33")) {
              formState = 4;
            } else if (this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("Mobile Number") && this.currentForm.getItemType(this.currentForm.getSelectedIndex()) == 5) {
              inputMode = 4;
              this.showTextBox("Mobile Number", "", 320, 3);
              return;
            } else if (this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("MSN")) {
              inputMode = 31;
              this.showTextBox("MSN Username", "", 320, 0);
              return;
            } else if (this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("AIM")) {
              inputMode = 31;
              this.showTextBox("AIM Username", "", 320, 0);
              return;
            } else if (this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("Yahoo!") && formState == 3) {
              inputMode = 31;
              this.showTextBox("Yahoo! ID", "", 320, 0);
              return;
            } else if (this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("Connection Type")) {
              connectionTypeSet = true;
              formState = 42;
              this.repaint();
              return;
            } else if (this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("Enter Code")) {
              inputMode = 13;
              this.showTextBox("Enter Code", "", 320, 2);
              return;
            } else if (this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("Resend Code")) {
              formState = 40;
            } else if (this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("Remind me later")) {
              if (!activationPending) {
                this.handleConnectionStep(2);
              } else {
                activationPending = false;
                formState = 10;
              }
            } else if (this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("Forgot Details")) {
              formState = 14;
            } else if (this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("Register")) {
              formState = 30;
            } else {
              // Collects values by row label and stops at the first empty required row, writing
              // "<label> is required." into the error menu. Mobile Number and the user name row
              // are optional only on Contact Details (9); checkbox rows are saved to settings as
              // they are reached, so rows before a failing one are already stored.
              boolean valid = true;
              boolean shareMobile = false;
              String username = null;
              String password = null;
              String mobile = null;
              String destination = null;
              String origin = null;
              String roomName = null;
              String migUsername = null;
              String displayName = null;
              String msnUser = null;
              String aimUser = null;
              String yahooUser = null;
              String server = null;
              String port = null;

              for (int index = 0; index < this.currentForm.getItemCount(); ++index) {
                String itemLabel = this.currentForm.getItemLabel(index);
                String itemValue = this.currentForm.getItemValue(index);
                boolean hasValue = itemValue != null && itemValue.length() > 0;
                if (this.currentForm.getItemType(index) == 0) {
                  if (!itemLabel.equals("Username") && !itemLabel.equals("Recipient username")) {
                    if (!itemLabel.equals("Display Name") && !itemLabel.equals("Your name")) {
                      if (itemLabel.equals("mig33 Username")) {
                        if (hasValue) {
                          migUsername = itemValue;
                        } else if (formState != 9) {
                          valid = false;
                          this.errorMenu.updateMessage(itemLabel + " is required.");
                          break;
                        }
                      } else if (itemLabel.equals("MSN Username")) {
                        if (hasValue) {
                          msnUser = itemValue;
                        }
                      } else if (itemLabel.equals("AIM Username")) {
                        if (hasValue) {
                          aimUser = itemValue;
                        }
                      } else if (itemLabel.equals("Yahoo! ID")) {
                        if (hasValue) {
                          yahooUser = itemValue;
                        }
                      } else if (itemLabel.equals("Password")) {
                        if (!hasValue) {
                          valid = false;
                          this.errorMenu.updateMessage(itemLabel + " is required.");
                          break;
                        }
                        password = itemValue;
                      } else if (itemLabel.equals("Mobile Number")) {
                        if (hasValue) {
                          mobile = itemValue;
                        } else if (formState != 9) {
                          valid = false;
                          this.errorMenu.updateMessage(itemLabel + " is required.");
                          break;
                        }
                      } else if (itemLabel.equals("Destination Number")) {
                        if (!hasValue) {
                          valid = false;
                          this.errorMenu.updateMessage(itemLabel + " is required.");
                          break;
                        }
                        destination = itemValue;
                      } else if (itemLabel.equals("Origin Number")) {
                        if (!hasValue) {
                          valid = false;
                          this.errorMenu.updateMessage(itemLabel + " is required.");
                          break;
                        }
                        origin = itemValue;
                      } else if (!itemLabel.equals("Room Name") && !itemLabel.equals("New room name")) {
                        if (itemLabel.equals("Server")) {
                          if (!hasValue) {
                            valid = false;
                            this.errorMenu.updateMessage(itemLabel + " is required.");
                            break;
                          }
                          server = itemValue;
                        } else if (itemLabel.equals("Port")) {
                          if (!hasValue) {
                            valid = false;
                            this.errorMenu.updateMessage(itemLabel + " is required.");
                            break;
                          }
                          port = itemValue;
                        }
                      } else {
                        if (!hasValue) {
                          valid = false;
                          this.errorMenu.updateMessage(itemLabel + " is required.");
                          break;
                        }
                        roomName = itemValue;
                      }
                    } else {
                      if (!hasValue) {
                        valid = false;
                        this.errorMenu.updateMessage(itemLabel + " is required.");
                        break;
                      }
                      displayName = itemValue;
                    }
                  } else {
                    if (!hasValue) {
                      valid = false;
                      this.errorMenu.updateMessage(itemLabel + " is required.");
                      break;
                    }
                    // On the login form the Username row also supplies the name used for login.
                    username = this.currentForm.getItemValue(index);
                    if (formState == 15) {
                      migUsername = itemValue;
                    }
                  }
                } else if (this.currentForm.getItemType(index) == 1) {
                  // Row type 1 is a password row and is always required.
                  if (itemLabel.equals("Password")) {
                    if (!hasValue) {
                      valid = false;
                      this.errorMenu.updateMessage(itemLabel + " is required.");
                      break;
                    }
                    password = itemValue;
                    if (formState == 15) {
                      password = itemValue.toString();
                    }
                  }
                } else if (this.currentForm.getItemType(index) == 6) {
                  // Checkbox rows are recognized by value: TC must be checked, Share Mobile is
                  // kept for later, Save Password is saved at once.
                  if (this.currentForm.getItemValue(index).equals("TC")) {
                    if (!this.currentForm.isItemChecked(index)) {
                      valid = false;
                      this.errorMenu.updateMessage("You must agree to the terms and conditions.");
                      break;
                    }
                  } else if (this.currentForm.getItemValue(index).equals("Share Mobile")) {
                    shareMobile = this.currentForm.isItemChecked(index);
                  } else if (this.currentForm.getItemValue(index).equals("Save Password")) {
                    saveSettingValue(1, this.currentForm.isItemChecked(index) ? 1 : 0);
                    this.settingsMenu.setItem(0, -1, "Save Password", (byte) 1, loadSettingValue(1) == 1 ? "ON" : "OFF", -1);
                  } else {
                    int settingKey;
                    if (this.currentForm.getItemLabel(index).equals("MSN")) {
                      settingKey = 4;
                    } else if (this.currentForm.getItemLabel(index).equals("Yahoo!")) {
                      settingKey = 5;
                    } else if (this.currentForm.getItemLabel(index).equals("AIM")) {
                      settingKey = 7;
                    } else {
                      // Any other checkbox not labelled with a service maps to key 6, the
                      // show-offline setting.
                      settingKey = 6;
                    }
                    saveSettingValue(settingKey, this.currentForm.isItemChecked(index) ? 1 : 0);
                    if (this.currentForm.getItemLabel(index).equals("Show offline contacts")) {
                      showOfflineContacts = this.currentForm.isItemChecked(index);
                    }
                  }
                }
              }

              // Each form sends its request behind a waiting dialog; an invalid form shows the
              // error overlay instead.
              if (valid) {
                switch (formState) {
                  case 4:
                    // The user name and share choice are kept for Finish in case the group picker
                    // opens.
                    lastText = migUsername;
                    activationPending = shareMobile;
                    if (this.buildContactSelectMenu("Add to Group", this.getDialogState()) > 1) {
                      this.setDialogState(8);
                      this.repaint();
                    } else {
                      this.showConfirmDialog("Add Contact", 0, "Processing...");
                      this.network.addContact(null, null, migUsername, null, null, null, this.contactSelectMenu.getItemId(0), shareMobile);
                    }
                    break;
                  case 9:
                    this.showConfirmDialog("Update Details", 0, "Processing...");
                    this.network.updateContact(displayName, mobile, migUsername, msnUser, yahooUser, aimUser, this.selectedContact.getId(), this.selectedContact.getGroupId());
                    break;
                  case 11:
                    this.showConfirmDialog("Create Room", 0, "Processing...");
                    this.network.sendRequest((short) 705, roomName);
                    break;
                  case 13:
                    // Manual connection forces TCP mode with the typed server and port, then tests
                    // it with action 2.
                    RoshanMidletG.connectionMode = RoshanMidletG.tcpMode;
                    ServerConfig.server = server;
                    ServerConfig.port = port;
                    this.showConfirmDialog("Ping", 0, "Testing Connection...");
                    this.network.sendAction((short) 2);
                    break;
                  case 14:
                    this.showConfirmDialog("Forgot Details", 0, "Requesting Info...");
                    this.network.requestForgotDetails(mobile);
                    break;
                  case 15:
                    this.showConfirmDialog("Login", 0, "Connecting...");
                    this.network.login(migUsername, password);
                    break;
                  case 17:
                    this.showConfirmDialog("Make Call", 0, "Retrieving Info...");
                    this.network.makeCall(origin, destination, 1);
                    break;
                  case 22:
                    if (this.imAccountData == null) {
                      this.imAccountData = new ImMessage((short) 906);
                    }

                    // Each service adds its name, password and a byte 0 field to the shared
                    // account message before submitting.
                    if (this.imProtocol == 85) {
                      this.showConfirmDialog("MSN Setup", this.getDialogState(), "Processing...");
                      this.imAccountData.addField(new ProfileField2((short) 15, username));
                      this.imAccountData.addField(new ProfileField2((short) 16, password));
                      this.imAccountData.addField(new ProfileField2((short) 17, (byte) 0));
                    } else if (this.imProtocol == 86) {
                      this.showConfirmDialog("Yahoo! Setup", this.getDialogState(), "Processing...");
                      this.imAccountData.addField(new ProfileField2((short) 18, username));
                      this.imAccountData.addField(new ProfileField2((short) 19, password));
                      this.imAccountData.addField(new ProfileField2((short) 20, (byte) 0));
                    } else if (this.imProtocol == 87) {
                      this.showConfirmDialog("AIM Setup", this.getDialogState(), "Processing...");
                      this.imAccountData.addField(new ProfileField2((short) 21, username));
                      this.imAccountData.addField(new ProfileField2((short) 22, password));
                      this.imAccountData.addField(new ProfileField2((short) 23, (byte) 0));
                    }

                    this.network.submitIM();
                    break;
                  case 23:
                    this.showConfirmDialog("Invite Friend", 0, "Processing...");
                    this.network.inviteFriend(mobile, displayName);
                    break;
                  case 30:
                    this.showConfirmDialog("Registration", 0, "Registering User...");
                    this.network.register(username, password, mobile);
                    break;
                  case 34:
                    this.activeMenu = null;
                    // The search name is kept so paging the results searches the same name.
                    this.roomSearchName = roomName;
                    this.showConfirmDialog("Search Room", 0, "Retrieving Info...");
                    this.network.requestChatRooms(roomName, -1, null);
                    break;
                  case 40:
                    this.showConfirmDialog("Resend Code", 0, "Processing...");
                    this.network.sendRequest((short) 205, mobile);
                    break;
                  default:
                    break;
                }
              } else {
                this.setDialogState(21);
              }
            }

            this.repaint();
            break;
          case 8:
            // Allow turns the two checkboxes into flags, cleared when unchecked, then adds the
            // requester to a chosen group (picker when several) and accepts.
            if (this.secondaryForm.getItemLabel(this.secondaryForm.getSelectedIndex()).equals("Allow")) {
              activationPending = true;
              sharePending = true;

              for (int index = 0; index < this.secondaryForm.getItemCount(); ++index) {
                if (this.secondaryForm.getItemType(index) == 6) {
                  if (this.secondaryForm.getItemValue(index).equals("Add to Contact List")) {
                    if (!this.secondaryForm.isItemChecked(index)) {
                      activationPending = false;
                    }
                  } else if (this.secondaryForm.getItemValue(index).equals("Share Mobile") && !this.secondaryForm.isItemChecked(index)) {
                    sharePending = false;
                  }
                }
              }

              if (this.buildContactSelectMenu("Add to Group", this.getDialogState()) > 1) {
                this.setDialogState(8);
                this.display.setCurrent(this);
                this.repaint();
                break;
              }

              this.showConfirmDialog("Accept Contact", 0, "Processing...");
              synchronized (this.contactRequests) {
                String[] request = (String[]) this.contactRequests.firstElement();
                this.network.acceptContact(request[0], activationPending, sharePending, this.contactSelectMenu.getItemId(0));
              }
              break;
            }

            // Reject sends request 414 with the requester.
            if (this.secondaryForm.getItemLabel(this.secondaryForm.getSelectedIndex()).equals("Reject")) {
              this.showConfirmDialog("Contact Request", 0, "Processing...");
              synchronized (this.contactRequests) {
                String[] request = (String[]) this.contactRequests.firstElement();
                this.network.sendRequest((short) 414, request[0]);
              }
              break;
            }

            // View User opens element 1 of the first request as a chat page.
            if (this.secondaryForm.getItemLabel(this.secondaryForm.getSelectedIndex()).equals("View User")) {
              synchronized (this.contactRequests) {
                this.openChat(((String[]) this.contactRequests.firstElement())[1], null, 48);
              }

              this.repaint();
            }
            break;
          case 42:
            // Manual opens the server and port form; HTTP is saved as the connection mode, any
            // other choice sets TCP without saving it.
            if (this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("Manual")) {
              formState = 13;
              this.repaint();
              return;
            }

            if (this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("HTTP")) {
              RoshanMidletG.connectionMode = RoshanMidletG.httpMode;
              saveSettingValue(10, RoshanMidletG.connectionMode);
            } else {
              RoshanMidletG.connectionMode = RoshanMidletG.tcpMode;
            }

            this.showConfirmDialog("Connection", 0, "Connecting...");
            this.network.sendAction((short) 2);
            break;
          case 43:
            if (this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("Login")) {
              formState = 15;
            } else if (this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("Registration")) {
              formState = 30;
            }

            this.repaint();
            break;
          case 44:
          case 46:
          case 48: {
            // Form data from a chat page: element 0 "2" sends element 1 into the focused chat as a
            // photo message, "0" or "1" opens elements 1 and 2 as a new page, and any other value
            // opens the upload source menu with inputMode 26.
            String[] formData = this.chatSession.takeFormData();
            if (formData != null) {
              if (formData[0].equals("2")) {
                synchronized (this.contactPanel) {
                  ChatWindow chat = this.contactPanel.getItem(this.contactPanel.getFocusIndex());
                  chat.addMessage(0, NetworkConnection.accounts[0], "Sending Photo in progress...");
                  if (chat.getContactId() != -1) {
                    String recipient = null;
                    switch (chat.getSourceType()) {
                      case 1:
                        recipient = chat.getMobile();
                        break;
                      case 4:
                        recipient = chat.getMsnId();
                        break;
                      case 5:
                        recipient = chat.getAimId();
                        break;
                      case 6:
                        recipient = chat.getYahooId();
                        break;
                      default:
                        break;
                    }

                    this.network.sendMessage((short) chat.getSourceType(), recipient, chat.getContactId(), formData[1], null, (short) 5);
                  } else if (chat.getUserId() != null) {
                    this.network.sendRoomMessage((short) chat.getSourceType(), chat.getUserId(), formData[1], chat.getRole(), null, (short) 5);
                  }
                }
                formState = 6;
              } else if (!formData[0].equals("0") && !formData[0].equals("1")) {
                this.activeMenu = new MenuForm(this, 28, "Upload Photos", this.getDialogState());
                inputMode = 26;
                this.activeMenu.addItem(-1, "From Camera", DeviceSupport.hasCamera() ? (byte) 1 : (byte) 2, null, -1);
                this.activeMenu.addItem(-1, "From Storage", DeviceSupport.hasStorage() ? (byte) 1 : (byte) 2, null, -1);
                this.setDialogState(28);
              } else {
                this.openChat(formData[1], formData[2], 48);
              }
            }

            this.repaint();
            break;
          }
          case 45:
          case 47:
            // In the storage browser's first state Continue confirms the choice rather than
            // sending.
            if (formState == 47 && this.storageBrowser.state == 0) {
              this.storageBrowser.confirm();
              break;
            }

            // inputMode -1 sends the captured or chosen image into the focused chat, by contact id
            // when it has one, else by room user id.
            if (inputMode == -1) {
              synchronized (this.contactPanel) {
                ChatWindow chat = this.contactPanel.getItem(this.contactPanel.getFocusIndex());
                chat.addMessage(0, NetworkConnection.accounts[0], "Sending Photo in progress...");
                if (chat.getContactId() != -1) {
                  String recipient = null;
                  switch (chat.getSourceType()) {
                    case 1:
                      recipient = chat.getMobile();
                      break;
                    case 4:
                      recipient = chat.getMsnId();
                      break;
                    case 5:
                      recipient = chat.getAimId();
                      break;
                    case 6:
                      recipient = chat.getYahooId();
                      break;
                    default:
                      break;
                  }

                  this.network.sendMessage((short) chat.getSourceType(), recipient, chat.getContactId(), "Sending Photo in progress...", formState == 45 ? this.cameraView.capturedData : this.storageBrowser.selectedFile, (short) 2);
                } else if (chat.getUserId() != null) {
                  this.network.sendRoomMessage((short) chat.getSourceType(), chat.getUserId(), null, chat.getRole(), formState == 45 ? this.cameraView.capturedData : this.storageBrowser.selectedFile, (short) 2);
                }
              }

              formState = 6;
            } else if (inputMode == 26) {
              short photoType = 1;
              if (this.chatSession != null) {
                String[] formData = this.chatSession.takeFormData();
                if (formData == null) {
                  return;
                }

                photoType = Short.parseShort(formData[0]);
                if (photoType == 3) {
                  photoType = 1;
                }
              }

              this.showConfirmDialog("Upload Photos", 0, "Processing...");
              this.network.uploadPhoto((short) 1, formState == 45 ? this.cameraView.capturedData : this.storageBrowser.selectedFile, photoType);
              formState = 48;
              inputMode = -1;
            }
            this.repaint();
            break;
          case 49:
            // Continue on the welcome screen opens the connection type form.
            this.currentForm = new ChatForm("mig33", 42, null);
            formState = 42;
            this.repaint();
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Every call makes a new box with Continue and Back and shows it; Continue then acts on whatever
   * inputMode the caller set before calling.
   */
  public void showTextBox(String title, String text, int maxSize, int constraints) {
    this.textBox = new TextBox(title, text, maxSize, constraints);
    this.textBox.setCommandListener(this);
    this.textBox.removeCommand(this.editCommand);
    this.textBox.removeCommand(this.finishCommand);
    this.textBox.removeCommand(this.sendCommand);
    this.textBox.addCommand(this.continueCommand);
    this.textBox.addCommand(this.backCommand);
    this.display.setCurrent(this.textBox);
    this.primaryCommand = this.continueCommand;
  }

  /**
   * Key handling goes through the framework hook; the screen logic itself is in __keyPressed.
   */
  public void keyPressed(int key) {
    MultiME.globalKeyPressed(this, key);
  }

  /**
   * Overlay ids 1, 2, 3, 8, 10, 20, 21, 22, 23 and 39 have fixed menus; any other positive id uses
   * activeMenu, which must then have been built.
   */
  private MenuForm getCurrentMenu() {
    if (this.getDialogState() == 0) {
      return null;
    } else if (this.getDialogState() == 3) {
      return this.settingsMenu;
    } else if (this.getDialogState() == 1) {
      return this.chatMenu;
    } else if (this.getDialogState() == 2) {
      return this.groupMenu;
    } else if (this.getDialogState() == 8) {
      return this.contactSelectMenu;
    } else if (this.getDialogState() == 10) {
      return this.roomMenu;
    } else if (this.getDialogState() == 21) {
      return this.errorMenu;
    } else if (this.getDialogState() == 20) {
      return this.infoMenu;
    } else if (this.getDialogState() == 22) {
      return this.blockDialog;
    } else if (this.getDialogState() == 23) {
      return this.confirmMenu;
    } else {
      return this.getDialogState() == 39 ? this.mailMenu : this.activeMenu;
    }
  }

  /**
   * Four rows 2, 4, 6 and 8 pixels wide, each one pixel lower and wider on both sides, so the
   * point is at the top; example: x 10, y 5 fills row 5 from 10 to 11 and row 8 from 7 to 14. The
   * previous colour is restored.
   */
  public static void drawArrowUp(Graphics g, int x, int y) {
    int color = g.getColor();
    g.setColor(0, 0, 0);

    for (int step = 0; step < 4; ++step) {
      g.drawLine(x, y, x + 1 + 2 * step, y);
      --x;
      ++y;
    }

    g.setColor(color);
  }

  /**
   * Same rows drawn upward from y minus 1, so the 2-pixel tip is at the bottom; x 10, y 9 fills
   * row 8 from 10 to 11 and row 5 from 7 to 14.
   */
  public static void drawArrowDown(Graphics g, int x, int y) {
    int color = g.getColor();
    g.setColor(0, 0, 0);
    --y;

    for (int step = 0; step < 4; ++step) {
      g.drawLine(x, y, x + 1 + 2 * step, y);
      --x;
      --y;
    }

    g.setColor(color);
  }

  /**
   * Columns 2, 4, 6 and 8 pixels tall, moving right from x, so the 2-pixel column is at x and the
   * 8-pixel one at x plus 3, each centred between y and y plus 1.
   */
  public static void drawArrowRight(Graphics g, int x, int y) {
    int color = g.getColor();
    g.setColor(0, 0, 0);

    for (int step = 0; step < 4; ++step) {
      g.drawLine(x, y, x, y + 2 * step + 1);
      ++x;
      --y;
    }

    g.setColor(color);
  }

  /**
   * Same columns drawn leftward from x minus 1, so the 2-pixel column is at x minus 1 and the
   * 8-pixel one at x minus 4.
   */
  public static void drawArrowLeft(Graphics g, int x, int y) {
    int color = g.getColor();
    g.setColor(0, 0, 0);
    --x;

    for (int step = 0; step < 4; ++step) {
      g.drawLine(x, y, x, y + 2 * step + 1);
      --x;
      --y;
    }

    g.setColor(color);
  }

  /**
   * Appends to the end of the queue; paint shows the head on the next repaint.
   */
  public void pushMessage(ImMessage imMessage) {
    synchronized (this.messageStack) {
      this.messageStack.addElement(imMessage);
    }
  }

  /**
   * Removes the head; an empty queue makes removeElementAt throw, so callers must have a message
   * at the head.
   */
  public void popMessage() {
    synchronized (this.messageStack) {
      this.messageStack.removeElementAt(0);
    }
  }

  /**
   * Returns the oldest message, or null when the queue is empty.
   */
  public ImMessage peekMessage() {
    synchronized (this.messageStack) {
      return this.messageStack.size() > 0 ? (ImMessage) this.messageStack.elementAt(0) : null;
    }
  }

  /**
   * Background loop that never ends: first the one-time UI build, then per pass either one camera
   * test step, one blink step, or an idle wait that notify calls end early.
   */
  public void run() {
    do {
      if (loading) {
        synchronized (this) {
          try {
            // Waits for paint's notify after the splash, or 10 seconds, then builds the UI and
            // clears loading so the next paint shows the first screen.
            this.wait(10000L);
          } catch (Exception e) {
          }
        }

        this.initUi();
        loading = false;
        this.repaint();
      } else if (cameraTestRunning) {
        // One size per pass; the message shows the next index times 10, so after size 3 it reads
        // 40%. After size 8 calibration is saved and the size menu replaces the progress dialog.
        if (cameraTestIndex <= 8) {
          this.captureSnapshot(cameraTestIndex);
          cameraTestIndex++;
          this.activeMenu.updateMessage("Please wait.. " + cameraTestIndex * 10 + "%");
        } else {
          cameraTestRunning = false;
          saveSettingValue(9, 1);
          this.buildCameraSizeMenu();
        }

        this.repaint();
      } else if (blinkActive) {
        // Only the header strip above chatTop is repainted for the blink.
        this.cursorVisible = !this.cursorVisible;
        this.repaint(0, 0, screenWidth, chatTop);

        try {
          Thread.sleep(750L);
        } catch (Exception e) {
        }
      } else {
        synchronized (this) {
          try {
            // Idle wait; incrementBusy, paint during loading and the camera test start end it
            // early.
            this.wait(30000L);
          } catch (Exception e) {
          }
        }
      }
    } while (true);
  }

  /**
   * Restores the static starting values, matching the static block; a new emoticonCache drops the
   * splash pixels, which only the constructor stores again.
   */
  public static void staticClinitSuperClone() {
    MultiME.classLoaded("hi");
    imageTotal = 0;
    imagesLoaded = 0;
    blinkActive = false;
    loading = true;
    cameraTestRunning = false;
    sessionStep = 1;
    cameraTestIndex = 1;
    msnEnabled = false;
    yahooEnabled = false;
    aimEnabled = false;
    msnSignedIn = false;
    yahooSignedIn = false;
    aimSignedIn = false;
    showOfflineContacts = false;
    chatRoomPage = 1;
    deviceModel = null;
    cameraSizeFlag = 0;
    announcementText = null;
    announcementType = 1;
    pendingMessage = null;
    pendingMessageType = 1;
    pendingMessageTitle = null;
    pendingMessageBody = null;
    pendingFlag = false;
    commandsLocked = false;
    chatRendered = false;
    chatState = 0;
    emoticonCache = new Hashtable();
    inputMode = 0;
    lastText = "";
    lastSecondaryText = "";
    activationPending = false;
    sharePending = false;
    emptyString = "";
    connectionTypeSet = false;
    scrapbookUrl = null;
    announcementUrl = null;
    accountUrl = null;
    communityUrl = null;
    profileUrl = null;
    photoUrl = null;
    mailUrl = null;
    zeroValue = 0;
    amountLabel = "Amount (AUD$)";
    measureGraphics = Image.createImage(1, 1).getGraphics();
  }

  /**
   * Game actions 1, 2, 5, 6 and 8 are UP, LEFT, RIGHT, DOWN and FIRE; other keys fall to the
   * default branch and are read as key codes.
   */
  public void __keyPressed(int key) {
    switch (this.getGameAction(key)) {
      case 1:
        // With an overlay open, up scrolls its menu instead of the screen.
        if (this.dialogState > 0) {
          this.getCurrentMenu().scrollUp();
          this.repaint();
          break;
        }
        switch (formState) {
          case 1:
          case 12:
          case 18:
          case 35:
          case 36:
          case 49:
            this.secondaryForm.moveUp();
            this.repaint();
            break;
          case 6:
            // A chat window is repainted only when it reports more content above.
            if (this.contactPanel.getItem(this.contactPanel.getFocusIndex()).hasMoreAbove()) {
              this.repaint(0, chatTop, screenWidth, screenHeight - chatTop);
            }
            break;
          case 10:
            this.contactList.moveUp();
            this.repaint(0, chatTop, screenWidth, screenHeight - chatTop);
            break;
          case 44:
          case 48:
            this.chatSession.scrollUp();
            this.repaint();
            break;
          case 47:
            this.storageBrowser.scrollUp();
            this.repaint();
            break;
          // Other forms scroll the request form on screen 8 and currentForm everywhere else.
          default:
            (formState == 8 ? this.secondaryForm : this.currentForm).pageUp();
            this.repaint();
            break;
        }
        break;
      case 2:
        // Left and right page the contact panel between the list and chat windows, and in a chat
        // page select the previous or next element.
        if (this.getDialogState() == 0 && (formState == 10 || formState == 6)) {
          this.contactPanel.pageBy(1);
          this.repaint();
          break;
        }
        if (formState != 48 && formState != 44) {
          if (formState == 47) {
            this.storageBrowser.moveLeft();
            this.repaint();
          }
          break;
        }
        this.chatSession.selectPrev();
        this.repaint();
        break;
      case 5:
        if (this.getDialogState() == 0 && (formState == 10 || formState == 6)) {
          this.contactPanel.pageBy(2);
          this.repaint();
          break;
        }
        if (formState != 48 && formState != 44) {
          if (formState == 47) {
            this.storageBrowser.moveRight();
            this.repaint();
          }
          break;
        }
        this.chatSession.selectNext();
        this.repaint();
        break;
      case 6:
        if (this.getDialogState() > 0) {
          this.getCurrentMenu().scrollDown();
          this.repaint();
          break;
        }
        switch (formState) {
          case 1:
          case 12:
          case 18:
          case 35:
          case 36:
          case 49:
            this.secondaryForm.moveDown();
            this.repaint();
            break;
          case 6:
            if (this.contactPanel.getItem(this.contactPanel.getFocusIndex()).hasMoreBelow()) {
              this.repaint(0, chatTop, screenWidth, screenHeight - chatTop);
            }
            break;
          case 10:
            this.contactList.moveDown();
            this.repaint(0, chatTop, screenWidth, screenHeight - chatTop);
            break;
          case 44:
          case 48:
            this.chatSession.scrollDown();
            this.repaint();
            break;
          case 47:
            this.storageBrowser.scrollDown();
            this.repaint();
            break;
          default:
            (formState == 8 ? this.secondaryForm : this.currentForm).pageDown();
            this.repaint();
            break;
        }
        break;
      case 8:
        // Fire on a contact list row opens that row's menu, then runs Menu and Select in turn, so
        // the menu's selected entry is carried out at once.
        if (formState == 10 && this.getDialogState() == 0) {
          ContactItem item = this.contactList.getContact(this.contactList.getSelectedIndex());
          if (item.getType() == 3) {
            this.setDialogState(10);
            this.roomMenu.show();
          } else if (item.getType() == 4) {
            this.setDialogState(39);
            this.mailMenu.show();
          } else if (item.getType() == 1) {
            this.setDialogState(1);
            int canChat = item.isOnline() && item.getPresence() == 99 ? 0 : 1;
            if (mailUrl != null) {
              if (canChat != 0) {
                this.chatMenu.setItem(0, -1, "Chat", (byte) 1, null, -1);
              } else if (item.getMigUsername() != null) {
                this.chatMenu.setItem(0, -1, "Send Mail", (byte) 1, null, -1);
              } else {
                this.chatMenu.setItem(0, -1, "Chat", (byte) 2, null, -1);
              }
            } else {
              this.chatMenu.setItem(0, -1, "Chat", canChat != 0 ? (byte) 1 : (byte) 2, null, -1);
            }
            this.chatMenu.show();
          } else if (item.getType() == 0) {
            this.setDialogState(2);
            this.groupMenu.show();
          }

          this.commandAction(this.menuCommand, this);
          this.commandAction(this.selectCommand, this);
        } else if (formState != 48 && formState != 44 && formState != 46) {
          if (this.primaryCommand != null) {
            this.commandAction(this.primaryCommand, this);
          }
        } else if (commandsLocked) {
          this.commandAction(this.selectCommand, this);
        } else if (this.primaryCommand == null || this.getDialogState() == 0) {
          this.commandAction(this.menuCommand, this);
          this.commandAction(this.selectCommand, this);
        } else {
          this.commandAction(this.primaryCommand, this);
        }
        break;
      default:
        if (this.getDialogState() == 0) {
          if (formState == 10) {
            // Key codes 51, 57, 49 and 55 are the digits 3, 9, 1 and 7: page up, page down, first
            // row and last row on the list; 9 and 3 also page a chat page.
            if (key == 51) {
              this.contactList.pageUp();
            } else if (key == 57) {
              this.contactList.pageDown();
            } else if (key == 49) {
              this.contactList.selectFirst();
            } else if (key == 55) {
              this.contactList.selectLast();
            }
          } else if (formState == 48 || formState == 46 || formState == 44) {
            if (key == 57) {
              this.chatSession.pageDown();
            } else if (key == 51) {
              this.chatSession.pageUp();
            }
          }

          this.repaint();
        }
        break;
    }
  }

  public void keyRepeated(int key) {
    MultiME.globalKeyRepeated(this, key);
  }

  /**
   * Repeats and releases reach these empty methods only through the framework hooks, so they have
   * no effect.
   */
  public void __keyRepeated(int key) {
  }

  public void keyReleased(int key) {
    MultiME.globalKeyReleased(this, key);
  }

  public void __keyReleased(int key) {
  }

  /**
   * Clears statics to zero or null, unlike the starting values; emoticonCache and measureGraphics
   * become null, so getEmoticonPixels and the constructor fail until staticClinitSuperClone runs
   * again.
   */
  public static void staticSuperCleaningRoutine() {
    screenWidth = 0;
    screenHeight = 0;
    chatTop = 0;
    chatHeight = 0;
    imageTotal = 0;
    imagesLoaded = 0;
    blinkActive = false;
    loading = false;
    cameraTestRunning = false;
    sessionStep = 0;
    cameraTestIndex = 0;
    originNumber = null;
    activated = false;
    msnEnabled = false;
    yahooEnabled = false;
    aimEnabled = false;
    msnSignedIn = false;
    yahooSignedIn = false;
    aimSignedIn = false;
    showOfflineContacts = false;
    chatRoomPage = 0;
    deviceModel = null;
    cameraSizeFlag = 0;
    announcementText = null;
    announcementType = 0;
    pendingMessage = null;
    pendingMessageType = 0;
    pendingMessageTitle = null;
    pendingMessageBody = null;
    pendingFlag = false;
    commandsLocked = false;
    chatRendered = false;
    chatState = 0;
    emoticonCache = null;
    inputMode = 0;
    lastText = null;
    lastSecondaryText = null;
    activationPending = false;
    sharePending = false;
    formState = 0;
    emptyString = null;
    connectionTypeSet = false;
    scrapbookUrl = null;
    announcementUrl = null;
    accountUrl = null;
    communityUrl = null;
    profileUrl = null;
    photoUrl = null;
    mailUrl = null;
    zeroValue = 0;
    amountLabel = null;
    measureGraphics = null;
    smallFont = null;
    largeFont = null;
  }
}
