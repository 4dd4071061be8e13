/*
 * Drives the whole phone UI as one MIDP Canvas. paint draws whichever screen screenId selects: the
 * contact list and chats, a form, a web-style page, the camera or the file picker. On top of that
 * it draws the popup chosen by menuState, then rebuilds the soft-key commands for that state.
 * commandAction and __keyPressed handle input: they change screenId, menuState and pendingAction,
 * start requests on the NetworkClient and call repaint, so the next paint shows the result. A
 * worker thread started by the constructor waits for the first paint and builds the menus and
 * network client; after that it animates the busy header or runs camera calibration. Settings live
 * in small record stores, each holding one record of decimal text, and much of the state is static
 * and shared with the other classes.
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

import com.quavovia.Roshan.RoshanMidletF;

import multime.FakeDisplay;
import multime.MultiME;
import multime.misc.PublicKeys;

/**
 * Listens to its own commands, to every TextBox made by showInputBox or the Write command, and to
 * the camera form; its run method is the body of the worker thread.
 */
public class Mig33Canvas extends Canvas implements CommandListener, Runnable, PublicKeys
{
    /**
     * Canvas size is captured once in the constructor. panelTop is the height of the header strip
     * (font height plus 4) that the blink repaints, and panelHeight is the rest of the screen,
     * used by the list, the chat and the popups.
     */
    public static int screenWidth,screenHeight,panelTop,panelHeight;
	/**
	 * Incoming contact requests as String arrays: element 0 is the requester name shown on screen
	 * 8 and element 1 the address opened by View User. Only the first element is read here, and
	 * paint keeps switching to screen 8 while the vector is non-empty and the list or chat is
	 * showing.
	 */
	public Vector pendingRequests=new Vector();
	private RoshanMidletF client;
	/**
	 * Created together with contactStore in buildMenus on the worker thread, so both stay null
	 * while loading is true; paint only reaches them after loading turns false.
	 */
	public ChatManager contactPanel=null;
	public ContactList2 contactStore=null;
	private CameraCapture cameraCapture=null;
	private NetworkClient network=null;
	/**
	 * Non-null while a page session is open. startSession and the OK command create it, and Close
	 * and the page menu's Close Window clear it. Back from the photo source menu and Close on the
	 * camera and file screens return to screen 48 while it is still set.
	 */
	private PageViewer imageLoader=null;
	private FileBrowser fileLoader=null;
	public Form cameraForm=new Form("Camera");
	/**
	 * currentForm holds the editable form for most screens, and secondaryForm holds the forms for
	 * screens 1, 8, 49 and the others listed in paint. paint rebuilds either one when its formId
	 * differs from screenId, so setting screenId alone opens any form that paint knows how to
	 * build.
	 */
	public FormScreen currentForm=null,secondaryForm=null;
	/**
	 * Taken from the list cursor when a menu action starts and read later, when the matching
	 * confirmation, input box or form completes, so moving the cursor in between does not change
	 * the target.
	 */
	public ContactItem selectedGroup,selectedContact;
	/**
	 * Rooms shown by showChatRooms, as PacketData whose field 1 is the room name and whose fields
	 * 4 and 3 are shown as a "(4/3)" count; Open Chat Rooms empties it before requesting a fresh
	 * list.
	 */
	public Vector chatRooms=new Vector();
    /**
     * FIFO of received-file packets. paint offers the head in a menu 37 prompt and OK or No
     * removes it, so one prompt appears for each queued file.
     */
    private Vector receivedFiles=new Vector();
	/**
	 * Nesting count for beginBusy and endBusy; blinking stays on until every begin has been
	 * matched by an end.
	 */
	public int busyCount=0;

	/**
	 * Image progress of the page being loaded, shown as "Loading Images loaded/total" while
	 * loadStage is 2.
	 */
	public static int totalImages,loadedImages;
	/**
	 * These are the conditions the worker loop in run checks, with loading taking priority over
	 * cameraTesting and cameraTesting over blinkActive.
	 */
	public static boolean blinkActive,loading,cameraTesting;
	/**
	 * cameraStep is the camera size id (1 to 8) tested next during calibration; any value above 8
	 * ends the test, which is why Back sets it to 9.
	 */
	public static int cameraCount,cameraStep;

	/**
	 * Selects the external IM protocol that the setup form, sign-in, sign-out and removal refer
	 * to: 85, 86 or 87. connectNext relies on this order and treats a lower value as not yet
	 * tried.
	 */
	public int imType=1;
	public static String callerNumber;

	/**
	 * Per-protocol flags; the logged-in flags also seed the stored defaults of settings 4, 5 and 7
	 * the first time readSetting creates them.
	 */
	public static boolean accountActivated,
		msnEnabled,yahooEnabled,aimEnabled,
		msnLoggedIn,yahooLoggedIn,aimLoggedIn,
		showOffline;

	/**
	 * Page number sent with room paging requests; showChatRooms resets it to 1, and the tag 4 and
	 * tag 5 entries step it before sending the request.
	 */
	public static int chatRoomPage;
	/**
	 * Matched by substring in captureSnapshot to pick the capture locator; while it is null,
	 * captureSnapshot fails inside its try and returns false.
	 */
	public static String phoneModel;
	/**
	 * When 1, captureSnapshot shrinks the viewfinder to 120x160 before taking the picture.
	 */
	public static int cameraSizeMode;

	/**
	 * Announcement shown during login: announceMode 1 shows announcementText in an info popup, and
	 * any other mode opens announcementUrl as a page.
	 */
	public static String announcementText;
	public static byte announceMode;

	/**
	 * Alert for the next paint to show: mode 1 as an info popup, any other mode as a page on
	 * screen 48. paint clears it once used and holds it back while a text box is on screen.
	 */
	public static String pendingAlert;
	public static byte pendingAlertMode;
	public static String pendingBody,pendingTitle;
	public static boolean pendingFlag;
    /**
     * Room search term, kept so that the next-page and previous-page requests repeat the same
     * search; null lists all rooms.
     */
    private String roomFilter;
	/**
	 * IM setup stage: 0 while login offers setup forms, 1 while connectNext signs in to enabled
	 * protocols, 2 when editing from the IM menu, 3 while removing a protocol, 4 once auto-connect
	 * has finished.
	 */
	public int connectStage=0;
	/**
	 * Set while a page field is taking input. Select then goes to imageLoader.confirmInput, FIRE
	 * on a page screen sends Select, and paint offers Select and Back instead of Menu and Close.
	 */
	public static boolean inputLocked;
	/**
	 * The last value returned by imageLoader.draw; it decides whether the page menu offers
	 * Continue.
	 */
	private static boolean canContinue;
	/**
	 * Page loading stage advanced by paint: 0 waiting, 1 page data ready for layout, 2 images
	 * loading, 3 done.
	 */
	public static int loadStage;

	public Vector fileList=new Vector();

	/**
	 * Pixel arrays keyed by Integer: 0 to 51 are 12x12 tiles cut out on demand, and 52 is the
	 * splash image stored by the constructor.
	 */
	public static Hashtable imageCache;

	/**
	 * Flipped by the worker every 750 ms while blinkActive is set; only the header strip is
	 * repainted each time.
	 */
	public boolean blinkOn=false;
	private Thread worker;
	/**
	 * 0 means no popup. Any other value names the popup that getActiveMenu returns, and decides
	 * which soft keys paint installs and how Back and Select behave in commandAction.
	 */
	private int menuState=0;

	/**
	 * Remembers which operation an open dialog, input box or page belongs to, so the shared
	 * Continue, Back and Close handlers finish or undo the right one; for example, 1 and 2 are the
	 * two SMS input steps.
	 */
	public static int pendingAction;
	/**
	 * The text box currently or last shown; commandAction compares display.getCurrent() with it to
	 * tell that a command came from text entry.
	 */
	private TextBox inputBox;
	public FakeDisplay display;
	/**
	 * pendingText carries text from an earlier input step into a later one: the SMS body, the
	 * mobile number of a new contact, or the username typed on screen 4.
	 */
	public static String pendingText,callbackNumber;

	/**
	 * addToContacts has two uses: the add-contact option of a request or form, and a marker that
	 * the activation screen was opened from a menu, which makes Remind me later return to the list
	 * instead of continuing login.
	 */
	private static boolean addToContacts,shareMobile;
	/**
	 * The screen that paint draws and commandAction dispatches on; form ids and page ids share
	 * this one number space.
	 */
	public static int screenId;
	public static String draftText;
	/**
	 * IM credential packet of type 906. Setup and removal add fields 15 to 23 to it before
	 * saveImSettings. When it is present, Add/Edit IM fills the form from fields 15/16, 18/19 or
	 * 21/22 instead of requesting them.
	 */
	public PacketData profileData=null;
	/**
	 * Set once the Connection Type button is used; it picks the title of screen 42, which in turn
	 * decides whether that screen offers Exit or Back.
	 */
	public static boolean connectionTypeSet;

	/**
	 * Page addresses, null until fetched. Each menu action first requests its address with
	 * requestWebPage (codes 1 to 6) and opens the page directly once the address is known.
	 */
	public static String scrapbookUrl,announcementUrl,accountUrl,
		communityUrl,profileUrl,photoScrapUrl,mailUrl;

	public static int counter;

	/**
	 * Soft-key commands created in buildMenus. paint removes and re-adds them on every frame, and
	 * currentCmd is the command that FIRE triggers.
	 */
	private Command closeCmd,menuCmd,writeCmd,backCmd,selectCmd,continueCmd,sendCmd,editCmd,
		finishCmd,exitCmd,currentCmd,unblockCmd,captureCmd,blankCmd,okCmd,noCmd;

	/**
	 * Menus built once in buildMenus and reused. Transient menus go into activeMenu, while
	 * blockMenu, errorMenu, infoMenu and connectMenu back the fixed states 22, 21, 20 and 23.
	 */
	private PopupMenu contactMenu,groupMenu,settingsMenu,groupPickerMenu,roomMenu,mailMenu;
	public PopupMenu blockMenu,activeMenu,connectMenu=null,errorMenu=null,infoMenu=null;

	public static String amountLabel;
	/**
	 * Graphics of a 1x1 off-screen image, used to measure text before any real paint has happened.
	 */
	public static Graphics measureGraphics;
	public static Font plainFont,smallFont;
	public int fontHeight=0;

	/**
	 * Load-time values of the statics; staticClinitSuperClone repeats the same assignments to
	 * restore them without reloading the class.
	 */
	static
	{
        MultiME.classLoaded("gd");
        totalImages=0;
        loadedImages=0;
        blinkActive=false;
        loading=true;
        cameraTesting=false;
        cameraCount=1;
        cameraStep=1;
        msnEnabled=false;
        yahooEnabled=false;
        aimEnabled=false;
        msnLoggedIn=false;
        yahooLoggedIn=false;
        aimLoggedIn=false;
        showOffline=false;
        chatRoomPage=1;
        phoneModel=null;
        cameraSizeMode=0;
        announcementText=null;
        announceMode=1;
        pendingAlert=null;
        pendingAlertMode=1;
        pendingBody=null;
        pendingTitle=null;
        pendingFlag=false;
        inputLocked=false;
        canContinue=false;
        loadStage=0;
        imageCache=new Hashtable();
        pendingAction=0;
        pendingText="";
        callbackNumber="";
        addToContacts=false;
        shareMobile=false;
        draftText="";
        connectionTypeSet=false;
        scrapbookUrl=null;
        announcementUrl=null;
        accountUrl=null;
        communityUrl=null;
        profileUrl=null;
        photoScrapUrl=null;
        mailUrl=null;
        counter=0;
        amountLabel="Amount (AUD$)";
        measureGraphics=Image.createImage(1,1).getGraphics();
    }

    /**
     * The worker starts first, but it only waits while loading is true; buildMenus runs on it
     * after the first loading paint calls notify, or after 10 seconds.
     */
    public Mig33Canvas(RoshanMidletF midlet)
    {
        client=midlet;
        worker=new Thread(this);
        worker.start();

        display = FakeDisplay.getDisplay(client);
        screenWidth=getWidth();
        screenHeight=getHeight();

        // Metrics use the small proportional font on the off-screen graphics. For example, a
        // fontHeight of 14 gives panelTop 18 and, on a 220-pixel-high screen, panelHeight 202.
        measureGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        plainFont=Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        smallFont=Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        fontHeight=getTextHeight(measureGraphics);
        panelTop=fontHeight+4;
        panelHeight=screenHeight-panelTop;

        Image spinnerImage=null;
        try
        {
            spinnerImage=MultiME.createImage("/k.png","gd");
        }
        catch(Exception ex1) {}
        // splash logo is 118x62 pixels
        int[] tempPixels=new int[118*62];
        spinnerImage.getRGB(tempPixels,0,118,0,0,118,62);
        // Only this constructor fills key 52, and getSmileyPixels never loads it, so the loading
        // splash in paint depends on this step having run.
        imageCache.put(new Integer(52),tempPixels);
    }

    /**
     * Uses the font's baseline position as the line height unless it is 4 or less, in which case
     * the full font height is used; for example, baseline 11 with height 14 gives 11, and baseline
     * 3 gives 14.
     */
    public static int getTextHeight(Graphics g)
    {
        return (g.getFont().getBaselinePosition()<=4? g.getFont().getHeight():g.getFont().getBaselinePosition());
    }

	/**
	 * Indices outside 0 to 52 give null. Any index other than 52 is cut out of the sprite sheet on
	 * first use and cached. Index 7 reads the tile at x = (7/5)*12 = 12 and y = (7%5)*12 = 24.
	 */
	public static int[] getSmileyPixels(int index)
	{
		if(index < 0 || index > 52)  return null;
		if(index != 52 && imageCache.get(new Integer(index)) == null)
		{
			loadSmiley((index/5)*12,(index%5)*12,new Integer(index));
		}
		return (int[])imageCache.get(new Integer(index));
	}

	/**
	 * Decodes the whole sprite image on every cache miss and keeps only the 144 pixels of the
	 * requested tile; an image-loading exception is swallowed.
	 */
	public static void loadSmiley(int sx,int sy,Integer key)
	{
		Image spriteImage=null;
        try
		{
            spriteImage=MultiME.createImage("/j.png","gd");
        }
        catch(Exception ex) {}
		int[] tempPixels=new int[12*12];
		spriteImage.getRGB(tempPixels,0,12,sx,sy,12,12);
		imageCache.put(key,tempPixels);
		spriteImage=null;
	}

	/**
	 * The notify wakes the worker from its 30-second wait, so blinking starts at once instead of
	 * after the timeout.
	 */
	public void beginBusy()
    {
		synchronized(this) {busyCount++; blinkActive=true;try{ this.notify();} catch(Exception ex){} }
	}

	public void endBusy()
    {
    	// No notify is needed here: the worker sees blinkActive false on its next pass after the
    	// 750 ms sleep. Extra ends drive the count below zero and still leave blinking off.
    	synchronized(this)
        {
	    	busyCount--;
    		if(busyCount<=0) blinkActive=false;
        }
	}

	/**
	 * Bytes received for a page go to the current viewer and are dropped when no page session is
	 * open.
	 */
	public void feedData(byte[] b,int i,int j) { if(imageLoader!=null) imageLoader.appendData(b,i,j); }

	public void setMenuState(int i) { menuState=i; }
	public int getMenuState() { return menuState; }

	/**
	 * The viewer is created before the page is requested, so data arriving through feedData has a
	 * target. Resetting loadStage to 0 restarts paint's loading status sequence.
	 */
	public void startSession(String url,String params,int board)
    {
		loadStage=0;
    	imageLoader=new PageViewer(this,network);
    	PageViewer.baseUrl=DeviceSupport.getBaseUrl(url);
    	screenId=board;
    	menuState=0;
        network.requestPage((short)998,url,params);
        imageLoader.load();
    	repaint();
	}

	/**
	 * Maps imType 85, 86 and 87 to the display name used in progress messages; any other value
	 * gives null, which string concatenation renders as "null".
	 */
	public String getProtocolName()
	{
		if(imType == 85) return "MSN";
		if(imType == 86) return "Yahoo!";
		if(imType == 87) return "AIM";
		return null;
	}

    /**
     * Runs once on the worker thread. The contact list and chat manager are built before the
     * NetworkClient, which receives both. It ends by choosing the first screen.
     */
    private void buildMenus()
    {
        contactStore=new ContactList2(this);
        contactPanel=new ChatManager(this,contactStore);

        // Write, Close, Back, Exit and No are BACK-typed and the others OK-typed, all with
        // priority 1. They are created once and compared by identity in commandAction.
        sendCmd=new Command("Send", Command.OK, 1);
        menuCmd=new Command("Menu", Command.OK, 1);
        selectCmd=new Command("Select", Command.OK, 1);
        editCmd=new Command("Edit", Command.OK, 1);
        continueCmd=new Command("Continue", Command.OK, 1);
        finishCmd=new Command("Finish", Command.OK, 1);
        unblockCmd=new Command("Unblock", Command.OK, 1);
        blankCmd=new Command(" ", Command.OK, 1);
        captureCmd=new Command("Capture", Command.OK, 1);

        writeCmd=new Command("Write", Command.BACK, 1);
        closeCmd=new Command("Close", Command.BACK, 1);
        backCmd=new Command("Back", Command.BACK, 1);
        exitCmd=new Command("Exit", Command.BACK, 1);
        okCmd=new Command("Ok", Command.OK, 1);
        noCmd=new Command("No", Command.BACK, 1);

        setCommandListener(this);

        // Item positions matter: item 0 of the contact and group menus is rewritten with setItem
        // before the menu opens. The PopupMenu ids 1, 2, 10 and 39 equal the menuState values that
        // getActiveMenu maps to these menus.
        contactMenu=new PopupMenu(this,1,"Menu",0);
        contactMenu.addItem(-1, "Chat", (byte)1, null, -1);
        contactMenu.addItem(-1, null, (byte)1, null, -1);
		contactMenu.addItem(-1, "Make Call", (byte)1, null, -1);
		contactMenu.addItem(-1, "Send SMS", (byte)1, null, -1);
		contactMenu.addItem(-1, "Invite Friend", (byte)1, null, -1);
		contactMenu.addItem(-1, "My Scrapbook", (byte)1, null, -1);
		contactMenu.addItem(-1, "Set Presence", (byte)1, null, -1);
		contactMenu.addItem(-1, null, (byte)1, null, -1);
        contactMenu.addItem(-1, "View Profile", (byte)1, null, -1);
        contactMenu.addItem(-1, "View Details", (byte)1, null, -1);
		contactMenu.addItem(-1, "mig33 Community", (byte)1, null, -1);
		contactMenu.addItem(-1, "Add Contact", (byte)1, null, -1);
        contactMenu.addItem(-1, "Add Group", (byte)1, null, -1);
        contactMenu.addItem(-1, "Delete Contact", (byte)1, null, -1);
        contactMenu.addItem(-1, "Move to Group", (byte)1, null, -1);
        contactMenu.addItem(-1, null, (byte)1, null, -1);
        contactMenu.addItem(-1, "My Profile", (byte)1, null, -1);
        contactMenu.addItem(-1, "My Account", (byte)1, null, -1);
		contactMenu.addItem(-1, "Other IM", (byte)1, null, -1);
		contactMenu.addItem(-1, "Settings", (byte)1, null, -1);
        contactMenu.addItem(-1, "Exit", (byte)1, null, -1);

        groupMenu=new PopupMenu(this,2,"Menu",0);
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

        roomMenu=new PopupMenu(this,10,"Menu",0);
        roomMenu.addItem(-1, "Open Chat Rooms", (byte)1, null, -1);
        roomMenu.addItem(-1, null, (byte)1, null, -1);
		roomMenu.addItem(-1, "Make Call", (byte)1, null, -1);
		roomMenu.addItem(-1, "Send SMS", (byte)1, null, -1);
		roomMenu.addItem(-1, "Invite Friend", (byte)1, null, -1);
		roomMenu.addItem(-1, "My Scrapbook", (byte)1, null, -1);
		roomMenu.addItem(-1, "Set Presence", (byte)1, null, -1);
		roomMenu.addItem(-1, null, (byte)1, null, -1);
		roomMenu.addItem(-1, "mig33 Community", (byte)1, null, -1);
		roomMenu.addItem(-1, "Add Contact", (byte)1, null, -1);
        roomMenu.addItem(-1, "Add Group", (byte)1, null, -1);
        roomMenu.addItem(-1, null, (byte)1, null, -1);
        roomMenu.addItem(-1, "My Profile", (byte)1, null, -1);
        roomMenu.addItem(-1, "My Account", (byte)1, null, -1);
		roomMenu.addItem(-1, "Other IM", (byte)1, null, -1);
		roomMenu.addItem(-1, "Settings", (byte)1, null, -1);
        roomMenu.addItem(-1, "Exit", (byte)1, null, -1);

        mailMenu=new PopupMenu(this,39,"Menu",0);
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

        // Index 0 (Save Password), 1 (Sound) and 3 (Current Conn.) are later rewritten by
        // position. State 2 is used both for the read-only connection entry and for the camera
        // entries when the device has no camera.
        settingsMenu=new PopupMenu(this,3,"Settings",0);
		settingsMenu.addItem(-1, "Save Password", (byte)1, (readSetting(1)== 1? "ON" : "OFF"), -1);
		settingsMenu.addItem(-1, "Sound", (byte)1, (readSetting(2)== 1? "ON" : "OFF"), -1);
		settingsMenu.addItem(-1, "Blocked Users", (byte)1, null, -1);
		settingsMenu.addItem(-1, "Current Conn.", (byte)2, "HTTP", -1);
		settingsMenu.addItem(-1, "Camera Settings", (DeviceSupport.supportsCamera()? (byte)1: (byte)2), null, -1);
		settingsMenu.addItem(-1, "Camera Retest", (DeviceSupport.supportsCamera()? (byte)1: (byte)2), null, -1);
		settingsMenu.addItem(-1, "About mig33", (byte)1, null, -1);

		cameraForm.addCommand(captureCmd);
		cameraForm.addCommand(closeCmd);
		cameraForm.setCommandListener(this);

		// With stored credentials the login form (screen 15) opens, with the password filled
		// unless setting 1 is 0; otherwise the start screen 49 is shown in secondaryForm.
		network=new NetworkClient(this,client,contactStore,contactPanel);
	    network.start();
	    if(NetworkClient.loadCredentials())
        {
	    	currentForm=new FormScreen("mig33",15,null);
	    	currentForm.setCredentials(NetworkClient.credentials[0], (readSetting(1)==0? null: NetworkClient.credentials[1]));
			screenId=15;
		}
        else
        {
            secondaryForm=new FormScreen("mig33",49,null);
            screenId=49;
		}
	}

