package multime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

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
		User.soft("Exit");
		Phone.waitFor(() -> Phone.current() instanceof List, "the list after the client's Exit");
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
		Phone.waitFor(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != MultiME.multiME || Phone.current() == null,
				"the suite to end");
	}
}
