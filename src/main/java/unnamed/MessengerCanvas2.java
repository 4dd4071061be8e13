/*
 * Drives the messenger's whole user interface from one canvas: it owns the screens, the overlay
 * menus, the softkey commands, the settings kept in record stores, and a background thread. The
 * constructor starts uiThread on run(), which waits for the first paint to notify it (or for ten
 * seconds), calls buildMenus, and then clears loading. Each paint draws the screen chosen by
 * screenId, then the overlay menu chosen by menuState, then rebuilds the softkeys. commandAction
 * reads menuState, pendingAction and screenId to decide what a command means, updates them, and
 * calls ConnectionManager. Most shared state lives in static fields that other classes also set,
 * such as pendingMessage, the cached URLs and the linked-account flags.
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

import com.quavovia.Roshan.MessengerMidlet;
import multime.FakeDisplay;
import multime.MultiME;
import multime.misc.PublicKeys;

/**
 * Canvas subclass that is also the command listener for itself, for cameraForm and for every
 * TextBox it creates; it is also the Runnable that uiThread executes.
 */
public class MessengerCanvas2 extends Canvas implements CommandListener, Runnable, PublicKeys {
    static {
        // Registers the class with MultiME under the key "dt" when it is loaded;
        // staticClinitSuperClone makes the same call when it restores the static fields.
        MultiME.classLoaded("dt");
    }

    /**
     * Midlet that owns this canvas; it is used to get the display wrapper, passed to
     * ConnectionManager, and asked to exit from the Exit command.
     */
    private MessengerMidlet midlet;

    /**
     * Layout metrics shared by every painter. contentTop is the header height, fontHeight + 4, and
     * contentHeight is what remains below it. For example, a font height of 16 on a 320-pixel
     * screen gives contentTop 20 and contentHeight 300.
     */
    public static int screenWidth, screenHeight, contentTop, contentHeight;

    /**
     * Queue of incoming contact requests as String arrays, read only at the head under a lock on
     * the vector. Element 0 is the name shown on alert screen 8 and passed to acceptContact or
     * command 414. Element 1 is the URL that View User opens.
     */
    public Vector requestQueue = new Vector();
    
    /**
     * Contact list view and its model, both created in buildMenus and handed to ConnectionManager.
     * contactList.getActiveIndex() returning -1 means the list is showing; any other value means a
     * chat is open.
     */
    public ContactListView contactList = null;
    public ContactModel contactModel = null;
    /**
     * Created when the user picks From Camera and set back to null by Close on screen 45. paint
     * draws it only when its state is 1 or higher.
     */
    private CameraCapture cameraCapture = null;
    private ConnectionManager connection = null;
    /**
     * Loader for the browser-like screens 44, 46 and 48, replaced by openSession and by the
     * file-offer Ok command. Several Close, Back and Select paths set it to null, and a null value
     * means no web session is open.
     */
    private SessionLoader sessionLoader = null;
    /**
     * Created by From Storage for screen 47 and set to null when that screen is closed.
     */
    private FileBrowser fileBrowser = null;
    
    /**
     * Form shown while the camera preview runs. It carries Capture and Close, and is emptied with
     * deleteAll before each new CameraCapture.
     */
    public Form cameraForm = new Form("Camera");
    
    /**
     * currentScreen is the input form for most screen ids, and paint rebuilds it whenever its id
     * differs from screenId. alertScreen is used for the read-only and request screens (1, 8, 12,
     * 18, 35, 36, 49).
     */
    public FormScreen currentScreen = null;
    public FormScreen alertScreen = null;
    /**
     * Group and contact captured when a menu action starts. They are read later, when the matching
     * confirmation, text input or Finish command arrives.
     */
    public Contact selectedGroup, selectedContact;
    /**
     * Chat room descriptions as ProfileData. showChatRooms shows field 1 as the name and fields 4
     * and 3 as "(x/y)".
     */
    public Vector chatRooms = new Vector();
    /**
     * FIFO queue of offered files, guarded by its own monitor. While it is not empty, paint raises
     * menu 37 for the head entry; Ok opens field 5 of that entry and No discards it.
     */
    private Vector pendingFiles = new Vector();
    /**
     * Nesting count for beginBusy/endBusy; the static busy flag stays true while this count is
     * above zero.
     */
    public int busyCount = 0;
    /**
     * Image progress counters for web pages. paint shows them as "Loading Images 3/5" and treats
     * loading as done only once imageLoaded exceeds imageTotal.
     */
    public static int imageTotal = 0, imageLoaded = 0;
    /**
     * loading stays true until run has finished buildMenus; paint shows only the waiting image
     * while it is true. capturingCalibration makes run take one calibration snapshot per loop
     * pass.
     */
    public static boolean
        busy = false,
        loading = true,
        capturingCalibration = false;
    /**
     * calibrationIndex walks the camera sizes 1 to 8. Setting it to 9 together with clearing
     * capturingCalibration ends the calibration loop.
     */
    public static int calibrationCount = 1, calibrationIndex = 1;
        
    /**
     * Selects the external IM account that the IM menu, setup form 22 and connect logic act on:
     * 85, 86 or 87. connectNextProtocol tries them in ascending order.
     */
    public int imProtocol = 1;
    /**
     * Caller's own number, copied into the Origin Number field of the Make Call form.
     */
    public static String originNumber;
    /**
     * accountActivated gates Make Call and Send SMS. The *Enabled flags decide whether per-service
     * chat entries are offered. The *Linked flags are the defaults for settings 4, 5 and 7 and are
     * checked in advanceLogin and showImMenu. showOffline is sent with every sign-in request.
     */
    public static boolean
        accountActivated,
        msnEnabled = false,
        yahooEnabled = false,
        aimEnabled = false,
        msnLinked = false,
        yahooLinked = false,
        aimLinked = false,
        showOffline = false;

    /**
     * Page index for chat room results. showChatRooms resets it to 1, and item values 4 and 5 move
     * it forward or back before each request.
     */
    public static int chatRoomPage = 1;
    /**
     * Device model text. takeSnapshot matches it by substring to choose between the image and
     * video capture locators.
     */
    public static String deviceModel = null;
    /**
     * When 1, the camera preview display is set to 120x160 in takeSnapshot.
     */
    public static int smallCamera = 0;
    /**
     * Login-time announcement. Type 1 shows the text in an alert; any other type opens
     * maintenanceUrl in a web screen instead.
     */
    public static String announcement = null;
    public static byte announcementType = 1;
    /**
     * Message waiting to be shown. paint consumes it once no text box is in front: type 1 becomes
     * an Info alert, and any other type is treated as a URL and opened on screen 48.
     */
    public static String pendingMessage = null;
    public static byte pendingMessageType = 1;
    public static String pendingInfo = null;
    public static String pendingNote = null;
    public static boolean pendingFlag = false;
    /**
     * Search term of the last room search, reused when paging so later pages repeat the same
     * query; null means plain browsing.
     */
    private String roomSearchText;
    /**
     * When set, the web screens show Select and Back instead of Menu and Close. Select then goes
     * to sessionLoader.confirmSelection instead of the overlay menu.
     */
    public static boolean actionLocked = false;

    /**
     * Stage of IM setup. advanceLogin sets 0 before checking accounts and 1 before
     * auto-connecting; Add/Edit IM and Back from menu 24 set 2; Remove IM sets 3; finishing
     * connectNextProtocol or the menu IM flow sets 4. Back on error state 21 only walks to the
     * next service while this is 1.
     */
    public int loginStage = 0;
    /**
     * Return value of sessionLoader.paint. When true, menu 38 offers Continue above Close Window.
     */
    private static boolean resumable = false;
    /**
     * Web page load phase, advanced by paint: 0 shows "Loading...", 1 lays out the document, 2
     * counts images, and 3 calls finishLoading on every paint.
     */
    public static int loadPhase = 0;
    public Vector notifications = new Vector();
    /**
     * Pixel cache keyed by Integer. Keys 0 to 51 hold 12x12 tiles cut lazily from /j.png; key 52
     * holds the 118x62 block read from /k.png in the constructor.
     */
    public static Hashtable imageCache = new Hashtable();
    /**
     * Toggled every 750 ms by run while busy; only the header strip is repainted for it.
     */
    public boolean cursorVisible = false;
    private Thread uiThread;
    /**
     * 0 means no overlay menu. Any other value selects the overlay through getActiveMenu and picks
     * the softkeys in paint.
     */
    private int menuState = 0;

    /**
     * What the next Continue, Send or Back means. It is set before showing a text box,
     * confirmation or progress dialog and read in commandAction, often as a step of a multi-step
     * input.
     */
    public static int pendingAction = 0;
    /**
     * Most recently created TextBox. commandAction compares display.getCurrent() with it to tell
     * that a command came from text entry.
     */
    private TextBox inputBox;
    /**
     * Display wrapper from MultiME, used for every setCurrent and getCurrent in this class.
     */
    public FakeDisplay display;
    /**
     * Carries the first step's input into the second step: the SMS text before the number, the
     * mobile number before the display name, and the username awaiting the group Finish.
     */
    public static String pendingText = "";
    public static String callbackNumber = "";
    /**
     * Has two uses. It is set when Make Call or Send SMS is refused before activation, so Remind
     * me later and confirmation 18 return to the list instead of continuing login. It also carries
     * the add-to-list and share-mobile checkbox choices into addContact and acceptContact.
     */
    private static boolean needsActivation = false;
    private static boolean shareMobile = false;

    /**
     * Full-screen view that paint draws and that commands apply to. Setting it and calling repaint
     * is enough to switch forms, because paint builds missing forms.
     */
    public static int screenId = 0;
    public static String statusText = "";
    /**
     * Pending IM account fields sent by sendImSettings, created with id 906 when first needed.
     * Fields 15-17, 18-20 and 21-23 belong to protocols 85, 86 and 87 respectively.
     */
    public ProfileData imSettings = null;
    /**
     * Set when the user opens the connection type item. It changes the title, and so the Back/Exit
     * softkey choice, of screen 42.
     */
    public static boolean connectionTypeSet = false;

    /**
     * Cached page URLs. When one is null, its menu entry asks the server with
     * connection.requestUrl and a numeric code; otherwise openSession loads it directly.
     */
    public static String
        myScrapbookUrl = null, maintenanceUrl = null,
        myAccountUrl = null, communityUrl = null,
        myProfileUrl = null, photoScrapbookUrl = null,
        mailUrl = null;
    public static int unusedCounter = 0;

    //commands
    private Command
        closeCommand, menuCommand, writeCommand, backCommand,
        selectCommand, continueCommand, sendCommand, editCommand,
        finishCommand, exitCommand, defaultCommand, unblockCommand,
        captureCommand, blankCommand, okCommand, noCommand;

    //menus
    private MenuScreen
        mainMenu, collapseMenu, settingsMenu, groupMenu, 
        chatRoomsMenu, mailMenu;
    
    /**
     * blockConfirmMenu is the confirmation overlay for menu state 22, reused for block, delete,
     * remove-IM and activation prompts. currentMenu holds every dynamically built menu whose state
     * is not mapped to a fixed field in getActiveMenu.
     */
    public MenuScreen blockConfirmMenu, currentMenu = null;
    /**
     * statusMenu is the progress overlay (state 23), errorMenu the error overlay (21) and
     * notifyMenu the information overlay (20).
     */
    public MenuScreen statusMenu = null,
                      errorMenu = null,
                      notifyMenu = null;

    public static String amountLabel = "Amount (AUD$)";
    /**
     * Off-screen 1x1 graphics used only for font measurement, since no paint Graphics exists when
     * the constructor runs.
     */
    public static Graphics measureGraphics = Image.createImage(1, 1).getGraphics();
    public static Font
        mediumFont,
        largeFont;
    /**
     * Line height of the small proportional font from lineHeight; it sets contentTop.
     */
    public int fontHeight = 0;

    /**
     * Starts uiThread before any other field is set. run() then sleeps in wait() on this object
     * until the first loading paint notifies it, or ten seconds pass, and only then builds the
     * menus.
     */
    public MessengerCanvas2(MessengerMidlet midlet) {
        this.midlet = midlet;
        uiThread = new Thread(this);
        uiThread.start();

        display = FakeDisplay.getDisplay(this.midlet);
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        // Constants 64, 0 and 8 are Font.FACE_PROPORTIONAL, STYLE_PLAIN and SIZE_SMALL, so
        // measurement uses the small proportional font.
        measureGraphics.setFont(Font.getFont(64, 0, 8));
        mediumFont = Font.getFont(64, 0, Font.SIZE_MEDIUM);
        largeFont = Font.getFont(64, 0, Font.SIZE_LARGE);
        // Example: with a baseline position of 13, fontHeight is 13, contentTop is 17, and on a
        // 220-pixel screen contentHeight is 203.
        fontHeight = lineHeight(measureGraphics);
        contentTop = fontHeight + 4;
        contentHeight = screenHeight - contentTop;

        // Reads the 118x62 image once into an int array and caches it under key 52, where getTile
        // returns it without loading. paint draws it while loading is true.
        Image hourGlassImage = null;
        try {
            hourGlassImage = MultiME.createImage("/k.png", "dt");
        } catch (Exception e) {}
        int[] tempPixels = new int[118 * 62];
        hourGlassImage.getRGB(tempPixels, 0, 118, 0, 0, 118, 62);
        imageCache.put(new Integer(52), tempPixels);
    }

    /**
     * Uses the font baseline as the line height unless the baseline is 4 or less, where the full
     * font height is used. For example, baseline 13 with height 16 gives 13; baseline 3 gives 16.
     */
    public static int lineHeight(Graphics g) {
        return (g.getFont().getBaselinePosition() <= 4) ? g.getFont().getHeight() : g.getFont().getBaselinePosition();
    }

    /**
     * Returns cached pixels for ids 0 to 52 and null outside that range. Ids 0 to 51 are cut from
     * a grid of 12-pixel cells with x = (id / 5) * 12 and y = (id % 5) * 12, so id 17 is read at
     * (36, 24) and id 51 at (120, 12). Id 52 is never loaded here and relies on the constructor.
     */
    public static int[] getTile(int tileId) {
        if (tileId >= 0 && tileId <= 52) {
            if (tileId != 52) {
                if (imageCache.get(new Integer(tileId)) == null) {
                    loadTile((tileId / 5) * 12, (tileId % 5) * 12, new Integer(tileId));
                }
            }
            return (int[])imageCache.get(new Integer(tileId));
        } else
            return null;
    }

    /**
     * Loads /j.png again on every miss, copies the 12x12 block at (x, y) into a fresh array, and
     * caches it under tileId. The full sheet is not kept.
     */
    public static void loadTile(int x, int y, Integer tileId) {
        Image tileImage = null;
        try {
            tileImage = MultiME.createImage("/j.png", "dt");
        } catch (Exception e) {}
        int[] tileData = new int[12 * 12];
        tileImage.getRGB(tileData, 0, 12, x, y, 12, 12);
        imageCache.put(tileId, tileData);
        tileImage = null;
    }

    /**
     * Notifies the monitor so run, which may be in its 30-second idle wait, starts blinking the
     * cursor at once.
     */
    public void beginBusy() {
        synchronized (this) {
            busyCount++;
            busy = true;

            try {
                this.notify();
            } catch (Exception e) {}
        }
    }

    /**
     * The flag clears only when the count reaches zero or below, so each beginBusy needs a
     * matching endBusy.
     */
    public void endBusy() {
        synchronized (this) {
            busyCount--;
            if (busyCount <= 0)
                busy = false;
        }
    }

    /**
     * Passes received bytes to the current web loader; they are dropped when no session is open.
     */
    public void forwardData(byte[] data, int offset, int length) {
        if (sessionLoader != null)
            sessionLoader.appendData(data, offset, length);
    }

    public void setMenuState(int menuState) {
        this.menuState = menuState;
    }

    public int getMenuState() {
        return menuState;
    }

    /**
     * Opens a page on one of the web screens (loadCmd is 44, 46 or 48). The loader is created
     * before the page request so that data arriving through forwardData has a target. The prepared
     * URL is stored for the loader, while the request itself sends the raw URL with command 998
     * and the optional device id. Any overlay menu is closed.
     */
    public void openSession(String url, String deviceId, int loadCmd) {
        loadPhase = 0;
        sessionLoader = new SessionLoader(this, connection);
        SessionLoader.currentUrl = CameraSupport.prepareUrl(url);
        screenId = loadCmd;
        menuState = 0;
        connection.requestPage((short)998, url, deviceId);
        sessionLoader.startLoading();
        repaint();
    }

    /**
     * Maps imProtocol 85, 86 and 87 to display names; any other value gives null, which
     * StringBuffer.append turns into the text "null".
     */
    public String getProtocolName() {
        if (imProtocol == 85)
            return "MSN";
        else if (imProtocol == 86)
            return "Yahoo!";
        else if (imProtocol == 87)
            return "AIM";
        else return null;
    }

    /**
     * Runs once on uiThread. The contact model and list must exist before the ConnectionManager
     * that receives them. Each MenuScreen is built with the menu state number that getActiveMenu
     * maps back to it. Item positions matter: item 0 of mainMenu and collapseMenu is rewritten
     * later, and settingsMenu items 0, 1 and 3 are rewritten by position.
     */
    private void buildMenus() {
        contactModel = new ContactModel(this);
        contactList = new ContactListView(this, contactModel);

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

        // All canvas commands go to commandAction, including ones that FIRE triggers through
        // defaultCommand.
        setCommandListener(this);
        
        mainMenu = new MenuScreen(this, 1, "Menu", 0);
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

        collapseMenu = new MenuScreen(this, 2, "Menu", 0);
        collapseMenu.addItem(-1, "Collapse", (byte) 1, null, -1);
        collapseMenu.addItem(-1, null, (byte) 1, null, -1);
        collapseMenu.addItem(-1, "Make Call", (byte) 1, null, -1);
        collapseMenu.addItem(-1, "Send SMS", (byte) 1, null, -1);
        collapseMenu.addItem(-1, "Invite Friend", (byte) 1, null, -1);
        collapseMenu.addItem(-1, "My Scrapbook", (byte) 1, null, -1);
        collapseMenu.addItem(-1, "Set Presence", (byte) 1, null, -1);
        collapseMenu.addItem(-1, null, (byte) 1, null, -1);
        collapseMenu.addItem(-1, "mig33 Community", (byte) 1, null, -1);
        collapseMenu.addItem(-1, "Add Contact", (byte) 1, null, -1);
        collapseMenu.addItem(-1, "Add Group", (byte) 1, null, -1);
        collapseMenu.addItem(-1, "Rename Group", (byte) 1, null, -1);
        collapseMenu.addItem(-1, "Delete Group", (byte) 1, null, -1);
        collapseMenu.addItem(-1, null, (byte) 1, null, -1);
        collapseMenu.addItem(-1, "My Profile", (byte) 1, null, -1);
        collapseMenu.addItem(-1, "My Account", (byte) 1, null, -1);
        collapseMenu.addItem(-1, "Other IM", (byte) 1, null, -1);
        collapseMenu.addItem(-1, "Settings", (byte) 1, null, -1);
        collapseMenu.addItem(-1, "Exit", (byte) 1, null, -1);

        chatRoomsMenu = new MenuScreen(this, 10, "Menu", 0);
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

        mailMenu = new MenuScreen(this, 39, "Menu", 0);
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

        settingsMenu = new MenuScreen(this, 3, "Settings", 0);
        // Labels reflect stored settings. loadSetting also creates record 1 with the default value
        // here, which a later saveSetting on the same id needs so that setRecord(1) has a record
        // to overwrite.
        settingsMenu.addItem(-1, "Save Password", (byte) 1, (MessengerCanvas2.loadSetting(1) == 1 ? "ON" : "OFF"), -1);
        settingsMenu.addItem(-1, "Sound", (byte) 1, (MessengerCanvas2.loadSetting(2) == 1 ? "ON" : "OFF"), -1);
        settingsMenu.addItem(-1, "Blocked Users", (byte) 1, null, -1);
        settingsMenu.addItem(-1, "Current Conn.", (byte) 2, "HTTP", -1);
        // Camera entries get item type 2 instead of 1 when CameraSupport reports no camera
        // support.
        settingsMenu.addItem(-1, "Camera Settings", (CameraSupport.isCameraSupported() ? (byte) 1 : (byte) 2), null, -1);
        settingsMenu.addItem(-1, "Camera Retest", (CameraSupport.isCameraSupported() ? (byte) 1 : (byte) 2), null, -1);
        settingsMenu.addItem(-1, "About mig33", (byte) 1, null, -1);

        // The camera form sends Capture and Close to this listener, like the canvas itself.
        cameraForm.addCommand(captureCommand);
        cameraForm.addCommand(closeCommand);
        cameraForm.setCommandListener(this);

        // Started after the menus exist, because ConnectionManager is given the contact model and
        // list.
        connection = new ConnectionManager(this, midlet, contactModel, contactList);
        connection.start();   
        
        // With stored credentials the first screen is the login form 15. The password is
        // pre-filled only when setting 1 (Save Password) is nonzero. Without credentials the first
        // screen is alert screen 49.
        if (ConnectionManager.loadCredentials()) {
            currentScreen = new FormScreen("mig33", 15, null);
            currentScreen.setCredentials(ConnectionManager.credentials[0],
                            (MessengerCanvas2.loadSetting(1) == 0 ? null : ConnectionManager.credentials[1]));
            screenId = 15;
        } else {
            alertScreen = new FormScreen("mig33", 49, null);
            screenId = 49;
        }
    }
    
