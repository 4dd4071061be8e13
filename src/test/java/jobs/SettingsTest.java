package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

import support.Phone;
import support.User;
import unnamed.PopupMenu;

/** Job 17: Settings (Save Password, Sound, Camera Settings, Camera Retest, About, current connection), kept across a restart. */
public class SettingsTest
{
	/** The value shown beside a menu item ("ON", "OFF", "*", ...). */
	static String value(String label) throws Exception
	{
		PopupMenu menu = User.menu();
		Field f = PopupMenu.class.getDeclaredField("items");
		f.setAccessible(true);
		Vector items = (Vector) f.get(menu);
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

	static void loginToList(String user, String password) throws Exception
	{
		User.login(user, password);
		User.waitScreen(41);
		User.press("Remind me later");
		User.waitScreen(10);
	}

	@Test
	public void settingsKeptAcrossRestart() throws Exception
	{
		User.launch();
		User.connect();
		User.register("jfs", "pass1", "0400001701");
		loginToList("jfs", "pass1");
		openSettings();
		assertEquals("TCP", value("Current Conn."));
		assertTrue(User.menu().isDisabled(3));
		assertEquals("ON", value("Sound"));
		User.choose("Sound");
		assertEquals("OFF", value("Sound"));
		User.choose("Save Password");
		assertEquals("OFF", value("Save Password"));
		User.choose("Camera Settings"); // the first time, the resolutions are probed first
		User.waitFor(() -> User.state() == 36, "the resolution list");
		assertEquals("*", value("Camera Default"));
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
		assertEquals(15, User.screen());
		User.refresh();
		assertEquals("jfs", User.page().getValue(0));
		assertTrue("password not kept", User.page().getValue(1) == null || User.page().getValue(1).length() == 0);
		loginToList("jfs", "pass1");
		openSettings();
		assertEquals("OFF", value("Sound"));
		assertEquals("OFF", value("Save Password"));
		User.choose("Camera Settings"); // already probed: the list at once, 320x240 chosen
		assertEquals(36, User.state());
		assertEquals("*", value("320x240"));
		User.key(User.DOWN);
		User.soft("Back");
		User.choose("Camera Retest");
		assertEquals(40, User.state());
		User.waitFor(() -> User.state() == 36, "the resolution list after the retest");
		assertEquals("*", value("320x240"));
	}
}
