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
	public static MultiME multiME;

	// the bundled applications: list label and FakeMIDlet class
	private static final String[] appNames = { "Messenger" };
	private static final String[] appClasses = { "com.quavovia.Roshan.b" };

	// original names of the classes loaded so far, in load order
	private static Vector loaded = new Vector();

	public Display display;
	FakeMIDlet running;
	private List list;
	private Command exitCommand;
	private SplashCanvas splash;
	private boolean started;
	private boolean cleaned;

	public MultiME()
	{
		multiME = this;
	}

	public static void classLoaded(String name)
	{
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
		return RecordStore.openRecordStore(owner + "_" + name, create);
	}

	public static Image createImage(String path, String owner) throws java.io.IOException
	{
		return Image.createImage("/" + owner + path);
	}

	public static void globalKeyPressed(PublicKeys canvas, int keyCode)
	{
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
			display.setCurrent(splash);
		}
		else if (running != null)
		{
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
			if (cleaned)
			{
				// classes keep their statics between runs: give them back their initial values
				resetClasses(false);
				cleaned = false;
			}
			FakeMIDlet midlet = (FakeMIDlet) Class.forName(appClasses[index]).newInstance();
			running = midlet;
			midlet.startApp();
			Displayable current = FakeDisplay.getDisplay(midlet).getCurrent();
			if (current != null)
			{
				display.setCurrent(current);
			}
		}
		catch (Throwable e)
		{
			running = null;
			showList();
		}
	}

	void appDestroyed(FakeMIDlet midlet)
	{
		if (running == midlet)
		{
			running = null;
			FakeDisplay.remove(midlet);
			resetClasses(true);
			cleaned = true;
			showList();
		}
	}

	private static void resetClasses(boolean clean)
	{
		Vector names;
		synchronized (loaded)
		{
			names = new Vector();
			for (int i = 0; i < loaded.size(); i++)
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
	}
}
