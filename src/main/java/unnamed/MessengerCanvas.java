/*
 * Runs the whole phone client interface from one canvas, using three integers. screenId picks what
 * paint draws. commandState picks which popup is laid over it and which soft keys appear.
 * inputAction records which step the next Continue, Send or Back belongs to. commandAction and
 * __keyPressed change these values, send requests through ServerConnection and ask for a repaint;
 * paint then rebuilds forms lazily, draws the screen and any popup, and re-creates the soft-key
 * commands for the new state. A background thread started by the constructor does four jobs: it
 * waits out the splash, builds the menus and server connection, runs the camera size test one size
 * at a time, and blinks the header while busyCount is above zero. Small integer settings, camera
 * test results, server details and recent room names are kept in record stores opened through
 * MultiME, and most state is static so that staticClinitSuperClone and staticSuperCleaningRoutine
 * can reset it between runs.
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

import com.quavovia.Roshan.RoshanMidletC;
import multime.FakeDisplay;
import multime.MultiME;
import multime.misc.PublicKeys;

/**
 * Main canvas of the application. Screens are shown through FakeDisplay
 * instead of calling Display directly.
 */
public class MessengerCanvas extends Canvas implements CommandListener, Runnable, PublicKeys {
    static {
        // Registers the class with MultiME under the same key that every image load and record
        // store call here passes; staticClinitSuperClone repeats this call when the statics are
        // reset.
        MultiME.classLoaded("co");
    }

    /**
     * Screen size and the content panel below the header row, all set in the constructor. panelY
     * is lineHeight plus 4 and panelHeight is the rest of the screen, so with a 12-pixel line on a
     * 320-pixel screen panelY is 16 and panelHeight 304. The strip above panelY is the only area
     * the blinking cursor repaints.
     */
    public static int screenWidth,
        screenHeight,
        panelY,
        panelHeight;

    /**
     * Queue of contact requests held as String arrays. Element 0 is sent when accepting or
     * rejecting, and element 1 is opened as a page by View User. paint turns the head into the
     * Contact Request popup whenever the contact list or a chat is showing. Code here reads the
     * head but never removes it, and reads it while holding the Vector's own monitor.
     */
    public Vector pendingRequests = new Vector();
    private RoshanMidletC midlet;

    /**
     * Both are created in initMenus once the splash wait ends, so they are null while
     * splashShowing is true; the room list is given a reference to the contact list.
     */
    public ChatRoomList roomList = null;
    public BuddyList contactList = null;

    /**
     * Helpers for the camera screen 45, the storage photo screen 47 and the page screens 44, 46
     * and 48. Each is created on entry to its screen and set back to null when Close leaves it.
     * Several steps test session for null to decide whether to return to a page or to the contacts
     * and chats.
     */
    private PhotoCapture2 photoCapture = null;
    private ServerConnection serverConnection = null;
    private HtmlPageCanvas session = null;
    private StoragePhotoPicker storagePicker = null;
    /**
     * Shown in place of the canvas while a camera capture is being set up. initMenus gives it
     * Capture and Close with this class as listener, and it is emptied each time From Camera is
     * chosen.
     */
    public Form cameraForm = new Form("Camera");

    /**
     * currentForm backs the full-screen forms and popupForm the popup-style ones (screens 1, 8,
     * 12, 18, 35, 36 and 49). paint replaces either one when its formId no longer equals screenId,
     * so assigning screenId is enough to switch forms, and setting currentForm to null forces a
     * fresh build.
     */
    public DialogForm currentForm = null,
    popupForm = null;

    /**
     * Targets remembered between steps. selectedContact is the contact chosen for chat, mail,
     * details, delete or move; selectedGroup is the group chosen for rename or delete. They are
     * read later when the confirming command arrives.
     */
    public Contact selectedGroup, selectedContact;
    /**
     * Room records filled from server replies. showChatRooms lists each one by its field 1, with
     * fields 4 and 3 shown as a count pair, and Open Chat Rooms empties the Vector before asking
     * for a new list.
     */
    public Vector chatRooms = new Vector();
    /**
     * Always accessed while holding the Vector's own monitor: pushFile appends, and the OK and No
     * commands consume the head after paint has shown it.
     */
    private Vector receivedFiles = new Vector(); // Store received files until the user accepts them.
    /**
     * Number of busy periods still open. beginBusy and endBusy change it under the canvas monitor,
     * and the header cursor blinks while it is above zero.
     */
    public int busyCount = 0;
    /**
     * Image progress for a page being loaded. paint shows it as loaded/total while loadingStage is
     * 2 and moves on to stage 3 once loadedImages is greater than totalImages.
     */
    public static int totalImages = 0;
    public static int loadedImages = 0;
    /**
     * Read by the run loop: while true, the loop flips cursorVisible every 750 ms and repaints
     * only the header strip.
     */
    public static boolean cursorBlinking = false;
    /**
     * True until the run thread has built the menus and connection; while it is set, paint draws
     * only the splash.
     */
    public static boolean splashShowing = true;
    /**
     * Camera size test state. cameraTesting makes the run loop take one snapshot per pass, and
     * cameraTestStep is the size index from 1 to 8 to try next; it reaches 9 when the test ends or
     * Back cancels it.
     */
    public static boolean cameraTesting = false;
    public static int lastState = 1;
    public static int cameraTestStep = 1;

    /**
     * External IM network code, 85, 86 or 87, as mapped by getNetworkName. It names the network
     * the IM menu and setup form act on, and during login it is also the cursor connectNext uses
     * to try the networks in order.
     */
    public int imNetwork = 1;
    public static String originNumber;
    /**
     * The Enabled flags decide which networks the Chat submenu may offer. The Configured flags
     * serve as the default when a network's setting store is read for the first time, and
     * advanceLogin uses them to decide whether that network's setup form must be shown.
     */
    public static boolean accountActivated, //user has activated his account
        msnEnabled = false,
        yahooEnabled = false,
        aimEnabled = false,
        msnConfigured = false,
        yahooConfigured = false,
        aimConfigured = false,
        showOffline = false;

    /**
     * Page of the room list last asked for. showChatRooms resets it to 1, and the next and
     * previous page items raise or lower it before each request.
     */
    public static int roomPage = 1;
    /**
     * Checked by captureSnapshot: three listed model substrings get the image capture locator, and
     * every other value gets the video one.
     */
    public static String deviceModel = null;
    /**
     * When 1, captureSnapshot sets the camera display size to 120 by 160 before starting the
     * player; any other value leaves the device default.
     */
    public static int cameraSizeFlag = 0;
    /**
     * Login announcement. Type 1 shows the text in an info dialog; any other type opens
     * announcementUrl as a page. advanceLogin handles it before the IM step.
     */
    public static String announcement = null;
    public static byte announcementType = 1;
    /**
     * Notice waiting to be shown by paint. Type 1 goes into an info dialog, any other type opens
     * as a page. paint clears it as soon as it is shown, but leaves it alone while the text box is
     * on screen.
     */
    public static String pendingNotice = null;
    public static byte pendingNoticeType = 1;
    public static String queuedText = null;
    public static String lastInfo = null;
    public static boolean pollingEnabled = false;
    /**
     * Search term of the last room search, reused by the next and previous page items; null while
     * browsing the full list.
     */
    private String roomSearchToken;
    /**
     * Progress of the IM part of login. 0 while setup forms for unconfigured networks are offered,
     * 1 while connectNext works through the networks, 2 when IM details are edited from the IM
     * menu, 3 during Remove IM, and 4 once connecting is finished.
     */
    public int loginStage = 0;
    /**
     * True while a page form is being sent. Select and FIRE then go to the page itself instead of
     * any popup, and the page screens offer Select and Back instead of Menu and Close.
     */
    public static boolean sending = false;
    /**
     * Result of the last paintPage call; when true, the page menu gets a Continue item in front of
     * Close Window.
     */
    private static boolean redrawRequested = false;

    /**
     * Page load stage read by paint. 0 means the page was requested, 1 that its source is ready
     * for layout, 2 that images are being counted in, and 3 that loading is done; at stage 3 the
     * busy blink on the page stops.
     */
    public static int loadingStage = 0;
    public Vector unusedVector = new Vector();
    /**
     * Pixel arrays keyed by Integer. Keys 0 to 51 are 12-by-12 icons cut on demand from the icon
     * sheet, and key 52 is the 118-by-62 splash picture stored by the constructor.
     */
    public static Hashtable imageCache = new Hashtable();
    public boolean cursorVisible = false;

    private Thread ioThread;
    /**
     * Which popup or dialog is overlaid: 0 for none, otherwise a code that getActiveMenu maps to a
     * menu. paint maps the same code to soft keys, and the Back and Select handlers switch on it.
     */
    private int commandState = 0;
    /**
     * Which input step the next Continue, Send or Back belongs to. It is set whenever a text box,
     * dialog or form edit is opened, and read by the switch statements in commandAction; some
     * codes, such as 14 for the announcement, also change what Close does.
     */
    public static int inputAction = 0;
    /**
     * The single text entry screen. showTextInput and the Write command replace it, and comparing
     * display.getCurrent() with it tells whether text entry is under way.
     */
    private TextBox textBox;
    public FakeDisplay display;

    /**
     * Values carried from one text step to the next: the SMS text before its number is asked for,
     * or the mobile number before the display name.
     */
    public static String inputText = "",
        secondaryInput = "";
    /**
     * activationNeeded has two uses. It marks that an activation prompt came from a menu action
     * rather than from login, and while adding a contact it carries the add-back or share flag
     * passed to the server. shareMobileAllowed comes from the Share Mobile check box on a contact
     * request.
     */
    private static boolean activationNeeded = false,
        shareMobileAllowed = false;

    /**
     * Which screen paint draws: 10 the contact list, 6 a chat, 44, 46 and 48 pages, 45 the camera,
     * 47 storage photos, and the other codes forms and popups.
     */
    public static int screenId;
    public static String unusedText = "";
    /**
     * Record of IM logins sent by saveImDetails. Fields 15 and 16 hold user and password for
     * network 85, 18 and 19 for 86, and 21 and 22 for 87; fields 17, 20 and 23 are set to 0 on
     * setup. It stays null until fetched with packet 905 or first filled here.
     */
    public DataRecord imDetails = null;
    /**
     * Set once the Connection Type item is used. This changes the title of form 42, and with it
     * whether that form offers Exit or Back.
     */
    public static boolean connectionTypeChosen = false;
    /**
     * Page addresses learned from the server. While one is null, its menu item calls requestInfo
     * and shows a waiting dialog; once it is set, the item opens the page at once with
     * startSession.
     */
    public static String scrapbookUrl = null,
        announcementUrl = null,
        accountUrl = null,
        communityUrl = null,
        profileUrl = null,
        photoUrl = null,
        mailUrl = null;

    public static int unusedCounter = 0;
    /**
     * Soft-key commands created once in initMenus. paint removes all of them on every repaint and
     * adds back those the current state needs, and commandAction tells them apart by identity.
     * currentCommand is the one FIRE triggers.
     */
    private Command closeCommand,
        menuCommand,
        writeCommand,
        backCommand,
        selectCommand,
        continueCommand,
        sendCommand,
        editCommand,
        finishCommand,
        exitCommand,
        currentCommand,
        unblockCommand,
        captureCommand,
        blankCommand,
        okCommand,
        noCommand;

    /**
     * Fixed menus built once in initMenus, whose items are reached by position. Item 0 of the
     * contact and group menus is rewritten before each showing, and settings items 0, 1 and 3
     * carry the Save Password, Sound and connection values.
     */
    private PopupMenu contactMenu,
        groupMenu,
        settingsMenu,
        groupPickerMenu,
        roomsMenu,
        mailMenu;
    /**
     * confirmDialog is the yes/no popup for state 22. activeMenu holds whichever menu was built on
     * the fly, and getActiveMenu returns it for every state that has no fixed menu.
     */
    public PopupMenu confirmDialog,
        activeMenu;
    /**
     * Dialogs for states 23 (waiting), 21 (error) and 20 (info). Each keeps a return state that
     * Back or Continue restores.
     */
    public PopupMenu waitingDialog = null,
        errorDialog = null,
        infoDialog = null;
    public static String amountLabel = "Amount (AUD$)";
    /**
     * Graphics of a 1-by-1 image, used only to measure text in the small font so the line height
     * is known before any paint.
     */
    public static Graphics measureGraphics = Image.createImage(1,1).getGraphics();
    public static Font smallFont,
        largeFont;
    /**
     * Height of one text line, from getLineHeight with the small font; it sets the header height.
     */
    public int lineHeight = 0;