    public void paint(Graphics g) {
        // While loading, only the waiting image and text are drawn, centred by offsetting half the
        // 118-pixel width. The notify wakes run so buildMenus can start right after the first
        // paint instead of after the ten-second timeout.
        if (loading) {
            g.drawRGB(getTile(52), 0, 118, (screenWidth / 2) - 59, (screenHeight / 2) - 34, 118, 62, true);
            g.drawString("Loading...", screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);

            synchronized (this) {
                try {
                    this.notify();
                } catch (Exception e) {}
            }
            return;
        }

        // A queued contact request interrupts only the contact list (10) or a chat (6). The head
        // request stays queued and is shown again on the next paint of those screens until it is
        // answered.
        if (!requestQueue.isEmpty() && 
                (screenId == 10 || screenId == 6)) {
            synchronized(requestQueue) {
                String[] args = (String[])requestQueue.firstElement();
                alertScreen = new FormScreen("Contact Request", 8, args[0]);
                screenId = 8;
                setMenuState(0);
            }
        } else if (pendingMessage != null && display.getCurrent() != inputBox) {
            if (MessengerCanvas2.pendingMessageType != 1) {
                openSession(pendingMessage, null, 48);
                pendingMessage = null;
                return;
            }

            // Shown as notify menu 20 with action 43, whose Continue returns to notifyMenu's
            // previous state.
            showAlert(pendingMessage, 43, "Info", 0, screenId, 20);
            pendingMessage = null;
        }

        // Every screen except the contact list (10) and chat (6) is drawn in this branch; those
        // two get the framed content area below.
        if (screenId != 10 && screenId != 6) {
            // Web screens advance loadPhase once per paint. For example, with imageTotal 3, phase
            // 1 lays out and moves to 2 showing "Loading Images 0/3". Phase 2 keeps updating until
            // imageLoaded reaches 4, then shows "Loading Complete" and moves to 3.
            if (screenId == 44 || screenId == 48 || screenId == 46) {
                if (loadPhase == 0) {
                    SessionLoader.statusText = "Loading...";
                } else if (loadPhase == 1 && SessionLoader.document != null) {
                    try {
                        sessionLoader.layout(g);

                        if (imageTotal > 0) {
                            SessionLoader.statusText = new StringBuffer("Loading Images ").append(imageLoaded).append("/").append(imageTotal).toString();
                            loadPhase = 2;
                        } else
                            loadPhase = 3;
                    } catch (Exception e) {
                        // A layout failure still moves to phase 3, so finishLoading runs and the
                        // error text is shown instead of a stuck loading state.
                        loadPhase = 3;
                        SessionLoader.statusText = "Error loading";
                    }
                } else if (loadPhase == 2) {
                    if (imageLoaded > imageTotal) {
                        SessionLoader.statusText = "Loading Complete";
                        loadPhase = 3;
                    } else {
                        SessionLoader.statusText = new StringBuffer("Loading Images ").append(imageLoaded).append("/").append(imageTotal).toString();
                    }
                }

                if (loadPhase == 3)
                    sessionLoader.finishLoading();
                // Drawing the page also reports whether it can be resumed, which controls the
                // Continue entry of menu 38.
                resumable = sessionLoader.paint(g);
            } else if (screenId == 45) {
                // The camera view is drawn only after Capture has set its state to 1 or higher.
                if (cameraCapture.state >= 1)
                    cameraCapture.paint(g);
            } else if (screenId == 47) {
                fileBrowser.paint(g);
            } else {
                // Forms are rebuilt lazily when the id changes. Flows that pre-fill a form (4, 9,
                // 17, 22) assign currentScreen with the matching id first, so this check keeps
                // their values instead of replacing the form with an empty one.
                if (currentScreen == null || currentScreen.id != screenId){
                    switch (screenId) {
                        case 3: currentScreen = new FormScreen("Add Contact", screenId, null); break;
                        case 4: currentScreen = new FormScreen("Add mig33 contact", screenId, null); break;
                        case 9: currentScreen = new FormScreen("Contact Details", screenId, null); break;
                        case 11: currentScreen = new FormScreen("Create Room", screenId, null); break;
                        case 13: currentScreen = new FormScreen("Connection Type", screenId, null); break;
                        case 14: currentScreen = new FormScreen("Forgot Details", screenId, null); break;
                        // The login form reloads stored credentials every time it is rebuilt,
                        // showing the password only when Save Password is on.
                        case 15: {
                            currentScreen = new FormScreen("Login", screenId, null);
                            ConnectionManager.loadCredentials();
                            currentScreen.setCredentials(ConnectionManager.credentials[0], 
                                        (MessengerCanvas2.loadSetting(1) == 1 ? ConnectionManager.credentials[1] : null));
                            break;
                        }
                        case 17: currentScreen = new FormScreen("Make Call", screenId, null); break;
                        // The title and protocol name follow imProtocol, so advanceLogin sets
                        // currentScreen to null after changing protocol to force a new form here.
                        case 22: currentScreen = new FormScreen(imProtocol == 85 ? "MSN Setup" : (imProtocol == 86 ? "Yahoo! Setup" : "AIM Setup"), screenId, getProtocolName()); break;
                        case 23: currentScreen = new FormScreen("Invite Friend", screenId, null); break;
                        case 30: currentScreen = new FormScreen("Registration", screenId, null); break;
                        case 34: currentScreen = new FormScreen("Search Room", screenId, null); break;
                        case 40: currentScreen = new FormScreen("Resend Code", screenId, null); break;
                        case 41: currentScreen = new FormScreen("Activate Account", screenId, null); break;
                        case 42: currentScreen = new FormScreen((!MessengerCanvas2.connectionTypeSet ? "mig33" : "Connection Type"), screenId, null); break;
                        case 43: currentScreen = new FormScreen("Welcome to mig33", screenId, null); break;
                        default: break;
                    }
                }

                // Only alert screens 8, 1 and 49 are built here. Screens 12, 18, 35 and 36 are
                // drawn from alertScreen as it stands.
                if (alertScreen == null || alertScreen.id != screenId) {
                    if (screenId == 8)
                        alertScreen = new FormScreen("Contact Request", screenId, " ");
                    else if (screenId == 1)
                        alertScreen = new FormScreen("About mig33", screenId, null);
                    else if (screenId == 49)
                        alertScreen = new FormScreen("mig33", screenId, null);
                }

                // Alert ids draw alertScreen; every other id in this branch draws currentScreen.
                switch (screenId) {
                    case 1:
                    case 12:
                    case 18:
                    case 35:
                    case 36:
                    case 49:
                    case 8: alertScreen.paint(g); break;
                    default: currentScreen.paint(g); break;
                }
            }
        } else {
            // List and chat share one frame: header, blue background, white inner area, and a clip
            // so the list or chat cannot draw over the border.
            contactList.paintHeader(g);

            g.setColor(142, 179, 231);
            g.fillRect(0, contentTop, screenWidth, (screenHeight - contentTop));
            g.setColor(255, 255, 255);
            g.fillRect(2, contentTop + 2, screenWidth - 4, contentHeight - 4);
            g.setClip(2, contentTop + 2, screenWidth - 4, contentHeight - 4);
            
            // Active index -1 means no chat is open, so the contact model draws the list.
            if (contactList.getActiveIndex() == -1)
                contactModel.paint(g);
            else
                contactList.getChat(contactList.getActiveIndex()).paint(g);

            // The head file offer becomes menu 37 on every paint while the queue is not empty.
            // That state gets only Ok and No softkeys, and each of those removes the head.
            if (!pendingFiles.isEmpty()) {
                synchronized (pendingFiles) {
                    ProfileData currentFile = peekPendingFile();
                    currentMenu = new MenuScreen(this, 37, "File Received", 0);
                    currentMenu.setText(currentFile.getString((short)4));
                    setMenuState(37);
                }
            }

            // Dark lines on the top and left and light lines on the bottom and right give the
            // content area a sunken edge.
            g.setColor(51, 85, 153);
            g.drawLine(2, contentTop + contentHeight - 2, 2, contentTop + 2);
            g.drawLine(2, contentTop + 2, screenWidth - 2, contentTop + 2);

            g.setColor(136, 170, 221);
            g.drawLine(screenWidth - 2, contentTop + 2, screenWidth - 2, contentTop + contentHeight - 2);
            g.drawLine(screenWidth - 2, contentTop + contentHeight - 2, 2, contentTop + contentHeight - 2);
        }

        // The overlay menu is centred in the content area with a grey shadow 3 pixels down and
        // right. For example, a 200-wide menu on a 240-wide screen sits at x 20 and its shadow at
        // x 23. The clip keeps menu painting inside its own rectangle.
        MenuScreen activeMenu;
        if ((activeMenu = getActiveMenu()) != null) {
            g.setColor(160, 160, 160);
            g.fillRect(((screenWidth - activeMenu.width) / 2) + 3, (contentHeight - activeMenu.height) / 2 + contentTop + 3,
                       activeMenu.width, activeMenu.height);
            g.setClip((screenWidth - activeMenu.width) / 2, (contentHeight - activeMenu.height) / 2 + contentTop,
                       activeMenu.width, activeMenu.height);
            activeMenu.paint(g);
        }

        //commands
        removeCommand(selectCommand);
        // Every command is removed and the right set added again on each paint, so the softkeys
        // always match the current state. removeCommand does nothing for a command that is not
        // present.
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

        // Softkeys for an open overlay menu. States 20, 21, 23, 40 and 37 return early with their
        // own pair; the other states get their left key and then Back.
        if (menuState > 0) {
            switch (menuState) {
                case 8: addCommand(finishCommand);
                        defaultCommand = finishCommand;
                        break;
                case 20: addCommand(continueCommand);
                         defaultCommand = continueCommand;
                         return;
                // Error, progress and calibration overlays get an empty placeholder on the left
                // and Back as the only action.
                case 21: case 23: case 40: addCommand(blankCommand);
                                           addCommand(backCommand);
                                           defaultCommand = backCommand;
                                           return;
                case 22: addCommand(continueCommand);
                         defaultCommand = continueCommand;
                         break;
                case 34: addCommand(unblockCommand);
                         defaultCommand = unblockCommand;
                         break;
                case 37: addCommand(okCommand); addCommand(noCommand); return;
                default: addCommand(selectCommand);
                         defaultCommand = selectCommand;
                         break;
            }
            addCommand(backCommand);
        } else {
            // Softkeys when no overlay is open, chosen by screenId.
            switch (screenId) {
                case 1:
                case 12:
                case 18:
                case 35:
                case 36: addCommand(blankCommand);
                         addCommand(closeCommand);
                         defaultCommand = closeCommand;
                         break;
                case 3: case 4: case 9: case 11: case 13:
                case 14: case 15: case 17: case 22: case 23:
                case 30: case 34: case 40: case 41: case 42: case 43:
                    // On input forms, a selected item of type 5 (a button) gets Continue; any
                    // other item gets Edit for text entry or checkbox toggling.
                    if (currentScreen.getItemType(currentScreen.getSelectedIndex()) == 5) {
                        addCommand(continueCommand);
                        defaultCommand = continueCommand;
                    } else {
                        addCommand(editCommand);
                        defaultCommand = editCommand;
                    }

                    // Login (15) and screen 42 when built with connectionTypeSet false get Exit.
                    // Screen 42 reached from the Connection Type item gets Back. Activation screen
                    // 41 gets no right key.
                    if (screenId != 41 && screenId != 15 && screenId != 42)
                        addCommand(backCommand);
                    else if (screenId == 15 || 
                            (screenId == 42 && currentScreen.title.equals("mig33")))
                        addCommand(exitCommand);
                    else if (screenId == 42 && currentScreen.title.equals("Connection Type"))
                        addCommand(backCommand);

                    break;
                case 10: addCommand(menuCommand);
                         defaultCommand = menuCommand;
                         break;
                case 6: addCommand(menuCommand);
                        addCommand(writeCommand);
                        defaultCommand = writeCommand;
                        break;
                case 8: if (alertScreen.getItemType(alertScreen.getSelectedIndex()) == 5) {
                            addCommand(continueCommand);
                            defaultCommand = continueCommand;
                        } else {
                            addCommand(editCommand);
                            defaultCommand = editCommand;
                        }

                        break;
                case 47:
                    // The file browser lists files in state 0. In preview state, Continue appears
                    // only once image data is loaded; otherwise a blank placeholder fills the left
                    // key and FIRE falls to Back.
                    if (fileBrowser.state == 0) {
                        addCommand(continueCommand);
                        addCommand(closeCommand);
                        defaultCommand = continueCommand;
                    } else {
                        if (fileBrowser.imageData != null) {
                            addCommand(continueCommand);
                            defaultCommand = continueCommand;
                        } else {
                            addCommand(blankCommand);
                            defaultCommand = backCommand;
                        }
                        addCommand(backCommand);
                    }
                    break;
                case 48: case 44: case 46:
                    // When the web page has locked an action, Select and Back confirm or cancel
                    // it; otherwise Menu and Close apply.
                    if (actionLocked) {
                        addCommand(selectCommand);
                        defaultCommand = selectCommand;
                        addCommand(backCommand);
                    } else {
                        addCommand(menuCommand);
                        defaultCommand = menuCommand;
                        addCommand(closeCommand);
                    } break;
                case 45:
                    // Continue appears only when the camera has reached state 2; Close is always
                    // offered.
                    if (cameraCapture.state == 2) {
                        addCommand(continueCommand);
                        defaultCommand = continueCommand;
                    }
                    
                    addCommand(closeCommand);
                    break;
                case 49:
                    defaultCommand = continueCommand;
                    addCommand(continueCommand);
                    addCommand(exitCommand);
                    break;
                default: break;
            }
        }
    }

    /**
     * Reads one integer setting stored as decimal text in record 1 of a store named by the setting
     * id; stores are created if missing. An empty store gets a default written and returned: 1 for
     * ids 1 and 2, the linked flag for ids 4, 5 and 7, 0 for ids 6, 8 and 9. Id 10 returns -1
     * without writing. Any exception, including an unknown id that leaves rs null, returns 1. The
     * finally block closes the store on every path.
     */
    public static int loadSetting(int setting) {
        int returnValue = 1;
        RecordStore rs = null;

        try {
            switch (setting) {
                case 1:
                    rs = MultiME.openRecordStore("Save Password", true, "dt");
                    break;
                case 2:
                    rs = MultiME.openRecordStore("Sound", true, "dt");
                    break;
                case 4:
                    rs = MultiME.openRecordStore("MSN", true, "dt");
                    break;
                case 5:
                    rs = MultiME.openRecordStore("Yahoo!", true, "dt");
                    break;
                case 6:
                    rs = MultiME.openRecordStore("Show offline contacts", true, "dt");
                    break;
                case 7:
                    rs = MultiME.openRecordStore("AIM", true, "dt");
                    break;
                case 8:
                    rs = MultiME.openRecordStore("Camera Settings", true, "dt");
                    break;
                case 9:
                    rs = MultiME.openRecordStore("Camera Calibration", true, "dt");
                    break;
                case 10:
                    rs = MultiME.openRecordStore("TCP", true, "dt");
                    break;
            }

            byte[] data = null;
            if (rs.getNumRecords() == 0) {
                if (setting == 4)
                    returnValue = (MessengerCanvas2.msnLinked ? 1 : 0);
                else if (setting == 5)
                    returnValue = (MessengerCanvas2.yahooLinked ? 1 : 0);
                else if (setting == 6)
                    returnValue = 0;
                else if (setting == 7)
                    returnValue = (MessengerCanvas2.aimLinked ? 1 : 0);
                else if (setting == 8)
                    returnValue = 0;
                else if (setting == 9)
                    returnValue = 0;
                else if (setting == 10)
                    return -1;

                // Writing the default creates record 1, which saveSetting needs for its
                // setRecord(1) on every id except 10.
                data = Integer.toString(returnValue).getBytes();
                rs.addRecord(data, 0, data.length);
                return returnValue;
            } else {
                // Record ids start at 1, so the first stored value is record 1; non-numeric
                // content throws and falls back to returnValue 1.
                data = rs.getRecord(1);
                return Integer.parseInt(new String(data));
            }
        } catch (Exception e) {
        } finally {
            closeStore(rs);
        }
        return returnValue;
    }

    /**
     * Overwrites record 1 with the decimal text of val. Only id 10 adds the record when the store
     * is empty, because loadSetting never creates it for that id. For the other ids, setRecord on
     * an empty store throws and the write is silently skipped. Errors are swallowed and the store
     * is always closed.
     */
    public static void saveSetting(int setting, int val) {
        RecordStore rs = null;

        try {
            switch (setting) {
                case 1:
                    rs = MultiME.openRecordStore("Save Password", true, "dt");
                    break;
                case 2:
                    rs = MultiME.openRecordStore("Sound", true, "dt");
                    break;
                case 4:
                    rs = MultiME.openRecordStore("MSN", true, "dt");
                    break;
                case 5:
                    rs = MultiME.openRecordStore("Yahoo!", true, "dt");
                    break;
                case 6:
                    rs = MultiME.openRecordStore("Show offline contacts", true, "dt");
                    break;
                case 7:
                    rs = MultiME.openRecordStore("AIM", true, "dt");
                    break;
                case 8:
                    rs = MultiME.openRecordStore("Camera Settings", true, "dt");
                    break;
                case 9:
                    rs = MultiME.openRecordStore("Camera Calibration", true, "dt");
                    break;
                case 10:
                    rs = MultiME.openRecordStore("TCP", true, "dt");
                    break;
            }

            byte[] data = Integer.toString(val).getBytes();
            if (setting == 10 && rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else
                rs.setRecord(1, data, 0, data.length);
        } catch (Exception e) {
        } finally {
            closeStore(rs);
        }
    }

    /**
     * Records, per camera size, whether a snapshot at that size worked: 1 for success, 0 for
     * failure. Each size has its own store named by its request fragment. The first value is added
     * and later values overwrite record 1; an id outside 1 to 8 leaves rs null and does nothing.
     */
    public static void saveCameraSize(int setting, int val) {
        RecordStore rs = null;

        try {
            switch (setting) {
                case 1:
                    rs = MultiME.openRecordStore("&width=120&height=160", true, "dt");
                    break;
                case 2:
                    rs = MultiME.openRecordStore("&width=240&height=320", true, "dt");
                    break;
                case 3:
                    rs = MultiME.openRecordStore("&width=288&height=352", true, "dt");
                    break;
                case 4:
                    rs = MultiME.openRecordStore("&width=480&height=640", true, "dt");
                    break;
                case 5:
                    rs = MultiME.openRecordStore("&width=160&height=120", true, "dt");
                    break;
                case 6:
                    rs = MultiME.openRecordStore("&width=320&height=240", true, "dt");
                    break;
                case 7:
                    rs = MultiME.openRecordStore("&width=352&height=288", true, "dt");
                    break;
                case 8:
                    rs = MultiME.openRecordStore("&width=640&height=480", true, "dt");
                    break;
            }

            byte[] data = Integer.toString(val).getBytes();
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else
                rs.setRecord(1, data, 0, data.length);
        } catch (Exception e) {
        } finally {
            closeStore(rs);
        }
    }

    /**
     * Returns the stored result for a camera size, writing and returning 0 when nothing is stored
     * yet. showCameraMenu gives sizes with 0 item type 2. Any exception also returns 0.
     */
    public static int loadCameraSize(int setting) {
        int returnValue = 0;
        RecordStore rs = null;
        
        byte[] data = null;
        try {
            switch (setting) {
                case 1:
                    rs = MultiME.openRecordStore("&width=120&height=160", true, "dt");
                    break;
                case 2:
                    rs = MultiME.openRecordStore("&width=240&height=320", true, "dt");
                    break;
                case 3:
                    rs = MultiME.openRecordStore("&width=288&height=352", true, "dt");
                    break;
                case 4:
                    rs = MultiME.openRecordStore("&width=480&height=640", true, "dt");
                    break;
                case 5:
                    rs = MultiME.openRecordStore("&width=160&height=120", true, "dt");
                    break;
                case 6:
                    rs = MultiME.openRecordStore("&width=320&height=240", true, "dt");
                    break;
                case 7:
                    rs = MultiME.openRecordStore("&width=352&height=288", true, "dt");
                    break;
                case 8:
                    rs = MultiME.openRecordStore("&width=640&height=480", true, "dt");
                    break;
            }

            data = null;
            if (rs.getNumRecords() == 0) {
                data = Integer.toString(returnValue).getBytes();
                rs.addRecord(data, 0, data.length);
            } else {
                data = rs.getRecord(1);
                returnValue = Integer.parseInt(new String(data));
            }
        } catch (Exception e) {
        } finally {
            closeStore(rs);
        }
        return returnValue;
    }

    /**
     * One calibration step for size i (1 to 8). It opens a capture player, shows its video in GUI
     * mode, starts it, and requests a JPEG snapshot with the size fragment. For example, i = 3
     * asks for "encoding=jpeg&width=288&height=352". The snapshot result goes only to
     * saveCameraSize. The method returns true once the player started, even if that size failed,
     * and false if the player could not be created or started. The player is stopped and closed on
     * every path.
     */
    public boolean takeSnapshot(int i) {
        Player captureCamera = null;
        String comparator = null;
        byte[] snapshotData = null;

        try {
            // The device model chooses between the image and video capture locators; a null
            // deviceModel throws here and the method returns false.
            if (MessengerCanvas2.deviceModel.indexOf("Nokia5300") != -1 ||
                    MessengerCanvas2.deviceModel.indexOf("Nokia6233") != -1 ||
                        MessengerCanvas2.deviceModel.indexOf("Nokia6085") != -1)
                captureCamera = Manager.createPlayer("capture://image");
            else
                captureCamera = Manager.createPlayer("capture://video");

            captureCamera.realize();
            VideoControl cameraControl = (VideoControl)captureCamera.getControl("VideoControl");
            cameraControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);
            // Shrinks the preview to 120x160 when smallCamera is 1.
            if (MessengerCanvas2.smallCamera == 1)
                cameraControl.setDisplaySize(120, 160); //small display size
            captureCamera.start();

            switch (i) {
                case 1: comparator = "&width=120&height=160"; break;
                case 2: comparator = "&width=240&height=320"; break;
                case 3: comparator = "&width=288&height=352"; break;
                case 4: comparator = "&width=480&height=640"; break;
                case 5: comparator = "&width=160&height=120"; break;
                case 6: comparator = "&width=320&height=240"; break;
                case 7: comparator = "&width=352&height=288"; break;
                case 8: comparator = "&width=640&height=480"; break;
            }

            // Size failures are caught here so they are recorded as 0 and the method still returns
            // true; a value of i outside 1 to 8 takes no snapshot.
            try {
                if (comparator != null) {
                    snapshotData = cameraControl.getSnapshot(new StringBuffer("encoding=jpeg").append(comparator).toString());
                    MessengerCanvas2.saveCameraSize(i, 1);
                }
            } catch (Exception e) {
                MessengerCanvas2.saveCameraSize(i, 0);
            }

            return true;
        } catch (Exception e) {
        } finally {
            if (captureCamera != null) {
                try {
                    captureCamera.stop();
                } catch (Exception e) {}
                captureCamera.close();
            }

            snapshotData = null;
        }
        return false;
    }

