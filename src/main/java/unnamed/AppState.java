/*
 * Acts as the application's single full-screen canvas and controller: it paints whichever screen
 * `screenId` names, draws an overlay menu chosen by `commandState` on top, and sends every
 * soft-key command and key press through one large `commandAction` dispatcher. A worker thread
 * started in the constructor ends the splash, calls `init` to build the menus and start the server
 * connection, runs the eight-step camera test and toggles the header blink flag. Most navigation
 * is done by setting `screenId`, `commandState` and `inputMode` and then calling `repaint`,
 * because `paint` both draws the new state and rebuilds the soft-key commands for it. Small
 * settings, camera-test results, the server address and recent rooms each live in a one-record RMS
 * store, read and written through the static helpers here.
 */
package unnamed;

import com.quavovia.Roshan.Main;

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

import multime.FakeDisplay;
import multime.MultiME;
import multime.misc.PublicKeys;

public class AppState extends Canvas implements CommandListener, Runnable, PublicKeys {

  /**
   * Canvas size captured once in the constructor; every layout, clip and menu-centring calculation
   * below is computed from these two values.
   */
  public static int screenWidth, screenHeight;
  /**
   * `panelTop` is the header line height plus 4 pixels, and `panelHeight` is the rest of the
   * screen below it. With a 16-pixel header on a 176x208 canvas they come out as 20 and 188.
   */
  public static int panelTop;
  public static int panelHeight;

  /**
   * Pending contact requests, each a `String` array. Element 0 is passed to `acceptContact` or the
   * reject request, and element 1 is opened as a page by View User. While the roster or a chat is
   * showing, `paint` turns the first element into a request form.
   */
  public Vector contactRequests = new Vector();
  private Main midlet;

  // roster
  public GradientColors rosterView = null;
  /**
   * Created in `init`. The roster screen draws this list when `rosterView.getCurrentIndex()` is
   * -1; otherwise it draws the chat window at that index.
   */
  public ContactList4 contactList = null;

  /**
   * Exists only while the camera screen 45 is up. Close stops the capture and sets it back to
   * null.
   */
  private PhotoCapture3 cameraCapture = null;
  private ServerConnection3 connection = null;
  /**
   * The page shown on screens 44, 46 and 48. `openPage` replaces it and closing a page sets it to
   * null, so late data passed to `appendPageData` is dropped. The Close branches for the camera
   * and file screens also test it to decide whether to return to the page or to the roster.
   */
  private Layout chatSession = null;

  /**
   * Exists only while screen 47 is up; closing that screen sets it to null again.
   */
  private FileChooser fileChooser = null;

  /**
   * Shown instead of this canvas while a photo is taken; `init` gives it the Capture and Close
   * commands with this object as listener.
   */
  public Form cameraForm = new Form("Camera");

  /**
   * `activePanel` holds the editable form for the current `screenId`, and `infoPanel` the
   * read-only or request form (screens 1, 8 and 49 and the other info screens). `paint` rebuilds
   * either one whenever its own `screenId` no longer matches the current one.
   */
  public FormPanel activePanel = null;
  public FormPanel infoPanel = null;

  /**
   * Contact-list entries an action was started on. They are kept so that the later confirm or
   * text-input step (delete, rename, mail, SMS, details) still has its target after the list
   * selection moves.
   */
  public ChatEntry2 groupItem;
  public ChatEntry2 selectedItem;

  /**
   * Room packets listed by `showChatRooms`. Field 1 gives the label and fields 4 and 3 the "(a/b)"
   * counts beside it. Open Chat Rooms empties this list before asking for a new one.
   */
  public Vector chatRooms = new Vector();
  /**
   * Received-file packets used as a queue: `getPendingPacket` and `removePendingPacket` both act
   * on the first element, so the oldest arrival is offered first.
   */
  private Vector pendingPackets = new Vector();

  /**
   * Nesting counter for `startBlink` and `stopBlink`. The header keeps blinking until every start
   * has been matched by a stop.
   */
  public int busyCount = 0;

  /**
   * Image progress of the page being loaded. `paint`'s load-state machine reads both values to
   * show "Loading Images n/m" and to decide when loading is complete.
   */
  public static int imageTotal, imagesLoaded;

  /**
   * Flags polled by `run` in priority order: `splashShowing` until `init` has run,
   * `cameraTestRunning` during the camera test, and `blinkEnabled` while the header should flash.
   */
  public static boolean blinkEnabled;
  public static boolean splashShowing;
  public static boolean cameraTestRunning;

  public static int statusCode;
  public static int cameraTestStep;
  /**
   * The values 85, 86 and 87 select the three external IM services, as mapped by `getServiceName`.
   * The starting value 1 maps to none, so `getServiceName` returns null until a service is picked.
   */
  public int serviceType = 1;
  public static String originNumber;

  /**
   * Gates Make Call, Send SMS and step 1 of `continueLogin`. When it is false those menu items
   * show an activation notice instead.
   */
  public static boolean accountActivated;
  /**
   * Enable the matching "… chat" choices in the Chat submenu built by the Select handler.
   */
  public static boolean msnChatEnabled;
  public static boolean yahooChatEnabled;
  public static boolean aimChatEnabled;
  /**
   * Whether credentials are stored for each external service. They decide whether `continueLogin`
   * opens the setup form, whether Remove IM is enabled, and the defaults `readSetting` seeds for
   * keys 4, 5 and 7.
   */
  public static boolean msnSaved;
  public static boolean yahooSaved;
  public static boolean aimSaved;
  public static boolean showOfflineContacts;
  public static int chatRoomPage;

  public static String deviceModel;

  public static int smallCameraMode;
  /**
   * A mode of 1 shows `announcementText` in a dialog; any other mode opens `announcementUrl` as a
   * page. `pendingNotice` and `pendingNoticeMode` follow the same rule in `paint`.
   */
  public static String announcementText;
  public static byte announcementMode;
  public static String pendingNotice;
  public static byte pendingNoticeMode;
  public static String pendingMessage, lastMessage;

  public static boolean pendingUpdate;
  /**
   * Last room search term. The next and previous page requests reuse it, while More Rooms, Create
   * Room and Open Chat Rooms clear it.
   */
  private String roomSearchQuery;

  /**
   * Set to 0 by `continueLogin`, 1 when `connectIms` starts its chain, 2 by Add/Edit IM and Back
   * from the IM menu, 3 by Remove IM, and 4 when `connectIms` has no service left. Back on an
   * error dialog only advances the connect chain at stage 1, and Back on the setup screen acts
   * differently at stages 0 and 2.
   */
  public int loginStage = 0;
  /**
   * While true, Select follows a page link instead of acting on a menu, and the page screens offer
   * Select and Back instead of Menu and Close.
   */
  public static boolean sendingInProgress;
  /**
   * Result of the last page render. It decides whether the page menu built by the Menu command
   * starts with a Continue entry.
   */
  private static boolean browserCanContinue;
  /**
   * Page-load step driven by `paint`: 0 waiting for content, 1 content arrived, 2 images loading,
   * 3 done.
   */
  public static int loadState;
  public Vector pendingNotices = new Vector();

  /**
   * Icon pixel arrays keyed by `Integer` index; see `getIcon`.
   */
  public static Hashtable imageCache;
  /**
   * Flipped every 750 ms by `run` while blinking is on; only the header strip above `panelTop` is
   * repainted.
   */
  public boolean blinkState = false;
  private Thread workerThread;

  /**
   * 0 means no overlay menu. Positive values pick the overlay through `getActiveMenu` and decide
   * which soft keys `paint` adds. Back also tests for -1.
   */
  private int commandState = 0;

  // text entry
  public static int inputMode;
  public static String amountLabel;

  /**
   * The current text box. It is replaced by every `showInput` and by Write. `commandAction`
   * compares `display.getCurrent()` with it to tell input-box commands from canvas commands.
   */
  private TextBox inputBox;
  public FakeDisplay display;

  /**
   * Holds the first value of a two-step entry for the later step to read: the SMS text before the
   * number, the mobile number before the display name, or the username before the group choice.
   */
  public static String draftText;
  public static String callBackNumber;
  /**
   * Multi-use flag. It holds the Add to Contact List choice when accepting a request and the
   * share-number choice on Add Contact. When the activation notice came from a menu, it also makes
   * Remind me later return to the roster instead of resuming login.
   */
  private static boolean canContinue;
  private static boolean shareMobile;

  /**
   * The main screen: 6 a chat window, 10 the roster, 44, 46 and 48 a web page, 45 the camera, 47
   * the file chooser, and the other values form panels.
   */
  public static int screenId;
  public static String placeholder;
  /**
   * IM account details. Add/Edit IM fetches them once and then reuses them. Setup and Remove IM
   * add credential fields to this packet, creating it with code 906 if needed, before calling
   * `updateImDetails`.
   */
  public Packet imDetailsPacket = null;

  /**
   * Once set, screen 42's panel takes the "Connection Type" title and gets Back instead of Exit.
   */
  public static boolean connectionTypeChosen;
  /**
   * Page addresses fetched on demand. While one is null, its menu item asks the server through
   * `requestInfoPage`; once it is set, the item opens the page directly.
   */
  public static String scrapbookUrl;
  public static String announcementUrl;
  public static String accountUrl;
  public static String communityUrl;
  public static String profileUrl;
  public static String sendPhotoUrl;
  public static String mailUrl;
  public static int spareIndex;

  // commands
  private Command closeCommand, menuCommand, writeCommand,
      backCommand, selectCommand, continueCommand,
      sendCommand, editCommand, finishCommand,
      exitCommand, defaultCommand, unblockCommand,
      captureCommand, blankCommand, okCommand,
      noCommand;

  // menus
  private MenuScreen2 mainMenu, collapsedMenu,
      settingsMenu, moveToGroupMenu, chatRoomMenu, mailMenu;

  /**
   * `confirmDialog` is a yes/no dialog (state 22), `infoDialog` a progress dialog (23),
   * `errorDialog` an error or warning (21) and `announcementDialog` a notice (20). `getActiveMenu`
   * maps each state to its dialog.
   */
  public MenuScreen2 confirmDialog, currentMenu, infoDialog = null,
      errorDialog = null, announcementDialog = null;

  /**
   * Line height of the small font measured in the constructor; it sets where the panel below the
   * header starts.
   */
  public int headerHeight = 0;
  /**
   * Graphics of an off-screen 1x1 image, so fonts can be measured in the constructor before any
   * real paint.
   */
  public static Graphics measureGraphics;
  public static Font mediumFont, largeFont;

  static {
    // Static defaults. `staticClinitSuperClone` repeats the same assignments, which restores them
    // after `staticSuperCleaningRoutine` has cleared them.
    MultiME.classLoaded("e");
    imageTotal = 0;
    imagesLoaded = 0;
    blinkEnabled = false;
    splashShowing = true;
    cameraTestRunning = false;
    statusCode = 1;
    cameraTestStep = 1;
    msnChatEnabled = false;
    yahooChatEnabled = false;
    aimChatEnabled = false;
    msnSaved = false;
    yahooSaved = false;
    aimSaved = false;
    showOfflineContacts = false;
    chatRoomPage = 1;
    deviceModel = null;
    smallCameraMode = 0;
    announcementText = null;
    announcementMode = 1;
    pendingNotice = null;
    pendingNoticeMode = 1;
    pendingMessage = null;
    lastMessage = null;
    pendingUpdate = false;
    sendingInProgress = false;
    browserCanContinue = false;
    loadState = 0;
    imageCache = new Hashtable();
    inputMode = 0;
    draftText = "";
    callBackNumber = "";
    canContinue = false;
    shareMobile = false;
    placeholder = "";
    connectionTypeChosen = false;
    scrapbookUrl = null;
    announcementUrl = null;
    accountUrl = null;
    communityUrl = null;
    profileUrl = null;
    sendPhotoUrl = null;
    mailUrl = null;
    spareIndex = 0;
    amountLabel = "Amount (AUD$)";
    measureGraphics = Image.createImage(1, 1).getGraphics();
  }

  /**
   * Starts the worker thread first, so `run` is already waiting out the splash when the first
   * `paint` notifies it. It then measures the fonts and screen and caches the splash logo's
   * pixels, so `getIcon(52)` can draw the logo before the icon sheet is touched.
   */
  public AppState(Main midlet) {
    this.midlet = midlet;
    workerThread = new Thread(this);
    workerThread.start();
    display = FakeDisplay.getDisplay(this.midlet);
    screenWidth = getWidth();
    screenHeight = getHeight();
    // Standard font constants: face 64 is FACE_PROPORTIONAL, style 0 is STYLE_PLAIN, and sizes 8,
    // 0 and 16 are SMALL, MEDIUM and LARGE. The header is measured with the small one.
    measureGraphics.setFont(Font.getFont(64, 0, 8));
    mediumFont = Font.getFont(64, 0, 0);
    largeFont = Font.getFont(64, 0, 16);
    headerHeight = getLineHeight(measureGraphics);
    panelTop = headerHeight + 4;
    panelHeight = screenHeight - panelTop;
    Image image = null;
    try {
      image = MultiME.createImage("/k.png", "e");
    } catch (Exception ex) {}
    // the splash logo is cached under index 52
    int[] pixels = new int[7316];
    // A 118x62 logo gives 118 × 62 = 7316 ARGB values, which is exactly the array size; the scan
    // length 118 is one row.
    image.getRGB(pixels, 0, 118, 0, 0, 118, 62);
    imageCache.put(new Integer(52), pixels);
  }

  /**
   * Uses the baseline position as the line height, but falls back to the full font height when the
   * baseline is 4 or less. A font with baseline 12 gives 12; one reporting baseline 3 with height
   * 14 gives 14.
   */
  public static int getLineHeight(Graphics graphics) {
    return graphics.getFont().getBaselinePosition() <= 4 ? graphics.getFont().getHeight()
        : graphics.getFont().getBaselinePosition();
  }

  /**
   * Accepts indices 0 to 52 and returns null outside that range. Icons other than the preloaded 52
   * are cut from the sheet on first use and cached. Index 7 gives x = 7 / 5 × 12 = 12 and y = 7 %
   * 5 × 12 = 24, so the sheet is read as columns of five 12-pixel icons.
   */
  public static int[] getIcon(int index) {
    if (index >= 0 && index <= 52) {
      if (index != 52 && imageCache.get(new Integer(index)) == null) {
        loadIcon(index / 5 * 12, index % 5 * 12, new Integer(index));
      }
      return (int[]) imageCache.get(new Integer(index));
    }
    return null;
  }

  /**
   * Copies one 12x12 cell, 144 pixels, into the cache under the given key. Each call decodes the
   * sheet image again, which is why results are cached.
   */
  public static void loadIcon(int x, int y, Integer key) {
    Image image = null;
    try {
      image = MultiME.createImage("/j.png", "e");
    } catch (Exception ex) {}
    int[] pixels = new int[144];
    image.getRGB(pixels, 0, 12, x, y, 12, 12);
    imageCache.put(key, pixels);
  }

  /**
   * `notify` wakes `run` from its 30-second wait so the blink loop starts at once. It must hold
   * this object's monitor, hence the synchronized block.
   */
  public void startBlink() {
    synchronized (this) {
      busyCount++;
      blinkEnabled = true;
      try {
        notify();
      } catch (Exception ex) {}
    }
  }

  /**
   * The counter can drop below zero if stops outnumber starts; the `<= 0` test still turns
   * blinking off in that case.
   */
  public void stopBlink() {
    synchronized (this) {
      busyCount--;
      if (busyCount <= 0) {
        blinkEnabled = false;
      }
    }
  }

  /**
   * Forwards downloaded page bytes to the current page. Data that arrives after the page was
   * closed is silently dropped.
   */
  public void appendPageData(byte[] data, int offset, int length) {
    if (chatSession != null) {
      chatSession.appendData(data, offset, length);
    }
  }

  /**
   * Only stores the state. Callers call `repaint`, because the overlay and soft keys are rebuilt
   * in `paint`.
   */
  public void setCommandState(int commandState) {
    this.commandState = commandState;
  }

  public int getCommandState() {
    return commandState;
  }

  /**
   * Resets the load steps and creates the page object before the fetch starts, so `appendPageData`
   * already has a target when the first bytes arrive. It uses request code 998, the same one the
   * file-received OK command uses. Clearing `commandState` removes any overlay so the page is
   * visible.
   */
  public void openPage(String url, String params, int screen) {
    loadState = 0;
    chatSession = new Layout(this, connection);
    Layout.baseUrl = Util.getBaseUrl(url);
    screenId = screen;
    commandState = 0;
    connection.fetchPage((short) 998, url, params);
    chatSession.beginLoad();
    repaint();
  }

  /**
   * Maps `serviceType` 85, 86 and 87 to the label used in menus and prompts; any other value gives
   * null.
   */
  public String getServiceName() {
    if (serviceType == 85) {
      return "MSN";
    }
    if (serviceType == 86) {
      return "Yahoo!";
    }
    if (serviceType == 87) {
      return "AIM";
    }
    return null;
  }

