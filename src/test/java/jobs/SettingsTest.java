/*
 * Changes client settings for a new user and checks that they survive an exit and relaunch.
 * openSettings waits for the Settings menu in state 3, whose items the checks read through
 * User.menuValue, and labelStarting finds an item whose text goes on after a fixed prefix. Camera
 * Settings is opened before and after the restart to show that the probe runs only once and that
 * the chosen resolution stays marked.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import support.Phone;
import support.User;
import unnamed.PopupMenu;

/** Settings (Save Password, Sound, Camera Settings, Camera Retest, About, current connection), kept across a restart. */
public class SettingsTest
{
	/**
	 * Returns the first label with that prefix, skipping null labels, and fails the test when none
	 * matches.
	 */
	static String labelStarting(String prefix) throws Exception
	{
		PopupMenu menu = User.menu();
		for (int i = 0; i < menu.size(); i++)
		{
			if (menu.getLabel(i) != null && menu.getLabel(i).startsWith(prefix))
			{
				return menu.getLabel(i);
			}
		}
		throw new AssertionError("no menu item " + prefix + "...");
	}

	static void openSettings() throws Exception
	{
		User.choose("Settings");
		User.waitFor(() -> User.state() == 3, "the Settings menu");
	}

	@Test
	public void settingsKeptAcrossRestart() throws Exception
	{
		User.launch();
		User.connect();
		User.register("jfs", "pass1", "0400001701");
		User.login("jfs", "pass1");
		User.remindLater();
		openSettings();
		assertEquals("TCP", User.menuValue("Current Conn."));
		// Menu item 3 must be disabled on this connection.
		assertTrue(User.menu().isDisabled(3));
		assertEquals("ON", User.menuValue("Sound"));
		User.choose("Sound");
		assertEquals("OFF", User.menuValue("Sound"));
		User.choose("Save Password");
		assertEquals("OFF", User.menuValue("Save Password"));
		User.choose("Camera Settings"); // the first time, the resolutions are probed first
		User.waitFor(() -> User.state() == 36, "the resolution list");
		// The marked resolution is Camera Default until 320x240 is chosen, which returns to the
		// Settings menu in state 3.
		assertEquals("*", User.menuValue("Camera Default"));
		User.choose("320x240");
		assertEquals(3, User.state());
		User.choose(labelStarting("About "));
		assertEquals(1, User.screen());
		User.soft("Close");
		assertEquals(3, User.state());

		User.soft("Back");
		User.choose("Exit"); // logs out and ends the client
		Phone.waitFor(() -> Phone.current() instanceof javax.microedition.lcdui.List, "the launcher's list");
		User.launch();
		// After the restart the login form, screen 15, keeps the username but, with Save Password
		// OFF, not the password.
		assertEquals(15, User.screen());
		User.refresh();
		assertEquals("jfs", User.page().getValue(0));
		assertTrue("password not kept", User.page().getValue(1) == null || User.page().getValue(1).length() == 0);
		User.login("jfs", "pass1");
		User.remindLater();
		openSettings();
		assertEquals("OFF", User.menuValue("Sound"));
		assertEquals("OFF", User.menuValue("Save Password"));
		User.choose("Camera Settings"); // already probed: the list at once, 320x240 chosen
		assertEquals(36, User.state());
		assertEquals("*", User.menuValue("320x240"));
		// The choice survives both Back and the retest that follows.
		User.key(User.DOWN);
		User.soft("Back");
		User.choose("Camera Retest"); // probes again (state 40), then the list
		User.waitFor(() -> User.state() == 36, "the resolution list after the retest");
		assertEquals("*", User.menuValue("320x240"));
	}
}
