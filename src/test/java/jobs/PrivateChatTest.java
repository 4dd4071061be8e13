/*
 * Exercises private chats of pcann, the phone user, with peers pcbob, pcdan and a later pcgus, in
 * name order. Peers send messages with say, the phone's messages arrive at a peer as 1020 pushes,
 * and chats open as tabs that RIGHT and LEFT move between, RIGHT past the last tab reaching the
 * list on screen 10. The helpers lines and title read the chat shown now, so they mean something
 * only while screen 6 is up. Each test closes every chat it opened, since the next one expects its
 * first new chat at index 0.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import support.Peer;
import support.User;
import unnamed.FormContext;
import unnamed.ImageRequest;
import unnamed.MainCanvas;

/** Private chat. Each test starts and ends on the contact list of "pcann". */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PrivateChatTest
{
	/** The lines of the chat on screen, each "sender: text" (or the bare text of an event line). */
	static String lines() throws Exception
	{
		// Joins the chat's lines with a newline after each, e.g. two lines give "pcann: hello
		// bob\npcbob: hi ann\n".
		Vector lines = User.lines(User.chat());
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < lines.size(); i++)
		{
			s.append(lines.elementAt(i)).append('\n');
		}
		return s.toString();
	}

	static String title()
	{
		return User.chat().getTitle();
	}

	static Peer bob, dan;

	@BeforeClass
	public static void logIn() throws Exception
	{
		bob = Peer.login("pcbob", "pw12", "0411000001");
		dan = Peer.login("pcdan", "pw12", "0411000002");
		// The peers log in before the phone user starts with them as contacts.
		User.startWithContacts("pcann", "pw12", "0411000004", "pcbob", "pcdan");
	}

	static void say(Peer peer, String to, String text) throws Exception
	{
		// Request 600 sends text as field 4 to the user in field 2; the reply code must be 1.
		assertEquals(1, peer.request(600, 1, 1, 2, to, 3, -1, 4, text, 6, 1).code);
	}

	@Test
	public void a_chatsWithTwoUsersAsTabsThenClosesThem() throws Exception
	{
		User.select("pcbob");
		User.key(User.FIRE);
		assertEquals(6, User.screen());
		assertEquals("pcbob", title());
		User.write("hello bob");
		ImageRequest m = bob.push(1020);
		assertEquals("pcann", m.getString((short) 2));
		assertEquals("hello bob", m.getString((short) 3));
		say(bob, "pcann", "hi ann");
		User.waitFor(() -> lines().equals("pcann: hello bob\npcbob: hi ann\n"), "bob's reply");
		say(dan, "pcann", "dan here");
		// dan's message opens a second chat at index 1, beside bob's at 0.
		User.waitFor(() -> User.canvas.gradient.getChat(1) != null, "dan's chat");
		User.key(User.RIGHT);
		assertEquals("pcdan", title());
		assertEquals("pcdan: dan here\n", lines());
		User.key(User.RIGHT);
		assertEquals(10, User.screen());
		// LEFT from the list returns to the last tab, dan's; closing it shows bob's, and closing
		// that leaves no chat at index 0.
		User.key(User.LEFT);
		User.choose("Close Chat");
		assertEquals(6, User.screen());
		assertEquals("pcbob", title());
		User.choose("Close Chat");
		assertEquals(10, User.screen());
		assertEquals(null, User.canvas.gradient.getChat(0));
	}

	@Test
	public void b_menuViewsProfileAndAddsAStrangerToTheList() throws Exception
	{
		Peer gus = Peer.login("pcgus", "pw12", "0411000007");
		say(gus, "pcann", "add me");
		// The earlier test closed both chats, so gus's new chat takes index 0.
		User.waitFor(() -> User.canvas.gradient.getChat(0) != null, "gus's chat");
		User.key(User.RIGHT);
		assertEquals("pcgus", title());
		User.soft("Menu");
		// A sender not in the list gets Add to Contact List as menu item 1; the loop further down
		// checks that pcbob, a contact, has no such item.
		assertEquals("Add to Contact List", User.menu().getLabel(1));
		User.choose("Add to Contact List");
		assertEquals(4, User.screen());
		assertEquals("pcgus", User.page().getValue(0));
		User.press("Add");
		User.waitFor(() -> User.state() == 20, "the confirmation");
		assertEquals("pcgus was added to your contact list.", User.dialogText());
		// pcgus is told of the addition by a 1040 push naming pcann in field 1.
		assertEquals("pcann", gus.push(1040).getString((short) 1));
		User.soft("Continue");
		// LEFT from gus's chat returns to the list so pcbob's chat can be opened as a second tab.
		User.key(User.LEFT);
		User.select("pcbob");
		User.key(User.FIRE);
		User.soft("Menu");
		for (int i = 0; i < User.menu().size(); i++)
		{
			assertFalse(User.menu().getLabel(i).equals("Add to Contact List"));
		}
		User.choose("View User's Profile");
		User.waitFor(() -> User.screen() == 48 && MainCanvas.loadPhase == 3, "the profile page");
		assertEquals("pcbob", FormContext.pageTitle);
		User.choose("Close Window");
		assertEquals(6, User.screen());
		assertEquals("pcbob", title());
		User.choose("Close Chat");
		// Closing pcbob's chat shows pcgus's, which was opened first.
		assertEquals("pcgus", title());
		User.choose("Close Chat");
		assertEquals(10, User.screen());
	}
}