  /**
   * Runs on the worker thread right after the splash. It builds the commands and the fixed menus,
   * starts the server connection, and picks the first screen: the login form when credentials were
   * saved, otherwise screen 49.
   */
  private void init() {
    contactList = new ContactList4(this);
    rosterView = new GradientColors(this, contactList);
    // Command types are MIDP constants: 4 is OK and 2 is BACK, so Write, Close, Back, Exit and No
    // take the device's back soft key.
    sendCommand = new Command("Send", 4, 1);
    menuCommand = new Command("Menu", 4, 1);
    selectCommand = new Command("Select", 4, 1);
    editCommand = new Command("Edit", 4, 1);
    continueCommand = new Command("Continue", 4, 1);
    finishCommand = new Command("Finish", 4, 1);
    unblockCommand = new Command("Unblock", 4, 1);
    blankCommand = new Command(" ", 4, 1);
    captureCommand = new Command("Capture", 4, 1);
    writeCommand = new Command("Write", 2, 1);
    closeCommand = new Command("Close", 2, 1);
    backCommand = new Command("Back", 2, 1);
    exitCommand = new Command("Exit", 2, 1);
    okCommand = new Command("Ok", 4, 1);
    noCommand = new Command("No", 2, 1);
    setCommandListener(this);
    // The second argument equals the `commandState` that `getActiveMenu` maps back to this menu (1
    // main, 2 group, 10 room, 39 mail, 3 settings). Item positions matter: `commandAction`
    // rewrites item 0 of the main and group menus in place.
    mainMenu = new MenuScreen2(this, 1, "Menu", 0);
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
    collapsedMenu = new MenuScreen2(this, 2, "Menu", 0);
    collapsedMenu.addItem(-1, "Collapse", (byte) 1, null, -1);
    collapsedMenu.addItem(-1, null, (byte) 1, null, -1);
    collapsedMenu.addItem(-1, "Make Call", (byte) 1, null, -1);
    collapsedMenu.addItem(-1, "Send SMS", (byte) 1, null, -1);
    collapsedMenu.addItem(-1, "Invite Friend", (byte) 1, null, -1);
    collapsedMenu.addItem(-1, "My Scrapbook", (byte) 1, null, -1);
    collapsedMenu.addItem(-1, "Set Presence", (byte) 1, null, -1);
    collapsedMenu.addItem(-1, null, (byte) 1, null, -1);
    collapsedMenu.addItem(-1, "mig33 Community", (byte) 1, null, -1);
    collapsedMenu.addItem(-1, "Add Contact", (byte) 1, null, -1);
    collapsedMenu.addItem(-1, "Add Group", (byte) 1, null, -1);
    collapsedMenu.addItem(-1, "Rename Group", (byte) 1, null, -1);
    collapsedMenu.addItem(-1, "Delete Group", (byte) 1, null, -1);
    collapsedMenu.addItem(-1, null, (byte) 1, null, -1);
    collapsedMenu.addItem(-1, "My Profile", (byte) 1, null, -1);
    collapsedMenu.addItem(-1, "My Account", (byte) 1, null, -1);
    collapsedMenu.addItem(-1, "Other IM", (byte) 1, null, -1);
    collapsedMenu.addItem(-1, "Settings", (byte) 1, null, -1);
    collapsedMenu.addItem(-1, "Exit", (byte) 1, null, -1);
    chatRoomMenu = new MenuScreen2(this, 10, "Menu", 0);
    chatRoomMenu.addItem(-1, "Open Chat Rooms", (byte) 1, null, -1);
    chatRoomMenu.addItem(-1, null, (byte) 1, null, -1);
    chatRoomMenu.addItem(-1, "Make Call", (byte) 1, null, -1);
    chatRoomMenu.addItem(-1, "Send SMS", (byte) 1, null, -1);
    chatRoomMenu.addItem(-1, "Invite Friend", (byte) 1, null, -1);
    chatRoomMenu.addItem(-1, "My Scrapbook", (byte) 1, null, -1);
    chatRoomMenu.addItem(-1, "Set Presence", (byte) 1, null, -1);
    chatRoomMenu.addItem(-1, null, (byte) 1, null, -1);
    chatRoomMenu.addItem(-1, "mig33 Community", (byte) 1, null, -1);
    chatRoomMenu.addItem(-1, "Add Contact", (byte) 1, null, -1);
    chatRoomMenu.addItem(-1, "Add Group", (byte) 1, null, -1);
    chatRoomMenu.addItem(-1, null, (byte) 1, null, -1);
    chatRoomMenu.addItem(-1, "My Profile", (byte) 1, null, -1);
    chatRoomMenu.addItem(-1, "My Account", (byte) 1, null, -1);
    chatRoomMenu.addItem(-1, "Other IM", (byte) 1, null, -1);
    chatRoomMenu.addItem(-1, "Settings", (byte) 1, null, -1);
    chatRoomMenu.addItem(-1, "Exit", (byte) 1, null, -1);
    mailMenu = new MenuScreen2(this, 39, "Menu", 0);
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
    // `setItem` later rewrites settings items 0 (Save Password), 1 (Sound) and 3 (Current Conn.)
    // by position, so new entries must not shift them.
    settingsMenu = new MenuScreen2(this, 3, "Settings", 0);
    settingsMenu.addItem(-1, "Save Password", (byte) 1, readSetting(1) == 1 ? "ON" : "OFF", -1);
    // On the first run this read also creates the Sound store with its default of 1.
    settingsMenu.addItem(-1, "Sound", (byte) 1, readSetting(2) == 1 ? "ON" : "OFF", -1);
    settingsMenu.addItem(-1, "Blocked Users", (byte) 1, null, -1);
    settingsMenu.addItem(-1, "Current Conn.", (byte) 2, "HTTP", -1);
    // Camera entries get item type 2 when `Util.hasCamera` is false.
    settingsMenu.addItem(-1, "Camera Settings", Util.hasCamera() ? (byte) 1 : (byte) 2, null, -1);
    settingsMenu.addItem(-1, "Camera Retest", Util.hasCamera() ? (byte) 1 : (byte) 2, null, -1);
    settingsMenu.addItem(-1, "About mig33", (byte) 1, null, -1);
    cameraForm.addCommand(captureCommand);
    cameraForm.addCommand(closeCommand);
    cameraForm.setCommandListener(this);
    // Built after `contactList` and `rosterView` because it receives both.
    connection = new ServerConnection3(this, midlet, contactList, rosterView);
    connection.start();
    // With saved credentials, the login form is pre-filled with the username and fills the
    // password only when Save Password (setting 1) is not 0.
    if (ServerConnection3.loadCredentials()) {
      activePanel = new FormPanel("mig33", 15, null);
      activePanel.setCredentials(ServerConnection3.credentials[0],
          readSetting(1) == 0 ? null : ServerConnection3.credentials[1]);
      screenId = 15;
    } else {
      infoPanel = new FormPanel("mig33", 49, null);
      screenId = 49;
    }
  }