    public void paint(Graphics g)
    {
		// Until the worker has built the menus, only the splash pixels from key 52 and a caption
		// are drawn, offset from the screen centre by half the image width (59).
		if(loading)
        {
			g.drawRGB(getSmileyPixels(52),0,118,screenWidth/2-59,screenHeight/2-34,118,62,true);
			g.drawString("Loading...",screenWidth/2,screenHeight/2,Graphics.TOP|Graphics.HCENTER);
			// Wakes the worker waiting in run so it can build the menus now that something is on
			// screen.
			synchronized(this) {try{ this.notify();} catch(Exception ex){} }
    	}
        else
        {
			// A pending contact request takes over the list or chat screen: the first queued
			// request is shown on screen 8, and any popup is closed so the form's buttons get the
			// keys.
			if(!pendingRequests.isEmpty() && (screenId==10 || screenId==6))
			{
				synchronized(pendingRequests)
				{
                    String[] parts=(String[])pendingRequests.firstElement();
					secondaryForm=new FormScreen("Contact Request",8,parts[0]);
					screenId=8;
					setMenuState(0);
				}
			}
			else if(pendingAlert!=null && display.getCurrent()!=inputBox)
			{
				// A page alert opens the page and returns early, so nothing else is drawn in this
				// frame; the repaint from startSession draws the page.
				if(pendingAlertMode!=1) { startSession(pendingAlert,null,48);pendingAlert=null;return; }
				showInfo(pendingAlert,43,"Info",0,screenId,20);
				pendingAlert=null;
			}

			// Screens other than the list (10) and the chat (6) fall into pages (44, 46, 48), the
			// camera (45), the file browser (47) and forms.
			if(screenId!=10 && screenId!=6)
			{
				if(screenId!=44 && screenId!=48 && screenId!=46)
				{
					if(screenId==45)
					{
						if(cameraCapture.state>=1)
							cameraCapture.draw(g);
					}
					else if(screenId==47)
						fileLoader.draw(g);
					else
					{
						// A form is rebuilt only when currentForm is missing or belongs to another
						// screen, so typed values survive repaints. The login form also reloads
						// the stored credentials, filling the password only when setting 1 is 1.
						if(currentForm==null || currentForm.formId!=screenId)
						{
							switch (screenId)
							{
								case 3:  currentForm=new FormScreen("Add Contact",screenId,null); break;
								case 4:  currentForm=new FormScreen("Add mig33 contact",screenId,null); break;
								case 9:  currentForm=new FormScreen("Contact Details",screenId,null); break;
								case 11: currentForm=new FormScreen("Create Room",screenId,null); break;
								case 13: currentForm=new FormScreen("Connection Type",screenId,null); break;
								case 14: currentForm=new FormScreen("Forgot Details",screenId,null); break;
								case 15:
									currentForm=new FormScreen("Login",screenId,null);
									NetworkClient.loadCredentials();
									currentForm.setCredentials(NetworkClient.credentials[0], (readSetting(1)==1? NetworkClient.credentials[1]: null));
									break;
								case 17: currentForm=new FormScreen("Make Call",screenId,null); break;
								case 22: currentForm=new FormScreen((imType==85? "MSN Setup": imType==86? "Yahoo! Setup": "AIM Setup"),screenId,getProtocolName()); break;
								case 23: currentForm=new FormScreen("Invite Friend",screenId,null); break;
								case 30: currentForm=new FormScreen("Registration",screenId,null); break;
								case 34: currentForm=new FormScreen("Search Room",screenId,null); break;
								case 40: currentForm=new FormScreen("Resend Code",screenId,null); break;
								case 41: currentForm=new FormScreen("Activate Account",screenId,null); break;
								case 42: currentForm=new FormScreen((connectionTypeSet? "Connection Type":"mig33"),screenId,null); break;
								case 43: currentForm=new FormScreen("Welcome to mig33",screenId,null); break;
								default: break;
							}
						}

						// Screens 1, 8 and 49 are built into secondaryForm, which leaves
						// currentForm and its typed values untouched while they are shown.
						if(secondaryForm==null || secondaryForm.formId!=screenId)
						{
							if(screenId==8)
								secondaryForm=new FormScreen("Contact Request",screenId," ");
							else if(screenId==1)
								secondaryForm=new FormScreen("About mig33",screenId,null);
							else if(screenId==49)
								secondaryForm=new FormScreen("mig33",screenId,null);
						}

						// Screens 12, 18, 35 and 36 also draw secondaryForm although paint does
						// not build them, so secondaryForm must already hold their form when
						// screenId is set to one of them.
						switch(screenId)
						{
							case 1:
							case 8:
							case 12:
							case 18:
							case 35:
							case 36:
							case 49:
								secondaryForm.draw(g);
								break;
							default:
								currentForm.draw(g);
								break;
						}
					}
				}
				else
				{
					// With no data yet the status is Loading.... Stage 1 with pageData present
					// lays the page out and moves to 2 if it has images, or to 3 if not. Stage 2
					// refreshes the count, and stage 3 calls finishLoading on every later paint. A
					// layout exception also ends in stage 3, with an error status.
					if(loadStage==0)
						PageViewer.statusText="Loading...";
					else if(loadStage==1 && PageViewer.pageData!=null)
					{
						try
						{
							imageLoader.layout(g);
							if(totalImages>0)
							{
								PageViewer.statusText="Loading Images "+loadedImages+"/"+totalImages;
								loadStage=2;
							}
							else
								loadStage=3;
						}
						catch(Exception ex)
						{
							loadStage=3;
							PageViewer.statusText="Error loading";
						}
					}
					else if(loadStage==2)
					{
						if(loadedImages>totalImages)
						{
							PageViewer.statusText="Loading Complete";
							loadStage=3;
						}
						else
							PageViewer.statusText="Loading Images "+loadedImages+"/"+totalImages;
					}

					if(loadStage==3)
						imageLoader.finishLoading();

					// canContinue keeps the value draw returned, so the page menu built by the
					// Menu command can decide whether to offer Continue.
					canContinue=imageLoader.draw(g);
				}
			}
			else
            {
				// Draws the header strip first, then a light-blue frame over the panel area and a
				// white inner rectangle inset by 2 pixels, and clips to that rectangle so the list
				// or chat drawing cannot spill over the frame.
				contactPanel.draw(g);

				g.setColor(142,179,231);
				g.fillRect(0,panelTop,screenWidth,screenHeight-panelTop);

				g.setColor(255,255,255);
				g.fillRect(2,panelTop+2,screenWidth-4,panelHeight-4);

				g.setClip(2,panelTop+2,screenWidth-4,panelHeight-4);

				// A current index of -1 means no chat tab is selected, so the contact list is
				// drawn instead of a conversation.
				if(contactPanel.getCurrentIndex()==-1)
					contactStore.draw(g);
				else
					contactPanel.getChat(contactPanel.getCurrentIndex()).draw(g);

                // a pending received file is offered in a prompt
                if(!receivedFiles.isEmpty())
                {
                    // The prompt menu is rebuilt on every paint while the queue is non-empty and
                    // shows field 4 of the head packet; its OK and No commands are the ones
                    // installed by case 37 below.
                    synchronized(receivedFiles)
                    {
                        PacketData messageObj=peekReceivedFile();

				        activeMenu=new PopupMenu(this,37,"File Received",0);
				        activeMenu.setText(messageObj.getString((short)4));
				        setMenuState(37);
                    }
                }

				// Bevel edges: dark blue along the top and left, lighter blue along the right and
				// bottom.
				g.setColor(51,85,153);
				g.drawLine(2,panelTop+panelHeight-2,2,panelTop+2);
				g.drawLine(2,panelTop+2,screenWidth-2,panelTop+2);

				g.setColor(136,170,221);
				g.drawLine(screenWidth-2,panelTop+2,screenWidth-2,panelTop+panelHeight-2);
				g.drawLine(screenWidth-2,panelTop+panelHeight-2,2,panelTop+panelHeight-2);
			}

            // The popup for the current menuState is drawn last, centred in the panel area below
            // the header.
            PopupMenu currentMenu=getActiveMenu();

    	    if(currentMenu!=null)
            {
	    		g.setColor(160,160,160);
				// A grey rectangle offset 3 pixels right and down acts as the shadow; the clip is
				// then narrowed to the menu rectangle before the menu draws.
				g.fillRect((screenWidth-currentMenu.width)/2+3,(panelHeight-currentMenu.height)/2+panelTop+3,currentMenu.width,currentMenu.height);

	    		g.setClip((screenWidth-currentMenu.width)/2,(panelHeight-currentMenu.height)/2+panelTop,currentMenu.width,currentMenu.height);

                currentMenu.draw(g);
    		}

			// All commands are removed and the set for the current state is added back on every
			// paint, so the commands follow menuState and screenId without separate bookkeeping;
			// in MIDP, removing an absent command is ignored.
			removeCommand(selectCmd);
			removeCommand(menuCmd);
			removeCommand(writeCmd);
			removeCommand(closeCmd);
			removeCommand(finishCmd);
			removeCommand(editCmd);
			removeCommand(continueCmd);
			removeCommand(exitCmd);
			removeCommand(backCmd);
			removeCommand(unblockCmd);
			removeCommand(blankCmd);
			removeCommand(captureCmd);
			removeCommand(okCmd);
			removeCommand(noCmd);

			// With a popup open, its state picks the positive key and Back is added after it.
			// State 20 shows only Continue, states 21, 23 and 40 show a blank key beside Back, and
			// state 37 shows OK and No; these return before the common Back is added.
			if(menuState>0)
			{
				switch(menuState)
				{
					case 8:
						addCommand(finishCmd);
						currentCmd=finishCmd;
						break;
					case 20:
						addCommand(continueCmd);
						currentCmd=continueCmd;
						return;
					case 21:
					case 23:
					case 40:
						addCommand(blankCmd);
						addCommand(backCmd);
						currentCmd=backCmd;
						return;
					case 22:
						addCommand(continueCmd);
						currentCmd=continueCmd;
						break;
					case 34:
						addCommand(unblockCmd);
						currentCmd=unblockCmd;
						break;
					// No currentCmd is set for the file prompt, so FIRE repeats whatever command
					// was current before.
					case 37:
						addCommand(okCmd);
						addCommand(noCmd);
						return;
					default:
						addCommand(selectCmd);
						currentCmd=selectCmd;
						break;
				}
				addCommand(backCmd);
			}
			else
			{
				// Without a popup, the screen id picks the commands.
				switch(screenId)
				{
					case 1:
					case 12:
					case 18:
					case 35:
					case 36:
			    		addCommand(blankCmd);
			    		addCommand(closeCmd);
			    		currentCmd=closeCmd;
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
			    		// Field type 5 is a button, so focusing one offers Continue, which acts on
			    		// the form; any other field offers Edit.
			    		if(currentForm.getFieldType(currentForm.getFocusIndex())==5)
						{
							addCommand(continueCmd);
							currentCmd=continueCmd;
						}
						else
						{
							addCommand(editCmd);
							currentCmd=editCmd;
			    		}

			    		// The login (15), activation (41) and connection (42) screens get no
			    		// common Back. Login gets Exit, and screen 42 gets Exit or Back depending
			    		// on the title that connectionTypeSet chose.
			    		if(screenId!=41 && screenId!=15 && screenId!=42) addCommand(backCmd);

						if(screenId==15 || (screenId==42 && currentForm.title.equals("mig33")))
							addCommand(exitCmd);
						else if(screenId==42 && currentForm.title.equals("Connection Type"))
							addCommand(backCmd);
			    		break;
					case 6:
						addCommand(menuCmd);
						addCommand(writeCmd);
						currentCmd=writeCmd;
						break;
					case 8:
						if(secondaryForm.getFieldType(secondaryForm.getFocusIndex())==5)
						{
							addCommand(continueCmd);
							currentCmd=continueCmd;
						}
						else
						{
							addCommand(editCmd);
							currentCmd=editCmd;
			    		}
			    		break;
					case 10:
						addCommand(menuCmd);
						currentCmd=menuCmd;
						break;
					case 44:
					case 46:
					case 48:
						// On a page with input locked, Select and Back confirm or leave the field;
						// otherwise Menu opens the page menu and Close ends the session.
						if(inputLocked)
						{
							addCommand(selectCmd);
							currentCmd=selectCmd;
							addCommand(backCmd);
						}
						else
						{
							addCommand(menuCmd);
							currentCmd=menuCmd;
							addCommand(closeCmd);
						}
						break;
					case 45:
						// The camera screen offers Continue only while the capture object is in
						// state 2.
						if(cameraCapture.state==2)
						{
							addCommand(continueCmd);
							currentCmd=continueCmd;
						}
						addCommand(closeCmd);
						break;
					case 47:
						// In browse state 0 the file browser offers Continue, which opens the
						// selected entry, and Close. In other states Continue appears only once
						// imageData is loaded, and currentCmd otherwise falls back to Back.
						if(fileLoader.state==0)
						{
							addCommand(continueCmd);
							addCommand(closeCmd);
							currentCmd=continueCmd;
							break;
						}
		    		    if(fileLoader.imageData != null)
                        {
                        	addCommand(continueCmd);
                        	currentCmd=continueCmd;
		    		    }
                        else
                        {
							addCommand(blankCmd);
							currentCmd=backCmd;
						}
						addCommand(backCmd);
			    		break;
					// The start screen offers Continue, which opens the connection form 42, and
					// Exit, which leaves the application.
					case 49:
						currentCmd=continueCmd;
						addCommand(continueCmd);
						addCommand(exitCmd);
						break;
					default:
						break;
				}
			}
		}
    }

    /**
     * Each setting id has its own record store holding one record of decimal text, read with
     * Integer.parseInt. If anything fails the result is 1, including for an id with no store name
     * here, because the null store throws inside the try.
     */
    public static int readSetting(int setting)
    {
        int deviceSetting=1;
        RecordStore settingStore=null;
        try
	    {
	    	switch(setting)
	    	{
				case 1: settingStore=MultiME.openRecordStore("Save Password", true, "gd"); break;
				case 2: settingStore=MultiME.openRecordStore("Sound", true, "gd"); break;
				case 4: settingStore=MultiME.openRecordStore("MSN", true, "gd"); break;
				case 5: settingStore=MultiME.openRecordStore("Yahoo!", true, "gd"); break;
				case 6: settingStore=MultiME.openRecordStore("Show offline contacts", true, "gd"); break;
				case 7: settingStore=MultiME.openRecordStore("AIM", true, "gd"); break;
				case 8: settingStore=MultiME.openRecordStore("Camera Settings", true, "gd"); break;
				case 9: settingStore=MultiME.openRecordStore("Camera Calibration", true, "gd"); break;
				case 10: settingStore=MultiME.openRecordStore("TCP", true, "gd"); break;
				default: break;
			}

            byte[] recordData=null;
            // The first read of an empty store writes and returns a default: the protocol's
            // logged-in flag for ids 4, 5 and 7, 0 for 6, 8 and 9, and 1 for 1 and 2. Id 10
            // returns -1 and leaves the store empty.
            if (settingStore.getNumRecords()==0)
            {
            	if(setting==4) deviceSetting=msnLoggedIn? 1 : 0;
            	else if(setting==5) deviceSetting=yahooLoggedIn? 1: 0;
            	else if(setting==6) deviceSetting=0;
            	else if(setting==7) deviceSetting=aimLoggedIn? 1: 0;
				else if(setting==8) deviceSetting=0;
				else if(setting==9) deviceSetting=0;
				else if(setting==10) return -1;

                recordData=(deviceSetting+"").getBytes();
                settingStore.addRecord(recordData,0,recordData.length);
				return deviceSetting;
			}
            // Only record 1 is read; a record that is not a number makes parseInt throw, and the
            // catch returns 1.
            return Integer.parseInt(new String(settingStore.getRecord(1)));
        }
        catch (Exception rse) { return deviceSetting; }
        finally { closeStore(settingStore); }
    }

    /**
     * Overwrites record 1 with the decimal text of settingValue. For every id except 10 the record
     * must already exist, which readSetting ensures by creating it on the first read; otherwise
     * setRecord throws and the write is silently dropped.
     */
    public static void writeSetting(int setting,int settingValue)
    {
        RecordStore settingStore=null;
        try
	    {
	    	switch(setting)
	    	{
				case 1: settingStore=MultiME.openRecordStore("Save Password", true, "gd"); break;
				case 2: settingStore=MultiME.openRecordStore("Sound", true, "gd"); break;
				case 4: settingStore=MultiME.openRecordStore("MSN", true, "gd"); break;
				case 5: settingStore=MultiME.openRecordStore("Yahoo!", true, "gd"); break;
				case 6: settingStore=MultiME.openRecordStore("Show offline contacts", true, "gd"); break;
				case 7: settingStore=MultiME.openRecordStore("AIM", true, "gd"); break;
				case 8: settingStore=MultiME.openRecordStore("Camera Settings", true, "gd"); break;
				case 9: settingStore=MultiME.openRecordStore("Camera Calibration", true, "gd"); break;
				case 10: settingStore=MultiME.openRecordStore("TCP", true, "gd"); break;
				default: break;
			}

            byte[] recordData=(settingValue+"").getBytes();

            // Id 10 is the one store that readSetting leaves empty, so its first write has to add
            // the record.
            if(setting==10 && settingStore.getNumRecords()==0)
            	settingStore.addRecord(recordData,0,recordData.length);
            else
            	settingStore.setRecord(1,recordData,0,recordData.length);
        }
        catch(Exception rse) {}
        finally { closeStore(settingStore); }
    }

