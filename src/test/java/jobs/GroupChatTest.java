/*
 * Drives group chats as "gcann" against three peer sessions, bob, dan and eve, kept in static
 * fields for both tests. A private chat with gcbob becomes a group chat by inviting more users
 * from the chat menu. The peers' pushes 1030, 1031 and 1032 are read to check that each member got
 * the chat's id, the lines typed, and the join or leave notices; dan also posts a line with
 * request 701. Each test leaves the group chat and then the private chat, so the next starts again
 * on the contact list.
 */
package jobs;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import support.Peer;
import support.User;
import unnamed.FormContext;
import unnamed.ImageRequest;
import unnamed.MainCanvas;

/** Group chat. Each test starts and ends on the contact list of "gcann". */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GroupChatTest
{
	/**
	 * Peer sessions logged in once for the whole class; both tests read their pushes.
	 */
	static Peer bob, dan, eve;

	@BeforeClass
	public static void logIn() throws Exception
	{
		bob = Peer.login("gcbob", "pw12", "0412000001");
		dan = Peer.login("gcdan", "pw12", "0412000002");
		eve = Peer.login("gceve", "pw12", "0412000003");
		// The three peers are logged in before gcann starts with them as contacts.
		User.startWithContacts("gcann", "pw12", "0412000004", "gcbob", "gcdan", "gceve");
	}

	@Test
	public void a_invitesFromAPrivateChatTalksListsAndLeaves() throws Exception
	{
		User.select("gcbob");
		User.key(User.FIRE);
		User.choose("Invite User");
		// The invite menu lists all three contacts, each label followed by a | separator.
		assertEquals("gcbob|gcdan|gceve|", User.menuLabels());
		User.choose("gcdan");
		User.waitFor(() -> User.state() == 0 && PrivateChatTest.title().equals("Group Chat"), "the group chat's tab");
		assertEquals("Group chat with gcbob,gcdan\n", PrivateChatTest.lines());
		// Field 1 of push 1030 is the group chat's id, which dan's push must share and dan's
		// request 701 names; field 2 lists the other members.
		ImageRequest opened = bob.push(1030);
		String id = opened.getString((short) 1);
		assertEquals("gcann,gcdan", opened.getString((short) 2));
		assertEquals(id, dan.push(1030).getString((short) 1));
		User.write("hello both");
		assertEquals("hello both", bob.push(1031).getString((short) 3));
		assertEquals("hello both", dan.push(1031).getString((short) 3));
		// dan posts into the chat whose id is in field 2; the line must then show in gcann's tab
		// after gcann's own.
		assertEquals(1, dan.request(701, 1, 1, 2, id, 3, "hi all", 4, 2, 6, 1).code);
		User.waitFor(() -> PrivateChatTest.lines().endsWith("gcann: hello both\ngcdan: hi all\n"), "dan's line");

		User.choose("View User's Profile");
		User.waitFor(() -> User.state() == 33, "the participants");
		assertEquals("gcbob|gcdan|", User.menuLabels());
		User.choose("gcdan");
		// Choosing a participant opens their profile in browser screen 48; Close Window returns to
		// the chat on screen 6.
		User.waitFor(() -> User.screen() == 48 && MainCanvas.loadPhase == 3, "the profile page");
		assertEquals("gcdan", FormContext.pageTitle);
		User.choose("Close Window");
		assertEquals(6, User.screen());

		User.choose("Close Chat");
		// The leave's reply is awaited before the peers' 1032 pushes are read, and the tab falls
		// back to the private chat with gcbob.
		User.waitFor(() -> User.state() == 0, "the leave's reply");
		assertEquals("gcann has left", bob.push(1032).getString((short) 3));
		assertEquals("gcann has left", dan.push(1032).getString((short) 3));
		assertEquals("gcbob", PrivateChatTest.title());
		User.choose("Close Chat");
		assertEquals(10, User.screen());
	}

	/** Inviting a third user into the group chat: the members are told, the invitee gets the chat. */
	@Test
	public void b_invitesAThirdUserIntoTheGroupChat() throws Exception
	{
		User.select("gcbob");
		User.key(User.FIRE);
		User.choose("Invite User");
		User.choose("gcdan");
		User.waitFor(() -> User.state() == 0 && PrivateChatTest.title().equals("Group Chat"), "the group chat's tab");
		// The id from bob's push is compared with the one eve receives; dan's push is read but not
		// checked.
		String id = bob.push(1030).getString((short) 1);
		dan.push(1030);
		User.choose("Invite User");
		User.choose("gceve");
		User.waitFor(() -> User.state() == 0, "the invitation's reply");
		// Existing members are told of the invitation in field 3 of a 1032 push.
		assertEquals("gceve was invited by gcann", bob.push(1032).getString((short) 3));
		ImageRequest opened = eve.push(1030);
		assertEquals(id, opened.getString((short) 1));
		// The invitee is told of all three earlier members.
		assertEquals("gcann,gcbob,gcdan", opened.getString((short) 2));
		User.choose("View User's Profile");
		User.waitFor(() -> User.state() == 33, "the participants");
		assertEquals("gcbob|gcdan|gceve|", User.menuLabels());
		// Back closes the participants menu so Close Chat can be chosen in the chat.
		User.soft("Back");
		User.choose("Close Chat");
		User.waitFor(() -> User.state() == 0 && PrivateChatTest.title().equals("gcbob"), "the leave's reply");
		User.choose("Close Chat");
		assertEquals(10, User.screen());
	}
}
