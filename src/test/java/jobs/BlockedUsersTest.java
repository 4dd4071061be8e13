package jobs;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import support.Peer;
import support.User;

/** Blocked users. Each test starts and ends on the contact list of "buann". */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BlockedUsersTest
{
	static Peer bob, dan;

	@BeforeClass
	public static void logIn() throws Exception
	{
		bob = Peer.login("bubob", "pw12", "0413000001");
		dan = Peer.login("budan", "pw12", "0413000002");
		User.startWithContacts("buann", "pw12", "0413000003", "bubob", "budan");
	}

	/** From the chat with this contact: Block User, confirmed; back on the contact list. */
	static void block(String user) throws Exception
	{
		User.select(user);
		User.key(User.FIRE);
		User.choose("Block User");
		assertEquals("Are you sure you would like to block " + user + " ?", User.dialogText());
		User.soft("Continue");
		User.waitFor(() -> User.state() == 20, "the block's confirmation");
		assertEquals(user + " is now blocked.", User.dialogText());
		User.soft("Continue");
		User.soft("Back");
		User.choose("Close Chat");
		assertEquals(10, User.screen());
	}

	/** Settings > Blocked Users, from the menu of this row of the contact list. */
	static void openBlockedUsers(String row) throws Exception
	{
		User.select(row);
		User.choose("Settings");
		User.choose("Blocked Users");
		User.waitFor(() -> User.state() != 23 && User.state() != 3, "the blocked users");
	}

	@Test
	public void a_blocksFromAChatListsInSettingsAndUnblocks() throws Exception
	{
		block("bubob");
		assertEquals(1, bob.request(600, 1, 1, 2, "buann", 3, -1, 4, "are you there?", 6, 1).code);
		openBlockedUsers("bubob");
		assertEquals(34, User.state());
		assertEquals("bubob|", User.menuLabels());
		User.soft("Unblock");
		User.waitFor(() -> User.state() == 20, "the empty list");
		assertEquals("You have not blocked any user.", User.dialogText());
		assertEquals(null, User.canvas.gradient.getChat(0));
		User.soft("Continue");
		assertEquals(3, User.state());
		User.soft("Back");
		User.soft("Back");
		assertEquals(0, User.state());
		assertEquals(1, bob.request(600, 1, 1, 2, "buann", 3, -1, 4, "back again", 6, 1).code);
		User.waitFor(() -> User.canvas.gradient.getChat(0) != null, "bob's message");
		User.key(User.RIGHT);
		assertEquals("bubob: back again\n", PrivateChatTest.lines());
		User.choose("Close Chat");
	}

	/** With two users blocked, unblocking one leaves the other in the list; Back leads out of the Mail row's menu. */
	@Test
	public void b_unblockingOneOfTwoKeepsTheOther() throws Exception
	{
		block("bubob");
		block("budan");
		openBlockedUsers("Mail");
		assertEquals("bubob|budan|", User.menuLabels());
		User.key(User.DOWN);
		User.soft("Unblock");
		User.waitFor(() -> User.state() == 34 && User.menuLabels().equals("bubob|"), "the list without dan");
		User.soft("Back");
		assertEquals(3, User.state());
		User.soft("Back");
		assertEquals(39, User.state());
		User.soft("Back");
		assertEquals(0, User.state());
	}
}