	/**
	 * Records whether a snapshot at one size worked, as 1 or 0, in a store named after that size's
	 * query string. The names match the encodings captureSnapshot sends; for example, id 6 is
	 * 320x240.
	 */
	public static void writeCameraSize(int setting,int settingValue)
    {
        RecordStore settingStore=null;
        try
	    {
	    	switch(setting)
	    	{
				case 1: settingStore=MultiME.openRecordStore("&width=120&height=160", true, "gd"); break;
				case 2: settingStore=MultiME.openRecordStore("&width=240&height=320", true, "gd"); break;
				case 3: settingStore=MultiME.openRecordStore("&width=288&height=352", true, "gd"); break;
				case 4: settingStore=MultiME.openRecordStore("&width=480&height=640", true, "gd"); break;
				case 5: settingStore=MultiME.openRecordStore("&width=160&height=120", true, "gd"); break;
				case 6: settingStore=MultiME.openRecordStore("&width=320&height=240", true, "gd"); break;
				case 7: settingStore=MultiME.openRecordStore("&width=352&height=288", true, "gd"); break;
				case 8: settingStore=MultiME.openRecordStore("&width=640&height=480", true, "gd"); break;
				default: break;
			}

            byte[] recordData=(settingValue+"").getBytes();
            if (settingStore.getNumRecords()==0)
            	settingStore.addRecord(recordData,0,recordData.length);
            else
            	settingStore.setRecord(1,recordData,0,recordData.length);
        }
        catch(Exception rse) {}
        finally { closeStore(settingStore); }
    }

    /**
     * Returns the stored result for a size id, or 0 when none is stored, creating the 0 record on
     * the first read. Any failure also gives 0, which showCameraSettings treats as unavailable.
     */
    public static int readCameraSize(int setting)
    {
        int mig33Return=0;
        RecordStore settingStore=null;
        try
	    {
	    	switch(setting)
	    	{
				case 1: settingStore=MultiME.openRecordStore("&width=120&height=160", true, "gd"); break;
				case 2: settingStore=MultiME.openRecordStore("&width=240&height=320", true, "gd"); break;
				case 3: settingStore=MultiME.openRecordStore("&width=288&height=352", true, "gd"); break;
				case 4: settingStore=MultiME.openRecordStore("&width=480&height=640", true, "gd"); break;
				case 5: settingStore=MultiME.openRecordStore("&width=160&height=120", true, "gd"); break;
				case 6: settingStore=MultiME.openRecordStore("&width=320&height=240", true, "gd"); break;
				case 7: settingStore=MultiME.openRecordStore("&width=352&height=288", true, "gd"); break;
				case 8: settingStore=MultiME.openRecordStore("&width=640&height=480", true, "gd"); break;
				default: break;
			}

            byte[] recordData=null;

            if (settingStore.getNumRecords()==0)
            {
           	    recordData=(mig33Return+"").getBytes();
                settingStore.addRecord(recordData,0,recordData.length);
			}
            else
                mig33Return=Integer.parseInt(new String(settingStore.getRecord(1)));
        }
        catch (Exception rse) {}
        finally { closeStore(settingStore); }
        return mig33Return;
    }

    /**
     * Tries one JPEG snapshot at the size given by sizeID (1 to 8) and records the outcome with
     * writeCameraSize. It returns false only when the player or its video control cannot be set
     * up, and true even if the snapshot itself failed.
     */
    public boolean captureSnapshot(int sizeID)
    {
        Player p=null;
        String coder=null;

        try
	    {
			// Three listed phone model strings use the image capture locator; every other model
			// uses video capture.
			if(phoneModel.indexOf("Nokia5300") == -1 && phoneModel.indexOf("Nokia6233") == -1 && phoneModel.indexOf("Nokia6085") == -1)
				p=Manager.createPlayer("capture://video");
			else
				p=Manager.createPlayer("capture://image");

	        p.realize();

	        VideoControl vc=(VideoControl)p.getControl("VideoControl");

			// Mode 0 is VideoControl.USE_GUI_PRIMITIVE; the returned display object is not kept,
			// since only getSnapshot is needed.
			vc.initDisplayMode(0,null);

			if(cameraSizeMode==1)
				vc.setDisplaySize(120,160);

	        p.start();

	    	switch(sizeID)
	    	{
	    	    case 1: coder="&width=120&height=160"; break;
				case 2: coder="&width=240&height=320"; break;
				case 3: coder="&width=288&height=352"; break;
				case 4: coder="&width=480&height=640"; break;
		    	case 5: coder="&width=160&height=120"; break;
		      	case 6: coder="&width=320&height=240"; break;
				case 7: coder="&width=352&height=288"; break;
				case 8: coder="&width=640&height=480"; break;
				default: break;
			}

			// A failed snapshot is caught here rather than by the outer handler, so the size is
			// marked 0 and the method still returns true. An unknown sizeID leaves coder null and
			// records nothing.
			try
			{
				if(coder!=null)
				{
					vc.getSnapshot("encoding=jpeg"+coder);
					writeCameraSize(sizeID,1);
				}
			}
			catch(Exception ex2)
			{
				writeCameraSize(sizeID,0);
			}
        }
        catch(Exception ex) { return false; }
        finally
        {
            // The player is always closed, and a failing stop does not prevent the close.
            if(p!=null)
            {
                try { p.stop(); } catch(Exception ex2) {}
                p.close();
            }

            p=null;
        }

        return true;
    }

    /**
     * Id 1 reads the stored server and id 2 the port, as raw record text; the result is null when
     * nothing is stored or on any failure, including an unknown id.
     */
    public static String readServerSetting(int i)
    {
        RecordStore settingStore=null;
        try
	    {
	    	switch(i)
	    	{
				case 1: settingStore=MultiME.openRecordStore("Server", true,"gd"); break;
				case 2: settingStore=MultiME.openRecordStore("Port", true, "gd"); break;
				default: break;
			}
            if (settingStore.getNumRecords()==0)
            	return null;
            return new String(settingStore.getRecord(1));
        }
        catch (Exception rse) {  return null; }
        finally { closeStore(settingStore); }
    }

    /**
     * Stores s as record 1 of the Server or Port store, adding the record when the store is empty;
     * a null s or an unknown id throws inside the try and nothing is written.
     */
    public static void writeServerSetting(int i,String s)
    {
        RecordStore settingStore=null;
        try
	    {
	    	switch(i)
	    	{
				case 1: settingStore=MultiME.openRecordStore("Server", true, "gd"); break;
				case 2: settingStore=MultiME.openRecordStore("Port", true, "gd"); break;
				default: break;
			}
            byte[] recordData=s.getBytes();
            if (settingStore.getNumRecords()==0)
            	settingStore.addRecord(recordData,0,recordData.length);
            else
            	settingStore.setRecord(1,recordData,0,recordData.length);
        }
        catch (Exception rse) { }
        finally { closeStore(settingStore); }
    }

    /**
     * Null-tolerant close used by every finally block here; errors from closing are ignored.
     */
    public static void closeStore(RecordStore rsName)
    {
        try { if(rsName!=null) rsName.closeRecordStore(); }
        catch (Exception rse) { }
    }

    // keeps the last five joined room names
    public void rememberRecent(String item)
    {
        RecordStore srchStore=null;
        RecordEnumeration records=null;

    	try
    	{
    		srchStore=MultiME.openRecordStore("frms", true, "gd");
    		records=srchStore.enumerateRecords(null, null, false);

    		// A name that is already stored ends the method without changes; the loop runs once
    		// per record, so it reads exactly as many records as the store holds.
    		for(int i=1;i<=srchStore.getNumRecords();i++)
    			if(item.compareTo(new String(records.nextRecord()))==0)
    				return;

    	    // When five or more names are stored, the first record id in enumeration order is
    	    // deleted before the new name is added.
    	    records.reset();
			if(srchStore.getNumRecords()>=5)
				srchStore.deleteRecord(records.nextRecordId());

    	    srchStore.addRecord(item.getBytes(),0,item.getBytes().length);
    	}
    	catch (Exception rse) {}
    	finally { closeStore(srchStore); if(records!=null) records.destroy(); }
    }

	/**
	 * Joins all stored room names, each prefixed by a semicolon; for example, records lobby and
	 * music give ";lobby;music". The store is opened without creating it, so before any room has
	 * been remembered the open throws and the result is empty.
	 */
	private String loadRecent()
    {
    	String retStr="";
        RecordStore srchStore=null;
        RecordEnumeration records=null;

    	try
    	{
    		srchStore=MultiME.openRecordStore("frms", false, "gd");
    		records=srchStore.enumerateRecords(null, null, false);

    		while(records.hasNextElement())
    		{
    			retStr+=";"+new String(records.nextRecord());
    		}
    		return retStr;
	    }
    	catch (Exception rse) {}
    	finally { closeStore(srchStore); if(records!=null) records.destroy(); }

    	return retStr;
	}

	/**
	 * Shows a message popup over screen backForm and sets pendingAction to notifyScreen, so
	 * Continue on the popup runs that action. dispMenu 20 goes into infoMenu and any other value
	 * into errorMenu, and backMenu is where Back returns.
	 */
	public void showInfo(String dispMessage,int notifyScreen,String heading,int backMenu,int backForm,int dispMenu)
    {
        pendingAction=notifyScreen;
        screenId=backForm;

        if(dispMenu==20)
        {
        	infoMenu=new PopupMenu(this,dispMenu,heading,backMenu);
	    	infoMenu.setText(dispMessage);
	    }
        else
        {
	       	errorMenu=new PopupMenu(this,dispMenu,heading,backMenu);
		    errorMenu.setText(dispMessage);
	    }

        setMenuState(dispMenu);
    }

    /**
     * Puts up the progress popup (state 23) and brings the canvas back to the front, for example
     * from a text box. backMenu is the state that Back restores after cancelling the request, and
     * that Back path also stops the animation.
     */
    public synchronized void showConnecting(String progID,int backMenu,String displayMessage)
    {
		setMenuState(23);

		connectMenu=new PopupMenu(this,23,progID,backMenu);
		connectMenu.setText(displayMessage);

		display.setCurrent(this);
		connectMenu.startAnimation();
	}

	/**
	 * Builds the protocol menu (state 24) for imType, with the menu open before it as its Back
	 * target. Remove IM is disabled unless that protocol's logged-in flag is set.
	 */
	public synchronized void showIMSetup()
	{
		String imName=null;
		int supported=0;

		if(imType == 85)
		{
			imName="MSN";
			if(msnLoggedIn)
				supported=1;
		}
		else if(imType == 86)
		{
			imName="Yahoo!";
			if(yahooLoggedIn)
				supported=1;
		}
		else if(imType == 87)
		{
			imName="AIM";
			if(aimLoggedIn)
				supported=1;
		}

		activeMenu=new PopupMenu(this,24,imName,getMenuState());
		activeMenu.addItem(-1, "Sign In", (byte)1, null, -1);
		activeMenu.addItem(-1, "Sign Out", (byte)1, null, -1);
		activeMenu.addItem(-1, null, (byte)1, null, -1);
		activeMenu.addItem(-1, "Add/Edit IM", (byte)1, null, -1);
		activeMenu.addItem(-1, "Remove IM", (supported!=0? (byte)1: (byte)2), null, -1);
		setMenuState(24);
	}

	/**
	 * Lists the camera sizes: readSetting(8) gives the chosen index 0 to 8, which is marked with
	 * an asterisk, and any size whose test result is 0 is disabled. Each item's tag equals its
	 * index, and choosing an item stores the selected index back into setting 8.
	 */
	public void showCameraSettings()
	{
		int crSelection=readSetting(8);

		activeMenu=new PopupMenu(this,36,"Camera Settings",3);
		activeMenu.addItem(-1, "Camera Default", (byte)1, crSelection==0?"*":null, 0);
		activeMenu.addItem(-1, "120x160", (readCameraSize(1)==0? (byte)2 : (byte)1), crSelection==1?"*":null, 1);
		activeMenu.addItem(-1, "240x320", (readCameraSize(2)==0? (byte)2 : (byte)1), crSelection==2?"*":null, 2);
		activeMenu.addItem(-1, "288x352", (readCameraSize(3)==0? (byte)2 : (byte)1), crSelection==3?"*":null, 3);
		activeMenu.addItem(-1, "480x640", (readCameraSize(4)==0? (byte)2 : (byte)1), crSelection==4?"*":null, 4);
		activeMenu.addItem(-1, "160x120", (readCameraSize(5)==0? (byte)2 : (byte)1), crSelection==5?"*":null, 5);
		activeMenu.addItem(-1, "320x240", (readCameraSize(6)==0? (byte)2 : (byte)1), crSelection==6?"*":null, 6);
		activeMenu.addItem(-1, "352x288", (readCameraSize(7)==0? (byte)2 : (byte)1), crSelection==7?"*":null, 7);
		activeMenu.addItem(-1, "640x480", (readCameraSize(8)==0? (byte)2 : (byte)1), crSelection==8?"*":null, 8);
		setMenuState(36);
	}

	/**
	 * Continues the login sequence from stage descrim and stops at the first stage that needs the
	 * user: 0 the HTTP-fallback notice, 1 account activation, 2 an announcement, 3 IM auto
	 * sign-in. Dismissing a stage resumes the chain; for example, the notice's pendingAction 20
	 * leads to advanceLogin(1) and the announcement's 14 to advanceLogin(3).
	 */
	public synchronized void advanceLogin(int descrim)
	{
		// Shown only when the stored connection preference (setting 10) is TCP while the session
		// is actually using HTTP.
		if(descrim==0 && readSetting(10)==RoshanMidletF.tcpMode && RoshanMidletF.connectionMode == RoshanMidletF.httpMode)
			showInfo("Your current connection is connected through HTTP instead of TCP.",20,"Info",0,screenId,20);
		else if(descrim<=1 && !accountActivated)
		{
			// Opens the activation screen; addToContacts false tells its Remind me later button to
			// continue with advanceLogin(2) rather than return to the list.
			screenId=41;
			addToContacts=false;
			setMenuState(0);
		}
		else if(descrim<=2 && (announcementText!=null || announcementUrl != null))
		{
			// Mode 1 shows the text with pendingAction 14. Otherwise the address opens as a page
			// with pendingAction 14 set, so closing the page resumes login.
			if(announceMode==1)
				showInfo(announcementText, 14, "Announcement", 0, screenId, 20);
			else
			{
				pendingAction=14;
				startSession(announcementUrl, null, 48);
			}
		}
		else if(descrim<=3)
		{
			// For each protocol with auto sign-in on (settings 4, 5 and 7) but not yet logged in,
			// the setup form (screen 22) is shown, one protocol at a time. When none needs setup,
			// connectStage 1 starts connectNext from the first protocol.
			imType=85;
    		connectStage=0;
    		setMenuState(0);

			if(readSetting(4)==1 && !msnLoggedIn)
			{
				screenId=22;
				currentForm=null;
        		imType=85;
			}
			else if(readSetting(5)==1 && !yahooLoggedIn)
			{
				screenId=22;
				currentForm=null;
				imType=86;
			}
			else if(readSetting(7)==1 && !aimLoggedIn)
			{
				screenId=22;
				currentForm=null;
				imType=87;
			}
			else
			{
				connectStage=1;
				screenId=10;
				imType=85;
				connectNext();
			}
		}
	}

	/**
	 * Signs in to the next enabled protocol at or after imType, relying on 85 < 86 < 87: with
	 * imType 86 the first branch is skipped even if its setting is on. The connectStage 1 error
	 * path in the Back handler advances imType and calls this again; when nothing is left, the
	 * list is shown with connectStage 4.
	 */
	public synchronized void connectNext()
	{
		if(readSetting(4)==1 && imType == 85)
        {
			showConnecting("Connect",0,"Connecting to MSN");
			network.sendImCommand((short)206,2,1,showOffline);
        }
		else if(readSetting(5)==1 && imType<= 86)
        {
			showConnecting("Connect",0,"Connecting to Yahoo!");
			network.sendImCommand((short)206,4,1,showOffline);
        }
		else if(readSetting(7)==1 && imType<= 87)
        {
			showConnecting("Connect",0,"Connecting to AIM");
			network.sendImCommand((short)206,3,1,showOffline);
        }
		else
		{
			connectStage=4;
			screenId=10;
			setMenuState(0);
		}
	}

    /**
     * Shortens text to fit pWidth by finding the first prefix whose width reaches pWidth minus the
     * width of "..." and appending the ellipsis. With 5-pixel characters, pWidth 50 and an
     * ellipsis 9 pixels wide, the limit is 41. Prefixes of up to 8 characters (40 pixels) are
     * below it, so i stops at 9 and the result is the first nine characters plus "...".
     */
    public static String fitText(String dispString,int pWidth,Graphics pGraphics)
    {
        String retStr=dispString;

        if(pGraphics.getFont().stringWidth(retStr)>pWidth)
        {
            int i;

            for(i=1;i<retStr.length() && pGraphics.getFont().stringWidth(retStr.substring(0,i))<(pWidth-pGraphics.getFont().stringWidth("..."));i++);

            retStr=retStr.substring(0,i)+"...";
        }

        return retStr;
    }

    public void scrollContacts(int s,int i) { contactPanel.scroll(s,i); }

    // drops a trailing NUL from phone number input
    private void trimInput()
    {
    	if(inputBox.getConstraints()==3 && inputBox.getString().length()>0 && inputBox.getString().charAt(inputBox.getString().length()-1)==0)
			inputBox.setString(inputBox.getString().substring(0,inputBox.getString().length()-1));
	}

	/**
	 * Builds the room list (state 7) from chatRooms. Room entries get tag -1, and the trailing
	 * More Rooms, Search and Create Room entries get tags 1 to 3. Select dispatches on these tags,
	 * and Back uses the last item's tag to tell this first page from other room lists.
	 */
	private void showChatRooms()
	{
		chatRoomPage=1;
		activeMenu=new PopupMenu(this,7,"Chat Rooms",0);

    	for(int i=0;i<chatRooms.size();i++)
    	{
    		PacketData messageObj=(PacketData)chatRooms.elementAt(i);
    		activeMenu.addItem(0, messageObj.getString((short)1), (byte)1, "("+messageObj.getNumber((short)4)+"/"+messageObj.getNumber((short)3)+")", -1);
    	}

    	activeMenu.addItem(-1,null,(byte)1,null,-1);
    	activeMenu.addItem(-1,"More Rooms",(byte)1,null,1);
    	activeMenu.addItem(-1,"Search",(byte)1,null,2);
    	activeMenu.addItem(-1,"Create Room",(byte)1,null,3);

    	screenId=10;

		setMenuState(7);
	}

    /**
     * Fills groupPickerMenu with the visible entries' group names, each tagged with its group id,
     * and returns the item count. Callers open the picker only when the count is above 1;
     * otherwise they use item 0's tag directly.
     */
    private int showGroupPicker(String detailString,int pMenuState)
    {
        groupPickerMenu=new PopupMenu(this,8,detailString,pMenuState);

        Vector verGroups=contactStore.getVisibleEntries();
        for(int i=0;i<verGroups.size();i++)
			groupPickerMenu.addItem(-1, ((ContactItem)verGroups.elementAt(i)).getGroupName(), (byte)1, null, ((ContactItem)verGroups.elementAt(i)).getGroupId());

		return groupPickerMenu.getItemCount();
    }

