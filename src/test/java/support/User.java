package support;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.microemu.device.ui.CommandUI;

import unnamed.ChatWindow;
import unnamed.FormPage;
import unnamed.MainCanvas;
import unnamed.PopupMenu;

/** Drives the client as a user would: keys, soft keys, text boxes, forms and menus. */
public class User
{
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	public static MainCanvas canvas;

	/** Starts the suite (once per JVM), passes the info screen and starts the client from the list. */
	public static MainCanvas launch() throws Exception
	{
		if (Phone.current() == null)
		{
			Phone.start();
			Phone.key(FIRE);
		}
		Phone.waitFor(() -> Phone.current() instanceof List, "the launcher's list");
		((List) Phone.current()).setSelectedIndex(0, true);
		Phone.fire(List.SELECT_COMMAND);
		Phone.waitFor(() -> {
			if (!(Phone.current() instanceof MainCanvas))
			{
				return false;
			}
			refresh(); // the client loads once its canvas has painted "Loading..."
			return !MainCanvas.loading && (MainCanvas.currentScreen == 49 || MainCanvas.currentScreen == 15);
		}, "the client");
		canvas = (MainCanvas) Phone.current();
		return canvas;
	}

	public static int screen()
	{
		return MainCanvas.currentScreen;
	}

	public static int state()
	{
		return canvas.getActionState();
	}

	public static void key(int code) throws Exception
	{
		Phone.key(code);
		refresh();
	}

	/** Fires the soft-key command of this label on the current screen. */
	public static void soft(String label) throws Exception
	{
		Command[] found = new Command[1];
		try
		{
			waitFor(() -> (found[0] = command(label)) != null, "");
		}
		catch (AssertionError e)
		{
			throw new AssertionError("no soft key " + label + " on screen " + screen() + " state " + state());
		}
		Phone.fire(found[0]);
		refresh();
	}

	/** Whether the current screen offers a soft key of this label. */
	public static boolean hasSoft(String label) throws Exception
	{
		refresh();
		return command(label) != null;
	}

	/** Looks on the emulator's event thread: a paint there (the canvas's own repaint) removes every soft key and
	 * adds the screen's again, so a look from this thread in between misses them. */
	private static Command command(String label) throws Exception
	{
		Command[] found = new Command[1];
		boolean[] done = new boolean[1];
		Phone.display().getDisplay().callSerially(() -> {
			try
			{
				Object[] commands = Phone.display().getCurrentUI().getCommandsUI().toArray();
				for (int i = 0; i < commands.length && found[0] == null; i++)
				{
					Command c = ((CommandUI) commands[i]).getCommand();
					found[0] = c.getLabel().equals(label) ? c : null;
				}
			}
			finally
			{
				done[0] = true;
			}
		});
		Phone.waitFor(() -> done[0], "the soft keys");
		return found[0];
	}

	/** Types into the open text box and confirms it. */
	public static void type(String text) throws Exception
	{
		Phone.waitFor(() -> Phone.current() instanceof TextBox, "a text box");
		((TextBox) Phone.current()).setString(text);
		soft("Continue");
		Phone.waitFor(() -> Phone.current() == canvas, "the canvas");
	}

	/** The page on screen: the popup page for the popup screens, else the form page. */
	public static FormPage page()
	{
		int s = screen();
		return s == 1 || s == 8 || s == 12 || s == 18 || s == 35 || s == 36 || s == 49 ? canvas.popupPage : canvas.page;
	}

	/** Lets the emulator repaint the screen: the canvas sets its soft keys while it paints. */
	public static void refresh() throws Exception
	{
		Phone.paint();
	}

	/** Moves the focus down (wrapping back up) to the field with this label or checkbox value. */
	public static void focus(String label) throws Exception
	{
		refresh();
		for (int n = 0; n < 60; n++)
		{
			FormPage page = page();
			int i = page.getFocusedIndex();
			if (label.equals(page.getLabel(i)) || page.getFieldType(i) == 6 && label.equals(page.getValue(i)))
			{
				return;
			}
			key(n < 30 ? DOWN : UP);
		}
		throw new AssertionError("no field " + label + " on screen " + screen());
	}

	public static void fill(String label, String text) throws Exception
	{
		focus(label);
		soft("Edit");
		type(text);
	}

	public static void press(String button) throws Exception
	{
		focus(button);
		soft("Continue");
	}

	/** Selects this label in the open menu (opening the screen's menu first if none is open). */
	public static void choose(String label) throws Exception
	{
		if (state() == 0)
		{
			soft("Menu");
		}
		PopupMenu menu = menu();
		for (int n = 0; n <= menu.size(); n++)
		{
			if (label.equals(menu.getLabel(menu.getSelectedIndex())))
			{
				soft("Select");
				return;
			}
			key(DOWN);
		}
		throw new AssertionError("no menu item " + label);
	}

	/** The popup menu or dialog open on the canvas, or null. */
	public static PopupMenu menu() throws Exception
	{
		Method m = MainCanvas.class.getDeclaredMethod("getActiveMenu");
		m.setAccessible(true);
		return (PopupMenu) m.invoke(canvas);
	}

