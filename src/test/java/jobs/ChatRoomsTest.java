package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import support.Peer;
import support.User;
import unnamed.ChatWindow;
import unnamed.FormContext;
import unnamed.ImageRequest;

/** Chat rooms. Each test starts and ends on the contact list of the logged-in user "jdrooms". */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatRoomsTest
{
	static Peer peer;

	@BeforeClass
	public static void logIn() throws Exception
	{
		peer = Peer.login("jdpeer", "pass1", "0400001001");
		for (int i = 0; i < 11; i++)
		{
			peer.request(705, 1, "jd room " + (char) ('a' + i));
		}
		User.launch();
		User.connect();
		User.register("jdrooms", "pass1", "0400001002");
		User.login("jdrooms", "pass1");
		assertEquals(41, User.screen());
		User.remindLater();
	}

	/** First visit (no recent rooms): all rooms, 10 a page; Next and Previous; Back to the rooms menu. */
	@Test
	public void a_listPagesWithNextAndPrevious() throws Exception
	{
		openRooms();
		assertEquals("jd room a|jd room b|jd room c|jd room d|jd room e|jd room f|jd room g|jd room h|jd room i|jd room j|"
				+ "null|More Rooms|Search|Create Room|Next|", User.menuLabels());
		assertEquals("(0/25)", User.menuValue("jd room a"));
		User.choose("Next");
		waitRooms();
		assertEquals("jd room k|null|More Rooms|Search|Create Room|Previous|", User.menuLabels());
		User.choose("Previous");
		waitRooms();
		assertEquals("jd room a", User.menu().getLabel(0));
		assertTrue(User.menuLabels().endsWith("|Next|"));
		back();
	}

	/** Join a room, talk with a member, list its users, chat privately from it, leave; then it is a recent room. */
	@Test
	public void b_joinTalkUsersPrivateChatLeave() throws Exception
	{
		openRooms();
		User.choose("jd room b");
		User.waitFor(() -> User.screen() == 6 && User.state() == 0, "the room's tab");
		ChatWindow room = User.chat();
		assertEquals(3, room.getType());
		assertEquals("jd room b", room.getTitle());
		peer.request(703, 1, "jd room b");
		User.waitFor(() -> User.lines(room).contains("jdpeer has joined"), "the join line");
		User.write("hello room");
		ImageRequest got = peer.push(1031);
		assertEquals("jdrooms", got.getString((short) 2));
		assertEquals("hello room", got.getString((short) 3));
		peer.request(701, 1, 1, 2, "jd room b", 3, "hi jdrooms", 4, 3, 6, 1);
		User.waitFor(() -> User.lines(room).contains("jdpeer: hi jdrooms"), "the member's message");

		User.choose("View User's Profile");
		User.waitFor(() -> User.state() == 33, "the room's users");
		assertEquals("jdpeer|", User.menuLabels());
		User.choose("jdpeer");
		User.waitFor(() -> User.screen() == 48 && "jdpeer".equals(FormContext.pageTitle), "jdpeer's profile page");
		User.soft("Close");
		assertEquals(6, User.screen());

		User.choose("Private Chat");
		User.waitFor(() -> User.state() == 31, "the room's users");
		assertEquals("Enter Username|jdpeer|", User.menuLabels());
		User.choose("jdpeer");
		assertEquals("jdpeer", User.chat().getUsername());
		User.write("psst");
		got = peer.push(1020);
		assertEquals("psst", got.getString((short) 3));

		User.key(User.LEFT);
		assertEquals(room, User.chat());
		User.choose("Leave Room");
		assertEquals("jdrooms has left", peer.push(1032).getString((short) 3));
		User.waitFor(() -> User.screen() == 10 && User.state() == 0, "the contact list");
		assertEquals(null, User.canvas.gradient.findChat(1, null, "jd room b"));

		openRooms();
		assertEquals("jd room b|null|More Rooms|Search|Create Room|", User.menuLabels());
		back();
	}

	/** Create a room from the list, join it; its creator kicks a member out. */
	@Test
	public void c_createJoinKick() throws Exception
	{
		openRooms();
		User.choose("Create Room");
		User.waitScreen(11);
		User.fill("Room Name", "jd den");
		User.press("Create");
		User.waitFor(() -> User.screen() == 6 && User.state() == 0, "the new room's tab");
		ChatWindow room = User.chat();
		assertEquals("jd den", room.getRoomName());
		assertEquals("The chat room jd den was created.", User.lines(room).elementAt(0));

		peer.request(703, 1, "jd den");
		User.waitFor(() -> User.lines(room).contains("jdpeer has joined"), "the join line");
		User.choose("Kick User");
		User.waitFor(() -> User.state() == 30, "the users to kick");
		assertEquals("jdpeer|", User.menuLabels());
		User.choose("jdpeer");
		ImageRequest kicked = peer.push(1032);
		assertEquals("You were kicked out of jd den by jdrooms", kicked.getString((short) 3));
		assertEquals(Byte.valueOf((byte) 1), kicked.getByte((short) 5));
		User.waitFor(() -> User.lines(room).contains("jdpeer was kicked out by jdrooms"), "the kick line");
		User.choose("Leave Room");
		User.waitFor(() -> User.canvas.gradient.findChat(1, null, "jd den") == null, "the room closed");
		back();
	}

	/** Search: the rooms whose names contain the text, paged with the search kept; none found. */
	@Test
	public void d_search() throws Exception
	{
		openRooms();
		String recent = User.menuLabels(); // the rooms joined before, in the store's order
		assertTrue(recent, recent.matches("(jd room b\\|jd den|jd den\\|jd room b)\\|null\\|More Rooms\\|Search\\|Create Room\\|"));
		search("jd room");
		assertTrue(User.menuLabels().startsWith("jd room a|jd room b|"));
		assertTrue(User.menuLabels().endsWith("|Create Room|Next|"));
		User.choose("Next");
		waitRooms();
		assertEquals("jd room k|null|More Rooms|Search|Create Room|Previous|", User.menuLabels());
		search("zzz");
		assertEquals("null|More Rooms|Search|Create Room|", User.menuLabels());
		back();
	}

	/** A room name is required. */
	@Test
	public void f_createRoomNeedsAName() throws Exception
	{
		openRooms();
		User.choose("Create Room");
		User.waitScreen(11);
		User.press("Create");
		assertEquals(21, User.state());
		assertEquals("Room Name is required.", User.dialogText());
		User.soft("Back");
		assertEquals(11, User.screen());
		back();
	}

	/** More Rooms lists all rooms past the recent ones; in a room, Private Chat with a typed name. */
	@Test
	public void g_moreRoomsAndPrivateChatByATypedName() throws Exception
	{
		openRooms();
		User.choose("More Rooms");
		waitRooms();
		User.choose("jd room c");
		User.waitFor(() -> User.screen() == 6 && User.state() == 0, "the room's tab");
		User.choose("Private Chat");
		User.waitFor(() -> User.state() == 31, "the room's users");
		User.choose("Enter Username");
		User.type("JDPeer");
		assertEquals("jdpeer", User.chat().getUsername());
		back();
	}

	// ---- helpers ----

	static void search(String text) throws Exception
	{
		User.choose("Search");
		User.waitScreen(34);
		User.fill("Room Name", text);
		User.press("Search");
		waitRooms();
	}

	/** From the contact list: the top row (Chat Rooms), FIRE opens the rooms. */
	static void openRooms() throws Exception
	{
		assertEquals(10, User.screen());
		User.key('1');
		User.key(User.FIRE);
		waitRooms();
	}

	static void waitRooms() throws Exception
	{
		User.waitFor(() -> User.state() == 7, "the chat rooms");
	}

	/** Back (or LEFT over the chat tabs) until the contact list shows, no menu open. */
	static void back() throws Exception
	{
		for (int n = 0; n < 5 && (User.screen() != 10 || User.state() != 0); n++)
		{
			if (User.screen() == 6 && User.state() == 0)
			{
				User.key(User.LEFT);
			}
			else
			{
				User.soft("Back");
			}
		}
		assertEquals(0, User.state());
	}

}
