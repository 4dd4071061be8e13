package jobs;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import javax.microedition.lcdui.TextBox;

import support.Peer;
import support.Phone;
import support.User;
import unnamed.ContactItem;
import unnamed.ContactList;
import unnamed.PopupMenu;

/** Managing contacts and groups, as "mgann" (one group "Contacts" at first). The tests run in order, each
 * starting and ending on the contact list. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactsAndGroupsTest
{
	@BeforeClass
	public static void logIn() throws Exception
	{
		Peer.login("mgbob", "pw12", "0413000001");
		User.startWithContacts("mgann", "pw12", "0413000002");
	}

	static ContactList list()
	{
		return User.canvas.contactList;
	}

	static String name(ContactItem item)
	{
		return item.getType() == 0 ? "[" + item.getGroupName() + "]" : item.getNickname() + ":" + item.getSortOrder();
	}

	/** The groups (in brackets) and contacts with their status, in list order: "[Contacts] mgbob:1". */
	static String rows()
	{
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < list().getCount(); i++)
		{
			ContactItem item = list().getItem(i);
			if (item.getType() < 2)
			{
				s.append(' ').append(name(item));
			}
		}
		return s.toString().trim();
	}

	static void waitRows(String expected) throws Exception
	{
		try
		{
			User.waitFor(() -> rows().equals(expected) && User.state() != 23, expected);
		}
		catch (AssertionError e)
		{
			throw new AssertionError("expected rows " + expected + " but were " + rows() + " (state " + User.state() + ")");
		}
	}

	/** Moves the selection to the row shown as in rows(), without its status: "[Family]" or "Mum". */
	static void select(String row) throws Exception
	{
		User.key('1');
		for (int n = 0; n < 20; n++)
		{
			if (name(list().getItem(list().getSelectedIndex())).replaceAll(":[0-9]+$", "").equals(row))
			{
				return;
			}
			User.key(User.DOWN);
		}
		throw new AssertionError("no row " + row);
	}

	/** In the group chooser ("Add to Group"): the group of this name, then Finish. */
	static void finishWith(String group) throws Exception
	{
		User.waitFor(() -> User.state() == 8, "the group chooser");
		PopupMenu menu = User.menu();
		while (!group.equals(menu.getLabel(menu.getSelectedIndex())))
		{
			User.key(User.DOWN);
		}
		User.soft("Finish");
	}

	/** Types into the text box of this title and confirms it (the client may open the next box at once). */
	static void typeInto(String title, String text) throws Exception
	{
		Phone.waitFor(() -> Phone.current() instanceof TextBox && title.equals(((TextBox) Phone.current()).getTitle()),
				"the text box " + title);
		((TextBox) Phone.current()).setString(text);
		User.soft("Continue");
	}

	/** Closes the info or warning popup after checking its text. */
	static void closeDialog(String text) throws Exception
	{
		User.waitFor(() -> User.state() == 20 || User.state() == 21, "a dialog");
		assertEquals(text, User.dialogText());
		User.soft(User.state() == 20 ? "Continue" : "Back");
		while (User.state() == 2)
		{
			User.soft("Back"); // a warning returns to the group's menu
		}
		User.waitFor(() -> User.state() == 0, "the dialog closed");
		assertEquals(10, User.screen());
	}

	@Test
	public void a_addsContactsByUsernameMobileAndImId() throws Exception
	{
		User.choose("Add Contact");
		User.waitScreen(3);
		User.soft("Continue"); // the first button: the own network
		User.waitScreen(4);
		User.soft("Edit");
		User.type("MGBOB");
		User.press("Add");
		closeDialog("mgbob was added to your contact list.");
		assertEquals("[Contacts] mgbob:1", rows());

		User.choose("Add Contact");
		User.press("Mobile Number");
		typeInto("Mobile Number", "0413000009");
		typeInto("Display Name", "Mum");
		closeDialog("Mum was added to your contact list.");
		assertEquals("[Contacts] mgbob:1 Mum:99", rows());

		User.choose("Add Contact");
		User.press("Yahoo!");
		User.type("pal@yahoo.test");
		closeDialog("pal@yahoo.test was added to your contact list.");
		assertEquals("[Contacts] mgbob:1 Mum:99", rows()); // offline, on another network: hidden
	}

	@Test
	public void b_editsDetailsAndMovesToAnotherGroup() throws Exception
	{
		User.choose("Add Group");
		User.type("Family");
		waitRows("[Contacts] mgbob:1 Mum:99 [Family]");

		select("Mum");
		User.choose("View Details");
		User.waitScreen(9);
		User.focus("Mobile Number");
		assertEquals("0413000009", User.page().getValue(User.page().getFocusedIndex()));
		User.fill("Display Name", "Mother");
		User.press("Update");
		waitRows("[Contacts] mgbob:1 Mother:99 [Family]");
		assertEquals(10, User.screen());

		select("Mother");
		User.choose("Move to Group");
		finishWith("Family");
		waitRows("[Contacts] mgbob:1 [Family] Mother:99");
	}

	@Test
	public void c_renamesAndDeletesGroupsAndContacts() throws Exception
	{
		select("[Family]");
		User.choose("Rename Group");
		User.type("Relatives");
		waitRows("[Contacts] mgbob:1 [Relatives] Mother:99");

		select("[Relatives]");
		User.choose("Delete Group");
		closeDialog("Group must be empty and must not contain hidden contacts.");

		select("Mother");
		User.choose("Delete Contact");
		assertEquals("You are about to delete \"Mother\" from your contact list.", User.dialogText());
		User.soft("Continue");
		waitRows("[Contacts] mgbob:1 [Relatives]");

		select("[Relatives]");
		User.choose("Delete Group");
		User.soft("Continue");
		waitRows("[Contacts] mgbob:1");
	}

	@Test
	public void d_neverDeletesTheLastGroup() throws Exception
	{
		select("mgbob");
		User.choose("Delete Contact");
		User.soft("Continue");
		waitRows("[Contacts]");
		select("[Contacts]");
		User.choose("Delete Group");
		closeDialog("You must have at least one group.");
		assertEquals("[Contacts]", rows());
	}
}