    /**
     * Builds the chat menu (state 29) for the current chat. Room chats (type 3) get user actions
     * and Leave Room, and group chats (type 2) get invitation and photo actions. One-to-one chats
     * get Add to Contact List only for unknown contacts (id -1), and Invite and Block only when a
     * username exists.
     */
    private void showContactMenu()
    {
		ChatEntry tempContact=contactPanel.getChat(contactPanel.getCurrentIndex());
		setMenuState(29);
		activeMenu=new PopupMenu(this,29,"Menu",0);
		activeMenu.addItem(-1, "View User's Profile", (byte)1, null, -1);
		if(tempContact.getType()==3)
		{
			activeMenu.addItem(-1, "Private Chat", (byte)1, null, -1);
			activeMenu.addItem(-1, "Kick User", (byte)1, null, -1);
			activeMenu.addItem(-1, "Leave Room", (byte)1, null, -1);
		}
		else if(tempContact.getType()==2)
		{
			activeMenu.addItem(-1, "Add to Contact List", (byte)1, null, -1);
			activeMenu.addItem(-1, "Invite User", (byte)1, null, -1);
			activeMenu.addItem(-1, "Send Photo", (byte)1, null, -1);
			activeMenu.addItem(-1, "Close Chat", (byte)1, null, -1);
		}
		else
		{
			if(tempContact.getContactId()==-1)
				activeMenu.addItem(-1, "Add to Contact List", (byte)1, null, -1);
			if(tempContact.getUsername()!=null)
			{
				activeMenu.addItem(-1, "Invite User", (byte)1, null, -1);
				activeMenu.addItem(-1, "Block User", (byte)1, null, -1);
			}
			activeMenu.addItem(-1, "Send Photo", (byte)1, null, -1);
			activeMenu.addItem(-1, "Close Chat", (byte)1, null, -1);
		}
		tempContact=null;
		display.setCurrent(this);
    }

	/**
	 * Reopens the menu that matches the list item under the cursor: type 0 the group menu, 1 the
	 * contact menu, 3 the room menu; other types leave menuState unchanged.
	 */
	private void returnToList()
	{
		switch(contactStore.getItem(contactStore.getCursor()).getType())
		{
			case 0: setMenuState(2); break;
			case 1: setMenuState(1); break;
			case 3: setMenuState(10); break;
			default: break;
		}
	}