    /**
     * Reads the stored text for id 1 (server) or id 2 (port). It returns null when the store is
     * empty, the id is unknown, or anything fails; no default is written.
     */
    public static String loadServerValue(int setting) {
        String returnValue = null;
        RecordStore rs = null;

        try {
            switch (setting) {
                case 1:
                    rs = MultiME.openRecordStore("Server", true, "dt");
                    break;
                case 2:
                    rs = MultiME.openRecordStore("Port", true, "dt");
                    break;
            }

            byte[] data = null;
            if (rs.getNumRecords() == 0)
                return returnValue;
            else {
                data = rs.getRecord(1);
                returnValue = (new String(data));
            }
        } catch (Exception e) {
        } finally {
            closeStore(rs);
        }
        return returnValue;
    }

    /**
     * Stores the text for id 1 or 2, adding record 1 the first time and overwriting it afterwards.
     * A null val or an unknown id throws inside the try and nothing is written.
     */
    public static void saveServerValue(int setting, String val) {
        RecordStore rs = null;

        try {
            switch (setting) {
                case 1:
                    rs = MultiME.openRecordStore("Server", true, "dt");
                    break;
                case 2:
                    rs = MultiME.openRecordStore("Port", true, "dt");
                    break;
            }

            byte[] data = val.getBytes();
            if (rs.getNumRecords() == 0)
                rs.addRecord(data, 0, data.length);
            else
                rs.setRecord(1, data, 0, data.length);
        } catch (Exception e) {
        } finally {
            closeStore(rs);
        }
    }

    /**
     * Closes a store while ignoring null and close errors, so each settings method can call it
     * from finally without an extra check.
     */
    public static void closeStore(RecordStore rs) {
        try {
            if (rs != null)
                rs.closeRecordStore();
        } catch (Exception ee) {
        }
    }

    /**
     * Keeps up to five distinct room names in store "frms". A name already present returns at
     * once. At five entries, the first record yielded by the unordered enumeration (null
     * comparator) is deleted before adding. The store is closed and the enumeration destroyed on
     * every path.
     */
    public void rememberRecentItem(String item) {
        RecordStore rs = null;
        RecordEnumeration re = null;

        try {
            rs = MultiME.openRecordStore("frms", true, "dt");
            re = rs.enumerateRecords(null, null, false);
            for (int i = 1; i <= rs.getNumRecords(); i++) {
                if (item.compareTo(new String(re.nextRecord())) == 0)
                    return;
            }

            re.reset();
            if (rs.getNumRecords() >= 5)
                rs.deleteRecord(re.nextRecordId());
            rs.addRecord(item.getBytes(), 0, item.getBytes().length);
        } catch (Exception e) {
        } finally {
            closeStore(rs);
            if (re != null) { re.destroy(); re = null; }
        }
    }

    /**
     * Joins all stored room names, each preceded by ";". For example, stored "A" and "B" give
     * ";A;B". The store is opened without creating it, so a missing store throws and the result
     * stays "". The order follows the unordered enumeration.
     */
    private String loadRecentItems() {
        String recentItems = "";
        RecordStore rs = null;
        RecordEnumeration re = null;

        try {
            rs = MultiME.openRecordStore("frms", false, "dt");
            re = rs.enumerateRecords(null, null, false);
            while (re.hasNextElement())
                recentItems = new StringBuffer(recentItems).append(";").append(new String(re.nextRecord())).toString();
        } catch (Exception e) {
        } finally {
            closeStore(rs);
            if (re != null) { re.destroy(); re = null; }
        }
        return recentItems;
    }

    /**
     * Opens an info overlay (menuState 20, notifyMenu) or an error overlay (any other state,
     * errorMenu) on top of screen currentScreen. The int parameter currentScreen hides the field
     * of the same name and is a screen id. previousMenu is the menu state that Back or Continue
     * returns to, and alertCmd becomes pendingAction for the following Continue.
     */
    public void showAlert(String alertText, int alertCmd, String alertTitle, int previousMenu, int currentScreen, int menuState) {
        pendingAction = alertCmd;
        screenId = currentScreen;
        if (menuState == 20) {
            this.notifyMenu = new MenuScreen(this, menuState, alertTitle, previousMenu);
            notifyMenu.setText(alertText);
        } else {
            this.errorMenu = new MenuScreen(this, menuState, alertTitle, previousMenu);
            errorMenu.setText(alertText);
        }
        setMenuState(menuState);
    }

    /**
     * Synchronized with the other login-flow methods. It moves the display back from any text box
     * to this canvas and shows progress overlay 23. Back from that overlay cancels the connection
     * and stops the progress, returning to previousMenu.
     */
    public synchronized void showProgress(String title, int previousMenu, String text) {
        setMenuState(23);
        statusMenu = new MenuScreen(this, 23, title, previousMenu);
        statusMenu.setText(text);
        display.setCurrent(this);
        statusMenu.startProgress();
    }

    /**
     * Builds IM menu 24 for imProtocol, returning to the state open when it was built. Remove IM
     * gets item type 2 unless that service is linked. An imProtocol outside 85 to 87 leaves the
     * title null.
     */
    public synchronized void showImMenu() {
        String protocolName = null;
        int isLinked = 0;

        if (imProtocol == 85) {
            protocolName = "MSN";
            if (MessengerCanvas2.msnLinked)
                isLinked = 1;
        } else if (imProtocol == 86) {
            protocolName = "Yahoo!";
            if (MessengerCanvas2.yahooLinked)
                isLinked = 1;
        } else if (imProtocol == 87) {
            protocolName = "AIM";
            if (MessengerCanvas2.aimLinked)
                isLinked = 1;
        }

        currentMenu = new MenuScreen(this, 24, protocolName, getMenuState());
        currentMenu.addItem(-1, "Sign In", (byte) 1, null, -1);
        currentMenu.addItem(-1, "Sign Out", (byte) 1, null, -1);
        currentMenu.addItem(-1, null, (byte) 1, null, -1);
        currentMenu.addItem(-1, "Add/Edit IM", (byte) 1, null, -1);
        currentMenu.addItem(-1, "Remove IM", (isLinked != 0 ? (byte) 1 : (byte) 2), null, -1);
        setMenuState(24);
    }

    /**
     * Builds camera menu 36, which returns to settings state 3. Item values 0 to 8 equal the item
     * positions, so the selected index saved as setting 8 identifies the size. "*" marks the
     * stored choice, and sizes whose calibration stored 0 get item type 2.
     */
    public void showCameraMenu() {
        int selected = MessengerCanvas2.loadSetting(8);
        currentMenu = new MenuScreen(this, 36, "Camera Settings", 3);
        currentMenu.addItem(-1, "Camera Default", (byte) 1, (selected == 0 ? "*" : null), 0);
        currentMenu.addItem(-1, "120x160", (MessengerCanvas2.loadCameraSize(1) == 0 ? (byte) 2 : (byte) 1), (selected == 1 ? "*" : null), 1);
        currentMenu.addItem(-1, "240x320", (MessengerCanvas2.loadCameraSize(2) == 0 ? (byte) 2 : (byte) 1), (selected == 2 ? "*" : null), 2);
        currentMenu.addItem(-1, "288x352", (MessengerCanvas2.loadCameraSize(3) == 0 ? (byte) 2 : (byte) 1), (selected == 3 ? "*" : null), 3);
        currentMenu.addItem(-1, "480x640", (MessengerCanvas2.loadCameraSize(4) == 0 ? (byte) 2 : (byte) 1), (selected == 4 ? "*" : null), 4);
        currentMenu.addItem(-1, "160x120", (MessengerCanvas2.loadCameraSize(5) == 0 ? (byte) 2 : (byte) 1), (selected == 5 ? "*" : null), 5);
        currentMenu.addItem(-1, "320x240", (MessengerCanvas2.loadCameraSize(6) == 0 ? (byte) 2 : (byte) 1), (selected == 6 ? "*" : null), 6);
        currentMenu.addItem(-1, "352x288", (MessengerCanvas2.loadCameraSize(7) == 0 ? (byte) 2 : (byte) 1), (selected == 7 ? "*" : null), 7);
        currentMenu.addItem(-1, "640x480", (MessengerCanvas2.loadCameraSize(8) == 0 ? (byte) 2 : (byte) 1), (selected == 8 ? "*" : null), 8);
        setMenuState(36);
    }

    /**
     * Runs the first remaining login step at or after stage; later stages are reached when
     * Continue or Back calls back in. Stage 0: if TCP is stored but HTTP is in use, show an info
     * alert whose action 20 calls advanceLogin(1). Stage 1 or below: an unactivated account goes
     * to screen 41. Stage 2 or below: an announcement shows with action 14, whose Continue calls
     * advanceLogin(3). Stage 3: set up or connect the IM accounts.
     */
    public synchronized void advanceLogin(int stage) {
        if (stage == 0 && MessengerCanvas2.loadSetting(10) == MessengerMidlet.tcpMode && MessengerMidlet.connectionMode == MessengerMidlet.httpMode)
            showAlert("Your current connection is connected through HTTP instead of TCP.", 20, "Info", 0, screenId, 20);
        else if (stage <= 1 && !MessengerCanvas2.accountActivated) {
            screenId = 41;
            MessengerCanvas2.needsActivation = false;
            setMenuState(0);
        } else if (stage <= 2 && (MessengerCanvas2.announcement != null || MessengerCanvas2.maintenanceUrl != null)) {
            if (MessengerCanvas2.announcementType == 1)
                showAlert(MessengerCanvas2.announcement, 14, "Announcement", 0, screenId, 20);
            else {
                pendingAction = 14;
                openSession(MessengerCanvas2.maintenanceUrl, null, 48);
            }
        } else if (stage <= 3) {
            // Offers setup form 22 for the first service whose auto-connect setting is on but is
            // not linked, checked in the order 85, 86, 87. Declining with Back clears that setting
            // and calls advanceLogin(3) again, moving to the next service.
            imProtocol = 85;
            loginStage = 0; setMenuState(0);
            if (MessengerCanvas2.loadSetting(4) == 1 && !MessengerCanvas2.msnLinked) {
                // Setting currentScreen to null forces paint to build form 22 with the new
                // protocol's title and name.
                screenId = 22; currentScreen = null; imProtocol = 85;
            } else if (MessengerCanvas2.loadSetting(5) == 1 && !MessengerCanvas2.yahooLinked) {
                screenId = 22; currentScreen = null; imProtocol = 86;
            } else if (MessengerCanvas2.loadSetting(7) == 1 && !MessengerCanvas2.aimLinked) {
                screenId = 22; currentScreen = null; imProtocol = 87;
            } else {
                // All services are either off or already linked, so auto-connect starts from
                // imProtocol 85 with loginStage 1.
                loginStage = 1;
                screenId = 10; imProtocol = 85;
                connectNextProtocol();
            }
        }
    }

    /**
     * Signs into the first service whose setting is on, at or after imProtocol: 85 only when
     * imProtocol is 85, 86 when it is at most 86, 87 when it is at most 87. Each sends command 206
     * with code 2, 4 or 3 and the showOffline flag. On error, Back in state 21 advances imProtocol
     * and calls this again. With none left, loginStage becomes 4 and the list shows.
     */
    public synchronized void connectNextProtocol() {
        if (MessengerCanvas2.loadSetting(4) == 1 && imProtocol == 85) {
            showProgress("Connect", 0, "Connecting to MSN");
            connection.sendImCommand((short) 206, 2, 1, MessengerCanvas2.showOffline);
        } else if (MessengerCanvas2.loadSetting(5) == 1 && imProtocol <= 86) {
            showProgress("Connect", 0, "Connecting to Yahoo!");
            connection.sendImCommand((short) 206, 4, 1, MessengerCanvas2.showOffline);
        } else if (MessengerCanvas2.loadSetting(7) == 1 && imProtocol <= 87) {
            showProgress("Connect", 0, "Connecting to AIM");
            connection.sendImCommand((short) 206, 3, 1, MessengerCanvas2.showOffline);
        } else {
            loginStage = 4;
            screenId = 10; setMenuState(0);
        }
    }

    /**
     * Returns the text whole if it fits maxLineWidth. Otherwise it grows the prefix while the
     * prefix width stays under maxLineWidth minus the width of "...", then appends "...". For
     * example, with 6-pixel characters, a 9-pixel "..." and maxLineWidth 40, the limit is 31. i
     * stops at 6 because the five-character prefix (30) passes the test and the six-character one
     * (36) does not, so the first six characters plus "..." are returned.
     */
    public static String truncateText(String forTruncate, int maxLineWidth, Graphics screenGraphics) {
        if (screenGraphics.getFont().stringWidth(forTruncate) <= maxLineWidth)
            return forTruncate;

        int i = 1;
        while (i < forTruncate.length() &&
                 screenGraphics.getFont().stringWidth(forTruncate.substring(0, i)) < (maxLineWidth - screenGraphics.getFont().stringWidth("...")))
            i++;
        
        return forTruncate.substring(0, i).concat("...");
    }

    /**
     * Passes scrolling straight to the contact list view.
     */
    public void scrollContactList(int n, int s) {
        contactList.scroll(n, s);
    }
    
    // Phone number input may leave a trailing NUL character behind
    private void trimTrailingNull()
    {
        if (inputBox.getConstraints() == TextField.PHONENUMBER
            && inputBox.getString().length() > 0
            && inputBox.getString().charAt(inputBox.getString().length() - 1) == '\0')
        {
            inputBox.setString(inputBox.getString().substring(0, inputBox.getString().length() - 1));
        }
    }

    /**
     * Builds chat room menu 7 on the list screen. Each room item has value -1, meaning "join". The
     * action items have values 1 (More Rooms), 2 (Search) and 3 (Create Room), and Back in state 7
     * relies on the last item having value 3 to recognise this first list.
     */
    private void showChatRooms()
    {
        chatRoomPage = 1;
        currentMenu = new MenuScreen(this, 7, "Chat Rooms", 0);

        for (int i = 0; i < chatRooms.size(); i++)
        {
            ProfileData room = (ProfileData)chatRooms.elementAt(i);
            // Shows the room name from field 1 followed by fields 4 and 3 as "(x/y)".
            currentMenu.addItem(0, room.getString((short)1), (byte) 1, new StringBuffer("(").append(room.getValue((short)4)).append("/").append(room.getValue((short)3)).append(")").toString(), -1);
        }

        currentMenu.addItem(-1, null, (byte) 1, null, -1);
        currentMenu.addItem(-1, "More Rooms", (byte) 1, null, 1);
        currentMenu.addItem(-1, "Search", (byte) 1, null, 2);
        currentMenu.addItem(-1, "Create Room", (byte) 1, null, 3);
        screenId = 10;
        setMenuState(7);
    }

    /**
     * Rebuilds group menu 8 with each group's name and its group id as the item value, and returns
     * the item count. Callers skip the menu when the count is 1 or less and use item 0's value
     * directly.
     */
    private int chooseGroup(String title, int previousMenu)
    {
        groupMenu = new MenuScreen(this, 8, title, previousMenu);
        Vector vector = contactModel.getGroups();

        for (int i = 0; i < vector.size(); i++) {
            groupMenu.addItem(-1, ((Contact)vector.elementAt(i)).getGroupName(), (byte) 1, null, ((Contact)vector.elementAt(i)).getGroupId());
        }

        return groupMenu.getItemCount();
    }

    /**
     * Builds menu 29 for the open chat. Type 3 rooms offer private chat, kick and leave. Type 2
     * group chats offer add, invite, photo and close. Other chats offer add only when the contact
     * id is -1, invite and block only when a username exists, then photo and close. setCurrent
     * brings the canvas back when this is reached from a text box.
     */
    private void showContactMenu() {
        RoomUser room = contactList.getChat(contactList.getActiveIndex());
        setMenuState(29);
        currentMenu = new MenuScreen(this, 29, "Menu", 0);
        currentMenu.addItem(-1, "View User's Profile", (byte) 1, null, -1);

        if (room.getType() == 3)
        {
            currentMenu.addItem(-1, "Private Chat", (byte) 1, null, -1);
            currentMenu.addItem(-1, "Kick User", (byte) 1, null, -1);
            currentMenu.addItem(-1, "Leave Room", (byte) 1, null, -1);
        }
        else if (room.getType() == 2)
        {
            currentMenu.addItem(-1, "Add to Contact List", (byte) 1, null, -1);
            currentMenu.addItem(-1, "Invite User", (byte) 1, null, -1);
            currentMenu.addItem(-1, "Send Photo", (byte) 1, null, -1);
            currentMenu.addItem(-1, "Close Chat", (byte) 1, null, -1);
        }
        else
        {
            if (room.getContactId() == -1)
            {
                currentMenu.addItem(-1, "Add to Contact List", (byte) 1, null, -1);
            }

            if (room.getUsername() != null)
            {
                currentMenu.addItem(-1, "Invite User", (byte) 1, null, -1);
                currentMenu.addItem(-1, "Block User", (byte) 1, null, -1);
            }

            currentMenu.addItem(-1, "Send Photo", (byte) 1, null, -1);
            currentMenu.addItem(-1, "Close Chat", (byte) 1, null, -1);
        }

        room = null;
        display.setCurrent(this);
    }

    /**
     * Reopens the overlay that matches the selected list entry: type 3 gives chat rooms menu 10,
     * type 1 the contact menu 1, type 0 the group menu 2. Other types leave menuState unchanged.
     */
    private void returnToList()
    {
        switch (contactModel.getEntry(contactModel.getSelectedIndex()).getType())
        {
        case 3: setMenuState(10); break;
        case 1: setMenuState(1); break;
        case 0: setMenuState(2); break;
        }
    }

