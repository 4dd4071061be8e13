/*
 * Runs the bundled applications inside one MIDlet, one at a time. startApp builds the application
 * list and shows a splash screen. Choosing a list entry calls launch, which creates the class at
 * the same index of appClasses, makes it running and starts it. FakeDisplay passes its screens to
 * the real display only while it is running. When the application calls notifyDestroyed,
 * appDestroyed returns to the list and queues a pass that clears the statics of every recorded
 * class; the next launch then re-initialises them in the order they were first loaded. Static
 * helpers prefix an owner string to record store and image names.
 */
package multime;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import app.splash.SplashCanvas;
import multime.misc.PublicKeys;

/**
 * The suite's MIDlet: it lists the bundled applications, runs one at a time as a FakeMIDlet, and keeps
 * each application's record stores and images apart by its owner string.
 */
public class MultiME extends MIDlet implements CommandListener
{
	/**
	 * Set by the constructor; FakeDisplay and FakeMIDlet reach the real MIDlet only through it, so
	 * it must be set before any application runs.
	 */
	public static MultiME multiME;

	// the bundled applications: list label and FakeMIDlet class
	private static final String[] appNames = { "Messenger" };
	/**
	 * Parallel to appNames: the selected list index is used directly as an index here, so both
	 * arrays must keep the same order and length.
	 */
	private static final String[] appClasses = { "com.quavovia.Roshan.b" };

	// original names of the classes loaded so far, in load order
	private static Vector loaded = new Vector();

	/**
	 * The real display, set on the first startApp and null until then.
	 */
	public Display display;
	/**
	 * The application whose screens reach the real display; null while the list is in front.
	 * FakeDisplay.setCurrent reads it under this object's lock, and appDestroyed clears it under
	 * the same lock, so a screen change cannot interleave with the end of a run.
	 */
	FakeMIDlet running;
	private List list;
	private Command exitCommand;
	private SplashCanvas splash;
	/**
	 * startApp runs again each time the platform resumes the MIDlet; this flag keeps the list and
	 * splash from being built twice.
	 */
	private boolean started;
	/**
	 * True from the end-of-run cleanup until the next launch, which then re-initialises statics
	 * instead of relying on class loading.
	 */
	private boolean cleaned;
	// how many classes the application had loaded when its construction ended
	private int constructionClasses;

	public MultiME()
	{
		multiME = this;
	}

	public static void classLoaded(String name)
	{
		// Each name is kept once, so its position marks its first load; a re-initialisation that
		// calls this again for a known name changes nothing.
		synchronized (loaded)
		{
			if (!loaded.contains(name))
			{
				loaded.addElement(name);
			}
		}
	}

	public static RecordStore openRecordStore(String name, boolean create, String owner) throws RecordStoreException
	{
		// Each owner gets its own namespace: owner "app" and name "prefs" open "app_prefs". The
		// whole prefixed name must fit the 32-character limit that RMS puts on record store names.
		return RecordStore.openRecordStore(owner + "_" + name, create);
	}

	public static Image createImage(String path, String owner) throws java.io.IOException
	{
		// The path is appended directly after the owner, so it needs its own leading slash: owner
		// "app" and path "/icon.png" load "/app/icon.png".
		return Image.createImage("/" + owner + path);
	}

	public static void globalKeyPressed(PublicKeys canvas, int keyCode)
	{
		// Hands the key straight to the canvas; nothing is filtered or remapped here.
		canvas.__keyPressed(keyCode);
	}

	public static void globalKeyReleased(PublicKeys canvas, int keyCode)
	{
		canvas.__keyReleased(keyCode);
	}

	public static void globalKeyRepeated(PublicKeys canvas, int keyCode)
	{
		canvas.__keyRepeated(keyCode);
	}

	public static boolean previewCommandAction(CommandListener listener, Command command, Displayable displayable)
	{
		return false;
	}

	protected void startApp()
	{
		if (!started)
		{
			started = true;
			display = Display.getDisplay(this);
			list = new List("MultiME", List.IMPLICIT, appNames, null);
			exitCommand = new Command("Exit", Command.EXIT, 1);
			list.addCommand(exitCommand);
			list.setCommandListener(this);
			splash = new SplashCanvas();
			splash.setMode(SplashCanvas.MODE_INFO);
			// The list is built here but is shown only when showList is called.
			display.setCurrent(splash);
		}
		else if (running != null)
		{
			// On resume, the running application's last screen is put back. If it has none,
			// getCurrent gives null, and MIDP leaves the current screen unchanged on
			// setCurrent(null).
			display.setCurrent(FakeDisplay.getDisplay(running).getCurrent());
		}
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		if (running != null)
		{
			try
			{
				// The application is always told the end is unconditional; exceptions it throws
				// are ignored so the suite can still exit.
				running.destroyApp(true);
			}
			catch (Exception e)
			{
			}
			running = null;
		}
	}

