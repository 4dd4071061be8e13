package multime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

import app.splash.SplashCanvas;
import support.Phone;

public class LauncherTest
{
	@Test
	public void showsInfoThenListAndExits() throws Exception
	{
		Phone.start();
		assertTrue(Phone.current() instanceof SplashCanvas);
		Phone.key(-5);
		Phone.waitFor(() -> Phone.current() instanceof List, "the list");
		List list = (List) Phone.current();
		assertEquals("Messenger", list.getString(0));
		Phone.command("Exit");
		Phone.waitFor(() -> MultiME.multiME.running == null && org.microemu.MIDletBridge.getMIDletAccess() == null
				|| Phone.current() == null, "the suite to end");
	}
}