    /**
     * Handles every command of the canvas, its text boxes and the camera form, comparing commands
     * by identity. Continue and Send are resolved by context: an open popup runs its
     * pendingAction, an open text box hands back its text, and otherwise the focused form button
     * is acted on.
     */
    public void commandAction(Command pCommand, Displayable pDisplayable)
    {
		// MultiME may consume the command first, in which case nothing here runs.
		if(MultiME.previewCommandAction(this,pCommand, pDisplayable))
			return;

    	// The blank command only fills a soft key and does nothing.
    	if(pCommand==blankCmd)
    		return;

    	// Accepting a received file opens its field 5 address as a page on screen 48 and drops it
    	// from the queue; the viewer is created before the request so that arriving data has a
    	// target.
    	if(pCommand==okCmd)
        {
        	loadStage=0;
        	imageLoader=new PageViewer(this,network);
        	screenId=48;
        	menuState=0;
            network.sendRequest((short)998,peekReceivedFile().getString((short)5));
            removeReceivedFile();
            imageLoader.load();
        	repaint();
    	}
        else if(pCommand==noCmd)
        {
        	// Declining drops the head of the queue without opening it.
        	setMenuState(0);
        	removeReceivedFile();
			repaint();
    	}
        else if(pCommand==captureCmd)
    	{
            // The canvas replaces the camera form before start, so paint, which draws the capture
            // once state is at least 1, is on screen.
            cameraCapture.state=1;
            display.setCurrent(this);
            cameraCapture.start();
            repaint();
    	}
        else if(pCommand==closeCmd)
        {
            // Close returns to the screen underneath: About goes back to the list with the
            // settings menu open, 12 to room creation (11), 18 to whichever form currentForm
            // holds, 35 to room search (34), and 36 to registration (30).
            switch(screenId)
            {
                case 1:  screenId=10; setMenuState(3); break;
                case 12: screenId=11; break;
                case 18: screenId=currentForm.formId; break;
                case 35: screenId=34; break;
                case 36: screenId=30; break;
                case 44:
                case 46:
                case 48:
                	// Closing a page cancels its request and finishes the viewer. An announcement
                	// page (pendingAction 14) resumes login at stage 3; otherwise the list or the
                	// chat is shown, depending on whether a chat tab is open.
                	network.cancel();
                	imageLoader.finishLoading();
					if(pendingAction==14)
					{
						pendingAction=0;
						advanceLogin(3);
					}
					else if(contactPanel.getCurrentIndex() == -1)
						screenId=10;
					else
						screenId=6;
					imageLoader=null;
					break;
                // Leaving the camera returns to an open page session if there is one, otherwise to
                // the list or chat. The capture object is closed and dropped, so the next camera
                // use starts fresh.
                case 45:
                	if(imageLoader!=null)
						screenId=48;
					else if(contactPanel.getCurrentIndex() == -1)
						screenId=10;
					else
						screenId=6;
					display.setCurrent(this);
					cameraCapture.close();
					cameraCapture=null;
					break;
                // The file browser uses the same return rule and is simply dropped.
                case 47:
                	if(imageLoader!=null)
                		screenId=48;
                	else if(contactPanel.getCurrentIndex() == -1)
                		screenId=10;
                	else
                		screenId=6;
                	fileLoader=null;
                	break;
                default: break;
            }

            repaint();
        }
    	else if(pCommand==menuCmd)
    	{
    		// On a chat, Menu opens the chat menu. On the list it opens the menu for the type of
    		// the item under the cursor: 3 room, 4 mail, 0 group, 1 contact.
    		if(screenId==6)
    			showContactMenu();
			else if(screenId==10)
			{
				ContactItem tempItem=contactStore.getItem(contactStore.getCursor());

				if(tempItem.getType()==3)
                {
			    	setMenuState(10);
        			roomMenu.resetSelection();
				}
				else if(tempItem.getType()==4)
                {
			    	setMenuState(39);
        			mailMenu.resetSelection();
				}
				else if(tempItem.getType()==0)
                {
					// A group with no members gets a disabled Expand as item 0; otherwise item 0
					// toggles between Expand and Collapse.
					if(tempItem.getMemberCount()==0)
		    	    	groupMenu.setItem(0, -1, "Expand", (byte)2, null, -1);
		    		else
		    	    	groupMenu.setItem(0, -1, (tempItem.isCollapsed()? "Expand" : "Collapse"), (byte)1, null, -1);

			    	setMenuState(2);
        			groupMenu.resetSelection();
		    	}
	    	    else if(tempItem.getType()==1)
        	    {
        	    	// Item 0 becomes Chat when the contact is online and not at presence 99. When
        	    	// a mail address is known and the contact is unavailable but has a username,
        	    	// it becomes Send Mail instead; otherwise Chat is shown disabled.
        	    	boolean available=tempItem.isOnline() && tempItem.getStatus()!=99;

        	    	if(mailUrl!=null)
        	    	{
        	    		if(available)
							contactMenu.setItem(0, -1, "Chat", (byte)1, null, -1);
						else if(tempItem.getUsername()!=null)
		    	    		contactMenu.setItem(0, -1, "Send Mail", (byte)1, null, -1);
		    	    	else contactMenu.setItem(0, -1, "Chat", (byte)2, null, -1);
		    	    }
		    	    else
		    	    	contactMenu.setItem(0, -1, "Chat", (available? (byte)1 : (byte)2), null, -1);
				    setMenuState(1);
        			contactMenu.resetSelection();
		    	}
			}
			else if(screenId==48 || screenId==44 || screenId==46)
            {
				// Page menu (state 38) with Close Window and, when the last draw allowed it,
				// Continue; its Back target is the menu state at the time it opens.
				activeMenu=new PopupMenu(this,38,"Menu",getMenuState());

				if(canContinue)
					activeMenu.addItem(-1, "Continue", (byte)0, null, -1);

				activeMenu.addItem(-1, "Close Window", (byte)0, null, -1);

				setMenuState(38);
			}

			repaint();
    	}
    	else if(pCommand==unblockCmd)
    	{
			// Unblocks the name selected in the blocked-users list; the progress popup returns to
			// that list on Back.
			showConnecting("Blocked Users",getMenuState(),"Unblocking "+activeMenu.getItemText(activeMenu.getSelectedIndex()));
			network.setBlocked(activeMenu.getItemText(activeMenu.getSelectedIndex()),false);
    	}
    	else if(pCommand==backCmd)
    	{
			// Back first steps back through an open popup, then through a text-entry flow, then
			// through forms.
			if(menuState>0)
			{
				switch(menuState)
				{
					case 1:
					case 2:
					case 10:
					case 29:
						setMenuState(0);
						break;
					case 3:
					case 9:
					case 25:
					case 27:
						returnToList();
						break;
					// The first room page ends with Create Room (tag 3), so Back there returns to
					// the room menu; any other room list ends with another tag, and Back goes to
					// the first page instead.
					case 7:
						if(activeMenu.getItemTag(activeMenu.getItemCount()-1)<=3 && activeMenu.getItemTag(activeMenu.getItemCount()-1)!=-1)
						{
							setMenuState(10);
							break;
						}
						showChatRooms();
						break;
					case 8:
						// A picker back menu of -1 is treated as no popup.
						setMenuState(groupPickerMenu.getBackMenu()==-1? 0 : groupPickerMenu.getBackMenu());
						break;
					case 21:
				        // An error whose back menu is -1 ends the session: the contacts are
				        // cleared and the login screen is shown.
				        if(errorMenu.getBackMenu()==-1)
				        {
			    			screenId=15;
			    			contactStore.clear();
			    			setMenuState(0);
			    			break;
			    		}
						setMenuState(errorMenu.getBackMenu());

						if(errorMenu.getBackMenu()==7)
							showChatRooms();
						else if(errorMenu.getBackMenu()==29)
							showContactMenu();

						// During auto sign-in (connectStage 1), an error turns off auto sign-in
						// for the failed protocol and moves on. For example, with imType 85,
						// setting 4 becomes 0, imType becomes 86 and connectNext tries the next
						// protocol; after the last one, setting 7 is cleared and the list is
						// shown.
						if(connectStage==1)
                        {
                            if(imType==85)
                            {
                                imType=86;
                                writeSetting(4,0);
                                connectNext();
                                break;
                            }
                            if(imType==86)
                            {
                                imType=87;
                                writeSetting(5,0);
	                            connectNext();
	                            break;
			    	        }
                           	writeSetting(7,0);
                           	screenId=10;
                           	setMenuState(0);
                        }
	                    break;
	                case 22:
						// Confirmations opened from the protocol menu (back menu 24) rebuild that
						// menu, so Remove IM reflects the current state.
						if(blockMenu.getBackMenu()==24)
						{
							showIMSetup();
							break;
						}
						setMenuState(blockMenu.getBackMenu());
						break;
	                case 23:
						// Cancelling a request restores the popup it came from, cancels the
						// network call and stops the animation.
						setMenuState(connectMenu.getBackMenu());
						network.cancel();
						connectMenu.stopAnimation();
						break;
					case 24:
						// Back from a protocol's menu goes to the protocol chooser (state 27) and
						// sets connectStage 2.
						connectStage=2;
						activeMenu=new PopupMenu(this,27,"IMs",0);
						activeMenu.addItem(-1, "MSN", (byte)1, null, -1);
						activeMenu.addItem(-1, "Yahoo!", (byte)1, null, -1);
						activeMenu.addItem(-1, "AIM", (byte)1, null, -1);
						setMenuState(27);
						break;
					case 28:
						// Back from the photo source menu returns to an open page when there is
						// one, otherwise to the chat menu.
						if(imageLoader!=null)
						{
							screenId=48;
							setMenuState(0);
							break;
						}
						setMenuState(29);
						showContactMenu();
						break;
					case 30:
					case 31:
					case 32:
					case 33:
					case 35:
						showContactMenu();
						break;
					case 34:
						setMenuState(3);
						break;
					case 40:
						// Aborting calibration: cameraTesting false stops the worker's test steps,
						// and cameraStep 9 is past the last size.
						cameraStep=9;
						cameraTesting=false;
						setMenuState(3);
						break;
					default:
						// Other popups return to the back menu stored in them.
						setMenuState(getActiveMenu().getBackMenu());
						break;
				}
			}
			else if(display.getCurrent()==inputBox)
			{
				// Back inside a text box steps back through multi-step entries: from the SMS
				// number (2) to the message box refilled with the saved text, and from the display
				// name (5) to the mobile number. Other entries return to the screen or menu they
				// came from.
				switch(pendingAction)
				{
					case 0:
					case 1:
						returnToList();
						break;
					case 2:
						pendingAction=1;
						showInputBox("SMS Message:",pendingText!=null? pendingText : "",160,0);
						return;
					case 4:
						screenId=3;
						break;
					case 5:
						pendingAction=4;
						showInputBox("Mobile Number","",320,3);
						return;
					case 6:
						screenId=17;
						break;
					case 10:
						setMenuState(2);
						break;
					case 13:
						screenId=41;
						break;
					case 15:
						screenId=40;
						break;
					case 38:
						showContactMenu();
						break;
					default:
						break;
				}
				// Only the paths that did not return reach this line, so the two step-back cases
				// keep their new text box on screen.
				display.setCurrent(this);
			}
			else if(menuState!=-1 && screenId!=14 && screenId!=42 && screenId!=30)
			{
	    		// Back on a form. Screens 14, 42 and 30, and menuState -1, skip this switch and
	    		// reach the final branch, which returns to the login screen.
	    		switch (screenId)
                {
					case 3:
					case 17:
					case 23:
						returnToList();
						screenId=10;
						break;
					case 4:
						if(contactPanel.getCurrentIndex()==-1)
						{
							screenId=3;
							break;
						}
						screenId=6;
						break;
					case 9:
						if(contactPanel.getCurrentIndex()!=-1)
						{
							showContactMenu();
							break;
						}
						returnToList();
						screenId=10;
						break;
					case 11:
					case 34:
						showChatRooms();
						break;
					case 13:
						screenId=42;
						break;
					case 22:
						// Declining a setup form during login (connectStage 0) turns off that
						// protocol's auto sign-in and continues login at stage 3, which moves on
						// to the next protocol that needs setup. From the protocol menu
						// (connectStage 2) it returns to that menu.
						if(connectStage==0)
						{
							switch(imType)
							{
								case 85: writeSetting(4,0); break;
								case 86: writeSetting(5,0); break;
								case 87: writeSetting(7,0); break;
								default: break;
							}
							advanceLogin(3);
							break;
						}
						if(connectStage==2)
						{
							connectStage=4;
							screenId=10;
							showIMSetup();
						}
						break;
					case 40:
						screenId=41;
						break;
					case 44:
					case 48:
						inputLocked=false;
						break;
					case 47:
						// Back on the file browser returns it to browsing (state 0) and discards
						// the loaded image.
						fileLoader.state=0;
						fileLoader.imageData=null;
						fileLoader.statusText="Processing...";
						break;
					default:
						break;
                }
	    	}
			else
			{
				screenId=15;
				setMenuState(0);
			}

    		repaint();
    	}
    	else if(pCommand==selectCmd)
    	{
            // Select acts only on an enabled item of an open popup while no page field holds
            // input; otherwise it confirms the page field's input.
            PopupMenu m=getActiveMenu();

        	if(m!=null && !inputLocked)
        	{
        		if(!m.isItemDisabled(m.getSelectedIndex()))
	            {
	            	String menuName=m.getItemText(m.getSelectedIndex());

	    			switch(menuState)
	    			{
	    				case 7:
	    				{
	    					// Room list tags: -1 is a room, which is remembered and then joined by
	    					// name. Tags 1 to 5 are More Rooms (first page, no filter), Search,
	    					// Create Room, next page and previous page, and the last two keep
	    					// roomFilter.
	    					if(activeMenu.getItemTag(activeMenu.getSelectedIndex())!=-1)
	    					{
	    						if(activeMenu.getItemTag(activeMenu.getSelectedIndex())==1)
	    						{
	    							roomFilter=null;
	    							showConnecting("Chat Rooms",0,"Retrieving...");
	    							network.requestRooms(null,-1,null);
	    						}
	    						else if(activeMenu.getItemTag(activeMenu.getSelectedIndex())==2)
	    						{
	    							screenId=34;
	    							setMenuState(0);
	    						}
	    						else if(activeMenu.getItemTag(activeMenu.getSelectedIndex())==3)
	    						{
	    							roomFilter=null;
	    							screenId=11;
	    							setMenuState(0);
	    						}
	    						else if(activeMenu.getItemTag(activeMenu.getSelectedIndex())==4)
	    						{
	    							showConnecting("Chat Rooms",0,"Retrieving...");
	    							network.requestRooms(roomFilter,++chatRoomPage,null);
	    						}
	    						else if(activeMenu.getItemTag(activeMenu.getSelectedIndex())==5)
	    						{
	    							showConnecting("Chat Rooms",0,"Retrieving...");
	    							network.requestRooms(roomFilter,--chatRoomPage,null);
	    						}
	    						repaint();
	    					}
	    					else
	    					{
	    						rememberRecent(activeMenu.getItemText(activeMenu.getSelectedIndex()));
	    						showConnecting("Chat Rooms",7,"Joining chat room...");
	    						network.sendRequest((short)703,activeMenu.getItemText(activeMenu.getSelectedIndex()));
	    					}
	    					return;
	    				}
	    				case 9:
	    				{
	    					// Presence item ids map to presence codes: 10 gives 1, 11 gives 4, 12
	    					// gives 3 and 14 gives 99; for example, choosing Busy sends
	    					// setPresence(3).
	    					int cw=1;

	    					switch(activeMenu.getItemId(activeMenu.getSelectedIndex()))
	                        {
	    			    		case 10: cw=1; break;
			    		    	case 11: cw=4; break;
			    	    		case 12: cw=3; break;
			    			    case 14: cw=99; break;
			    			    default: break;
			    		    }

			    		    showConnecting("Presence",0,"Changing Presence");
	        		    	network.setPresence(cw);
	        		    	return;
	        		    }
	        		    case 25:
	                    {
	    		    		// The chosen chat label maps to protocol code 1, 4, 6 or 5 for
	    		    		// selectedContact. These are the same codes the send paths switch on
	    		    		// to pick the contact's handle.
	    		    		if(activeMenu.getItemText(activeMenu.getSelectedIndex()).equals("mig33 chat"))
	        		    		contactPanel.openChat(selectedContact,1,1);
	        		    	else if(activeMenu.getItemText(activeMenu.getSelectedIndex()).equals("MSN chat"))
	        		    		contactPanel.openChat(selectedContact,4,1);
	        		    	else if(activeMenu.getItemText(activeMenu.getSelectedIndex()).equals("Yahoo! chat"))
	        		    		contactPanel.openChat(selectedContact,6,1);
	        		    	else if(activeMenu.getItemText(activeMenu.getSelectedIndex()).equals("AIM chat"))
	        		    		contactPanel.openChat(selectedContact,5,1);

	        		    	repaint();
	        		    	return;
	        		    }
						case 27:
						{
							// The chooser label sets imType to 85, 86 or 87 before the protocol's
							// menu is built.
							if(activeMenu.getItemText(activeMenu.getSelectedIndex()).equals("MSN"))
							    imType=85;
							else if(activeMenu.getItemText(activeMenu.getSelectedIndex()).equals("Yahoo!"))
							    imType=86;
							else if(activeMenu.getItemText(activeMenu.getSelectedIndex()).equals("AIM"))
							    imType=87;

							showIMSetup();
							repaint();
							return;
						}
						case 28:
						{
							// Camera source: the camera form replaces the canvas. If creating the
							// capture object throws, an error popup is shown over the chat screen
							// instead.
							if(activeMenu.getItemText(activeMenu.getSelectedIndex()).equals("From Camera"))
							{
								try
								{
									screenId=45;
									menuState=0;
									cameraForm.deleteAll();
									cameraCapture=new CameraCapture(this);
									display.setCurrent(cameraForm);
								}
								catch(Exception e)
								{
									showInfo("Ooops. Unfortunately we detected that your mobile phone does not support taking pictures from the application. Please contact mig33 support to confirm. "+e.getMessage(),pendingAction,"Error",0,6,21);
									repaint();
								}
							}
							else if(activeMenu.getItemText(activeMenu.getSelectedIndex()).equals("From Storage"))
							{
								screenId=47;
								menuState=0;
								fileLoader=new FileBrowser(this);
								fileLoader.mode=0;
								fileLoader.start();
								repaint();
							}
							else if(activeMenu.getItemText(activeMenu.getSelectedIndex()).equals("From Scrapbook"))
							{
								// Scrapbook source: while its address is unknown, the address is
								// fetched first (code 6); otherwise the page opens directly.
								if(photoScrapUrl==null)
								{
									showConnecting("Send Photo",getMenuState(),"Retrieving Info...");
									network.requestWebPage((byte)6,null);
								}
								else
								{
									startSession(photoScrapUrl,null,48);
									repaint();
								}
							}
							return;
						}
						case 29:
						{
							// Profile lookup depends on the chat: a room requests its user list
							// (707) with pendingAction 40, a group chat requests the group info
							// (754), and any other chat opens the user's profile page.
							if(activeMenu.getItemText(activeMenu.getSelectedIndex()).equals("View User's Profile"))
							{
								ChatEntry chat=contactPanel.getChat(contactPanel.getCurrentIndex());
								if(chat.getType()==3)
								{
									pendingAction=40;
									showConnecting("View User's Profile",getMenuState(),"List room users");
									network.sendRequest((short)707,chat.getChatId());
								}
								else if(chat.getType()==2)
								{
									pendingAction=40;
									showConnecting("Group Chat",0,"Retrieving Info...");
									network.sendRequest((short)754,chat.getChatId());
								}
								else if(chat.getUsername()!=null)
								{
									showConnecting("View Profile",getMenuState(),"Retrieving Info...");
									network.requestWebPage((byte)2,chat.getUsername());
								}
								chat=null;
							}
							else if(activeMenu.getItemText(activeMenu.getSelectedIndex()).equals("Invite User"))
							{
								activeMenu=new PopupMenu(this,32,"Invite User",0);
								synchronized(contactStore)
								{
									// Invite candidates are contacts of type 1 that have a
									// username, a presence other than 99, and a name different
									// from the logged-in user; the list is built under the
									// contactStore lock.
									int count=contactStore.getCount();
									for(int i=0;i<count;i++)
									{
										if(contactStore.getItem(i).getType()==1 && contactStore.getItem(i).getUsername()!=null && contactStore.getItem(i).getPresence()!=99
												&& !contactStore.getItem(i).getUsername().equals(NetworkClient.credentials[0]))
											activeMenu.addItem(-1, contactStore.getItem(i).getUsername(), (byte)1, null, -1);
									}
								}
								// With no candidates, a warning is shown whose Back returns to the
								// chat menu.
								if(activeMenu.getItemCount()==0)
									showInfo("None of your contacts are online.",pendingAction,"Warning",29,screenId,21);
								else
									setMenuState(32);
							}
							else if(activeMenu.getItemText(activeMenu.getSelectedIndex()).equals("Private Chat"))
							{
								pendingAction=41;
								showConnecting("Private Chat",29,"Retrieving...");
								network.sendRequest((short)707,contactPanel.getChat(contactPanel.getCurrentIndex()).getChatId());
							}
							else if(activeMenu.getItemText(activeMenu.getSelectedIndex()).equals("Kick User"))
							{
								pendingAction=39;
								showConnecting("Kick User",29,"Retrieving...");
								network.sendRequest((short)707,contactPanel.getChat(contactPanel.getCurrentIndex()).getChatId());
							}
							else if(activeMenu.getItemText(activeMenu.getSelectedIndex()).equals("Leave Room"))
							{
								showConnecting("Leave Room",0,"Processing...");
								network.sendRequest((short)704,contactPanel.getChat(contactPanel.getCurrentIndex()).getChatId());
							}
							else if(activeMenu.getItemText(activeMenu.getSelectedIndex()).equals("Add to Contact List"))
							{
								if(contactPanel.getChat(contactPanel.getCurrentIndex()).getUsername()!=null)
								{
									this.currentForm=new FormScreen("Add mig33 contact",4,contactPanel.getChat(contactPanel.getCurrentIndex()).getUsername());
									screenId=4;
									setMenuState(0);
								}
								else
								{
									pendingAction=42;
									showConnecting("Group Chat",0,"Retrieving Info...");
									network.sendRequest((short)754,contactPanel.getChat(contactPanel.getCurrentIndex()).getChatId());
								}
							}
							else if(activeMenu.getItemText(activeMenu.getSelectedIndex()).equals("Block User"))
							{
								pendingAction=35;
								blockMenu=new PopupMenu(this,22,"Block User",getMenuState());
								blockMenu.setText("Are you sure you would like to block "+contactPanel.getChat(contactPanel.getCurrentIndex()).getUsername()+" ?");
								setMenuState(22);
							}
							else if(activeMenu.getItemText(activeMenu.getSelectedIndex()).equals("Close Chat"))
							{
								if(contactPanel.getChat(contactPanel.getCurrentIndex()).getType()==2)
								{
									showConnecting("Leave Room",0,"Leaving group chat...");
									network.sendRequest((short)753,contactPanel.getChat(contactPanel.getCurrentIndex()).getChatId());
								}
								else
								{
									contactPanel.closeCurrent();
									setMenuState(0);
								}
							}
							else if(activeMenu.getItemText(activeMenu.getSelectedIndex()).equals("Send Photo"))
							{
								activeMenu=new PopupMenu(this,28,"Send Photo",getMenuState());
								pendingAction=-1;
								activeMenu.addItem(-1, "From Camera", DeviceSupport.supportsCamera()? (byte)1 : (byte)2, null, -1);
								activeMenu.addItem(-1, "From Storage", DeviceSupport.supportsFileAccess()? (byte)1 : (byte)2, null, -1);
								activeMenu.addItem(-1, "From Scrapbook", (byte)1, null, -1);
								setMenuState(28);
							}
							repaint();
							return;
						}
						case 30:
							showConnecting("Kick User",0,"Request Kick...");
							network.kickUser(activeMenu.getItemText(activeMenu.getSelectedIndex()),contactPanel.getChat(contactPanel.getCurrentIndex()).getChatId());
							return;
						case 31:
							// Item 0 asks for a username with pendingAction 38, which Continue
							// handles while state 31 is still open; the other items open a chat
							// with that user directly.
							if(activeMenu.getSelectedIndex()==0)
							{
								pendingAction=38;
								showInputBox("Enter Username","",320,0);
							}
							else
							{
								ContactItem chatContact=new ContactItem(activeMenu.getItemText(activeMenu.getSelectedIndex()),1,1,0);
								chatContact.setField(57,activeMenu.getItemText(activeMenu.getSelectedIndex()));
								contactPanel.openChat(chatContact,1,1);
								setMenuState(0);
								repaint();
							}
							return;
						case 32:
							showConnecting("Invite User",getMenuState(),"Inviting user...");
							// The invite carries the chat's username only when the chat has no
							// chat id; otherwise the chat id identifies the chat.
							network.inviteUser(contactPanel.getChat(contactPanel.getCurrentIndex()).getChatId()!=null? null : contactPanel.getChat(contactPanel.getCurrentIndex()).getUsername(),
									activeMenu.getItemText(activeMenu.getSelectedIndex()),
									contactPanel.getChat(contactPanel.getCurrentIndex()).getChatId());
							return;
						case 33:
							showConnecting("View Profile",getMenuState(),"Retrieving Info...");
							network.requestWebPage((byte)2,activeMenu.getItemText(activeMenu.getSelectedIndex()));
							return;
						case 35:
							// In the user list shown for Add to Contact List (pendingAction 42),
							// the chosen name fills the add form; for any other purpose, selecting
							// only repaints.
							if(pendingAction==42)
							{
								this.currentForm=new FormScreen("Add mig33 contact",4,activeMenu.getItemText(activeMenu.getSelectedIndex()));
								screenId=4;
								setMenuState(0);
							}
							repaint();
							return;
						case 36:
							// The selected index is stored as the camera choice and matches the
							// item tags 0 to 8.
							writeSetting(8,activeMenu.getSelectedIndex());
							setMenuState(activeMenu.getBackMenu());
							repaint();
							return;
						case 38:
							// Continue closes the popup and re-enters this handler with the
							// Continue command; Close Window drops the page and returns to the
							// list.
							if(!activeMenu.getItemText(activeMenu.getSelectedIndex()).equals("Close Chat") && !activeMenu.getItemText(activeMenu.getSelectedIndex()).equals("Close Window"))
							{
								if(activeMenu.getItemText(activeMenu.getSelectedIndex()).equals("Continue"))
								{
									setMenuState(0);
									commandAction(continueCmd,this);
								}
							}
							else
							{
								screenId=10;
								setMenuState(0);
								imageLoader=null;
							}
							repaint();
							return;
						default:
							break;
		            }

					// One entry is added per reachable protocol, and protocol ends as the code of
					// the last external entry added. With a single entry the chat opens at once;
					// for example, a contact reachable only through the code 6 handle opens with
					// protocol 6. With no entries, code 1 is used.
					if(menuName.compareTo("Chat")==0)
		            {
		            	int protocol=1;

		            	selectedContact=contactStore.getItem(contactStore.getCursor());
		            	activeMenu=new PopupMenu(this,25,"Chat",getMenuState());

		            	if(selectedContact.getUsername()!=null && selectedContact.getPresence()!=99)
		        		    activeMenu.addItem(-1, "mig33 chat", (byte)1, null, -1);
		        		if(msnEnabled && selectedContact.getMsnName()!=null && selectedContact.getMsnPresence()!=99)
		        		{
		        		    activeMenu.addItem(-1, "MSN chat", (byte)1, null, -1);
		        		    protocol=4;
		        		}
		        		if(yahooEnabled && selectedContact.getYahooName()!=null && selectedContact.getYahooPresence()!=99)
		        		{
		        		    activeMenu.addItem(-1, "Yahoo! chat", (byte)1, null, -1);
		        		    protocol=6;
		        		}
		        	    if(aimEnabled && selectedContact.getAimName()!=null && selectedContact.getAimPresence()!=99)
		        		{
		        		    activeMenu.addItem(-1, "AIM chat", (byte)1, null, -1);
		        		    protocol=5;
		        		}
		        		if(activeMenu.getItemCount()>1)
		        			setMenuState(25);
		        		else
		        			contactPanel.openChat(selectedContact,protocol,1);

		        		repaint();
		            }
		            else if(menuName.compareTo("Send Mail")==0)
		            {
		            	// Send Mail asks for the text with pendingAction 8; Continue then sends it
		            	// to the contact's username.
		            	selectedContact=contactStore.getItem(contactStore.getCursor());
		            	pendingAction=8;
		            	showInputBox("Write Message:",null,320,0);
		            	menuState=0;
		            }
					else if(menuName.compareTo("View Profile")==0)
		            {
				    	String availName=contactStore.getItem(contactStore.getCursor()).getUsername();

				    	if(availName!=null)
				    	{
				    		showConnecting("View Profile",getMenuState(),"Retrieving Info...");
							network.requestWebPage((byte)2,availName);
						}
		            }
		            else if(menuName.compareTo("View Details")==0)
		            {
				    	selectedContact=contactStore.getItem(contactStore.getCursor());

				        // The details form is filled by matching field labels, and only text
				        // fields (type 0) are filled.
				        this.currentForm=new FormScreen("Contact Details",9,null);

						for(int i=0;i<this.currentForm.getFieldCount();i++)
							if(this.currentForm.getFieldType(i)==0)
							{
								if(this.currentForm.getLabel(i).compareTo("Display Name")==0) this.currentForm.setValue(i,selectedContact.getDisplayName());
								else if(this.currentForm.getLabel(i).compareTo("mig33 Username")==0 && selectedContact.getUsername()!=null) this.currentForm.setValue(i,selectedContact.getUsername());
								else if(this.currentForm.getLabel(i).compareTo("Mobile Number")==0) this.currentForm.setValue(i,selectedContact.getMobile());
								else if(this.currentForm.getLabel(i).compareTo("MSN Username")==0) this.currentForm.setValue(i,selectedContact.getMsnName());
								else if(this.currentForm.getLabel(i).compareTo("Yahoo! ID")==0) this.currentForm.setValue(i,selectedContact.getYahooName());
								else if(this.currentForm.getLabel(i).compareTo("AIM Username")==0) this.currentForm.setValue(i,selectedContact.getAimName());
							}

					    screenId=9;
					    setMenuState(0);
					    repaint();
		            }
					else if(menuName.compareTo("Sign In")==0)
					{
						// Sign In and Sign Out send protocol code 2, 4 or 3 for imType 85, 86 or
						// 87; only sign-in passes the show-offline flag.
						showConnecting("Connect",getMenuState(),"Connecting to "+getProtocolName());
						network.sendImCommand((short)206,(imType == 85? 2 : (imType == 86? 4 : 3)),1,showOffline);
					}
					else if(menuName.compareTo("Sign Out")==0)
					{
						showConnecting("Disconnect",getMenuState(),"Disconnecting from "+getProtocolName());
						network.sendImCommand((short)302,(imType == 85? 2 : (imType == 86? 4 : 3)),-1,false);
					}
					else if(menuName.compareTo("Add/Edit IM")==0)
					{
						connectStage=2;

						// Editing needs the stored credentials: when profileData is absent they
						// are requested (905); otherwise the setup form is filled from the
						// protocol's username and password fields.
						if(profileData==null)
						{
							showConnecting("IM Details",getMenuState(),"Retrieving Info...");
							network.sendCommand((short)905);
						}
						else
						{
							if(imType == 85)
							{
								currentForm=new FormScreen("MSN Setup",22,"MSN");
								currentForm.setCredentials(profileData.getString((short)15)!=null? profileData.getString((short)15): "",profileData.getString((short)16)!=null? profileData.getString((short)16): "");
							}
							else if(imType == 86)
							{
								currentForm=new FormScreen("Yahoo! Setup",22,"Yahoo!");
								currentForm.setCredentials(profileData.getString((short)18)!=null? profileData.getString((short)18): "",profileData.getString((short)19)!=null? profileData.getString((short)19): "");
							}
							else if(imType == 87)
							{
								currentForm=new FormScreen("AIM Setup",22,"AIM");
								currentForm.setCredentials(profileData.getString((short)21)!=null? profileData.getString((short)21): "",profileData.getString((short)22)!=null? profileData.getString((short)22): "");
							}

							screenId=22;
							setMenuState(0);
							repaint();
						}
					}
		            else if(menuName.compareTo("Open Chat Rooms")==0)
		            {
		            	// Opening the rooms clears the cached list and sends the remembered room
		            	// names with the request.
		            	roomFilter=null;
		    			chatRooms.removeAllElements();
		    			showConnecting("Chat Rooms",0,"Retrieving...");
		                network.requestRooms(null,-1,loadRecent());
		            }
					else if(menuName.compareTo("Open Mail")==0)
		            {
						startSession(mailUrl,null,48);
						repaint();
		            }
		    	    else if(menuName.compareTo("Expand")==0)
		    	    {
		                // Expand and Collapse change the cursor group under the contactStore lock;
		                // only Collapse also requests a full list redraw.
		                synchronized(contactStore)
		                {
		    	    	    contactStore.setCursorState(false,contactStore.getCursor());
		                }
		                setMenuState(0);
		        		repaint();
		    	    }
		    	    else if(menuName.compareTo("Collapse")==0)
		    	    {
		                synchronized(contactStore)
		                {
		    	    	    contactStore.setCursorState(true,contactStore.getCursor());
		                    contactStore.setRepaintNeeded(true);
		                }
		                setMenuState(0);
		        		repaint();
		    	    }
		            else if(menuName.compareTo("Delete Contact")==0)
		            {
		            	// Deleting a contact asks for confirmation with pendingAction 21; the
		            	// warning gains an extra sentence when the contact has any external IM
		            	// handle.
		            	pendingAction=21;
		            	selectedContact=contactStore.getItem(contactStore.getCursor());
					    blockMenu=new PopupMenu(this,22,"Delete Contact",getMenuState());
					    blockMenu.setText("You are about to delete \""+selectedContact.getDisplayName()+"\" from your contact list."+ (selectedContact.getMsnName()==null&&selectedContact.getYahooName()==null&&selectedContact.getAimName()==null? "" : "This will also delete this contact from your desktop IM."));

		    			setMenuState(22);
		                repaint();
		            }
		            else if(menuName.compareTo("Delete Group")==0)
		            {
		            	selectedGroup=contactStore.getItem(contactStore.getCursor());

		            	// A group can be deleted only when it has no members and is not the last
		            	// visible entry; each refusal shows its own warning over the group menu.
		            	if(selectedGroup.getMemberCount()==0)
		            	{
		            		if(contactStore.getVisibleEntries().size()>1)
			                {
			                	pendingAction=22;
			                	blockMenu=new PopupMenu(this,22,"Delete Group",getMenuState());
			                	blockMenu.setText("You are about to delete the group \""+selectedGroup.getGroupName()+"\" from your contact list.");
			    				setMenuState(22);
			                }
			                else showInfo("You must have at least one group.", pendingAction,"Warning", 2, screenId, 21);
		            	}
		                else showInfo("Group must be empty and must not contain hidden contacts.", pendingAction,"Warning", 2, screenId, 21);

		                repaint();
		            }
		            else if(menuName.compareTo("Exit")==0)
		            {
		                // Exit chosen from a menu logs out (300) rather than leaving the
		                // application.
		                showConnecting("Logout",0,"Logging Out...");
		                network.sendCommand((short)300);
		            }
		            else if(menuName.compareTo("About mig33")==0)
		            {
		                screenId=1;
		                setMenuState(0);
		                repaint();
		            }
					else if(menuName.compareTo("Make Call")==0)
					{
						// Calling needs an activated account. The form gets the cursor contact's
						// mobile number as the destination and callerNumber as the origin.
						if(accountActivated)
		                {
							boolean fnd=false;

							screenId=17;
							setMenuState(0);
					    	this.currentForm=new FormScreen("Make Call",17,null);

							ContactItem receiver=contactStore.getItem(contactStore.getCursor());
							for(int i=0;i<this.currentForm.getFieldCount();i++)
								if(currentForm.getFieldType(i)==0)
								{
									if(this.currentForm.getLabel(i)!=null && this.currentForm.getLabel(i).equals("Destination Number"))
									{
										if(receiver.getType()==1 && receiver.getMobile()!=null)
										{
											currentForm.setValue(i,receiver.getMobile());
											fnd=true;
										}
									}
									else if(this.currentForm.getLabel(i)!=null && this.currentForm.getLabel(i).equals("Origin Number"))
									{
										currentForm.setValue(i,callerNumber);
										if(fnd)
										{
											// When the destination was filled, focus moves forward
											// from the origin field to the next type 5 field, so
											// FIRE acts on it straight away. The form must contain
											// such a field after the origin field.
											while(currentForm.getFieldType(i)!=5)
							    				i++;
											currentForm.setFocus(i);
										}
									}
		                    	}
						}
						else
						{
							// Without activation, a confirmation offers activation (pendingAction
							// 23), and addToContacts true makes Remind me later return to the
							// list.
							addToContacts=true;
							blockMenu=new PopupMenu(this,22,"Info",getMenuState());
					    	blockMenu.setText("You need to activate your account first.");
							setMenuState(22);
							pendingAction=23;
						}
						repaint();
					}
					else if(menuName.compareTo("Add Contact")==0)
		            {
						screenId=3;
						setMenuState(0);
						repaint();
					}
		            else if(menuName.compareTo("Invite Friend")==0)
		            {
				    	screenId=23;
				    	setMenuState(0);
						repaint();
					}
		            else if(menuName.compareTo("My Scrapbook")==0)
		            {
		                if(scrapbookUrl==null)
		                {
		                	showConnecting("My Scrapbook",getMenuState(),"Retrieving Info...");
		                    network.requestWebPage((byte)1,null);
		                }
		                else
		                {
		                    startSession(scrapbookUrl,null,48);
		                    repaint();
		                }
		            }
					else if(menuName.compareTo("mig33 Community")==0)
		            {
		                if(communityUrl==null)
		                {
		                	showConnecting("mig33 Community",getMenuState(),"Retrieving Info...");
		                    network.requestWebPage((byte)5,null);
		                }
		                else
		                {
		                    startSession(communityUrl,null,48);
		                    repaint();
		                }
		            }
					else if(menuName.compareTo("Add Group")==0 || menuName.compareTo("Rename Group")==0)
		            {
		            	// Add Group (pendingAction 0) and Rename Group (pendingAction 10, which
		            	// also remembers the group) share one name prompt.
		            	if(menuName.compareTo("Add Group")==0)
		            		pendingAction=0;
		            	else if(menuName.compareTo("Rename Group")==0)
		            	{
		            		pendingAction=10;
		            		selectedGroup=contactStore.getItem(contactStore.getCursor());
		            	}

		            	setMenuState(0);
		            	showInputBox((menuName.equals("Add Group")? "Group Name" : "New Group Name"),"",320,0);
					}
					else if(menuName.compareTo("Send SMS")==0)
		            {
				    	// SMS is a two-step entry, message first and then number. selectedContact
				    	// is kept only when the cursor is on a contact, so that the number box can
				    	// be filled in advance.
				    	if(accountActivated)
						{
							pendingAction=1;
							selectedContact=null;
							selectedGroup=null;

							if(contactStore.getItem(contactStore.getCursor()).getType()==1)
								selectedContact=contactStore.getItem(contactStore.getCursor());

							setMenuState(0);
							showInputBox("SMS Message:","",160,0);
						}
						else
						{
							addToContacts=true;
							pendingAction=23;
							blockMenu=new PopupMenu(this,22,"Info",getMenuState());
					    	blockMenu.setText("You need to activate your account first.");

							setMenuState(22);
							repaint();
						}
					}
					else if(menuName.compareTo("Settings")==0)
		            {
		                // The connection entry (index 3) is refreshed from the live connection
		                // mode each time the settings open.
		                setMenuState(3);
		                settingsMenu.resetSelection();
						settingsMenu.setItem(3, -1, "Current Conn.", (byte)2, (RoshanMidletF.connectionMode == RoshanMidletF.httpMode?"HTTP":"TCP"), -1);
						repaint();
					}
					else if(menuName.compareTo("Move to Group")==0)
		            {
		            	// Move to Group opens the picker, and its Finish is handled through
		            	// screenId 10.
		            	selectedContact=contactStore.getItem(contactStore.getCursor());

		            	showGroupPicker("Add to Group",getMenuState());

		                setMenuState(8);
		                repaint();
					}
					else if(menuName.compareTo("Set Presence")==0)
		            {
		            	// Presence items carry ids 10 to 14, which the state 9 handler maps to
		            	// presence codes.
		            	activeMenu=new PopupMenu(this,9,"Presence",0);
		    		    activeMenu.addItem(10, "Online", (byte)1, null, -1);
			    	    activeMenu.addItem(11, "Away", (byte)1, null, -1);
		    	    	activeMenu.addItem(12, "Busy", (byte)1, null, -1);
			    	    activeMenu.addItem(14, "Appear Offline", (byte)1, null, -1);

		                setMenuState(9);
		                repaint();
		            }
		            else if(menuName.compareTo("Other IM")==0)
		            {
		            	activeMenu=new PopupMenu(this,27,"IMs",0);
		    			activeMenu.addItem(-1, "MSN", (byte)1, null, -1);
			    		activeMenu.addItem(-1, "Yahoo!", (byte)1, null, -1);
			    		activeMenu.addItem(-1, "AIM", (byte)1, null, -1);
			    		setMenuState(27);
			    		repaint();
		            }
					else if(menuName.compareTo("Save Password")==0)
		            {
		                // Toggling writes the inverse of the stored value, then redraws the entry
		                // from a fresh read.
		                writeSetting(1,readSetting(1)==1? 0 : 1);
		                settingsMenu.setItem(0, -1, "Save Password", (byte)1, (readSetting(1)==1? "ON" : "OFF"), -1);
						setMenuState(3);
						repaint();
		            }
					else if(menuName.compareTo("Sound")==0)
		            {
		                writeSetting(2,readSetting(2)==1? 0 : 1);
		                settingsMenu.setItem(1, -1, "Sound", (byte)1, (readSetting(2)==1? "ON" : "OFF"), -1);
		                setMenuState(3);
		                repaint();
		            }
					else if(menuName.compareTo("My Account")==0)
		            {
		                // Same fetch-then-open pattern as the other page entries, with request
		                // code 4 for the account and 3 for the profile.
		                if(accountUrl==null)
		                {
		                    showConnecting("My Account",getMenuState(),"Retrieving Info...");
		                    network.requestWebPage((byte)4,null);
		                }
		                else
		                {
		                    startSession(accountUrl,null,48);
		                    repaint();
		                }
		            }
					else if(menuName.compareTo("My Profile")==0)
		            {
		                if(profileUrl==null)
		                {
		                	showConnecting("My Profile",getMenuState(),"Retrieving Info...");
		                    network.requestWebPage((byte)3,null);
		                }
		                else
		                {
		                    startSession(profileUrl,null,48);
		                    repaint();
		                }
		            }
					else if(menuName.compareTo("Remove IM")==0)
					{
						// Removal confirmation uses pendingAction 30, and its Back returns to the
						// protocol menu.
						pendingAction=30;
						blockMenu=new PopupMenu(this,22,"Remove IM",24);
		    			blockMenu.setText("Removing "+getProtocolName()+" IM will remove all "+getProtocolName()+" contacts as well as your login details for that messenger.");

						setMenuState(22);
						repaint();
					}
					else if(menuName.compareTo("Blocked Users")==0)
					{
						showConnecting("Blocked Users",getMenuState(),"Retrieving...");
						network.requestBlockedUsers();
					}
					else if(menuName.compareTo("Camera Settings")==0 || menuName.compareTo("Camera Retest")==0)
					{
						// Retest clears the calibration flag (setting 9). While the flag is 0,
						// calibration runs on the worker; otherwise the stored results are listed
						// at once.
						if(menuName.compareTo("Camera Retest")==0)
							writeSetting(9,0);

						cameraStep=1;

						if(readSetting(9)==0) // calibration has not been run yet
						{
							cameraTesting=true;

							activeMenu=new PopupMenu(this,40,"Camera Settings",3);
					    	activeMenu.setText("Please wait.. "+(cameraStep*10)+"%");

							setMenuState(40);

							// Wakes the worker from its wait so that it starts the test steps
							// immediately.
							synchronized(this)
							{
								try
								{
				                    this.notify();
								}
								catch(Exception ex) {}
							}
							return;
						}

						showCameraSettings();
						repaint();
		            }
				}
        	}
        	else
        	{
        		// Confirms the page field's input and unlocks input.
        		imageLoader.confirmInput();
        		inputLocked=false;
        		repaint();
        	}
		}
		else if(pCommand==writeCmd)
        {
            // Write opens a fresh message box with Send and Back; its Send is handled as
            // pendingAction 7.
            pendingAction=7;
            setMenuState(0);
            inputBox=new TextBox("","",320,0);
            inputBox.addCommand(sendCmd);
            inputBox.addCommand(backCmd);
            inputBox.setCommandListener(this);
            inputBox.setTitle("Write Message:");
            display.setCurrent(inputBox);
            currentCmd=sendCmd;
        }
		else if(pCommand!=continueCmd && pCommand!=sendCmd)
		{
			// Finish comes from the group picker and completes the add or move that opened it,
			// using the picked tag as the group id. Screen 3 is the mobile-number add, 10 is Move
			// to Group, 4 is a username add, and 8 is accepting a request.
			if(pCommand==finishCmd)
			{
				if(screenId==3)
				{
					if(this.currentForm.getLabel(this.currentForm.getFocusIndex()).equals("Mobile Number"))
					{
						// The text box still holds the display name and pendingText the mobile
						// number from the two entry steps.
						showConnecting("Add Contact",8,"Processing...");
						network.addContact(inputBox.getString(),pendingText,null,null,null,null,groupPickerMenu.getItemTag(groupPickerMenu.getSelectedIndex()),false);
					}
				}
				else if(screenId==10)
				{
					showConnecting("Move to Group",8,"Processing...");
					network.moveContact(selectedContact.getContactId(),groupPickerMenu.getItemTag(groupPickerMenu.getSelectedIndex()));
				}
				else if(screenId==4)
				{
					showConnecting("Add Contact",0,"Processing...");
					network.addContact(null,null,pendingText,null,null,null,groupPickerMenu.getItemTag(groupPickerMenu.getSelectedIndex()),addToContacts);
				}
				else if(screenId==8)
				{
					String[] alertHeader=(String[])pendingRequests.firstElement();
					showConnecting("Accept Contact",0,"Processing...");
					network.acceptContact(alertHeader[0],addToContacts,shareMobile,groupPickerMenu.getItemTag(groupPickerMenu.getSelectedIndex()));
				}
			}
			else if(pCommand==editCmd)
			{
				// Edit opens a text box for the focused field; pendingAction (50 unless changed
				// below) tells Continue how to store the result.
				pendingAction=50;
				switch(screenId)
				{
					case 4:
					case 9:
					case 15:
					case 22:
					case 30:
						// Only text (type 0) and password (type 1) fields are edited; a checkbox
						// (type 6) is toggled in place, and other types are ignored.
						if(this.currentForm.getFieldType(this.currentForm.getFocusIndex())!=0 && this.currentForm.getFieldType(this.currentForm.getFocusIndex())!=1)
						{
							if(this.currentForm.getFieldType(this.currentForm.getFocusIndex())==6)
							{
								this.currentForm.setChecked(this.currentForm.getFocusIndex(),!this.currentForm.isChecked(this.currentForm.getFocusIndex()));
								repaint();
							}
							break;
						}
						if(screenId==9)
							pendingAction=11;
						else if(screenId==15)
							pendingAction=9;
						else if(screenId==22)
							pendingAction=25;
						// Constraints are MIDP TextField values: 3 (PHONENUMBER) for mobile
						// numbers, 65536 (PASSWORD) for passwords except on registration, and 0
						// (ANY) otherwise.
						showInputBox(this.currentForm.getLabel(this.currentForm.getFocusIndex()),
								this.currentForm.getValue(this.currentForm.getFocusIndex())!=null? this.currentForm.getValue(this.currentForm.getFocusIndex()) : "",320,
								this.currentForm.getLabel(this.currentForm.getFocusIndex()).equals("Mobile Number")? 3
								: this.currentForm.getLabel(this.currentForm.getFocusIndex()).equals("Password") && screenId!=30? 65536 : 0);
						break;
					case 8:
						secondaryForm.setChecked(secondaryForm.getFocusIndex(),!secondaryForm.isChecked(secondaryForm.getFocusIndex()));
						repaint();
						break;
					default:
					{
						// Other forms: screens 17, 40 and 14 take phone-number input with their
						// own pendingAction, a Port field on screen 13 is NUMERIC (2), and an
						// invite's mobile field takes a phone number.
						pendingAction=27;
						int constraints=0;
						if(screenId==23)
						{
							if(this.currentForm.getLabel(this.currentForm.getFocusIndex()).equals("Mobile Number"))
								constraints=3;
						}
						else if(screenId==17)
						{
							pendingAction=6;
							constraints=3;
						}
						else if(screenId==40)
						{
							pendingAction=15;
							constraints=3;
						}
						else if(screenId==14)
						{
							pendingAction=24;
							constraints=3;
						}
						else if(screenId==13 && this.currentForm.getLabel(this.currentForm.getFocusIndex()).equals("Port"))
							constraints=2;
						showInputBox(this.currentForm.getLabel(this.currentForm.getFocusIndex()),
								this.currentForm.getValue(this.currentForm.getFocusIndex())!=null? this.currentForm.getValue(this.currentForm.getFocusIndex()) : "",320,constraints);
						break;
					}
				}
			}
			else if(pCommand==exitCmd)
			{
				// Exit logs out from signed-in screens; on the login, connection and start screens
				// it leaves the application directly.
				if(screenId!=15 && screenId!=42 && screenId!=49)
				{
					showConnecting("Logout",0,"Logging Out...");
					network.sendCommand((short)300);
				}
				else
					client.exitApp();
			}
		}
		else if(menuState>0)
		{
			// Continue with a popup open finishes the action named by pendingAction.
			switch(pendingAction)
			{
				case 12:
				case 16:
				case 44:
					setMenuState(0);
					// Actions 12, 16 and 44 only close the popup; 12 also returns to login.
					if(pendingAction==12)
						screenId=15;
					break;
				case 14:
					// The announcement is acknowledged: its text is cleared and login resumes at
					// stage 3.
					announcementText=null;
					setMenuState(0);
					pendingAction=0;
					advanceLogin(3);
					break;
				case 15:
					// Requests a new code for the number in the text box; an empty entry does
					// nothing.
					if(inputBox.getString()!=null && inputBox.getString().length()>0)
					{
						trimInput();
						showConnecting("Resend Code",0,"Requesting Authentication Code...");
						network.sendRequest((short)205,inputBox.getString());
					}
					return;
				case 18:
					// After the activation prompt, login continues unless activation was opened
					// from a menu, in which case the list is shown.
					if(!addToContacts)
					{
						advanceLogin(1);
						break;
					}
					addToContacts=false;
					screenId=10;
					setMenuState(0);
					break;
				case 19:
					setMenuState(3);
					break;
				case 20:
					advanceLogin(1);
					break;
				case 21:
					showConnecting("Delete Contact",0,"Processing...");
					// Confirmed deletions send the remembered contact id (406) or group id (409)
					// and return with the progress popup showing.
					network.sendIdRequest((short)406,selectedContact.getContactId());
					return;
				case 22:
					showConnecting("Delete Group",0,"Processing...");
					network.sendIdRequest((short)409,selectedGroup.getGroupId());
					return;
				case 23:
					screenId=41;
					setMenuState(0);
					break;
				case 29:
					showConnecting("Make Call",0,"Request Call Back...");
					// The call-back confirmation sends pendingText and callbackNumber with mode 0,
					// while the call form's request uses mode 1.
					network.requestCall(pendingText,callbackNumber,0);
					break;
				case 30:
					// Removal blanks the protocol's username and password fields in profileData
					// and saves it, with connectStage 3 marking the removal.
					connectStage=3;
					if(profileData==null)
						profileData=new PacketData((short)906);
					if(imType==85)
					{
						showConnecting("Remove IM",getMenuState(),"Remove MSN...");
						profileData.add(new PacketField((short)15,""));
						profileData.add(new PacketField((short)16,""));
					}
					else if(imType==86)
					{
						showConnecting("Remove IM",getMenuState(),"Remove YAHOO...");
						profileData.add(new PacketField((short)18,""));
						profileData.add(new PacketField((short)19,""));
					}
					else if(imType==87)
					{
						showConnecting("Remove IM",getMenuState(),"Remove AIM...");
						profileData.add(new PacketField((short)21,""));
						profileData.add(new PacketField((short)22,""));
					}
					network.saveImSettings();
					break;
				case 35:
					showConnecting("Block User",29,"Processing...");
					network.setBlocked(contactPanel.getChat(contactPanel.getCurrentIndex()).getUsername(),true);
					break;
				case 38:
					// Private chat with a typed username: the name is lower-cased both as the
					// contact name and as field 57 before the chat opens.
					if(inputBox.getString()!=null && inputBox.getString().length()>0)
					{
						ContactItem chatContact=new ContactItem(inputBox.getString().toLowerCase(),1,1,0);
						chatContact.setField(57,inputBox.getString().toLowerCase());
						contactPanel.openChat(chatContact,1,1);
						display.setCurrent(this);
					}
					break;
				case 43:
					// Info popups return to the menu stored in them.
					setMenuState(infoMenu.getBackMenu());
					break;
				case 46:
					// Closes the popup and re-dispatches Continue, which then takes the no-popup
					// branches.
					setMenuState(0);
					commandAction(continueCmd,this);
					break;
				default:
					break;
			}
			repaint();
		}
		else if(display.getCurrent()==inputBox)
		{
			// Continue from a text box: pendingAction says what the text is for.
			switch(pendingAction)
			{
				case 0:
				case 8:
				case 10:
					// Empty input returns early and leaves the text box on screen.
					if(inputBox.getString()!=null && inputBox.getString().length()>0)
					{
						if(pendingAction==0)
						{
							showConnecting("Add Group",0,"Processing...");
							network.addGroup(inputBox.getString());
						}
						else if(pendingAction==10)
						{
							showConnecting("Update",0,"Processing...");
							network.renameGroup(inputBox.getString(),selectedGroup.getGroupId());
						}
						else if(pendingAction==8)
						{
							showConnecting("Send Mail",0,"Processing...");
							network.sendMessage((short)9,selectedContact.getUsername(),selectedContact.getContactId(),inputBox.getString(),null,(short)1);
						}
					}
					return;
				case 1:
					// The SMS body is kept in pendingText while the number is asked for; the
					// number box is filled with selectedContact's mobile when it is known.
					pendingText=inputBox.getString();
					pendingAction=2;
					showInputBox("Mobile Number",(selectedContact!=null && selectedContact.getMobile()!=null)? selectedContact.getMobile() : "",320,3);
					return;
				case 2:
					if(inputBox.getString()!=null && inputBox.getString().length()>0)
					{
						// trimInput runs before the number is read; the saved body is then sent as
						// type 2 to that number, with contact id -1.
						trimInput();
						showConnecting("SMS",0,"Sending SMS...");
						network.sendMessage((short)2,inputBox.getString(),-1,pendingText,null,(short)1);
					}
					return;
				case 4:
					// The number is kept in pendingText and the display name is asked for next
					// (pendingAction 5).
					if(inputBox.getString().length()>0)
					{
						trimInput();
						pendingText=inputBox.getString();
						pendingAction=5;
						showInputBox("Display Name","",320,0);
					}
					return;
				case 5:
					// With more than one group the picker opens and Finish completes the add; with
					// one group, the contact goes straight into item 0's group.
					if(showGroupPicker("Add to Group",getMenuState())>1)
					{
						setMenuState(8);
						break;
					}
					showConnecting("Add Contact",0,"Processing...");
					network.addContact(inputBox.getString(),pendingText,null,null,null,null,groupPickerMenu.getItemTag(0),false);
					return;
				case 6:
				case 9:
				case 11:
				case 15:
				case 24:
				case 25:
				case 27:
					// Values entered for a form field: a box titled Username stores lower-case
					// text, and other boxes store the text after trimInput.
					if(inputBox.getTitle().equals("Username"))
					{
						this.currentForm.setValue(this.currentForm.getFocusIndex(),inputBox.getString().toLowerCase());
						break;
					}
					trimInput();
					this.currentForm.setValue(this.currentForm.getFocusIndex(),inputBox.getString());
					break;
				case 7:
				{
					// Whitespace-only text is ignored. The line is added to the local chat before
					// sending, then sent by chat id (group or room), by contact id with the
					// protocol's handle, or by bare username with id -1.
					String message=inputBox.getString().trim();
					if(message.length()<=0)
						return;
					synchronized(contactPanel)
					{
						ChatEntry chat=contactPanel.getChat(contactPanel.getCurrentIndex());
						chat.addMessage(0,NetworkClient.credentials[0],message);
						if(chat.getChatId()!=null)
							network.sendGroupMessage((short)chat.getProtocol(),chat.getChatId(),message,chat.getType(),null,(short)1);
						else if(chat.getContactId()!=-1)
						{
							String dispName=null;
							switch(chat.getProtocol())
							{
								case 1: dispName=chat.getUsername(); break;
								case 4: dispName=chat.getMsnName(); break;
								case 5: dispName=chat.getAimName(); break;
								case 6: dispName=chat.getYahooName(); break;
								default: break;
							}
							network.sendMessage((short)chat.getProtocol(),dispName,chat.getContactId(),message,null,(short)1);
						}
						else if(chat.getUsername()!=null)
							network.sendMessage((short)chat.getProtocol(),chat.getUsername(),-1,message,null,(short)1);
					}
					screenId=6;
					break;
				}
				case 13:
					if(inputBox.getString()!=null && inputBox.getString().length()>0)
					{
						showConnecting("Activate Account",0,"Processing...");
						network.sendRequest((short)204,inputBox.getString());
					}
					break;
				case 31:
					if(inputBox.getString()!=null && inputBox.getString().length()>0)
					{
						// Adding by external handle: the trimmed text goes into the argument
						// position that belongs to the focused protocol, with group -1.
						if(this.currentForm.getLabel(this.currentForm.getFocusIndex()).equals("MSN"))
						{
							showConnecting("Add Contact",0,"Processing...");
							network.addContact(null,null,null,null,inputBox.getString().trim(),null,-1,false);
						}
						else if(this.currentForm.getLabel(this.currentForm.getFocusIndex()).equals("Yahoo!"))
						{
							showConnecting("Add Contact",0,"Processing...");
							network.addContact(null,null,null,null,null,inputBox.getString().trim(),-1,false);
						}
						else if(this.currentForm.getLabel(this.currentForm.getFocusIndex()).equals("AIM"))
						{
							showConnecting("Add Contact",0,"Processing...");
							network.addContact(null,null,null,inputBox.getString().trim(),null,null,-1,false);
						}
					}
					return;
				case 47:
					if(inputBox.getString()!=null && inputBox.getString().length()>0)
					{
						// Text for a page field goes back to the viewer; empty text keeps the box
						// open.
						imageLoader.submitInput(inputBox.getString());
						break;
					}
					return;
				case 50:
					// The two username fields store lower-case text; other fields are stored as
					// typed.
					if(!this.currentForm.getLabel(this.currentForm.getFocusIndex()).equals("mig33 Username")
							&& !this.currentForm.getLabel(this.currentForm.getFocusIndex()).equals("Recipient username"))
					{
						this.currentForm.setValue(this.currentForm.getFocusIndex(),inputBox.getString());
						break;
					}
					this.currentForm.setValue(this.currentForm.getFocusIndex(),inputBox.getString().toLowerCase());
					break;
				default:
					break;
			}

            // Paths that break rather than return bring the canvas back and repaint.
            display.setCurrent(this);
            repaint();
		}
        else
		switch(screenId)
        {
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
				// Continue on a form acts on the focused button by its label. errorMenu is rebuilt
				// first, so any validation message appears in a fresh popup.
				errorMenu=new PopupMenu(this,21,"Error",0);
                // Help buttons request help text by screen: 4 for calls, 5 for registration, 2 for
                // room creation, 1 for room search.
                if(currentForm.getLabel(currentForm.getFocusIndex()).compareTo("Help?")==0)
                {
                	if(screenId==17)
                	{
                		showConnecting("Make Call",0,"Retrieving help...");
                    	network.requestHelp(4);
                	}
                	else if(screenId==30)
                	{
                		showConnecting("Registration",0,"Retrieving help...");
                    	network.requestHelp(5);
                	}
                	else if(screenId==11)
                	{
                		showConnecting("Create Room",0,"Retrieving help...");
                    	network.requestHelp(2);
                	}
                	else if(screenId == 34)
					{
                		showConnecting("Search Room",0,"Retrieving help...");
                    	network.requestHelp(1);
					}
                }
				else if(currentForm.getLabel(currentForm.getFocusIndex()).equals("mig33"))
					screenId=4;
                else
                {
                	// Buttons that start a text entry: Mobile Number begins the add-by-number
                	// flow, the protocol buttons ask for a handle (pendingAction 31), and Enter
                	// Code asks for a numeric code (pendingAction 13).
                	if(currentForm.getLabel(currentForm.getFocusIndex()).equals("Mobile Number") && currentForm.getFieldType(currentForm.getFocusIndex())==5)
    	    		{
	    	    		pendingAction=4;
			    		showInputBox("Mobile Number","",320,3);
						return;
				    }
                	if(currentForm.getLabel(currentForm.getFocusIndex()).equals("MSN"))
		            {
	            		pendingAction=31;
	   		    		showInputBox("MSN Username","",320,0);
	   		    		return;
	   		    	}
                    if(currentForm.getLabel(currentForm.getFocusIndex()).equals("AIM"))
		            {
	            		pendingAction=31;
	   		    		showInputBox("AIM Username","",320,0);
	   		    		return;
	   		    	}
	   		    	if(currentForm.getLabel(currentForm.getFocusIndex()).equals("Yahoo!") && screenId == 3)
		     		{
    					pendingAction=31;
	   		    		showInputBox("Yahoo! ID","",320,0);
	   		    		return;
	   		    	}
				    // Connection Type opens screen 42 and sets the flag that changes its title.
				    if(currentForm.getLabel(currentForm.getFocusIndex()).equals("Connection Type"))
				    {
		            	connectionTypeSet=true;
						screenId=42;
						repaint();
						return;
				    }
				    if(currentForm.getLabel(currentForm.getFocusIndex()).equals("Enter Code"))
				    {
				    	pendingAction=13;
				    	showInputBox("Enter Code","",320,2);
				    	return;
				    }

				    // Resend Code, Remind me later and Forgot Details switch screens, and Register
				    // opens the registration form; any other button submits the form.
				    if(currentForm.getLabel(currentForm.getFocusIndex()).equals("Resend Code"))
				    	screenId=40;
				    else if(currentForm.getLabel(currentForm.getFocusIndex()).equals("Remind me later"))
				    {
				    	if(!addToContacts)
				    		advanceLogin(2);
				    	else
				    	{
				    		addToContacts=false;
				    		screenId=10;
				    	}
				    }
				    else if(currentForm.getLabel(currentForm.getFocusIndex()).equals("Forgot Details"))
				    	screenId=14;
				    else if(!currentForm.getLabel(currentForm.getFocusIndex()).equals("Register"))
    	    	    {
				        // Walks every field in order and keeps the values by label; the first
				        // missing required value puts its message into errorMenu and stops the
				        // walk. For example, a login with an empty password field gives "Password
				        // is required." and opens the error popup.
				        boolean sentinel=true,shareChecked=false;
				        String userName=null,detPassword=null,detMobile=null,destNumber=null,originNumber=null,roomName=null,detUsername=null,displayName=null,detMsn=null,detAIM=null,detYahoo=null,rasServer=null,portValue=null;
				        String formLabel=null,valLabel=null;

				        for(int i=0;i<this.currentForm.getFieldCount();i++)
				        {
					        formLabel=this.currentForm.getLabel(i);
					        valLabel=this.currentForm.getValue(i);

					        // A value counts as present only when it is non-null and non-empty.
					        boolean fnd=(valLabel!=null && valLabel.length()>0);

					        if(this.currentForm.getFieldType(i)==0)
					        {
					        	if(formLabel.equals("Username") || formLabel.equals("Recipient username"))
                                {
                                    if(!fnd) { sentinel=false; errorMenu.updateText(formLabel+" is required."); break; }
                                    userName=this.currentForm.getValue(i);
                                    if(screenId==15) detUsername=valLabel;
                                }
                                else if(formLabel.equals("Display Name") || formLabel.equals("Your name"))
                                {
                                    if(!fnd) { sentinel=false; errorMenu.updateText(formLabel+" is required."); break; }
                                    displayName=valLabel;
							    }
                    			else if(formLabel.equals("mig33 Username"))
                    			{
                    				// The username and mobile fields here are optional only on the
                    				// details screen (9).
                    				if(fnd) detUsername=valLabel;
                         	        else if(screenId!=9) { sentinel=false; errorMenu.updateText(formLabel+" is required."); break; }
								}
								else if(formLabel.equals("MSN Username"))
                                {
                                    if(fnd) detMsn=valLabel;
                                }
								else if(formLabel.equals("AIM Username"))
                                {
                                    if(fnd) detAIM=valLabel;
                                }
                    			else if(formLabel.equals("Yahoo! ID"))
                                {
                                    if(fnd) detYahoo=valLabel;
                                }
                                else if(formLabel.equals("Password"))
                                {
                                    if(!fnd) { sentinel=false; errorMenu.updateText(formLabel+" is required."); break; }
                                    detPassword=valLabel;
		    	                }
                                else if(formLabel.equals("Mobile Number"))
                                {
                                	if(fnd) detMobile=valLabel;
                                    else if(screenId!=9) { sentinel=false; errorMenu.updateText(formLabel+" is required."); break; }
								}
                                else if(formLabel.equals("Destination Number"))
                                {
                                    if(!fnd) { sentinel=false; errorMenu.updateText(formLabel+" is required."); break; }
                                    destNumber = valLabel;
                                }
                                else if(formLabel.equals("Origin Number"))
                                {
                                    if(!fnd) { sentinel=false; errorMenu.updateText(formLabel+" is required."); break; }
                                    originNumber = valLabel;
                                }
                                else if(formLabel.equals("Room Name") || formLabel.equals("New room name"))
                                {
                                    if(!fnd) { sentinel=false; errorMenu.updateText(formLabel+" is required."); break; }
                                    roomName = valLabel;
                                }
				    		    else if(formLabel.equals("Server"))
                                {
                                    if(!fnd) { sentinel=false; errorMenu.updateText(formLabel+" is required."); break; }
                                    rasServer = valLabel;
                                }
				    		    else if(formLabel.equals("Port"))
                                {
                                    if(!fnd) { sentinel=false; errorMenu.updateText(formLabel+" is required."); break; }
                                    portValue = valLabel;
                                }
					        }
                            else if(this.currentForm.getFieldType(i)==1)
                            {
                            	if(formLabel.equals("Password"))
                            	{
                            		if(!fnd) { sentinel=false; errorMenu.updateText(formLabel+" is required."); break; }
	    	            			detPassword=valLabel;
	    	            			if(screenId==15)
	    	            				detPassword=valLabel.toString();
	    	            		}
                            }
                            else if(this.currentForm.getFieldType(i)==6)
                            {
			    				// Checkboxes: TC must be ticked, and Share Mobile is collected.
			    				// Save Password is written at once and shown in settings. Any
			    				// other box maps its label to setting 4, 5 or 7, or to 6 for Show
			    				// offline contacts, which also updates showOffline. These writes
			    				// happen during the walk, before the rest of the form has been
			    				// checked.
			    				if(this.currentForm.getValue(i).equals("TC"))
                                {
                                	if(!this.currentForm.isChecked(i)) { sentinel=false; errorMenu.updateText("You must agree to the terms and conditions."); break; }
                                }
								else if(this.currentForm.getValue(i).equals("Share Mobile")) shareChecked=this.currentForm.isChecked(i);
								else if(this.currentForm.getValue(i).equals("Save Password")) { writeSetting(1,(this.currentForm.isChecked(i)?1:0)); settingsMenu.setItem(0, -1, "Save Password", (byte)1, (readSetting(1)==1? "ON" : "OFF"), -1); }
								else
								{
									int reference;
									if(this.currentForm.getLabel(i).equals("MSN")) reference=4;
									else if(this.currentForm.getLabel(i).equals("Yahoo!")) reference=5;
									else if(this.currentForm.getLabel(i).equals("AIM")) reference=7;
									else reference=6;

									writeSetting(reference,(this.currentForm.isChecked(i)?1:0));

			    					if(this.currentForm.getLabel(i).equals("Show offline contacts"))
										showOffline=this.currentForm.isChecked(i);
								}
                            }
				        }

				        // Only a fully valid form is sent, each screen to its own request;
				        // otherwise the error popup (state 21) opens with the collected message.
				        if(sentinel)
				        {
                            switch(screenId)
                            {
							    case 4:
				    				// Adding by username keeps the name and the share choice for
				    				// the picker's Finish, or adds the contact into the only group
				    				// directly.
				    				pendingText=detUsername;
				    				addToContacts=shareChecked;

				    				if(showGroupPicker("Add to Group",getMenuState())>1)
				    				{
                       		 			setMenuState(8);
                       		 			repaint();
                       		 			break;
                        			}

								    showConnecting("Add Contact",0,"Processing...");
		            		    	network.addContact(null,null,detUsername,null,null,null,groupPickerMenu.getItemTag(0),shareChecked);
		            		    	break;
							    case 9:
                                    showConnecting("Update Details",0,"Processing...");
				  	       		    network.updateContact(displayName,detMobile,detUsername,detMsn,detYahoo,detAIM,selectedContact.getContactId(),selectedContact.getGroupId());
				  	       		    break;
	    					    case 11:
                         	        showConnecting("Create Room",0,"Processing...");
                                    network.sendRequest((short)705,roomName);
	                                break;
							    case 13:
                                    // Manual connection switches to TCP with the typed host and
                                    // port, then pings (command 2) to test it.
                                    RoshanMidletF.connectionMode = RoshanMidletF.tcpMode;
                                    ServerConfig.host=rasServer;
                                    ServerConfig.port=portValue;
							        showConnecting("Ping",0,"Testing Connection...");
							        network.sendCommand((short)2);
							        break;
                                case 14:
							        showConnecting("Forgot Details",0,"Requesting Info...");
                					network.forgotDetails(detMobile);
                                    break;
            		            case 15:
							        showConnecting("Login",0,"Connecting...");
							        network.login(detUsername,detPassword);
							        break;
                                case 17:
					                showConnecting("Make Call",0,"Retrieving Info...");
		                            network.requestCall(originNumber,destNumber,1);
	                                break;
                                case 22:
							        // IM setup adds the protocol's username, password and a zero
							        // flag to profileData before saving.
							        if(profileData==null)
										profileData=new PacketData((short)906);

                                	if(imType == 85)
                                	{
                                        showConnecting("MSN Setup",getMenuState(),"Processing...");
                    					profileData.add(new PacketField((short)15,userName));
                    					profileData.add(new PacketField((short)16,detPassword));
                    					profileData.add(new PacketField((short)17,(byte)0));
									}
                                	else if(imType == 86)
                                	{
                                        showConnecting("Yahoo! Setup",getMenuState(),"Processing...");
                    					profileData.add(new PacketField((short)18,userName));
                    					profileData.add(new PacketField((short)19,detPassword));
                    					profileData.add(new PacketField((short)20,(byte)0));
									}
									else if(imType == 87)
                                	{
                                        showConnecting("AIM Setup",getMenuState(),"Processing...");
                    					profileData.add(new PacketField((short)21,userName));
                    					profileData.add(new PacketField((short)22,detPassword));
                    					profileData.add(new PacketField((short)23,(byte)0));
									}

                    	            network.saveImSettings();
                                    break;
	    					    case 23:
				    			    showConnecting("Invite Friend",0,"Processing...");
					                network.inviteFriend(detMobile,displayName);
					                break;
					            case 30:
                                    showConnecting("Registration",0,"Registering User...");
          		        		    network.register(userName,detPassword,detMobile);
								    break;
	    			            case 34:
									activeMenu=null;
									// A search keeps its term in roomFilter so that paging repeats
									// it; activeMenu is cleared first.
									roomFilter=roomName;
					                showConnecting("Search Room",0,"Retrieving Info...");
		                            network.requestRooms(roomName,-1,null);
	                                break;
                                case 40:
							        showConnecting("Resend Code",0,"Processing...");
                					network.sendRequest((short)205,detMobile);
                                    break;
                                default:
                                	break;
                            }
                        }
                        else
							setMenuState(21);
                    }
				    else
				    	screenId=30;
                }

			    repaint();
		        break;
            case 8:
            {
                // Allow starts with both options on and turns each off when its box is unticked,
                // then accepts the request into the picked group, or into the only group.
                if(secondaryForm.getLabel(secondaryForm.getFocusIndex()).equals("Allow"))
                {
                    addToContacts=true;
                    shareMobile=true;

                    for(int i=0;i<secondaryForm.getFieldCount();i++)
						if(secondaryForm.getFieldType(i)==6)
						{
							if(secondaryForm.getValue(i).equals("Add to Contact List"))
							{
								if(!secondaryForm.isChecked(i))
									addToContacts=false;
						    }
						    else if(secondaryForm.getValue(i).equals("Share Mobile") && !secondaryForm.isChecked(i))
								shareMobile=false;
					    }

    				if(showGroupPicker("Add to Group",getMenuState())>1)
    				{
       		 			setMenuState(8);
       		 			display.setCurrent(this);
       		 			repaint();
       		 			break;
        			}

                    showConnecting("Accept Contact",0,"Processing...");
                    synchronized(pendingRequests)
                    {
                    	String[] alertHeader=(String[])pendingRequests.firstElement();
                    	network.acceptContact(alertHeader[0],addToContacts,shareMobile,groupPickerMenu.getItemTag(0));
                    }
                    break;
                }
                // Reject sends request 414 with the requester's name.
                if(secondaryForm.getLabel(secondaryForm.getFocusIndex()).equals("Reject"))
                {
                	showConnecting("Contact Request",0,"Processing...");
                	synchronized(pendingRequests)
                	{
                		String[] alertHeader=(String[])pendingRequests.firstElement();
                		network.sendRequest((short)414,alertHeader[0]);
                	}
                	break;
                }
				// View User opens the requester's address as a page.
				if(secondaryForm.getLabel(secondaryForm.getFocusIndex()).equals("View User"))
				{
					synchronized(pendingRequests)
					{
						startSession(((String[])pendingRequests.firstElement())[1],null,48);
					}
					repaint();
				}
			    break;
            }
            case 42:
            	// Manual opens the server form. HTTP is also stored as setting 10, while any other
            	// choice switches to TCP without storing it; both then ping with command 2.
            	if(this.currentForm.getLabel(this.currentForm.getFocusIndex()).equals("Manual"))
            	{
            		screenId=13;
            		repaint();
            		return;
            	}
            	if(this.currentForm.getLabel(this.currentForm.getFocusIndex()).equals("HTTP"))
            	{
            		RoshanMidletF.connectionMode=RoshanMidletF.httpMode;
            		writeSetting(10,RoshanMidletF.connectionMode);
            	}
            	else
            		RoshanMidletF.connectionMode=RoshanMidletF.tcpMode;
            	showConnecting("Connection",0,"Connecting...");
            	network.sendCommand((short)2);
            	break;
            case 43:
            	// The welcome screen buttons lead to login or registration.
            	if(this.currentForm.getLabel(this.currentForm.getFocusIndex()).equals("Login"))
            		screenId=15;
            	else if(this.currentForm.getLabel(this.currentForm.getFocusIndex()).equals("Registration"))
            		screenId=30;
            	repaint();
            	break;
			case 44:
			case 46:
			case 48:
			{
            	// settings[0] selects the kind of page action: "2" posts the link in settings[1]
            	// into the current chat as message type 5, "0" and "1" load settings[1] with the
            	// parameters in settings[2], and any other value offers photo upload sources
            	// (pendingAction 26).
            	String[] settings=imageLoader.getSelectedAction();
            	if(settings!=null)
            	{
            		if(settings[0].equals("2"))
            		{
            			synchronized(contactPanel)
            			{
            				ChatEntry chat=contactPanel.getChat(contactPanel.getCurrentIndex());
            				chat.addMessage(0,NetworkClient.credentials[0],"Sending Photo in progress...");
            				if(chat.getContactId()!=-1)
            				{
            					String dispName=null;
            					switch(chat.getProtocol())
            					{
            						case 1: dispName=chat.getUsername(); break;
            						case 4: dispName=chat.getMsnName(); break;
            						case 5: dispName=chat.getAimName(); break;
            						case 6: dispName=chat.getYahooName(); break;
            						default: break;
            					}
            					network.sendMessage((short)chat.getProtocol(),dispName,chat.getContactId(),settings[1],null,(short)5);
            				}
            				else if(chat.getChatId()!=null)
            					network.sendGroupMessage((short)chat.getProtocol(),chat.getChatId(),settings[1],chat.getType(),null,(short)5);
            			}
            			screenId=6;
            		}
            		else if(!settings[0].equals("0") && !settings[0].equals("1"))
            		{
            			activeMenu=new PopupMenu(this,28,"Upload Photos",getMenuState());
            			pendingAction=26;
            			activeMenu.addItem(-1, "From Camera", DeviceSupport.supportsCamera()? (byte)1 : (byte)2, null, -1);
            			activeMenu.addItem(-1, "From Storage", DeviceSupport.supportsFileAccess()? (byte)1 : (byte)2, null, -1);
            			setMenuState(28);
            		}
            		else
            			startSession(settings[1],settings[2],48);
            	}
            	repaint();
            	break;
			}
			case 45:
			case 47:
            {
        		// In browse state, Continue opens the selected file instead of sending.
        		if(screenId==47 && fileLoader.state==0)
        		{
        			fileLoader.openSelected();
        			break;
        		}

        		// pendingAction -1 (from Send Photo) sends the captured or chosen image into the
        		// current chat as type 2, then shows the chat.
        		if(pendingAction==-1)
                {
                	synchronized(contactPanel)
                	{
                		ChatEntry chat=contactPanel.getChat(contactPanel.getCurrentIndex());
                		chat.addMessage(0, NetworkClient.credentials[0], "Sending Photo in progress...");

	    	            if(chat.getContactId()!=-1)
	    		        {
	    			        String dispName=null;
	    			        switch(chat.getProtocol())
	    			        {
                        		case 1: dispName=chat.getUsername(); break;
                        		case 4: dispName=chat.getMsnName(); break;
                        		case 5: dispName=chat.getAimName(); break;
                        		case 6: dispName=chat.getYahooName(); break;
                        		default: break;
                    		}

		                    network.sendMessage((short)chat.getProtocol(),dispName,chat.getContactId(),"Sending Photo in progress...",
		                    		(screenId==45? cameraCapture.imageData : fileLoader.imageData),(short)2);
                    	}
                    	else if(chat.getChatId()!=null)
                    		network.sendGroupMessage((short)chat.getProtocol(),chat.getChatId(),null,chat.getType(),(screenId==45? cameraCapture.imageData : fileLoader.imageData),(short)2);
                	}

                	screenId=6;
            	}
                else if(pendingAction==26)
				{
					// Upload (pendingAction 26): the campaign comes from the page action's first
					// element, with 3 sent as 1; with a page open but no action selected, nothing
					// happens. Afterwards the page screen is shown and pendingAction is reset to
					// -1.
					short campaign=1;

					if(imageLoader!=null)
					{
                    	String[] settings=imageLoader.getSelectedAction();

                    	if(settings==null) return;
                    	campaign=Short.parseShort(settings[0]);

                    	if(campaign==3) campaign=1;
				    }
	                showConnecting("Upload Photos",0,"Processing...");
	        	    network.uploadPhoto((short)1,(screenId==45? cameraCapture.imageData : fileLoader.imageData),campaign);
                	screenId=48;
                	pendingAction=-1;
        		}

        		repaint();
        		break;
            }
			case 49:
				// Continue on the start screen opens the connection choice form.
				this.currentForm=new FormScreen("mig33",42,null);
				screenId=42;
				repaint();
				break;
			default:
				break;
		}
    }

