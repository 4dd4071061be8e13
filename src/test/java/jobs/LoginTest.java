/*
 * Checks the login form's own checks for empty fields, the server's rejection of a wrong password,
 * and the Save Password option across client restarts, for the account "logan". A peer session
 * logs that account in once before the client starts. The tests run in name order, each continuing
 * from the previous one's screen, screen 15 being the login form. index and value find a form
 * field by its label, or a field of type 6 by its value, so the tests can read what the client
 * restored.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import support.Peer;
import support.User;
import unnamed.FormPage;

/** Login with a saved username and password (Save Password on and off), a wrong password answered with the
 * server's error, an empty required field caught by the form. The tests run in order, each from where the last ended. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest
{
	@BeforeClass
	public static void account() throws Exception
	{
		// The peer session is closed at once; only its account is used afterwards.
		Peer.login("logan", "pass1", "0400000401").close();
	}

	@Test
	public void a_emptyRequiredFieldCaughtByTheForm() throws Exception
	{
		User.launch();
		User.connect();
		User.press("Login");
		User.waitScreen(15);
		User.press("Login");
		// State 21 is the error popup; the form stops at the first empty field, Username before
		// Password.
		assertEquals(21, User.state());
		assertEquals("Username is required.", User.dialogText());
		User.soft("Back");
		User.fill("Username", "logan");
		User.press("Login");
		assertEquals(21, User.state());
		assertEquals("Password is required.", User.dialogText());
		User.soft("Back");
		assertEquals(15, User.screen());
	}

	@Test
	public void b_wrongPasswordAnsweredWithTheServersError() throws Exception
	{
		// The wrong password leaves the form on screen 15 with the server's message in the popup.
		User.login("logan", "wrong");
		assertEquals(21, User.state());
		assertEquals("Incorrect username or password.", User.dialogText());
		User.soft("Back");
		assertEquals(15, User.screen());
		assertEquals(0, User.state());
	}

	@Test
	public void c_savedPasswordFillsTheFormAfterARestart() throws Exception
	{
		// Save Password is checked at this point, so after login and a restart both fields come
		// back filled.
		assertTrue(User.page().isChecked(index("Save Password")));
		// The username is typed in upper case yet read back in lower case after the restart.
		User.loginToList("LOGAN", "pass1");
		User.exit();
		User.launch();
		assertEquals(15, User.screen());
		assertEquals("logan", value("Username"));
		assertEquals("pass1", value("Password"));
		User.press("Login");
		User.remindLater();
	}

	@Test
	public void d_savePasswordOffKeepsOnlyTheUsername() throws Exception
	{
		User.exit();
		User.launch();
		User.focus("Save Password");
		User.key(User.FIRE);
		// Fire toggles the checkbox off; after the next restart the password is empty or null but
		// the username stays.
		assertFalse(User.page().isChecked(index("Save Password")));
		User.press("Login");
		User.remindLater();
		User.exit();
		User.launch();
		assertEquals("logan", value("Username"));
		assertTrue(value("Password") == null || value("Password").length() == 0);
		assertFalse(User.page().isChecked(index("Save Password")));
	}

	private static int index(String label)
	{
		FormPage page = User.page();
		for (int i = 0; i < page.getFieldCount(); i++)
		{
			// Since && binds before ||, a field matches by label, or by value only when its type
			// is 6.
			if (label.equals(page.getLabel(i)) || page.getFieldType(i) == 6 && label.equals(page.getValue(i)))
			{
				return i;
			}
		}
		throw new AssertionError("no field " + label);
	}

	private static String value(String label)
	{
		return User.page().getValue(index(label));
	}
}
