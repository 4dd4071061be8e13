/*
 * Starts the phone, passes the splash to the launcher list and launches the Messenger client
 * twice, checking that Exit returns to the list without a failing paint and that the relaunch
 * builds a new canvas starting at screen 49 in state 0. The suite's own Exit then ends it.
 */
package multime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;

import app.splash.SplashCanvas;
import support.Phone;
import support.User;
import unnamed.ContactList;
import unnamed.MainCanvas;

public class LauncherTest
{
	@Test
	public void infoListClientExitAndRestart() throws Exception
	{
		Phone.start();
		assertTrue(Phone.current() instanceof SplashCanvas);
		Phone.key(User.FIRE);
		Phone.waitFor(() -> Phone.current() instanceof List, "the list");
		assertEquals("Messenger", ((List) Phone.current()).getString(0));

		MainCanvas first = User.launch();
		assertTrue(MultiME.multiME.running instanceof com.quavovia.Roshan.b);
		assertEquals(49, User.screen());
		// the client's Exit with a paint of its screen queued behind it, as the phone queues them
		Throwable[] thrown = new Throwable[1];
		Display display = Phone.display().getDisplay();
		display.callSerially(() -> Phone.command("Exit"));
		display.callSerially(() -> {
			try
			{
				first.paint(Image.createImage(first.getWidth(), first.getHeight()).getGraphics());
			}
			catch (Throwable e)
			{
				// The paint runs on the display thread, so its failure is stored here for the
				// assertion after the wait instead of being thrown.
				thrown[0] = e;
			}
		});
		Phone.waitFor(() -> Phone.current() instanceof List, "the list after the client's Exit");
		assertNull("a paint queued behind the Exit", thrown[0]);
		// After Exit no client may be left running.
		assertEquals(null, MultiME.multiME.running);

		MainCanvas second = User.launch();
		assertNotSame(first, second);
		assertEquals(49, User.screen());
		assertEquals(0, User.state());
		// a class first loaded after the client's construction gets its statics from the new canvas
		assertEquals(MainCanvas.contentHeight - 2 * ContactList.padding, ContactList.viewHeight);
		User.soft("Exit");
		Phone.waitFor(() -> Phone.current() instanceof List, "the list");

		Phone.command("Exit");
		// The wait ends when the bridge reports another MIDlet or nothing is on screen.
		Phone.waitFor(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != MultiME.multiME || Phone.current() == null,
				"the suite to end");
	}
}