    /**
     * Every text entry gets a new TextBox with Continue and Back, and FIRE maps to Continue;
     * maxLength and constraints are MIDP TextField values.
     */
    public void showInputBox(String pTitle,String pText,int maxLength,int constraints)
    {
        inputBox=new TextBox(pTitle,pText,maxLength,constraints);
        inputBox.setCommandListener(this);
        inputBox.removeCommand(editCmd);
        inputBox.removeCommand(finishCmd);
        inputBox.removeCommand(sendCmd);
        inputBox.addCommand(continueCmd);
        inputBox.addCommand(backCmd);
        display.setCurrent(inputBox);
        currentCmd=continueCmd;
    }

    /**
     * Key presses go through MultiME first.
     */
    public void keyPressed(int pKey)
    {
        MultiME.globalKeyPressed(this,pKey);
    }

    /**
     * The fixed states return their prebuilt menus; every other non-zero state uses activeMenu, so
     * activeMenu must be set before such a state is entered.
     */
    private PopupMenu getActiveMenu()
    {
    	if(getMenuState()==0) return null;
    	if(getMenuState()==3) return settingsMenu;
    	if(getMenuState()==1) return contactMenu;
    	if(getMenuState()==2) return groupMenu;
    	if(getMenuState()==8) return groupPickerMenu;
    	if(getMenuState()==10) return roomMenu;
    	if(getMenuState()==21) return errorMenu;
    	if(getMenuState()==20) return infoMenu;
    	if(getMenuState()==22) return blockMenu;
    	if(getMenuState()==23) return connectMenu;
    	if(getMenuState()==39) return mailMenu;
    	return activeMenu;
	}