    /**
     * Handles every command from the canvas, cameraForm and text boxes. The meaning comes from the
     * command together with menuState, pendingAction, screenId and whether the text box is in
     * front. Some branches call this method again with another command to reuse its handling.
     * MultiME may take a command first, and nothing here runs when it does.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (MultiME.previewCommandAction(this, command, displayable))
            return;

        if (command == blankCommand) {
            // The blank command only fills the left softkey and does nothing.
            ;
        } else if (command == okCommand) {
            // Accepts the head file offer: opens the URL in its field 5 on web screen 48 with
            // command 998. The head is removed only after its URL has been read.
            loadPhase = 0;
            sessionLoader = new SessionLoader(this, connection);
            screenId = 48;
            menuState = 0;
            connection.sendTextCommand((short)998, peekPendingFile().getString((short)5));
            removePendingFile();
            sessionLoader.startLoading();
            repaint();
        } else if (command == noCommand) {
            // Declines the head file offer; the next offer, if any, appears on the following
            // paint.
            setMenuState(0);
            removePendingFile();
            repaint();
        } else if (command == captureCommand) {
            // Starting the capture and setting state 1 lets paint draw the camera view on the
            // canvas instead of cameraForm.
            cameraCapture.state = 1;
            display.setCurrent(this);
            cameraCapture.start();
            repaint();
        } else if (command == closeCommand) {
            switch (screenId) {
                case 1: screenId = 10; setMenuState(3); break;
                case 44: case 46: case 48:
                    // Closing a web screen cancels the transfer and finishes the loader. Action 14
                    // means the page was the login maintenance notice, so login resumes at stage
                    // 3; otherwise the chat or list reappears depending on whether a chat is open.
                    connection.cancel();
                    sessionLoader.finishLoading();

                    if (pendingAction == 14) {
                        pendingAction = 0;
                        advanceLogin(3);
                    } else if (contactList.getActiveIndex() == -1)
                        screenId = 10;
                    else
                        screenId = 6;

                    sessionLoader = null;
                    break;
                case 45:
                    // Camera and file browser return to web screen 48 while a web session still
                    // exists, which is how the photo-upload path comes back. Otherwise they return
                    // to the list or chat. The capture object is closed and set to null, so the
                    // next capture builds a new one.
                    if (sessionLoader != null)
                        screenId = 48;
                    else if (contactList.getActiveIndex() == -1)
                        screenId = 10;
                    else
                        screenId = 6;
                    display.setCurrent(this);
                    cameraCapture.close();
                    cameraCapture = null;
                    break;
                case 47:
                    if (sessionLoader != null)
                        screenId = 48;
                    else if (contactList.getActiveIndex() == -1)
                        screenId = 10;
                    else
                        screenId = 6;
                    fileBrowser = null;
                    break;
                case 36: screenId = 30; break;
                // Screen 18 returns to whatever form currentScreen still holds.
                case 18: screenId = currentScreen.id; break;
                case 12: screenId = 11; break;
                case 35: screenId = 34; break;
            }
            repaint();
        } else if (command == menuCommand) {
            // Menu on a chat opens contact menu 29. On the list, the overlay depends on the
            // selected entry type: 3 chat rooms, 4 mail, 0 group, 1 contact. Each fixed menu is
            // reset before showing.
            if (screenId == 6) {
                showContactMenu();
            } else if (screenId == 10) {
                Contact currentContact = contactModel.getEntry(contactModel.getSelectedIndex());
                if (currentContact.getType() == 3) {
                    setMenuState(10);
                    chatRoomsMenu.reset();
                }
                else if (currentContact.getType() == 4) {
                    setMenuState(39);
                    mailMenu.reset();
                }
                else if (currentContact.getType() == 0) {
                    // A group with no members gets an "Expand" entry with item type 2; otherwise
                    // the first entry toggles between Expand and Collapse.
                    if (currentContact.getMemberCount() == 0) {
                        collapseMenu.setItem(0, -1, "Expand", (byte) 2, null, -1);
                    } else {
                        collapseMenu.setItem(0, -1, (currentContact.isCollapsed() ? "Expand" : "Collapse"), (byte) 1, null, -1);
                    }
                    setMenuState(2);
                    collapseMenu.reset();
                } else if (currentContact.getType() == 1) {
                    // onPhone is true when the contact is reachable and its best presence is not
                    // 99. For example, a reachable contact with presence 99 gives false. With
                    // mailUrl known, such a contact gets Send Mail if it has a username, or a Chat
                    // entry of type 2 without one.
                    boolean onPhone = (!currentContact.isReachable() || currentContact.getBestPresence() == 99 ? false : true );

                    if (mailUrl != null) {
                        if (onPhone)
                            mainMenu.setItem(0, -1, "Chat", (byte) 1, null, -1);
                        else {
                            if (currentContact.getUsername() != null)
                                mainMenu.setItem(0, -1, "Send Mail", (byte) 1, null, -1);
                            else
                                mainMenu.setItem(0, -1, "Chat", (byte) 2, null, -1);
                        }
                    } else
                        mainMenu.setItem(0, -1, "Chat", (onPhone ? (byte) 1 : (byte) 2), null, -1);

                    setMenuState(1);
                    mainMenu.reset();
                }
            } else if (screenId == 48 || screenId == 44 || screenId == 46) {
                // Web menu 38 offers Continue only when the last page paint reported it as
                // resumable.
                currentMenu = new MenuScreen(this, 38, "Menu", getMenuState());

                if (resumable)
                    currentMenu.addItem(-1, "Continue", (byte)0, null, -1);
                
                currentMenu.addItem(-1, "Close Window", (byte)0, null, -1);
                setMenuState(38);
            }
            
            repaint();
        } else if (command == unblockCommand) {
            // The selected item text is the blocked username; progress returns to the current menu
            // on Back.
            showProgress("Blocked Users", getMenuState(),
                         new StringBuffer("Unblocking ").append(currentMenu.getItemText(currentMenu.getSelectedIndex())).toString());
            connection.setBlocked(currentMenu.getItemText(currentMenu.getSelectedIndex()), false);
        } else if (command == backCommand) {
            if (menuState > 0) {
                switch (menuState) {
                    // Group menu Back returns to the state it was opened from, with -1 treated as
                    // no menu.
                    case 8: setMenuState(groupMenu.getPreviousState() == -1 ? 0 : groupMenu.getPreviousState()); break;
                    case 9: case 3: case 27: case 25:
                        returnToList();
                        break;
                    case 21:
                        // Error overlay Back: previous state -1 returns to the login form and
                        // clears the contact model. Otherwise the previous menu is restored, and
                        // menus 7 and 29 are rebuilt because currentMenu has been replaced.
                        if (errorMenu.getPreviousState() == -1) {
                            screenId = 15;
                            contactModel.reset();
                            setMenuState(0);
                            break;
                        } else {
                            setMenuState(errorMenu.getPreviousState());
                            if (errorMenu.getPreviousState() == 7)
                                showChatRooms();
                            else if (errorMenu.getPreviousState() == 29)
                                showContactMenu();

                            // During auto-connect, dismissing an error counts as failure of the
                            // current service. Its setting is cleared and the next service is
                            // tried. For example, a failure while imProtocol is 85 saves setting 4
                            // as 0 and moves to 86.
                            if (loginStage == 1) {
                                if (imProtocol == 85) {
                                    imProtocol = 86;
                                    MessengerCanvas2.saveSetting(4, 0);
                                    connectNextProtocol();
                                } else if (imProtocol == 86) {
                                    imProtocol = 87;
                                    MessengerCanvas2.saveSetting(5, 0);
                                    connectNextProtocol();
                                } else {
                                    MessengerCanvas2.saveSetting(7, 0);
                                    screenId = 10;
                                    setMenuState(0);
                                }
                            }
                        }
                        break;
                    case 22:
                        // The IM menu is rebuilt because currentMenu was replaced by the
                        // confirmation's builder path.
                        if (blockConfirmMenu.getPreviousState() == 24)
                            showImMenu();
                        else
                            setMenuState(blockConfirmMenu.getPreviousState());
                        break;
                    case 23:
                        // Back on progress cancels the pending request and returns to the menu
                        // active when the progress was shown.
                        setMenuState(statusMenu.getPreviousState());
                        connection.cancel();
                        statusMenu.stopProgress();
                        break;
                    case 7: {
                        // The first room list (from showChatRooms) ends with Create Room, value 3,
                        // so Back returns to chat rooms menu 10. A results page ends with another
                        // value and goes back to the first list instead.
                        if (currentMenu.getItemValue(currentMenu.getItemCount() - 1) <= 3 && currentMenu.getItemValue(currentMenu.getItemCount() - 1) != -1)
                            setMenuState(10);
                        else
                            showChatRooms();
                        break;
                    }
                    case 24:
                        // Back from the IM menu goes up to the IM chooser 27.
                        loginStage = 2;
                        currentMenu = new MenuScreen(this, 27, "IMs", 0);
                        currentMenu.addItem(-1, "MSN", (byte) 1, null, -1);
                        currentMenu.addItem(-1, "Yahoo!", (byte) 1, null, -1);
                        currentMenu.addItem(-1, "AIM", (byte) 1, null, -1);
                        setMenuState(27);
                        break;
                    case 1: case 2: case 10:
                        setMenuState(0);
                        break;
                    case 29: setMenuState(0); break;
                    case 32: case 31: case 30: case 33: case 35:
                        showContactMenu();
                        break;
                    case 28: {
                        if (sessionLoader != null) {
                            screenId = 48;
                            setMenuState(0);
                        } else {
                            setMenuState(29);
                            showContactMenu();
                        }
                        break;
                    }
                    case 34: setMenuState(3); break;
                    case 40:
                        // Moving calibrationIndex past 8 and clearing the flag stops run's
                        // snapshot loop; the view returns to settings.
                        MessengerCanvas2.calibrationIndex = 9;
                        MessengerCanvas2.capturingCalibration = false;
                        setMenuState(3);
                        break;
                    // Any other overlay returns to the previous state recorded in its MenuScreen.
                    default: setMenuState(getActiveMenu().getPreviousState());
                        break;
                }
            } else if (display.getCurrent() == inputBox) {
                switch (pendingAction) {
                    case 4: screenId = 3; break;
                    case 6: screenId = 17; break;
                    case 13: screenId = 41; break;
                    case 15: screenId = 40; break;
                    case 10: setMenuState(2); break;
                    case 2: pendingAction = 1;
                            showTextInput("SMS Message:", (pendingText != null ? pendingText : ""), 160, 0);
                            return;
                    case 5: pendingAction = 4; showTextInput("Mobile Number", "", 320, TextField.PHONENUMBER); return;
                    case 38: showContactMenu(); break;
                    case 0: case 1: returnToList(); break;
                }

                display.setCurrent(this);
            } else if (menuState != -1 && screenId != 14 && screenId != 42 && screenId != 30) {
                switch (screenId) {
                    case 4:
                        if (contactList.getActiveIndex() == -1) {
                            screenId = 3;
                            break;
                        }
                        screenId = 6;
                        break;
                    case 34:
                    case 11: showChatRooms(); break;
                    case 9:
                        if (contactList.getActiveIndex() != -1)
                            showContactMenu();
                        else {
                            returnToList();
                            screenId = 10;
                        }
                        break;
                    case 3:
                    case 17:
                    case 23: returnToList(); screenId = 10; break;
                    case 13: screenId = 42; break;
                    case 40: screenId = 41; break;
                    case 22:
                        // Declining IM setup during login clears that service's auto-connect
                        // setting and continues at stage 3. For example, imProtocol 86 saves
                        // setting 5 as 0, so the next check skips it. During menu setup (stage 2)
                        // Back returns to the IM menu.
                        if (loginStage == 0) {
                            switch (imProtocol) {
                                case 87: MessengerCanvas2.saveSetting(7, 0); break;
                                case 86: MessengerCanvas2.saveSetting(5, 0); break;
                                case 85: MessengerCanvas2.saveSetting(4, 0); break;
                            }
                            advanceLogin(3);
                        } else if (loginStage == 2) {
                            loginStage = 4;
                            screenId = 10;
                            showImMenu();
                        }
                        break;
                    case 44: case 48:
                        // Back on a web page drops a locked action.
                        actionLocked = false;
                        break;
                    case 47:
                        // Back from a file preview returns the browser to its list state.
                        fileBrowser.state = 0;
                        fileBrowser.imageData = null;
                        fileBrowser.statusText = "Processing...";
                        break;
                }
            } else {
                screenId = 15; setMenuState(0);
            }

            repaint();
        } else if (command == selectCommand) {
            MenuScreen activeMenu;
            // Select acts on the overlay menu only when one is open and no web action is locked;
            // otherwise it confirms the web page's selection. Items for which isDisabled is true
            // are ignored.
            if ((activeMenu = getActiveMenu()) != null && !actionLocked) {
                if (!activeMenu.isDisabled(activeMenu.getSelectedIndex())) {
                    String menuText = activeMenu.getItemText(activeMenu.getSelectedIndex());

                    switch (menuState) {
                        case 9: {
                            int presence = 1;
                            // Presence item ids 10, 11, 12 and 14 map to presence values 1, 4, 3
                            // and 99; an unmatched id keeps 1.
                            switch (currentMenu.getItemId(currentMenu.getSelectedIndex())) {
                                case 10: presence = 1; break;
                                case 11: presence = 4; break;
                                case 12: presence = 3; break;
                                case 14: presence = 99; break;
                            }

                            MessengerCanvas2.this.showProgress("Presence", 0, "Changing Presence");
                            connection.setPresence(presence);
                            return;
                        }
                        case 25: {
                            // Protocol codes passed to openChat: 1 for the own service, 4, 6 and 5
                            // for the three external services.
                            if (currentMenu.getItemText(currentMenu.getSelectedIndex()).equals("mig33 chat"))
                                contactList.openChat(selectedContact, 1, 1);
                            else if (currentMenu.getItemText(currentMenu.getSelectedIndex()).equals("MSN chat"))
                                contactList.openChat(selectedContact, 4, 1);
                            else if (currentMenu.getItemText(currentMenu.getSelectedIndex()).equals("Yahoo! chat"))
                                contactList.openChat(selectedContact, 6, 1);
                            else if (currentMenu.getItemText(currentMenu.getSelectedIndex()).equals("AIM chat"))
                                contactList.openChat(selectedContact, 5, 1);

                            repaint();
                            return;
                        }
                        case 28: {
                            if (currentMenu.getItemText(currentMenu.getSelectedIndex()).equals("From Camera")) {
                                try {
                                    // screenId is set before the CameraCapture constructor runs,
                                    // so if it throws, the error alert goes to chat screen 6 with
                                    // the current pendingAction.
                                    screenId = 45;
                                    menuState = 0;
                                    cameraForm.deleteAll();
                                    cameraCapture = new CameraCapture(this);
                                    display.setCurrent(cameraForm);
                                } catch (Exception e) {
                                    showAlert(new StringBuffer("Ooops. Unfortunately we detected that your mobile phone does not support taking pictures from the application. Please contact mig33 support to confirm. ").append(e.getMessage()).toString(),
                                              pendingAction, "Error", 0, 6, 21);
                                    repaint();
                                }
                            } else if (currentMenu.getItemText(currentMenu.getSelectedIndex()).equals("From Storage")) {
                                screenId = 47;
                                menuState = 0;
                                fileBrowser = new FileBrowser(this);
                                fileBrowser.mode = 0;
                                fileBrowser.start();
                                repaint();
                            } else if (currentMenu.getItemText(currentMenu.getSelectedIndex()).equals("From Scrapbook")) {
                                if (photoScrapbookUrl == null) {
                                    showProgress("Send Photo", getMenuState(), "Retrieving Info...");
                                    connection.requestUrl((byte)6, null);
                                } else {
                                    openSession(photoScrapbookUrl, null, 48);
                                    repaint();
                                }
                            }
                            return;
                        }
                        case 7: {
                            // Values 1 to 5 are actions: browse, search form, create form, next
                            // page and previous page. Value -1 is a room to join.
                            if (currentMenu.getItemValue(currentMenu.getSelectedIndex()) != -1) {
                                if (currentMenu.getItemValue(currentMenu.getSelectedIndex()) == 1) {
                                    roomSearchText = null;
                                    MessengerCanvas2.this.showProgress("Chat Rooms", 0, "Retrieving...");
                                    connection.requestChatRooms(null, -1, null);
                                } else if (currentMenu.getItemValue(currentMenu.getSelectedIndex()) == 2) {
                                    screenId = 34;
                                    setMenuState(0);
                                } else if (currentMenu.getItemValue(currentMenu.getSelectedIndex()) == 3) {
                                    roomSearchText = null;
                                    screenId = 11;
                                    setMenuState(0);
                                } else if (currentMenu.getItemValue(currentMenu.getSelectedIndex()) == 4) {
                                    MessengerCanvas2.this.showProgress("Chat Rooms", 0, "Retrieving...");
                                    // The page counter is moved before the request, and the saved
                                    // search term keeps paging within the same search.
                                    connection.requestChatRooms((roomSearchText != null ? roomSearchText : null), ++chatRoomPage, null);
                                } else if (currentMenu.getItemValue(currentMenu.getSelectedIndex()) == 5) {
                                    MessengerCanvas2.this.showProgress("Chat Rooms", 0, "Retrieving...");
                                    connection.requestChatRooms((roomSearchText != null ? roomSearchText : null), --chatRoomPage, null);
                                }
                            } else {
                                // Joining records the name in the recent list and shows progress
                                // that returns to menu 7 on Back; command 703 carries the room
                                // name.
                                rememberRecentItem(currentMenu.getItemText(currentMenu.getSelectedIndex()));
                                MessengerCanvas2.this.showProgress("Chat Rooms", 7, "Joining chat room...");
                                connection.sendTextCommand((short)703, currentMenu.getItemText(currentMenu.getSelectedIndex()));
                                return;
                            }
                            repaint();
                            return;
                        }
                        case 27: {
                            // Sets imProtocol from the chosen name and opens its IM menu.
                            if (currentMenu.getItemText(currentMenu.getSelectedIndex()).equals("MSN"))
                                imProtocol = 85;
                            else if (currentMenu.getItemText(currentMenu.getSelectedIndex()).equals("Yahoo!"))
                                imProtocol = 86;
                            else if (currentMenu.getItemText(currentMenu.getSelectedIndex()).equals("AIM"))
                                imProtocol = 87;
                            showImMenu();
                            repaint();
                            return;
                        }
                        case 29: {
                            // Profile viewing depends on the chat type: rooms list their users
                            // (command 707), group chats fetch participants (command 754), and
                            // private chats request the profile URL with code 2. pendingAction 40
                            // records which path is waiting.
                            if (currentMenu.getItemText(currentMenu.getSelectedIndex()).equals("View User's Profile"))
                            {
                                RoomUser room = contactList.getChat(contactList.getActiveIndex());
                                if (room.getType() == 3)
                                {
                                    pendingAction = 40;
                                    MessengerCanvas2.this.showProgress("View User's Profile", getMenuState(), "List room users");
                                    connection.sendTextCommand((short)707, room.getRoomId());
                                }
                                else if (room.getType() == 2)
                                {
                                    pendingAction = 40;
                                    MessengerCanvas2.this.showProgress("Group Chat", 0, "Retrieving Info...");
                                    connection.sendTextCommand((short)754, room.getRoomId());
                                }
                                else if (room.getUsername() != null)
                                {
                                    MessengerCanvas2.this.showProgress("View Profile", getMenuState(), "Retrieving Info...");
                                    connection.requestUrl((byte)2, room.getUsername());
                                }

                                room = null;
                            }
                            else if (currentMenu.getItemText(currentMenu.getSelectedIndex()).equals("Invite User"))
                            {
                                // Invite lists only contacts of type 1 that have a username, whose
                                // presence is not 99, and that are not the logged-in user
                                // (credentials[0]). The contact model is locked while scanning.
                                currentMenu = new MenuScreen(MessengerCanvas2.this, 32, "Invite User", 0);
                                synchronized (contactModel)
                                {
                                    int size = contactModel.size();
                                    for (int i = 0; i < size; i++)
                                    {
                                        if (contactModel.getEntry(i).getType() == 1)
                                        {
                                            if (contactModel.getEntry(i).getUsername() != null && contactModel.getEntry(i).getPresence() != 99 &&
                                                            !contactModel.getEntry(i).getUsername().equals(ConnectionManager.credentials[0]))
                                            {
                                                currentMenu.addItem(-1, contactModel.getEntry(i).getUsername(), (byte) 1, null, -1);
                                            }
                                        }
                                    }
                                }

                                // With nobody to invite, a warning is shown whose Back returns to
                                // menu 29.
                                if (currentMenu.getItemCount() == 0)
                                    showAlert("None of your contacts are online.", pendingAction, "Warning", 29, screenId, 21);
                                else
                                    setMenuState(32);
                            }
                            else if (currentMenu.getItemText(currentMenu.getSelectedIndex()).equals("Private Chat"))
                            {
                                // Private chat and kick both send command 707; pendingAction 41 or
                                // 39 records which one is waiting for the reply.
                                pendingAction = 41;
                                MessengerCanvas2.this.showProgress("Private Chat", 29, "Retrieving...");
                                connection.sendTextCommand((short)707, contactList.getChat(contactList.getActiveIndex()).getRoomId());
                            }
                            else if (currentMenu.getItemText(currentMenu.getSelectedIndex()).equals("Kick User"))
                            {
                                pendingAction = 39;
                                MessengerCanvas2.this.showProgress("Kick User", 29, "Retrieving...");
                                connection.sendTextCommand((short)707, contactList.getChat(contactList.getActiveIndex()).getRoomId());
                            }
                            else if (currentMenu.getItemText(currentMenu.getSelectedIndex()).equals("Leave Room"))
                            {
                                MessengerCanvas2.this.showProgress("Leave Room", 0, "Processing...");
                                connection.sendTextCommand((short)704, contactList.getChat(contactList.getActiveIndex()).getRoomId());
                            }
                            else if (currentMenu.getItemText(currentMenu.getSelectedIndex()).equals("Add to Contact List"))
                            {
                                // A chat with a username opens form 4 pre-filled, so paint keeps
                                // it. A group chat first fetches participants with action 42, and
                                // menu 35 then pre-fills the form from the chosen name.
                                if (contactList.getChat(contactList.getActiveIndex()).getUsername() != null)
                                {
                                    currentScreen = new FormScreen("Add mig33 contact", 4, contactList.getChat(contactList.getActiveIndex()).getUsername());
                                    screenId = 4;
                                    setMenuState(0);
                                }
                                else
                                {
                                    pendingAction = 42;
                                    MessengerCanvas2.this.showProgress("Group Chat", 0, "Retrieving Info...");
                                    connection.sendTextCommand((short)754, contactList.getChat(contactList.getActiveIndex()).getRoomId());
                                }
                            }
                            else if (currentMenu.getItemText(currentMenu.getSelectedIndex()).equals("Block User"))
                            {
                                // Confirmation with action 35; its Continue sends the block
                                // request for the chat's username.
                                pendingAction = 35;
                                blockConfirmMenu = new MenuScreen(MessengerCanvas2.this, 22, "Block User", getMenuState());
                                blockConfirmMenu.setText(new StringBuffer("Are you sure you would like to block ").append(contactList.getChat(contactList.getActiveIndex()).getUsername()).append(" ?").toString());
                                setMenuState(22);
                            }
                            else if (currentMenu.getItemText(currentMenu.getSelectedIndex()).equals("Close Chat"))
                            {
                                // Group chats must be left on the server with command 753; other
                                // chats are only closed locally.
                                if (contactList.getChat(contactList.getActiveIndex()).getType() == 2)
                                {
                                    MessengerCanvas2.this.showProgress("Leave Room", 0, "Leaving group chat...");
                                    connection.sendTextCommand((short)753, contactList.getChat(contactList.getActiveIndex()).getRoomId());
                                }
                                else
                                {
                                    contactList.closeActiveChat();
                                    setMenuState(0);
                                }
                            }
                            else if (currentMenu.getItemText(currentMenu.getSelectedIndex()).equals("Send Photo")) {
                                // pendingAction -1 marks the photo as going to the chat, as
                                // opposed to 26 for an upload. Camera and storage entries get item
                                // type 2 when unsupported.
                                currentMenu = new MenuScreen(MessengerCanvas2.this, 28, "Send Photo", getMenuState());
                                pendingAction = -1;
                                currentMenu.addItem(-1, "From Camera", (CameraSupport.isCameraSupported() ? (byte) 1 : (byte) 2), null, -1);
                                currentMenu.addItem(-1, "From Storage", (CameraSupport.isStorageSupported() ? (byte) 1 : (byte) 2), null, -1);
                                currentMenu.addItem(-1, "From Scrapbook", (byte) 1, null, -1);
                                setMenuState(28);
                            }
                            repaint();
                            return;
                        }
                        case 30: {
                            // The selected name is kicked from the open room.
                            MessengerCanvas2.this.showProgress("Kick User", 0, "Request Kick...");
                            connection.kickUser(currentMenu.getItemText(currentMenu.getSelectedIndex()), contactList.getChat(contactList.getActiveIndex()).getRoomId());
                            return;
                        }
                        case 31: {
                            // Item 0 asks for a username to chat with. Any other item opens a chat
                            // with a temporary contact whose field 57 holds that name.
                            if (currentMenu.getSelectedIndex() == 0) {
                                pendingAction = 38;
                                showTextInput("Enter Username", "", 320, 0);
                            } else {
                                Contact newContact = new Contact(currentMenu.getItemText(currentMenu.getSelectedIndex()), 1, 1, 0);
                                newContact.setField(57, currentMenu.getItemText(currentMenu.getSelectedIndex()));
                                contactList.openChat(newContact, 1, 1);
                                setMenuState(0);
                                repaint();
                            }
                            return;
                        }
                        case 32: {
                            showProgress("Invite User", getMenuState(), "Inviting user...");
                            // In a room the username argument is null and the room id is used; in
                            // a private chat the room id is null and the chat's username is
                            // passed.
                            connection.inviteUser(contactList.getChat(contactList.getActiveIndex()).getRoomId() != null ? null : contactList.getChat(contactList.getActiveIndex()).getUsername(),
                                          currentMenu.getItemText(currentMenu.getSelectedIndex()), contactList.getChat(contactList.getActiveIndex()).getRoomId());
                            return;
                        }
                        case 33: {
                            showProgress("View Profile", getMenuState(), "Retrieving Info...");
                            connection.requestUrl((byte)2, currentMenu.getItemText(currentMenu.getSelectedIndex()));
                            return;
                        }
                        case 35: {
                            if (pendingAction == 42)
                            {
                                currentScreen = new FormScreen("Add mig33 contact", 4, currentMenu.getItemText(currentMenu.getSelectedIndex()));
                                screenId = 4;
                                setMenuState(0);
                            }
                            repaint();
                            return;
                        }
                        case 36: {
                            // The selected index equals the item value 0 to 8, so it is stored
                            // directly as camera setting 8.
                            saveSetting(8, currentMenu.getSelectedIndex());
                            setMenuState(currentMenu.getPreviousState());
                            repaint();
                            return;
                        }
                        case 38: {
                            // Close returns to the list and drops the web session. Continue closes
                            // the menu and issues Continue again, which with menuState 0 runs the
                            // web-screen branch on the selected page action.
                            if (currentMenu.getItemText(currentMenu.getSelectedIndex()).equals("Close Chat") || currentMenu.getItemText(currentMenu.getSelectedIndex()).equals("Close Window")) {
                                screenId = 10; setMenuState(0);
                                sessionLoader = null;
                            } else if (currentMenu.getItemText(currentMenu.getSelectedIndex()).equals("Continue")) {
                                setMenuState(0);
                                commandAction(MessengerCanvas2.this.continueCommand, MessengerCanvas2.this);
                            }
                            
                            repaint();
                            return;
                        }
                        default: {
                            int protocol;

                            // Fixed-menu entries are handled by their text, so renaming an item in
                            // buildMenus or setItem changes which branch runs.
                            if (menuText.compareTo("Chat") == 0) {
                                // Each available service adds an entry, and protocol keeps the
                                // last one added. With at most one entry the chat opens directly.
                                // For example, when only the service with code 4 qualifies, one
                                // entry exists and the chat opens with protocol 4.
                                protocol = 1;
                                selectedContact = contactModel.getEntry(contactModel.getSelectedIndex());
                                currentMenu = new MenuScreen(MessengerCanvas2.this, 25, "Chat", getMenuState());

                                if (selectedContact.getUsername() != null && selectedContact.getPresence() != 99) //mig33
                                    currentMenu.addItem(-1, "mig33 chat", (byte) 1, null, -1);
                                if (msnEnabled && selectedContact.getMsnName() != null && selectedContact.getMsnPresence() != 99) { //MSN
                                    currentMenu.addItem(-1, "MSN chat", (byte) 1, null, -1);
                                    protocol = 4;
                                }
                                if (yahooEnabled && selectedContact.getYahooName() != null && selectedContact.getYahooPresence() != 99) { //yahoo
                                    currentMenu.addItem(-1, "Yahoo! chat", (byte) 1, null, -1);
                                    protocol = 6;
                                }
                                if (aimEnabled && selectedContact.getAimName() != null && selectedContact.getAimPresence() != 99) { //AIM
                                    currentMenu.addItem(-1, "AIM chat", (byte) 1, null, -1);
                                    protocol = 5;
                                }
                                if (currentMenu.getItemCount() > 1)
                                    setMenuState(25);
                                else
                                    contactList.openChat(selectedContact, protocol, 1);
                                repaint();
                            }
                            else if (menuText.compareTo("Send Mail") == 0)
                            {
                                selectedContact = contactModel.getEntry(contactModel.getSelectedIndex());

                                // Action 8 sends the typed text as mail through sendMessage with
                                // type 9.
                                pendingAction = 8;
                                showTextInput("Write Message:", null, 320, 0);
                                menuState = 0;
                            }
                            else if (menuText.compareTo("View Profile") == 0)
                            {
                                String siteId = contactModel.getEntry(contactModel.getSelectedIndex()).getUsername();
                                if (siteId != null)
                                {
                                    MessengerCanvas2.this.showProgress("View Profile", getMenuState(), "Retrieving Info...");
                                    connection.requestUrl((byte)2, siteId);
                                }
                            }
                            else if (menuText.compareTo("View Details") == 0)
                            {
                                selectedContact = contactModel.getEntry(contactModel.getSelectedIndex());
                                currentScreen = new FormScreen("Contact Details", 9, null);
                                // Fills the details form by label from the selected contact. Only
                                // text items (type 0) are filled, and the username only when the
                                // contact has one.
                                for (int i = 0; i < currentScreen.getItemCount(); i++)
                                {
                                    if (currentScreen.getItemType(i) == 0)
                                    {
                                        if (currentScreen.getLabel(i).compareTo("Display Name") == 0)
                                        {
                                            currentScreen.setValue(i, selectedContact.getDisplayName());
                                        }
                                        else if (currentScreen.getLabel(i).compareTo("mig33 Username") == 0 && selectedContact.getUsername() != null)
                                        {
                                            currentScreen.setValue(i, selectedContact.getUsername());
                                        }
                                        else if (currentScreen.getLabel(i).compareTo("Mobile Number") == 0)
                                        {
                                            currentScreen.setValue(i, selectedContact.getMobileNumber());
                                        }
                                        else if (currentScreen.getLabel(i).compareTo("MSN Username") == 0)
                                        {
                                            currentScreen.setValue(i, selectedContact.getMsnName());
                                        }
                                        else if (currentScreen.getLabel(i).compareTo("Yahoo! ID") == 0)
                                        {
                                            currentScreen.setValue(i, selectedContact.getYahooName());
                                        }
                                        else if (currentScreen.getLabel(i).compareTo("AIM Username") == 0)
                                        {
                                            currentScreen.setValue(i, selectedContact.getAimName());
                                        }
                                    }
                                }

                                screenId = 9;
                                setMenuState(0);
                                repaint();
                                return;
                            }
                            else if (menuText.compareTo("Sign In") == 0)
                            {
                                // Sign In sends command 206 with service code 2, 4 or 3 for
                                // imProtocol 85, 86 or 87.
                                MessengerCanvas2.this.showProgress("Connect", getMenuState(), new StringBuffer("Connecting to ").append(getProtocolName()).toString());
                                connection.sendImCommand(((short)206), (imProtocol == 85 ? 2 : (imProtocol == 86 ? 4 : 3)), 1, MessengerCanvas2.showOffline);
                            }
                            else if (menuText.compareTo("Sign Out") == 0)
                            {
                                MessengerCanvas2.this.showProgress("Disconnect", getMenuState(), new StringBuffer("Disconnecting from ").append(getProtocolName()).toString());
                                // Sign Out sends command 302 for the same service code.
                                connection.sendImCommand(((short)302), (imProtocol == 85 ? 2 : (imProtocol == 86 ? 4 : 3)), -1, false);
                            }
                            else if (menuText.compareTo("Add/Edit IM") == 0)
                            {
                                // Without cached IM settings they are fetched (command 905) first.
                                // Otherwise the setup form is pre-filled from the protocol's
                                // username and password fields, with null shown as "". Setting
                                // loginStage 2 makes Back from the form return to the IM menu.
                                loginStage = 2;
                                if(imSettings == null)
                                {
                                    MessengerCanvas2.this.showProgress("IM Details", getMenuState(), "Retrieving Info...");
                                    connection.sendCommand((short)905);
                                }
                                else
                                {
                                    if (imProtocol == 85)
                                    {
                                        currentScreen = new FormScreen("MSN Setup", 22, "MSN");
                                        currentScreen.setCredentials(imSettings.getString((short)15) != null ?
                                                        imSettings.getString((short)15) : "",
                                                        imSettings.getString((short)16) != null ?
                                                        imSettings.getString((short)16) : "");
                                    }
                                    else if (imProtocol == 86)
                                    {
                                        currentScreen = new FormScreen("Yahoo! Setup", 22, "Yahoo!");
                                        currentScreen.setCredentials(imSettings.getString((short)18) != null ?
                                                        imSettings.getString((short)18) : "",
                                                        imSettings.getString((short)19) != null ?
                                                        imSettings.getString((short)19) : "");
                                    }
                                    else if (imProtocol == 87)
                                    {
                                        currentScreen = new FormScreen("AIM Setup", 22, "AIM");
                                        currentScreen.setCredentials(imSettings.getString((short)21) != null ?
                                                        imSettings.getString((short)21) : "",
                                                        imSettings.getString((short)22) != null ?
                                                        imSettings.getString((short)22) : "");
                                    }

                                    screenId = 22; setMenuState(0);
                                    repaint();
                                }

                                return;
                            }
                            else if (menuText.compareTo("Open Chat Rooms") == 0)
                            {
                                // Opening rooms clears the cached list, forgets the search term,
                                // and sends the recent room names with the request.
                                roomSearchText = null;
                                chatRooms.removeAllElements();
                                MessengerCanvas2.this.showProgress("Chat Rooms", 0, "Retrieving...");
                                connection.requestChatRooms(null, -1, loadRecentItems());
                            }
                            else if (menuText.compareTo("Open Mail") == 0)
                            {
                                openSession(mailUrl, null, 48);
                                repaint();
                                return;
                            }
                            else if (menuText.compareTo("Expand") == 0)
                            {
                                // Collapsing and expanding change the model under its lock;
                                // collapse also rebuilds the visible list.
                                synchronized (contactModel)
                                {
                                    contactModel.setCollapsed(false, contactModel.getSelectedIndex());
                                }

                                setMenuState(0);
                                repaint();
                                return;
                            }
                            else if (menuText.compareTo("Collapse") == 0)
                            {
                                synchronized (contactModel)
                                {
                                    contactModel.setCollapsed(true, contactModel.getSelectedIndex());
                                    contactModel.rebuild(true);
                                }
                                setMenuState(0);
                                repaint();
                                return;
                            }
                            else if (menuText.compareTo("Delete Contact") == 0)
                            {
                                // Action 21 makes the confirmation's Continue send command 406
                                // with the contact id. The extra sentence appears when the contact
                                // has any external IM name.
                                pendingAction = 21;
                                selectedContact = contactModel.getEntry(contactModel.getSelectedIndex());

                                blockConfirmMenu = new MenuScreen(MessengerCanvas2.this, 22, "Delete Contact", getMenuState());
                                blockConfirmMenu.setText(new StringBuffer("You are about to delete \"")
                                                    .append(selectedContact.getDisplayName()).append("\" from your contact list.")
                                                    .append(((selectedContact.getMsnName() == null && selectedContact.getYahooName() == null && selectedContact.getAimName() == null) ? "" : "This will also delete this contact from your desktop IM."))
                                                    .toString());
                                setMenuState(22);
                                repaint();
                                return;
                            }
                            else if (menuText.compareTo("Delete Group") == 0)
                            {
                                // A group can be deleted only when it has no members and at least
                                // two groups exist. Continue then sends command 409 with its group
                                // id.
                                selectedGroup = contactModel.getEntry(contactModel.getSelectedIndex());
                                if (selectedGroup.getMemberCount() == 0)
                                {
                                    if (contactModel.getGroups().size() > 1)
                                    {
                                        pendingAction = 22;
                                        blockConfirmMenu = new MenuScreen(MessengerCanvas2.this, 22, "Delete Group", getMenuState());
                                        blockConfirmMenu.setText(new StringBuffer("You are about to delete the group \"").append(selectedGroup.getGroupName()).append("\" from your contact list.").toString());
                                        setMenuState(22);
                                    }
                                    else
                                    {
                                        showAlert("You must have at least one group.", pendingAction, "Warning", 2, screenId, 21);
                                    }
                                }
                                else
                                {
                                    showAlert("Group must be empty and must not contain hidden contacts.", pendingAction, "Warning", 2, screenId, 21);
                                }
                                repaint();
                                return;
                            }
                            else if (menuText.compareTo("Exit") == 0)
                            {
                                // Exit logs out with command 300.
                                showProgress("Logout", 0, "Logging Out...");
                                connection.sendCommand(((short)300));
                            }
                            else if (menuText.compareTo("About mig33") == 0)
                            {
                                screenId = 1; setMenuState(0);
                                repaint();
                                return;
                            }
                            else if (menuText.compareTo("Make Call") == 0)
                            {
                                // Make Call pre-fills the call form. The destination comes from
                                // the selected contact's mobile number when it is a contact entry,
                                // and the origin from originNumber.
                                if (MessengerCanvas2.accountActivated)
                                {
                                    boolean gotNumber = false;
                                    screenId = 17; setMenuState(0);
                                    currentScreen = new FormScreen("Make Call", 17, null);
                                    Contact contact = contactModel.getEntry(contactModel.getSelectedIndex());
                                    for (int i = 0; i < currentScreen.getItemCount(); i++)
                                    {
                                        if (currentScreen.getItemType(i) == 0)
                                        {
                                            if (currentScreen.getLabel(i) != null && currentScreen.getLabel(i).equals("Destination Number"))
                                            {
                                                if (contact.getType() == 1 && contact.getMobileNumber() != null)
                                                {
                                                    currentScreen.setValue(i, contact.getMobileNumber());
                                                    gotNumber = true;
                                                }
                                            }
                                            else if (currentScreen.getLabel(i) != null && currentScreen.getLabel(i).equals("Origin Number"))
                                            {
                                                currentScreen.setValue(i, MessengerCanvas2.originNumber);
                                                if (gotNumber)
                                                {
                                                    // Move the selection onto the next button
                                                    while (currentScreen.getItemType(i) != 5)
                                                        i++;
                                                    currentScreen.setSelectedIndex(i);
                                                }
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    // Unactivated accounts get a confirmation with action 23 that
                                    // opens activation screen 41. needsActivation makes Remind me
                                    // later return to the list.
                                    MessengerCanvas2.needsActivation = true;
                                    blockConfirmMenu = new MenuScreen(MessengerCanvas2.this, 22, "Info", getMenuState());
                                    blockConfirmMenu.setText("You need to activate your account first.");
                                    setMenuState(22);
                                    pendingAction = 23;
                                }
                                repaint();
                                return;
                            }
                            else if (menuText.compareTo("Add Contact") == 0)
                            {
                                screenId = 3; setMenuState(0);
                                repaint();
                                return;
                            }
                            else if (menuText.compareTo("Invite Friend") == 0)
                            {
                                screenId = 23; setMenuState(0);
                                repaint();
                                return;
                            }
                            else if (menuText.compareTo("My Scrapbook") == 0)
                            {
                                if (myScrapbookUrl == null)
                                {
                                    MessengerCanvas2.this.showProgress("My Scrapbook", getMenuState(), "Retrieving Info...");
                                    connection.requestUrl((byte)1, null);
                                }
                                else
                                {
                                    openSession(myScrapbookUrl, null, 48);
                                    repaint();
                                }

                                return;
                            }
                            else if (menuText.compareTo("mig33 Community") == 0)
                            {
                                if (communityUrl == null)
                                {
                                    MessengerCanvas2.this.showProgress("mig33 Community", getMenuState(), "Retrieving Info...");
                                    connection.requestUrl((byte)5, null);
                                }
                                else
                                {
                                    openSession(communityUrl, null, 48);
                                    repaint();
                                }

                                return;
                            }
                            else if (menuText.compareTo("Add Group") == 0 || menuText.compareTo("Rename Group") == 0)
                            {
                                // Action 0 adds a group and 10 renames the selected one; the text
                                // box Continue reads the name.
                                if (menuText.compareTo("Add Group") == 0)
                                {
                                    pendingAction = 0;
                                }
                                else if( menuText.compareTo("Rename Group") == 0)
                                {
                                    pendingAction = 10;
                                    selectedGroup = contactModel.getEntry(contactModel.getSelectedIndex());
                                }

                                setMenuState(0);
                                showTextInput((menuText.equals("Add Group") ? "Group Name" : "New Group Name"), "", 320, 0);
                            }
                            else if (menuText.compareTo("Send SMS") == 0)
                            {
                                // SMS takes two inputs. The message comes first, and the contact
                                // is remembered only for contact entries so its number can
                                // pre-fill step two.
                                if (MessengerCanvas2.accountActivated)
                                {
                                    pendingAction = 1;
                                    selectedContact = null;
                                    selectedGroup = null;
                                    if (contactModel.getEntry(contactModel.getSelectedIndex()).getType() == 1)
                                        selectedContact = contactModel.getEntry(contactModel.getSelectedIndex());
                                    setMenuState(0);
                                    showTextInput("SMS Message:", "", 160, 0);
                                }
                                else
                                {
                                    MessengerCanvas2.needsActivation = true;
                                    pendingAction = 23;
                                    blockConfirmMenu = new MenuScreen(MessengerCanvas2.this, 22, "Info", getMenuState());
                                    blockConfirmMenu.setText("You need to activate your account first.");
                                    setMenuState(22);
                                    repaint();
                                }
                                return;
                            }
                            else if (menuText.compareTo("Settings") == 0)
                            {
                                // The connection label at index 3 is refreshed from the current
                                // mode each time settings opens.
                                setMenuState(3);
                                settingsMenu.reset();
                                settingsMenu.setItem(3, -1, "Current Conn.", (byte) 2,
                                               (MessengerMidlet.connectionMode == MessengerMidlet.httpMode ? "HTTP" : "TCP"), -1);
                                repaint();
                                return;
                            }
                            else if (menuText.compareTo("Save Password") == 0)
                            {
                                // Toggles the stored value and reads it back for the label. For
                                // example, a stored 1 saves 0 and shows "OFF".
                                MessengerCanvas2.saveSetting(1, (MessengerCanvas2.loadSetting(1) == 1 ? 0 : 1));
                                settingsMenu.setItem(0, -1, "Save Password", (byte) 1, (MessengerCanvas2.loadSetting(1) == 1 ? "ON" : "OFF"), -1);
                                setMenuState(3);
                                repaint();
                            }
                            else if (menuText.compareTo("Sound") == 0)
                            {
                                MessengerCanvas2.saveSetting(2, (MessengerCanvas2.loadSetting(2) == 1 ? 0 : 1));
                                settingsMenu.setItem(1, -1, "Sound", (byte) 1, (MessengerCanvas2.loadSetting(2) == 1 ? "ON" : "OFF"), -1);
                                setMenuState(3);
                                repaint();
                            }
                            else if (menuText.compareTo("Move to Group") == 0)
                            {
                                // Move to Group shows group menu 8; Finish on list screen 10 sends
                                // the move.
                                selectedContact = contactModel.getEntry(contactModel.getSelectedIndex());
                                chooseGroup("Add to Group", getMenuState());
                                setMenuState(8);
                                repaint();
                                return;
                            }
                            else if (menuText.compareTo("Set Presence") == 0)
                            {
                                // Item ids 10, 11, 12 and 14 are decoded by menu state 9 above.
                                currentMenu = new MenuScreen(MessengerCanvas2.this, 9, "Presence", 0);
                                currentMenu.addItem(10, "Online", (byte) 1, null, -1);
                                currentMenu.addItem(11, "Away", (byte) 1, null, -1);
                                currentMenu.addItem(12, "Busy", (byte) 1, null, -1);
                                currentMenu.addItem(14, "Appear Offline", (byte) 1, null, -1);
                                setMenuState(9);
                                repaint();
                                return;
                            }
                            else if (menuText.compareTo("My Profile") == 0)
                            {
                                if (myProfileUrl == null)
                                {
                                    MessengerCanvas2.this.showProgress("My Profile", getMenuState(), "Retrieving Info...");
                                    connection.requestUrl((byte)3, null);
                                }
                                else
                                {
                                    openSession(myProfileUrl, null, 48);
                                    repaint();
                                }

                                return;
                            }
                            else if (menuText.compareTo("My Account") == 0)
                            {
                                if (myAccountUrl == null)
                                {
                                    MessengerCanvas2.this.showProgress("My Account", getMenuState(), "Retrieving Info...");
                                    connection.requestUrl((byte)4, null);
                                }
                                else
                                {
                                    openSession(myAccountUrl, null, 48);
                                    repaint();
                                }

                                return;
                            }
                            else if (menuText.compareTo("Other IM") == 0)
                            {
                                currentMenu = new MenuScreen(MessengerCanvas2.this, 27, "IMs", 0);
                                currentMenu.addItem(-1, "MSN", (byte) 1, null, -1);
                                currentMenu.addItem(-1, "Yahoo!", (byte) 1, null, -1);
                                currentMenu.addItem(-1, "AIM", (byte) 1, null, -1);
                                setMenuState(27);
                                repaint();
                                return;
                            }
                            else if (menuText.compareTo("Remove IM") == 0)
                            {
                                pendingAction = 30;
                                blockConfirmMenu = new MenuScreen(MessengerCanvas2.this, 22, "Remove IM", 24);
                                blockConfirmMenu.setText(new StringBuffer("Removing ").append(getProtocolName()).append(" IM will remove all ").append(getProtocolName()).append(" contacts as well as your login details for that messenger.").toString());
                                setMenuState(22);
                                repaint();
                                return;
                            }
                            else if (menuText.compareTo("Blocked Users") == 0)
                            {
                                MessengerCanvas2.this.showProgress("Blocked Users", getMenuState(), "Retrieving...");
                                connection.requestBlockedUsers();
                                return;
                            }

                            // Retest clears calibration setting 9. Without stored calibration,
                            // progress menu 40 opens and run is notified to take snapshots 1 to 8;
                            // the percentage is calibrationIndex * 10, starting at "10%". With
                            // calibration stored, the size menu opens directly.
                            if (menuText.compareTo("Camera Settings") == 0 || menuText.compareTo("Camera Retest") == 0) {
                                if (menuText.compareTo("Camera Retest") == 0)
                                    MessengerCanvas2.saveSetting(9, 0);

                                MessengerCanvas2.calibrationIndex = 1;
                                if (MessengerCanvas2.loadSetting(9) == 0) {
                                    MessengerCanvas2.capturingCalibration = true;
                                    currentMenu = new MenuScreen(MessengerCanvas2.this, 40, "Camera Settings", 3);
                                    currentMenu.setText(new StringBuffer("Please wait.. ").append(calibrationIndex * 10).append("%").toString());
                                    setMenuState(40);

                                    synchronized (MessengerCanvas2.this) {
                                        try {
                                            MessengerCanvas2.this.notify();
                                        } catch (Exception e) {}
                                    }

                                    return;
                                } else {
                                    showCameraMenu();
                                    repaint();
                                }
                            }
                            break;
                        }
                    }
                }
            } else {                    
                // Without an overlay, or with a web action locked, Select confirms the web page's
                // current selection and unlocks it.
                sessionLoader.confirmSelection();
                actionLocked = false;
                repaint();
            }
        } else if (command == writeCommand) {
            // Chat messages use a dedicated text box with Send and Back and pendingAction 7.
            pendingAction = 7;
            setMenuState(0);
            inputBox = new TextBox("", "", 320, 0);
            inputBox.addCommand(sendCommand);
            inputBox.addCommand(backCommand);
            inputBox.setCommandListener(this);
            inputBox.setTitle("Write Message:");
            display.setCurrent(inputBox);
            defaultCommand = sendCommand;
        } else if (command == continueCommand || command == sendCommand) {
            // Continue with an overlay open is decided by pendingAction, which the dialog's
            // creator set.
            if (menuState > 0) {
                switch (pendingAction) {
                    // Actions 16, 12 and 44 just close the overlay; 12 also returns to login.
                    case 16: case 12: case 44:
                        setMenuState(0);
                        if (pendingAction == 12)
                            screenId = 15;
                        break;
                    // Action 46 closes the overlay and continues as if no menu were open.
                    case 46: setMenuState(0); commandAction(continueCommand, this); break;
                    case 35: MessengerCanvas2.this.showProgress("Block User", 29, "Processing...");
                        connection.setBlocked(contactList.getChat(contactList.getActiveIndex()).getUsername(), true);
                        break;
                    case 43: setMenuState(notifyMenu.getPreviousState()); break;
                    // Acknowledging the announcement clears it and continues login at stage 3.
                    case 14: announcement = null; setMenuState(0); pendingAction = 0; advanceLogin(3); break;
                    case 20: advanceLogin(1); break;
                    case 29:
                        MessengerCanvas2.this.showProgress("Make Call", 0, "Request Call Back...");
                        connection.requestCall(MessengerCanvas2.pendingText, MessengerCanvas2.callbackNumber, 0);
                        break;
                    case 30:
                        // Removing a service writes empty username and password fields for it and
                        // sends the settings; loginStage 3 marks this path.
                        loginStage = 3;
                        if (imSettings == null)
                            imSettings = new ProfileData((short)906);
                        if (imProtocol == 85) {
                            MessengerCanvas2.this.showProgress("Remove IM", getMenuState(), "Remove MSN...");
                            imSettings.addField(new ProfileField((short)15, ""));
                            imSettings.addField(new ProfileField((short)16, ""));
                        }
                        else if (imProtocol == 86) {
                            MessengerCanvas2.this.showProgress("Remove IM", getMenuState(), "Remove YAHOO...");
                            imSettings.addField(new ProfileField((short)18, ""));
                            imSettings.addField(new ProfileField((short)19, ""));
                        }
                        else if (imProtocol == 87) {
                            MessengerCanvas2.this.showProgress("Remove IM", getMenuState(), "Remove AIM...");
                            imSettings.addField(new ProfileField((short)21, ""));
                            imSettings.addField(new ProfileField((short)22, ""));
                        }
                        connection.sendImSettings();
                        break;
                    case 38:
                        // Starts a chat with the typed username in lower case, using a temporary
                        // contact.
                        if (inputBox.getString() != null && inputBox.getString().length() > 0) {
                            Contact newContact = new Contact(inputBox.getString().toLowerCase(), 1, 1, 0);
                            newContact.setField(57, inputBox.getString().toLowerCase());
                            contactList.openChat(newContact, 1, 1);
                            display.setCurrent(this);
                        }
                        break;
                    case 15:
                        if (inputBox.getString() != null && inputBox.getString().length() > 0) {
                            trimTrailingNull();
                            MessengerCanvas2.this.showProgress("Resend Code", 0, "Requesting Authentication Code...");
                            connection.sendTextCommand(((short)205), inputBox.getString());
                        }
                        return;
                    case 21:
                        MessengerCanvas2.this.showProgress("Delete Contact", 0, "Processing...");
                        connection.sendIdCommand(((short)406), selectedContact.getContactId());
                        return;
                    case 18:
                        // Continues login unless the prompt came from a blocked call or SMS, which
                        // returns to the list instead.
                        if (!needsActivation)
                            advanceLogin(1);
                        else {
                            MessengerCanvas2.needsActivation = false;
                            screenId = 10;
                            setMenuState(0);
                        }
                        break;
                    case 22:
                        MessengerCanvas2.this.showProgress("Delete Group", 0, "Processing...");
                        connection.sendIdCommand(((short)409), selectedGroup.getGroupId());
                        return;
                    case 19:
                        setMenuState(3);
                        break;
                    case 23:
                        screenId = 41;
                        setMenuState(0);
                        break;
                }
                
                repaint();
            } else if (display.getCurrent() == inputBox) {
                switch (pendingAction) {
                    case 7: {
                        // The message is added to the own chat history before sending. A room
                        // sends by room id, a listed contact by its name on the chat's protocol,
                        // and an unlisted user by username with contact id -1. Blank input returns
                        // and leaves the text box open.
                        String message = inputBox.getString().trim();
                        if (message.length() > 0) {
                            synchronized (contactList)
                            {
                                RoomUser user = contactList.getChat(contactList.getActiveIndex());
                                user.addMessage(0, ConnectionManager.credentials[0], message);

                                if (user.getRoomId() != null)
                                    connection.sendRoomMessage((short)user.getProtocol(), user.getRoomId(), message, user.getType(),
                                                   null, (short)1);
                                else if (user.getContactId() != -1)
                                {
                                    String listName = null;
                                    // Protocol codes 1, 4, 5 and 6 pick the username, or the name
                                    // on the matching external service, as the address.
                                    switch (user.getProtocol())
                                    {
                                    case 1: listName = user.getUsername(); break;
                                    case 4: listName = user.getMsnName(); break;
                                    case 5: listName = user.getAimName(); break;
                                    case 6: listName = user.getYahooName(); break;
                                    }

                                    connection.sendMessage((short)user.getProtocol(), listName,
                                                   user.getContactId(), message, null, (short)1);
                                }
                                else if (user.getUsername() != null)
                                {
                                    connection.sendMessage((short)user.getProtocol(), user.getUsername(), -1,
                                                   message, null, (short)1);
                                }
                            }

                            screenId = 6;
                        } else return;
                        break;
                    }
                    case 50:
                        // Usernames are lower-cased before being stored in the form; other fields
                        // are kept as typed.
                        if (!currentScreen.getLabel(currentScreen.getSelectedIndex()).equals("mig33 Username") &&
                                !currentScreen.getLabel(currentScreen.getSelectedIndex()).equals("Recipient username"))
                            currentScreen.setValue(currentScreen.getSelectedIndex(), inputBox.getString());
                        else
                            currentScreen.setValue(currentScreen.getSelectedIndex(), inputBox.getString().toLowerCase());
                        break;
                    // These actions return without switching back from the text box; showProgress
                    // does that when input is present, and empty input leaves the box open.
                    case 0: case 8: case 10:
                        if (inputBox.getString() != null && 
                                inputBox.getString().length() > 0) {
                            if (pendingAction == 0) {
                                MessengerCanvas2.this.showProgress("Add Group", 0, "Processing...");
                                connection.addGroup(inputBox.getString());
                            } else if (pendingAction == 10) {
                                MessengerCanvas2.this.showProgress("Update", 0, "Processing...");
                                connection.renameGroup(inputBox.getString(), selectedGroup.getGroupId());
                            } else if (pendingAction == 8) {
                                MessengerCanvas2.this.showProgress("Send Mail", 0, "Processing...");
                                connection.sendMessage(((short)9), selectedContact.getUsername(), selectedContact.getContactId(),
                                                         inputBox.getString(), null, (short)1);
                            }
                        }
                        return;
                    case 1:
                        // Saves the message text and asks for the number, pre-filled with the
                        // contact's mobile when known.
                        pendingText = inputBox.getString();
                        pendingAction = 2;
                        showTextInput("Mobile Number", (selectedContact != null && selectedContact.getMobileNumber() != null ? selectedContact.getMobileNumber() : ""), 320, TextField.PHONENUMBER);
                        return;
                    case 2:
                        if (inputBox.getString() != null && inputBox.getString().length() > 0) {
                            trimTrailingNull();
                            MessengerCanvas2.this.showProgress("SMS", 0, "Sending SMS...");
                            // Sends the saved text as type 2 to the typed number with contact id
                            // -1.
                            connection.sendMessage(((short)2), inputBox.getString(), -1, pendingText, null, (short)1);
                        }
                        return;
                    case 6: case 9: case 11: case 15: case 24: case 25: case 27: {
                        // Fields titled "Username" are lower-cased. Others have a trailing NUL
                        // removed when entered as phone numbers.
                        if (((Displayable)inputBox).getTitle().equals("Username")) {
                            currentScreen.setValue(currentScreen.getSelectedIndex(), inputBox.getString().toLowerCase());
                        } else {
                            trimTrailingNull();
                            currentScreen.setValue(currentScreen.getSelectedIndex(), inputBox.getString());
                        }
                        break;
                    }
                    case 4: {                  
                        // Step one of adding a phone contact keeps the number in pendingText and
                        // asks for the display name with action 5.
                        if (inputBox.getString().length() > 0) {
                            trimTrailingNull();
                            pendingText = inputBox.getString();
                            pendingAction = 5;
                            showTextInput("Display Name", "", 320, 0);
                        }
                        return;
                    }
                    case 47: {
                        if (inputBox.getString() != null && inputBox.getString().length() > 0)
                            sessionLoader.submitText(inputBox.getString());
                        else
                            return;
                        break;
                    }
                    case 5: {
                        // With several groups the group menu opens and Finish on screen 3 adds the
                        // contact. With one group the contact is added at once using item 0's
                        // group id, the display name from this box and the number from
                        // pendingText.
                        int rc = chooseGroup("Add to Group", getMenuState());
                        if (rc > 1) {
                            setMenuState(8);
                        } else {
                            MessengerCanvas2.this.showProgress("Add Contact", 0, "Processing...");
                            connection.addContact(inputBox.getString(), pendingText,
                                     null, null, null, null, groupMenu.getItemValue(0), false);
                            return;
                        }
                        break;
                    }
                    case 31: {
                        if (inputBox.getString() != null &&
                                inputBox.getString().length() > 0) {
                            // The form's selected label decides which external service the typed
                            // name is added on; names are trimmed.
                            if (currentScreen.getLabel(currentScreen.getSelectedIndex()).equals("MSN")) {
                                MessengerCanvas2.this.showProgress("Add Contact", 0, "Processing...");
                                connection.addContact(null, null, null, null, inputBox.getString().trim(),
                                                         null, -1, false);
                            } else if (currentScreen.getLabel(currentScreen.getSelectedIndex()).equals("Yahoo!")) {
                                MessengerCanvas2.this.showProgress("Add Contact", 0, "Processing...");
                                connection.addContact(null, null, null, null, null,
                                                         inputBox.getString().trim(), -1, false);
                            } else if (currentScreen.getLabel(currentScreen.getSelectedIndex()).equals("AIM")) {
                                MessengerCanvas2.this.showProgress("Add Contact", 0, "Processing...");
                                connection.addContact(null, null, null, inputBox.getString().trim(),
                                                             null, null, -1, false);
                            }
                        }
                        return;
                    }
                    case 13: {
                        if (inputBox.getString() != null && inputBox.getString().length() > 0) {
                            MessengerCanvas2.this.showProgress("Activate Account", 0, "Processing...");
                            // The activation code is sent with command 204.
                            connection.sendTextCommand(((short)204), inputBox.getString());
                        }
                        
                        break;
                    }
                }

                display.setCurrent(this);
                repaint();
            } else {
                // Continue on a form without a menu or text box.
                switch (screenId) {
                    case 9: case 15: case 30: case 22: case 4: case 34: case 41:
                    case 14: case 40: case 17: case 23: case 13: case 3: case 11:
                        // A fresh error menu is prepared so validation can set its text before
                        // showing state 21.
                        errorMenu = new MenuScreen(this, 21, "Error", 0);

                        // Help items request help topics by screen: 4 for calls, 5 for
                        // registration, 2 for creating a room, 1 for searching rooms.
                        if (currentScreen.getLabel(currentScreen.getSelectedIndex()).compareTo("Help?") == 0)
                        {
                            if (screenId == 17)
                            {
                                MessengerCanvas2.this.showProgress("Make Call", 0, "Retrieving help...");
                                connection.requestHelp(4);
                            }
                            else if (screenId == 30)
                            {
                                MessengerCanvas2.this.showProgress("Registration", 0, "Retrieving help...");
                                connection.requestHelp(5);
                            }
                            else if (screenId == 11)
                            {
                                MessengerCanvas2.this.showProgress("Create Room", 0, "Retrieving help...");
                                connection.requestHelp(2);
                            }
                            else if (screenId == 34)
                            {
                                MessengerCanvas2.this.showProgress("Search Room", 0, "Retrieving help...");
                                connection.requestHelp(1);
                            }
                        } else if (currentScreen.getLabel(currentScreen.getSelectedIndex()).equals("mig33")){
                            screenId = 4;
                        } else {
                            // A Mobile Number item of button type starts the two-step phone
                            // contact input instead of validation.
                            if (currentScreen.getLabel(currentScreen.getSelectedIndex()).equals("Mobile Number") && currentScreen.getItemType(currentScreen.getSelectedIndex()) == 5) {
                                pendingAction = 4;
                                showTextInput("Mobile Number", "", 320, TextField.PHONENUMBER);
                                return;
                            }

                            // External-service items ask for that service's username with action
                            // 31.
                            if (currentScreen.getLabel(currentScreen.getSelectedIndex()).equals("MSN")) {
                                pendingAction = 31;
                                showTextInput("MSN Username", "", 320, 0);
                                return;
                            }
                            
                            if (currentScreen.getLabel(currentScreen.getSelectedIndex()).equals("AIM")) {
                                pendingAction = 31;
                                showTextInput("AIM Username", "", 320, 0);
                                return;
                            }
                            
                            if (currentScreen.getLabel(currentScreen.getSelectedIndex()).equals("Yahoo!") && screenId == 3) {
                                pendingAction = 31;
                                showTextInput("Yahoo! ID", "", 320, 0);
                                return;
                            }
                            
                            // Opening connection types sets connectionTypeSet, so screen 42 is
                            // built with its Back-able title.
                            if (currentScreen.getLabel(currentScreen.getSelectedIndex()).equals("Connection Type")) {
                                MessengerCanvas2.connectionTypeSet = true;
                                screenId = 42;
                                repaint();
                                return;
                            } else if (currentScreen.getLabel(currentScreen.getSelectedIndex()).equals("Enter Code")) {
                                pendingAction = 13;
                                showTextInput("Enter Code", "", 320, TextField.NUMERIC);
                                return;
                            }

                            if (currentScreen.getLabel(currentScreen.getSelectedIndex()).equals("Resend Code"))
                                screenId = 40;
                            else if (currentScreen.getLabel(currentScreen.getSelectedIndex()).equals("Remind me later"))
                            {
                                if (!needsActivation)
                                    advanceLogin(2);
                                else
                                {
                                    MessengerCanvas2.needsActivation = false;
                                    screenId = 10;
                                }
                            }
                            else if (currentScreen.getLabel(currentScreen.getSelectedIndex()).equals("Forgot Details"))
                                screenId = 14;
                            else if (currentScreen.getLabel(currentScreen.getSelectedIndex()).equals("Register"))
                                screenId = 30;
                            else
                            {
                                // Walks every form item and collects values by label. The first
                                // empty required field sets the error text and stops the walk, so
                                // later items, including checkboxes, are not read. Checkbox items
                                // (type 6) update settings as soon as they are reached.
                                boolean passed = true;
                                boolean shareMobileChecked = false;

                                String sitename = null;
                                String password = null;
                                String mobile = null;
                                String dest = null;
                                String origin = null;
                                String roomName = null;
                                String username = null;
                                String firstName = null;
                                String msnName = null;
                                String aimName = null;
                                String yahooName = null;
                                String server = null;
                                String port = null;
                                int i = 0;

                                for (; i < currentScreen.getItemCount(); i++) {
                                    String name = currentScreen.getLabel(i);
                                    String value = currentScreen.getValue(i);
                                    boolean hasValue = (value != null && value.length() > 0);

                                    if (currentScreen.getItemType(i) == 0) {
                                        // On login the username is also kept as username for
                                        // connection.login.
                                        if (name.equals("Username") || name.equals("Recipient username")) {
                                            if (hasValue) {
                                                sitename = currentScreen.getValue(i);
                                                if (screenId == 15)
                                                    username = value;
                                            }
                                            else {
                                                passed = false;
                                                errorMenu.updateText(new StringBuffer(String.valueOf(name)).append(" is required.").toString());
                                                break;
                                            }
                                        }
                                        else if (name.equals("Display Name") || name.equals("Your name"))
                                        {
                                            if (hasValue)
                                                firstName = value;
                                            else
                                            {
                                                passed = false;
                                                errorMenu.updateText(new StringBuffer(String.valueOf(name)).append(" is required.").toString());
                                                break;
                                            }
                                        }
                                        else if (name.equals("mig33 Username"))
                                        {
                                            // Username and mobile may be empty only on the details
                                            // form (9).
                                            if (hasValue)
                                                username = value;
                                            else if (screenId != 9)
                                            {
                                                passed = false;
                                                errorMenu.updateText(new StringBuffer(String.valueOf(name)).append(" is required.").toString());
                                                break;
                                            }
                                        }
                                        else if (name.equals("MSN Username"))
                                        {
                                            if (hasValue)
                                                msnName = value;
                                        }
                                        else if (name.equals("AIM Username"))
                                        {
                                            if (hasValue)
                                                aimName = value;
                                        }
                                        else if (name.equals("Yahoo! ID"))
                                        {
                                            if (hasValue)
                                                yahooName = value;
                                        }
                                        else if (name.equals("Password"))
                                        {
                                            if (hasValue)
                                                password = value;
                                            else
                                            {
                                                passed = false;
                                                errorMenu.updateText(new StringBuffer(String.valueOf(name)).append(" is required.").toString());
                                                break;
                                            }
                                        }
                                        else if (name.equals("Mobile Number"))
                                        {
                                            if (hasValue)
                                                mobile = value;
                                            else if (screenId != 9)
                                            {
                                                passed = false;
                                                errorMenu.updateText(new StringBuffer(String.valueOf(name)).append(" is required.").toString());
                                                break;
                                            }
                                        }
                                        else if (name.equals("Destination Number"))
                                        {
                                            if (hasValue)
                                                dest = value;
                                            else
                                            {
                                                passed = false;
                                                errorMenu.updateText(new StringBuffer(String.valueOf(name)).append(" is required.").toString());
                                                break;
                                            }
                                        }
                                        else if (name.equals("Origin Number"))
                                        {
                                            if (hasValue)
                                                origin  = value;
                                            else
                                            {
                                                passed = false;
                                                errorMenu.updateText(new StringBuffer(String.valueOf(name)).append(" is required.").toString());
                                                break;
                                            }
                                        }
                                        else if (name.equals("Room Name") || name.equals("New room name"))
                                        {
                                            if (hasValue)
                                                roomName = value;
                                            else
                                            {
                                                passed = false;
                                                errorMenu.updateText(new StringBuffer(String.valueOf(name)).append(" is required.").toString());
                                                break;
                                            }
                                        }
                                        else if (name.equals("Server"))
                                        {
                                            if (hasValue)
                                                server = value;
                                            else
                                            {
                                                passed = false;
                                                errorMenu.updateText(new StringBuffer(String.valueOf(name)).append(" is required.").toString());
                                                break;
                                            }
                                        }
                                        else if (name.equals("Port"))
                                        {
                                            if (hasValue)
                                                port = value;
                                            else
                                            {
                                                passed = false;
                                                errorMenu.updateText(new StringBuffer(String.valueOf(name)).append(" is required.").toString());
                                                break;
                                            }
                                        }
                                    }
                                    else if (currentScreen.getItemType(i) == 1)
                                    {
                                        // Item type 1 is the masked password field.
                                        if (name.equals("Password"))
                                        {
                                            if (hasValue)
                                            {
                                                password = value;
                                                if (screenId == 15)
                                                    password = value.toString();
                                            }
                                            else
                                            {
                                                passed = false;
                                                errorMenu.updateText(new StringBuffer(String.valueOf(name)).append(" is required.").toString());
                                                break;
                                            }
                                        }
                                    }
                                    else if (currentScreen.getItemType(i) == 6)
                                    {
                                        // The terms box must be checked. Other checkbox labels map
                                        // to settings: 4, 5 and 7 for the three external services,
                                        // and 6 (show offline contacts) for any other label, which
                                        // also updates showOffline.
                                        if (currentScreen.getValue(i).equals("TC"))
                                        {
                                            if (!currentScreen.isChecked(i))
                                            {
                                                passed = false;
                                                errorMenu.updateText("You must agree to the terms and conditions.");
                                                break;
                                            }
                                        }
                                        else if (currentScreen.getValue(i).equals("Share Mobile"))
                                        {
                                            shareMobileChecked = currentScreen.isChecked(i);
                                        }
                                        else if (currentScreen.getValue(i).equals("Save Password"))
                                        {
                                            MessengerCanvas2.saveSetting(1, (currentScreen.isChecked(i) ? 1 : 0));
                                            settingsMenu.setItem(0, -1, "Save Password", (byte) 1, (MessengerCanvas2.loadSetting(1) == 1 ? "ON" : "OFF"), -1);
                                        }
                                        else
                                        {
                                            int protocol;
                                            if (currentScreen.getLabel(i).equals("MSN"))
                                                protocol = 4;
                                            else if (currentScreen.getLabel(i).equals("Yahoo!"))
                                                protocol = 5;
                                            else if (currentScreen.getLabel(i).equals("AIM"))
                                                protocol = 7;
                                            else
                                                protocol = 6;

                                            MessengerCanvas2.saveSetting(protocol, (currentScreen.isChecked(i) ? 1 : 0));
                                            if (currentScreen.getLabel(i).equals("Show offline contacts"))
                                                MessengerCanvas2.showOffline = currentScreen.isChecked(i);
                                        }
                                    }
                                }

                                if (passed)
                                {
                                    // Validation passed: each screen sends its own request.
                                    switch (screenId)
                                    {
                                        case 4:
                                            // pendingText keeps the username and needsActivation
                                            // the share choice for Finish on screen 4 when several
                                            // groups exist; with one group the contact is added at
                                            // once.
                                            pendingText = username;
                                            MessengerCanvas2.needsActivation = shareMobileChecked;
                                            if (chooseGroup("Add to Group", getMenuState()) > 1) {
                                                setMenuState(8);
                                                repaint();
                                                break;
                                            }

                                            MessengerCanvas2.this.showProgress("Add Contact", 0, "Processing...");
                                            connection.addContact(null, null,
                                                     username, null, null, null, groupMenu.getItemValue(0), shareMobileChecked);
                                            break;
                                        case 9:
                                            MessengerCanvas2.this.showProgress("Update Details", 0, "Processing...");
                                            connection.updateContact(firstName, mobile, username, msnName,
                                                                    yahooName, aimName,
                                                                    selectedContact.getContactId(),
                                                                    selectedContact.getGroupId());
                                            break;
                                        case 11:
                                            MessengerCanvas2.this.showProgress("Create Room", 0, "Processing...");
                                            connection.sendTextCommand(((short)705), roomName);
                                            break;
                                        case 13:
                                            // Manual connection sets TCP mode with the typed host
                                            // and port and pings with command 2.
                                            MessengerMidlet.connectionMode = MessengerMidlet.tcpMode;
                                            ServerSettings.host = server;
                                            ServerSettings.port = port;
                                            MessengerCanvas2.this.showProgress("Ping", 0, "Testing Connection...");
                                            connection.sendCommand(((short)2));
                                            break;
                                        case 14:
                                            MessengerCanvas2.this.showProgress("Forgot Details", 0, "Requesting Info...");
                                            connection.requestForgotDetails(mobile);
                                            break;
                                        case 15:
                                            MessengerCanvas2.this.showProgress("Login", 0, "Connecting...");
                                            connection.login(username, password);
                                            break;
                                        case 17:
                                            MessengerCanvas2.this.showProgress("Make Call", 0, "Retrieving Info...");
                                            connection.requestCall(origin, dest, 1);
                                            break;
                                        case 22:
                                            // Setup writes username, password and a zero byte into
                                            // the fields for imProtocol, then sends the settings.
                                            if (imSettings == null)
                                                imSettings = new ProfileData((short)906);
                                            if (imProtocol == 85) {
                                                MessengerCanvas2.this.showProgress("MSN Setup", getMenuState(), "Processing...");
                                                imSettings.addField(new ProfileField((short)15, sitename));
                                                imSettings.addField(new ProfileField((short)16, password));
                                                imSettings.addField(new ProfileField((short)17, (byte)0x00));
                                            }
                                            else if (imProtocol == 86) {
                                                MessengerCanvas2.this.showProgress("Yahoo! Setup", getMenuState(), "Processing...");
                                                imSettings.addField(new ProfileField((short)18, sitename));
                                                imSettings.addField(new ProfileField((short)19, password));
                                                imSettings.addField(new ProfileField((short)20, (byte)0x00));
                                            }
                                            else if (imProtocol == 87) {
                                                MessengerCanvas2.this.showProgress("AIM Setup", getMenuState(), "Processing...");
                                                imSettings.addField(new ProfileField((short)21, sitename));
                                                imSettings.addField(new ProfileField((short)22, password));
                                                imSettings.addField(new ProfileField((short)23, (byte)0x00));
                                            }
                                            
                                            connection.sendImSettings();
                                            break;
                                        case 23:
                                            MessengerCanvas2.this.showProgress("Invite Friend", 0, "Processing...");
                                            connection.inviteFriend(mobile, firstName);
                                            break;
                                        case 30:
                                            MessengerCanvas2.this.showProgress("Registration", 0, "Registering User...");
                                            connection.register(sitename, password, mobile);
                                            break;
                                        case 34:
                                            currentMenu = null;
                                            // The search term is kept for paging.
                                            roomSearchText = roomName;
                                            MessengerCanvas2.this.showProgress("Search Room", 0, "Retrieving Info...");
                                            connection.requestChatRooms(roomName, -1, null);
                                            break;
                                        case 40:
                                            MessengerCanvas2.this.showProgress("Resend Code", 0, "Processing...");
                                            connection.sendTextCommand(((short)205), mobile);
                                            break;
                                    }
                                }
                                else
                                    setMenuState(21);
                            }
                        }
                        
                        repaint();
                        break;
                    case 8:
                        // Allow starts with both flags true and clears each one whose checkbox is
                        // unchecked. With several groups, Finish on screen 8 accepts. With one
                        // group the head request is accepted at once with item 0's group id.
                        if (alertScreen.getLabel(alertScreen.getSelectedIndex()).equals("Allow")) {
                            int rc = 0;
                            MessengerCanvas2.needsActivation = true;
                            MessengerCanvas2.shareMobile = true;
                            for (int i = 0; i < alertScreen.getItemCount(); i++) {
                                if (alertScreen.getItemType(i) == 6) {
                                    if (alertScreen.getValue(i).equals("Add to Contact List")) {
                                        if (!alertScreen.isChecked(i))
                                            MessengerCanvas2.needsActivation = false;
                                    } else if (alertScreen.getValue(i).equals("Share Mobile")) {
                                        if (!alertScreen.isChecked(i))
                                            MessengerCanvas2.shareMobile = false;
                                    }
                                }
                            }

                            rc = MessengerCanvas2.this.chooseGroup("Add to Group", getMenuState());
                            if (rc > 1) {
                                setMenuState(8);
                                display.setCurrent(this);
                                repaint();
                            } else {
                                MessengerCanvas2.this.showProgress("Accept Contact", 0, "Processing...");
                                synchronized (requestQueue) {
                                    String[] args = (String[])requestQueue.firstElement();
                                    connection.acceptContact(args[0],
                                                      MessengerCanvas2.needsActivation, MessengerCanvas2.shareMobile, groupMenu.getItemValue(0));
                                }
                            }
                        } else if (alertScreen.getLabel(alertScreen.getSelectedIndex()).equals("Reject")) {
                            MessengerCanvas2.this.showProgress("Contact Request", 0, "Processing...");
                            synchronized (requestQueue) {
                                String[] args = (String[])requestQueue.firstElement();
                                // Reject sends command 414 with the requester's name.
                                connection.sendTextCommand(((short)414), args[0]);
                            }
                        } else if (alertScreen.getLabel(alertScreen.getSelectedIndex()).equals("View User")) {
                            synchronized (requestQueue) {
                                String[] args = (String[])requestQueue.firstElement();
                                openSession(args[1], null, 48);
                            }

                            repaint();
                        }

                        break;
                    case 42:
                        // Manual opens server entry screen 13. HTTP is stored as setting 10; the
                        // other choice sets TCP mode without storing it. Both paths ping with
                        // command 2.
                        if (currentScreen.getLabel(currentScreen.getSelectedIndex()).equals("Manual"))
                        {
                            screenId = 13;
                            repaint();
                            return;
                        }
                        else if (currentScreen.getLabel(currentScreen.getSelectedIndex()).equals("HTTP"))
                        {
                            MessengerMidlet.connectionMode = MessengerMidlet.httpMode;
                            MessengerCanvas2.saveSetting(10, MessengerMidlet.connectionMode);
                        }
                        else
                        {
                            MessengerMidlet.connectionMode = MessengerMidlet.tcpMode;
                        }

                        MessengerCanvas2.this.showProgress("Connection", 0, "Connecting...");
                        connection.sendCommand(((short)2));
                        break;
                    case 43:
                        if (currentScreen.getLabel(currentScreen.getSelectedIndex()).equals("Login"))
                            screenId = 15;
                        else if (currentScreen.getLabel(currentScreen.getSelectedIndex()).equals("Registration"))
                            screenId = 30;
                        repaint();
                        break;
                    case 48: case 46: case 44: {
                        // The page's selected action decides the next step: "2" sends the link in
                        // args[1] to the open chat as type 5, "0" and "1" load args[1] with
                        // args[2], and any other value offers photo upload with action 26. A null
                        // action only repaints.
                        String[] args = sessionLoader.getSelectedAction();

                        if (args != null)
                        {
                            if (args[0].equals("2"))
                            {
                                synchronized (contactList)
                                {
                                    RoomUser user = contactList.getChat(contactList.getActiveIndex());
                                    user.addMessage(0, ConnectionManager.credentials[0],
                                            "Sending Photo in progress...");

                                    if (user.getContactId() != -1)
                                    {
                                        String listName = null;
                                        switch (user.getProtocol())
                                        {
                                        case 1: listName = user.getUsername(); break;
                                        case 4: listName = user.getMsnName(); break;
                                        case 5: listName = user.getAimName(); break;
                                        case 6: listName = user.getYahooName(); break;
                                        }

                                        connection.sendMessage((short)user.getProtocol(), listName,
                                            user.getContactId(), args[1], null, (short)5);
                                    }
                                    else if (user.getRoomId() != null)
                                    {
                                        connection.sendRoomMessage((short)user.getProtocol(), user.getRoomId(), args[1],
                                            user.getType(), null, (short)5);
                                    }
                                }

                                screenId = 6;
                            }
                            else if (!args[0].equals("0") && !args[0].equals("1"))
                            {
                                currentMenu = new MenuScreen(MessengerCanvas2.this, 28, "Upload Photos", getMenuState());
                                pendingAction = 26;

                                currentMenu.addItem(-1, "From Camera", (CameraSupport.isCameraSupported() ? (byte) 1 : (byte) 2), null, -1);
                                currentMenu.addItem(-1, "From Storage", (CameraSupport.isStorageSupported() ? (byte) 1 : (byte) 2), null, -1);
                                setMenuState(28);
                            }
                            else
                            {
                                openSession(args[1], args[2], 48);
                            }
                        }

                        repaint();
                        break;
                    }
                    case 45: case 47:
                        // In the browser's list state, Continue opens the selected entry instead
                        // of sending.
                        if (screenId == 47 && fileBrowser.state == 0) {
                            fileBrowser.openSelected();
                            break;
                        }
                        // Action -1 sends the captured or chosen image to the open chat as type 2,
                        // after adding a progress line to its history.
                        if (pendingAction == -1)
                        {
                            synchronized (contactList)
                            {
                                RoomUser user = contactList.getChat(contactList.getActiveIndex());
                                user.addMessage(0, ConnectionManager.credentials[0],
                                            "Sending Photo in progress...");

                                if (user.getContactId() != -1)
                                {
                                    String listName = null;
                                    switch (user.getProtocol())
                                    {
                                    case 1: listName = user.getUsername(); break;
                                    case 4: listName = user.getMsnName(); break;
                                    case 5: listName = user.getAimName(); break;
                                    case 6: listName = user.getYahooName(); break;
                                    }

                                    connection.sendMessage((short)user.getProtocol(), listName,
                                        user.getContactId(), "Sending Photo in progress...",
                                        (screenId == 45 ? cameraCapture.imageData : fileBrowser.imageData), (short)2);
                                }
                                else if (user.getRoomId() != null)
                                {
                                    connection.sendRoomMessage((short)user.getProtocol(), user.getRoomId(), null,
                                        user.getType(), (screenId == 45 ? cameraCapture.imageData : fileBrowser.imageData), (short)2);
                                }
                            }

                            screenId = 6;
                        }
                        else if (pendingAction == 26)
                        {
                            // Upload privacy comes from the page's selected action, with 3 sent as
                            // 1 and 1 used when no web session exists. A missing action returns
                            // without uploading.
                            short privacy= 1;
                            if (sessionLoader != null)
                            {
                                String[] params = sessionLoader.getSelectedAction();
                                if (params == null) return;
                                
                                privacy= Short.parseShort(params[0]);
                                if (privacy == 3)
                                    privacy= 1;
                            }

                            MessengerCanvas2.this.showProgress("Upload Photos", 0, "Processing...");
                            connection.uploadPhoto(((short)1), (screenId == 45 ? cameraCapture.imageData : fileBrowser.imageData), privacy);
                            screenId = 48;
                            pendingAction = -1;
                        }

                        repaint();
                        break;
                    case 49:
                        // Continuing from the first-run alert opens connection choice screen 42.
                        currentScreen = new FormScreen("mig33", 42, null);
                        screenId = 42;
                        repaint();
                        break;
                }
            }
        } else if (command == editCommand) {
            // Edit defaults to action 50. The request screen toggles its selected checkbox. Forms
            // 4, 9, 15, 22 and 30 open a text box with an override action for 9, 15 and 22, or
            // toggle checkboxes.
            pendingAction = 50;
            switch (screenId) {
                case 8: {
                    alertScreen.setChecked(alertScreen.getSelectedIndex(), !alertScreen.isChecked(alertScreen.getSelectedIndex()));
                    repaint();
                    break;
                } case 4: case 9: case 15: case 22: case 30: {
                    if (currentScreen.getItemType(currentScreen.getSelectedIndex()) == 0 ||
                            currentScreen.getItemType(currentScreen.getSelectedIndex()) == 1) {
                        if (screenId == 9)
                            pendingAction = 11;
                        else if (screenId == 15)
                            pendingAction = 9;
                        else if (screenId == 22)
                            pendingAction = 25;

                        // Mobile Number uses the phone number constraint; Password is masked
                        // except on registration (30).
                        showTextInput(currentScreen.getLabel(currentScreen.getSelectedIndex()),
                                      (currentScreen.getValue(currentScreen.getSelectedIndex()) != null ? currentScreen.getValue(currentScreen.getSelectedIndex()) : ""), 320,
                                      (currentScreen.getLabel(currentScreen.getSelectedIndex()).equals("Mobile Number") ? TextField.PHONENUMBER : (currentScreen.getLabel(currentScreen.getSelectedIndex()).equals("Password") && screenId != 30 ? TextField.PASSWORD : 0)));
                    } else if (currentScreen.getItemType(currentScreen.getSelectedIndex()) == 6) {
                        currentScreen.setChecked(currentScreen.getSelectedIndex(), !currentScreen.isChecked(currentScreen.getSelectedIndex()));
                        repaint();
                    }
                    break;
                } default: {
                    // Other forms use action 27, with phone constraints and their own actions for
                    // call (6), resend code (15) and forgot details (24); Port on screen 13 is
                    // numeric.
                    pendingAction = 27;
                    int constraints = 0;

                    if (screenId == 23) {
                        if (currentScreen.getLabel(currentScreen.getSelectedIndex()).equals("Mobile Number"))
                            constraints = TextField.PHONENUMBER;
                    } else if (screenId == 17) {
                        pendingAction = 6;
                        constraints = TextField.PHONENUMBER;
                    } else if (screenId == 40) {
                        pendingAction = 15;
                        constraints = TextField.PHONENUMBER;
                    } else if (screenId == 14) {
                        pendingAction = 24;
                        constraints = TextField.PHONENUMBER;
                    } else if (screenId == 13 && currentScreen.getLabel(currentScreen.getSelectedIndex()).equals("Port")) {
                        constraints = TextField.NUMERIC;
                    }

                    showTextInput(currentScreen.getLabel(currentScreen.getSelectedIndex()),
                                  (currentScreen.getValue(currentScreen.getSelectedIndex()) != null ? currentScreen.getValue(currentScreen.getSelectedIndex()) : ""), 320, constraints);
                    break;
                }
            }
        } else if (command == finishCommand) {
            // Finish applies the group chosen in menu 8. Screen 3 adds the phone contact from the
            // text box and pendingText, screen 10 moves selectedContact, screen 4 adds the
            // username kept in pendingText, and screen 8 accepts the head request.
            if (screenId == 3) {
                if (currentScreen.getLabel(currentScreen.getSelectedIndex()).equals("Mobile Number")) {
                    MessengerCanvas2.this.showProgress("Add Contact", 8, "Processing...");
                    connection.addContact(inputBox.getString(), pendingText, null,
                              null, null, null, groupMenu.getItemValue(groupMenu.getSelectedIndex()), false);
                }
            } else if (screenId == 10) {
                MessengerCanvas2.this.showProgress("Move to Group", 8, "Processing...");
                connection.moveContact(selectedContact.getContactId(), groupMenu.getItemValue(groupMenu.getSelectedIndex()));
            } else if (screenId == 4) {
                MessengerCanvas2.this.showProgress("Add Contact", 0, "Processing...");
                connection.addContact(null, null, pendingText, null, null,
                               null, groupMenu.getItemValue(groupMenu.getSelectedIndex()), MessengerCanvas2.needsActivation);
            } else if (screenId == 8) {
                String[] args = (String[])requestQueue.firstElement();
                MessengerCanvas2.this.showProgress("Accept Contact", 0, "Processing...");
                connection.acceptContact(args[0], MessengerCanvas2.needsActivation, MessengerCanvas2.shareMobile,
                                                                             groupMenu.getItemValue(groupMenu.getSelectedIndex()));
            }
        } else if (command == exitCommand) {
            // On the pre-login screens Exit leaves the app; elsewhere it logs out first.
            if (screenId == 15 || screenId == 42 || screenId == 49) {
                midlet.exitApp();
            } else {
                MessengerCanvas2.this.showProgress("Logout", 0, "Logging Out...");
                this.connection.sendCommand(((short)300));
            }
        }
    }

    /**
     * A new TextBox is made for every prompt with Continue and Back. The removeCommand calls do
     * nothing on the new box. FIRE is bound to Continue.
     */
    public void showTextInput(String label, String data, int max, int type) {
        inputBox = new TextBox(label, data, max, type);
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
     * Raw key codes go to MultiME with this canvas.
     */
    public void keyPressed(int k) {
        MultiME.globalKeyPressed(this, k);
    }
    
    /**
     * Maps fixed menu states to their menu fields; any other nonzero state uses currentMenu, and 0
     * means no overlay.
     */
    private MenuScreen getActiveMenu() {
        if (menuState == 0)
            return null;
        
        if (menuState == 3)
            return settingsMenu;
        else if (menuState == 1)
            return mainMenu;
        else if (menuState == 2)
            return collapseMenu;
        else if (menuState == 8)
            return groupMenu;
        else if (menuState == 10)
            return chatRoomsMenu;
        else if (menuState == 21)
            return errorMenu;
        else if (menuState == 20)
            return notifyMenu;
        else if (menuState == 22)
            return blockConfirmMenu;
        else if (menuState == 23)
            return statusMenu;
        else if (menuState == 39)
            return mailMenu;

        return currentMenu;
    }

    /**
     * Draws four black rows, each one line lower, one pixel further left and two pixels wider. For
     * example, at (10, 5) the rows span 10-11, 9-12, 8-13 and 7-14, forming a triangle narrow at
     * the top. The previous colour is restored.
     */
    public static void drawArrowA(Graphics g, int x, int y) {
        int currentColor = g.getColor();
        g.setColor(0, 0, 0);

        for (int n = 0; n < 4; n++) {
            g.drawLine(x, y, x + 1 + (2 * n), y);
            x--; y++;
        }

        g.setColor(currentColor);
    }

    /**
     * The same four rows stacked upward from y - 1, so the triangle is narrow at the bottom.
     */
    public static void drawArrowB(Graphics g, int x, int y) {
        int currentColor = g.getColor();
        g.setColor(0, 0, 0);

        for (int n = 0, y1 = y - 1; n < 4; n++) {
            g.drawLine(x, y1, x + 1 + (2 * n), y1);
            x--; y1--;
        }

        g.setColor(currentColor);
    }

    /**
     * Four vertical lines moving right and one pixel up, each two pixels taller: a triangle narrow
     * at its left end.
     */
    public static void drawArrowC(Graphics g, int x, int y) {
        int currentColor = g.getColor();
        g.setColor(0, 0, 0);
        for (int n = 0; n < 4; n++) {
            g.drawLine(x, y, x, y + (2 * n) + 1);
            x++; y--;
        }
        g.setColor(currentColor);
    }

    /**
     * The same four columns from x - 1 moving left, so the triangle is narrow at its right end.
     */
    public static void drawArrowD(Graphics g, int x, int y) {
        int currentColor = g.getColor();
        g.setColor(0, 0, 0);
        for (int n = 0, d = x - 1; n < 4; n++) {
            g.drawLine(d, y, d, y + (2 * n) + 1);
            d--; y--;
        }
        g.setColor(currentColor);
    }
    
    /**
     * Appends an offer at the tail, under the queue's lock.
     */
    public void addPendingFile(ProfileData data) {
        synchronized(pendingFiles) {
            pendingFiles.addElement(data);
        }
    }

    /**
     * Removes the head offer; callers do this only after reading that head.
     */
    public void removePendingFile() {
        synchronized(pendingFiles) {
            pendingFiles.removeElementAt(0);
        }
    }

    /**
     * Returns the head offer, or null when the queue is empty.
     */
    public ProfileData peekPendingFile() {
        synchronized(pendingFiles) {
            if (pendingFiles.size() > 0)
                return (ProfileData)pendingFiles.elementAt(0);
        }

        return null;
    }

    /**
     * Runs forever and does one job per pass, in priority order: first-time setup, calibration
     * snapshots, busy blinking, or idle waiting. Setup waits up to ten seconds for the first
     * paint's notify. Calibration takes one snapshot per pass without sleeping, then stores
     * setting 9 and shows the size menu. Idle waits of 30 seconds end early on notify from
     * beginBusy or the camera settings entry.
     */
    public void run() {
        for (;;) {
            if (loading) {
                synchronized (this) {
                    try {
                        this.wait(10000L);
                    } catch (Exception e) {}
                }

                buildMenus();

                // loading is cleared only after the menus exist, so paint never reaches code that
                // needs them first.
                loading = false;
                repaint();
            }
            else if (capturingCalibration)
            {
                if (MessengerCanvas2.calibrationIndex <= 8) {
                    takeSnapshot(MessengerCanvas2.calibrationIndex);
                    MessengerCanvas2.calibrationIndex++;
                    currentMenu.updateText(new StringBuffer("Please wait.. ").append(calibrationIndex * 10).append("%").toString());
                } else {
                    MessengerCanvas2.capturingCalibration = false;
                    MessengerCanvas2.saveSetting(9, 1);
                    showCameraMenu();
                }

                repaint();
            }
            else if (busy) {
                cursorVisible = (!cursorVisible);
                // Only the header strip is repainted for the blinking cursor.
                repaint(0, 0, screenWidth, contentTop);

                try {
                    Thread.sleep(750);
                } catch (Exception e) { }
            } else {
                synchronized (this) {
                    try {
                        this.wait(30000L);
                    } catch (Exception e) {}
                }
            }
        }
    }

    /**
     * Restores the statics that have declared initial values and registers the class again. Screen
     * metrics, fonts, screenId, originNumber and accountActivated are left as they are.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("dt");
        imageTotal = 0;
        imageLoaded = 0;
        busy = false;
        loading = true;
        capturingCalibration = false;
        calibrationCount = 1;
        calibrationIndex = 1;
        msnEnabled = false;
        yahooEnabled = false;
        aimEnabled = false;
        msnLinked = false;
        yahooLinked = false;
        aimLinked = false;
        showOffline = false;
        chatRoomPage = 1;
        deviceModel = null;
        smallCamera = 0;
        announcement = null;
        announcementType = 1;
        pendingMessage = null;
        pendingMessageType = 1;
        pendingInfo = null;
        pendingNote = null;
        pendingFlag = false;
        actionLocked = false;
        resumable = false;
        loadPhase = 0;
        imageCache = new Hashtable();
        pendingAction = 0;
        pendingText = "";
        callbackNumber = "";
        needsActivation = false;
        shareMobile = false;
        statusText = "";
        connectionTypeSet = false;
        myScrapbookUrl = null;
        maintenanceUrl = null;
        myAccountUrl = null;
        communityUrl = null;
        myProfileUrl = null;
        photoScrapbookUrl = null;
        mailUrl = null;
        unusedCounter = 0;
        amountLabel = "Amount (AUD$)";
        measureGraphics = Image.createImage(1, 1).getGraphics();
    }
    
    /**
     * Game-action handling. UP and DOWN move the open overlay first, then the current screen. LEFT
     * and RIGHT switch chats on the list or chat screens and move within web pages or the file
     * browser. FIRE on the list opens the entry's overlay, then issues Menu and Select in turn.
     * Number keys page through the list and web pages when no overlay is open.
     */
    public void __keyPressed(int k) {
        switch (getGameAction(k)) {
            case Canvas.UP:
                if (menuState > 0) {
                    getActiveMenu().moveUp();
                    repaint();
                    break;
                }
                switch (screenId) {
                    case 1: case 12: case 18: case 35: case 36: case 49:
                        alertScreen.scrollUp();
                        repaint();
                        break;
                    case 6:
                        // Chat scrolling repaints only the content area, and only when the chat
                        // actually moved.
                        if (contactList.getChat(contactList.getActiveIndex()).scrollUp())
                            repaint(0, contentTop, screenWidth, screenHeight - contentTop);
                        break;
                    case 10:
                        contactModel.moveUp();
                        repaint(0, contentTop, screenWidth, screenHeight - contentTop);
                        break;
                    case 44: case 48:
                        sessionLoader.moveUp();
                        repaint();
                        break;
                    case 47:
                        fileBrowser.moveUp();
                        repaint();
                        break;
                    default:
                        (screenId == 8 ? alertScreen : currentScreen).moveUp();
                        repaint();
                        break;
                }
                break;
            case Canvas.LEFT:
                if (getMenuState() == 0 && (screenId == 10 || screenId == 6)) {
                    contactList.switchChat(1);
                    repaint();
                    break;
                }
                if (screenId != 48 && screenId != 44) {
                    if (screenId == 47) {
                        fileBrowser.moveLeft();
                        repaint();
                    }
                    break;
                }
                sessionLoader.moveLeft();
                repaint();
                break;
            case Canvas.RIGHT:
                if (getMenuState() == 0 && (screenId == 10 || screenId == 6)) {
                    contactList.switchChat(2);
                    repaint();
                    break;
                }
                if (screenId != 48 && screenId != 44) {
                    if (screenId == 47) {
                        fileBrowser.moveRight();
                        repaint();
                    }
                    break;
                }
                sessionLoader.moveRight();
                repaint();
                break;
            case Canvas.DOWN:
                if (getMenuState() > 0) {
                    getActiveMenu().moveDown();
                    repaint();
                    break;
                }
                switch (screenId) {
                    case 1: case 12: case 18: case 35: case 36: case 49:
                        alertScreen.scrollDown();
                        repaint();
                        break;
                    case 6:
                        if (contactList.getChat(contactList.getActiveIndex()).scrollDown())
                            repaint(0, contentTop, screenWidth, screenHeight - contentTop);
                        break;
                    case 10:
                        contactModel.moveDown();
                        repaint(0, contentTop, screenWidth, screenHeight - contentTop);
                        break;
                    case 44: case 48:
                        sessionLoader.moveDown();
                        repaint();
                        break;
                    case 47:
                        fileBrowser.moveDown();
                        repaint();
                        break;
                    default:
                        (screenId == 8 ? alertScreen : currentScreen).moveDown();
                        repaint();
                        break;
                }
                break;
            case Canvas.FIRE:
                // FIRE on a list entry first prepares the overlay for its type, then reuses the
                // Menu and Select command handlers, so the entry chosen after reset is acted on at
                // once.
                if (screenId == 10 && getMenuState() == 0) {
                    Contact selectedContact = contactModel.getEntry(contactModel.getSelectedIndex());
                    if (selectedContact.getType() == 3) {
                        setMenuState(10);
                        chatRoomsMenu.reset();
                    }
                    else if (selectedContact.getType() == 4) {
                        setMenuState(39);
                        mailMenu.reset();
                    }
                    else if (selectedContact.getType() == 1) {
                        setMenuState(1);

                        boolean onPhone = (selectedContact.isReachable() && selectedContact.getBestPresence() == 99 ? false : true);

                        if (mailUrl != null) {
                            if (onPhone)
                                mainMenu.setItem(0, -1, "Chat", (byte) 1, null, -1);
                            else {
                                if (selectedContact.getUsername() != null)
                                    mainMenu.setItem(0, -1, "Send Mail", (byte) 1, null, -1);
                                else
                                    mainMenu.setItem(0, -1, "Chat", (byte) 2, null, -1);
                            }
                        } else
                            mainMenu.setItem(0, -1, "Chat", (onPhone ? (byte) 1 : (byte) 2), null, -1);

                        mainMenu.reset();
                    } else if (selectedContact.getType() == 0) {
                        setMenuState(2);
                        collapseMenu.reset();
                    }

                    commandAction(menuCommand, this);
                    commandAction(selectCommand, this);
                } else if (screenId == 48 || screenId == 44 || screenId == 46) {
                    // On web screens FIRE confirms a locked action, runs the default command of an
                    // open overlay, or opens the web menu and selects its current entry.
                    if (actionLocked) {
                        commandAction(selectCommand, this);
                    } else if ((defaultCommand != null) && (getMenuState() != 0))
                        commandAction(defaultCommand, this);
                    else {
                        commandAction(menuCommand, this);
                        commandAction(selectCommand, this);
                    }

                } else {
                    // Elsewhere FIRE runs the default command that paint last chose.
                    if (defaultCommand != null)
                        commandAction(defaultCommand, this);
                }
                break;
            default:
                if (getMenuState() == 0) {
                    if (screenId == 10) {
                        // On the list, keys 3 and 9 page up and down, and 1 and 7 jump to the top
                        // and bottom.
                        if (k == Canvas.KEY_NUM3) {
                            contactModel.pageUp();
                        } else if (k == Canvas.KEY_NUM9)
                            contactModel.pageDown();
                        else if (k == Canvas.KEY_NUM1)
                            contactModel.jumpToTop();
                        else if (k == Canvas.KEY_NUM7)
                            contactModel.jumpToBottom();
                    } else if (screenId == 48 || screenId == 46 || screenId == 44) {
                        if (k == Canvas.KEY_NUM9)
                            sessionLoader.pageDown();
                        else if (k == Canvas.KEY_NUM3)
                            sessionLoader.pageUp();
                    }

                    repaint();
                }
                break;
        }
    }

    /**
     * Repeated and released keys go to MultiME; the matching handlers here do nothing.
     */
    public void keyRepeated(int k) {
        MultiME.globalKeyRepeated(this, k);
    }
    
    public void __keyRepeated(int k) {
    }

    public void keyReleased(int k) {
        MultiME.globalKeyReleased(this, k);
    }
    
    public void __keyReleased(int k) {
    }

    /**
     * Sets every static field to zero, null or false, including the image cache, the measuring
     * graphics and the fonts. staticClinitSuperClone and the constructor must run again before the
     * class draws, since getTile and lineHeight need those objects.
     */
    public static void staticSuperCleaningRoutine() {
        screenWidth = 0;
        screenHeight = 0;
        contentTop = 0;
        contentHeight = 0;
        imageTotal = 0;
        imageLoaded = 0;
        busy = false;
        loading = false;
        capturingCalibration = false;
        calibrationCount = 0;
        calibrationIndex = 0;
        originNumber = null;
        accountActivated = false;
        msnEnabled = false;
        yahooEnabled = false;
        aimEnabled = false;
        msnLinked = false;
        yahooLinked = false;
        aimLinked = false;
        showOffline = false;
        chatRoomPage = 0;
        deviceModel = null;
        smallCamera = 0;
        announcement = null;
        announcementType = 0;
        pendingMessage = null;
        pendingMessageType = 0;
        pendingInfo = null;
        pendingNote = null;
        pendingFlag = false;
        actionLocked = false;
        resumable = false;
        loadPhase = 0;
        imageCache = null;
        pendingAction = 0;
        pendingText = null;
        callbackNumber = null;
        needsActivation = false;
        shareMobile = false;
        screenId = 0;
        statusText = null;
        connectionTypeSet = false;
        myScrapbookUrl = null;
        maintenanceUrl = null;
        myAccountUrl = null;
        communityUrl = null;
        myProfileUrl = null;
        photoScrapbookUrl = null;
        mailUrl = null;
        unusedCounter = 0;
        amountLabel = null;
        measureGraphics = null;
        mediumFont = null;
        largeFont = null;
    }
}