  /**
   * Draws the splash until `init` has run. Otherwise it first applies any queued contact request
   * or notice, draws the screen for `screenId` and any overlay menu, and finally replaces all
   * soft-key commands to match the current state.
   */
  public void paint(Graphics graphics) {
    if (splashShowing) {
      // The logo is drawn centred, offset by half its 118x62 size (59 and about 34). Anchor 17 is
      // HCENTER | TOP. The `notify` below ends `run`'s splash wait as soon as the splash has been
      // painted once.
      graphics.drawRGB(getIcon(52), 0, 118, screenWidth / 2 - 59, screenHeight / 2 - 34, 118, 62, true);
      graphics.drawString("Loading...", screenWidth / 2, screenHeight / 2, 17);
      synchronized (this) {
        try {
          notify();
        } catch (Exception ex) {}
      }
    } else {
      // A request takes over only from the roster or a chat screen, so it never interrupts a form
      // or page the user is in.
      if (!contactRequests.isEmpty() && (screenId == 10 || screenId == 6)) {
        synchronized (contactRequests) {
          String[] request = (String[]) contactRequests.firstElement();
          infoPanel = new FormPanel("Contact Request", 8, request[0]);
          screenId = 8;
          setCommandState(0);
        }
      } else if (pendingNotice != null && display.getCurrent() != inputBox) {
        if (pendingNoticeMode != 1) {
          openPage(pendingNotice, null, 48);
          pendingNotice = null;
          return;
        }
        showDialog(pendingNotice, 43, "Info", 0, screenId, 20);
        pendingNotice = null;
      }
      if (screenId != 10 && screenId != 6) {
        if (screenId != 44 && screenId != 48 && screenId != 46) {
          if (screenId == 45) {
            // The camera screen stays blank until Capture sets the capture state to at least 1.
            if (cameraCapture.state >= 1) {
              cameraCapture.draw(graphics);
            }
          } else if (screenId == 47) {
            fileChooser.draw(graphics);
          } else {
            // Panels are rebuilt only when missing or built for another screen, so values typed
            // into a form survive repaints.
            if (activePanel == null || activePanel.screenId != screenId) {
              switch (screenId) {
                case 3:
                  activePanel = new FormPanel("Add Contact", screenId, null);
                  break;
                case 4:
                  activePanel = new FormPanel("Add mig33 contact", screenId, null);
                  break;
                case 9:
                  activePanel = new FormPanel("Contact Details", screenId, null);
                  break;
                case 11:
                  activePanel = new FormPanel("Create Room", screenId, null);
                  break;
                case 13:
                  activePanel = new FormPanel("Connection Type", screenId, null);
                  break;
                case 14:
                  activePanel = new FormPanel("Forgot Details", screenId, null);
                  break;
                case 15:
                  {
                    activePanel = new FormPanel("Login", screenId, null);
                    // The login case reloads the stored credentials each time the form is rebuilt.
                    ServerConnection3.loadCredentials();
                    activePanel.setCredentials(ServerConnection3.credentials[0],
                        readSetting(1) == 1 ? ServerConnection3.credentials[1] : null);
                    break;
                  }
                case 17:
                  activePanel = new FormPanel("Make Call", screenId, null);
                  break;
                case 22:
                  activePanel = new FormPanel(serviceType == 85 ? "MSN Setup"
                      : serviceType == 86 ? "Yahoo! Setup" : "AIM Setup", screenId, getServiceName());
                  break;
                case 23:
                  activePanel = new FormPanel("Invite Friend", screenId, null);
                  break;
                case 30:
                  activePanel = new FormPanel("Registration", screenId, null);
                  break;
                case 34:
                  activePanel = new FormPanel("Search Room", screenId, null);
                  break;
                case 40:
                  activePanel = new FormPanel("Resend Code", screenId, null);
                  break;
                case 41:
                  activePanel = new FormPanel("Activate Account", screenId, null);
                  break;
                case 42:
                  activePanel = new FormPanel(connectionTypeChosen ? "Connection Type" : "mig33", screenId, null);
                  break;
                case 43:
                  activePanel = new FormPanel("Welcome to mig33", screenId, null);
                  break;
                default:
                  break;
              }
            }
            // Screen 8 gets a placeholder request form here only if `paint` has not already built
            // one from `contactRequests`.
            if (infoPanel == null || infoPanel.screenId != screenId) {
              if (screenId == 8) {
                infoPanel = new FormPanel("Contact Request", screenId, " ");
              } else if (screenId == 1) {
                infoPanel = new FormPanel("About mig33", screenId, null);
              } else if (screenId == 49) {
                infoPanel = new FormPanel("mig33", screenId, null);
              }
            }
            // Info screens draw `infoPanel`; every other form screen draws `activePanel`.
            switch (screenId) {
              case 1:
              case 8:
              case 12:
              case 18:
              case 35:
              case 36:
              case 49:
                infoPanel.draw(graphics);
                break;
              default:
                activePanel.draw(graphics);
                break;
            }
          }
        } else {
          // Page load state machine. When state 1 has content, `prepare` lays it out, then either
          // tracks image progress (state 2) or goes straight to done (3). A layout exception jumps
          // to 3 with "Error loading".
          if (loadState == 0) {
            Layout.statusText = "Loading...";
          } else if (loadState == 1 && Layout.content != null) {
            try {
              chatSession.prepare(graphics);
              if (imageTotal > 0) {
                Layout.statusText = new StringBuffer("Loading Images ").append(imagesLoaded).append("/")
                    .append(imageTotal).toString();
                loadState = 2;
              } else {
                loadState = 3;
              }
            } catch (Exception ex) {
              loadState = 3;
              Layout.statusText = "Error loading";
            }
          } else if (loadState == 2) {
            // Loading counts as complete only once `imagesLoaded` exceeds `imageTotal`. With
            // `imageTotal` 3 the text reads "Loading Images 3/3" and stays in state 2 until the
            // count reaches 4.
            if (imagesLoaded > imageTotal) {
              Layout.statusText = "Loading Complete";
              loadState = 3;
            } else {
              Layout.statusText = new StringBuffer("Loading Images ").append(imagesLoaded).append("/")
                  .append(imageTotal).toString();
            }
          }
          // In state 3, `finishLoad` is called on every paint, not just once.
          if (loadState == 3) {
            chatSession.finishLoad();
          }
          // The render result is saved so the Menu command knows whether to offer Continue.
          browserCanContinue = chatSession.render(graphics);
        }
      } else {
        // Roster and chat frame: tab strip, a blue border area, and a white inner panel 2 pixels
        // in. The clip keeps the list or chat inside the panel.
        rosterView.drawTabs(graphics);
        graphics.setColor(142, 179, 231);
        graphics.fillRect(0, panelTop, screenWidth, screenHeight - panelTop);
        graphics.setColor(255, 255, 255);
        graphics.fillRect(2, panelTop + 2, screenWidth - 4, panelHeight - 4);
        graphics.setClip(2, panelTop + 2, screenWidth - 4, panelHeight - 4);
        if (rosterView.getCurrentIndex() == -1) {
          contactList.draw(graphics);
        } else {
          rosterView.getWindow(rosterView.getCurrentIndex()).draw(graphics);
        }
        // A received-file packet interrupts the roster with an OK/No prompt showing the packet's
        // field 4. OK and No are added by state 37 below.
        if (!pendingPackets.isEmpty()) {
          synchronized (pendingPackets) {
            Packet packet = getPendingPacket();
            currentMenu = new MenuScreen2(this, 37, "File Received", 0);
            currentMenu.setMessage(packet.getString((short) 4));
            setCommandState(37);
          }
        }
        graphics.setColor(51, 85, 153);
        graphics.drawLine(2, panelTop + panelHeight - 2, 2, panelTop + 2);
        graphics.drawLine(2, panelTop + 2, screenWidth - 2, panelTop + 2);
        graphics.setColor(136, 170, 221);
        graphics.drawLine(screenWidth - 2, panelTop + 2, screenWidth - 2, panelTop + panelHeight - 2);
        graphics.drawLine(screenWidth - 2, panelTop + panelHeight - 2, 2, panelTop + panelHeight - 2);
      }
      // The overlay is centred inside the panel below the header, with a grey shadow offset 3
      // pixels down and right. A 100-pixel-wide menu on a 176-pixel screen starts at x 38, and its
      // shadow at x 41.
      MenuScreen2 menu = getActiveMenu();
      if (menu != null) {
        // drop shadow, then the centred menu
        graphics.setColor(160, 160, 160);
        graphics.fillRect((screenWidth - menu.width) / 2 + 3, (panelHeight - menu.height) / 2 + panelTop + 3,
            menu.width, menu.height);
        graphics.setClip((screenWidth - menu.width) / 2, (panelHeight - menu.height) / 2 + panelTop, menu.width,
            menu.height);
        menu.draw(graphics);
      }
      // Every command is removed first and then re-added for the current state, so no stale soft
      // key survives a state change.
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
      if (commandState > 0) {
        switch (commandState) {
          // States 8, 22, 34 and the default fall through to add Back after their own command.
          // States 20, 21/23/40 and 37 return early to keep their exact set.
          case 8:
            addCommand(finishCommand);
            defaultCommand = finishCommand;
            break;
          // Notice dialogs (20) offer only Continue, so they can't be backed out of.
          case 20:
            addCommand(continueCommand);
            defaultCommand = continueCommand;
            return;
          case 21:
          // Error, progress and camera-test dialogs offer a blank-labelled command beside Back;
          // selecting the blank one does nothing.
          case 23:
          case 40:
            addCommand(blankCommand);
            addCommand(backCommand);
            defaultCommand = backCommand;
            return;
          case 22:
            addCommand(continueCommand);
            defaultCommand = continueCommand;
            break;
          case 34:
            addCommand(unblockCommand);
            defaultCommand = unblockCommand;
            break;
          // File-received prompt: OK and No, with no default command, so the select key does
          // nothing here.
          case 37:
            addCommand(okCommand);
            addCommand(noCommand);
            return;
          default:
            addCommand(selectCommand);
            defaultCommand = selectCommand;
            break;
        }
        addCommand(backCommand);
      } else {
        switch (screenId) {
          case 1:
          case 12:
          case 18:
          case 35:
          case 36:
            addCommand(blankCommand);
            addCommand(closeCommand);
            defaultCommand = closeCommand;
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
            // Form screens: when the selected item is type 5, the default is Continue; otherwise
            // it is Edit, which opens a text box or toggles a check.
            if (activePanel.getItemType(activePanel.getSelectedIndex()) == 5) {
              addCommand(continueCommand);
              defaultCommand = continueCommand;
            } else {
              addCommand(editCommand);
              defaultCommand = editCommand;
            }
            // Login (15), activation (41) and screen 42 get no Back here.
            if (screenId != 41 && screenId != 15 && screenId != 42) {
              addCommand(backCommand);
            }
            // Exit is added on the login form, and on screen 42 until `connectionTypeChosen`
            // changes its title to "Connection Type". That panel gets Back instead.
            if (screenId != 15 && (screenId != 42 || !activePanel.title.equals("mig33"))) {
              if (screenId == 42 && activePanel.title.equals("Connection Type")) {
                addCommand(backCommand);
              }
              break;
            }
            addCommand(exitCommand);
            break;
          case 6:
            addCommand(menuCommand);
            addCommand(writeCommand);
            defaultCommand = writeCommand;
            break;
          case 8:
            if (infoPanel.getItemType(infoPanel.getSelectedIndex()) == 5) {
              addCommand(continueCommand);
              defaultCommand = continueCommand;
              break;
            }
            addCommand(editCommand);
            defaultCommand = editCommand;
            break;
          case 10:
            addCommand(menuCommand);
            defaultCommand = menuCommand;
            break;
          case 44:
          case 46:
          case 48:
            // While a link is being sent, page screens show Select and Back instead of Menu and
            // Close.
            if (sendingInProgress) {
              addCommand(selectCommand);
              defaultCommand = selectCommand;
              addCommand(backCommand);
              break;
            }
            addCommand(menuCommand);
            defaultCommand = menuCommand;
            addCommand(closeCommand);
            break;
          case 45:
            // Continue appears only once the capture reaches state 2.
            if (cameraCapture.state == 2) {
              addCommand(continueCommand);
              defaultCommand = continueCommand;
            }
            addCommand(closeCommand);
            break;
          case 47:
            // In file-chooser state 0 Continue opens the selection. Later, Continue is offered
            // only when image data was produced; otherwise Back is the default.
            if (fileChooser.state == 0) {
              addCommand(continueCommand);
              addCommand(closeCommand);
              defaultCommand = continueCommand;
              break;
            }
            if (fileChooser.imageData != null) {
              addCommand(continueCommand);
              defaultCommand = continueCommand;
            } else {
              addCommand(blankCommand);
              defaultCommand = backCommand;
            }
            addCommand(backCommand);
            break;
          case 49:
            defaultCommand = continueCommand;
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
   * Reads one integer setting from a one-record store named by `key`, seeding it on first use.
   * Keys 4, 5 and 7 take their saved-credential flags, 6, 8 and 9 take 0, and 1 and 2 keep the
   * default 1. Key 10 returns -1 without creating a record. An unlisted key leaves `store` null,
   * so the exception path returns 1.
   */
  public static int readSetting(int key) {
    int value = 1;
    RecordStore store = null;
    try {
      switch (key) {
        case 1:
          store = MultiME.openRecordStore("Save Password", true, "e");
          break;
        case 2:
          store = MultiME.openRecordStore("Sound", true, "e");
          break;
        case 4:
          store = MultiME.openRecordStore("MSN", true, "e");
          break;
        case 5:
          store = MultiME.openRecordStore("Yahoo!", true, "e");
          break;
        case 6:
          store = MultiME.openRecordStore("Show offline contacts", true, "e");
          break;
        case 7:
          store = MultiME.openRecordStore("AIM", true, "e");
          break;
        case 8:
          store = MultiME.openRecordStore("Camera Settings", true, "e");
          break;
        case 9:
          store = MultiME.openRecordStore("Camera Calibration", true, "e");
          break;
        case 10:
          store = MultiME.openRecordStore("TCP", true, "e");
          break;
        default:
          break;
      }
      // The seeded value is written as decimal text, so record 1 always exists after a successful
      // first read. `writeSetting` relies on this for every key except 10.
      if (store.getNumRecords() == 0) {
        if (key == 4) {
          value = msnSaved ? 1 : 0;
        } else if (key == 5) {
          value = yahooSaved ? 1 : 0;
        } else if (key == 6) {
          value = 0;
        } else if (key == 7) {
          value = aimSaved ? 1 : 0;
        } else if (key == 8) {
          value = 0;
        } else if (key == 9) {
          value = 0;
        } else if (key == 10) {
          return -1;
        }
        byte[] bytes = new StringBuffer().append(value).toString().getBytes();
        store.addRecord(bytes, 0, bytes.length);
        return value;
      }
      // Values are stored as decimal text. A record that does not parse lands in the catch and
      // returns the default 1.
      return Integer.parseInt(new String(store.getRecord(1)));
    } catch (Exception ex) {
      return value;
    } finally {
      closeStore(store);
    }
  }

  /**
   * Overwrites record 1 with the value as decimal text. Only key 10 creates the record when
   * missing; other keys need a prior `readSetting` to have seeded it, otherwise the exception is
   * swallowed and nothing is stored.
   */
  public static void writeSetting(int key, int value) {
    RecordStore store = null;
    try {
      switch (key) {
        case 1:
          store = MultiME.openRecordStore("Save Password", true, "e");
          break;
        case 2:
          store = MultiME.openRecordStore("Sound", true, "e");
          break;
        case 4:
          store = MultiME.openRecordStore("MSN", true, "e");
          break;
        case 5:
          store = MultiME.openRecordStore("Yahoo!", true, "e");
          break;
        case 6:
          store = MultiME.openRecordStore("Show offline contacts", true, "e");
          break;
        case 7:
          store = MultiME.openRecordStore("AIM", true, "e");
          break;
        case 8:
          store = MultiME.openRecordStore("Camera Settings", true, "e");
          break;
        case 9:
          store = MultiME.openRecordStore("Camera Calibration", true, "e");
          break;
        case 10:
          store = MultiME.openRecordStore("TCP", true, "e");
          break;
        default:
          break;
      }
      byte[] bytes = new StringBuffer().append(value).toString().getBytes();
      if (key == 10 && store.getNumRecords() == 0) {
        store.addRecord(bytes, 0, bytes.length);
      } else {
        store.setRecord(1, bytes, 0, bytes.length);
      }
    } catch (Exception ex) {} finally {
      closeStore(store);
    }
  }

  /**
   * Stores a snapshot result per capture size. The store names are the same size suffixes
   * `testCamera` appends to the encoding string; 1 means the snapshot worked.
   */
  public static void writeCameraResult(int mode, int value) {
    RecordStore store = null;
    try {
      switch (mode) {
        case 1:
          store = MultiME.openRecordStore("&width=120&height=160", true, "e");
          break;
        case 2:
          store = MultiME.openRecordStore("&width=240&height=320", true, "e");
          break;
        case 3:
          store = MultiME.openRecordStore("&width=288&height=352", true, "e");
          break;
        case 4:
          store = MultiME.openRecordStore("&width=480&height=640", true, "e");
          break;
        case 5:
          store = MultiME.openRecordStore("&width=160&height=120", true, "e");
          break;
        case 6:
          store = MultiME.openRecordStore("&width=320&height=240", true, "e");
          break;
        case 7:
          store = MultiME.openRecordStore("&width=352&height=288", true, "e");
          break;
        case 8:
          store = MultiME.openRecordStore("&width=640&height=480", true, "e");
          break;
        default:
          break;
      }
      byte[] bytes = new StringBuffer().append(value).toString().getBytes();
      if (store.getNumRecords() == 0) {
        store.addRecord(bytes, 0, bytes.length);
      } else {
        store.setRecord(1, bytes, 0, bytes.length);
      }
    } catch (Exception ex) {} finally {
      closeStore(store);
    }
  }

  /**
   * Returns the stored result for a size, creating the record with 0 on first use. Failures also
   * give 0, which `showCameraSettings` shows as a disabled size.
   */
  public static int readCameraResult(int mode) {
    int value = 0;
    RecordStore store = null;
    try {
      switch (mode) {
        case 1:
          store = MultiME.openRecordStore("&width=120&height=160", true, "e");
          break;
        case 2:
          store = MultiME.openRecordStore("&width=240&height=320", true, "e");
          break;
        case 3:
          store = MultiME.openRecordStore("&width=288&height=352", true, "e");
          break;
        case 4:
          store = MultiME.openRecordStore("&width=480&height=640", true, "e");
          break;
        case 5:
          store = MultiME.openRecordStore("&width=160&height=120", true, "e");
          break;
        case 6:
          store = MultiME.openRecordStore("&width=320&height=240", true, "e");
          break;
        case 7:
          store = MultiME.openRecordStore("&width=352&height=288", true, "e");
          break;
        case 8:
          store = MultiME.openRecordStore("&width=640&height=480", true, "e");
          break;
        default:
          break;
      }
      if (store.getNumRecords() == 0) {
        byte[] bytes = new StringBuffer().append(value).toString().getBytes();
        store.addRecord(bytes, 0, bytes.length);
      } else {
        value = Integer.parseInt(new String(store.getRecord(1)));
      }
    } catch (Exception ex) {} finally {
      closeStore(store);
    }
    return value;
  }

  /**
   * Opens a capture player, tries one JPEG snapshot at the size for `mode`, and records the
   * outcome with `writeCameraResult`. It returns false only when the player or its video control
   * can't be set up, including a null `deviceModel`. A failed snapshot still returns true after
   * recording 0.
   */
  public boolean testCamera(int mode) {
    Player player = null;
    String size = null;
    try {
      // These three device models are given the image capture locator instead of the video one.
      if (deviceModel.indexOf("Nokia5300") == -1 && deviceModel.indexOf("Nokia6233") == -1
          && deviceModel.indexOf("Nokia6085") == -1) {
        player = Manager.createPlayer("capture://video");
      } else {
        player = Manager.createPlayer("capture://image");
      }
      player.realize();
      VideoControl control = (VideoControl) player.getControl("VideoControl");
      // Mode 0 is VideoControl.USE_GUI_PRIMITIVE; the null argument is required with that mode.
      control.initDisplayMode(0, null);
      if (smallCameraMode == 1) {
        control.setDisplaySize(120, 160);
      }
      player.start();
      switch (mode) {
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
      // The snapshot has its own try so that its failure is recorded as 0 for this size while the
      // player is still closed in the outer finally. A mode outside 1 to 8 leaves `size` null and
      // records nothing.
      try {
        if (size != null) {
          control.getSnapshot(new StringBuffer("encoding=jpeg").append(size).toString());
          writeCameraResult(mode, 1);
        }
      } catch (Exception ex) {
        writeCameraResult(mode, 0);
      }
    } catch (Exception ex) {
      return false;
    } finally {
      // `stop` may throw if the player never started, so it is guarded separately. `close` then
      // always runs.
      if (player != null) {
        try {
          player.stop();
        } catch (Exception ex) {}
        player.close();
      }
    }
    return true;
  }

  /**
   * Key 1 reads the server store and key 2 the port store. The result is null when the store is
   * empty or cannot be opened.
   */
  public static String readServerSetting(int key) {
    RecordStore store = null;
    try {
      switch (key) {
        case 1:
          store = MultiME.openRecordStore("Server", true, "e");
          break;
        case 2:
          store = MultiME.openRecordStore("Port", true, "e");
          break;
        default:
          break;
      }
      if (store.getNumRecords() == 0) {
        return null;
      }
      return new String(store.getRecord(1));
    } catch (Exception ex) {
      return null;
    } finally {
      closeStore(store);
    }
  }

  /**
   * Adds the record on first write and overwrites record 1 afterwards. A null value or unknown key
   * throws inside the try, so nothing is stored.
   */
  public static void writeServerSetting(int key, String value) {
    RecordStore store = null;
    try {
      switch (key) {
        case 1:
          store = MultiME.openRecordStore("Server", true, "e");
          break;
        case 2:
          store = MultiME.openRecordStore("Port", true, "e");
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
    } catch (Exception ex) {} finally {
      closeStore(store);
    }
  }

  /**
   * Closing errors are ignored, so a finally block can always call this, even with a null store.
   */
  public static void closeStore(RecordStore store) {
    try {
      if (store != null) {
        store.closeRecordStore();
      }
    } catch (Exception ex) {}
  }

  /**
   * Remembers a joined room in a store of at most five names and ignores names already present.
   * When the store is full, the first record the enumeration returns is deleted before the new one
   * is added.
   */
  public void addRecentRoom(String room) {
    RecordStore store = null;
    RecordEnumeration enumeration = null;
    try {
      store = MultiME.openRecordStore("frms", true, "e");
      enumeration = store.enumerateRecords(null, null, false);
      // The enumeration is walked once for the duplicate check, then reset before the eviction
      // step reuses it.
      for (int index = 1; index <= store.getNumRecords(); index++) {
        if (room.compareTo(new String(enumeration.nextRecord())) == 0) {
          return;
        }
      }
      enumeration.reset();
      // keep at most five rooms
      if (store.getNumRecords() >= 5) {
        store.deleteRecord(enumeration.nextRecordId());
      }
      store.addRecord(room.getBytes(), 0, room.getBytes().length);
      return;
    } catch (Exception ex) {
      return;
    } finally {
      closeStore(store);
      if (enumeration != null) {
        enumeration.destroy();
      }
    }
  }

  /**
   * Joins the stored rooms, each preceded by ';'. Rooms "a" and "b" give ";a;b". The store is
   * opened without create, so a missing store ends in the catch and returns "".
   */
  private String getRecentRooms() {
    String rooms = "";
    RecordStore store = null;
    RecordEnumeration enumeration = null;
    try {
      store = MultiME.openRecordStore("frms", false, "e");
      enumeration = store.enumerateRecords(null, null, false);
      while (enumeration.hasNextElement()) {
        rooms = new StringBuffer(String.valueOf(rooms)).append(";").append(new String(enumeration.nextRecord()))
            .toString();
      }
      return rooms;
    } catch (Exception ex) {} finally {
      closeStore(store);
      if (enumeration != null) {
        enumeration.destroy();
      }
    }
    return rooms;
  }

  /**
   * Shows a notice (state 20) or an error or warning (any other state). It also switches
   * `screenId` and `inputMode`, so the dialog's Continue and Back know what follows. `parent` is
   * the state Back returns to.
   */
  public void showDialog(String message, int nextInputMode, String title, int parent, int screen, int state) {
    inputMode = nextInputMode;
    screenId = screen;
    if (state == 20) {
      announcementDialog = new MenuScreen2(this, state, title, parent);
      announcementDialog.setMessage(message);
    } else {
      errorDialog = new MenuScreen2(this, state, title, parent);
      errorDialog.setMessage(message);
    }
    setCommandState(state);
  }

  /**
   * Shows the animated progress dialog (state 23) and brings the canvas back in front of any text
   * box. Back in state 23 cancels the pending request, stops the animation and restores `parent`.
   */
  public synchronized void showProgress(String title, int parent, String message) {
    setCommandState(23);
    infoDialog = new MenuScreen2(this, 23, title, parent);
    infoDialog.setMessage(message);
    display.setCurrent(this);
    infoDialog.startAnimation();
  }

  /**
   * Builds the per-service menu for the current `serviceType`, remembering the current state as
   * its parent. Remove IM gets item type 2 when no credentials are saved for that service.
   */
  public synchronized void showImMenu() {
    String service = null;
    int saved = 0;
    if (serviceType == 85) {
      service = "MSN";
      if (msnSaved) {
        saved = 1;
      }
    } else if (serviceType == 86) {
      service = "Yahoo!";
      if (yahooSaved) {
        saved = 1;
      }
    } else if (serviceType == 87) {
      service = "AIM";
      if (aimSaved) {
        saved = 1;
      }
    }
    currentMenu = new MenuScreen2(this, 24, service, getCommandState());
    currentMenu.addItem(-1, "Sign In", (byte) 1, null, -1);
    currentMenu.addItem(-1, "Sign Out", (byte) 1, null, -1);
    currentMenu.addItem(-1, null, (byte) 1, null, -1);
    currentMenu.addItem(-1, "Add/Edit IM", (byte) 1, null, -1);
    currentMenu.addItem(-1, "Remove IM", saved != 0 ? (byte) 1 : (byte) 2, null, -1);
    setCommandState(24);
  }

  /**
   * Lists the default plus the eight tested sizes, marking the stored choice with "*". Each item's
   * value is its index, 0 to 8, which Select stores in setting 8. Sizes whose stored test result
   * is 0 get item type 2.
   */
  public void showCameraSettings() {
    int selected = readSetting(8);
    currentMenu = new MenuScreen2(this, 36, "Camera Settings", 3);
    currentMenu.addItem(-1, "Camera Default", (byte) 1, selected == 0 ? "*" : null, 0);
    currentMenu.addItem(-1, "120x160", readCameraResult(1) == 0 ? (byte) 2 : (byte) 1, selected == 1 ? "*" : null, 1);
    currentMenu.addItem(-1, "240x320", readCameraResult(2) == 0 ? (byte) 2 : (byte) 1, selected == 2 ? "*" : null, 2);
    currentMenu.addItem(-1, "288x352", readCameraResult(3) == 0 ? (byte) 2 : (byte) 1, selected == 3 ? "*" : null, 3);
    currentMenu.addItem(-1, "480x640", readCameraResult(4) == 0 ? (byte) 2 : (byte) 1, selected == 4 ? "*" : null, 4);
    currentMenu.addItem(-1, "160x120", readCameraResult(5) == 0 ? (byte) 2 : (byte) 1, selected == 5 ? "*" : null, 5);
    currentMenu.addItem(-1, "320x240", readCameraResult(6) == 0 ? (byte) 2 : (byte) 1, selected == 6 ? "*" : null, 6);
    currentMenu.addItem(-1, "352x288", readCameraResult(7) == 0 ? (byte) 2 : (byte) 1, selected == 7 ? "*" : null, 7);
    currentMenu.addItem(-1, "640x480", readCameraResult(8) == 0 ? (byte) 2 : (byte) 1, selected == 8 ? "*" : null, 8);
    setCommandState(36);
  }

  /**
   * Continues the post-login sequence from `step`: 0 warns when a TCP preference fell back to
   * HTTP, 1 requires activation, 2 shows the announcement, and 3 starts IM setup. Each dialog's
   * Continue re-enters with a later step, so every check runs at most once per login.
   */
  public synchronized void continueLogin(int step) {
    if (step == 0 && readSetting(10) == Main.tcpMode && Main.connectionMode == Main.httpMode) {
      showDialog("Your current connection is connected through HTTP instead of TCP.", 20, "Info", 0, screenId, 20);
    } else if (step <= 1 && !accountActivated) {
      screenId = 41;
      canContinue = false;
      setCommandState(0);
    } else if (step <= 2 && (announcementText != null || announcementUrl != null)) {
      if (announcementMode == 1) {
        showDialog(announcementText, 14, "Announcement", 0, screenId, 20);
      } else {
        inputMode = 14;
        openPage(announcementUrl, null, 48);
      }
    } else if (step <= 3) {
      serviceType = 85;
      loginStage = 0;
      setCommandState(0);
      if (readSetting(4) == 1 && !msnSaved) {
        screenId = 22;
        activePanel = null;
        serviceType = 85;
      } else if (readSetting(5) == 1 && !yahooSaved) {
        screenId = 22;
        activePanel = null;
        serviceType = 86;
      } else if (readSetting(7) == 1 && !aimSaved) {
        screenId = 22;
        activePanel = null;
        serviceType = 87;
      } else {
        loginStage = 1;
        screenId = 10;
        serviceType = 85;
        connectIms();
      }
    }
  }

  /**
   * Signs in to the first enabled service at or after `serviceType`. Starting at 85 with the first
   * service disabled falls through to 86 because 85 ≤ 86. When the chain runs out, `loginStage`
   * becomes 4 and the roster is shown.
   */
  public synchronized void connectIms() {
    if (readSetting(4) == 1 && serviceType == 85) {
      showProgress("Connect", 0, "Connecting to MSN");
      connection.sendImRequest((short) 206, 2, 1, showOfflineContacts);
    } else if (readSetting(5) == 1 && serviceType <= 86) {
      showProgress("Connect", 0, "Connecting to Yahoo!");
      connection.sendImRequest((short) 206, 4, 1, showOfflineContacts);
    } else if (readSetting(7) == 1 && serviceType <= 87) {
      showProgress("Connect", 0, "Connecting to AIM");
      connection.sendImRequest((short) 206, 3, 1, showOfflineContacts);
    } else {
      loginStage = 4;
      screenId = 10;
      setCommandState(0);
    }
  }

  /**
   * Returns the text unchanged when it fits. Otherwise it grows a prefix until its width reaches
   * `maxWidth` minus the width of "...", then appends "...". With `maxWidth` 100 and a 12-pixel
   * ellipsis, it stops at the first prefix 88 pixels or wider.
   */
  public static String truncate(String text, int maxWidth, Graphics graphics) {
    if (graphics.getFont().stringWidth(text) <= maxWidth) {
      return text;
    }
    int length;
    for (length = 1; length < text.length()
        && graphics.getFont().stringWidth(text.substring(0, length)) < maxWidth
            - graphics.getFont().stringWidth("..."); length++) {}
    return text.substring(0, length).concat("...");
  }

  public void setTabState(int index, int state) {
    rosterView.setTabState(index, state);
  }

  // strips a trailing NUL character from phone number input
  private void trimInput() {
    // Constraint value 3 is TextField.PHONENUMBER, so boxes with other constraints keep their text
    // as typed.
    if (inputBox.getConstraints() == 3 && inputBox.getString().length() > 0
        && inputBox.getString().charAt(inputBox.getString().length() - 1) == '\0') {
      inputBox.setString(inputBox.getString().substring(0, inputBox.getString().length() - 1));
    }
  }

  /**
   * Lists the rooms from `chatRooms` (value -1), then More Rooms, Search and Create Room with
   * values 1, 2 and 3, which Select's state 7 branch dispatches on. Back in state 7 reads the last
   * item's value to tell this first page from later pages.
   */
  private void showChatRooms() {
    chatRoomPage = 1;
    currentMenu = new MenuScreen2(this, 7, "Chat Rooms", 0);
    for (int index = 0; index < chatRooms.size(); index++) {
      Packet room = (Packet) chatRooms.elementAt(index);
      currentMenu.addItem(0, room.getString((short) 1), (byte) 1,
          new StringBuffer("(").append(room.getInt((short) 4)).append("/").append(room.getInt((short) 3)).append(")")
              .toString(), -1);
    }
    currentMenu.addItem(-1, null, (byte) 1, null, -1);
    currentMenu.addItem(-1, "More Rooms", (byte) 1, null, 1);
    currentMenu.addItem(-1, "Search", (byte) 1, null, 2);
    currentMenu.addItem(-1, "Create Room", (byte) 1, null, 3);
    screenId = 10;
    setCommandState(7);
  }

  /**
   * Fills the group chooser, storing each group id as the item value, and returns the item count.
   * Callers skip the chooser when there is at most one group and use item 0's value directly.
   */
  private int buildGroupMenu(String title, int parent) {
    moveToGroupMenu = new MenuScreen2(this, 8, title, parent);
    Vector groups = contactList.getGroups();
    for (int index = 0; index < groups.size(); index++) {
      moveToGroupMenu.addItem(-1, ((ChatEntry2) groups.elementAt(index)).getGroupName(), (byte) 1, null,
          ((ChatEntry2) groups.elementAt(index)).getGroupId());
    }
    return moveToGroupMenu.getItemCount();
  }

  /**
   * The chat menu depends on the window type: type 3 gets room actions (private chat, kick,
   * leave), type 2 gets group-chat actions, and other windows get contact actions. Those depend on
   * whether the window has a contact id and a username.
   */
  private void showChatMenu() {
    ChatWindow window = rosterView.getWindow(rosterView.getCurrentIndex());
    setCommandState(29);
    currentMenu = new MenuScreen2(this, 29, "Menu", 0);
    currentMenu.addItem(-1, "View User's Profile", (byte) 1, null, -1);
    if (window.getType() == 3) {
      currentMenu.addItem(-1, "Private Chat", (byte) 1, null, -1);
      currentMenu.addItem(-1, "Kick User", (byte) 1, null, -1);
      currentMenu.addItem(-1, "Leave Room", (byte) 1, null, -1);
    } else if (window.getType() == 2) {
      currentMenu.addItem(-1, "Add to Contact List", (byte) 1, null, -1);
      currentMenu.addItem(-1, "Invite User", (byte) 1, null, -1);
      currentMenu.addItem(-1, "Send Photo", (byte) 1, null, -1);
      currentMenu.addItem(-1, "Close Chat", (byte) 1, null, -1);
    } else {
      if (window.getContactId() == -1) {
        currentMenu.addItem(-1, "Add to Contact List", (byte) 1, null, -1);
      }
      if (window.getUsername() != null) {
        currentMenu.addItem(-1, "Invite User", (byte) 1, null, -1);
        currentMenu.addItem(-1, "Block User", (byte) 1, null, -1);
      }
      currentMenu.addItem(-1, "Send Photo", (byte) 1, null, -1);
      currentMenu.addItem(-1, "Close Chat", (byte) 1, null, -1);
    }
    display.setCurrent(this);
  }

  /**
   * Returns to the overlay that matches the selected roster entry: 2 for type 0, 1 for type 1, 10
   * for type 3. Other entry types leave `commandState` as it is.
   */
  private void showEntryMenu() {
    switch (contactList.getEntry(contactList.getSelectedIndex()).getType()) {
      case 0:
        setCommandState(2);
        break;
      case 1:
        setCommandState(1);
        break;
      case 3:
        setCommandState(10);
        break;
      default:
        break;
    }
  }

  /**
   * Handles every command from the canvas, the camera form and the text boxes. The branch is
   * chosen by the command, then by `commandState` for an open overlay, then by whether the input
   * box is current, then by `screenId`. Most branches change state and call `repaint`; requests to
   * the server first show a progress dialog, whose handling continues elsewhere.
   */
  public void commandAction(Command command, Displayable displayable) {
    if (!MultiME.previewCommandAction(this, command, displayable)) {
      if (command == blankCommand) {
        return;
      }
      // OK on the file-received prompt opens the URL in the oldest pending packet's field 5 as a
      // page. The field is read before the packet is removed, and the page object exists before
      // the request so incoming data has a target.
      if (command == okCommand) {
        loadState = 0;
        chatSession = new Layout(this, connection);
        screenId = 48;
        commandState = 0;
        connection.sendRequest((short) 998, getPendingPacket().getString((short) 5));
        removePendingPacket();
        chatSession.beginLoad();
        repaint();
      } else if (command == noCommand) {
        setCommandState(0);
        removePendingPacket();
        repaint();
      } else if (command == captureCommand) {
        cameraCapture.state = 1;
        display.setCurrent(this);
        cameraCapture.start();
        repaint();
      } else if (command == closeCommand) {
        switch (screenId) {
          case 1:
            screenId = 10;
            setCommandState(3);
            break;
          case 12:
            screenId = 11;
            break;
          case 18:
            screenId = activePanel.screenId;
            break;
          case 35:
            screenId = 34;
            break;
          case 36:
            screenId = 30;
            break;
          case 44:
          case 46:
          case 48:
            connection.cancelRequest();
            chatSession.finishLoad();
            // A page opened for an announcement (`inputMode` 14) resumes login at step 3 when
            // closed, instead of returning to the roster.
            if (inputMode == 14) {
              inputMode = 0;
              continueLogin(3);
            } else if (rosterView.getCurrentIndex() == -1) {
              screenId = 10;
            } else {
              screenId = 6;
            }
            chatSession = null;
            break;
          case 45:
            if (chatSession != null) {
              screenId = 48;
            } else if (rosterView.getCurrentIndex() == -1) {
              screenId = 10;
            } else {
              screenId = 6;
            }
            display.setCurrent(this);
            cameraCapture.stopCapture();
            cameraCapture = null;
            break;
          case 47:
            if (chatSession != null) {
              screenId = 48;
            } else if (rosterView.getCurrentIndex() == -1) {
              screenId = 10;
            } else {
              screenId = 6;
            }
            fileChooser = null;
            break;
          default:
            break;
        }
        repaint();
      } else if (command == menuCommand) {
        if (screenId == 6) {
          showChatMenu();
        } else if (screenId == 10) {
          ChatEntry2 entry = contactList.getEntry(contactList.getSelectedIndex());
          if (entry.getType() == 3) {
            setCommandState(10);
            chatRoomMenu.resetSelection();
          } else if (entry.getType() == 4) {
            setCommandState(39);
            mailMenu.resetSelection();
          } else if (entry.getType() == 0) {
            // A group with no contacts gets a disabled Expand. Otherwise item 0 is set to Expand
            // or Collapse from the group's current state.
            if (entry.getContactCount() == 0) {
              collapsedMenu.setItem(0, -1, "Expand", (byte) 2, null, -1);
            } else {
              collapsedMenu.setItem(0, -1, entry.isCollapsed() ? "Expand" : "Collapse", (byte) 1, null, -1);
            }
            setCommandState(2);
            collapsedMenu.resetSelection();
          } else if (entry.getType() == 1) {
            // A contact counts as chat-able when online and its presence is not 99. When a mail
            // URL exists, a non-chat-able contact with a username gets Send Mail in place of Chat.
            int canChat = entry.isOnline() && entry.getPresence() != 99 ? 1 : 0;
            if (mailUrl != null) {
              if (canChat != 0) {
                mainMenu.setItem(0, -1, "Chat", (byte) 1, null, -1);
              } else if (entry.getUsername() != null) {
                mainMenu.setItem(0, -1, "Send Mail", (byte) 1, null, -1);
              } else {
                mainMenu.setItem(0, -1, "Chat", (byte) 2, null, -1);
              }
            } else {
              mainMenu.setItem(0, -1, "Chat", canChat != 0 ? (byte) 1 : (byte) 2, null, -1);
            }
            setCommandState(1);
            mainMenu.resetSelection();
          }
        } else if (screenId == 48 || screenId == 44 || screenId == 46) {
          currentMenu = new MenuScreen2(this, 38, "Menu", getCommandState());
          if (browserCanContinue) {
            currentMenu.addItem(-1, "Continue", (byte) 0, null, -1);
          }
          currentMenu.addItem(-1, "Close Window", (byte) 0, null, -1);
          setCommandState(38);
        }
        repaint();
      } else if (command == unblockCommand) {
        // The unblocked name is the label of the selected entry in `currentMenu`.
        showProgress("Blocked Users", getCommandState(),
            new StringBuffer("Unblocking ").append(currentMenu.getLabel(currentMenu.getSelectedIndex())).toString());
        connection.setBlocked(currentMenu.getLabel(currentMenu.getSelectedIndex()), false);
      } else if (command == backCommand) {
        // With an overlay open, Back steps to the state it came from. Plain menus close, submenus
        // return to their entry menu, and dialogs restore their parent state.
        if (commandState > 0) {
          switch (commandState) {
            case 1:
            case 2:
            case 10:
            case 29:
              setCommandState(0);
              break;
            case 3:
            case 9:
            case 25:
            case 27:
              showEntryMenu();
              break;
            case 7:
              // A last item with a value from 0 to 3 means this is the first room page, so Back
              // closes to the room menu. A later page (ending in a paging item) rebuilds page 1
              // instead.
              if (currentMenu.getValue(currentMenu.getItemCount() - 1) <= 3
                  && currentMenu.getValue(currentMenu.getItemCount() - 1) != -1) {
                setCommandState(10);
                break;
              }
              showChatRooms();
              break;
            case 8:
              // A parent state of -1 is treated as no overlay.
              setCommandState(moveToGroupMenu.getParentState() == -1 ? 0 : moveToGroupMenu.getParentState());
              break;
            case 21:
              // An error whose parent is -1 sends the user back to login and clears the contact
              // list.
              if (errorDialog.getParentState() == -1) {
                screenId = 15;
                contactList.clear();
                setCommandState(0);
                break;
              }
              setCommandState(errorDialog.getParentState());
              if (errorDialog.getParentState() == 7) {
                showChatRooms();
              } else if (errorDialog.getParentState() == 29) {
                showChatMenu();
              }
              // During the sign-in chain, Back on a connection error disables that service's
              // auto-login setting and tries the next service. After the last one it lands on the
              // roster.
              if (loginStage == 1) {
                if (serviceType == 85) {
                  serviceType = 86;
                  writeSetting(4, 0);
                  connectIms();
                  break;
                }
                if (serviceType == 86) {
                  serviceType = 87;
                  writeSetting(5, 0);
                  connectIms();
                  break;
                }
                writeSetting(7, 0);
                screenId = 10;
                setCommandState(0);
              }
              break;
            case 22:
              // The Remove IM confirmation has parent 24, and its menu is rebuilt rather than just
              // restored because `currentMenu` may have been replaced.
              if (confirmDialog.getParentState() == 24) {
                showImMenu();
                break;
              }
              setCommandState(confirmDialog.getParentState());
              break;
            case 23:
              setCommandState(infoDialog.getParentState());
              connection.cancelRequest();
              infoDialog.stopAnimation();
              break;
            case 24:
              // Back from a service menu reopens the IM choice menu, marking stage 2 so a later
              // setup returns to the service menu.
              loginStage = 2;
              currentMenu = new MenuScreen2(this, 27, "IMs", 0);
              currentMenu.addItem(-1, "MSN", (byte) 1, null, -1);
              currentMenu.addItem(-1, "Yahoo!", (byte) 1, null, -1);
              currentMenu.addItem(-1, "AIM", (byte) 1, null, -1);
              setCommandState(27);
              break;
            case 28:
              // Back from the photo-source menu returns to the page when it was opened from one,
              // otherwise to the chat menu.
              if (chatSession != null) {
                screenId = 48;
                setCommandState(0);
                break;
              }
              setCommandState(29);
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
              setCommandState(3);
              break;
            case 40:
              // Setting the step past 8 and clearing the flag makes `run` skip the rest of the
              // camera test.
              cameraTestStep = 9;
              cameraTestRunning = false;
              setCommandState(3);
              break;
            default:
              setCommandState(getActiveMenu().getParentState());
              break;
          }
        } else if (display.getCurrent() == inputBox) {
          switch (inputMode) {
            case 0:
            case 1:
              showEntryMenu();
              break;
            case 2:
              inputMode = 1;
              showInput("SMS Message:", draftText != null ? draftText : "", 160, 0);
              return;
            case 4:
              screenId = 3;
              break;
            case 5:
              inputMode = 4;
              showInput("Mobile Number", "", 320, 3);
              return;
            case 6:
              screenId = 17;
              break;
            case 10:
              setCommandState(2);
              break;
            case 13:
              screenId = 41;
              break;
            case 15:
              screenId = 40;
              break;
            case 38:
              showChatMenu();
              break;
            default:
              break;
          }
          display.setCurrent(this);
        } else if (commandState != -1 && screenId != 14 && screenId != 42 && screenId != 30) {
          switch (screenId) {
            case 3:
            case 17:
            case 23:
              showEntryMenu();
              screenId = 10;
              break;
            case 4:
              if (rosterView.getCurrentIndex() == -1) {
                screenId = 3;
                break;
              }
              screenId = 6;
              break;
            case 9:
              if (rosterView.getCurrentIndex() != -1) {
                showChatMenu();
                break;
              }
              showEntryMenu();
              screenId = 10;
              break;
            case 11:
            case 34:
              showChatRooms();
              break;
            case 13:
              screenId = 42;
              break;
            case 22:
              // Backing out of a setup form during login turns that service's auto-login setting
              // off and continues the sequence. When it was opened from the IM menu, Back goes
              // back to that menu.
              if (loginStage == 0) {
                switch (serviceType) {
                  case 85:
                    writeSetting(4, 0);
                    break;
                  case 86:
                    writeSetting(5, 0);
                    break;
                  case 87:
                    writeSetting(7, 0);
                    break;
                  default:
                    break;
                }
                continueLogin(3);
                break;
              }
              if (loginStage == 2) {
                loginStage = 4;
                screenId = 10;
                showImMenu();
              }
              break;
            case 40:
              screenId = 41;
              break;
            case 44:
            case 48:
              sendingInProgress = false;
              break;
            case 47:
              // Back in the file chooser's viewer returns to browsing by resetting its state and
              // dropping the loaded image.
              fileChooser.state = 0;
              fileChooser.imageData = null;
              fileChooser.statusText = "Processing...";
              break;
            default:
              break;
          }
        } else {
          screenId = 15;
          setCommandState(0);
        }
        repaint();
      } else if (command == selectCommand) {
        MenuScreen2 menu = getActiveMenu();
        // With no overlay, or while a link is being sent, Select activates the selected link of
        // the current page instead.
        if (menu != null && !sendingInProgress) {
          if (!menu.isDisabled(menu.getSelectedIndex())) {
            String label = menu.getLabel(menu.getSelectedIndex());
            switch (commandState) {
              case 7:
                // Rooms have value -1 and join. Values 1 to 5 are list actions: 1 more rooms, 2
                // search, 3 create, and 4 and 5 next and previous page, which pre-increment or
                // pre-decrement `chatRoomPage` before the request.
                if (currentMenu.getValue(currentMenu.getSelectedIndex()) != -1) {
                  if (currentMenu.getValue(currentMenu.getSelectedIndex()) == 1) {
                    roomSearchQuery = null;
                    showProgress("Chat Rooms", 0, "Retrieving...");
                    connection.requestChatRooms(null, -1, null);
                  } else if (currentMenu.getValue(currentMenu.getSelectedIndex()) == 2) {
                    screenId = 34;
                    setCommandState(0);
                  } else if (currentMenu.getValue(currentMenu.getSelectedIndex()) == 3) {
                    roomSearchQuery = null;
                    screenId = 11;
                    setCommandState(0);
                  } else if (currentMenu.getValue(currentMenu.getSelectedIndex()) == 4) {
                    showProgress("Chat Rooms", 0, "Retrieving...");
                    connection.requestChatRooms(roomSearchQuery != null ? roomSearchQuery : null, ++chatRoomPage, null);
                  } else if (currentMenu.getValue(currentMenu.getSelectedIndex()) == 5) {
                    showProgress("Chat Rooms", 0, "Retrieving...");
                    connection.requestChatRooms(roomSearchQuery != null ? roomSearchQuery : null, --chatRoomPage, null);
                  }
                  repaint();
                } else {
                  // Joining also records the room name for the recent-room list sent with the next
                  // Open Chat Rooms request.
                  addRecentRoom(currentMenu.getLabel(currentMenu.getSelectedIndex()));
                  showProgress("Chat Rooms", 7, "Joining chat room...");
                  connection.sendRequest((short) 703, currentMenu.getLabel(currentMenu.getSelectedIndex()));
                }
                return;
              case 9:
                {
                  int presence = 1;
                  // The presence items carry ids 10, 11, 12 and 14, translated here to the
                  // presence codes sent to the server.
                  switch (currentMenu.getItemId(currentMenu.getSelectedIndex())) {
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
                  connection.setPresence(presence);
                  return;
                }
              case 25:
                // The chosen label picks the chat protocol passed to `openChat`: 1, 4, 6 or 5, the
                // same codes the send path switches on.
                if (currentMenu.getLabel(currentMenu.getSelectedIndex()).equals("mig33 chat")) {
                  rosterView.openChat(selectedItem, 1, 1);
                } else if (currentMenu.getLabel(currentMenu.getSelectedIndex()).equals("MSN chat")) {
                  rosterView.openChat(selectedItem, 4, 1);
                } else if (currentMenu.getLabel(currentMenu.getSelectedIndex()).equals("Yahoo! chat")) {
                  rosterView.openChat(selectedItem, 6, 1);
                } else if (currentMenu.getLabel(currentMenu.getSelectedIndex()).equals("AIM chat")) {
                  rosterView.openChat(selectedItem, 5, 1);
                }
                repaint();
                return;
              case 27:
                // The label sets `serviceType` before `showImMenu` builds the menu for that
                // service.
                if (currentMenu.getLabel(currentMenu.getSelectedIndex()).equals("MSN")) {
                  serviceType = 85;
                } else if (currentMenu.getLabel(currentMenu.getSelectedIndex()).equals("Yahoo!")) {
                  serviceType = 86;
                } else if (currentMenu.getLabel(currentMenu.getSelectedIndex()).equals("AIM")) {
                  serviceType = 87;
                }
                showImMenu();
                repaint();
                return;
              case 28:
                // A camera error thrown while the capture object is built is reported in an error
                // dialog, which then returns to the chat screen.
                if (currentMenu.getLabel(currentMenu.getSelectedIndex()).equals("From Camera")) {
                  try {
                    screenId = 45;
                    commandState = 0;
                    cameraForm.deleteAll();
                    cameraCapture = new PhotoCapture3(this);
                    display.setCurrent(cameraForm);
                  } catch (Exception ex) {
                    showDialog(new StringBuffer("Ooops. Unfortunately we detected that your mobile phone does not support taking pictures from the application. Please contact mig33 support to confirm. ")
                        .append(ex.getMessage()).toString(), inputMode, "Error", 0, 6, 21);
                    repaint();
                  }
                } else if (currentMenu.getLabel(currentMenu.getSelectedIndex()).equals("From Storage")) {
                  screenId = 47;
                  commandState = 0;
                  fileChooser = new FileChooser(this);
                  fileChooser.mode = 0;
                  fileChooser.start();
                  repaint();
                } else if (currentMenu.getLabel(currentMenu.getSelectedIndex()).equals("From Scrapbook")) {
                  if (sendPhotoUrl == null) {
                    showProgress("Send Photo", getCommandState(), "Retrieving Info...");
                    connection.requestInfoPage((byte) 6, null);
                  } else {
                    openPage(sendPhotoUrl, null, 48);
                    repaint();
                  }
                }
                return;
              case 29:
                if (currentMenu.getLabel(currentMenu.getSelectedIndex()).equals("View User's Profile")) {
                  // Room windows (type 3) and group chats (type 2) first fetch their member list,
                  // with `inputMode` 40 marking the purpose. Other windows fetch the partner's
                  // profile by username.
                  ChatWindow window = rosterView.getWindow(rosterView.getCurrentIndex());
                  if (window.getType() == 3) {
                    inputMode = 40;
                    showProgress("View User's Profile", getCommandState(), "List room users");
                    connection.sendRequest((short) 707, window.getRoomId());
                  } else if (window.getType() == 2) {
                    inputMode = 40;
                    showProgress("Group Chat", 0, "Retrieving Info...");
                    connection.sendRequest((short) 754, window.getRoomId());
                  } else if (window.getUsername() != null) {
                    showProgress("View Profile", getCommandState(), "Retrieving Info...");
                    connection.requestInfoPage((byte) 2, window.getUsername());
                  }
                } else if (currentMenu.getLabel(currentMenu.getSelectedIndex()).equals("Invite User")) {
                  currentMenu = new MenuScreen2(this, 32, "Invite User", 0);
                  synchronized (contactList) {
                    int count = contactList.size();
                    for (int index = 0; index < count; index++) {
                      // Only contacts with a username, not at presence 99, and other than the
                      // logged-in user are offered. If none qualify, a warning is shown instead of
                      // an empty menu.
                      if (contactList.getEntry(index).getType() == 1 && contactList.getEntry(index).getUsername() != null
                          && contactList.getEntry(index).getMigPresence() != 99
                          && !contactList.getEntry(index).getUsername().equals(ServerConnection3.credentials[0])) {
                        currentMenu.addItem(-1, contactList.getEntry(index).getUsername(), (byte) 1, null, -1);
                      }
                    }
                  }
                  if (currentMenu.getItemCount() == 0) {
                    showDialog("None of your contacts are online.", inputMode, "Warning", 29, screenId, 21);
                  } else {
                    setCommandState(32);
                  }
                } else if (currentMenu.getLabel(currentMenu.getSelectedIndex()).equals("Private Chat")) {
                  // Private Chat and Kick User both fetch the room's user list. `inputMode` 41 or
                  // 39 tells the later step which list it is.
                  inputMode = 41;
                  showProgress("Private Chat", 29, "Retrieving...");
                  connection.sendRequest((short) 707, rosterView.getWindow(rosterView.getCurrentIndex()).getRoomId());
                } else if (currentMenu.getLabel(currentMenu.getSelectedIndex()).equals("Kick User")) {
                  inputMode = 39;
                  showProgress("Kick User", 29, "Retrieving...");
                  connection.sendRequest((short) 707, rosterView.getWindow(rosterView.getCurrentIndex()).getRoomId());
                } else if (currentMenu.getLabel(currentMenu.getSelectedIndex()).equals("Leave Room")) {
                  showProgress("Leave Room", 0, "Processing...");
                  connection.sendRequest((short) 704, rosterView.getWindow(rosterView.getCurrentIndex()).getRoomId());
                } else if (currentMenu.getLabel(currentMenu.getSelectedIndex()).equals("Add to Contact List")) {
                  // Adding needs a username. A group chat without one fetches its members first,
                  // with `inputMode` 42 routing the later pick to the add form.
                  if (rosterView.getWindow(rosterView.getCurrentIndex()).getUsername() != null) {
                    activePanel = new FormPanel("Add mig33 contact", 4,
                        rosterView.getWindow(rosterView.getCurrentIndex()).getUsername());
                    screenId = 4;
                    setCommandState(0);
                  } else {
                    inputMode = 42;
                    showProgress("Group Chat", 0, "Retrieving Info...");
                    connection.sendRequest((short) 754, rosterView.getWindow(rosterView.getCurrentIndex()).getRoomId());
                  }
                } else if (currentMenu.getLabel(currentMenu.getSelectedIndex()).equals("Block User")) {
                  inputMode = 35;
                  confirmDialog = new MenuScreen2(this, 22, "Block User", getCommandState());
                  confirmDialog.setMessage(new StringBuffer("Are you sure you would like to block ")
                      .append(rosterView.getWindow(rosterView.getCurrentIndex()).getUsername()).append(" ?")
                      .toString());
                  setCommandState(22);
                } else if (currentMenu.getLabel(currentMenu.getSelectedIndex()).equals("Close Chat")) {
                  // Leaving a group chat goes through the server; other windows close locally.
                  if (rosterView.getWindow(rosterView.getCurrentIndex()).getType() == 2) {
                    showProgress("Leave Room", 0, "Leaving group chat...");
                    connection.sendRequest((short) 753, rosterView.getWindow(rosterView.getCurrentIndex()).getRoomId());
                  } else {
                    rosterView.closeCurrent();
                    setCommandState(0);
                  }
                } else if (currentMenu.getLabel(currentMenu.getSelectedIndex()).equals("Send Photo")) {
                  currentMenu = new MenuScreen2(this, 28, "Send Photo", getCommandState());
                  // `inputMode` -1 marks a photo for the current chat, as opposed to 26, which
                  // marks a page upload.
                  inputMode = -1;
                  currentMenu.addItem(-1, "From Camera", Util.hasCamera() ? (byte) 1 : (byte) 2, null, -1);
                  currentMenu.addItem(-1, "From Storage", Util.hasFileAccess() ? (byte) 1 : (byte) 2, null, -1);
                  currentMenu.addItem(-1, "From Scrapbook", (byte) 1, null, -1);
                  setCommandState(28);
                }
                repaint();
                return;
              case 30:
                showProgress("Kick User", 0, "Request Kick...");
                connection.kickUser(currentMenu.getLabel(currentMenu.getSelectedIndex()),
                    rosterView.getWindow(rosterView.getCurrentIndex()).getRoomId());
                return;
              case 31:
                // Item 0 asks for a username to chat with. Other items open a private chat with
                // the chosen user directly.
                if (currentMenu.getSelectedIndex() == 0) {
                  inputMode = 38;
                  showInput("Enter Username", "", 320, 0);
                } else {
                  ChatEntry2 entry = new ChatEntry2(currentMenu.getLabel(currentMenu.getSelectedIndex()), 1, 1, 0);
                  entry.setField(57, currentMenu.getLabel(currentMenu.getSelectedIndex()));
                  rosterView.openChat(entry, 1, 1);
                  setCommandState(0);
                  repaint();
                }
                return;
              case 32:
                showProgress("Invite User", getCommandState(), "Inviting user...");
                // Inside a room the room id is passed and the username left null. In a one-to-one
                // chat the partner's username is passed with a null room id.
                connection.inviteUser(rosterView.getWindow(rosterView.getCurrentIndex()).getRoomId() != null ? null
                    : rosterView.getWindow(rosterView.getCurrentIndex()).getUsername(),
                    currentMenu.getLabel(currentMenu.getSelectedIndex()),
                    rosterView.getWindow(rosterView.getCurrentIndex()).getRoomId());
                return;
              case 33:
                showProgress("View Profile", getCommandState(), "Retrieving Info...");
                connection.requestInfoPage((byte) 2, currentMenu.getLabel(currentMenu.getSelectedIndex()));
                return;
              case 35:
                // A member pick only leads somewhere when the list was fetched for adding a
                // contact (`inputMode` 42).
                if (inputMode == 42) {
                  activePanel = new FormPanel("Add mig33 contact", 4, currentMenu.getLabel(currentMenu.getSelectedIndex()));
                  screenId = 4;
                  setCommandState(0);
                }
                repaint();
                return;
              case 36:
                // The selected index is stored directly as the camera setting: 0 for the default,
                // 1 to 8 for the sizes in `testCamera`'s order.
                writeSetting(8, currentMenu.getSelectedIndex());
                setCommandState(currentMenu.getParentState());
                repaint();
                return;
              case 38:
                // Close Chat or Close Window returns to the roster and drops the page. Continue
                // re-enters this method with the Continue command and no overlay, which acts on
                // the page's selected link.
                if (!currentMenu.getLabel(currentMenu.getSelectedIndex()).equals("Close Chat")
                    && !currentMenu.getLabel(currentMenu.getSelectedIndex()).equals("Close Window")) {
                  if (currentMenu.getLabel(currentMenu.getSelectedIndex()).equals("Continue")) {
                    setCommandState(0);
                    commandAction(continueCommand, this);
                  }
                } else {
                  screenId = 10;
                  setCommandState(0);
                  chatSession = null;
                }
                repaint();
                return;
              default:
                // Items are offered for each service that can reach the contact now, and
                // `chatType` ends as the last one added. With two or more choices the submenu
                // opens; with one or none the chat opens directly. For example, only an AIM match
                // opens protocol 5, and no match opens protocol 1.
                if (label.compareTo("Chat") == 0) {
                  int chatType = 1;
                  selectedItem = contactList.getEntry(contactList.getSelectedIndex());
                  currentMenu = new MenuScreen2(this, 25, "Chat", getCommandState());
                  if (selectedItem.getUsername() != null && selectedItem.getMigPresence() != 99) {
                    currentMenu.addItem(-1, "mig33 chat", (byte) 1, null, -1);
                  }
                  if (msnChatEnabled && selectedItem.getMsnName() != null && selectedItem.getMsnPresence() != 99) {
                    currentMenu.addItem(-1, "MSN chat", (byte) 1, null, -1);
                    chatType = 4;
                  }
                  if (yahooChatEnabled && selectedItem.getYahooName() != null
                      && selectedItem.getYahooPresence() != 99) {
                    currentMenu.addItem(-1, "Yahoo! chat", (byte) 1, null, -1);
                    chatType = 6;
                  }
                  if (aimChatEnabled && selectedItem.getAimName() != null && selectedItem.getAimPresence() != 99) {
                    currentMenu.addItem(-1, "AIM chat", (byte) 1, null, -1);
                    chatType = 5;
                  }
                  if (currentMenu.getItemCount() > 1) {
                    setCommandState(25);
                  } else {
                    rosterView.openChat(selectedItem, chatType, 1);
                  }
                  repaint();
                  break;
                }
                // Mail is typed into a text box with `inputMode` 8; its Continue sends it to
                // `selectedItem`.
                if (label.compareTo("Send Mail") == 0) {
                  selectedItem = contactList.getEntry(contactList.getSelectedIndex());
                  inputMode = 8;
                  showInput("Write Message:", null, 320, 0);
                  commandState = 0;
                  break;
                }
                if (label.compareTo("View Profile") == 0) {
                  String username = contactList.getEntry(contactList.getSelectedIndex()).getUsername();
                  if (username != null) {
                    showProgress("View Profile", getCommandState(), "Retrieving Info...");
                    connection.requestInfoPage((byte) 2, username);
                    break;
                  }
                  return;
                }
                if (label.compareTo("View Details") == 0) {
                  selectedItem = contactList.getEntry(contactList.getSelectedIndex());
                  activePanel = new FormPanel("Contact Details", 9, null);
                  // Only type-0 items are filled, by matching their labels against the selected
                  // contact's fields.
                  for (int index = 0; index < activePanel.getItemCount(); index++) {
                    if (activePanel.getItemType(index) == 0) {
                      if (activePanel.getLabel(index).compareTo("Display Name") == 0) {
                        activePanel.setValue(index, selectedItem.getDisplayName());
                      } else if (activePanel.getLabel(index).compareTo("mig33 Username") == 0
                          && selectedItem.getUsername() != null) {
                        activePanel.setValue(index, selectedItem.getUsername());
                      } else if (activePanel.getLabel(index).compareTo("Mobile Number") == 0) {
                        activePanel.setValue(index, selectedItem.getMobileNumber());
                      } else if (activePanel.getLabel(index).compareTo("MSN Username") == 0) {
                        activePanel.setValue(index, selectedItem.getMsnName());
                      } else if (activePanel.getLabel(index).compareTo("Yahoo! ID") == 0) {
                        activePanel.setValue(index, selectedItem.getYahooName());
                      } else if (activePanel.getLabel(index).compareTo("AIM Username") == 0) {
                        activePanel.setValue(index, selectedItem.getAimName());
                      }
                    }
                  }
                  screenId = 9;
                  setCommandState(0);
                  repaint();
                  break;
                }
                if (label.compareTo("Sign In") == 0) {
                  showProgress("Connect", getCommandState(),
                      new StringBuffer("Connecting to ").append(getServiceName()).toString());
                  // The three services map to 2, 4 and 3 in the IM request, and sign-out uses the
                  // -1 and false arguments.
                  connection.sendImRequest((short) 206, serviceType == 85 ? 2 : serviceType == 86 ? 4 : 3, 1,
                      showOfflineContacts);
                  break;
                }
                if (label.compareTo("Sign Out") == 0) {
                  showProgress("Disconnect", getCommandState(),
                      new StringBuffer("Disconnecting from ").append(getServiceName()).toString());
                  connection.sendImRequest((short) 302, serviceType == 85 ? 2 : serviceType == 86 ? 4 : 3, -1, false);
                  break;
                }
                if (label.compareTo("Add/Edit IM") == 0) {
                  loginStage = 2;
                  // Without cached details the server is asked first. The form is built with the
                  // same credentials once they are cached.
                  if (imDetailsPacket == null) {
                    showProgress("IM Details", getCommandState(), "Retrieving Info...");
                    connection.sendAction((short) 905);
                    break;
                  }
                  if (serviceType == 85) {
                    activePanel = new FormPanel("MSN Setup", 22, "MSN");
                    activePanel.setCredentials(
                        imDetailsPacket.getString((short) 15) != null ? imDetailsPacket.getString((short) 15) : "",
                        imDetailsPacket.getString((short) 16) != null ? imDetailsPacket.getString((short) 16) : "");
                  } else if (serviceType == 86) {
                    activePanel = new FormPanel("Yahoo! Setup", 22, "Yahoo!");
                    activePanel.setCredentials(
                        imDetailsPacket.getString((short) 18) != null ? imDetailsPacket.getString((short) 18) : "",
                        imDetailsPacket.getString((short) 19) != null ? imDetailsPacket.getString((short) 19) : "");
                  } else if (serviceType == 87) {
                    activePanel = new FormPanel("AIM Setup", 22, "AIM");
                    activePanel.setCredentials(
                        imDetailsPacket.getString((short) 21) != null ? imDetailsPacket.getString((short) 21) : "",
                        imDetailsPacket.getString((short) 22) != null ? imDetailsPacket.getString((short) 22) : "");
                  }
                  screenId = 22;
                  setCommandState(0);
                  repaint();
                  break;
                }
                if (label.compareTo("Open Chat Rooms") == 0) {
                  roomSearchQuery = null;
                  chatRooms.removeAllElements();
                  showProgress("Chat Rooms", 0, "Retrieving...");
                  // The recent-room list from `getRecentRooms` goes with the request.
                  connection.requestChatRooms(null, -1, getRecentRooms());
                  break;
                }
                if (label.compareTo("Open Mail") == 0) {
                  openPage(mailUrl, null, 48);
                  repaint();
                  break;
                }
                if (label.compareTo("Expand") == 0) {
                  synchronized (contactList) {
                    contactList.setCollapsed(false, contactList.getSelectedIndex());
                  }
                  setCommandState(0);
                  repaint();
                  break;
                }
                if (label.compareTo("Collapse") == 0) {
                  synchronized (contactList) {
                    contactList.setCollapsed(true, contactList.getSelectedIndex());
                    // Collapsing also rebuilds the list so hidden rows disappear at once;
                    // expanding does not.
                    contactList.rebuild(true);
                  }
                  setCommandState(0);
                  repaint();
                  break;
                }
                if (label.compareTo("Delete Contact") == 0) {
                  inputMode = 21;
                  selectedItem = contactList.getEntry(contactList.getSelectedIndex());
                  confirmDialog = new MenuScreen2(this, 22, "Delete Contact", getCommandState());
                  confirmDialog.setMessage(new StringBuffer("You are about to delete \"")
                      .append(selectedItem.getDisplayName())
                      .append("\" from your contact list.")
                      .append(selectedItem.getMsnName() == null && selectedItem.getYahooName() == null
                          && selectedItem.getAimName() == null ? ""
                          : "This will also delete this contact from your desktop IM.").toString());
                  setCommandState(22);
                  repaint();
                  break;
                }
                if (label.compareTo("Delete Group") == 0) {
                  groupItem = contactList.getEntry(contactList.getSelectedIndex());
                  // A group can be deleted only when empty and when at least one other group
                  // remains; both refusals show a warning returning to the group menu.
                  if (groupItem.getContactCount() == 0) {
                    if (contactList.getGroups().size() > 1) {
                      inputMode = 22;
                      confirmDialog = new MenuScreen2(this, 22, "Delete Group", getCommandState());
                      confirmDialog.setMessage(new StringBuffer("You are about to delete the group \"")
                          .append(groupItem.getGroupName()).append("\" from your contact list.").toString());
                      setCommandState(22);
                    } else {
                      showDialog("You must have at least one group.", inputMode, "Warning", 2, screenId, 21);
                    }
                  } else {
                    showDialog("Group must be empty and must not contain hidden contacts.", inputMode, "Warning", 2,
                        screenId, 21);
                  }
                  repaint();
                  break;
                }
                if (label.compareTo("Exit") == 0) {
                  showProgress("Logout", 0, "Logging Out...");
                  connection.sendAction((short) 300);
                  break;
                }
                if (label.compareTo("About mig33") == 0) {
                  screenId = 1;
                  setCommandState(0);
                  repaint();
                  break;
                }
                if (label.compareTo("Make Call") == 0) {
                  // With an activated account, the call form is pre-filled: a type-1 contact's
                  // mobile number as destination, and the stored origin number as origin.
                  if (accountActivated) {
                    int numberFilled = 0;
                    screenId = 17;
                    setCommandState(0);
                    activePanel = new FormPanel("Make Call", 17, null);
                    ChatEntry2 entry = contactList.getEntry(contactList.getSelectedIndex());
                    for (int index = 0; index < activePanel.getItemCount(); index++) {
                      if (activePanel.getItemType(index) == 0) {
                        if (activePanel.getLabel(index) != null
                            && activePanel.getLabel(index).equals("Destination Number")) {
                          if (entry.getType() == 1 && entry.getMobileNumber() != null) {
                            activePanel.setValue(index, entry.getMobileNumber());
                            numberFilled = 1;
                          }
                        } else if (activePanel.getLabel(index) != null
                            && activePanel.getLabel(index).equals("Origin Number")) {
                          activePanel.setValue(index, originNumber);
                          // The selection jumps only when the destination was also pre-filled. The
                          // scan relies on a type-5 item following the Origin Number field, since
                          // it has no other stop.
                          if (numberFilled != 0) {
                            // move the selection to the next button
                            for (; activePanel.getItemType(index) != 5; index++) {}
                            activePanel.setSelectedIndex(index);
                          }
                        }
                      }
                    }
                  } else {
                    // `canContinue` marks this activation notice as coming from a menu, so Remind
                    // me later on the activation screen returns to the roster.
                    canContinue = true;
                    confirmDialog = new MenuScreen2(this, 22, "Info", getCommandState());
                    confirmDialog.setMessage("You need to activate your account first.");
                    setCommandState(22);
                    inputMode = 23;
                  }
                  repaint();
                  break;
                }
                if (label.compareTo("Add Contact") == 0) {
                  screenId = 3;
                  setCommandState(0);
                  repaint();
                  break;
                }
                if (label.compareTo("Invite Friend") == 0) {
                  screenId = 23;
                  setCommandState(0);
                  repaint();
                  break;
                }
                if (label.compareTo("My Scrapbook") == 0) {
                  if (scrapbookUrl == null) {
                    showProgress("My Scrapbook", getCommandState(), "Retrieving Info...");
                    connection.requestInfoPage((byte) 1, null);
                    break;
                  }
                  openPage(scrapbookUrl, null, 48);
                  repaint();
                  break;
                }
                if (label.compareTo("mig33 Community") == 0) {
                  if (communityUrl == null) {
                    showProgress("mig33 Community", getCommandState(), "Retrieving Info...");
                    connection.requestInfoPage((byte) 5, null);
                    break;
                  }
                  openPage(communityUrl, null, 48);
                  repaint();
                  break;
                }
                // Add Group and Rename Group skip this block and share the text-box code after it.
                if (label.compareTo("Add Group") != 0 && label.compareTo("Rename Group") != 0) {
                  if (label.compareTo("Send SMS") == 0) {
                    if (accountActivated) {
                      inputMode = 1;
                      selectedItem = null;
                      groupItem = null;
                      // A phone number is pre-filled on the next step only when the selected entry
                      // is a contact (type 1).
                      if (contactList.getEntry(contactList.getSelectedIndex()).getType() == 1) {
                        selectedItem = contactList.getEntry(contactList.getSelectedIndex());
                      }
                      setCommandState(0);
                      showInput("SMS Message:", "", 160, 0);
                      break;
                    }
                    canContinue = true;
                    inputMode = 23;
                    confirmDialog = new MenuScreen2(this, 22, "Info", getCommandState());
                    confirmDialog.setMessage("You need to activate your account first.");
                    setCommandState(22);
                    repaint();
                    break;
                  }
                  if (label.compareTo("Settings") == 0) {
                    setCommandState(3);
                    settingsMenu.resetSelection();
                    // Item 3 shows the connection mode actually in use; it is refreshed on every
                    // opening.
                    settingsMenu.setItem(3, -1, "Current Conn.", (byte) 2,
                        Main.connectionMode == Main.httpMode ? "HTTP" : "TCP", -1);
                    repaint();
                    break;
                  }
                  if (label.compareTo("Move to Group") == 0) {
                    selectedItem = contactList.getEntry(contactList.getSelectedIndex());
                    buildGroupMenu("Add to Group", getCommandState());
                    setCommandState(8);
                    repaint();
                    break;
                  }
                  if (label.compareTo("Set Presence") == 0) {
                    currentMenu = new MenuScreen2(this, 9, "Presence", 0);
                    currentMenu.addItem(10, "Online", (byte) 1, null, -1);
                    currentMenu.addItem(11, "Away", (byte) 1, null, -1);
                    currentMenu.addItem(12, "Busy", (byte) 1, null, -1);
                    currentMenu.addItem(14, "Appear Offline", (byte) 1, null, -1);
                    setCommandState(9);
                    repaint();
                    break;
                  }
                  if (label.compareTo("Other IM") == 0) {
                    currentMenu = new MenuScreen2(this, 27, "IMs", 0);
                    currentMenu.addItem(-1, "MSN", (byte) 1, null, -1);
                    currentMenu.addItem(-1, "Yahoo!", (byte) 1, null, -1);
                    currentMenu.addItem(-1, "AIM", (byte) 1, null, -1);
                    setCommandState(27);
                    repaint();
                    break;
                  }
                  if (label.compareTo("Save Password") == 0) {
                    // Reading before writing also guarantees that record 1 exists for
                    // `writeSetting` to overwrite. The label is refreshed from a second read.
                    writeSetting(1, readSetting(1) == 1 ? 0 : 1);
                    settingsMenu.setItem(0, -1, "Save Password", (byte) 1, readSetting(1) == 1 ? "ON" : "OFF", -1);
                    setCommandState(3);
                    repaint();
                    break;
                  }
                  if (label.compareTo("Sound") == 0) {
                    writeSetting(2, readSetting(2) == 1 ? 0 : 1);
                    settingsMenu.setItem(1, -1, "Sound", (byte) 1, readSetting(2) == 1 ? "ON" : "OFF", -1);
                    setCommandState(3);
                    repaint();
                    break;
                  }
                  if (label.compareTo("My Account") == 0) {
                    if (accountUrl == null) {
                      showProgress("My Account", getCommandState(), "Retrieving Info...");
                      connection.requestInfoPage((byte) 4, null);
                      break;
                    }
                    openPage(accountUrl, null, 48);
                    repaint();
                    break;
                  }
                  if (label.compareTo("My Profile") == 0) {
                    if (profileUrl == null) {
                      showProgress("My Profile", getCommandState(), "Retrieving Info...");
                      connection.requestInfoPage((byte) 3, null);
                      break;
                    }
                    openPage(profileUrl, null, 48);
                    repaint();
                    break;
                  }
                  if (label.compareTo("Remove IM") == 0) {
                    inputMode = 30;
                    confirmDialog = new MenuScreen2(this, 22, "Remove IM", 24);
                    confirmDialog.setMessage(new StringBuffer("Removing ").append(getServiceName())
                        .append(" IM will remove all ")
                        .append(getServiceName())
                        .append(" contacts as well as your login details for that messenger.")
                        .toString());
                    setCommandState(22);
                    repaint();
                    break;
                  }
                  if (label.compareTo("Blocked Users") == 0) {
                    showProgress("Blocked Users", getCommandState(), "Retrieving...");
                    connection.requestBlockedUsers();
                    break;
                  }
                  // Any other unhandled label does nothing.
                  if (label.compareTo("Camera Settings") != 0 && label.compareTo("Camera Retest") != 0) {
                    break;
                  }
                  if (label.compareTo("Camera Retest") == 0) {
                    writeSetting(9, 0);
                  }
                  cameraTestStep = 1;
                  // When calibration (setting 9) is not done, the test runs on the worker thread
                  // and shows a progress dialog it updates. Otherwise the stored results are shown
                  // directly.
                  if (readSetting(9) == 0) {
                    // the worker thread runs the camera test
                    cameraTestRunning = true;
                    currentMenu = new MenuScreen2(this, 40, "Camera Settings", 3);
                    currentMenu.setMessage(
                        new StringBuffer("Please wait.. ").append(cameraTestStep * 10).append("%").toString());
                    setCommandState(40);
                    // `notify` wakes `run` from its wait so the test starts at once.
                    synchronized (this) {
                      try {
                        notify();
                      } catch (Exception ex) {}
                      break;
                    }
                  }
                  showCameraSettings();
                  repaint();
                  break;
                }
                if (label.compareTo("Add Group") == 0) {
                  inputMode = 0;
                } else if (label.compareTo("Rename Group") == 0) {
                  inputMode = 10;
                  groupItem = contactList.getEntry(contactList.getSelectedIndex());
                }
                setCommandState(0);
                // The label decides both the prompt and whether Continue adds a group or renames
                // `groupItem`.
                showInput(label.equals("Add Group") ? "Group Name" : "New Group Name", "", 320, 0);
                break;
            }
          }
        } else {
          chatSession.activateLink();
          sendingInProgress = false;
          repaint();
        }
      } else if (command == writeCommand) {
        // Write opens a free-text box for the current chat. `inputMode` 7 makes Send post it to
        // that chat's room, contact or username.
        inputMode = 7;
        setCommandState(0);
        inputBox = new TextBox("", "", 320, 0);
        inputBox.addCommand(sendCommand);
        inputBox.addCommand(backCommand);
        inputBox.setCommandListener(this);
        inputBox.setTitle("Write Message:");
        display.setCurrent(inputBox);
        defaultCommand = sendCommand;
      } else if (command != continueCommand && command != sendCommand) {
        if (command == finishCommand) {
          // Finish completes the group choice. The selected group's id is used to add a contact by
          // mobile number (screen 3), to move `selectedItem` (roster), to add by username (screen
          // 4) or to accept the first request (screen 8).
          if (screenId == 3) {
            if (activePanel.getLabel(activePanel.getSelectedIndex()).equals("Mobile Number")) {
              showProgress("Add Contact", 8, "Processing...");
              connection.addContact(inputBox.getString(), draftText, null, null, null, null,
                  moveToGroupMenu.getValue(moveToGroupMenu.getSelectedIndex()), false);
            }
          } else if (screenId == 10) {
            showProgress("Move to Group", 8, "Processing...");
            connection.moveContact(selectedItem.getContactId(),
                moveToGroupMenu.getValue(moveToGroupMenu.getSelectedIndex()));
          } else if (screenId == 4) {
            showProgress("Add Contact", 0, "Processing...");
            connection.addContact(null, null, draftText, null, null, null,
                moveToGroupMenu.getValue(moveToGroupMenu.getSelectedIndex()), canContinue);
          } else if (screenId == 8) {
            String[] request = (String[]) contactRequests.firstElement();
            showProgress("Accept Contact", 0, "Processing...");
            connection.acceptContact(request[0], canContinue, shareMobile,
                moveToGroupMenu.getValue(moveToGroupMenu.getSelectedIndex()));
          }
        } else if (command == editCommand) {
          inputMode = 50;
          switch (screenId) {
            case 4:
            case 9:
            case 15:
            case 22:
            case 30:
              // Only text (type 0) and password (type 1) items open a text box; type 6 toggles its
              // check, and other types do nothing.
              if (activePanel.getItemType(activePanel.getSelectedIndex()) != 0
                  && activePanel.getItemType(activePanel.getSelectedIndex()) != 1) {
                if (activePanel.getItemType(activePanel.getSelectedIndex()) == 6) {
                  activePanel.setChecked(activePanel.getSelectedIndex(),
                      !activePanel.isChecked(activePanel.getSelectedIndex()));
                  repaint();
                }
                break;
              }
              if (screenId == 9) {
                inputMode = 11;
              } else if (screenId == 15) {
                inputMode = 9;
              } else if (screenId == 22) {
                inputMode = 25;
              }
              // Constraint 3 is PHONENUMBER for Mobile Number. 65536 is the PASSWORD flag, used
              // for Password except on the registration form (30), where it stays visible.
              showInput(activePanel.getLabel(activePanel.getSelectedIndex()),
                  activePanel.getValue(activePanel.getSelectedIndex()) != null
                      ? activePanel.getValue(activePanel.getSelectedIndex()) : "", 320,
                  activePanel.getLabel(activePanel.getSelectedIndex()).equals("Mobile Number") ? 3
                      : activePanel.getLabel(activePanel.getSelectedIndex()).equals("Password") && screenId != 30
                          ? 65536 : 0);
              break;
            case 8:
              infoPanel.setChecked(infoPanel.getSelectedIndex(), !infoPanel.isChecked(infoPanel.getSelectedIndex()));
              repaint();
              break;
            default:
              {
                // Other forms use `inputMode` 27 and no constraint, except the call, resend-code
                // and forgot-details numbers, which use PHONENUMBER, and the Port field, which
                // uses NUMERIC (2).
                inputMode = 27;
                int constraints = 0;
                if (screenId == 23) {
                  if (activePanel.getLabel(activePanel.getSelectedIndex()).equals("Mobile Number")) {
                    constraints = 3;
                  }
                } else if (screenId == 17) {
                  inputMode = 6;
                  constraints = 3;
                } else if (screenId == 40) {
                  inputMode = 15;
                  constraints = 3;
                } else if (screenId == 14) {
                  inputMode = 24;
                  constraints = 3;
                } else if (screenId == 13 && activePanel.getLabel(activePanel.getSelectedIndex()).equals("Port")) {
                  constraints = 2;
                }
                showInput(activePanel.getLabel(activePanel.getSelectedIndex()),
                    activePanel.getValue(activePanel.getSelectedIndex()) != null
                        ? activePanel.getValue(activePanel.getSelectedIndex()) : "", 320, constraints);
                break;
              }
          }
        } else if (command == exitCommand) {
          // Outside login, screen 42 and 49, Exit logs out through the server. On those screens it
          // quits the app directly.
          if (screenId != 15 && screenId != 42 && screenId != 49) {
            showProgress("Logout", 0, "Logging Out...");
            connection.sendAction((short) 300);
          } else {
            midlet.exitApp();
          }
        }
      } else if (commandState > 0) {
        // Continue on an open dialog acts on the `inputMode` stored when the dialog was opened.
        switch (inputMode) {
          case 12:
          case 16:
          case 44:
            setCommandState(0);
            if (inputMode == 12) {
              screenId = 15;
            }
            break;
          // Continue on the login announcement clears it and resumes login at step 3.
          case 14:
            announcementText = null;
            setCommandState(0);
            inputMode = 0;
            continueLogin(3);
            break;
          case 15:
            if (inputBox.getString() != null && inputBox.getString().length() > 0) {
              trimInput();
              showProgress("Resend Code", 0, "Requesting Authentication Code...");
              connection.sendRequest((short) 205, inputBox.getString());
            }
            return;
          case 18:
            // Continue on the activation notice resumes login at step 1 during login, or returns
            // to the roster when it was opened from a menu.
            if (!canContinue) {
              continueLogin(1);
              break;
            }
            canContinue = false;
            screenId = 10;
            setCommandState(0);
            break;
          case 19:
            setCommandState(3);
            break;
          case 20:
            continueLogin(1);
            break;
          case 21:
            showProgress("Delete Contact", 0, "Processing...");
            connection.sendRequest((short) 406, selectedItem.getContactId());
            return;
          case 22:
            showProgress("Delete Group", 0, "Processing...");
            connection.sendRequest((short) 409, groupItem.getGroupId());
            return;
          case 23:
            screenId = 41;
            setCommandState(0);
            break;
          case 29:
            showProgress("Make Call", 0, "Request Call Back...");
            connection.makeCall(draftText, callBackNumber, 0);
            break;
          case 30:
            // Removing an account blanks both credential fields of that service in the shared
            // details packet before sending it.
            loginStage = 3;
            if (imDetailsPacket == null) {
              imDetailsPacket = new Packet((short) 906);
            }
            if (serviceType == 85) {
              showProgress("Remove IM", getCommandState(), "Remove MSN...");
              imDetailsPacket.addField(new PacketField((short) 15, ""));
              imDetailsPacket.addField(new PacketField((short) 16, ""));
            } else if (serviceType == 86) {
              showProgress("Remove IM", getCommandState(), "Remove YAHOO...");
              imDetailsPacket.addField(new PacketField((short) 18, ""));
              imDetailsPacket.addField(new PacketField((short) 19, ""));
            } else if (serviceType == 87) {
              showProgress("Remove IM", getCommandState(), "Remove AIM...");
              imDetailsPacket.addField(new PacketField((short) 21, ""));
              imDetailsPacket.addField(new PacketField((short) 22, ""));
            }
            connection.updateImDetails();
            break;
          case 35:
            showProgress("Block User", 29, "Processing...");
            connection.setBlocked(rosterView.getWindow(rosterView.getCurrentIndex()).getUsername(), true);
            break;
          case 38:
            // The typed username is lowercased and opened as a one-to-one chat.
            if (inputBox.getString() != null && inputBox.getString().length() > 0) {
              ChatEntry2 entry = new ChatEntry2(inputBox.getString().toLowerCase(), 1, 1, 0);
              entry.setField(57, inputBox.getString().toLowerCase());
              rosterView.openChat(entry, 1, 1);
              display.setCurrent(this);
            }
            break;
          case 43:
            setCommandState(announcementDialog.getParentState());
            break;
          case 46:
            setCommandState(0);
            commandAction(continueCommand, this);
            break;
          default:
            break;
        }
        repaint();
      } else if (display.getCurrent() == inputBox) {
        // Continue in a text box completes the input named by `inputMode`. Entries that start a
        // server request return without leaving the text box, so the progress dialog brings the
        // canvas back.
        switch (inputMode) {
          case 0:
          case 8:
          case 10:
            if (inputBox.getString() != null && inputBox.getString().length() > 0) {
              if (inputMode == 0) {
                showProgress("Add Group", 0, "Processing...");
                connection.addGroup(inputBox.getString());
              } else if (inputMode == 10) {
                showProgress("Update", 0, "Processing...");
                connection.renameGroup(inputBox.getString(), groupItem.getGroupId());
              } else if (inputMode == 8) {
                showProgress("Send Mail", 0, "Processing...");
                connection.sendMessage((short) 9, selectedItem.getUsername(), selectedItem.getContactId(),
                    inputBox.getString(), null, (short) 1);
              }
            }
            return;
          case 1:
            // The SMS text is kept in `draftText` while a second box asks for the number,
            // pre-filled from the selected contact when it has one.
            draftText = inputBox.getString();
            inputMode = 2;
            showInput("Mobile Number",
                selectedItem != null && selectedItem.getMobileNumber() != null ? selectedItem.getMobileNumber() : "",
                320, 3);
            return;
          case 2:
            if (inputBox.getString() != null && inputBox.getString().length() > 0) {
              trimInput();
              showProgress("SMS", 0, "Sending SMS...");
              connection.sendMessage((short) 2, inputBox.getString(), -1, draftText, null, (short) 1);
            }
            return;
          case 4:
            // The mobile number is kept in `draftText` and the display name is asked next.
            if (inputBox.getString().length() > 0) {
              trimInput();
              draftText = inputBox.getString();
              inputMode = 5;
              showInput("Display Name", "", 320, 0);
            }
            return;
          case 5:
            // With more than one group the chooser opens and Finish sends the request. Otherwise
            // the contact is added to the single group directly.
            if (buildGroupMenu("Add to Group", getCommandState()) > 1) {
              setCommandState(8);
              break;
            }
            showProgress("Add Contact", 0, "Processing...");
            connection.addContact(inputBox.getString(), draftText, null, null, null, null,
                moveToGroupMenu.getValue(0), false);
            return;
          case 6:
          case 9:
          case 11:
          case 15:
          case 24:
          case 25:
          case 27:
            // Values typed into a field titled Username are lowercased; others have a trailing NUL
            // removed when entered as phone numbers.
            if (inputBox.getTitle().equals("Username")) {
              activePanel.setValue(activePanel.getSelectedIndex(), inputBox.getString().toLowerCase());
              break;
            }
            trimInput();
            activePanel.setValue(activePanel.getSelectedIndex(), inputBox.getString());
            break;
          case 7:
            {
              // The message is shown in the chat before sending. Room windows send to their room.
              // Contacts are addressed by the name that matches the window's protocol (1 username,
              // 4 MSN, 5 AIM, 6 Yahoo!), and windows with only a username use that.
              String text = inputBox.getString().trim();
              if (text.length() > 0) {
                synchronized (rosterView) {
                  ChatWindow window = rosterView.getWindow(rosterView.getCurrentIndex());
                  window.addMessage(0, ServerConnection3.credentials[0], text);
                  if (window.getRoomId() != null) {
                    connection.sendRoomMessage((short) window.getProtocol(), window.getRoomId(), text,
                        window.getType(), null, (short) 1);
                  } else if (window.getContactId() != -1) {
                    String recipient = null;
                    switch (window.getProtocol()) {
                      case 1:
                        recipient = window.getUsername();
                        break;
                      case 4:
                        recipient = window.getMsnName();
                        break;
                      case 5:
                        recipient = window.getAimName();
                        break;
                      case 6:
                        recipient = window.getYahooName();
                        break;
                      default:
                        break;
                    }
                    connection.sendMessage((short) window.getProtocol(), recipient, window.getContactId(), text, null,
                        (short) 1);
                  } else if (window.getUsername() != null) {
                    connection.sendMessage((short) window.getProtocol(), window.getUsername(), -1, text, null,
                        (short) 1);
                  }
                }
                screenId = 6;
                break;
              }
              return;
            }
          case 13:
            if (inputBox.getString() != null && inputBox.getString().length() > 0) {
              showProgress("Activate Account", 0, "Processing...");
              connection.sendRequest((short) 204, inputBox.getString());
            }
            break;
          case 31:
            if (inputBox.getString() != null && inputBox.getString().length() > 0) {
              // The selected label chooses which `addContact` argument receives the trimmed name:
              // AIM goes in the fourth position, MSN the fifth and Yahoo! the sixth.
              if (activePanel.getLabel(activePanel.getSelectedIndex()).equals("MSN")) {
                showProgress("Add Contact", 0, "Processing...");
                connection.addContact(null, null, null, null, inputBox.getString().trim(), null, -1, false);
              } else if (activePanel.getLabel(activePanel.getSelectedIndex()).equals("Yahoo!")) {
                showProgress("Add Contact", 0, "Processing...");
                connection.addContact(null, null, null, null, null, inputBox.getString().trim(), -1, false);
              } else if (activePanel.getLabel(activePanel.getSelectedIndex()).equals("AIM")) {
                showProgress("Add Contact", 0, "Processing...");
                connection.addContact(null, null, null, inputBox.getString().trim(), null, null, -1, false);
              }
            }
            return;
          case 47:
            if (inputBox.getString() != null && inputBox.getString().length() > 0) {
              chatSession.submitInput(inputBox.getString());
              break;
            }
            return;
          case 50:
            // Fields whose label is "mig33 Username" or "Recipient username" are stored in lower
            // case; others as typed.
            if (!activePanel.getLabel(activePanel.getSelectedIndex()).equals("mig33 Username")
                && !activePanel.getLabel(activePanel.getSelectedIndex()).equals("Recipient username")) {
              activePanel.setValue(activePanel.getSelectedIndex(), inputBox.getString());
              break;
            }
            activePanel.setValue(activePanel.getSelectedIndex(), inputBox.getString().toLowerCase());
            break;
          default:
            break;
        }
        display.setCurrent(this);
        repaint();
      } else {
        // Continue on a form with no text box open. A Help? item asks for the screen's help text,
        // and some labels jump to another screen or open a text box. Any other item collects the
        // form and sends the screen's request.
        switch (screenId) {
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
            // A fresh error dialog is prepared first, so the validation loop can fill its message
            // with `updateMessage`.
            errorDialog = new MenuScreen2(this, 21, "Error", 0);
            if (activePanel.getLabel(activePanel.getSelectedIndex()).compareTo("Help?") == 0) {
              if (screenId == 17) {
                showProgress("Make Call", 0, "Retrieving help...");
                connection.requestHelp(4);
              } else if (screenId == 30) {
                showProgress("Registration", 0, "Retrieving help...");
                connection.requestHelp(5);
              } else if (screenId == 11) {
                showProgress("Create Room", 0, "Retrieving help...");
                connection.requestHelp(2);
              } else if (screenId == 34) {
                showProgress("Search Room", 0, "Retrieving help...");
                connection.requestHelp(1);
              }
            } else if (activePanel.getLabel(activePanel.getSelectedIndex()).equals("mig33")) {
              // The item labelled with the app's name leads to screen 4, the username-based Add
              // Contact form.
              screenId = 4;
            } else {
              // A Mobile Number button (type 5) asks for the number in a text box instead of
              // submitting the form.
              if (activePanel.getLabel(activePanel.getSelectedIndex()).equals("Mobile Number")
                  && activePanel.getItemType(activePanel.getSelectedIndex()) == 5) {
                inputMode = 4;
                showInput("Mobile Number", "", 320, 3);
                return;
              }
              if (activePanel.getLabel(activePanel.getSelectedIndex()).equals("MSN")) {
                inputMode = 31;
                showInput("MSN Username", "", 320, 0);
                return;
              }
              if (activePanel.getLabel(activePanel.getSelectedIndex()).equals("AIM")) {
                inputMode = 31;
                showInput("AIM Username", "", 320, 0);
                return;
              }
              if (activePanel.getLabel(activePanel.getSelectedIndex()).equals("Yahoo!") && screenId == 3) {
                inputMode = 31;
                showInput("Yahoo! ID", "", 320, 0);
                return;
              }
              if (activePanel.getLabel(activePanel.getSelectedIndex()).equals("Connection Type")) {
                connectionTypeChosen = true;
                screenId = 42;
                repaint();
                return;
              }
              if (activePanel.getLabel(activePanel.getSelectedIndex()).equals("Enter Code")) {
                inputMode = 13;
                showInput("Enter Code", "", 320, 2);
                return;
              }
              if (activePanel.getLabel(activePanel.getSelectedIndex()).equals("Resend Code")) {
                screenId = 40;
              } else if (activePanel.getLabel(activePanel.getSelectedIndex()).equals("Remind me later")) {
                if (!canContinue) {
                  continueLogin(2);
                } else {
                  canContinue = false;
                  screenId = 10;
                }
              } else if (activePanel.getLabel(activePanel.getSelectedIndex()).equals("Forgot Details")) {
                screenId = 14;
              } else if (!activePanel.getLabel(activePanel.getSelectedIndex()).equals("Register")) {
                // collect and validate the form fields
                int valid = 1;
                boolean shareNumber = false;
                String username = null;
                String password = null;
                String mobileNumber = null;
                String toNumber = null;
                String fromNumber = null;
                String roomName = null;
                String migUsername = null;
                String displayName = null;
                String msnUsername = null;
                String aimUsername = null;
                String yahooId = null;
                String server = null;
                String port = null;
                for (int index = 0; index < activePanel.getItemCount(); index++) {
                  String fieldLabel = activePanel.getLabel(index);
                  String value = activePanel.getValue(index);
                  int hasValue = value != null && value.length() > 0 ? 1 : 0;
                  if (activePanel.getItemType(index) == 0) {
                    // Username fields are required. On the login form the value also becomes
                    // `migUsername`, which the login request uses.
                    if (!fieldLabel.equals("Username") && !fieldLabel.equals("Recipient username")) {
                      if (!fieldLabel.equals("Display Name") && !fieldLabel.equals("Your name")) {
                        if (fieldLabel.equals("mig33 Username")) {
                          // The username-add field is required except on the contact-details form
                          // (9), where it may be left empty.
                          if (hasValue != 0) {
                            migUsername = value;
                          } else if (screenId != 9) {
                            valid = 0;
                            errorDialog.updateMessage(new StringBuffer(String.valueOf(fieldLabel))
                                .append(" is required.").toString());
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
                            errorDialog.updateMessage(new StringBuffer(String.valueOf(fieldLabel))
                                .append(" is required.").toString());
                            break;
                          }
                          password = value;
                        } else if (fieldLabel.equals("Mobile Number")) {
                          if (hasValue != 0) {
                            mobileNumber = value;
                          } else if (screenId != 9) {
                            valid = 0;
                            errorDialog.updateMessage(new StringBuffer(String.valueOf(fieldLabel))
                                .append(" is required.").toString());
                            break;
                          }
                        } else if (fieldLabel.equals("Destination Number")) {
                          if (hasValue == 0) {
                            valid = 0;
                            errorDialog.updateMessage(new StringBuffer(String.valueOf(fieldLabel))
                                .append(" is required.").toString());
                            break;
                          }
                          toNumber = value;
                        } else if (fieldLabel.equals("Origin Number")) {
                          if (hasValue == 0) {
                            valid = 0;
                            errorDialog.updateMessage(new StringBuffer(String.valueOf(fieldLabel))
                                .append(" is required.").toString());
                            break;
                          }
                          fromNumber = value;
                        } else if (!fieldLabel.equals("Room Name") && !fieldLabel.equals("New room name")) {
                          if (fieldLabel.equals("Server")) {
                            if (hasValue == 0) {
                              valid = 0;
                              errorDialog.updateMessage(new StringBuffer(String.valueOf(fieldLabel))
                                  .append(" is required.").toString());
                              break;
                            }
                            server = value;
                          } else if (fieldLabel.equals("Port")) {
                            if (hasValue == 0) {
                              valid = 0;
                              errorDialog.updateMessage(new StringBuffer(String.valueOf(fieldLabel))
                                  .append(" is required.").toString());
                              break;
                            }
                            port = value;
                          }
                        } else {
                          if (hasValue == 0) {
                            valid = 0;
                            errorDialog.updateMessage(new StringBuffer(String.valueOf(fieldLabel))
                                .append(" is required.").toString());
                            break;
                          }
                          roomName = value;
                        }
                      } else {
                        if (hasValue == 0) {
                          valid = 0;
                          errorDialog.updateMessage(new StringBuffer(String.valueOf(fieldLabel)).append(" is required.")
                              .toString());
                          break;
                        }
                        displayName = value;
                      }
                    } else {
                      if (hasValue == 0) {
                        valid = 0;
                        errorDialog.updateMessage(new StringBuffer(String.valueOf(fieldLabel)).append(" is required.")
                            .toString());
                        break;
                      }
                      username = activePanel.getValue(index);
                      if (screenId == 15) {
                        migUsername = value;
                      }
                    }
                  } else if (activePanel.getItemType(index) == 1) {
                    if (fieldLabel.equals("Password")) {
                      if (hasValue == 0) {
                        valid = 0;
                        errorDialog.updateMessage(new StringBuffer(String.valueOf(fieldLabel)).append(" is required.")
                            .toString());
                        break;
                      }
                      password = value;
                      if (screenId == 15) {
                        password = value.toString();
                      }
                    }
                  } else if (activePanel.getItemType(index) == 6) {
                    // A TC check must be ticked, Share Mobile is only read, and Save Password is
                    // stored at once. Any other check stores the service auto-login setting (4, 5
                    // or 7) or, for remaining labels, setting 6, which also updates
                    // `showOfflineContacts`.
                    if (activePanel.getValue(index).equals("TC")) {
                      if (!activePanel.isChecked(index)) {
                        valid = 0;
                        errorDialog.updateMessage("You must agree to the terms and conditions.");
                        break;
                      }
                    } else if (activePanel.getValue(index).equals("Share Mobile")) {
                      shareNumber = activePanel.isChecked(index);
                    } else if (activePanel.getValue(index).equals("Save Password")) {
                      writeSetting(1, activePanel.isChecked(index) ? 1 : 0);
                      settingsMenu.setItem(0, -1, "Save Password", (byte) 1, readSetting(1) == 1 ? "ON" : "OFF", -1);
                    } else {
                      int settingKey;
                      if (activePanel.getLabel(index).equals("MSN")) {
                        settingKey = 4;
                      } else if (activePanel.getLabel(index).equals("Yahoo!")) {
                        settingKey = 5;
                      } else if (activePanel.getLabel(index).equals("AIM")) {
                        settingKey = 7;
                      } else {
                        settingKey = 6;
                      }
                      writeSetting(settingKey, activePanel.isChecked(index) ? 1 : 0);
                      if (activePanel.getLabel(index).equals("Show offline contacts")) {
                        showOfflineContacts = activePanel.isChecked(index);
                      }
                    }
                  }
                }
                if (valid != 0) {
                  switch (screenId) {
                    case 4:
                      draftText = migUsername;
                      canContinue = shareNumber;
                      // `draftText` and `canContinue` carry the username and share choice into the
                      // Finish step when the group chooser is shown.
                      if (buildGroupMenu("Add to Group", getCommandState()) > 1) {
                        setCommandState(8);
                        repaint();
                        break;
                      }
                      showProgress("Add Contact", 0, "Processing...");
                      connection.addContact(null, null, migUsername, null, null, null, moveToGroupMenu.getValue(0),
                          shareNumber);
                      break;
                    case 9:
                      showProgress("Update Details", 0, "Processing...");
                      connection.updateContact(displayName, mobileNumber, migUsername, msnUsername, yahooId,
                          aimUsername, selectedItem.getContactId(), selectedItem.getGroupId());
                      break;
                    case 11:
                      showProgress("Create Room", 0, "Processing...");
                      connection.sendRequest((short) 705, roomName);
                      break;
                    case 13:
                      // The manual server and port are only placed in the connection config and
                      // tested with a ping; `writeServerSetting` is not called from here.
                      Main.connectionMode = Main.tcpMode;
                      ConnectionConfig.server = server;
                      ConnectionConfig.port = port;
                      showProgress("Ping", 0, "Testing Connection...");
                      connection.sendAction((short) 2);
                      break;
                    case 14:
                      showProgress("Forgot Details", 0, "Requesting Info...");
                      connection.forgotDetails(mobileNumber);
                      break;
                    case 15:
                      showProgress("Login", 0, "Connecting...");
                      connection.login(migUsername, password);
                      break;
                    case 17:
                      showProgress("Make Call", 0, "Retrieving Info...");
                      connection.makeCall(fromNumber, toNumber, 1);
                      break;
                    case 22:
                      // Setup adds the username, password and a zero byte field for the chosen
                      // service to the shared details packet, then sends it.
                      if (imDetailsPacket == null) {
                        imDetailsPacket = new Packet((short) 906);
                      }
                      if (serviceType == 85) {
                        showProgress("MSN Setup", getCommandState(), "Processing...");
                        imDetailsPacket.addField(new PacketField((short) 15, username));
                        imDetailsPacket.addField(new PacketField((short) 16, password));
                        imDetailsPacket.addField(new PacketField((short) 17, (byte) 0));
                      } else if (serviceType == 86) {
                        showProgress("Yahoo! Setup", getCommandState(), "Processing...");
                        imDetailsPacket.addField(new PacketField((short) 18, username));
                        imDetailsPacket.addField(new PacketField((short) 19, password));
                        imDetailsPacket.addField(new PacketField((short) 20, (byte) 0));
                      } else if (serviceType == 87) {
                        showProgress("AIM Setup", getCommandState(), "Processing...");
                        imDetailsPacket.addField(new PacketField((short) 21, username));
                        imDetailsPacket.addField(new PacketField((short) 22, password));
                        imDetailsPacket.addField(new PacketField((short) 23, (byte) 0));
                      }
                      connection.updateImDetails();
                      break;
                    case 23:
                      showProgress("Invite Friend", 0, "Processing...");
                      connection.inviteFriend(mobileNumber, displayName);
                      break;
                    case 30:
                      showProgress("Registration", 0, "Registering User...");
                      connection.register(username, password, mobileNumber);
                      break;
                    case 34:
                      // Clearing `currentMenu` and keeping `roomSearchQuery` lets the paging items
                      // repeat this search.
                      currentMenu = null;
                      roomSearchQuery = roomName;
                      showProgress("Search Room", 0, "Retrieving Info...");
                      connection.requestChatRooms(roomName, -1, null);
                      break;
                    case 40:
                      showProgress("Resend Code", 0, "Processing...");
                      connection.sendRequest((short) 205, mobileNumber);
                      break;
                    default:
                      break;
                  }
                } else {
                  // Failed validation shows the prepared error dialog with parent 0, so Back
                  // returns to the same form.
                  setCommandState(21);
                }
              } else {
                screenId = 30;
              }
            }
            repaint();
            break;
          case 8:
            // Allow reads the two checks: Add to Contact List sets `canContinue` and Share Mobile
            // sets `shareMobile`. With several groups the chooser opens, and Finish uses the same
            // flags to accept.
            if (infoPanel.getLabel(infoPanel.getSelectedIndex()).equals("Allow")) {
              canContinue = true;
              shareMobile = true;
              for (int index = 0; index < infoPanel.getItemCount(); index++) {
                if (infoPanel.getItemType(index) == 6) {
                  if (infoPanel.getValue(index).equals("Add to Contact List")) {
                    if (!infoPanel.isChecked(index)) {
                      canContinue = false;
                    }
                  } else if (infoPanel.getValue(index).equals("Share Mobile") && !infoPanel.isChecked(index)) {
                    shareMobile = false;
                  }
                }
              }
              if (buildGroupMenu("Add to Group", getCommandState()) > 1) {
                setCommandState(8);
                display.setCurrent(this);
                repaint();
                break;
              }
              showProgress("Accept Contact", 0, "Processing...");
              synchronized (contactRequests) {
                String[] request = (String[]) contactRequests.firstElement();
                connection.acceptContact(request[0], canContinue, shareMobile, moveToGroupMenu.getValue(0));
                break;
              }
            }
            // Reject and View User act on the first queued request, the same one the form shows.
            if (infoPanel.getLabel(infoPanel.getSelectedIndex()).equals("Reject")) {
              showProgress("Contact Request", 0, "Processing...");
              synchronized (contactRequests) {
                String[] request = (String[]) contactRequests.firstElement();
                connection.sendRequest((short) 414, request[0]);
                break;
              }
            }
            if (infoPanel.getLabel(infoPanel.getSelectedIndex()).equals("View User")) {
              synchronized (contactRequests) {
                openPage(((String[]) contactRequests.firstElement())[1], null, 48);
              }
              repaint();
            }
            break;
          case 42:
            // Manual opens the server form (13). HTTP is stored as setting 10; TCP is chosen
            // without writing the setting. Both then test the connection.
            if (activePanel.getLabel(activePanel.getSelectedIndex()).equals("Manual")) {
              screenId = 13;
              repaint();
              return;
            }
            if (activePanel.getLabel(activePanel.getSelectedIndex()).equals("HTTP")) {
              Main.connectionMode = Main.httpMode;
              writeSetting(10, Main.connectionMode);
            } else {
              Main.connectionMode = Main.tcpMode;
            }
            showProgress("Connection", 0, "Connecting...");
            connection.sendAction((short) 2);
            break;
          case 43:
            if (activePanel.getLabel(activePanel.getSelectedIndex()).equals("Login")) {
              screenId = 15;
            } else if (activePanel.getLabel(activePanel.getSelectedIndex()).equals("Registration")) {
              screenId = 30;
            }
            repaint();
            break;
          case 44:
          case 46:
          case 48:
            {
              // The page's selected action is a `String` array. Action "2" sends its link (element
              // 1) to the current chat as message type 5. Actions "0" and "1" open element 1 as a
              // page with element 2 as parameters. Any other action starts a photo upload.
              String[] action = chatSession.getSelectedAction();
              if (action != null) {
                if (action[0].equals("2")) {
                  synchronized (rosterView) {
                    ChatWindow window = rosterView.getWindow(rosterView.getCurrentIndex());
                    window.addMessage(0, ServerConnection3.credentials[0], "Sending Photo in progress...");
                    if (window.getContactId() != -1) {
                      String recipient = null;
                      switch (window.getProtocol()) {
                        case 1:
                          recipient = window.getUsername();
                          break;
                        case 4:
                          recipient = window.getMsnName();
                          break;
                        case 5:
                          recipient = window.getAimName();
                          break;
                        case 6:
                          recipient = window.getYahooName();
                          break;
                        default:
                          break;
                      }
                      connection.sendMessage((short) window.getProtocol(), recipient, window.getContactId(), action[1],
                          null, (short) 5);
                    } else if (window.getRoomId() != null) {
                      connection.sendRoomMessage((short) window.getProtocol(), window.getRoomId(), action[1],
                          window.getType(), null, (short) 5);
                    }
                  }
                  screenId = 6;
                } else if (!action[0].equals("0") && !action[0].equals("1")) {
                  currentMenu = new MenuScreen2(this, 28, "Upload Photos", getCommandState());
                  inputMode = 26;
                  currentMenu.addItem(-1, "From Camera", Util.hasCamera() ? (byte) 1 : (byte) 2, null, -1);
                  currentMenu.addItem(-1, "From Storage", Util.hasFileAccess() ? (byte) 1 : (byte) 2, null, -1);
                  setCommandState(28);
                } else {
                  openPage(action[1], action[2], 48);
                }
              }
              repaint();
              break;
            }
          case 45:
          case 47:
            // In file-chooser state 0, Continue opens the selected entry rather than sending
            // anything.
            if (screenId == 47 && fileChooser.state == 0) {
              fileChooser.openSelected();
              break;
            }
            // `inputMode` -1 sends the captured or chosen image to the current chat as message
            // type 2 and returns to it. `inputMode` 26 uploads it for the page instead.
            if (inputMode == -1) {
              synchronized (rosterView) {
                ChatWindow window = rosterView.getWindow(rosterView.getCurrentIndex());
                window.addMessage(0, ServerConnection3.credentials[0], "Sending Photo in progress...");
                if (window.getContactId() != -1) {
                  String recipient = null;
                  switch (window.getProtocol()) {
                    case 1:
                      recipient = window.getUsername();
                      break;
                    case 4:
                      recipient = window.getMsnName();
                      break;
                    case 5:
                      recipient = window.getAimName();
                      break;
                    case 6:
                      recipient = window.getYahooName();
                      break;
                    default:
                      break;
                  }
                  connection.sendMessage((short) window.getProtocol(), recipient, window.getContactId(),
                      "Sending Photo in progress...",
                      screenId == 45 ? cameraCapture.imageData : fileChooser.imageData, (short) 2);
                } else if (window.getRoomId() != null) {
                  connection.sendRoomMessage((short) window.getProtocol(), window.getRoomId(), null, window.getType(),
                      screenId == 45 ? cameraCapture.imageData : fileChooser.imageData, (short) 2);
                }
              }
              screenId = 6;
            } else if (inputMode == 26) {
              short uploadType = 1;
              // The upload type comes from the page's selected action, with 3 mapped to 1. With no
              // page it stays 1; with a page but nothing selected nothing is uploaded.
              if (chatSession != null) {
                String[] action = chatSession.getSelectedAction();
                if (action == null) {
                  return;
                }
                uploadType = Short.parseShort(action[0]);
                if (uploadType == 3) {
                  uploadType = 1;
                }
              }
              showProgress("Upload Photos", 0, "Processing...");
              connection.uploadPhoto((short) 1, screenId == 45 ? cameraCapture.imageData : fileChooser.imageData,
                  uploadType);
              screenId = 48;
              inputMode = -1;
            }
            repaint();
            break;
          case 49:
            // Continue on the first-run screen opens the connection choice form (42).
            activePanel = new FormPanel("mig33", 42, null);
            screenId = 42;
            repaint();
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Every text box is created fresh with Continue and Back and this object as listener, and
   * becomes the current display. The select key then maps to Continue through `defaultCommand`.
   */
  public void showInput(String title, String text, int maxSize, int constraints) {
    inputBox = new TextBox(title, text, maxSize, constraints);
    inputBox.setCommandListener(this);
    inputBox.removeCommand(editCommand);
    inputBox.removeCommand(finishCommand);
    inputBox.removeCommand(sendCommand);
    inputBox.addCommand(continueCommand);
    inputBox.addCommand(backCommand);
    display.setCurrent(inputBox);
    defaultCommand = continueCommand;
  }

  /**
   * Raw key events go to `MultiME.globalKeyPressed` with this canvas.
   */
  public void keyPressed(int keyCode) {
    MultiME.globalKeyPressed(this, keyCode);
  }

  /**
   * Maps `commandState` to the overlay shown. The fixed menus and the four dialogs have their own
   * states; every other positive state shows `currentMenu`. State 0 has no overlay.
   */
  private MenuScreen2 getActiveMenu() {
    if (getCommandState() == 0) {
      return null;
    }
    if (getCommandState() == 3) {
      return settingsMenu;
    }
    if (getCommandState() == 1) {
      return mainMenu;
    }
    if (getCommandState() == 2) {
      return collapsedMenu;
    }
    if (getCommandState() == 8) {
      return moveToGroupMenu;
    }
    if (getCommandState() == 10) {
      return chatRoomMenu;
    }
    if (getCommandState() == 21) {
      return errorDialog;
    }
    if (getCommandState() == 20) {
      return announcementDialog;
    }
    if (getCommandState() == 22) {
      return confirmDialog;
    }
    if (getCommandState() == 23) {
      return infoDialog;
    }
    if (getCommandState() == 39) {
      return mailMenu;
    }
    return currentMenu;
  }

  /**
   * Draws a small black triangle pointing up with its tip at (x, y). Each of the four rows is one
   * pixel lower and two pixels wider, and the caller's colour is restored afterwards.
   */
  public static void drawUpArrow(Graphics graphics, int x, int y) {
    int color = graphics.getColor();
    graphics.setColor(0, 0, 0);
    for (int row = 0; row < 4; row++) {
      graphics.drawLine(x, y, x + 1 + 2 * row, y);
      x--;
      y++;
    }
    graphics.setColor(color);
  }

  /**
   * Same shape pointing down: it starts one pixel above `y` and widens upwards, so the tip sits
   * just above the given point.
   */
  public static void drawDownArrow(Graphics graphics, int x, int y) {
    int color = graphics.getColor();
    graphics.setColor(0, 0, 0);
    y--;
    for (int row = 0; row < 4; row++) {
      graphics.drawLine(x, y, x + 1 + 2 * row, y);
      x--;
      y--;
    }
    graphics.setColor(color);
  }

  public static void drawLeftArrow(Graphics graphics, int x, int y) {
    int color = graphics.getColor();
    graphics.setColor(0, 0, 0);
    for (int column = 0; column < 4; column++) {
      graphics.drawLine(x, y, x, y + 2 * column + 1);
      x++;
      y--;
    }
    graphics.setColor(color);
  }

  /**
   * Mirror of `drawLeftArrow`: it starts one pixel left of `x` and steps left, so the tip points
   * right.
   */
  public static void drawRightArrow(Graphics graphics, int x, int y) {
    int color = graphics.getColor();
    graphics.setColor(0, 0, 0);
    x--;
    for (int column = 0; column < 4; column++) {
      graphics.drawLine(x, y, x, y + 2 * column + 1);
      x--;
      y--;
    }
    graphics.setColor(color);
  }

  /**
   * Queued under the queue's lock. `paint` shows the prompt for the oldest packet on the next
   * roster repaint.
   */
  public void addPendingPacket(Packet packet) {
    synchronized (pendingPackets) {
      pendingPackets.addElement(packet);
    }
  }

  /**
   * Drops the oldest packet, the same one `getPendingPacket` returned. Called with the queue
   * empty, it throws.
   */
  public void removePendingPacket() {
    synchronized (pendingPackets) {
      pendingPackets.removeElementAt(0);
    }
  }

  /**
   * Returns the oldest packet without removing it, or null when none is queued.
   */
  public Packet getPendingPacket() {
    synchronized (pendingPackets) {
      if (pendingPackets.size() > 0) {
        return (Packet) pendingPackets.elementAt(0);
      }
      return null;
    }
  }

  /**
   * Worker loop. It waits out the splash (up to 10 seconds, or until `paint` notifies) and then
   * runs `init`. After that it runs one camera-test step per pass or blinks every 750 ms, and
   * otherwise sleeps up to 30 seconds until `startBlink` or the camera menu notifies it.
   */
  public void run() {
    while (true) {
      if (splashShowing) {
        synchronized (this) {
          try {
            wait(10000L);
          } catch (Exception ex) {}
        }
        init();
        splashShowing = false;
        repaint();
        continue;
      }
      if (cameraTestRunning) {
        // Steps 1 to 8 test one capture size each, and the message shows the next step times ten
        // (the first pass moves it to 20%). After step 8 the calibration flag (setting 9) is
        // stored and the results menu opens.
        if (cameraTestStep <= 8) {
          testCamera(cameraTestStep);
          cameraTestStep++;
          currentMenu.updateMessage(
              new StringBuffer("Please wait.. ").append(cameraTestStep * 10).append("%").toString());
        } else {
          cameraTestRunning = false;
          writeSetting(9, 1);
          showCameraSettings();
        }
        repaint();
        continue;
      }
      if (blinkEnabled) {
        blinkState = !blinkState;
        repaint(0, 0, screenWidth, panelTop);
        try {
          Thread.sleep(750L);
          continue;
        } catch (Exception ex) {
          continue;
        }
      }
      synchronized (this) {
        try {
          wait(30000L);
        } catch (Exception ex) {}
      }
    }
  }

  /**
   * Resets every static to the value the static initializer gives it, including a new image cache
   * and measuring graphics. It is needed after `staticSuperCleaningRoutine`, which clears them.
   */
  public static void staticClinitSuperClone() {
    MultiME.classLoaded("e");
    imageTotal = 0;
    imagesLoaded = 0;
    blinkEnabled = false;
    splashShowing = true;
    cameraTestRunning = false;
    statusCode = 1;
    cameraTestStep = 1;
    msnChatEnabled = false;
    yahooChatEnabled = false;
    aimChatEnabled = false;
    msnSaved = false;
    yahooSaved = false;
    aimSaved = false;
    showOfflineContacts = false;
    chatRoomPage = 1;
    deviceModel = null;
    smallCameraMode = 0;
    announcementText = null;
    announcementMode = 1;
    pendingNotice = null;
    pendingNoticeMode = 1;
    pendingMessage = null;
    lastMessage = null;
    pendingUpdate = false;
    sendingInProgress = false;
    browserCanContinue = false;
    loadState = 0;
    imageCache = new Hashtable();
    inputMode = 0;
    draftText = "";
    callBackNumber = "";
    canContinue = false;
    shareMobile = false;
    placeholder = "";
    connectionTypeChosen = false;
    scrapbookUrl = null;
    announcementUrl = null;
    accountUrl = null;
    communityUrl = null;
    profileUrl = null;
    sendPhotoUrl = null;
    mailUrl = null;
    spareIndex = 0;
    amountLabel = "Amount (AUD$)";
    measureGraphics = Image.createImage(1, 1).getGraphics();
  }

  /**
   * Key handling by game action: UP and DOWN move the overlay menu or the current screen's list,
   * LEFT and RIGHT switch roster tabs or page links, and FIRE runs the default command. Number
   * keys 1, 3, 7 and 9 jump or page in the roster, and 3 and 9 also page the web page.
   */
  public void __keyPressed(int keyCode) {
    switch (getGameAction(keyCode)) {
      case 1:
        if (commandState > 0) {
          getActiveMenu().moveUp();
          repaint();
          break;
        }
        switch (screenId) {
          case 1:
          case 12:
          case 18:
          case 35:
          case 36:
          case 49:
            infoPanel.scrollUp();
            repaint();
            break;
          case 6:
            if (rosterView.getWindow(rosterView.getCurrentIndex()).scrollUp()) {
              repaint(0, panelTop, screenWidth, screenHeight - panelTop);
            }
            break;
          case 10:
            contactList.moveUp();
            repaint(0, panelTop, screenWidth, screenHeight - panelTop);
            break;
          case 44:
          case 48:
            chatSession.scrollUp();
            repaint();
            break;
          case 47:
            fileChooser.moveUp();
            repaint();
            break;
          default:
            (screenId == 8 ? infoPanel : activePanel).moveUp();
            repaint();
            break;
        }
        break;
      case 2:
        // On the roster or a chat with no overlay, LEFT switches tabs; on page screens it moves to
        // the previous link.
        if (getCommandState() == 0 && (screenId == 10 || screenId == 6)) {
          rosterView.switchTab(1);
          repaint();
          break;
        }
        if (screenId != 48 && screenId != 44) {
          if (screenId == 47) {
            fileChooser.moveLeft();
            repaint();
          }
          break;
        }
        chatSession.previousLink();
        repaint();
        break;
      case 5:
        if (getCommandState() == 0 && (screenId == 10 || screenId == 6)) {
          rosterView.switchTab(2);
          repaint();
          break;
        }
        if (screenId != 48 && screenId != 44) {
          if (screenId == 47) {
            fileChooser.moveRight();
            repaint();
          }
          break;
        }
        chatSession.nextLink();
        repaint();
        break;
      case 6:
        if (getCommandState() > 0) {
          getActiveMenu().moveDown();
          repaint();
          break;
        }
        switch (screenId) {
          case 1:
          case 12:
          case 18:
          case 35:
          case 36:
          case 49:
            infoPanel.scrollDown();
            repaint();
            break;
          case 6:
            if (rosterView.getWindow(rosterView.getCurrentIndex()).scrollDown()) {
              repaint(0, panelTop, screenWidth, screenHeight - panelTop);
            }
            break;
          case 10:
            contactList.moveDown();
            repaint(0, panelTop, screenWidth, screenHeight - panelTop);
            break;
          case 44:
          case 48:
            chatSession.scrollDown();
            repaint();
            break;
          case 47:
            fileChooser.moveDown();
            repaint();
            break;
          default:
            (screenId == 8 ? infoPanel : activePanel).moveDown();
            repaint();
            break;
        }
        break;
      case 8:
        // FIRE on the roster selects the overlay for the entry type, then sends Menu and Select.
        // Menu resets the selection, so FIRE runs the first item: Chat or Send Mail for a contact,
        // Expand or Collapse for a group, Open Chat Rooms or Open Mail for the special entries.
        if (screenId == 10 && getCommandState() == 0) {
          ChatEntry2 entry = contactList.getEntry(contactList.getSelectedIndex());
          if (entry.getType() == 3) {
            setCommandState(10);
            chatRoomMenu.resetSelection();
          } else if (entry.getType() == 4) {
            setCommandState(39);
            mailMenu.resetSelection();
          } else if (entry.getType() == 1) {
            setCommandState(1);
            // Here only a contact that is online with presence 99 counts as unable to chat.
            int canChat = entry.isOnline() && entry.getPresence() == 99 ? 0 : 1;
            if (mailUrl != null) {
              if (canChat != 0) {
                mainMenu.setItem(0, -1, "Chat", (byte) 1, null, -1);
              } else if (entry.getUsername() != null) {
                mainMenu.setItem(0, -1, "Send Mail", (byte) 1, null, -1);
              } else {
                mainMenu.setItem(0, -1, "Chat", (byte) 2, null, -1);
              }
            } else {
              mainMenu.setItem(0, -1, "Chat", canChat != 0 ? (byte) 1 : (byte) 2, null, -1);
            }
            mainMenu.resetSelection();
          } else if (entry.getType() == 0) {
            setCommandState(2);
            collapsedMenu.resetSelection();
          }
          commandAction(menuCommand, this);
          commandAction(selectCommand, this);
          break;
        }
        // Outside page screens FIRE runs the default command, if any.
        if (screenId != 48 && screenId != 44 && screenId != 46) {
          if (defaultCommand != null) {
            commandAction(defaultCommand, this);
          }
          break;
        }
        if (sendingInProgress) {
          commandAction(selectCommand, this);
          break;
        }
        if (defaultCommand != null && getCommandState() != 0) {
          commandAction(defaultCommand, this);
          break;
        }
        // On a page with no overlay, FIRE opens the page menu and selects its first item. That
        // continues through the selected link when possible, and otherwise closes the page.
        commandAction(menuCommand, this);
        commandAction(selectCommand, this);
        break;
      default:
        // With no overlay, key codes 51, 57, 49 and 55 are the keys 3, 9, 1 and 7: page up, page
        // down, top and bottom of the roster. On page screens 3 and 9 scroll a page at a time.
        if (getCommandState() == 0) {
          if (screenId == 10) {
            if (keyCode == 51) {
              contactList.pageUp();
            } else if (keyCode == 57) {
              contactList.pageDown();
            } else if (keyCode == 49) {
              contactList.moveToTop();
            } else if (keyCode == 55) {
              contactList.moveToBottom();
            }
          } else if (screenId == 48 || screenId == 46 || screenId == 44) {
            if (keyCode == 57) {
              chatSession.pageDown();
            } else if (keyCode == 51) {
              chatSession.pageUp();
            }
          }
          repaint();
        }
        break;
    }
  }

  /**
   * Repeat and release events also go through the `MultiME` global handlers; this canvas's own
   * handlers for them do nothing.
   */
  public void keyRepeated(int keyCode) {
    MultiME.globalKeyRepeated(this, keyCode);
  }

  public void __keyRepeated(int k) {}

  public void keyReleased(int keyCode) {
    MultiME.globalKeyReleased(this, keyCode);
  }

  public void __keyReleased(int k) {}

  /**
   * Clears every static to zero, false or null. Afterwards `imageCache` and `measureGraphics` are
   * null, so `getIcon` and font measuring can't be used until `staticClinitSuperClone` restores
   * them.
   */
  public static void staticSuperCleaningRoutine() {
    screenWidth = 0;
    screenHeight = 0;
    panelTop = 0;
    panelHeight = 0;
    imageTotal = 0;
    imagesLoaded = 0;
    blinkEnabled = false;
    splashShowing = false;
    cameraTestRunning = false;
    statusCode = 0;
    cameraTestStep = 0;
    originNumber = null;
    accountActivated = false;
    msnChatEnabled = false;
    yahooChatEnabled = false;
    aimChatEnabled = false;
    msnSaved = false;
    yahooSaved = false;
    aimSaved = false;
    showOfflineContacts = false;
    chatRoomPage = 0;
    deviceModel = null;
    smallCameraMode = 0;
    announcementText = null;
    announcementMode = 0;
    pendingNotice = null;
    pendingNoticeMode = 0;
    pendingMessage = null;
    lastMessage = null;
    pendingUpdate = false;
    sendingInProgress = false;
    browserCanContinue = false;
    loadState = 0;
    imageCache = null;
    inputMode = 0;
    draftText = null;
    callBackNumber = null;
    canContinue = false;
    shareMobile = false;
    screenId = 0;
    placeholder = null;
    connectionTypeChosen = false;
    scrapbookUrl = null;
    announcementUrl = null;
    accountUrl = null;
    communityUrl = null;
    profileUrl = null;
    sendPhotoUrl = null;
    mailUrl = null;
    spareIndex = 0;
    amountLabel = null;
    measureGraphics = null;
    mediumFont = null;
    largeFont = null;
  }

}