	/**
	 * Draws four black rows starting at (x, y), each one pixel further left and down and 2 pixels
	 * wider, so the rows are 2, 4, 6 and 8 pixels wide and the narrowest is on top. The caller's
	 * colour is restored afterwards.
	 */
	public static void drawArrowUp(Graphics g, int x, int y)
	{
		int oldColor = g.getColor();

		g.setColor(0,0,0);

		for(int i = 0;i<4;i++)
		{
			g.drawLine(x, y,x + 1 + 2 * i, y);
			x--;
			y++;
		}

		g.setColor(oldColor);
	}

	/**
	 * Same rows as drawArrowUp, but they run upward from y-1, so the narrowest row is at the
	 * bottom.
	 */
	public static void drawArrowDown(Graphics g, int x, int y)
	{
		int oldColor = g.getColor();

		g.setColor(0,0,0);
		y--;

		for(int i = 0;i<4;i++)
		{
			g.drawLine(x, y,x+1+2*i, y);
			x--;
			y--;
		}

		g.setColor(oldColor);
	}

	/**
	 * Draws four columns from x rightward, each starting one pixel higher and 2, 4, 6 and 8 pixels
	 * tall, so the narrowest column is at x and the shape widens to the right.
	 */
	public static void drawArrowRight(Graphics g, int x, int y)
	{
		int oldColor = g.getColor();

		g.setColor(0,0,0);

		for(int i = 0;i<4;i++)
		{
			g.drawLine(x, y,x, y+2*i+1);
			x++;
			y--;
		}

		g.setColor(oldColor);
	}

