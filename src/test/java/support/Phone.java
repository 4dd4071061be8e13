package support;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

/** The suite running in MicroEmulator's Headless mode in this JVM, driven as a user would. */
public class Phone
{
	public static void start() throws Exception
	{
		System.setProperty("java.awt.headless", "true");
		System.setProperty("supports.video.capture", "true");
		System.setProperty("user.home", java.nio.file.Files.createTempDirectory("phone").toString());
		Thread t = new Thread(() -> org.microemu.app.Headless.main(new String[] { "--rms", "memory",
				"--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem", "--propertiesjad",
				"multime.jad", "multime.MultiME" }));
		t.setDaemon(true);
		t.start();
		waitFor(() -> current() != null, "the suite to start");
	}

	public static DisplayAccess display()
	{
		MIDletAccess access = MIDletBridge.getMIDletAccess();
		return access == null ? null : access.getDisplayAccess();
	}

	public static Displayable current()
	{
		DisplayAccess d = display();
		return d == null ? null : d.getCurrent();
	}

	public static void key(int code)
	{
		display().keyPressed(code);
		display().keyReleased(code);
	}

	public static void command(String label)
	{
		Displayable d = current();
		Vector commands = display().getCurrentUI().getCommandsUI();
		for (int i = 0; i < commands.size(); i++)
		{
			Command c = ((CommandUI) commands.elementAt(i)).getCommand();
			if (c.getLabel().equals(label))
			{
				display().commandAction(c, d);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + d);
	}

	/** Fires a command on the emulator's event thread, as a phone does (MIDP serializes commands with paint). */
	public static void fire(Command c) throws Exception
	{
		Displayable d = current();
		boolean[] done = new boolean[1];
		display().getDisplay().callSerially(() -> {
			try
			{
				display().commandAction(c, d);
			}
			finally
			{
				done[0] = true;
			}
		});
		waitFor(() -> done[0], "a command");
	}

	/** Paints the current screen into an image, on the emulator's event thread (keys and commands run there). */
	public static Image paint() throws Exception
	{
		Displayable d = current();
		Image image = Image.createImage(d.getWidth(), d.getHeight());
		Graphics g = image.getGraphics();
		boolean[] done = new boolean[1];
		display().getDisplay().callSerially(() -> {
			try
			{
				display().paint(g);
			}
			finally // the emulator's drawRGB doesn't clip: a paint may throw where a phone would clip
			{
				done[0] = true;
			}
		});
		waitFor(() -> done[0], "a paint");
		return image;
	}

	public interface Condition
	{
		boolean holds() throws Exception;
	}

	public static void waitFor(Condition c, String what) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		while (!c.holds())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}
}
