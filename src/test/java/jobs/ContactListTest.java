/*
 * Drives the client's contact list through one scripted account. logIn builds the groups and
 * contacts on the server through a Peer, then launches the client and logs in as clann. rows and
 * selected read the list's items directly, so each test can check what is shown and where the
 * cursor sits. The tests run in name order on one shared session, so e relies on the MSN setting
 * saved in d.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import support.Peer;
import support.User;
import unnamed.ContactItem;
import unnamed.ContactList;

/** The contact list of "clann": groups "Contacts" (clbob, online) and "Work" (cldan, offline; an MSN-only
 * contact, offline). Each test starts and ends on the list. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactListTest
{
	/**
	 * Character codes of the digit keys '1', '3', '7' and '9', passed to User.key like any other
	 * key code.
	 */
	static final int KEY_1 = 49, KEY_3 = 51, KEY_7 = 55, KEY_9 = 57;

	@BeforeClass
	public static void logIn() throws Exception
	{
		Peer.login("clbob", "pw12", "0412000001");
		// cldan's account is created and its session closed at once, so it is offline when clann's
		// list loads; clbob's session stays open.
		Peer.login("cldan", "pw12", "0412000002").close();
		Peer self = Peer.login("clann", "pw12", "0412000003");
		self.request(407, 1, "Work");
		// The group id comes back in field 7 of the 1001 packet that names "Work"; the contacts
		// added next put it in their own field 7 to land in that group.
		int work = self.await(p -> p.code == 1001 && "Work".equals(p.getString((short) 1))).getInt((short) 7).intValue();
		self.request(401, 3, "clbob");
		self.request(401, 3, "cldan", 7, work);
		self.request(401, 4, "pal@msn.test", 7, work);
		self.request(300);
		// The peer session is closed before the client itself logs in as clann.
		self.close();
		User.launch();
		User.loginToList("clann", "pw12");
	}

	static ContactList list()
	{
		return User.canvas.contactList;
	}

	/** The visible rows, each a name (groups in brackets) followed by the contact's status: "[Work] cldan:99". */
	static String rows()
	{
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < list().getCount(); i++)
		{
			ContactItem item = list().getItem(i);
			// Only groups and type-1 items whose isOnline() is 0 are written; Chat Rooms, Mail and
			// any other types are skipped.
			if (item.getType() == 0)
			{
				s.append(" [").append(item.getGroupName()).append(']');
			}
			else if (item.getType() == 1 && item.isOnline() == 0)
			{
				s.append(' ').append(item.getNickname()).append(':').append(item.getSortOrder());
			}
		}
		// Each entry starts with a space, so trimming drops the leading one: " [Contacts] clbob:1"
		// becomes "[Contacts] clbob:1".
		return s.toString().trim();
	}

	static String selected()
	{
		ContactItem item = list().getItem(list().getSelectedIndex());
		// Any type other than 0, 1 and 3 is reported as Mail.
		return item.getType() == 0 ? "[" + item.getGroupName() + "]" : item.getType() == 1 ? item.getNickname()
				: item.getType() == 3 ? "Chat Rooms" : "Mail";
	}

	@Test
	public void a_showsGroupsAndContactsAndMovesWithKeys() throws Exception
	{
		assertEquals("[Contacts] clbob:1 [Work] cldan:99", rows());
		// Keys 7 and 9 both land on cldan here, and 1 and 3 on Chat Rooms; DOWN from Mail wraps to
		// the first group.
		User.key(KEY_7);
		assertEquals("cldan", selected());
		User.key(KEY_1);
		assertEquals("Chat Rooms", selected());
		User.key(User.DOWN);
		assertEquals("Mail", selected());
		User.key(User.DOWN);
		assertEquals("[Contacts]", selected());
		User.key(User.UP);
		assertEquals("Mail", selected());
		User.key(KEY_9);
		assertEquals("cldan", selected());
		User.key(KEY_3);
		assertEquals("Chat Rooms", selected());
	}

	@Test
	public void b_collapsesAndExpandsAGroup() throws Exception
	{
		User.key(KEY_7);
		// UP from cldan reaches its group's header row.
		User.key(User.UP);
		assertEquals("[Work]", selected());
		User.key(User.FIRE); // the group's first menu entry: Collapse
		assertTrue(list().getItem(list().getSelectedIndex()).isExpanded());
		assertEquals("[Contacts] clbob:1 [Work]", rows());
		User.key(KEY_7);
		assertEquals("[Work]", selected());
		User.choose("Expand");
		assertEquals("[Contacts] clbob:1 [Work] cldan:99", rows());
		User.key(KEY_7);
		assertEquals("cldan", selected());
	}

	@Test
	public void c_switchesTabsBetweenTheListAndChats() throws Exception
	{
		User.select("clbob");
		User.key(User.FIRE); // Chat
		assertEquals(6, User.screen());
		User.key(User.LEFT);
		assertEquals(10, User.screen());
		assertEquals("clbob", selected());
		User.key(User.RIGHT);
		assertEquals(6, User.screen());
		assertEquals("clbob", User.chat().getTitle());
		User.key(User.RIGHT); // past the last chat: the list again
		assertEquals(10, User.screen());
	}

	@Test
	public void d_offlineImContactsShownWhenChosen() throws Exception
	{
		User.key(KEY_1);
		User.choose("Other IM");
		User.choose("MSN");
		User.choose("Add/Edit IM");
		User.waitScreen(22);
		User.fill("Username", "ann@msn.test");
		User.fill("Password", "secret");
		User.focus("Show offline contacts");
		User.key(User.FIRE);
		User.press("Save");
		User.waitFor(() -> User.state() == 24, "the MSN menu");
		User.choose("Sign In");
		User.waitFor(() -> rows().endsWith("pal@msn.test:99"), "the offline MSN contact");
		assertEquals("[Contacts] clbob:1 [Work] cldan:99 pal@msn.test:99", rows());
		// Back is pressed until no menu is open, however deep the MSN menus left it.
		while (User.state() != 0)
		{
			User.soft("Back");
		}
	}

	@Test
	public void e_theChoiceIsKeptAcrossARestart() throws Exception
	{
		User.exit();
		User.launch();
		User.loginToList("clann", "pw12");
		// The MSN row still showing after a relaunch proves the saved choice survived the restart.
		assertEquals("[Contacts] clbob:1 [Work] cldan:99 pal@msn.test:99", rows());
	}
}