    /**
     * Constructor of main canvas of application
     * @param midlet the Parent/ Main MIDlet of this application
     */
    public MessengerCanvas(RoshanMidletC midlet) {
        // Starts the background thread before the rest of the setup. run first waits on this
        // canvas for up to 10 seconds, or until the splash paint notifies it, and only then builds
        // the menus and the connection.
        this.midlet = midlet;
        ioThread = new Thread(this);

        ioThread.start();
        // All screen changes go through this FakeDisplay for the midlet rather than through
        // Display.
        this.display = FakeDisplay.getDisplay(this.midlet);
        screenWidth = getWidth();
        screenHeight = getHeight();
        // Only measureGraphics uses the small size. smallFont holds the medium proportional font
        // and largeFont the large one.
        measureGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL));
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
        largeFont = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_LARGE);
        lineHeight = getLineHeight(measureGraphics);
        // The header strip is one line plus 4 pixels; the panel fills the rest of the screen below
        // it.
        panelY = lineHeight + 4;
        panelHeight = screenHeight - panelY;
        // Loads the 118-by-62 splash image and copies its pixels row by row into an int array
        // (scan length 118). It stores them under cache key 52 so that paint can draw them with
        // drawRGB before any menu exists.
        Image image = null;
        try {
            image = MultiME.createImage("/k.png","co");
        } catch (Exception ioe) {
        }
        int[] rgb = new int[(118*62)];
        image.getRGB(rgb, 0, 118, 0, 0, 118, 62);
        imageCache.put(new Integer(52), rgb);
    }

    /**
     * Uses the font baseline as the line height unless the baseline is 4 pixels or less, in which
     * case the full font height is used. For example, a baseline of 11 gives 11, while a baseline
     * of 3 gives the font height.
     */
    public static int getLineHeight(Graphics g){
        return(g.getFont().getBaselinePosition()<=4?g.getFont().getHeight():g.getFont().getBaselinePosition());
    }

    /**
     * Returns the pixels of an icon, loading it into the cache when needed.
     * @param i icon index
     * @return the icon pixels, or null for an invalid index
     */
    public static int[] getIconPixels(int i) {
        // Valid keys are 0 to 52. Key 52 is never loaded here, because only the constructor fills
        // it.
        if( i < 0 || i > 52 ) return null;
        //load the icon if it is not in the cache yet
        if( i != 52 && imageCache.get(new Integer(i)) == null ) {
            // The sheet holds five icons per column, so the index counts down a column and then
            // moves right. For i = 13 the tile starts at x = (13/5)*12 = 24 and y = (13%5)*12 =
            // 36.
            cacheIcon((i/5)*12,(i%5)*12,new Integer(i));
        }
        return (int[])imageCache.get(new Integer(i));
    }

    /**
     * Loads one 12x12 icon from the icon image into the cache.
     * @param x X-position
     * @param y Y-position
     * @param index icon index
     */
    public static void cacheIcon(int x, int y,Integer index) {
        // Reloads the whole icon sheet on every call and copies one 12-by-12 tile (144 ints, scan
        // length 12) starting at x, y. It stores the tile under index, replacing any earlier entry
        // for that key.
        Image image = null;
        try{
            image = MultiME.createImage("/j.png","co");
        } catch (Exception ioe) {}
        int[] rgb = new int[144];
        image.getRGB(rgb,0,12,x,y,12,12);
        imageCache.put(index,rgb);
        rgb = null;
    }

    /**
     * Raises the count and turns blinking on, then notifies the run thread so it leaves its
     * 30-second wait and starts toggling the cursor at once.
     */
    public void beginBusy() {
        synchronized(this) {
            busyCount++;
            cursorBlinking = true;
            try { this.notify(); } catch (Exception e) {}
        }
    }

    /**
     * Stops blinking only when the count drops to zero or below, so after two begins and one end
     * the cursor is still blinking.
     */
    public void endBusy() {
        synchronized(this) {
            busyCount--;
            if (busyCount <= 0) {
                cursorBlinking = false;
            }
        }
    }

    /**
     * Passes image data to the open browsing session.
     * @param data
     * @param offset
     * @param length
     */
    public void receiveData(byte[] data, int offset, int length) {
        // Image bytes that arrive while no page session is open are dropped.
        if(session != null) {
            session.setImageData(data, offset, length);
        }
    }

    /**
     * Sets the command state, which selects the popup menu shown.
     * @param val the value of command state
     */
    public void setCommandState(int val) {
        // Only stores the code; getActiveMenu and the next paint turn it into the visible popup
        // and soft keys, so callers still have to repaint.
        this.commandState = val;
    }

    public int getCommandState() {
        return commandState;
    }

    /**
     * Opens a server page in a new browsing session.
     */
    public void startSession(String name, String url, int screenType) {
        // Opens a page. It resets the load stage, creates a page canvas sharing the server
        // connection, sets the base URL from name, switches to the given screen with no popup and
        // requests the page as packet 998 with name and url. It also starts the busy blink, which
        // paint stops at stage 3.
        loadingStage = 0;
        session = new HtmlPageCanvas(this, serverConnection);
        HtmlPageCanvas.baseUrl = DeviceSupport.getBaseUrl(name);
        screenId = screenType;
        commandState = 0;
        serverConnection.requestPage((short) 998, name, url);
        session.startBlink();
        repaint();
    }

    public String getNetworkName(){
        // Maps the three network codes to display names; any other value gives null, which callers
        // put straight into titles and messages.
        if(imNetwork==85) return "MSN";
        else if(imNetwork==86) return "Yahoo!";
        else if(imNetwork==87) return "AIM";
        return null;

    }

    /**
     * Builds everything that needs the canvas fully constructed: the contact and room lists, the
     * commands, the fixed menus, the camera form's commands and the server connection. It then
     * picks the first screen.
     */
    private void initMenus() {
        contactList = new BuddyList(this);
        roomList = new ChatRoomList(this,contactList);

        // OK-type commands take the left soft key and BACK-type the right. All share priority 1,
        // and paint decides which ones are present.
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

        // Each PopupMenu is created with the state code it serves. Item 0, Chat, is rewritten
        // before every showing (Chat, Send Mail or a greyed Chat), so it must stay first.
        contactMenu = new PopupMenu(this, 1, "Menu", 0);
        contactMenu.addItem(-1, "Chat", (byte) 1, null, -1);
        contactMenu.addItem(-1, null, (byte) 1, null, -1);
        contactMenu.addItem(-1, "Make Call", (byte) 1, null, -1);
        contactMenu.addItem(-1, "Send SMS", (byte) 1, null, -1);
        contactMenu.addItem(-1, "Invite Friend", (byte) 1, null, -1);
        contactMenu.addItem(-1, "My Scrapbook", (byte) 1, null, -1);
        contactMenu.addItem(-1, "Set Presence", (byte) 1, null, -1);
        contactMenu.addItem(-1, null, (byte) 1, null, -1);
        contactMenu.addItem(-1, "View Profile", (byte) 1, null, -1);
        contactMenu.addItem(-1, "View Details", (byte) 1, null, -1);
        contactMenu.addItem(-1, "mig33 Community", (byte) 1, null, -1);
        contactMenu.addItem(-1, "Add Contact", (byte) 1, null, -1);
        contactMenu.addItem(-1, "Add Group", (byte) 1, null, -1);
        contactMenu.addItem(-1, "Delete Contact", (byte) 1, null, -1);
        contactMenu.addItem(-1, "Move to Group", (byte) 1, null, -1);
        contactMenu.addItem(-1, null, (byte) 1, null, -1);
        contactMenu.addItem(-1, "My Profile", (byte) 1, null, -1);
        contactMenu.addItem(-1, "My Account", (byte) 1, null, -1);
        contactMenu.addItem(-1, "Other IM", (byte) 1, null, -1);
        contactMenu.addItem(-1, "Settings", (byte) 1, null, -1);
        contactMenu.addItem(-1, "Exit", (byte) 1, null, -1);

        // Menu for a group row of the contact list. Item 0 becomes Expand or Collapse before
        // showing, and Expand is greyed for an empty group.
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

        // Menu for a list row of type 3; its first item opens the chat room list.
        roomsMenu = new PopupMenu(this, 10, "Menu", 0);
        roomsMenu.addItem(-1, "Open Chat Rooms", (byte) 1, null, -1);
        roomsMenu.addItem(-1, null, (byte) 1, null, -1);
        roomsMenu.addItem(-1, "Make Call", (byte) 1, null, -1);
        roomsMenu.addItem(-1, "Send SMS", (byte) 1, null, -1);
        roomsMenu.addItem(-1, "Invite Friend", (byte) 1, null, -1);
        roomsMenu.addItem(-1, "My Scrapbook", (byte) 1, null, -1);
        roomsMenu.addItem(-1, "Set Presence", (byte) 1, null, -1);
        roomsMenu.addItem(-1, null, (byte) 1, null, -1);
        roomsMenu.addItem(-1, "mig33 Community", (byte) 1, null, -1);
        roomsMenu.addItem(-1, "Add Contact", (byte) 1, null, -1);
        roomsMenu.addItem(-1, "Add Group", (byte) 1, null, -1);
        roomsMenu.addItem(-1, null, (byte) 1, null, -1);
        roomsMenu.addItem(-1, "My Profile", (byte) 1, null, -1);
        roomsMenu.addItem(-1, "My Account", (byte) 1, null, -1);
        roomsMenu.addItem(-1, "Other IM", (byte) 1, null, -1);
        roomsMenu.addItem(-1, "Settings", (byte) 1, null, -1);
        roomsMenu.addItem(-1, "Exit", (byte) 1, null, -1);


        // Menu for a list row of type 4; its first item opens the mail page from mailUrl.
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

        // Item values come from the setting stores, so the first read of each store also creates
        // it with its default. Type 2 is passed where an item is not available, such as both
        // camera items on a device without a camera.
        settingsMenu = new PopupMenu(this, 3, "Settings", 0);
        settingsMenu.addItem(-1, "Save Password", (byte) 1, ((getSetting(1) == 1) ? "ON" : "OFF"), -1);
        settingsMenu.addItem(-1, "Sound", (byte) 1, ((getSetting(2) == 1) ? "ON" : "OFF"), -1);
        settingsMenu.addItem(-1, "Blocked Users", (byte) 1, null, -1);
        // Always type 2 and only shows the mode; the Settings item rewrites it with HTTP or TCP
        // each time the menu opens.
        settingsMenu.addItem(-1, "Current Conn.", (byte) 2, "HTTP", -1);
        settingsMenu.addItem(-1, "Camera Settings", (DeviceSupport.hasCamera()) ? (byte) 1 : (byte) 2, null, -1);
        settingsMenu.addItem(-1, "Camera Retest", (DeviceSupport.hasCamera()) ? (byte) 1 : (byte) 2, null, -1);
        settingsMenu.addItem(-1, "About mig33", (byte) 1, null, -1);

        cameraForm.addCommand(captureCommand);
        cameraForm.addCommand(closeCommand);

        cameraForm.setCommandListener(this);

        // The server connection starts only here, after the splash wait. loadCredentials picks the
        // first screen: the login form with the saved user (and the password only when Save
        // Password is on), or the first-run popup 49 when nothing is stored.
        serverConnection = new ServerConnection(this, midlet, contactList, roomList);
        serverConnection.start();
        if (ServerConnection.loadCredentials()) {
            currentForm = new DialogForm("mig33", 15, null);
            currentForm.setCredentials(ServerConnection.credentials[0], ((getSetting(1) == 0) ? null : ServerConnection.credentials[1]));
            screenId = 15;
        }
        else {
            popupForm = new DialogForm("mig33", 49, null);
            screenId = 49;
        }
    }

    /**
     * Draws the screen for screenId and the overlay for commandState, then resets the soft keys.
     * Some branches also change state (contact requests, notices, received files), so a repaint
     * can open a popup by itself.
     */
    public void paint(Graphics g) {
        if (splashShowing) {
            // Centres the splash: on a 240-by-320 screen it is drawn at x = 120 - 59 = 61 and y =
            // 160 - 34 = 126, with the loading text anchored at the screen centre.
            g.drawRGB(getIconPixels(52), 0, 118, screenWidth/ 2 - 59, screenHeight /2 - 34, 118, 62, true);
            g.drawString("Loading...", screenWidth /2, screenHeight /2, Graphics.HCENTER | Graphics.TOP);
            // Wakes the run thread so menu setup starts right after the splash is first drawn
            // instead of after its 10-second wait.
            synchronized(this) {
                try { this.notify(); } catch (Exception e) {}
            }
            return;
        }
        else {
            // A pending contact request is shown only over the contact list or a chat. The head
            // entry becomes the Contact Request form on screen 8 with no other popup, and the
            // entry stays in the queue until it is handled elsewhere.
            if (!pendingRequests.isEmpty() && (screenId == 10 || screenId == 6)) {
                synchronized(pendingRequests) {
                    String[] msg = (String[]) pendingRequests.firstElement();
                    popupForm = new DialogForm("Contact Request", 8, msg[0]);
                    screenId = 8;
                    setCommandState(0);
                }
            }
            else if (pendingNotice != null && display.getCurrent() != textBox) {
                if (pendingNoticeType != 1) {
                    startSession(pendingNotice, null, 48);
                    pendingNotice = null;
                    return;
                }
                // Next action 43 makes the following Continue restore the info dialog's return
                // state; the current screen stays under the dialog.
                showInfoDialog(pendingNotice, 43, "Info", 0, screenId, 20);
                pendingNotice = null;
            }
        }

        // Everything except the contact list (10) and the chat (6) is a full-screen page, camera,
        // picker or form.
        if ( screenId != 10 && screenId != 6 ) {
            if ( screenId == 44 || screenId == 48 || screenId == 46) {
                // Stage 1 also needs the page source to be present, so paints that arrive before
                // the source keep waiting at stage 1.
                if (loadingStage == 0) {
                    HtmlPageCanvas.statusText = "Loading...";
                }
                else if (loadingStage == 1 && HtmlPageCanvas.sourceLines != null) {
                    try {
                        // Layout runs inside paint because it needs a Graphics to measure text. An
                        // exception jumps straight to stage 3 with an error status, so the blink
                        // still stops.
                        session.layoutPage(g);
                        if (totalImages > 0) {
                            HtmlPageCanvas.statusText = new StringBuffer("Loading Images ").append(loadedImages).append("/").append(totalImages).toString();
                            loadingStage = 2;
                        }
                        else {
                            loadingStage = 3;
                        }
                    } catch (Exception e) {
                        loadingStage = 3;
                        HtmlPageCanvas.statusText = "Error loading";
                    }
                }
                else if (loadingStage == 2) {
                    // Stage 2 ends only when loadedImages is greater than totalImages. With 3
                    // images, 3/3 still shows progress, and the next counted image finishes
                    // loading.
                    if (loadedImages > totalImages) {
                        HtmlPageCanvas.statusText = "Loading Complete";
                        loadingStage = 3;
                    }
                    else {
                        HtmlPageCanvas.statusText = new StringBuffer("Loading Images ").append(loadedImages).append("/").append(totalImages).toString();
                    }
                }
                if (loadingStage == 3) {
                    session.stopBlink();
                }

                // The return value decides whether the page menu offers Continue.
                redrawRequested = session.paintPage(g);
            }
            else if ( screenId == 45 ) {
                // The camera screen draws nothing until capture has started (state 1 or more);
                // before that, cameraForm is on the display instead of the canvas.
                if (photoCapture.state >= 1) {
                    photoCapture.draw(g);
                }
            }
            else if ( screenId == 47 ) {
                storagePicker.draw(g);
            }
            else {
                // Forms are built lazily from screenId. Any switch to a new form id, or a
                // currentForm set to null, creates a fresh form with empty fields on the next
                // paint.
                if ((currentForm == null) || (currentForm.formId != screenId)) {
                    switch (screenId) {
                        case 3:
                            currentForm = new DialogForm("Add Contact", screenId, null);
                            break;
                        case 4:
                            currentForm = new DialogForm("Add mig33 contact", screenId, null);
                            break;
                        case 9:
                            currentForm = new DialogForm("Contact Details", screenId, null);
                            break;
                        case 11:
                            currentForm = new DialogForm("Create Room", screenId, null);
                            break;
                        case 13:
                            currentForm = new DialogForm("Connection Type", screenId, null);
                            break;
                        case 14:
                            currentForm = new DialogForm("Forgot Details", screenId, null);
                            break;
                        case 15:
                            currentForm = new DialogForm("Login", screenId, null);
                            // The login form re-reads the stored credentials every time it is
                            // rebuilt. The password is filled in only when Save Password is 1.
                            ServerConnection.loadCredentials();
                            currentForm.setCredentials(ServerConnection.credentials[0],(getSetting(1) == 1)?ServerConnection.credentials[1]:null);
                            break;
                        case 17:
                            currentForm = new DialogForm("Make Call", screenId, null);
                            break;
                        case 22:
                            // The setup title and network name follow imNetwork, which is why
                            // advanceLogin clears currentForm whenever it changes network.
                            currentForm = new DialogForm(((imNetwork == 85) ? "MSN Setup" : (imNetwork == 86) ? "Yahoo! Setup" : "AIM Setup"), screenId, getNetworkName());
                            break;
                        case 23:
                            currentForm = new DialogForm("Invite Friend", screenId, null);
                            break;
                        case 30:
                            currentForm = new DialogForm("Registration", screenId, null);
                            break;
                        case 34:
                            currentForm = new DialogForm("Search Room", screenId, null);
                            break;
                        case 40:
                            currentForm = new DialogForm("Resend Code", screenId, null);
                            break;
                        case 41:
                            currentForm = new DialogForm("Activate Account", screenId, null);
                            break;
                        case 42:
                            // The title of form 42 depends on connectionTypeChosen, and paint
                            // later reads the title to choose between Exit and Back.
                            currentForm = new DialogForm(((connectionTypeChosen) ? "Connection Type" : "mig33"), screenId, null);
                            break;
                        case 43:
                            currentForm = new DialogForm("Welcome to mig33", screenId, null);
                            break;
                    }
                }

                // Only popup screens 8, 1 and 49 are rebuilt here; the other popup screens are
                // drawn from whatever popupForm already holds.
                if ((popupForm == null) || (popupForm.formId != screenId)) {
                    if (screenId == 8) {
                        popupForm = new DialogForm("Contact Request", screenId, " ");
                    }
                    else if (screenId == 1) {
                        popupForm = new DialogForm("About mig33", screenId, null);
                    }
                    else if (screenId == 49) {
                        popupForm = new DialogForm("mig33", screenId, null);
                    }
                }

                // These codes are drawn from popupForm; every other form screen is drawn from
                // currentForm.
                switch (screenId) {
                    case 1:
                    case 8:
                    case 12:
                    case 18:
                    case 35:
                    case 36:
                    case 49:
                        popupForm.draw(g);
                        break;
                    default:
                        currentForm.draw(g);
                        break;
                }
            }
        }
        else {
            // Contact list and chat: tabs in the header, then a blue frame and a white panel
            // clipped to its inside, so list and chat drawing cannot spill into the header.
            roomList.drawTabs(g);
            g.setColor(142, 179, 231);
            g.fillRect(0, panelY, screenWidth, screenHeight - panelY);
            g.setColor(255, 255, 255);
            g.fillRect(2, panelY + 2, screenWidth - 4, panelHeight - 4);
            g.setClip(2, panelY + 2, screenWidth - 4, panelHeight - 4);
            // An active index of -1 means the contact list tab; any other value is the chat drawn
            // from the room list.
            if( roomList.getActiveIndex() == -1 ) {
                contactList.draw(g);
            }
            else {
                roomList.getChat(roomList.getActiveIndex()).draw(g);
            }

            // A queued received file turns into a File Received prompt (state 37) showing the
            // file's field 4. The file stays queued until OK or No pops it.
            if (!receivedFiles.isEmpty()) {
                synchronized (receivedFiles) {
                    DataRecord dd = peekFile();

                    activeMenu = new PopupMenu(this, 37, "File Received", 0);
                    activeMenu.setMessage(dd.getString((short)4));
                    setCommandState(37);
                }
            }

            // Frame lines are drawn after the content: the darker shade on the left and top, the
            // lighter on the right and bottom.
            g.setColor(51, 85, 153);
            g.drawLine(2, panelY + panelHeight - 2, 2, panelY + 2);
            g.drawLine(2, panelY + 2, screenWidth - 2, panelY + 2);
            g.setColor(136, 170, 221);
            g.drawLine(screenWidth - 2, panelY + 2, screenWidth - 2, panelY + panelHeight - 2);
            g.drawLine(screenWidth - 2, panelY + panelHeight - 2, 2, panelY + panelHeight - 2);
        }

        // Centres the popup inside the panel and draws a grey shadow 3 pixels right and down. On a
        // 240-wide screen a 200-wide menu starts at x = 20 with its shadow at 23.
        PopupMenu df = getActiveMenu();
        if(df!=null) {
            g.setColor(160, 160, 160);
            g.fillRect((screenWidth - df.width) / 2 + 3, ((panelHeight - df.height) / 2 + panelY) + 3, df.width, df.height);
            g.setClip((screenWidth - df.width) / 2, (panelHeight - df.height) / 2 + panelY, df.width, df.height);
            df.draw(g);
        }

        // Every known command is removed first, so each repaint starts from no soft keys and adds
        // only those for the current state.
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

        // While a popup is open, its state decides the keys, and most states get the popup's
        // action plus Back.
        if (commandState > 0) {
            switch (commandState) {
                case 8:
                    addCommand((currentCommand = finishCommand));
                    break;
                // Returns without adding Back, so an info dialog offers only Continue.
                case 20:
                    addCommand((currentCommand = continueCommand));
                    return;
                // These states add Back themselves beside a blank placeholder and return so that
                // Back is not added a second time.
                case 21:
                case 23:
                case 40:
                    addCommand(blankCommand);
                    addCommand((currentCommand = backCommand));
                    return;
                case 22:
                    addCommand((currentCommand = continueCommand));
                    break;
                case 34:
                    addCommand((currentCommand = unblockCommand));
                    break;
                // The received-file prompt offers only OK and No, and neither becomes
                // currentCommand.
                case 37:
                    addCommand(okCommand);
                    addCommand(noCommand);
                    return;
                default:
                    addCommand((currentCommand = selectCommand));
                    break;
            }
            addCommand(backCommand);
        }
        else {
            // With no popup, the keys follow the screen.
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
                case 42:
                case 43:
                    // A focused item of type 5 gets Continue, and anything else gets Edit, so the
                    // left soft key follows the focus.
                    if (currentForm.getItemType(currentForm.getFocusedIndex()) == 5) {
                        addCommand((currentCommand = continueCommand));
                    }
                    else {
                        addCommand((currentCommand = editCommand));
                    }
                    // The login form, the activation form and the connection form have no Back.
                    if ((screenId != 41) && (screenId != 15) && (screenId != 42)) {
                        addCommand(backCommand);
                    }
                    // Screen 42 offers Exit while it has its start-up title, and Back once a
                    // connection type has been chosen and the title is Connection Type.
                    if ((screenId == 15) || (screenId == 42 && currentForm.title.equals("mig33"))) {
                        addCommand(exitCommand);
                    }
                    else if( screenId == 42 && currentForm.title.equals("Connection Type")){
                        addCommand(backCommand);
                    }
                    break;
                case 6:
                    addCommand(menuCommand);
                    addCommand((currentCommand = writeCommand));
                    break;
                case 8:
                    if (popupForm.getItemType(popupForm.getFocusedIndex()) == 5) {
                        addCommand((currentCommand = continueCommand));
                    }
                    else {
                        addCommand((currentCommand = editCommand));
                    }
                    break;
                case 10:
                    addCommand((currentCommand = menuCommand));
                    break;
                case 12:
                case 18:
                case 35:
                case 36:
                case 1:
                    addCommand(blankCommand);
                    addCommand((currentCommand = closeCommand));
                    break;
                case 44:
                case 46:
                case 48:
                    // While a page form is being sent, the keys become Select and Back instead of
                    // Menu and Close.
                    if (sending) {
                        addCommand((currentCommand = selectCommand));
                        addCommand(backCommand);
                        break;
                    }
                    addCommand((currentCommand = menuCommand));
                    addCommand(closeCommand);
                    break;
                case 45:
                    // The camera offers Continue only once a picture is ready (state 2).
                    if (photoCapture.state == 2) {
                        addCommand((currentCommand = continueCommand));
                    }
                    addCommand(closeCommand);
                    break;
                case 47:
                    // In state 0 the picker offers Continue to proceed. In later states it offers
                    // Continue only when image data exists; without data, a blank key sits on the
                    // left and FIRE acts as Back.
                    if (storagePicker.state == 0) {
                        addCommand((currentCommand = continueCommand));
                        addCommand(closeCommand);
                    }
                    else {
                        if (storagePicker.imageData != null) {
                            addCommand((currentCommand = continueCommand));
                        }
                        else {
                            addCommand(blankCommand);
                            currentCommand = backCommand;
                        }
                        addCommand(backCommand);
                    }
                    break;

                case 49:
                    // The first-run popup always offers Continue and Exit.
                    currentCommand = continueCommand;
                    addCommand(continueCommand);
                    addCommand(exitCommand);
                    break;
            }
        }
    }

    /**
     * Reads one small integer setting by code. 1 is Save Password, 2 Sound, 4, 5 and 7 the
     * networks, 6 show offline, 8 the camera size choice, 9 camera tested and 10 the saved
     * connection mode. Each lives in its own record store as decimal text in record 1.
     */
    public static int getSetting(int name) {
        RecordStore rs = null;
        int result = 1;
        try{
            switch(name){
                case 1:
                    rs = MultiME.openRecordStore("Save Password", true,"co");
                    break;
                case 2:
                    rs = MultiME.openRecordStore("Sound", true,"co");
                    break;
                case 4:
                    rs = MultiME.openRecordStore("MSN", true,"co");
                    break;
                case 5:
                    rs = MultiME.openRecordStore("Yahoo!", true,"co");
                    break;
                case 6:
                    rs = MultiME.openRecordStore("Show offline contacts", true,"co");
                    break;
                case 7:
                    rs = MultiME.openRecordStore("AIM", true,"co");
                    break;
                case 8:
                    rs = MultiME.openRecordStore("Camera Settings", true,"co");
                    break;
                case 9:
                    rs = MultiME.openRecordStore("Camera Calibration", true,"co");
                    break;
                case 10:
                    rs = MultiME.openRecordStore("TCP",true,"co");
                    break;
            }

            byte[] data = null;
            // On first read the default is written as record 1. It is 1 for codes 1 and 2, the
            // matching Configured flag for 4, 5 and 7, and 0 for 6, 8 and 9. Code 10 instead
            // returns -1 and writes nothing. For example, a first read of Sound returns 1 and
            // stores the text 1.
            if (rs.getNumRecords() == 0) {
                if (name == 4) result = (msnConfigured) ? 1 : 0;
                else if (name == 5) result = (yahooConfigured) ? 1 : 0;
                else if (name == 6) result = 0;
                else if (name == 7) result = (aimConfigured) ? 1 : 0;
                else if (name == 8) result = 0;
                else if (name == 9) result = 0;
                else if (name == 10) return -1;
                data = new StringBuffer().append(result).toString().getBytes();
                rs.addRecord(data,0,data.length);
            }
            else {
                // Later reads parse record 1. For a code outside the list, rs stays null, the call
                // throws, and the catch keeps the starting result of 1.
                result = Integer.parseInt(new String(rs.getRecord(1)));
            }
        }
        catch (Exception e) {
        }
        finally {
            // Runs on every path, including the early return of -1 for code 10.
            closeStore(rs);
        }
        return(result);

    }

    /**
     * Overwrites record 1 of the matching store. Except for code 10, this only works once
     * getSetting has created that record; code 10 adds the record when the store is empty, because
     * getSetting never does. Errors are swallowed.
     */
    public static void saveSetting(int name, int yes) {
        RecordStore rs = null;
        try {
            switch(name){
                case 1:
                    rs = MultiME.openRecordStore("Save Password", true,"co");
                    break;
                case 2:
                    rs = MultiME.openRecordStore("Sound", true,"co");
                    break;
                case 4:
                    rs = MultiME.openRecordStore("MSN", true,"co");
                    break;
                case 5:
                    rs = MultiME.openRecordStore("Yahoo!", true,"co");
                    break;
                case 6:
                    rs = MultiME.openRecordStore("Show offline contacts", true,"co");
                    break;
                case 7:
                    rs = MultiME.openRecordStore("AIM", true,"co");
                    break;
                case 8:
                    rs = MultiME.openRecordStore("Camera Settings", true,"co");
                    break;
                case 9:
                    rs = MultiME.openRecordStore("Camera Calibration", true,"co");
                    break;
                case 10:
                    rs = MultiME.openRecordStore("TCP",true,"co");
                    break;
            }

            // The value is stored as decimal text, so 1 becomes the single character 1, as
            // getSetting expects to parse.
            byte[] data = new StringBuffer().append(yes).toString().getBytes();
            if(name==10&&rs.getNumRecords()==0) rs.addRecord(data,0,data.length);
            else rs.setRecord(1,data,0,data.length);
        }
        catch (Exception e) {
        }
        finally {
            closeStore( rs );
        }
    }

    /**
     * The screenId parameter here is a size index from 1 to 8 and hides the static field of the
     * same name. Each size has its own store named after its query string, and captureSnapshot
     * writes 1 there when a snapshot at that size worked and 0 when it threw.
     */
    public static void saveCameraSize(int screenId, int width) {
        RecordStore rs = null;
        try {
            switch (screenId) {
                case 1:
                    rs = MultiME.openRecordStore("&width=120&height=160", true,"co");
                    break;
                case 2:
                    rs = MultiME.openRecordStore("&width=240&height=320", true,"co");
                    break;
                case 3:
                    rs = MultiME.openRecordStore("&width=288&height=352", true,"co");
                    break;
                case 4:
                    rs = MultiME.openRecordStore("&width=480&height=640", true,"co");
                    break;
                case 5:
                    rs = MultiME.openRecordStore("&width=160&height=120", true,"co");
                    break;
                case 6:
                    rs = MultiME.openRecordStore("&width=320&height=240", true,"co");
                    break;
                case 7:
                    rs = MultiME.openRecordStore("&width=352&height=288", true,"co");
                    break;
                case 8:
                    rs = MultiME.openRecordStore("&width=640&height=480", true,"co");
                    break;
            }
            byte[] data = new StringBuffer().append(width).toString().getBytes();
            if(rs.getNumRecords()==0) rs.addRecord(data,0,data.length);
            else rs.setRecord(1,data,0,data.length);
        }
        catch (Exception e) {
        }
        finally {
            closeStore( rs );
        }
    }

    /**
     * Returns the stored test result for size index 1 to 8. A store that is still empty gets 0
     * written and returned, so an untested size reads as failed; an index outside 1 to 8 throws
     * inside the try and also gives 0.
     */
    public static int loadCameraSize(int screenId) {
        RecordStore rs = null;
        int data = 0;
        try {
            switch (screenId) {
                case 1:
                    rs = MultiME.openRecordStore("&width=120&height=160", true,"co");
                    break;
                case 2:
                    rs = MultiME.openRecordStore("&width=240&height=320", true,"co");
                    break;
                case 3:
                    rs = MultiME.openRecordStore("&width=288&height=352", true,"co");
                    break;
                case 4:
                    rs = MultiME.openRecordStore("&width=480&height=640", true,"co");
                    break;
                case 5:
                    rs = MultiME.openRecordStore("&width=160&height=120", true,"co");
                    break;
                case 6:
                    rs = MultiME.openRecordStore("&width=320&height=240", true,"co");
                    break;
                case 7:
                    rs = MultiME.openRecordStore("&width=352&height=288", true,"co");
                    break;
                case 8:
                    rs = MultiME.openRecordStore("&width=640&height=480", true,"co");
                    break;
            }
            byte[] area = null;
            if(rs.getNumRecords()==0){
                byte[] result = new StringBuffer().append(data).toString().getBytes();
                rs.addRecord(result,0,result.length);
            }
            else
                data = Integer.parseInt(new String(rs.getRecord(1)));

        }
        catch (Exception e) { }
        finally {
            closeStore( rs );
        }
        return(data);
    }

    /**
     * Opens the camera, starts it, and tries one JPEG snapshot at the size for screenName. The
     * outcome is recorded with saveCameraSize. It returns false only when creating or starting the
     * player throws; a failed snapshot still returns true.
     */
    public boolean captureSnapshot(int screenName) {
        Player player = null;
        byte[] data = null;
        String result = null;
        try {
            // Three model substrings get the image capture locator and every other model the video
            // one. Both go to Manager.createPlayer.
            if (deviceModel.indexOf("Nokia5300") != -1 ||
                    deviceModel.indexOf("Nokia6233") != -1 ||
                    deviceModel.indexOf("Nokia6085") != -1) {
                player = Manager.createPlayer("capture://image");
            }
            else {
                player = Manager.createPlayer("capture://video");
            }

            // The player must be realized before its VideoControl exists, and the control needs a
            // display mode set before getSnapshot can be used.
            player.realize();
            VideoControl videoControl =
                    (VideoControl) player.getControl("VideoControl");
            videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);
            if (cameraSizeFlag == 1) {
                videoControl.setDisplaySize(120, 160);
            }
            player.start();
            // Maps the size index to the query string appended to encoding=jpeg; index 3, for
            // example, asks for encoding=jpeg&width=288&height=352.
            switch (screenName) {
                case 1:
                    result = "&width=120&height=160";
                    break;
                case 2:
                    result = "&width=240&height=320";
                    break;
                case 3:
                    result = "&width=288&height=352";
                    break;
                case 4:
                    result = "&width=480&height=640";
                    break;
                case 5:
                    result = "&width=160&height=120";
                    break;
                case 6:
                    result = "&width=320&height=240";
                    break;
                case 7:
                    result = "&width=352&height=288";
                    break;
                case 8:
                    result = "&width=640&height=480";
                    break;
            }
            // The inner try records success (1) or failure (0) for this size, so one unsupported
            // size does not end the whole test run. An index outside 1 to 8 skips the snapshot and
            // records nothing.
            try {
                if (result != null) {
                    data = videoControl.getSnapshot("encoding=jpeg" + result);
                    saveCameraSize(screenName, 1);
                }
            }
            catch (Exception e) {
                saveCameraSize(screenName, 0);
            }

        }
        catch (Exception e) {
            return (false);
        }
        finally {
            // The player is always stopped and closed, even when setup failed part way through;
            // errors from stop are ignored so that close still runs.
            if (player != null) {
                try {
                    player.stop();
                }catch( Exception e ) { }
                player.close();
            }
            player = null;
            data = null;
        }
        return (true);
    }


    // server and port settings
    public static String loadServerSetting(int name) {
        // Code 1 reads the server and code 2 the port. The result is null when the store is empty,
        // the code is unknown or reading fails.
        RecordStore rs = null;
        try {
            switch(name){
                case 1:
                    rs = MultiME.openRecordStore("Server", true,"co");
                    break;
                case 2:
                    rs = MultiME.openRecordStore("Port", true,"co");
                    break;
            }
            if (rs.getNumRecords() == 0) return (null);
            return (new String(rs.getRecord(1)));
        }
        catch (Exception e) { return (null); }
        finally {
            closeStore(rs);
        }
    }

    /**
     * Stores text as the whole of record 1, adding the record the first time. Errors, including an
     * unknown code, are swallowed.
     */
    public static void saveServerSetting(int name, String text) {
        RecordStore rs = null;
        try {
            switch(name){
                case 1:
                    rs = MultiME.openRecordStore("Server", true,"co");
                    break;
                case 2:
                    rs = MultiME.openRecordStore("Port", true,"co");
                    break;
            }
            byte[] data = text.getBytes();
            if(rs.getNumRecords()==0){
                rs.addRecord(data, 0, data.length);
            }else{
                rs.setRecord(1,data,0,data.length);
            }
        }
        catch (Exception e) {
        }
        finally {
            closeStore(rs);
        }
    }

    /**
     * Closes quietly and accepts null, so every finally block can call it whether or not opening
     * succeeded.
     */
    public static void closeStore( RecordStore rs ) {
        try {
            if( rs != null ) rs.closeRecordStore();
        } catch( Exception e ) { }
        rs = null;
    }

    // Favorite room methods

    // Save the rooms the user visits to a record store, keeping the last five
    public void rememberRecent(String name) {
        RecordStore rs = null;
        RecordEnumeration re = null;
        try {
            rs = MultiME.openRecordStore("frms", true,"co");
            re = rs.enumerateRecords(null, null, false);
            // Compares name with every stored name and leaves on an exact match, so a repeat visit
            // neither adds a copy nor changes the order; the finally block still closes the store.
            for(int x=1;x<=rs.getNumRecords();x++) {
                String recentItem = new String( re.nextRecord() );
                if( name.compareTo( recentItem ) == 0 ) return;
            }
            re.reset();
            // With five or more names, the record deleted is the first one the reset enumeration
            // yields. No comparator is given, so that order is whatever the record store
            // implementation returns.
            if(rs.getNumRecords()>=5) {
                rs.deleteRecord(re.nextRecordId());
            }
            rs.addRecord(name.getBytes(), 0, name.getBytes().length);
        } catch(Exception e) {
        } finally {
            closeStore( rs );
            if( re != null ) re.destroy();
        }
    }


    //Load the recent favorite rooms into a string ready to be sent to the
    //server for lookup
    private String loadRecentList() {
        String string = "";
        RecordStore rs = null;
        RecordEnumeration re = null;
        try {
            // Opened with create set to false, so before any room has been remembered the open
            // throws and the empty string is returned.
            rs = MultiME.openRecordStore("frms", false,"co");
            re = rs.enumerateRecords(null, null, false);
            while(re.hasNextElement()) {
                //add a field delimiter
                string = new StringBuffer(String.valueOf(string)).append(";").append(new String(re.nextRecord())).toString();
            }
        } catch(Exception e){
        } finally {
            closeStore( rs );
            if( re != null ) re.destroy();
        }
        return string;
    }

    /**
     * Shows an info popup (type 20) or an error popup (any other type). nextId goes into
     * inputAction so the following Continue knows what to do, screenName becomes the screen under
     * the popup, and previousId is the return state the popup keeps.
     */
    public void showInfoDialog(String text, int nextId, String title, int previousId, int screenName, int type){
        inputAction = nextId;
        screenId = screenName;
        if(type==20) {
            infoDialog = new PopupMenu(this, type, title, previousId);
            infoDialog.setMessage(text);
        }
        else {
            errorDialog = new PopupMenu(this, type, title, previousId);
            errorDialog.setMessage(text);
        }
        setCommandState(type);
    }

    /**
     * Shows a waiting popup (state 23) whose return state is type. Back from it restores that
     * state and cancels the server request. It also brings the canvas back in case the text box
     * was showing, and clears keys queued in the popup.
     */
    public synchronized void showWaitingDialog(String command, int type, String text) {
        setCommandState(23);
        waitingDialog = new PopupMenu(this, 23, command, type);
        waitingDialog.setMessage(text);
        display.setCurrent(this);
        waitingDialog.clearPendingKeys();
    }

    /**
     * Builds the IM menu (state 24) for imNetwork, with the current state as its return state.
     * Remove IM is greyed unless that network is configured.
     */
    public synchronized void showImMenu() {
        String network = null;
        byte enabled = 0;
        if (imNetwork == 85) {
            network = "MSN";
            if (msnConfigured) enabled = 1;
        }
        else if (imNetwork == 86) {
            network = "Yahoo!";
            if (yahooConfigured) enabled = 1;
        }
        else if (imNetwork == 87) {
            network = "AIM";
            if (aimConfigured) enabled = 1;
        }

        activeMenu = new PopupMenu(this, 24, network, getCommandState());
        activeMenu.addItem(-1, "Sign In", (byte) 1, null, -1);
        activeMenu.addItem(-1, "Sign Out", (byte) 1, null, -1);
        activeMenu.addItem(-1, null, (byte) 1, null, -1);
        activeMenu.addItem(-1, "Add/Edit IM", (byte) 1, null, -1);
        activeMenu.addItem(-1, "Remove IM", (enabled != 0) ? (byte) 1 : (byte) 2, null, -1);
        setCommandState(24);
    }

    /**
     * Camera size menu (state 36, returning to settings state 3). Item positions equal size codes,
     * so selecting saves the index as setting 8. A star marks the saved choice, and sizes whose
     * test result is 0 are greyed.
     */
    public void showCameraMenu() {
        int selectedPictureSize = MessengerCanvas.getSetting(8);
        activeMenu = new PopupMenu(this, 36, "Camera Settings", 3);
        activeMenu.addItem(-1, "Camera Default", (byte) 1, (selectedPictureSize==0)?"*":null, 0);
        activeMenu.addItem(-1, "120x160", (MessengerCanvas.loadCameraSize(1) == 0) ? (byte) 2 : (byte) 1, (selectedPictureSize == 1) ? "*" : null, 1);
        activeMenu.addItem(-1, "240x320", (MessengerCanvas.loadCameraSize(2) == 0) ? (byte) 2 : (byte) 1, (selectedPictureSize == 2) ? "*" : null, 2);
        activeMenu.addItem(-1, "288x352", (MessengerCanvas.loadCameraSize(3) == 0) ? (byte) 2 : (byte) 1, (selectedPictureSize == 3) ? "*" : null, 3);
        activeMenu.addItem(-1, "480x640", (MessengerCanvas.loadCameraSize(4) == 0) ? (byte) 2 : (byte) 1, (selectedPictureSize == 4) ? "*" : null, 4);
        activeMenu.addItem(-1, "160x120", (MessengerCanvas.loadCameraSize(5) == 0) ? (byte) 2 : (byte) 1, (selectedPictureSize == 5) ? "*" : null, 5);
        activeMenu.addItem(-1, "320x240", (MessengerCanvas.loadCameraSize(6) == 0) ? (byte) 2 : (byte) 1, (selectedPictureSize == 6) ? "*" : null, 6);
        activeMenu.addItem(-1, "352x288", (MessengerCanvas.loadCameraSize(7) == 0) ? (byte) 2 : (byte) 1, (selectedPictureSize == 7) ? "*" : null, 7);
        activeMenu.addItem(-1, "640x480", (MessengerCanvas.loadCameraSize(8) == 0) ? (byte) 2 : (byte) 1, (selectedPictureSize == 8) ? "*" : null, 8);
        setCommandState(36);
    }

    /**
     * Walks the post-login steps from step onward. Because each later test uses <=, a call for
     * step 0 whose first check does not apply falls through to the activation, announcement and IM
     * checks in turn. Each branch shows one thing, and the Continue or Back handler for it calls
     * back here with the next step.
     */
    public synchronized void advanceLogin(int step){
        // Step 0 warns when the saved connection mode is TCP but this session runs over HTTP; next
        // action 20 makes Continue resume at step 1.
        if (step == 0 && MessengerCanvas.getSetting(10) == RoshanMidletC.tcpMode
                && RoshanMidletC.connectionMode == RoshanMidletC.httpMode) {
            showInfoDialog("Your current connection is connected through HTTP instead of TCP.", 20, "Info", 0, screenId, 20);
        }
        else if (step <= 1 && !accountActivated) {
            // An account that is not activated goes to the activation form 41, clearing the flag
            // that marks a menu-started prompt.
            screenId = 41;
            activationNeeded = false;
            setCommandState(0);
        }
        else if (step <= 2 && (announcement != null || announcementUrl != null)) {
            // A text announcement continues via next action 14, which resumes at step 3. A page
            // announcement sets inputAction 14 itself so that Close also resumes at step 3.
            if (announcementType == 1) {
                showInfoDialog(announcement, 14, "Announcement", 0, screenId, 20);
            }
            else {
                inputAction = 14;
                startSession(announcementUrl, null, 48);
            }
        }
        else if (step <= 3) {
            // Offers the setup form for the first network that is turned on but not configured, in
            // the order 85, 86, 87. When none is left, it marks stage 1 and starts connecting from
            // network 85 on the contact list.
            imNetwork = 85;
            loginStage = 0;
            setCommandState(0);
            if (getSetting(4) == 1 && !msnConfigured) {
                screenId = 22;
                currentForm = null;
                imNetwork = 85;
            }
            else if (getSetting(5) == 1 && !yahooConfigured) {
                screenId = 22;
                currentForm = null;
                imNetwork = 86;
            }
            else if (getSetting(7) == 1 && !aimConfigured) {
                screenId = 22;
                currentForm = null;
                imNetwork = 87;
            }
            else {
                loginStage = 1;
                screenId = 10;
                imNetwork = 85;
                connectNext();
            }
        }
    }

    public synchronized void connectNext() {
        // Connects the first network that is switched on and not already passed: imNetwork works
        // as a cursor, so after network 85 has been moved past, only 86 and 87 are tried. For
        // example, with only the second network on and imNetwork 85, the first test fails and the
        // second connects it. When none is left, login ends at stage 4 on the contact list.
        if (getSetting(4) == 1 && imNetwork == 85) {
            showWaitingDialog("Connect", 0, "Connecting to MSN");
            serverConnection.sendImCommand((short) 206, 2, 1, showOffline);
        }
        else if (getSetting(5) == 1 && imNetwork <= 86) {
            showWaitingDialog("Connect", 0, "Connecting to Yahoo!");
            serverConnection.sendImCommand((short) 206, 4, 1, showOffline);
        }
        else if (getSetting(7) == 1 && imNetwork <= 87) {
            showWaitingDialog("Connect", 0, "Connecting to AIM");
            serverConnection.sendImCommand((short) 206, 3, 1, showOffline);
        }
        else {
            loginStage = 4;
            screenId = 10;
            setCommandState(0);
        }
    }

    /**
     * Shortens the text with "..." so that it fits the given width.
     * @param text
     * @param maxWidth
     * @param g
     * @return
     */
    public static String truncateText( String text, int maxWidth, Graphics g ) {
        // Returns text unchanged when it fits. Otherwise it grows a prefix while it stays narrower
        // than maxWidth minus the ellipsis width, then appends the ellipsis. With maxWidth 50 and
        // an ellipsis 9 pixels wide, the prefix grows until it reaches 41 pixels, and at least one
        // character is always kept.
        if( g.getFont().stringWidth( text ) <= maxWidth ) return text;
        int len = 1;
        while( len < text.length() && g.getFont().stringWidth( text.substring( 0, len ) ) < maxWidth - g.getFont().stringWidth( "..." ) ) {
            ++len;
        }
        return text.substring( 0, len ).concat( "..." );
    }

    public void selectRoomItem(int x, int y) {
        roomList.selectItem(x, y);
    }

    // removes a trailing NUL character from phone number input
    private void trimTrailingNull() {
        // Only phone number boxes are touched, and only a final character with code 0 is removed.
        if( textBox.getConstraints() == TextField.PHONENUMBER && textBox.getString().length() > 0 &&
            textBox.getString().charAt(textBox.getString().length() - 1) == 0 ) {
            textBox.setString( textBox.getString().substring(0, textBox.getString().length() - 1) );
        }
    }

    //show the chat room menu
    private void showChatRooms() {
        // Lists the current room records as page 1, each with item id -1, followed by fixed
        // entries with ids 1 to 3 (more, search, create). The Select handler uses those ids to
        // tell a room from an action.
        roomPage = 1;
        activeMenu = new PopupMenu(this, 7, "Chat Rooms", 0);
        for( int i = 0; i < chatRooms.size(); ++i ) {
            DataRecord room = (DataRecord) chatRooms.elementAt(i);
            activeMenu.addItem(0,room.getString((short)1),(byte)1,new StringBuffer("(").append(room.getNumber((short)4)).append("/").append(room.getNumber((short)3)).append(")").toString(),-1);
        }
        activeMenu.addItem(-1,null,(byte)1,null,-1);
        activeMenu.addItem(-1,"More Rooms",(byte)1,null,1);
        activeMenu.addItem(-1,"Search",(byte)1,null,2);
        activeMenu.addItem(-1,"Create Room",(byte)1,null,3);
        screenId = 10;
        setCommandState(7);
    }

    /**
     * Builds the group picker (state 8) with each group's id as the item id and cancel_command as
     * the return state. Callers use the returned count: above one the user picks and Finish acts;
     * otherwise the first item's id is used at once.
     */
    private int pickGroup( String title, int cancel_command ) {
        groupPickerMenu = new PopupMenu(this, 8, title, cancel_command);
        Vector vec = contactList.getGroups();

        for(int i = 0; i < vec.size(); ++i) {
            groupPickerMenu.addItem(-1, ((Contact) vec.elementAt(i)).getGroupName(), (byte)1, null, ((Contact)vec.elementAt(i)).getGroupId());
        }
        return( groupPickerMenu.getItemCount() );
    }

    //menu for the active chat
    private void showRoomMenu() {
        // Builds the menu for the open chat by its type. Type 3 gets room actions, type 2 group
        // chat actions, and any other type private chat actions that depend on whether the other
        // side is a known contact and has a username. It ends by showing the canvas again in case
        // the text box was up.
        RoomMember room = roomList.getChat(roomList.getActiveIndex());
        setCommandState(29);
        activeMenu = new PopupMenu(this, 29, "Menu", 0);
        activeMenu.addItem(-1,"View User's Profile",(byte)1,null,-1);
        if( room.getChatType() == 3 ) {
            activeMenu.addItem(-1,"Private Chat",(byte)1,null,-1);
            activeMenu.addItem(-1,"Kick User",(byte)1,null,-1);
            activeMenu.addItem(-1,"Leave Room",(byte)1,null,-1);
        }
        else if( room.getChatType() == 2 ) {
            activeMenu.addItem(-1,"Add to Contact List",(byte)1,null,-1);
            activeMenu.addItem(-1,"Invite User",(byte)1,null,-1);
            activeMenu.addItem(-1,"Send Photo",(byte)1,null,-1);
            activeMenu.addItem(-1,"Close Chat",(byte)1,null,-1);
        }
        else {
            if( room.getContactId() == -1 ) {
                activeMenu.addItem(-1,"Add to Contact List",(byte)1,null,-1);
            }
            if( room.getUsername() != null ) {
                activeMenu.addItem(-1,"Invite User",(byte)1,null,-1);
                activeMenu.addItem(-1,"Block User",(byte)1,null,-1);
            }
            activeMenu.addItem(-1,"Send Photo",(byte)1,null,-1);
            activeMenu.addItem(-1,"Close Chat",(byte)1,null,-1);
        }
        display.setCurrent(this);
    }

    private void returnToContacts() {
        // Returns to the popup matching the selected list row: type 0 reopens the group menu, 1
        // the contact menu and 3 the rooms menu. Any other type leaves the state unchanged.
        switch( contactList.getItem( contactList.getSelectedIndex() ).getType() ) {
            case 0:
                setCommandState( 2 );
                break;
            case 1:
                setCommandState( 1 );
                break;
            case 3:
                setCommandState( 10 );
                break;
        }
    }

    /**
     * Central handler for every soft key of the canvas, the text box and the camera form, and it
     * is also called directly by FIRE. Which branch runs depends on the command, and inside each
     * branch on commandState, then inputAction, then screenId.
     */
    public void commandAction(Command command, Displayable displayable) {
        // MultiME may consume the command before any handling here.
        if(MultiME.previewCommandAction(this, command, displayable)) {
            return;
        }
        // The blank command is only a placeholder that keeps the other soft key on its side.
        if (command == blankCommand) {
            return;
        }
        else if (command == okCommand) {
            // OK on a received file opens a page session built from the file's field 5 via packet
            // 998, then pops the file so paint does not ask again.
            loadingStage = 0;
            session = new HtmlPageCanvas(this, serverConnection);
            screenId = 48;
            commandState = 0;
            serverConnection.sendPacket((short) 998, peekFile().getString((short)5));
            popFile();
            session.startBlink();
            this.repaint();
        }
        else if (command == noCommand) {
            // No discards the head file and closes the prompt; the next queued file, if any, is
            // shown on the next paint.
            setCommandState(0);
            popFile();
            repaint();
        }
        else if (command == captureCommand) {
            // State 1 tells the capture helper to start; the canvas is shown again so the camera
            // screen can be painted.
            photoCapture.state = 1;
            display.setCurrent(this);
            photoCapture.start();
            repaint();
        }
        else if (command == closeCommand) {
            // Close leaves pages, the camera and the picker, returning to a page if a session is
            // still open, otherwise to the chat or the contact list. For popup forms it goes back
            // to the screen that opened them.
            switch( screenId ) {
                case 44:
                case 46:
                case 48:
                    serverConnection.cancelRequest();
                    session.stopBlink();
                    // inputAction 14 means the page was the login announcement, so closing it
                    // continues login at step 3 instead of returning to the lists.
                    if( inputAction == 14 ) {
                        inputAction = 0;
                        advanceLogin(3);
                    }
                    else {
                        if( roomList.getActiveIndex() == -1 )
                            screenId = 10;
                        else
                            screenId = 6;
                    }
                    session = null;
                    break;
                case 45:
                    if( session != null ) {
                        screenId = 48;
                    }
                    else {
                        if( roomList.getActiveIndex() == -1 )
                            screenId = 10;
                        else
                            screenId = 6;
                    }
                    display.setCurrent( this );
                    photoCapture.close();
                    photoCapture = null;
                    break;
                case 47:
                    if( session != null ) {
                        screenId = 48;
                    }
                    else {
                        if( roomList.getActiveIndex() == -1 )
                            screenId = 10;
                        else
                            screenId = 6;
                    }
                    storagePicker = null;
                    break;
                case 12:
                    screenId = 11;
                    break;
                case 36:
                    screenId = 30;
                    break;
                // Closes a popup opened over a form by returning to that form's screen.
                case 18:
                    screenId = currentForm.formId;
                    break;
                case 35:
                    screenId = 34;
                    break;
                case 1:
                    screenId = 10;
                    setCommandState(3);
                    break;
            }
            repaint();
        }
        else if (command == menuCommand) {
            // Menu shows the chat menu in a chat, the row's menu on the contact list, or the page
            // menu on a page.
            if (screenId == 6) {
                showRoomMenu();
            }
            else if (screenId == 10) { //main menu
                Contact room = contactList.getItem(contactList.getSelectedIndex());
                if ( room.getType() == 3) {
                    setCommandState(10);
                    roomsMenu.reset();
                }
                else if ( room.getType() == 4) {
                    setCommandState(39);
                    mailMenu.reset();
                }
                else if (room.getType() == 0) {
                    // An empty group gets a greyed Expand; otherwise item 0 toggles between Expand
                    // and Collapse by the group's current state.
                    if (room.getMemberCount() == 0)
                        groupMenu.setItem(0, -1, "Expand", (byte) 2, null, -1);
                    else {
                        groupMenu.setItem(0, -1, ((room.isCollapsed()) ? "Expand" : "Collapse"),(byte)1, null, -1);
                    }
                    setCommandState(2);
                    groupMenu.reset();

                }
                else if ( room.getType() == 1) {
                    // Chat is available when chat is enabled and presence is not 99.
                    boolean hasChat = (room.isChatEnabled() && room.getPresence() != 99);

                    // When mail is available, an unreachable contact with a username gets Send
                    // Mail instead of a greyed Chat.
                    if (mailUrl != null) {
                        if (hasChat) {
                            contactMenu.setItem(0, -1, "Chat", (byte) 1, null, -1);
                        }
                        else if (room.getUsername() != null) {
                            contactMenu.setItem(0, -1, "Send Mail", (byte) 1, null, -1);
                        }
                        else {
                            contactMenu.setItem(0, -1, "Chat", (byte) 2, null, -1);
                        }
                    }
                    else {
                        contactMenu.setItem(0, -1, "Chat", (hasChat) ? (byte) 1 : (byte) 2, null, -1);
                    }
                    setCommandState(1);
                    contactMenu.reset();
                }
            }
            else if (screenId == 48 || screenId == 44 || screenId == 46) {
                // The page menu keeps the current state as its return state and offers Continue
                // only when the last page paint asked for it.
                activeMenu = new PopupMenu(this, 38, "Menu", getCommandState());
                if (redrawRequested) activeMenu.addItem(-1, "Continue", (byte) 0, null, -1);
                activeMenu.addItem(-1, "Close Window", (byte) 0, null, -1);
                setCommandState(38);
            }
            repaint();
        }
        else if (command == unblockCommand) {
            // Unblocks the label selected in the blocked users list (state 34); the waiting dialog
            // returns to that list.
            showWaitingDialog("Blocked Users", getCommandState(), new StringBuffer("Unblocking ").append(activeMenu.getLabel(activeMenu.getSelectedIndex())).toString());
            serverConnection.setBlocked(activeMenu.getLabel(activeMenu.getSelectedIndex()), false);
        }
        else if (command == backCommand) {
            // With a popup open, Back steps out of that popup, usually to its parent menu or to no
            // popup at all.
            if (commandState > 0) {
                switch (commandState) {
                    case (29):
                    case (10):
                    case (1):
                    case (2):
                        setCommandState(0);
                        break;
                    case (7):
                        // In the room list, a last item id from 1 to 3 means the first page is
                        // showing, so Back closes to the rooms menu. Any other last id rebuilds
                        // the first page.
                        if (activeMenu.getItemId(activeMenu.getItemCount() - 1) <= 3
                                && activeMenu.getItemId(activeMenu.getItemCount() - 1) != -1) {
                            setCommandState(10);
                        }
                        else {
                            showChatRooms();
                        }
                        break;
                    case (8):
                        // The group picker returns to its stored return state, or to no popup when
                        // that is -1.
                        setCommandState(groupPickerMenu.getReturnState() == -1 ? 0 : groupPickerMenu.getReturnState());
                        break;
                    case (3):
                    case (9):
                    case (27):
                    case (25):
                        returnToContacts();
                        break;
                    case (30):
                    case (31):
                    case (32):
                    case (33):
                    case (35):
                        showRoomMenu();
                        break;
                    case (21):
                        // An error with return state -1 sends the user back to the login form with
                        // the contact list reset.
                        if (errorDialog.getReturnState() == -1) {
                            screenId = 15;
                            contactList.reset();
                            setCommandState(0);
                        } else {
                            setCommandState(errorDialog.getReturnState());

                            // The room list and the chat menu are rebuilt because activeMenu was
                            // replaced by the error popup.
                            if ( errorDialog.getReturnState() == 7 ) showChatRooms();
                            else if ( errorDialog.getReturnState() == 29 ) showRoomMenu();

                            // During stage 1 an error counts as a failed IM connection: that
                            // network's setting is turned off and the cursor moves on. For
                            // example, a failure on 85 saves setting 4 as 0, sets 86 and calls
                            // connectNext, and a failure on 87 ends on the contact list.
                            if (loginStage == 1) {
                                if (imNetwork == 85) {
                                    imNetwork = 86;
                                    saveSetting(4, 0);
                                    connectNext();
                                }
                                else if (imNetwork == 86) {
                                    imNetwork = 87;
                                    saveSetting(5, 0);
                                    connectNext();
                                }
                                else {
                                    saveSetting( 7, 0 );
                                    screenId = 10;
                                    setCommandState(0);
                                }
                            }
                        }
                        break;
                    case (22):
                        // A confirmation started from the IM menu rebuilds that menu, since
                        // activeMenu may have been replaced; any other confirmation just restores
                        // its return state.
                        if(confirmDialog.getReturnState()==24){
                            showImMenu();
                        }else setCommandState(confirmDialog.getReturnState());
                        break;
                    case (23):
                        // Leaving a waiting popup restores its return state and cancels the
                        // pending server request.
                        setCommandState(waitingDialog.getReturnState());
                        serverConnection.cancelRequest();
                        waitingDialog.dismiss();
                        break;
                    case (24):
                        // Back from the IM menu shows the list of networks (state 27) and marks
                        // stage 2, so a setup form opened from there returns to the IM menu.
                        loginStage = 2;
                        activeMenu = new PopupMenu(this, 27, "IMs", 0);
                        activeMenu.addItem( -1, "MSN", (byte) 1, null, -1 );
                        activeMenu.addItem( -1, "Yahoo!", (byte) 1, null, -1 );
                        activeMenu.addItem( -1, "AIM", (byte) 1, null, -1 );
                        setCommandState(27);
                        break;
                    case (28):
                        // Back from the photo source menu returns to the page when a session is
                        // open, otherwise to the chat menu.
                        if( session != null ) {
                            screenId = 48;
                            setCommandState(0);
                        }
                        else {
                            setCommandState(29);
                            showRoomMenu();
                        }
                        break;
                    case (34):
                        setCommandState(3);
                        break;
                    case (40):
                        // Cancelling the camera test moves the step past the last size and stops
                        // the run loop's test branch.
                        cameraTestStep = 9;
                        cameraTesting = false;
                        setCommandState(3);
                        break;
                    default:
                        // Every other popup returns to the return state of the menu getActiveMenu
                        // currently gives.
                        setCommandState(getActiveMenu().getReturnState());
                }
            }
            else if (display.getCurrent() == textBox) {
                switch(inputAction) {
                    case(4):
                        screenId = 3;
                        break;
                    case(6):
                        screenId = 17;
                        break;
                    case(13):
                        screenId = 41;
                        break;
                    case(15):
                        screenId = 40;
                        break;
                    case(38):
                        showRoomMenu();
                        break;
                    case(1):
                    case(0):
                        returnToContacts();
                        break;
                    case(5):
                        // Back from the display name step returns to the mobile number step with
                        // an empty box.
                        inputAction = 4;
                        showTextInput( "Mobile Number", "", 320, TextField.PHONENUMBER );
                        return;
                    case(10):
                        setCommandState(2);
                        break;
                    case(2):
                        // Back from the number step of an SMS returns to the message step with the
                        // text already typed.
                        inputAction = 1;
                        showTextInput( "SMS Message:", (inputText != null) ? inputText : "", 160, TextField.ANY );
                        return;
                }
                display.setCurrent(this);
            }
            else if (commandState != -1 && screenId != 14 && screenId != 42 && screenId != 30) {
                switch (screenId) {
                    case (13):
                        screenId = 42;
                        break;
                    case (17):
                    case (23):
                    case (3):
                        returnToContacts();
                        screenId = 10;
                        break;
                    case (34):
                    case (11):
                        showChatRooms();
                        break;
                    case (4):
                        if (roomList.getActiveIndex() == -1) {
                            screenId = 3;
                            break;
                        }
                        screenId = 6;
                        break;
                    case (40):
                        screenId = 41;
                        break;
                    case (9):
                        if (roomList.getActiveIndex() != -1)
                            showRoomMenu();
                        else {
                            returnToContacts();
                            screenId = 10;
                        }
                        break;
                    case (22):
                        // Skipping a setup form during login turns that network off and resumes at
                        // step 3, which offers the next unconfigured network. Skipping during
                        // stage 2 returns to the IM menu.
                        if (loginStage == 0) {
                            switch (imNetwork) {
                                case (85):
                                    saveSetting(4, 0);
                                    break;
                                case (86):
                                    saveSetting(5, 0);
                                    break;
                                case (87):
                                    saveSetting(7, 0);
                                    break;
                            }
                            advanceLogin(3);
                        }
                        else if (loginStage == 2) {
                            loginStage = 4;
                            screenId = 10;
                            showImMenu();
                        }
                        break;
                    case (44):
                    case (48):
                        // Back on a page ends a form send; the page's Select and Back keys revert
                        // to Menu and Close on the next paint.
                        sending = false;
                        break;
                    case (47):
                        // Back on the picker returns it to state 0 with no image, showing the
                        // processing text.
                        storagePicker.state = 0;
                        storagePicker.imageData = null;
                        storagePicker.statusText = "Processing...";
                        break;
                }
            }
            else {
                screenId = 15;
                setCommandState(0);
            }
            repaint();
        }
        else if (command == selectCommand) {
            PopupMenu df = getActiveMenu();
            // Select acts on the open popup. With no popup, or while a page form is being sent, it
            // goes to the page's focused element instead. Greyed items do nothing.
            if (df != null && !sending) {
                if (df.isDisabled(df.getSelectedIndex())) {
                    df = null;
                }
                else {
                    String entity = df.getLabel(df.getSelectedIndex());
                    df = null;
                    switch (commandState) {
                        case (7): //when selecting an option in the room menu
                            // In the room list, id -1 is a room: its name is remembered as recent
                            // and sent as a join request. The waiting popup returns to the list.
                            if (activeMenu.getItemId(activeMenu.getSelectedIndex()) == -1) {
                                rememberRecent(activeMenu.getLabel(activeMenu.getSelectedIndex()));
                                showWaitingDialog("Chat Rooms", 7, "Joining chat room...");
                                serverConnection.sendPacket((short) 703, activeMenu.getLabel(activeMenu.getSelectedIndex()));
                            }
                            else {
                                if (activeMenu.getItemId(activeMenu.getSelectedIndex()) == 1) {
                                    roomSearchToken = null;
                                    showWaitingDialog("Chat Rooms", 0, "Retrieving...");
                                    serverConnection.requestRooms(null, -1, null);
                                }
                                else if (activeMenu.getItemId(activeMenu.getSelectedIndex()) == 2) { //search room
                                    screenId = 34;
                                    setCommandState(0);
                                }
                                else if (activeMenu.getItemId(activeMenu.getSelectedIndex()) == 3) {
                                    roomSearchToken = null;
                                    screenId = 11;
                                    setCommandState(0);
                                }
                                else if (activeMenu.getItemId(activeMenu.getSelectedIndex()) == 4) {
                                    showWaitingDialog("Chat Rooms", 0, "Retrieving...");
                                    // Passes the current search term (null when browsing) and the
                                    // next page number; roomPage is raised before the call, so
                                    // page 1 asks for 2.
                                    serverConnection.requestRooms((roomSearchToken != null) ? roomSearchToken : null, ++roomPage, null);
                                }
                                else if (activeMenu.getItemId(activeMenu.getSelectedIndex()) == 5) {
                                    showWaitingDialog("Chat Rooms", 0, "Retrieving...");
                                    serverConnection.requestRooms((roomSearchToken != null) ? roomSearchToken : null, --roomPage, null);
                                }
                                repaint();
                            }
                            break;
                        case (9): //set presence
                            int presenceId = 1;
                            // Maps the presence item keys to the presence codes sent: 10 to 1, 11
                            // to 4, 12 to 3 and 14 to 99.
                            switch (activeMenu.getItemKey(activeMenu.getSelectedIndex())) {
                                case (10):
                                    presenceId = 1;
                                    break;
                                case (11):
                                    presenceId = 4;
                                    break;
                                case (12):
                                    presenceId = 3;
                                    break;
                                case (14):
                                    presenceId = 99;
                                    break;
                            }
                            showWaitingDialog("Presence", 0, "Changing Presence");
                            serverConnection.setPresence(presenceId);
                            break;
                        case (25): //menu for live chat
                            // Opens the chosen chat with the protocol code for that network: 1 for
                            // the service itself, 4, 6 and 5 for the three external networks.
                            if(activeMenu.getLabel(activeMenu.getSelectedIndex()).equals("mig33 chat"))
                                roomList.openChat(selectedContact,1,1);
                            else if((activeMenu.getLabel(activeMenu.getSelectedIndex()).equals("MSN chat")))
                                roomList.openChat(selectedContact,4,1);
                            else if((activeMenu.getLabel(activeMenu.getSelectedIndex()).equals("Yahoo! chat")))
                                roomList.openChat(selectedContact,6,1);
                            else if((activeMenu.getLabel(activeMenu.getSelectedIndex()).equals("AIM chat")))
                                roomList.openChat(selectedContact,5,1);
                            repaint();
                            break;
                        case (27):
                            if(activeMenu.getLabel(activeMenu.getSelectedIndex()).equals("MSN"))
                                imNetwork = 85;
                            else if(activeMenu.getLabel(activeMenu.getSelectedIndex()).equals("Yahoo!"))
                                imNetwork = 86;
                            else if(activeMenu.getLabel(activeMenu.getSelectedIndex()).equals("AIM"))
                                imNetwork = 87;
                            showImMenu();
                            repaint();
                            break;
                        case (28):
                            // From Camera prepares the camera form and helper on screen 45. If the
                            // helper cannot be created, an error popup over the chat explains that
                            // capture is not supported.
                            if( activeMenu.getLabel(activeMenu.getSelectedIndex()).equals("From Camera")) {
                                //capture photo
                                try {
                                    screenId = 45;
                                    commandState = 0;
                                    cameraForm.deleteAll();
                                    photoCapture = new PhotoCapture2(this);
                                    display.setCurrent(cameraForm);
                                }
                                catch (Exception e) {
                                    showInfoDialog(new StringBuffer("Ooops. Unfortunately we detected that your mobile phone does not support taking pictures from the application. Please contact mig33 support to confirm. ").append(e.getMessage()).toString(), inputAction, "Error", 0, 6, 21);
                                    repaint();
                                }
                            }
                            else if( activeMenu.getLabel(activeMenu.getSelectedIndex()).equals("From Storage") ){
                                // From Storage starts the storage picker on screen 47 in mode 0.
                                screenId = 47;
                                commandState = 0;
                                storagePicker = new StoragePhotoPicker(this);
                                storagePicker.mode = 0;
                                storagePicker.start();
                                repaint();
                            }
                            else if( activeMenu.getLabel(activeMenu.getSelectedIndex()).equals("From Scrapbook") ) {
                                // From Scrapbook opens the scrapbook photo page, asking the server
                                // for its address first if it is not known yet.
                                if( photoUrl == null ) {
                                    showWaitingDialog( "Send Photo", getCommandState(), "Retrieving Info..." );
                                    serverConnection.requestInfo( (byte) 6, null );
                                }
                                else {
                                    startSession( photoUrl, null, 48 );
                                    repaint();
                                }
                            }
                            break;
                        case (29): //menu for selected room
                            if( activeMenu.getLabel( activeMenu.getSelectedIndex() ).equals( "View User's Profile" ) ) {
                                // Viewing a profile depends on the chat type. A room (type 3)
                                // first asks for its user list with inputAction 40, a group chat
                                // (type 2) first asks for its members, and a private chat asks for
                                // the other user's info directly.
                                RoomMember user = roomList.getChat( roomList.getActiveIndex() );
                                if ( user.getChatType() == 3 ) {
                                    inputAction = 40;
                                    showWaitingDialog( "View User's Profile", getCommandState(), "List room users" );
                                    serverConnection.sendPacket( (short) 707, user.getRoomName() );
                                }
                                else if( user.getChatType() == 2 ) {
                                    inputAction = 40;
                                    showWaitingDialog( "Group Chat", 0, "Retrieving Info..." );
                                    serverConnection.sendPacket( (short) 754, user.getRoomName() );
                                }
                                else if( user.getUsername() != null ) {
                                    showWaitingDialog( "View Profile", getCommandState(), "Retrieving Info..." );
                                    serverConnection.requestInfo( (byte) 2, user.getUsername() );
                                }
                            } else if( activeMenu.getLabel( activeMenu.getSelectedIndex() ).equals( "Invite User" ) ) {
                                activeMenu = new PopupMenu(this, 32, "Invite User", 0);
                                // Lists contacts of type 1 that have a username, whose presence is
                                // not 99 and who are not the logged-in user. The list is built
                                // while locking the contact list. An empty list shows a warning
                                // that returns to the chat menu.
                                synchronized( contactList ) {
                                    int contacts = contactList.getItemCount();
                                    for(int i = 0; i < contacts; ++i ) {
                                        if( contactList.getItem( i ).getType() == 1 &&
                                            contactList.getItem( i ).getUsername() != null &&
                                            contactList.getItem( i ).getUsernamePresence() != 99 &&
                                            !contactList.getItem( i ).getUsername().equals( ServerConnection.credentials[ 0 ] ) ) {
                                            activeMenu.addItem(-1,contactList.getItem(i).getUsername(),(byte)1,null,-1);
                                        }
                                    }
                                }
                                if ( activeMenu.getItemCount() == 0 ) {
                                    showInfoDialog( "None of your contacts are online.", inputAction, "Warning", 29, screenId, 21 );
                                } else {
                                    setCommandState(32);
                                }
                            } else if( activeMenu.getLabel( activeMenu.getSelectedIndex() ).equals( "Private Chat" ) ) {
                                // Private Chat and Kick User send the same room user request; only
                                // inputAction (41 or 39) records which of the two it is for.
                                inputAction = 41;
                                showWaitingDialog( "Private Chat", 29, "Retrieving..." );
                                serverConnection.sendPacket( (short) 707, roomList.getChat( roomList.getActiveIndex() ).getRoomName() );
                            } else if( activeMenu.getLabel( activeMenu.getSelectedIndex() ).equals( "Kick User" ) ) {
                                inputAction = 39;
                                showWaitingDialog( "Kick User", 29, "Retrieving..." );
                                serverConnection.sendPacket( (short) 707, roomList.getChat( roomList.getActiveIndex() ).getRoomName() );
                            } else if( activeMenu.getLabel( activeMenu.getSelectedIndex() ).equals( "Leave Room" ) ) {
                                showWaitingDialog( "Leave Room", 0, "Processing..." );
                                serverConnection.sendPacket( (short) 704, roomList.getChat( roomList.getActiveIndex() ).getRoomName() );
                            } else if( activeMenu.getLabel( activeMenu.getSelectedIndex() ).equals( "Add to Contact List" ) ) {
                                // A chat with a username goes straight to the add-user form filled
                                // with that name. A group chat first asks for its members, with
                                // inputAction 42 so the later pick (state 35) opens the same form.
                                if( roomList.getChat( roomList.getActiveIndex() ).getUsername() != null ) {
                                    currentForm = new DialogForm("Add mig33 contact", 4, roomList.getChat(roomList.getActiveIndex()).getUsername());
                                    screenId = 4;
                                    setCommandState(0);
                                }
                                else {
                                    inputAction = 42;
                                    showWaitingDialog( "Group Chat", 0, "Retrieving Info..." );
                                    serverConnection.sendPacket( (short) 754, roomList.getChat( roomList.getActiveIndex() ).getRoomName() );
                                }
                            } else if( activeMenu.getLabel( activeMenu.getSelectedIndex() ).equals( "Block User" ) ) {
                                inputAction = 35;
                                // Blocking asks for confirmation first; inputAction 35 makes the
                                // confirming Continue send the block for the chat's username.
                                confirmDialog = new PopupMenu(this, 22, "Block User", getCommandState());
                                confirmDialog.setMessage(new StringBuffer("Are you sure you would like to block ").append(roomList.getChat(roomList.getActiveIndex()).getUsername()).append(" ?").toString());
                                setCommandState(22);
                            } else if( activeMenu.getLabel( activeMenu.getSelectedIndex() ).equals( "Close Chat" ) ) {
                                // A group chat is left through the server; any other chat is
                                // closed locally at once.
                                if( roomList.getChat( roomList.getActiveIndex() ).getChatType() == 2 ) {
                                    showWaitingDialog( "Leave Room", 0, "Leaving group chat..." );
                                    serverConnection.sendPacket( (short) 753, roomList.getChat( roomList.getActiveIndex() ).getRoomName() );
                                }
                                else {
                                    roomList.closeActiveChat();
                                    setCommandState(0);
                                }
                            } else if( activeMenu.getLabel( activeMenu.getSelectedIndex() ).equals( "Send Photo" ) ) {
                                // Photo source menu for the chat. inputAction -1 makes Continue on
                                // the camera or picker screen send the picture to this chat, and
                                // sources the device lacks are greyed.
                                activeMenu = new PopupMenu(this, 28, "Send Photo", getCommandState());
                                inputAction = -1;
                                activeMenu.addItem( -1, "From Camera",(DeviceSupport.hasCamera())?(byte)1:(byte)2,null,-1);
                                activeMenu.addItem( -1, "From Storage",(DeviceSupport.hasFileAccess())?(byte)1:(byte)2,null,-1);
                                activeMenu.addItem( -1, "From Scrapbook", (byte) 1, null, -1 );
                                setCommandState(28);
                            }
                            repaint();
                            break;
                        case (30): //kick user choice
                            showWaitingDialog("Kick User", 0, "Request Kick...");
                            serverConnection.kickUser(activeMenu.getLabel(activeMenu.getSelectedIndex()), roomList.getChat(roomList.getActiveIndex()).getRoomName());
                            break;
                        case (31): //pick a user to chat with
                            // Item 0 asks for a username to chat with (inputAction 38). Any other
                            // item opens a private chat with a new contact whose field 57 holds
                            // the chosen name.
                            if( activeMenu.getSelectedIndex() == 0 ) {
                                inputAction = 38;
                                showTextInput( "Enter Username", "", 320, TextField.ANY );
                            }
                            else {
                                Contact hidden = new Contact(activeMenu.getLabel(activeMenu.getSelectedIndex()), 1, 1, 0);
                                hidden.setField( 57, activeMenu.getLabel( activeMenu.getSelectedIndex() ) );
                                roomList.openChat(hidden, 1, 1);
                                setCommandState(0);
                                repaint();
                            }
                            break;
                        case (32): //select from list of online users to invite
                            showWaitingDialog("Invite User", getCommandState(), "Inviting user...");
                            // The first argument is null when the chat has a room name and the
                            // chat's username otherwise; the room name itself is always passed
                            // last.
                            serverConnection.inviteToChat(roomList.getChat(roomList.getActiveIndex()).getRoomName() != null ? null : roomList.getChat(roomList.getActiveIndex()).getUsername(), activeMenu.getLabel(activeMenu.getSelectedIndex()), roomList.getChat(roomList.getActiveIndex()).getRoomName());
                            break;
                        case (33): //pick a user to view
                            showWaitingDialog("View Profile", getCommandState(), "Retrieving Info...");
                            serverConnection.requestInfo((byte)2,activeMenu.getLabel(activeMenu.getSelectedIndex()));
                            break;
                        case (35):
                            if( inputAction == 42 ) {
                                currentForm = new DialogForm("Add mig33 contact", 4, activeMenu.getLabel(activeMenu.getSelectedIndex()));
                                screenId = 4;
                                setCommandState(0);
                            }
                            repaint();
                            break;
                        case (36):
                            // Item positions equal size codes, so the selected index is stored
                            // directly as the camera size setting, with 0 meaning the device
                            // default.
                            saveSetting( 8, activeMenu.getSelectedIndex() );
                            setCommandState(activeMenu.getReturnState());
                            repaint();
                            break;
                        case (38): //menu
                            // Close Window leaves the page for the contact list and drops the
                            // session. Continue clears the popup and replays the Continue command.
                            if ( activeMenu.getLabel( activeMenu.getSelectedIndex() ).equals( "Close Chat" ) || activeMenu.getLabel( activeMenu.getSelectedIndex() ).equals( "Close Window" ) ) {
                                screenId = 10;
                                setCommandState( 0 );
                                session = null;
                            }
                            else if ( activeMenu.getLabel( activeMenu.getSelectedIndex() ).equals( "Continue" ) ) {
                                setCommandState(0);
                                commandAction( continueCommand, this );
                            }
                            repaint();
                            break;
                        default:
                            // Offers one entry per network the contact can be reached on: the
                            // service itself, and each external network that is enabled and where
                            // the contact has an id with presence other than 99.
                            if (entity.compareTo("Chat") == 0) {
                                int protocol = 1;
                                selectedContact = contactList.getItem(contactList.getSelectedIndex());
                                activeMenu = new PopupMenu(this, 25, "Chat", getCommandState());
                                if (selectedContact.getUsername() != null && selectedContact.getUsernamePresence() != 99) {
                                    activeMenu.addItem(-1, "mig33 chat", (byte) 1, null, -1);
                                }
                                if (msnEnabled) {
                                    if (selectedContact.getMsnUsername() != null && selectedContact.getMsnPresence() != 99) {
                                        activeMenu.addItem(-1, "MSN chat", (byte) 1, null, -1);
                                        protocol = 4;
                                    }
                                }
                                if (yahooEnabled) {
                                    if (selectedContact.getYahooId() != null && selectedContact.getYahooPresence() != 99) {
                                        activeMenu.addItem(-1, "Yahoo! chat",(byte) 1, null, -1);
                                        protocol = 6;
                                    }
                                }
                                if (aimEnabled) {
                                    if (selectedContact.getAimUsername() != null && selectedContact.getAimPresence() != 99) {
                                        activeMenu.addItem(-1, "AIM chat", (byte) 1, null, -1);
                                        protocol = 5;
                                    }
                                }
                                // With more than one entry the user picks. Otherwise the chat
                                // opens at once with the protocol of the last network that
                                // matched, or 1 when none did.
                                if (activeMenu.getItemCount() > 1) {
                                    setCommandState(25);
                                }
                                else {
                                    roomList.openChat(selectedContact, protocol, 1);
                                }
                                repaint();
                            }
                            else if (entity.compareTo("Send Mail") == 0) {
                                selectedContact = contactList.getItem(contactList.getSelectedIndex());
                                // Mail to a contact is written in a text box with inputAction 8,
                                // and Send delivers it as message type 9.
                                inputAction = 8;
                                showTextInput("Write Message:", null, 320, TextField.ANY);
                                commandState = 0;
                            }
                            else if (entity.compareTo("View Profile") == 0) { //view contact's profile
                                String name = contactList.getItem(contactList.getSelectedIndex()).getUsername();
                                if (name != null) {
                                    showWaitingDialog("View Profile", getCommandState(), "Retrieving Info...");
                                    serverConnection.requestInfo((byte) 2, name);
                                }
                            }
                            else if (entity.compareTo("View Details") == 0) {
                                selectedContact = contactList.getItem(contactList.getSelectedIndex());
                                currentForm = new DialogForm("Contact Details", 9, null);
                                // Fills the details form by matching each text field's label to
                                // the contact's value; the username field is filled only when the
                                // contact has one.
                                for (int i = 0; i < currentForm.getItemCount(); ++i) {
                                    if (currentForm.getItemType(i) == 0) {
                                        if (currentForm.getLabel(i).compareTo("Display Name") == 0) {
                                            currentForm.setValue(i, selectedContact.getDisplayName());
                                        }
                                        else if (currentForm.getLabel(i).compareTo("mig33 Username") == 0 && selectedContact.getUsername() != null) {
                                            currentForm.setValue(i, selectedContact.getUsername());
                                        }
                                        else if (currentForm.getLabel(i).compareTo("Mobile Number") == 0) {
                                            currentForm.setValue(i, selectedContact.getMobileNumber());
                                        }
                                        else if (currentForm.getLabel(i).compareTo("MSN Username") == 0) {
                                            currentForm.setValue(i, selectedContact.getMsnUsername());
                                        }
                                        else if (currentForm.getLabel(i).compareTo("Yahoo! ID") == 0) {
                                            currentForm.setValue(i, selectedContact.getYahooId());
                                        }
                                        else if (currentForm.getLabel(i).compareTo("AIM Username") == 0) {
                                            currentForm.setValue(i, selectedContact.getAimUsername());
                                        }
                                    }
                                }
                                screenId = 9;
                                setCommandState(0);
                                repaint();
                            }
                            else if (entity.compareTo("Sign In") == 0) {
                                showWaitingDialog("Connect", getCommandState(), new StringBuffer("Connecting to ").append(getNetworkName()).toString());
                                // Sign In and Sign Out translate the network code to a protocol
                                // number (85 to 2, 86 to 4, anything else to 3) and send packets
                                // 206 and 302 respectively.
                                serverConnection.sendImCommand((short) 206,(imNetwork==85)?2:(imNetwork==86)?4:3,1,showOffline);
                            }
                            else if (entity.compareTo("Sign Out") == 0) {
                                showWaitingDialog("Disconnect", getCommandState(), new StringBuffer("Disconnecting from ").append(getNetworkName()).toString());
                                serverConnection.sendImCommand((short) 302, ((imNetwork == 85) ? 2 : (imNetwork == 86) ? 4 : 3), -1, false);
                            }
                            else if (entity.compareTo( "Add/Edit IM" ) == 0) {
                                loginStage = 2;
                                // Edits the IM login for imNetwork on setup form 22, filling it
                                // from the stored record. When no record exists yet, packet 905
                                // asks for it first. Stage 2 makes Back from the form return to
                                // the IM menu.
                                if (imDetails == null) {
                                    showWaitingDialog("IM Details", getCommandState(), "Retrieving Info...");
                                    serverConnection.sendSimplePacket((short) 905);
                                }
                                else {
                                    if (imNetwork == 85) {
                                        currentForm = new DialogForm("MSN Setup",22,"MSN");
                                        currentForm.setCredentials(((imDetails.getString((short)15)!=null)?imDetails.getString((short)15):""),((imDetails.getString((short)16)!=null)?imDetails.getString((short)16):""));
                                    }
                                    else if (imNetwork == 86) {
                                        currentForm = new DialogForm("Yahoo! Setup",22,"Yahoo!");
                                        currentForm.setCredentials(((imDetails.getString((short)18)!=null)?imDetails.getString((short)18):""),((imDetails.getString((short)19)!=null)?imDetails.getString((short)19):""));
                                    }
                                    else if (imNetwork == 87) {
                                        currentForm = new DialogForm("AIM Setup",22,"AIM");
                                        currentForm.setCredentials(((imDetails.getString((short)21)!=null)?imDetails.getString((short)21):""),((imDetails.getString((short)22)!=null)?imDetails.getString((short)22):""));
                                    }
                                    screenId = 22;
                                    setCommandState(0);
                                    repaint();
                                }
                            }
                            else if (entity.compareTo("Open Chat Rooms") == 0) {
                                // Opens the room list from scratch: the search term and stored
                                // rooms are cleared, and the recent room names are sent along with
                                // the request.
                                roomSearchToken = null;
                                chatRooms.removeAllElements();
                                showWaitingDialog("Chat Rooms", 0, "Retrieving...");
                                serverConnection.requestRooms(null, -1, loadRecentList());
                            }
                            else if (entity.compareTo("Open Mail") == 0) {
                                startSession(mailUrl, null, 48);
                                repaint();
                            }
                            else if (entity.compareTo("Expand") == 0) {
                                // Expand and Collapse change the selected group while locking the
                                // contact list; Collapse also refreshes the list.
                                synchronized (contactList) {
                                    contactList.setCollapsed(false, contactList.getSelectedIndex());
                                }
                                setCommandState(0);
                                repaint();
                            }
                            else if (entity.compareTo("Collapse") == 0) {
                                synchronized (contactList) {
                                    contactList.setCollapsed(true, contactList.getSelectedIndex());
                                    contactList.refresh(true);
                                }
                                setCommandState(0);
                                repaint();
                            }
                            else if (entity.compareTo("Delete Contact") == 0) {
                                inputAction = 21;
                                selectedContact = contactList.getItem(contactList.getSelectedIndex());
                                confirmDialog = new PopupMenu(this, 22, "Delete Contact", getCommandState());
                                // The warning adds a line about desktop IM only when the contact
                                // has at least one external network id.
                                confirmDialog.setMessage(new StringBuffer("You are about to delete \"").append(selectedContact.getDisplayName()).append("\" from your contact list.").append(selectedContact.getMsnUsername() == null && selectedContact.getYahooId() == null && selectedContact.getAimUsername() == null ? "" : "This will also delete this contact from your desktop IM.").toString());
                                setCommandState(22);
                                repaint();
                            }
                            else if (entity.compareTo("Delete Group") == 0) {
                                selectedGroup = contactList.getItem(contactList.getSelectedIndex());
                                // A group can be deleted only when it has no members and at least
                                // one other group exists; both failures show a warning that
                                // returns to the group menu.
                                if (selectedGroup.getMemberCount() == 0) {
                                    if (contactList.getGroups().size() > 1) {
                                        inputAction = 22;
                                        confirmDialog = new PopupMenu(this, 22, "Delete Group", getCommandState());
                                        confirmDialog.setMessage(new StringBuffer("You are about to delete the group \"").append(selectedGroup.getGroupName()).append("\" from your contact list.").toString());
                                        setCommandState(22);
                                    }
                                    else {
                                        showInfoDialog("You must have at least one group.", inputAction, "Warning", 2, screenId, 21);
                                    }
                                }
                                else {
                                    showInfoDialog("Group must be empty and must not contain hidden contacts.", inputAction, "Warning", 2, screenId, 21);
                                }
                                repaint();
                            }
                            else if (entity.compareTo("Exit") == 0) {
                                showWaitingDialog("Logout", 0, "Logging Out...");
                                serverConnection.sendSimplePacket((short) 300);
                            }
                            else if (entity.compareTo("About mig33") == 0) {
                                screenId = 1;
                                setCommandState(0);
                                repaint();
                            }
                            else if (entity.compareTo("Make Call") == 0) {
                                // Make Call needs an activated account. Without one, a
                                // confirmation with inputAction 23 offers to open the activation
                                // form, and the flag records that the prompt came from a menu.
                                if (accountActivated) {
                                    int didHide = 0;
                                    screenId = 17;
                                    setCommandState(0);
                                    currentForm = new DialogForm("Make Call", 17,null);
                                    Contact room = contactList.getItem(contactList.getSelectedIndex());
                                    for (int i = 0; i < currentForm.getItemCount(); ++i) {
                                        if (currentForm.getItemType(i) == 0) {
                                            if (currentForm.getLabel(i) != null && currentForm.getLabel(i).equals("Destination Number")) {
                                                // The destination is prefilled from a contact row's
                                                // mobile number, and the origin from originNumber.
                                                if (room.getType() == 1 && room.getMobileNumber() != null) {
                                                    currentForm.setValue(i, room.getMobileNumber());
                                                    didHide = 1;
                                                }
                                            }
                                            else if (currentForm.getLabel(i) != null && currentForm.getLabel(i).equals("Origin Number")) {
                                                currentForm.setValue(i, originNumber);
                                                // When the destination was prefilled, focus jumps
                                                // from the origin field to the first button after
                                                // it, so FIRE can submit at once.
                                                if (didHide != 0) {
                                                    // focus the first button after the origin number
                                                    while(currentForm.getItemType(i) != 5) {
                                                        i++;
                                                    }
                                                    currentForm.setFocusedIndex(i);
                                                }
                                            }
                                        }
                                    }
                                }
                                else {
                                    activationNeeded = true;
                                    confirmDialog = new PopupMenu(this, 22, "Info",getCommandState());
                                    confirmDialog.setMessage("You need to activate your account first.");
                                    setCommandState(22);
                                    inputAction = 23;
                                }
                                repaint();
                            }
                            else if (entity.compareTo("Add Contact") == 0) {
                                screenId = 3;
                                setCommandState(0);
                                repaint();
                            }
                            else if (entity.compareTo("Invite Friend") == 0) { //invite friend dialog
                                screenId = 23;
                                setCommandState(0);
                                repaint();
                            }
                            else if (entity.compareTo("My Scrapbook") == 0) {
                                if (scrapbookUrl == null) {
                                    showWaitingDialog("My Scrapbook", getCommandState(), "Retrieving Info...");
                                    serverConnection.requestInfo((byte) 1, null);
                                }
                                else {
                                    startSession(scrapbookUrl, null, 48);
                                    repaint();
                                }
                            }
                            else if (entity.compareTo("mig33 Community") == 0) {
                                if (communityUrl == null) {
                                    showWaitingDialog("mig33 Community", getCommandState(), "Retrieving Info...");
                                    serverConnection.requestInfo((byte) 5, null);
                                }
                                else {
                                    startSession(communityUrl, null, 48);
                                    repaint();
                                }
                            }
                            else if (entity.compareTo("Add Group") == 0 || entity.compareTo("Rename Group") == 0) {
                                if (entity.compareTo("Add Group") == 0) {
                                    // Add Group and Rename Group share one text box; inputAction 0
                                    // or 10 tells the Continue handler which request to send.
                                    inputAction = 0;
                                } else if( entity.compareTo("Rename Group") == 0 ) {
                                    inputAction = 10;
                                    selectedGroup = contactList.getItem(contactList.getSelectedIndex());
                                }
                                setCommandState(0);
                                showTextInput(entity.equals("Add Group") ? "Group Name" : "New Group Name", "", 320, TextField.ANY);
                            }
                            else if (entity.compareTo("Send SMS") == 0) {
                                // SMS needs an activated account. The message is asked first and
                                // the number second, and the number is prefilled when a contact
                                // row was selected.
                                if (accountActivated) {
                                    inputAction = 1;
                                    selectedContact = null;
                                    selectedGroup = null;
                                    if (contactList.getItem(contactList.getSelectedIndex()).getType() == 1) {
                                        selectedContact = contactList.getItem(contactList.getSelectedIndex());
                                    }
                                    setCommandState(0);
                                    showTextInput("SMS Message:","",160,TextField.ANY);
                                }else {
                                    activationNeeded = true;
                                    inputAction = 23;
                                    confirmDialog = new PopupMenu(this, 22, "Info",getCommandState());
                                    confirmDialog.setMessage("You need to activate your account first.");
                                    setCommandState(22);
                                    repaint();
                                }
                            }
                            else if( entity.compareTo( "Settings" ) == 0 ) {
                                // Opening settings refreshes the connection item from the mode in
                                // use.
                                setCommandState( 3 );
                                settingsMenu.reset();
                                settingsMenu.setItem( 3, -1,"Current Conn.",(byte) 2,RoshanMidletC.connectionMode == RoshanMidletC.httpMode ? "HTTP": "TCP",-1);
                                repaint();
                            }
                            else if (entity.compareTo("Move to Group") == 0) {
                                selectedContact = contactList.getItem(contactList.getSelectedIndex());
                                pickGroup("Add to Group", getCommandState());
                                setCommandState(8);
                                repaint();
                            }
                            else if (entity.compareTo("Set Presence") == 0) {
                                activeMenu = new PopupMenu(this, 9, "Presence", 0);
                                activeMenu.addItem(10, "Online", (byte) 1, null, -1);
                                activeMenu.addItem(11, "Away", (byte) 1, null, -1);
                                activeMenu.addItem(12, "Busy", (byte) 1, null, -1);
                                activeMenu.addItem(14, "Appear Offline", (byte) 1, null, -1);
                                setCommandState(9);
                                repaint();
                            }
                            else if (entity.compareTo("Other IM") == 0) {
                                activeMenu = new PopupMenu(this, 27, "IMs", 0);
                                activeMenu.addItem(-1, "MSN", (byte) 1, null, -1);
                                activeMenu.addItem(-1, "Yahoo!", (byte) 1, null, -1);
                                activeMenu.addItem(-1, "AIM", (byte) 1, null, -1);
                                setCommandState(27);
                                repaint();
                            }
                            else if (entity.compareTo("Save Password") == 0) {
                                // Each toggle flips the stored value, then reads it back for the
                                // label, so the label shows what was actually saved.
                                saveSetting(1, ((getSetting(1) == 1) ? 0 : 1));
                                settingsMenu.setItem(0, -1, "Save Password", (byte) 1, ((getSetting(1) == 1) ? "ON" : "OFF"), -1);
                                setCommandState(3);
                                repaint();
                            }
                            else if (entity.compareTo("Sound") == 0) {
                                saveSetting(2, ((getSetting(2) == 1) ? 0 : 1));
                                settingsMenu.setItem(1, -1, "Sound", (byte) 1, ((getSetting(2) == 1) ? "ON" : "OFF"), -1);
                                setCommandState(3);
                                repaint();
                            }
                            else if (entity.compareTo("My Account") == 0) {
                                if (accountUrl == null) {
                                    showWaitingDialog("My Account", getCommandState(), "Retrieving Info...");
                                    serverConnection.requestInfo((byte) 4, null);
                                }
                                else {
                                    startSession(accountUrl, null, 48);
                                    repaint();
                                }
                            }
                            else if (entity.compareTo("My Profile") == 0) {
                                if (profileUrl == null) {
                                    showWaitingDialog("My Profile", getCommandState(), "Retrieving Info...");
                                    serverConnection.requestInfo((byte) 3, null);
                                }
                                else {
                                    startSession(profileUrl, null, 48);
                                    repaint();
                                }
                            }
                            else if (entity.compareTo("Remove IM") == 0) {
                                inputAction = 30;
                                // Removing an IM needs confirmation. The popup returns to the IM
                                // menu (state 24), and inputAction 30 makes Continue clear that
                                // network's login.
                                confirmDialog = new PopupMenu(this, 22, "Remove IM", 24);
                                confirmDialog.setMessage(new StringBuffer("Removing ").append(getNetworkName()).append(" IM will remove all ").append(getNetworkName()).append(" contacts as well as your login details for that messenger.").toString());
                                setCommandState(22);
                                repaint();
                            }
                            else if (entity.compareTo("Blocked Users") == 0) {
                                showWaitingDialog("Blocked Users", getCommandState(), "Retrieving...");
                                serverConnection.requestBlockedUsers();
                            }
                            else if (entity.compareTo("Camera Settings") == 0 || entity.compareTo("Camera Retest") == 0) {
                                // Retest clears the tested flag first. While the flag is 0 a fresh
                                // test starts: the progress popup shows 10 percent and the run
                                // thread is woken to take the first snapshot. Otherwise the saved
                                // results are shown at once.
                                if (entity.compareTo("Camera Retest") == 0) {
                                    saveSetting(9, 0);
                                }
                                cameraTestStep = 1;
                                if (MessengerCanvas.getSetting(9) == 0) {
                                    cameraTesting = true;
                                    activeMenu = new PopupMenu(this, 40, "Camera Settings", 3);
                                    activeMenu.setMessage(new StringBuffer("Please wait.. ").append(cameraTestStep * 10).append("%").toString());
                                    setCommandState(40);
                                    synchronized (this) {
                                        try {
                                            this.notify();
                                        }
                                        catch (Exception e) {
                                        }
                                    }
                                }
                                else {
                                    showCameraMenu();
                                    repaint();
                                }
                            }
                            break;
                    }
                }
            }
            else {
                // With no popup, or while sending, Select acts on the focused element of the page
                // and ends the send state.
                session.selectFocused();
                sending = false;
                repaint();
            }
        }
        else if (command == writeCommand) {
            // Write opens an empty message box for the open chat. inputAction 7 sends it to the
            // chat, and Send becomes the action FIRE would use.
            inputAction = 7;
            setCommandState(0);
            textBox = new TextBox("", "", 320, TextField.ANY);
            textBox.addCommand(sendCommand);
            textBox.addCommand(backCommand);
            textBox.setCommandListener(this);
            textBox.setTitle("Write Message:");
            display.setCurrent(textBox);
            currentCommand = sendCommand;
        }
        else if (command == continueCommand || command == sendCommand) {
            // Continue and Send have three paths. With a popup open they confirm it according to
            // inputAction; while the text box is showing they take its text; otherwise they submit
            // or follow the focused item of the current form.
            if (commandState > 0) {
                switch (inputAction) {
                    case (16):
                    case (44):
                    case (12):
                        setCommandState(0);
                        // These next actions only close the popup; 12 also returns to the login
                        // form.
                        if (inputAction == 12) screenId = 15;
                        break;
                    case (43):
                        setCommandState(infoDialog.getReturnState());
                        break;
                    case (14):
                        announcement = null;
                        setCommandState(0);
                        inputAction = 0;
                        advanceLogin(3);
                        break;
                    case (20):
                        advanceLogin(1);
                        break;
                    case (15):
                        // Resending the activation code uses the number still in the text box; an
                        // empty box does nothing. The method returns early, skipping the repaint
                        // at its end.
                        if (textBox.getString() != null && textBox.getString().length() > 0) {
                            trimTrailingNull();
                            showWaitingDialog("Resend Code", 0, "Requesting Authentication Code...");
                            serverConnection.sendPacket((short) 205, textBox.getString());
                        }
                        return;
                    case (18):
                        // After an activation prompt, login resumes at step 1 unless the prompt
                        // came from a menu, in which case the user goes back to the contact list.
                        if( !activationNeeded )
                            advanceLogin(1);
                        else {
                            activationNeeded = false;
                            screenId = 10;
                            setCommandState(0);
                        }
                        break;
                    case (19):
                        setCommandState(3);
                        break;
                    case (30):
                        // Remove IM blanks both login fields of the chosen network in the IM
                        // record and saves it, with stage 3 marking the removal. The record is
                        // created first if it does not exist yet.
                        loginStage = 3;

                        if (imDetails == null) {
                            imDetails = new DataRecord((short) 906);
                        }
                        if (imNetwork == 85) {
                            showWaitingDialog("Remove IM", getCommandState(), "Remove MSN...");
                            imDetails.addField(new DataField((short) 15, ""));
                            imDetails.addField(new DataField((short) 16, ""));
                        }
                        else if (imNetwork == 86) {
                            showWaitingDialog("Remove IM", getCommandState(), "Remove YAHOO...");
                            imDetails.addField(new DataField((short) 18, ""));
                            imDetails.addField(new DataField((short) 19, ""));
                        }
                        else if (imNetwork == 87) {
                            showWaitingDialog("Remove IM", getCommandState(), "Remove AIM...");
                            imDetails.addField(new DataField((short) 21, ""));
                            imDetails.addField(new DataField((short) 22, ""));
                        }
                        serverConnection.saveImDetails();
                        break;
                    case (21):
                        showWaitingDialog("Delete Contact", 0, "Processing...");
                        serverConnection.sendIdPacket((short) 406, selectedContact.getContactId());
                        // Deleting a contact or group sends its id and returns at once; the
                        // waiting popup already requested its own display.
                        return;
                    case (22):
                        showWaitingDialog("Delete Group", 0, "Processing...");
                        serverConnection.sendIdPacket((short) 409, selectedGroup.getGroupId());
                        return;
                    case (23):
                        screenId = 41;
                        setCommandState(0);
                        break;
                    case (29):
                        showWaitingDialog("Make Call", 0, "Request Call Back...");
                        serverConnection.requestCall(inputText, secondaryInput, 0);
                        break;
                    case (46):
                        setCommandState( 0 );
                        // Clears the popup and replays Continue, so it is handled by the text box
                        // or form path instead.
                        commandAction( continueCommand, this );
                        break;
                    case (35):
                        showWaitingDialog("Block User", 29, "Processing..." );
                        serverConnection.setBlocked( roomList.getChat( roomList.getActiveIndex() ).getUsername(), true);
                        break;
                    case (38):
                        // Opens a private chat with the typed username, lower-cased, and returns
                        // to the canvas; an empty box leaves the popup as it is.
                        if (textBox.getString() != null && textBox.getString().length() > 0) {
                            Contact hidden = new Contact(textBox.getString().
                                    toLowerCase(), 1, 1, 0);
                            hidden.setField(57,
                                     textBox.getString().toLowerCase());
                            roomList.openChat(hidden, 1, 1);
                            display.setCurrent(this);
                        }
                        break;
                }
                repaint();
            }
            else if (display.getCurrent() == textBox) {
                switch (inputAction) {
                    case (8):
                    case (10):
                    case (0):
                        // Empty text keeps the box open. Otherwise the group is added, the
                        // selected group renamed, or the mail sent to the selected contact.
                        if (textBox.getString() == null ||
                            textBox.getString().length() <= 0) {
                            return;
                        }
                        if (inputAction == 0) {
                            showWaitingDialog("Add Group", 0, "Processing...");
                            serverConnection.addGroup(textBox.getString());
                        }
                        else if (inputAction == 10) {
                            showWaitingDialog("Update", 0, "Processing...");
                            serverConnection.renameGroup(textBox.getString(), selectedGroup.getGroupId());
                        }
                        else if (inputAction == 8) {
                            showWaitingDialog("Send Mail", 0, "Processing...");
                            serverConnection.sendMessage((short) 9, selectedContact.getUsername(),
                                               selectedContact.getContactId(),
                                               textBox.getString(), null,
                                               (short) 1);
                        }
                        return;
                    case (47):
                        if (textBox.getString() != null &&
                            textBox.getString().length() > 0) {
                            // Text typed for a page input goes to the session; empty text keeps
                            // the box open.
                            session.setInputText(textBox.getString());
                        }
                        else {
                            return;
                        }
                        break;
                    case (50):
                        // Edits the focused field of the current form, lower-casing the value for
                        // the two username labels.
                        if (!currentForm.getLabel(currentForm.getFocusedIndex()).equals(
                                "mig33 Username") &&
                            !currentForm.getLabel(currentForm.getFocusedIndex()).equals(
                                "Recipient username")) {
                            currentForm.setValue(currentForm.getFocusedIndex(),
                                                  textBox.getString());
                        }
                        else {
                            currentForm.setValue(currentForm.getFocusedIndex(),
                                                  textBox.getString().
                                                  toLowerCase());
                        }
                        break;
                    case (4):
                        // First step of adding a contact by phone: the number is saved in
                        // inputText and the display name is asked next with inputAction 5.
                        if (textBox.getString().length() > 0) {
                            trimTrailingNull();
                            inputText = textBox.getString();
                            inputAction = 5;
                            showTextInput("Display Name", "", 320, TextField.ANY);
                        }
                        return;
                    case (7):
                        // Sends trimmed text to the open chat after echoing it there, while
                        // locking the room list. Room chats use the room name; known contacts use
                        // the id for the chat's protocol (1, 4, 5 or 6); other chats use the
                        // username. Blank text keeps the box open.
                        String text = textBox.getString().trim();
                        if (text.length() > 0) {
                            synchronized (roomList) {
                                RoomMember user = roomList.getChat(roomList.getActiveIndex());
                                user.addMessage(0, ServerConnection.credentials[0], text);
                                if (user.getRoomName() != null) {
                                    serverConnection.sendRoomMessage((short) user.getProtocol(), user.getRoomName(), text, user.getChatType(), null, (short) 1);
                                }
                                else if (user.getContactId() != -1) {
                                    String message = null;
                                    switch (user.getProtocol()) {
                                        case (1):
                                            message = user.getUsername();
                                            break;
                                        case (4):
                                            message = user.getMsnUsername();
                                            break;
                                        case (5):
                                            message = user.getAimUsername();
                                            break;
                                        case (6):
                                            message = user.getYahooId();
                                            break;
                                    }
                                    serverConnection.sendMessage((short) user.getProtocol(), message, user.getContactId(), text, null, (short) 1);
                                }
                                else if( user.getUsername() != null ) {
                                    serverConnection.sendMessage((short) user.getProtocol(), user.getUsername(), -1, text, null, (short) 1);
                                }
                            }
                            screenId = 6;
                            break;
                        }
                        return;
                    case (1):
                        // The SMS text is kept in inputText while the number is asked next with
                        // inputAction 2.
                        inputText = textBox.getString();
                        inputAction = 2;
                        showTextInput( "Mobile Number", ( selectedContact != null && selectedContact.getMobileNumber() != null ) ? selectedContact.getMobileNumber() : "", 320, TextField.PHONENUMBER );
                        return;
                    case (5):
                        // With several groups the picker opens and Finish adds the contact; with
                        // only one, the contact is added to it at once.
                        if (pickGroup("Add to Group",getCommandState()) > 1) {
                            setCommandState(8);
                        }
                        else {
                            showWaitingDialog("Add Contact", 0, "Processing...");
                            serverConnection.addContact(textBox.getString(), inputText, null, null, null, null, groupPickerMenu.getItemId(0), false);
                            return;
                        }
                        break;
                    case (2):
                        // Sends the SMS saved in inputText to the typed number as message type 2.
                        // An empty number keeps the box open.
                        if (textBox.getString() != null && textBox.getString().length() > 0) {
                            trimTrailingNull();
                            showWaitingDialog("SMS", 0, "Sending SMS...");
                            serverConnection.sendMessage((short) 2,textBox.getString(),-1,inputText,null,(short)1);
                        }
                        return;
                    case (6):
                    case (9):
                    case (11):
                    case (15):
                    case (24):
                    case (25):
                    case (27):
                        // Text for fields of other forms; a box titled Username is lower-cased,
                        // and anything else has a trailing NUL removed first.
                        if (textBox.getTitle().equals(
                                "Username")) {
                            currentForm.setValue(currentForm.getFocusedIndex(), textBox.getString().toLowerCase());
                        }
                        else {
                            trimTrailingNull();
                            currentForm.setValue(currentForm.getFocusedIndex(), textBox.getString());
                        }
                        break;
                    case (13):
                        // Sends the activation code typed into the box; the box stays up when it
                        // is empty.
                        if (textBox.getString() != null &&
                            textBox.getString().length() > 0) {
                            showWaitingDialog("Activate Account", 0, "Processing...");
                            serverConnection.sendPacket((short) 204, textBox.getString());
                        }
                        break;
                    case (31):
                        if (textBox.getString() != null &&
                            textBox.getString().length() > 0) {
                            // Adds an external contact by the network label focused in the form:
                            // MSN, Yahoo! or AIM ids each go to a different argument of
                            // addContact.
                            if (currentForm.getLabel(currentForm.getFocusedIndex()).equals(
                                    "MSN")) {
                                showWaitingDialog("Add Contact", 0, "Processing...");
                                serverConnection.addContact( null, null, null, null, textBox.getString().trim(), null, -1, false );
                            }
                            else if (currentForm.getLabel(currentForm.getFocusedIndex()).equals("Yahoo!")) {
                                showWaitingDialog("Add Contact", 0, "Processing...");
                                serverConnection.addContact( null, null, null, null, null, textBox.getString().trim(), -1, false );
                            }
                            else if (currentForm.getLabel(currentForm.getFocusedIndex()).equals("AIM")) {
                                showWaitingDialog("Add Contact", 0, "Processing...");
                                serverConnection.addContact( null, null, null, textBox.getString().trim(), null, null, -1, false );
                            }
                        }
                        return;
                }
                display.setCurrent(this);
                repaint();
            }
            else {
                switch (screenId) {
                    case(41):
                    case(40):
                    case(30):
                    case(17):
                    case(15):
                    case( 13 ):
                    case(3):
                    case(4):
                    case(9):
                    case(11):
                    case(34):
                    case(23):
                    case(14):
                    case(22):
                        // A fresh error popup is prepared before any check, so validation can put
                        // its message in it; it is shown only if a field fails.
                        errorDialog = new PopupMenu(this, 21, "Error", 0);
                        // A Help item asks for a help topic chosen by the screen: 4 for calls, 5
                        // for registration, 2 for creating a room and 1 for room search.
                        if (currentForm.getLabel(currentForm.getFocusedIndex()).compareTo("Help?") == 0) {
                            if (screenId == 17) {
                                showWaitingDialog("Make Call", 0, "Retrieving help...");
                                serverConnection.requestHelp(4);
                            }
                            else if (screenId == 30) {
                                showWaitingDialog("Registration", 0, "Retrieving help...");
                                serverConnection.requestHelp(5);
                            }
                            else if (screenId == 11) {
                                showWaitingDialog("Create Room", 0, "Retrieving help...");
                                serverConnection.requestHelp(2);
                            }
                            else if (screenId == 34) {
                                showWaitingDialog("Search Room", 0, "Retrieving help...");
                                serverConnection.requestHelp(1);
                            }
                        }
                        else if (currentForm.getLabel( currentForm.getFocusedIndex() ).equals("mig33")) {
                            screenId = 4;
                        }
                        else if (currentForm.getLabel(currentForm.getFocusedIndex()).equals("Mobile Number") && currentForm.getItemType(currentForm.getFocusedIndex()) == 5) {
                            inputAction = 4;
                            showTextInput("Mobile Number", "", 320, TextField.PHONENUMBER);
                            return;
                        }
                        else if (currentForm.getLabel(currentForm.getFocusedIndex()).equals("MSN")) {
                            inputAction = 31;
                            showTextInput("MSN Username", "", 320, TextField.ANY);
                            return;
                        }
                        else if (currentForm.getLabel(currentForm.getFocusedIndex()).equals("AIM")) {
                            inputAction = 31;
                            showTextInput("AIM Username", "", 320, TextField.ANY);
                            return;
                        }
                        else if (currentForm.getLabel(currentForm.getFocusedIndex()).equals("Yahoo!") && screenId == 3) {
                            inputAction = 31;
                            showTextInput("Yahoo! ID", "", 320, TextField.ANY);
                            return;
                        }
                        else if (currentForm.getLabel(currentForm.getFocusedIndex()).equals("Connection Type")) {
                            // Choosing Connection Type marks the choice and moves to form 42,
                            // whose title then offers Back instead of Exit.
                            connectionTypeChosen = true;
                            screenId = 42;
                            repaint();
                            return;
                        }
                        else if (currentForm.getLabel(currentForm.getFocusedIndex()).equals("Enter Code")) {
                            inputAction = 13;
                            showTextInput("Enter Code","",320, TextField.NUMERIC);
                            return;
                        }
                        else if (currentForm.getLabel(currentForm.getFocusedIndex()).equals("Resend Code")) {
                            screenId = 40;
                        }
                        else if (currentForm.getLabel(currentForm.getFocusedIndex()).equals("Remind me later")) {
                            // Remind me later continues login at step 2, unless the prompt came
                            // from a menu, in which case it goes to the contact list.
                            if( !activationNeeded ) {
                                advanceLogin(2);
                            } else {
                                activationNeeded = false;
                                screenId = 10;
                            }
                        }
                        else if (currentForm.getLabel(currentForm.getFocusedIndex()).equals("Forgot Details")) {
                            screenId = 14;
                        }
                        else if (currentForm.getLabel(currentForm.getFocusedIndex()).equals("Register")) {
                            screenId = 30;
                        }
                        else {
                            // Any other button submits the form. Its fields are collected by
                            // label, and the first empty required field stops the loop with an
                            // error message.
                            boolean valid = true;
                            boolean allowShareMobile = false;
                            String basicField = null;
                            String password = null;
                            String mobileNumber = null;
                            String destination = null;
                            String origin = null;
                            String roomName = null;
                            String username = null;
                            String displayName = null;
                            String msnUsername = null;
                            String aimUsername = null;
                            String yahooUsername = null;
                            String server = null;
                            String port = null;
                            String field;
                            String value;
                            byte compare;
                            for (int cnt = 0; cnt < currentForm.getItemCount(); ++cnt) {
                                field = currentForm.getLabel(cnt);
                                value = currentForm.getValue(cnt);
                                // A field counts as filled only when its value is non-null and not
                                // empty.
                                if ( value != null && value.length() > 0 ) compare = 1;
                                else compare = 0;
                                if (currentForm.getItemType(cnt) == 0) {
                                    if (field.equals("Username") || field.equals("Recipient username")) {
                                        if (compare != 0) {
                                            basicField = currentForm.getValue(
                                                    cnt);
                                            if (screenId == 15) {
                                                username = value;
                                            }
                                        }
                                        else {
                                            errorDialog.updateMessage(new StringBuffer(String.valueOf(field))
                                                    .append(" is required.").toString());
                                            valid = false;
                                            break;
                                        }
                                    }
                                    else if( field.equals("Display Name") || field.equals("Your name") ) {
                                        if (compare != 0) {
                                            displayName = value;
                                        }
                                        else {
                                            errorDialog.updateMessage(new StringBuffer(String.valueOf(field))
                                                    .append(" is required.").toString());
                                            valid = false;
                                            break;
                                        }
                                    }
                                    else if (field.equals("mig33 Username")) {
                                        // The username field of the service is optional on the
                                        // contact details screen 9 and required everywhere else;
                                        // the mobile number follows the same rule.
                                        if (compare != 0) {
                                            username = value;
                                        }
                                        else if( screenId != 9 ) {
                                            errorDialog.updateMessage(new StringBuffer(String.valueOf(field)).append(" is required.").toString());
                                            valid = false;
                                            break;
                                        }
                                    }
                                    else if (field.equals("MSN Username")) {
                                        if (compare != 0) {
                                            msnUsername = value;
                                        }
                                    }
                                    else if (field.equals("AIM Username")) {
                                        if (compare != 0) {
                                            aimUsername = value;
                                        }
                                    }
                                    else if (field.equals("Yahoo! ID")) {
                                        if (compare != 0) {
                                            yahooUsername = value;
                                        }
                                    }
                                    else if (field.equals("Password")) {
                                        if (compare != 0) {
                                            password = value;
                                        }
                                        else {
                                            errorDialog.updateMessage(new StringBuffer(String.valueOf(field)).append(" is required.").toString());
                                            valid = false;
                                            break;
                                        }
                                    }
                                    else if (field.equals("Mobile Number")) {
                                        if (compare != 0) {
                                            mobileNumber = value;
                                        }
                                        else if( screenId != 9 ) {
                                            errorDialog.updateMessage(new StringBuffer(String.valueOf(field)).append(" is required.").toString());
                                            valid = false;
                                            break;
                                        }
                                    }
                                    else if (field.equals("Destination Number")) {
                                        if (compare != 0) {
                                            destination = value;
                                        }
                                        else {
                                            errorDialog.updateMessage(new StringBuffer(String.valueOf(field)).append(" is required.").toString());
                                            valid = false;
                                            break;
                                        }
                                    }
                                    else if (field.equals("Origin Number")) {
                                        if (compare != 0) {
                                            origin = value;
                                        }
                                        else {
                                            errorDialog.updateMessage(new StringBuffer(String.valueOf(field)).append(" is required.").toString());
                                            valid = false;
                                            break;
                                        }
                                    }
                                    else if (field.equals("Room Name") || field.equals("New room name")) {
                                        if (compare != 0) {
                                            roomName = value;
                                        }
                                        else {
                                            errorDialog.updateMessage(new StringBuffer(String.valueOf(field)).append(" is required.").toString());
                                            valid = false;
                                            break;
                                        }
                                    }
                                    else if (field.equals("Server")) {
                                        if (compare != 0) {
                                            server = value;
                                        }
                                        else {
                                            errorDialog.updateMessage(new StringBuffer(String.valueOf(field)).append(" is required.").toString());
                                            valid = false;
                                            break;
                                        }
                                    }
                                    else if (field.equals("Port")) {
                                        if (compare != 0) {
                                            port = value;
                                        }
                                        else {
                                            errorDialog.updateMessage(new StringBuffer(String.valueOf(field)).append(" is required.").toString());
                                            valid = false;
                                            break;
                                        }
                                    }
                                }
                                else if (currentForm.getItemType(cnt) == 1) {
                                    if (field.equals("Password")) {
                                        if (compare != 0) {
                                            password = value;
                                            if (screenId == 15) {
                                                password = value.
                                                        toString();
                                            }
                                        }
                                        else {
                                            errorDialog.updateMessage(new StringBuffer(String.valueOf(field)).append(" is required.").toString());
                                            valid = false;
                                            break;
                                        }
                                    }
                                }
                                else if (currentForm.getItemType(cnt) == 6) {
                                    // Check boxes are told apart by their value. Terms must be
                                    // ticked, Share Mobile is remembered, and Save Password is
                                    // stored at once. Settings stored here stay saved even when a
                                    // later field fails validation.
                                    if (currentForm.getValue(cnt).equals("TC")) {
                                        if (!currentForm.isChecked(cnt)) {
                                            errorDialog.updateMessage("You must agree to the terms and conditions.");
                                            valid = false;
                                            break;
                                        }
                                    }
                                    else if (currentForm.getValue(cnt).equals("Share Mobile")) {
                                        allowShareMobile = currentForm.isChecked(cnt);
                                    }
                                    else if (currentForm.getValue(cnt).equals("Save Password")) {
                                        saveSetting(1, (currentForm.isChecked(cnt) ? 1 : 0));
                                        settingsMenu.setItem(0, -1, "Save Password", (byte) 1, ((getSetting(1) == 1) ? "ON" : "OFF"), -1);
                                    }
                                    else {
                                        // A network check box saves setting 4, 5 or 7; any other
                                        // box saves setting 6, and show offline is also copied
                                        // into showOffline.
                                        byte cmd = 6;
                                        if (currentForm.getLabel(cnt).equals("MSN")) {
                                            cmd = 4;
                                        }
                                        else if (currentForm.getLabel(cnt).equals("Yahoo!")) {
                                            cmd = 5;
                                        }
                                        else if (currentForm.getLabel(cnt).equals("AIM")) {
                                            cmd = 7;
                                        }
                                        saveSetting(cmd, ((currentForm.isChecked(cnt)) ? 1 : 0));
                                        if (currentForm.getLabel(cnt).equals("Show offline contacts")) {
                                            showOffline = currentForm.isChecked(cnt);
                                        }
                                    }
                                }
                            }
                            // A valid form is sent according to its screen, each request behind a
                            // waiting popup.
                            if (valid) {
                                switch (screenId) {
                                    case (4):
                                        // Adding by username keeps the name in inputText and the
                                        // share flag in activationNeeded, which Finish passes on
                                        // when several groups make the picker appear.
                                        inputText = username;
                                        activationNeeded = allowShareMobile;
                                        if (pickGroup("Add to Group",getCommandState()) > 1) {
                                            setCommandState(8);
                                            repaint();
                                        }
                                        else {
                                            showWaitingDialog("Add Contact", 0, "Processing...");
                                            serverConnection.addContact(null, null, username, null, null,null, groupPickerMenu.getItemId(0), allowShareMobile );
                                        }
                                        break;
                                    case (9):
                                        showWaitingDialog("Update Details", 0, "Processing...");
                                        serverConnection.updateContact( displayName, mobileNumber, username, msnUsername, yahooUsername, aimUsername, selectedContact.getContactId(), selectedContact.getGroupId() );
                                        break;
                                    case (11):
                                        showWaitingDialog("Create Room", 0, "Processing...");
                                        serverConnection.sendPacket((short) 705, roomName);
                                        break;
                                    case (22):
                                        // The setup form writes the user, password and a zero flag
                                        // for imNetwork into the IM record and saves it.
                                        if (imDetails == null) {
                                            imDetails = new DataRecord((short) 906);
                                        }
                                        if (imNetwork == 85) {
                                            showWaitingDialog("MSN Setup", getCommandState(), "Processing...");
                                            imDetails.addField(new DataField((short) 15, basicField));
                                            imDetails.addField(new DataField((short) 16, password));
                                            imDetails.addField(new DataField((short) 17, (byte) 0));
                                        }
                                        else if (imNetwork == 86) {
                                            showWaitingDialog("Yahoo! Setup", getCommandState(), "Processing...");
                                            imDetails.addField(new DataField((short) 18, basicField));
                                            imDetails.addField(new DataField((short) 19, password));
                                            imDetails.addField(new DataField((short) 20, (byte) 0));
                                        }
                                        else if (imNetwork == 87) {
                                            showWaitingDialog("AIM Setup", getCommandState(), "Processing...");
                                            imDetails.addField(new DataField((short) 21, basicField));
                                            imDetails.addField(new DataField((short) 22, password));
                                            imDetails.addField(new DataField((short) 23, (byte) 0));
                                        }
                                        serverConnection.saveImDetails();
                                        break;
                                    case (17):
                                        showWaitingDialog("Make Call", 0, "Retrieving Info...");
                                        serverConnection.requestCall(origin, destination, 1);
                                        break;
                                    case (13):
                                        // Manual connection switches to TCP with the entered
                                        // server and port, then sends packet 2 to test it.
                                        RoshanMidletC.connectionMode = RoshanMidletC.tcpMode;
                                        ConnectionSettings.server = server;
                                        ConnectionSettings.port = port;
                                        showWaitingDialog("Ping", 0, "Testing Connection...");
                                        serverConnection.sendSimplePacket((short) 2);
                                        break;
                                    case (14):
                                        showWaitingDialog("Forgot Details", 0, "Requesting Info...");
                                        serverConnection.requestForgotDetails(mobileNumber);
                                        break;
                                    case (34):
                                        activeMenu = null;
                                        // A room search remembers its term so that the page items
                                        // keep searching.
                                        roomSearchToken = roomName;
                                        showWaitingDialog("Search Room", 0, "Retrieving Info...");
                                        serverConnection.requestRooms(roomName, -1, null);
                                        break;
                                    case (40):
                                        showWaitingDialog("Resend Code", 0, "Processing...");
                                        serverConnection.sendPacket((short) 205, mobileNumber);
                                        break;
                                    case (15):
                                        showWaitingDialog("Login", 0, "Connecting...");
                                        serverConnection.login(username, password);
                                        break;
                                    case (23):
                                        showWaitingDialog("Invite Friend", 0, "Processing...");
                                        serverConnection.inviteFriend(mobileNumber,displayName);
                                        break;
                                    case (30):
                                        showWaitingDialog("Registration", 0, "Registering User...");
                                        serverConnection.register(basicField,password,mobileNumber);
                                        break;
                                }
                            }
                            else {
                                // Shows the error popup prepared above, with the message set by
                                // the failing field.
                                setCommandState(21);
                            }
                        }
                        repaint();
                        break;
                    case (42):
                        // Manual goes to the server form 13. HTTP is saved as the connection
                        // setting; the other choice uses TCP without saving. Either way, packet 2
                        // tests the connection.
                        if (currentForm.getLabel( currentForm.getFocusedIndex() ).equals("Manual")) {
                            screenId = 13;
                            repaint();
                            return;
                        }
                        else if (currentForm.getLabel( currentForm.getFocusedIndex() ).equals("HTTP")) {
                            RoshanMidletC.connectionMode = RoshanMidletC.httpMode;
                            MessengerCanvas.saveSetting(10, RoshanMidletC.connectionMode);
                        }
                        else {
                            RoshanMidletC.connectionMode = RoshanMidletC.tcpMode;
                        }
                        showWaitingDialog("Connection", 0, "Connecting...");
                        serverConnection.sendSimplePacket((short) 2);
                        break;
                    case (43):
                        if (currentForm.getLabel(currentForm.getFocusedIndex()).equals("Login")) {
                            screenId = 15;
                        }
                        else if (currentForm.getLabel(currentForm.getFocusedIndex()).equals("Registration")) {
                            screenId = 30;
                        }
                        repaint();
                        break;
                    case (8):
                        // Allow reads the two check boxes into the flags sent with acceptance,
                        // then lets the user pick a group when there are several. The head request
                        // is read while locking the queue.
                        if (popupForm.getLabel(popupForm.getFocusedIndex()).equals("Allow")) {
                            activationNeeded = true;
                            shareMobileAllowed = true;
                            for (int cnt = 0; cnt < popupForm.getItemCount(); ++cnt) {
                                if (popupForm.getItemType(cnt) == 6) {
                                    if (popupForm.getValue(cnt).equals("Add to Contact List")) {
                                        if (!popupForm.isChecked(cnt)) activationNeeded = false;
                                    }
                                    else if (popupForm.getValue(cnt).equals("Share Mobile") && !popupForm.isChecked(cnt)) {
                                        shareMobileAllowed = false;
                                    }
                                }
                            }
                            if (pickGroup("Add to Group",getCommandState()) > 1) {
                                setCommandState(8);
                                display.setCurrent(this);
                                repaint();
                            }
                            else {
                                showWaitingDialog("Accept Contact", 0, "Processing...");
                                synchronized(pendingRequests) {
                                    String nums[] = (String[]) pendingRequests.firstElement();
                                    serverConnection.acceptContact(nums[0],activationNeeded,shareMobileAllowed,groupPickerMenu.getItemId(0));
                                }
                            }
                        }
                        else if (popupForm.getLabel(popupForm.getFocusedIndex()).equals("Reject")) {
                            // Reject sends packet 414 with the requester.
                            showWaitingDialog("Contact Request", 0, "Processing...");
                            synchronized(pendingRequests) {
                                String nums[] = (String[]) pendingRequests.firstElement();
                                serverConnection.sendPacket((short) 414, nums[0]);
                            }
                        }
                        else if (popupForm.getLabel(popupForm.getFocusedIndex()).equals("View User")) {
                            // View User opens the requester's page from element 1.
                            synchronized (pendingRequests) {
                                String nums[] = (String[]) pendingRequests.firstElement();
                                startSession(nums[1], null, 48);
                            }
                            repaint();
                        }
                        break;
                    case (44):
                    case (46):
                    case (48): {
                        // The focused page action is an array. Kind 2 sends element 1 as a photo
                        // link into the active chat; kinds 0 and 1 open the page given by elements
                        // 1 and 2; any other kind offers photo upload sources with inputAction 26.
                        String[] action = session.getSelectedAction();
                        if (action != null) {
                            if (action[0].equals("2")) {
                                synchronized (roomList) {
                                    RoomMember user = roomList.getChat(roomList.getActiveIndex());
                                    user.addMessage(0, ServerConnection.credentials[0], "Sending Photo in progress...");
                                    if (user.getContactId() != -1) {
                                        String recipient = null;
                                        switch (user.getProtocol()) {
                                            case (1):
                                                recipient = user.getUsername();
                                                break;
                                            case (4):
                                                recipient = user.getMsnUsername();
                                                break;
                                            case (5):
                                                recipient = user.getAimUsername();
                                                break;
                                            case (6):
                                                recipient = user.getYahooId();
                                                break;
                                        }
                                        serverConnection.sendMessage((short) user.getProtocol(), recipient, user.getContactId(), action[1], null, (short) 5);
                                    }
                                    else if (user.getRoomName() != null) {
                                        serverConnection.sendRoomMessage((short) user.getProtocol(), user.getRoomName(), action[1], user.getChatType(), null, (short) 5);
                                    }
                                }
                                screenId = 6;
                            }
                            else if (!action[0].equals("0") && !action[0].equals("1")) {
                                activeMenu = new PopupMenu(this, 28, "Upload Photos", getCommandState());
                                inputAction = 26;
                                activeMenu.addItem(-1, "From Camera", (DeviceSupport.hasCamera()) ? (byte) 1 : (byte) 2, null, -1);
                                activeMenu.addItem(-1, "From Storage", (DeviceSupport.hasFileAccess()) ? (byte) 1 : (byte) 2, null, -1);
                                setCommandState(28);
                            }
                            else {
                                startSession(action[1], action[2], 48);
                            }
                        }
                        repaint();
                        break;
                    }
                    case (45):
                    case (47):
                        // In picker state 0, Continue only moves the picker on to its next state.
                        if (screenId == 47 && storagePicker.state == 0) {
                            storagePicker.proceed();
                            break;
                        }
                        if (inputAction == -1) {
                            // With inputAction -1 the picture from the camera or picker is sent
                            // into the active chat as message type 2, and the chat screen is
                            // shown.
                            synchronized (roomList) {
                                RoomMember user = roomList.getChat(roomList.getActiveIndex());
                                user.addMessage(0, ServerConnection.credentials[0], "Sending Photo in progress...");
                                if (user.getContactId() != -1) {
                                    String recipient = null;
                                    switch (user.getProtocol()) {
                                        case (1):
                                            recipient = user.getUsername();
                                            break;
                                        case (4):
                                            recipient = user.getMsnUsername();
                                            break;
                                        case (5):
                                            recipient = user.getAimUsername();
                                            break;
                                        case (6):
                                            recipient = user.getYahooId();
                                            break;
                                    }
                                    serverConnection.sendMessage((short) user.getProtocol(), recipient, user.getContactId(), "Sending Photo in progress...",
                                            screenId == 45 ? photoCapture.imageData : storagePicker.imageData, (short) 2);
                                }
                                else if (user.getRoomName() != null) {
                                    serverConnection.sendRoomMessage((short) user.getProtocol(), user.getRoomName(), null, user.getChatType(),
                                            screenId == 45 ? photoCapture.imageData : storagePicker.imageData, (short) 2);
                                }
                            }
                            screenId = 6;
                        }
                        else if (inputAction == 26) {
                            // With inputAction 26 the picture is uploaded using the page action
                            // kind as the type, with kind 3 sent as 1; with no session the type
                            // stays 1. Without a focused action nothing happens.
                            short uploadType = 1;
                            if (session != null) {
                                String[] action = session.getSelectedAction();
                                if (action == null) {
                                    return;
                                }
                                uploadType = Short.parseShort(action[0]);
                                if (uploadType == 3) {
                                    uploadType = 1;
                                }
                            }
                            showWaitingDialog("Upload Photos", 0, "Processing...");
                            serverConnection.uploadPhoto((short) 1, screenId == 45 ? photoCapture.imageData : storagePicker.imageData, uploadType);
                            screenId = 48;
                            inputAction = -1;
                        }
                        repaint();
                        break;
                    case (49):
                        // Continue on the first-run popup opens connection form 42 with its
                        // start-up title.
                        currentForm = new DialogForm("mig33", 42, null);
                        screenId = 42;
                        repaint();
                        break;
                }
            }
        }
        else if (command == finishCommand) {
            // Finish confirms the group picker, and the screen underneath says what for. Screen 3
            // adds a contact by phone, using the display name still in the text box and the number
            // in inputText; screen 10 moves the selected contact; screen 4 adds by username;
            // screen 8 accepts the head request.
            if (screenId == 3) {
                if (currentForm.getLabel(currentForm.getFocusedIndex()).equals("Mobile Number")) {
                    showWaitingDialog("Add Contact", 8, "Processing...");
                    serverConnection.addContact(textBox.getString(), inputText, null, null, null, null, groupPickerMenu.getItemId(groupPickerMenu.getSelectedIndex()), false);
                }
            }
            else if (screenId == 10) {
                showWaitingDialog("Move to Group", 8, "Processing...");
                serverConnection.moveContact(selectedContact.getContactId(), groupPickerMenu.getItemId(groupPickerMenu.getSelectedIndex()));
            }
            else if (screenId == 4) {
                showWaitingDialog("Add Contact", 0, "Processing...");
                serverConnection.addContact(null, null, inputText, null, null, null, groupPickerMenu.getItemId(groupPickerMenu.getSelectedIndex()), activationNeeded);
            }
            else if (screenId == 8) {
                String nums[] = (String[]) pendingRequests.firstElement();
                showWaitingDialog("Accept Contact", 0, "Processing...");
                serverConnection.acceptContact(nums[0],activationNeeded,shareMobileAllowed,groupPickerMenu.getItemId(groupPickerMenu.getSelectedIndex()));
            }
        }
        else if (command == editCommand) {
            // Edit opens a text box for the focused field, or toggles a check box. inputAction 50
            // is the default, and some screens replace it so Continue stores the text the right
            // way.
            inputAction = 50;
            switch (screenId) {
                case(4):
                case(9):
                case(15):
                case(30):
                case(22):
                    // Text fields (types 0 and 1) open with their current value. Mobile numbers
                    // use phone input, and passwords are masked except on registration.
                    if (currentForm.getItemType(currentForm.getFocusedIndex()) == 0 ||
                        currentForm.getItemType(currentForm.getFocusedIndex()) == 1) {
                        if( screenId == 9 ) inputAction = 11;
                        else if (screenId == 15) inputAction = 9;
                        else if( screenId == 22 ) inputAction = 25;
                        showTextInput(currentForm.getLabel(currentForm.getFocusedIndex()), ((currentForm.getValue(currentForm.getFocusedIndex())==null)?"":currentForm.getValue(currentForm.getFocusedIndex())), 320,
                            (currentForm.getLabel(currentForm.getFocusedIndex()).equals("Mobile Number")?TextField.PHONENUMBER:(currentForm.getLabel(currentForm.getFocusedIndex()).equals("Password") && screenId != 30)?TextField.PASSWORD:TextField.ANY));
                    }
                    else if (currentForm.getItemType(currentForm.getFocusedIndex()) == 6) {
                        currentForm.setChecked(currentForm.getFocusedIndex(), !currentForm.isChecked(currentForm.getFocusedIndex()));
                        repaint();
                    }
                    break;
                case(8):
                    popupForm.setChecked(popupForm.getFocusedIndex(), (!popupForm.isChecked(popupForm.getFocusedIndex())));
                    repaint();
                    break;
                default:
                    inputAction = 27;
                    // Other forms use plain input, phone input for number fields and numeric input
                    // for the port.
                    int forceType = TextField.ANY;
                    if (screenId == 23) {
                        if (currentForm.getLabel(currentForm.getFocusedIndex()).equals("Mobile Number")) {
                            forceType = TextField.PHONENUMBER;
                        }
                    }
                    else if (screenId == 17) {
                        inputAction = 6;
                        forceType = TextField.PHONENUMBER;
                    }
                    else if (screenId == 40) {
                        inputAction = 15;
                        forceType = TextField.PHONENUMBER;
                    }
                    else if (screenId == 14) {
                        inputAction = 24;
                        forceType = TextField.PHONENUMBER;
                    }
                    else if (screenId == 13 && currentForm.getLabel(currentForm.getFocusedIndex()).equals("Port")) {
                        forceType = TextField.NUMERIC;
                    }
                    showTextInput(currentForm.getLabel(currentForm.getFocusedIndex()), ((currentForm.getValue(currentForm.getFocusedIndex())==null)?"":currentForm.getValue(currentForm.getFocusedIndex())), 320, forceType);
                    break;
            }
        }
        else if (command == exitCommand) {
            // Exit logs out with packet 300 from inside the client. On the login form, the
            // connection form or the first-run popup it closes the application at once.
            if((screenId!=15)&&(screenId!=42)&&(screenId!=49)){
                showWaitingDialog("Logout", 0, "Logging Out...");
                serverConnection.sendSimplePacket((short) 300);
            }
            else {
                midlet.exitApp();
            }
        }
    }

    /**
     * Replaces the text box with a new one offering Continue and Back, and shows it. Continue
     * becomes currentCommand.
     */
    public void showTextInput(String title, String text, int maxSize, int constraints) {
        textBox = new TextBox(title, text, maxSize, constraints);
        textBox.setCommandListener(this);
        textBox.removeCommand(editCommand);
        textBox.removeCommand(finishCommand);
        textBox.removeCommand(sendCommand);
        textBox.addCommand(continueCommand);
        textBox.addCommand(backCommand);
        display.setCurrent(textBox);
        currentCommand = continueCommand;
    }

    public void keyPressed(int keyCode) {
        // Key presses are first passed through MultiME; the canvas's own key handling is in
        // __keyPressed.
        MultiME.globalKeyPressed(this, keyCode);
    }

    /**
     * Maps commandState to the menu shown and acted on: 0 none, 1, 2, 3, 8, 10 and 39 the fixed
     * menus and picker, 20 to 23 the dialogs, and anything else activeMenu.
     */
    private PopupMenu getActiveMenu() {
        if (getCommandState() == 0) {
            return null;
        }
        else if (getCommandState() == 3) {
            return settingsMenu;
        }
        else if (getCommandState() == 1) {
            return contactMenu;
        }
        else if (getCommandState() == 2) {
            return groupMenu;
        }
        else if (getCommandState() == 8) {
            return groupPickerMenu;
        }
        else if (getCommandState() == 10) {
            return roomsMenu;
        }
        else if (getCommandState() == 21) {
            return errorDialog;
        }
        else if (getCommandState() == 20) {
            return infoDialog;
        }
        else if (getCommandState() == 22) {
            return confirmDialog;
        }
        else if (getCommandState() == 23) {
            return waitingDialog;
        }
        else if (getCommandState() == 39) {
            return mailMenu;
        }
        return activeMenu;
    }

    /**
     * Draws a black upward arrow with its tip at x, y. Each lower row starts one pixel further
     * left and is two pixels longer (2, 4, 6, 8 pixels over four rows). The caller's colour is
     * restored.
     */
    public static void drawArrowUp(Graphics g, int x, int y) {
        int color = g.getColor();
        g.setColor(0, 0, 0);
        for (int c1 = 0; c1 < 4; ++c1) {
            g.drawLine(x, y, x + 1 + 2 * c1, y);
            --x;
            ++y;
        }
        g.setColor(color);
    }

    /**
     * Draws the same arrow pointing down; it starts one row above y, so the tip sits at y - 1 and
     * the rows widen upward.
     */
    public static void drawArrowDown(Graphics g, int x, int y) {
        int color = g.getColor();
        g.setColor(0, 0, 0);
        --y;
        for (int c1 = 0; c1 < 4; ++c1) {
            g.drawLine(x, y, x + 1 + 2 * c1, y);
            --x;
            --y;
        }
        g.setColor(color);
    }

    /**
     * Draws a left-pointing arrow with its tip column at x; each column to the right starts one
     * pixel higher and is two pixels taller.
     */
    public static void drawArrowLeft(Graphics g, int x, int y) {
        int color = g.getColor();
        g.setColor(0, 0, 0);
        for (int c1 = 0; c1 < 4; ++c1) {
            g.drawLine(x, y, x, y + 2 * c1 + 1);
            ++x;
            --y;
        }
        g.setColor(color);
    }

    /**
     * Draws a right-pointing arrow with its tip column at x - 1; the columns grow as they move
     * left.
     */
    public static void drawArrowRight(Graphics g, int x, int y) {
        int color = g.getColor();
        g.setColor(0, 0, 0);
        --x;
        for (int c1 = 0; c1 < 4; ++c1) {
            g.drawLine(x, y, x, y + 2 * c1 + 1);
            --x;
            --y;
        }
        g.setColor(color);
    }

    /**
     * Adds a received file to the tail; paint offers the head on the next repaint of the contact
     * list or a chat.
     */
    public void pushFile(DataRecord dd) {
        synchronized(receivedFiles) {
            receivedFiles.addElement(dd);
        }
    }

    /**
     * Removes the head. Callers pop only after peekFile has found a file, because removing from an
     * empty Vector throws.
     */
    public void popFile() {
        synchronized(receivedFiles) {
            receivedFiles.removeElementAt(0);
        }
    }

    /**
     * Returns the head file without removing it, or null when none is queued.
     */
    public DataRecord peekFile() {
        DataRecord val = null;
        synchronized( receivedFiles ) {
            if ( receivedFiles.size() > 0 ) {
                val = (DataRecord) receivedFiles.elementAt( 0 );
            }
        }
        return val;
    }

    /**
     * Background loop, in priority order: the first pass waits out the splash and builds the
     * menus; then one camera snapshot per pass while testing; then a header blink every 750 ms
     * while busy; otherwise it sleeps up to 30 seconds until notified.
     */
    public void run() {
        while (true) {
            if (splashShowing) {
                synchronized( this ) {
                    try { this.wait(10000); } catch (Exception e) {}
                }
                initMenus(); //will open up connection
                splashShowing = false; //show main app
                repaint();
            }
            else if (cameraTesting) {
                // Each pass tests the next size and updates progress to ten times the new step, so
                // after size 1 it shows 20 percent. The pass after size 8 marks the camera as
                // tested and shows the results menu.
                if (cameraTestStep <= 8) {
                    captureSnapshot(cameraTestStep);
                    ++cameraTestStep;
                    activeMenu.updateMessage(new StringBuffer("Please wait.. ").append(cameraTestStep * 10).append("%").toString());
                }
                else {
                    cameraTesting = false;
                    saveSetting(9, 1);
                    showCameraMenu();
                }
                repaint();
            }
            else if (cursorBlinking) {
                if (cursorVisible) {
                    cursorVisible = false;
                }
                else {
                    cursorVisible = true;
                }
                // Only the header strip is repainted, so the blink does not redraw the list or
                // page.
                repaint(0, 0, screenWidth, panelY); //only repaint the header
                try { Thread.sleep(750); } catch( Exception e ) { }
            }
            else {
                synchronized( this ) {
                    try { this.wait(30000); } catch (Exception e) {}
                }
            }
        }
    }

    /**
     * Restores the statics to their initial values and registers the class again. The image cache
     * comes back empty, so the splash pixels exist again only after a new constructor call.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("co");
        totalImages = 0;
        loadedImages = 0;
        cursorBlinking = false;
        splashShowing = true;
        cameraTesting = false;
        lastState = 1;
        cameraTestStep = 1;
        msnEnabled = false;
        yahooEnabled = false;
        aimEnabled = false;
        msnConfigured = false;
        yahooConfigured = false;
        aimConfigured = false;
        showOffline = false;
        roomPage = 1;
        deviceModel = null;
        cameraSizeFlag = 0;
        announcement = null;
        announcementType = 1;
        pendingNotice = null;
        pendingNoticeType = 1;
        queuedText = null;
        lastInfo = null;
        pollingEnabled = false;
        sending = false;
        redrawRequested = false;
        loadingStage = 0;
        imageCache = new Hashtable();
        inputAction = 0;
        inputText = "";
        secondaryInput = "";
        activationNeeded = false;
        shareMobileAllowed = false;
        unusedText = "";
        connectionTypeChosen = false;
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
     * Canvas key handling by game action. Up and down move the popup when one is open, otherwise
     * the list, chat, page, picker or form. Left and right switch tabs or scroll, FIRE performs
     * the current action, and some number keys page.
     */
    public void __keyPressed( int keyCode ) {
        switch(this.getGameAction(keyCode)) {
            case UP:
                if( getCommandState() > 0 ) {
                    getActiveMenu().moveUp();
                    repaint();
                }
                else {
                    switch(screenId){
                        case 10: //contact list
                            contactList.moveUp();
                            repaint(0, panelY, screenWidth, screenHeight - panelY);
                            break;
                        case 6:
                            if( roomList.getChat( roomList.getActiveIndex() ).scrollUp() )
                                repaint(0, panelY, screenWidth, screenHeight - panelY);
                            break;
                        case 44:
                        case 48: // Active webpage window
                            session.scrollUp();
                            repaint();
                            break;
                        case 47:
                            storagePicker.moveUp();
                            repaint();
                            break;
                        case 1:
                        case 12:
                        case 18:
                        case 35:
                        case 36:
                        case 49:
                            popupForm.scrollUp();
                            repaint();
                            break;
                        default:
                            if(screenId==8) {
                                popupForm.moveUp();
                                repaint();
                            } else {
                                currentForm.moveUp();
                                repaint();
                            }
                    }
                }
                break;
            case RIGHT:
                // On the contact list or a chat with no popup, right switches to tab 2 and left to
                // tab 1.
                if(getCommandState() == 0 && (screenId == 10 || screenId == 6) ) {
                    roomList.switchTab(2);
                    repaint();
                }
                else if((screenId==48)||(screenId==44)){
                    session.scrollRight();
                    repaint();
                }
                else if(screenId==47){
                    storagePicker.moveRight();
                    repaint();
                }
                break;
            case DOWN:
                if( getCommandState() > 0 ) {
                    getActiveMenu().moveDown();
                    repaint();
                }
                else {
                    switch(screenId){
                        case 10: //contact list
                            contactList.moveDown();
                            repaint(0, panelY, screenWidth, screenHeight - panelY);
                            break;
                        case 6:
                            if( roomList.getChat( roomList.getActiveIndex() ).scrollDown() )
                                repaint(0, panelY, screenWidth, screenHeight - panelY);
                            break;
                        case 44:
                        case 48: // Active webpage window
                            session.scrollDown();
                            repaint();
                            break;
                        case 47:
                            storagePicker.moveDown();
                            repaint();
                            break;
                        case 1:
                        case 12:
                        case 18:
                        case 35:
                        case 36:
                        case 49:
                            popupForm.scrollDown();
                            repaint();
                            break;
                        default:
                            if(screenId==8) {
                                popupForm.moveDown();
                                repaint();
                            }
                            else {
                                currentForm.moveDown();
                                repaint();
                            }
                    }
                }
                break;
            case LEFT:
                if(getCommandState() == 0 && (screenId == 10 || screenId == 6) ) {
                    roomList.switchTab(1);
                    repaint();
                }
                else if((screenId==48)||(screenId==44)){
                    session.scrollLeft();
                    repaint();
                }
                else if(screenId==47){
                    storagePicker.moveLeft();
                    repaint();
                }
                break;
            case FIRE:
                if( screenId==10 && getCommandState() == 0 ) {
                    // FIRE on a contact list row selects that row's menu state and then runs Menu
                    // and Select, so the menu's first item is carried out at once: chat or mail
                    // for a contact, expand or collapse for a group, and the room list or mail
                    // page for the special rows.
                    Contact host = contactList.getItem( contactList.getSelectedIndex() );
                    if ( host.getType() == 3 ) {
                        setCommandState(10);
                        roomsMenu.reset();
                    }
                    else if ( host.getType() == 4) {
                        setCommandState(39);
                        mailMenu.reset();
                    }
                    else if ( host.getType() == 1 ) {
                        setCommandState(1);
                        // For FIRE, chat counts as available unless chat is enabled and presence
                        // is 99.
                        boolean hasChat = ( host.isChatEnabled() && host.getPresence() == 99 ) ? false : true;

                        if (mailUrl != null) {
                            if (hasChat) contactMenu.setItem(0, -1, "Chat", (byte)1, null, -1);
                            else {
                                if (host.getUsername() != null) contactMenu.setItem(0, -1, "Send Mail", (byte)1, null, -1);
                                else contactMenu.setItem(0, -1, "Chat", (byte)2, null, -1);
                            }
                        }
                        else
                            contactMenu.setItem(0, -1, "Chat", (hasChat) ? (byte)1 : (byte)2, null, -1);
                        contactMenu.reset();
                    }
                    else if ( host.getType() == 0 ) {
                        setCommandState(2);
                        groupMenu.reset();
                    }
                    commandAction( menuCommand, this );
                    commandAction( selectCommand, this );

                }
                else if( screenId == 48 || screenId == 44 || screenId == 46) {
                    // On pages, FIRE selects while a form is being sent. With a popup open it runs
                    // the current soft-key action; otherwise it opens the page menu and selects
                    // from it at once.
                    if (sending) {
                        commandAction( selectCommand, this );
                        break;
                    }
                    if ( currentCommand != null && getCommandState() != 0 ) {
                        commandAction( currentCommand, this );
                    }
                    else {
                        commandAction( menuCommand, this );
                        commandAction( selectCommand, this );
                    }

                }
                else if( currentCommand != null ) {
                    // On other screens FIRE runs the left soft-key action that the last paint set.
                    commandAction( currentCommand, this );
                }
                break;
            default:
                // Number keys work only with no popup. On the contact list 1 and 7 jump to the top
                // and bottom and 3 and 9 page up and down; on pages 3 and 9 page.
                if( getCommandState() != 0 ) {
                    break;
                }
                if( screenId == 10 ) {
                    if ( keyCode == '3' ) contactList.pageUp();
                    else if ( keyCode == '9' ) contactList.pageDown();
                    else if ( keyCode == '1' ) contactList.jumpToTop();
                    else if ( keyCode == '7' ) contactList.jumpToBottom();
                }
                else if( screenId == 48 || screenId == 46 || screenId == 44 ) {
                    if ( keyCode == '9' ) session.pageDown();
                    else if ( keyCode == '3' ) session.pageUp();
                }
                repaint();
        }
    }

    public void keyRepeated(int keyCode) {
        // Repeats and releases are also passed through MultiME first; the canvas itself does
        // nothing with them.
        MultiME.globalKeyRepeated(this, keyCode);
    }

    public void __keyRepeated(int arg0) {

    }

    public void keyReleased(int keyCode) {
        MultiME.globalKeyReleased(this, keyCode);
    }

    public void __keyReleased(int arg0) {

    }

    /**
     * Clears every static to zero, false or null, including the image cache, fonts and measuring
     * Graphics. After it, the canvas depends on staticClinitSuperClone and a new constructor call
     * before it can draw again.
     */
    public static void staticSuperCleaningRoutine() {
        screenWidth = 0;
        screenHeight = 0;
        panelY = 0;
        panelHeight = 0;
        totalImages = 0;
        loadedImages = 0;
        cursorBlinking = false;
        splashShowing = false;
        cameraTesting = false;
        lastState = 0;
        cameraTestStep = 0;
        originNumber = null;
        accountActivated = false;
        msnEnabled = false;
        yahooEnabled = false;
        aimEnabled = false;
        msnConfigured = false;
        yahooConfigured = false;
        aimConfigured = false;
        showOffline = false;
        roomPage = 0;
        deviceModel = null;
        cameraSizeFlag = 0;
        announcement = null;
        announcementType = 0;
        pendingNotice = null;
        pendingNoticeType = 0;
        queuedText = null;
        lastInfo = null;
        pollingEnabled = false;
        sending = false;
        redrawRequested = false;
        loadingStage = 0;
        imageCache = null;
        inputAction = 0;
        inputText = null;
        secondaryInput = null;
        activationNeeded = false;
        shareMobileAllowed = false;
        screenId = 0;
        unusedText = null;
        connectionTypeChosen = false;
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