	public void showList()
	{
		display.setCurrent(list);
	}

	public void commandAction(Command command, Displayable displayable)
	{
		if (command == exitCommand)
		{
			// The running application is ended before the suite tells the platform it is done.
			destroyApp(true);
			notifyDestroyed();
		}
		else if (command == List.SELECT_COMMAND)
		{
			launch(list.getSelectedIndex());
		}
	}

	private void launch(int index)
	{
		try
		{
			// classes keep their statics between runs: give them back their initial values, each at the point
			// of the run where it was first loaded (before or after the application's construction)
			if (cleaned)
			{
				// constructionClasses is recorded only on a launch without prior cleanup, which is
				// the first one, so both ranges refer to that run's load order.
				resetClasses(false, 0, constructionClasses);
			}
			FakeMIDlet midlet = (FakeMIDlet) Class.forName(appClasses[index]).newInstance();
			if (cleaned)
			{
				resetClasses(false, constructionClasses, loaded.size());
				cleaned = false;
			}
			else
			{
				// On the first launch, the classes loaded by now belong to construction. If 5
				// names were loaded here and 12 by the end of the run, a later launch resets names
				// 0 to 4 before construction and 5 to 11 after it.
				constructionClasses = loaded.size();
			}
			// Set before startApp so that screens the application sets during startApp already
			// reach the real display through FakeDisplay.setCurrent.
			running = midlet;
			midlet.startApp();
			Displayable current = FakeDisplay.getDisplay(midlet).getCurrent();
			// Skipped when the application set no screen, which leaves whatever was shown before.
			if (current != null)
			{
				display.setCurrent(current);
			}
		}
		catch (Throwable e)
		{
			// Any failure leaves no application running and shows the list again: a missing class,
			// a wrong type, or an error thrown by the constructor or by startApp.
			running = null;
			showList();
		}
	}

	synchronized void appDestroyed(FakeMIDlet midlet)
	{
		// A call from an application that is no longer running does nothing, so a second
		// notifyDestroyed cannot reset statics twice.
		if (running == midlet)
		{
			running = null;
			FakeDisplay.remove(midlet);
			showList();
			// its screen may still have paints queued: its statics are reset once they have run
			display.callSerially(new Runnable()
			{
				// Runs on the event thread after the paints and events already queued; cleaned is
				// set only after every loaded class has been cleared.
				public void run()
				{
					resetClasses(true, 0, loaded.size());
					cleaned = true;
				}
			});
		}
	}

	/**
	 * Works on the index range [from, to) of the load order. The names are copied under the lock
	 * and the reset routines run after it is released, so classes loaded during the resets don't
	 * shift the loop.
	 */
	private static void resetClasses(boolean clean, int from, int to)
	{
		Vector names;
		synchronized (loaded)
		{
			names = new Vector();
			for (int i = from; i < to; i++)
			{
				names.addElement(loaded.elementAt(i));
			}
		}
		for (int i = 0; i < names.size(); i++)
		{
			resetClass((String) names.elementAt(i), clean);
		}
	}