	/** The labels of the open menu, each followed by '|'. */
	public static String menuLabels() throws Exception
	{
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < menu().size(); i++)
		{
			s.append(menu().getLabel(i)).append('|');
		}
		return s.toString();
	}

	/** The value shown beside an item of the open menu ("ON", "OFF", "*", "(0/25)", ...). */
	public static String menuValue(String label) throws Exception
	{
		Field f = PopupMenu.class.getDeclaredField("items");
		f.setAccessible(true);
		Vector items = (Vector) f.get(menu());
		for (int i = 0; i < items.size(); i++)
		{
			Object[] item = (Object[]) items.elementAt(i);
			if (label.equals(item[1]))
			{
				return (String) item[3];
			}
		}
		throw new AssertionError("no menu item " + label);
	}

	/** The text of the open dialog. */
	public static String dialogText() throws Exception
	{
		Field f = PopupMenu.class.getDeclaredField("text");
		f.setAccessible(true);
		return (String) f.get(menu());
	}

	public static void waitFor(Phone.Condition c, String what) throws Exception
	{
		Phone.waitFor(() -> {
			refresh();
			return c.holds();
		}, what);
	}

	public static void waitScreen(int screen) throws Exception
	{
		waitFor(() -> screen() == screen && state() != 23, "screen " + screen);
		refresh(); // the canvas builds the screen's page when it paints
	}

	/** First run: Continue, Connection Type > Manual with the stand-in's address, Connect: the welcome screen. */
	public static void connect() throws Exception
	{
		if (screen() == 49)
		{
			soft("Continue");
		}
		waitScreen(42);
		press("Manual");
		waitScreen(13);
		fill("Server", "127.0.0.1");
		fill("Port", "" + Server.get().getTcpPort());
		press("Connect");
		waitScreen(43);
	}

	/** From the welcome screen: registers, then closes the confirmation on the way to the login screen;
	 * returns the confirmation's text (it shows the activation code). */
	public static String register(String user, String password, String mobile) throws Exception
	{
		press("Registration");
		waitScreen(30);
		fill("Username", user);
		fill("Password", password);
		fill("Mobile Number", mobile);
		focus("TC");
		key(FIRE);
		press("Submit");
		waitFor(() -> state() == 20, "the registration's confirmation");
		String text = dialogText();
		soft("Continue");
		waitScreen(15);
		return text;
	}

	/** On the login screen: logs in and waits for what follows the login. */
	public static void login(String user, String password) throws Exception
	{
		fill("Username", user);
		fill("Password", password);
		press("Login");
		waitFor(() -> screen() != 15 || state() == 21, "the login's reply");
	}

	/** Exit: at once on the login, connection-type and first-run screens, else from the menu (logging out first);
	 * waits for the launcher's list. */
	public static void exit() throws Exception
	{
		if (screen() == 15 || screen() == 42 || screen() == 49)
		{
			soft("Exit");
		}
		else
		{
			choose("Exit");
		}
		try
		{
			Phone.waitFor(() -> Phone.current() instanceof List, "the launcher's list");
		}
		catch (AssertionError e)
		{
			throw new AssertionError("no launcher's list after Exit: screen " + screen() + " state " + state()
					+ (menu() != null ? " " + dialogText() : ""));
		}
	}

	/** After the login of an account not yet activated: the activation screen, "Remind me later": the contact list. */
	public static void remindLater() throws Exception
	{
		waitScreen(41);
		press("Remind me later");
		waitScreen(10);
	}

	/** Sets up the user (registered if new) with these contacts in a session of its own, logged out again; then
	 * starts the client and logs in to the contact list. */
	public static void startWithContacts(String user, String password, String mobile, String... contacts)
			throws Exception
	{
		Peer self = Peer.login(user, password, mobile);
		for (int i = 0; i < contacts.length; i++)
		{
			self.request(401, 3, contacts[i]);
		}
		self.request(300);
		self.close();
		launch();
		loginToList(user, password);
	}

	/** From the client's start: connects if needed, logs in from the welcome or login screen and passes the
	 * activation screen with "Remind me later": the contact list. */
	public static void loginToList(String user, String password) throws Exception
	{
		if (screen() == 49)
		{
			connect();
		}
		if (screen() == 43)
		{
			press("Login");
			waitScreen(15);
		}
		login(user, password);
		if (screen() == 41)
		{
			press("Remind me later");
		}
		waitScreen(10);
	}

	/** On the contact list: moves the selection to the row with this display name. */
	public static void select(String name) throws Exception
	{
		for (int n = 0; n < 40; n++)
		{
			if (name.equals(canvas.contactList.getItem(canvas.contactList.getSelectedIndex()).getNickname()))
			{
				return;
			}
			key(DOWN);
		}
		StringBuffer rows = new StringBuffer();
		for (int i = 0; i < canvas.contactList.getCount(); i++)
		{
			rows.append(canvas.contactList.getItem(i).getNickname()).append('|');
		}
		throw new AssertionError("no contact " + name + " in " + rows);
	}

	/** The chat on screen. */
	public static ChatWindow chat()
	{
		return canvas.gradient.getChat(canvas.gradient.getCurrentIndex());
	}

	/** The chat's lines as shown: "sender: text", or the text alone for event lines. */
	public static Vector lines(ChatWindow chat) throws Exception
	{
		Field f = ChatWindow.class.getDeclaredField("messages");
		f.setAccessible(true);
		Vector lines = new Vector();
		Vector messages = (Vector) f.get(chat);
		synchronized (messages)
		{
			for (int i = 0; i < messages.size(); i++)
			{
				Object[] m = (Object[]) messages.elementAt(i);
				lines.addElement((m[1] == null ? "" : m[1] + ": ") + m[2]);
			}
		}
		return lines;
	}

	/** In a chat: Write, the text, Send. */
	public static void write(String text) throws Exception
	{
		soft("Write");
		Phone.waitFor(() -> Phone.current() instanceof TextBox, "a text box");
		((TextBox) Phone.current()).setString(text);
		soft("Send");
		Phone.waitFor(() -> Phone.current() == canvas, "the canvas");
	}
}
