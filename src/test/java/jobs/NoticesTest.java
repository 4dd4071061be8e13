package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import support.Peer;
import support.Server;
import support.User;
import unnamed.FormContext;
import unnamed.FormElement;
import unnamed.MainCanvas;

/** The announcement the login carries, notices the server pushes, and the help of the forms offering "Help?". */
public class NoticesTest
{
	private static final String USER = "ntann", PASSWORD = "pass1";

	@BeforeClass
	public static void activatedUser() throws Exception
	{
		Peer peer = Peer.login(USER, PASSWORD, "0400003001");
		String text = peer.request(205, 1, "0400003001").getString((short) 2);
		assertEquals(1, peer.request(204, 1, text.substring(text.length() - 4)).code); // the code ends the text
		peer.close();
		User.launch();
		User.connect();
		User.press("Login");
		User.waitScreen(15);
	}

	@Test
	public void announcementsCarriedByTheLogin() throws Exception
	{
		atLogin();
		Server.get().announce("Maintenance tonight at 22:00.", false);
		login();
		User.waitFor(() -> User.state() == 20, "the announcement");
		assertEquals("Maintenance tonight at 22:00.", User.dialogText());
		User.soft("Continue");
		User.waitScreen(10);
		Server.get().announce("New: photo sharing in chat rooms.", true);
		atLogin();
		login();
		waitNews("New: photo sharing in chat rooms.");
		User.soft("Close");
		User.waitScreen(10);
		Server.get().announce(null, false); // the later logins of this class go on to the list
	}

	@Test
	public void noticesPushedWhileLoggedIn() throws Exception
	{
		atList();
		assertEquals(1, Server.get().notice(USER, "The server restarts in 5 minutes.", false));
		User.waitFor(() -> User.state() == 20, "the notice");
		assertEquals("The server restarts in 5 minutes.", User.dialogText());
		User.soft("Continue");
		User.waitFor(() -> User.state() == 0 && User.screen() == 10, "the list");
		StringBuffer news = new StringBuffer("Quiz in the room Lobby at nine.");
		for (int i = 0; i < 30; i++)
		{
			news.append(" Bring a friend.");
		}
		assertEquals(1, Server.get().notice(null, news.toString(), true));
		waitNews(news.toString());
		User.key('9'); // a page too long for the screen, with no links: scrolled, it keeps no focus for its paint to read
		assertEquals(-1, FormContext.focusIndex);
		User.key('3');
		assertEquals(-1, FormContext.focusIndex);
		User.soft("Close");
		User.waitScreen(10);
	}

	@Test
	public void helpOfTheForms() throws Exception
	{
		atList();
		User.choose("Make Call");
		User.waitScreen(17);
		User.press("Help?"); // the help page (its text from the server), then Close back to the form
		User.waitScreen(18);
		assertTrue(User.page().getLabel(0), User.page().getLabel(0).contains("call you back"));
		User.soft("Close");
		User.waitScreen(17);
		User.soft("Back");
		User.waitScreen(10);
	}

	private static void waitNews(String text) throws Exception
	{
		User.waitFor(() -> User.screen() == 48 && MainCanvas.loadPhase == 3 && "News".equals(FormContext.pageTitle),
				"the news page");
		StringBuffer shown = new StringBuffer();
		for (int i = 0; i < FormContext.items.size(); i++)
		{
			FormElement e = (FormElement) FormContext.items.elementAt(i);
			shown.append(e.linkField != null ? e.linkField.text + " " : "");
		}
		assertTrue(shown.toString(), shown.toString().replaceAll("\\s+", " ").contains(text));
	}

	/** The login screen, from wherever the client is: Exit from the list and start the client again. */
	private static void atLogin() throws Exception
	{
		if (User.screen() != 15)
		{
			User.waitScreen(10);
			User.exit();
			User.launch();
		}
		User.waitScreen(15);
	}

	/** Logs in: the list, or the announcement (a popup over the login screen, or a page). */
	private static void login() throws Exception
	{
		User.fill("Username", USER);
		User.fill("Password", PASSWORD);
		User.press("Login");
		User.waitFor(() -> User.state() != 23 && (User.screen() != 15 || User.state() == 20 || User.state() == 21),
				"the login's reply");
	}

	private static void atList() throws Exception
	{
		if (User.screen() != 10)
		{
			User.waitScreen(15);
			login();
		}
		User.waitScreen(10);
	}
}