	/**
	 * Columns run leftward from x-1 with the same heights, so the narrowest column is at x-1 and
	 * the shape widens to the left.
	 */
	public static void drawArrowLeft(Graphics g, int x, int y)
	{
  		int oldColor = g.getColor();

  		g.setColor(0,0,0);
  		x--;

  		for(int i = 0;i<4;i++)
		{
  			g.drawLine(x, y,x, y+2*i+1);
  			x--;
  			y--;
  		}

  		g.setColor(oldColor);
  	}

  	/**
  	 * Appends under the vector's lock, the same lock paint holds while it reads the head.
  	 */
  	public void addReceivedFile(PacketData messageObj)
    {
        synchronized(receivedFiles)
        {
            receivedFiles.addElement(messageObj);
        }
    }

 	/**
 	 * Removes the head; the queue must not be empty, because Vector.removeElementAt(0) throws
 	 * otherwise.
 	 */
 	public void removeReceivedFile()
   	{
        synchronized(receivedFiles)
        {
   	    	receivedFiles.removeElementAt(0);
        }
	}

    /**
     * Returns the head of the queue without removing it, or null when the queue is empty.
     */
    public PacketData peekReceivedFile()
    {
        synchronized(receivedFiles)
        {
            if(receivedFiles.size()>0)
                return (PacketData)receivedFiles.elementAt(0);
            return null;
        }
 	}

	/**
	 * First waits for the loading paint (or 10 seconds) and builds the menus. After that, each
	 * pass runs one calibration step, blinks the header every 750 ms while busy, or waits up to 30
	 * seconds to be notified.
	 */
	public void run()
	{
		while (true)
		{
			if(loading)
			{
				synchronized(this)
				{
					try { this.wait(10000);} catch(Exception ie) {}
				}
				buildMenus();
				loading=false;
		    	repaint();
			}
			else if(cameraTesting)
			{
				// One size is tested per pass: cameraStep is used and then incremented, so the
				// progress shown after size 1 is 20% and after size 8 is 90%. The following pass
				// marks calibration done and lists the results.
				if(cameraStep<=8)
				{
					captureSnapshot(cameraStep++);
		            activeMenu.updateText("Please wait.. "+(cameraStep*10)+"%");
				}
				else
				{
					cameraTesting=false;
					writeSetting(9,1);

					showCameraSettings();
		        }
		  		repaint();
			}
		    else if(blinkActive)
		    {
		        // Only the header strip is repainted for the blink.
		        blinkOn=!blinkOn;
				repaint(0, 0, screenWidth, panelTop);
		        try { Thread.sleep(750); } catch(Exception ex) { }
		    }
		    else
		    {
		        synchronized(this)
		        {
		            try { this.wait(30000); }
		            catch(Exception ex) {}
		        }
			}
		}
	}

    /**
     * Restores every static to its load-time value, assignment for assignment as in the static
     * initializer.
     */
    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("gd");
        totalImages=0;
        loadedImages=0;
        blinkActive=false;
        loading=true;
        cameraTesting=false;
        cameraCount=1;
        cameraStep=1;
        msnEnabled=false;
        yahooEnabled=false;
        aimEnabled=false;
        msnLoggedIn=false;
        yahooLoggedIn=false;
        aimLoggedIn=false;
        showOffline=false;
        chatRoomPage=1;
        phoneModel=null;
        cameraSizeMode=0;
        announcementText=null;
        announceMode=1;
        pendingAlert=null;
        pendingAlertMode=1;
        pendingBody=null;
        pendingTitle=null;
        pendingFlag=false;
        inputLocked=false;
        canContinue=false;
        loadStage=0;
        imageCache=new Hashtable();
        pendingAction=0;
        pendingText="";
        callbackNumber="";
        addToContacts=false;
        shareMobile=false;
        draftText="";
        connectionTypeSet=false;
        scrapbookUrl=null;
        announcementUrl=null;
        accountUrl=null;
        communityUrl=null;
        profileUrl=null;
        photoScrapUrl=null;
        mailUrl=null;
        counter=0;
        amountLabel="Amount (AUD$)";
        measureGraphics=Image.createImage(1,1).getGraphics();
    }

    /**
     * Up and Down move within an open popup, otherwise they scroll or move focus on the current
     * screen. Left and Right switch tabs on the list or chat, or move in the file browser and on
     * pages. Fire triggers the current command.
     */
    public void __keyPressed(int pKey)
    {
        switch(getGameAction(pKey))
        {
            case Canvas.UP:
                if(menuState>0)
                {
                    getActiveMenu().selectPrevious();
                    repaint();
                    break;
                }
                switch(screenId)
                {
                    case 1:
                    case 12:
                    case 18:
                    case 35:
                    case 36:
                    case 49:
                        secondaryForm.scrollUp();
                        repaint();
                        break;
                    case 6:
                        // Chat scrolling repaints only the panel area below the header, and only
                        // when the scroll call reports movement.
                        if(contactPanel.getChat(contactPanel.getCurrentIndex()).scrollUp())
                            repaint(0, panelTop, screenWidth, screenHeight-panelTop);
                        break;
                    case 10:
                        contactStore.moveUp();
                        repaint(0, panelTop, screenWidth, screenHeight-panelTop);
                        break;
                    case 44:
                    case 48:
                        imageLoader.scrollUp();
                        repaint();
                        break;
                    case 47:
                        fileLoader.moveUp();
                        repaint();
                        break;
                    default:
                        (screenId==8? secondaryForm : currentForm).focusPrevious();
                        repaint();
                        break;
                }
                break;
            case Canvas.LEFT:
                // With no popup open, Left and Right switch between tab 1 and tab 2 on the list
                // and chat screens.
                if(getMenuState()==0 && (screenId==10 || screenId==6))
                {
                    contactPanel.switchTab(1);
                    repaint();
                    break;
                }
                if(screenId!=48 && screenId!=44)
                {
                    if(screenId==47)
                    {
                        fileLoader.moveLeft();
                        repaint();
                    }
                    break;
                }
                imageLoader.scrollLeft();
                repaint();
                break;
            case Canvas.RIGHT:
                if(getMenuState()==0 && (screenId==10 || screenId==6))
                {
                    contactPanel.switchTab(2);
                    repaint();
                    break;
                }
                if(screenId!=48 && screenId!=44)
                {
                    if(screenId==47)
                    {
                        fileLoader.moveRight();
                        repaint();
                    }
                    break;
                }
                imageLoader.scrollRight();
                repaint();
                break;
            case Canvas.DOWN:
                if(getMenuState()>0)
                {
                    getActiveMenu().selectNext();
                    repaint();
                    break;
                }
                switch(screenId)
                {
                    case 1:
                    case 12:
                    case 18:
                    case 35:
                    case 36:
                    case 49:
                        secondaryForm.scrollDown();
                        repaint();
                        break;
                    case 6:
                        if(contactPanel.getChat(contactPanel.getCurrentIndex()).scrollDown())
                            repaint(0, panelTop, screenWidth, screenHeight-panelTop);
                        break;
                    case 10:
                        contactStore.moveDown();
                        repaint(0, panelTop, screenWidth, screenHeight-panelTop);
                        break;
                    case 44:
                    case 48:
                        imageLoader.scrollDown();
                        repaint();
                        break;
                    case 47:
                        fileLoader.moveDown();
                        repaint();
                        break;
                    default:
                        (screenId==8? secondaryForm : currentForm).focusNext();
                        repaint();
                        break;
                }
                break;
            case Canvas.FIRE:
                // Fire on a list item opens that item's menu and then runs Menu and Select, so the
                // entry selected after resetSelection acts at once.
                if(screenId==10 && getMenuState()==0)
                {
                    ContactItem tempItem=contactStore.getItem(contactStore.getCursor());
                    if(tempItem.getType()==3)
                    {
                        setMenuState(10);
                        roomMenu.resetSelection();
                    }
                    else if(tempItem.getType()==4)
                    {
                        setMenuState(39);
                        mailMenu.resetSelection();
                    }
                    else if(tempItem.getType()==1)
                    {
                        setMenuState(1);
                        boolean available=!(tempItem.isOnline() && tempItem.getStatus()==99);
                        if(mailUrl!=null)
                        {
                            if(available)
                                contactMenu.setItem(0, -1, "Chat", (byte)1, null, -1);
                            else if(tempItem.getUsername()!=null)
                                contactMenu.setItem(0, -1, "Send Mail", (byte)1, null, -1);
                            else
                                contactMenu.setItem(0, -1, "Chat", (byte)2, null, -1);
                        }
                        else
                            contactMenu.setItem(0, -1, "Chat", (available? (byte)1 : (byte)2), null, -1);
                        contactMenu.resetSelection();
                    }
                    else if(tempItem.getType()==0)
                    {
                        setMenuState(2);
                        groupMenu.resetSelection();
                    }
                    commandAction(menuCmd,this);
                    commandAction(selectCmd,this);
                    break;
                }
                // Other non-page screens run currentCmd, the command paint last set for the
                // positive key.
                if(screenId!=48 && screenId!=44 && screenId!=46)
                {
                    if(currentCmd!=null)
                        commandAction(currentCmd,this);
                    break;
                }
                // On pages, Fire confirms locked input; otherwise it runs the open popup's
                // command; otherwise it opens the page menu and selects in it.
                if(inputLocked)
                {
                    commandAction(selectCmd,this);
                    break;
                }
                if(currentCmd!=null && getMenuState()!=0)
                {
                    commandAction(currentCmd,this);
                    break;
                }
                commandAction(menuCmd,this);
                commandAction(selectCmd,this);
                break;
            default:
                // With no popup open, number keys 1, 3, 7 and 9 go to the contact list, and 3 and
                // 9 go to pages.
                if(getMenuState()==0)
                {
                    if(screenId==10)
                    {
                        if(pKey==Canvas.KEY_NUM3)
                            contactStore.handleKey3();
                        else if(pKey==Canvas.KEY_NUM9)
                            contactStore.handleKey9();
                        else if(pKey==Canvas.KEY_NUM1)
                            contactStore.handleKey1();
                        else if(pKey==Canvas.KEY_NUM7)
                            contactStore.handleKey7();
                    }
                    else if(screenId==48 || screenId==46 || screenId==44)
                    {
                        if(pKey==Canvas.KEY_NUM9)
                            imageLoader.handleKey9();
                        else if(pKey==Canvas.KEY_NUM3)
                            imageLoader.handleKey3();
                    }
                    repaint();
                }
                break;
        }
    }

    /**
     * Repeats and releases also go through MultiME; the __ variants do nothing.
     */
    public void keyRepeated(int pKey)
    {
        MultiME.globalKeyRepeated(this,pKey);
    }

    public void __keyRepeated(int pKey) {}

    public void keyReleased(int pKey)
    {
        MultiME.globalKeyReleased(this,pKey);
    }

    public void __keyReleased(int pKey) {}

    /**
     * Zeroes and nulls the statics, including imageCache and measureGraphics. The constructor and
     * getSmileyPixels use both, so staticClinitSuperClone has to run before another canvas is
     * built.
     */
    public static void staticSuperCleaningRoutine()
    {
        screenWidth=0;
        screenHeight=0;
        panelTop=0;
        panelHeight=0;
        totalImages=0;
        loadedImages=0;
        blinkActive=false;
        loading=false;
        cameraTesting=false;
        cameraCount=0;
        cameraStep=0;
        callerNumber=null;
        accountActivated=false;
        msnEnabled=false;
        yahooEnabled=false;
        aimEnabled=false;
        msnLoggedIn=false;
        yahooLoggedIn=false;
        aimLoggedIn=false;
        showOffline=false;
        chatRoomPage=0;
        phoneModel=null;
        cameraSizeMode=0;
        announcementText=null;
        announceMode=0;
        pendingAlert=null;
        pendingAlertMode=0;
        pendingBody=null;
        pendingTitle=null;
        pendingFlag=false;
        inputLocked=false;
        canContinue=false;
        loadStage=0;
        imageCache=null;
        pendingAction=0;
        pendingText=null;
        callbackNumber=null;
        addToContacts=false;
        shareMobile=false;
        screenId=0;
        draftText=null;
        connectionTypeSet=false;
        scrapbookUrl=null;
        announcementUrl=null;
        accountUrl=null;
        communityUrl=null;
        profileUrl=null;
        photoScrapUrl=null;
        mailUrl=null;
        counter=0;
        amountLabel=null;
        measureGraphics=null;
        plainFont=null;
        smallFont=null;
    }
}
