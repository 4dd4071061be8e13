/*
 * Sets up, uses, edits and removes an MSN account in the client as the user jgim, with the peer
 * jgpal signed in on MSN as pal@msn through requests 906 and 206. The tests run in name order on
 * one client session. The first adds pal@msn as a contact and signs in, the second saves new
 * details and checks that a reconnect signs in again, and the third removes the account. listed,
 * msnMenu and removeOffered read the contact list and the popup menu, and reconnectAndLogIn drops
 * the server connection to force a fresh login.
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
import support.Server;
import support.User;
import unnamed.ContactList;
import unnamed.MainCanvas;
import unnamed.PopupMenu;

/**
 * Other IM (MSN here), run in this order by one user: set up, sign in and out, edit, auto sign-in at login, remove.
 * The stand-in's MSN network is the MSN accounts set up on it: the peer's "pal@msn" is signed in.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OtherImTest
{
	/**
	 * Shared by the class; its MSN name is what the user's list shows only while signed in to MSN.
	 */
	private static Peer pal;

	@BeforeClass
	public static void msnPalAndNewUserOnTheList() throws Exception
	{
		pal = Peer.login("jgpal", "pass1", "0400001699");
		pal.request(906, 15, "pal@msn", 16, "secret");
		pal.request(206, 1, 2, 2, 1, 3, false);
		User.launch();
		User.connect();
		User.register("jgim", "pass1", "0400001601");
		User.loginToList("jgim", "pass1");
	}

	/**
	 * Compares every row's nickname with the name; false when none match.
	 */
	private static boolean listed(String name)
	{
		ContactList list = User.canvas.contactList;
		for (int i = 0; i < list.getCount(); i++)
		{
			if (name.equals(list.getItem(i).getNickname()))
			{
				return true;
			}
		}
		return false;
	}

	private static void msnMenu() throws Exception
	{
		User.choose("Other IM");
		// State 27 is the Other IM menu and 24 the MSN menu, which later waits check for.
		assertEquals(27, User.state());
		User.choose("MSN");
		assertEquals(24, User.state());
	}

	/**
	 * Returns whether the Remove IM item of the open menu is enabled; a menu without the item
	 * fails the test.
	 */
	private static boolean removeOffered() throws Exception
	{
		PopupMenu menu = User.menu();
		for (int i = 0; i < menu.size(); i++)
		{
			if ("Remove IM".equals(menu.getLabel(i)))
			{
				return !menu.isDisabled(i);
			}
		}
		throw new AssertionError("no Remove IM");
	}

	/** The connection drops (as a lost network does): back to the login screen, and the user logs in again. */
	private static void reconnectAndLogIn() throws Exception
	{
		// The drop brings up the error popup (state 21), and the new login is what runs the
		// login-time MSN sign-in.
		Server.get().dropConnections("jgim");
		User.waitFor(() -> User.state() == 21, "the dropped connection's message");
		User.soft("Back");
		User.waitScreen(15);
		User.login("jgim", "pass1");
		User.press("Remind me later");
	}

	@Test
	public void a_setUpThenSignInAndOut() throws Exception
	{
		User.choose("Add Contact");
		User.waitScreen(3);
		User.press("MSN");
		User.type("pal@msn");
		User.waitFor(() -> User.state() == 20, "the contact added");
		User.soft("Continue");
		// An MSN contact is not listed until the user signs in to MSN.
		assertFalse(listed("pal@msn"));
		msnMenu();
		// Remove IM stays disabled until an account is saved.
		assertFalse(removeOffered());
		User.choose("Sign In");
		User.waitFor(() -> User.state() == 21, "the error");
		assertEquals("Please set up your MSN account first.", User.dialogText());
		User.soft("Back");
		assertEquals(24, User.state());
		User.choose("Add/Edit IM");
		User.waitScreen(22);
		User.fill("Username", "jay@msn");
		User.fill("Password", "pw");
		User.press("Save");
		User.waitFor(() -> User.state() == 24, "the MSN menu");
		assertTrue(removeOffered());
		User.choose("Sign In");
		// Signing in lists pal@msn once pal's MSN session is seen.
		User.waitFor(() -> User.state() == 24 && listed("pal@msn"), "pal online on MSN");
		pal.request(600, 1, 4, 2, "jay@msn", 4, "hi on msn", 6, 1);
		// The type 4 chat with pal@msn must exist and hold exactly pal's line.
		User.waitFor(() -> User.canvas.gradient.findChat(4, "pal@msn", null) != null
				&& "[pal@msn: hi on msn]".equals(User.lines(User.canvas.gradient.findChat(4, "pal@msn", null)).toString()),
				"pal's message in the MSN chat tab");
		// A second peer on MSN who is not a contact still gets a chat tab opened.
		Peer stranger = Peer.login("jgstr", "pass1", "0400001698"); // on MSN, not on the user's list
		stranger.request(906, 15, "str@msn", 16, "secret");
		stranger.request(206, 1, 2, 2, 1, 3, false);
		stranger.request(600, 1, 4, 2, "jay@msn", 4, "hi from afar", 6, 1);
		User.waitFor(() -> User.canvas.gradient.findChat(4, "str@msn", null) != null, "the stranger's MSN chat tab");
		// Back closes menus until state 0, so LEFT and RIGHT move between the chat tabs.
		while (User.state() != 0)
		{
			User.soft("Back"); // out of the MSN menu
		}
		User.key(User.LEFT);
		assertEquals("str@msn", User.chat().getTitle());
		User.write("hi back");
		assertEquals("hi back", stranger.push(1020).getString((short) 3));
		User.key(User.RIGHT);
		msnMenu();
		User.choose("Sign Out");
		User.waitFor(() -> User.state() == 24 && !listed("pal@msn"), "pal gone with the sign-out");
	}

	@Test
	public void b_editThenAutoSignInAtLogin() throws Exception
	{
		User.choose("Add/Edit IM");
		User.waitScreen(22);
		User.focus("Username");
		assertEquals("jay@msn", User.page().getValue(User.page().getFocusedIndex()));
		User.fill("Username", "jay2@msn");
		// Fire on the MSN checkbox changes the option that the reconnect below checks: signing in
		// to MSN at login.
		User.focus("MSN");
		User.key(User.FIRE);
		User.press("Save");
		User.waitFor(() -> User.state() == 24, "the MSN menu");
		reconnectAndLogIn();
		User.waitFor(() -> User.screen() == 10 && User.state() == 0 && listed("pal@msn"), "signed in to MSN at login");
		msnMenu();
		User.choose("Add/Edit IM");
		User.waitScreen(22);
		User.focus("Username");
		assertEquals("jay2@msn", User.page().getValue(User.page().getFocusedIndex()));
	}

	@Test
	public void c_removeThenLoginAsksForSetup() throws Exception
	{
		// Starts in the Add/Edit form left by the previous test; Back returns to the MSN menu.
		User.soft("Back");
		assertEquals(24, User.state());
		User.choose("Remove IM");
		assertEquals("Removing MSN IM will remove all MSN contacts as well as your login details for that messenger.",
				User.dialogText());
		User.soft("Continue");
		User.waitFor(() -> User.state() == 24 && !listed("pal@msn"), "the MSN menu");
		assertFalse(removeOffered());
		// With no account left, the login leads to the setup form (screen 22) with an empty
		// username.
		reconnectAndLogIn();
		User.waitScreen(22);
		User.focus("Username");
		String user = User.page().getValue(User.page().getFocusedIndex());
		assertTrue(user == null || user.length() == 0);
		User.soft("Back");
		User.waitScreen(10);
		// Setting 4 reads 0 once the account is removed.
		assertEquals(0, MainCanvas.getSetting(4));
	}
}
