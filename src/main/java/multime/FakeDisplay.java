package multime;

import java.util.Hashtable;

import javax.microedition.lcdui.Displayable;

/**
 * One bundled application's display: it remembers the application's own current screen and shows it on
 * the real display only while that application is in front.
 */
public class FakeDisplay
{
	private static Hashtable displays = new Hashtable();

	private FakeMIDlet midlet;
	private Displayable current;

	private FakeDisplay(FakeMIDlet midlet)
	{
		this.midlet = midlet;
	}

	public static FakeDisplay getDisplay(FakeMIDlet midlet)
	{
		synchronized (displays)
		{
			FakeDisplay display = (FakeDisplay) displays.get(midlet);
			if (display == null)
			{
				display = new FakeDisplay(midlet);
				displays.put(midlet, display);
			}
			return display;
		}
	}

	// the application has ended: it has no screen any more
	static void remove(FakeMIDlet midlet)
	{
		FakeDisplay display = (FakeDisplay) displays.remove(midlet);
		if (display != null)
		{
			display.current = null;
		}
	}

	public Displayable getCurrent()
	{
		return current;
	}

	public void setCurrent(Displayable displayable)
	{
		synchronized (MultiME.multiME)
		{
			current = displayable;
			if (MultiME.multiME.running == midlet)
			{
				MultiME.multiME.display.setCurrent(displayable);
			}
		}
	}
}