	// calls the class's staticSuperCleaningRoutine (clean) or staticClinitSuperClone
	private static void resetClass(String name, boolean clean)
	{
		// Each recorded name maps to one class, and a name without a branch is ignored. A class
		// that records a new name therefore needs a branch here to be reset between runs.
		if (name.equals("com.quavovia.Roshan.b"))
		{
			if (clean) com.quavovia.Roshan.b.staticSuperCleaningRoutine(); else com.quavovia.Roshan.b.staticClinitSuperClone();
		}
		else if (name.equals("ba"))
		{
			if (clean) unnamed.TaggedValue.staticSuperCleaningRoutine(); else unnamed.TaggedValue.staticClinitSuperClone();
		}
		else if (name.equals("bb"))
		{
			if (clean) unnamed.ChoiceGroup.staticSuperCleaningRoutine(); else unnamed.ChoiceGroup.staticClinitSuperClone();
		}
		else if (name.equals("bc"))
		{
			if (clean) unnamed.CheckBoxField.staticSuperCleaningRoutine(); else unnamed.CheckBoxField.staticClinitSuperClone();
		}
		else if (name.equals("bd"))
		{
			if (clean) unnamed.FormContext.staticSuperCleaningRoutine(); else unnamed.FormContext.staticClinitSuperClone();
		}
		else if (name.equals("be"))
		{
			if (clean) unnamed.LinkText.staticSuperCleaningRoutine(); else unnamed.LinkText.staticClinitSuperClone();
		}
		else if (name.equals("bf"))
		{
			if (clean) unnamed.GradientLabelButton.staticSuperCleaningRoutine(); else unnamed.GradientLabelButton.staticClinitSuperClone();
		}
		else if (name.equals("bg"))
		{
			if (clean) unnamed.ImageRequest.staticSuperCleaningRoutine(); else unnamed.ImageRequest.staticClinitSuperClone();
		}
		else if (name.equals("bh"))
		{
			if (clean) unnamed.HttpRequest.staticSuperCleaningRoutine(); else unnamed.HttpRequest.staticClinitSuperClone();
		}
		else if (name.equals("bi"))
		{
			if (clean) unnamed.PhotoCapture.staticSuperCleaningRoutine(); else unnamed.PhotoCapture.staticClinitSuperClone();
		}
		else if (name.equals("bj"))
		{
			if (clean) unnamed.MainCanvas.staticSuperCleaningRoutine(); else unnamed.MainCanvas.staticClinitSuperClone();
		}
		else if (name.equals("bk"))
		{
			if (clean) unnamed.FormElement.staticSuperCleaningRoutine(); else unnamed.FormElement.staticClinitSuperClone();
		}
		else if (name.equals("bl"))
		{
			if (clean) unnamed.SelectOption.staticSuperCleaningRoutine(); else unnamed.SelectOption.staticClinitSuperClone();
		}
		else if (name.equals("bm"))
		{
			if (clean) unnamed.LinkRegion.staticSuperCleaningRoutine(); else unnamed.LinkRegion.staticClinitSuperClone();
		}
		else if (name.equals("bn"))
		{
			if (clean) unnamed.QueryPair.staticSuperCleaningRoutine(); else unnamed.QueryPair.staticClinitSuperClone();
		}
		else if (name.equals("bo"))
		{
			if (clean) unnamed.TextField.staticSuperCleaningRoutine(); else unnamed.TextField.staticClinitSuperClone();
		}
		else if (name.equals("bp"))
		{
			if (clean) unnamed.ChatWindow.staticSuperCleaningRoutine(); else unnamed.ChatWindow.staticClinitSuperClone();
		}
		else if (name.equals("bq"))
		{
			if (clean) unnamed.ColorGradient.staticSuperCleaningRoutine(); else unnamed.ColorGradient.staticClinitSuperClone();
		}
		else if (name.equals("bs"))
		{
			if (clean) unnamed.ContactItem.staticSuperCleaningRoutine(); else unnamed.ContactItem.staticClinitSuperClone();
		}
		else if (name.equals("bt"))
		{
			if (clean) unnamed.ContactList.staticSuperCleaningRoutine(); else unnamed.ContactList.staticClinitSuperClone();
		}
		else if (name.equals("bu"))
		{
			if (clean) unnamed.TextInput.staticSuperCleaningRoutine(); else unnamed.TextInput.staticClinitSuperClone();
		}
		else if (name.equals("bv"))
		{
			if (clean) unnamed.MenuOption.staticSuperCleaningRoutine(); else unnamed.MenuOption.staticClinitSuperClone();
		}
		else if (name.equals("bw"))
		{
			if (clean) unnamed.ItemList.staticSuperCleaningRoutine(); else unnamed.ItemList.staticClinitSuperClone();
		}
		else if (name.equals("bx"))
		{
			if (clean) unnamed.FormPage.staticSuperCleaningRoutine(); else unnamed.FormPage.staticClinitSuperClone();
		}
		else if (name.equals("by"))
		{
			if (clean) unnamed.Painter.staticSuperCleaningRoutine(); else unnamed.Painter.staticClinitSuperClone();
		}
		else if (name.equals("bz"))
		{
			if (clean) unnamed.PhotoStorage.staticSuperCleaningRoutine(); else unnamed.PhotoStorage.staticClinitSuperClone();
		}
		else if (name.equals("ca"))
		{
			if (clean) unnamed.PopupMenu.staticSuperCleaningRoutine(); else unnamed.PopupMenu.staticClinitSuperClone();
		}
		else if (name.equals("cc"))
		{
			if (clean) unnamed.ServerConnection.staticSuperCleaningRoutine(); else unnamed.ServerConnection.staticClinitSuperClone();
		}
		else if (name.equals("ce"))
		{
			if (clean) unnamed.GatewayConnection.staticSuperCleaningRoutine(); else unnamed.GatewayConnection.staticClinitSuperClone();
		}
	}
}
