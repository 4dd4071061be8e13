/*
 * Opens server pages in the client's browser screen as pgpam and checks what they show and how
 * they respond to keys, through the static FormContext fields that hold the loaded page. loggedIn
 * first uses a second session of pgpam to upload a 320 by 240 JPEG and add pgbob as a contact. It
 * then closes that session and logs the client in, so the scrapbook and contact list already hold
 * them. The helpers read page text from the FormElement items, step the focus through the
 * LinkRegion list to a given link or field, and fill text inputs. bob's session receives the mail
 * sent from the mail page.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Scanner;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import support.Peer;
import support.Server;
import support.User;
import unnamed.FormContext;
import unnamed.FormElement;
import unnamed.ImageRequest;
import unnamed.LinkRegion;
import unnamed.MainCanvas;
import unnamed.PopupMenu;

/** The server's pages in the client's browser (screen 48): text, links, images, forms, page keys, menu, close. */
public class PagesTest
{
	/**
	 * pgbob's session, kept open to receive the mail push and fetch his mailbox over HTTP.
	 */
	private static Peer bob;

	@BeforeClass
	public static void loggedIn() throws Exception
	{
		bob = Peer.login("pgbob", "pass1", "0400002002");
		Peer pam = Peer.login("pgpam", "pass1", "0400002001"); // the user's other session: a photo, a contact
		// A plain filled 320x240 image, wide enough for the photo page to scroll sideways.
		BufferedImage photo = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		photo.getGraphics().fillRect(0, 0, 320, 240);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(photo, "jpg", jpeg);
		// The JPEG bytes go in field 2; reply code 1 is required.
		assertEquals(1, pam.request(603, 1, 1, 2, jpeg.toByteArray(), 3, 1).code);
		assertEquals(1, pam.request(401, 3, "pgbob", 7, -1, 8, false).code);
		// pam's session is closed before the client logs in as the same user.
		pam.close();
		User.launch();
		User.loginToList("pgpam", "pass1");
	}

	@Test
	public void scrapbookPhotoPageKeysAndMenu() throws Exception
	{
		User.choose("My Scrapbook");
		waitPage("My Scrapbook");
		assertTrue(text(), text().contains("1 photo(s) in your scrapbook."));
		// The scrapbook shows the photo at width 48, the photo page at its full width of 320.
		image(48); // the thumbnail
		focusLink("View");
		User.key(User.FIRE);
		waitPage("Photo");
		image(320); // the photo
		FormContext page = browser();
		// Each key is followed by a wait on the browser's scroll offsets: sideways and single
		// steps move 20, and 9 moves more than one step.
		press(User.RIGHT, () -> page.scrollX == 20, "RIGHT: the wide photo scrolled right");
		press(User.LEFT, () -> page.scrollX == 0, "LEFT: back to the left edge");
		press('9', () -> page.scrollY > 20, "9: a page down");
		press('3', () -> page.scrollY == 0, "3: a page up");
		press(User.DOWN, () -> page.scrollY == 20, "DOWN: a step down");
		press(User.UP, () -> page.scrollY == 0, "UP: a step up");
		User.soft("Menu");
		PopupMenu menu = User.menu();
		assertEquals("Continue", menu.getLabel(0));
		assertEquals("Close Window", menu.getLabel(1));
		User.choose("Close Window");
		User.waitScreen(10);
	}

	@Test
	public void communitySearchAndAnotherUsersProfile() throws Exception
	{
		User.soft("Menu");
		// Walks the menu down to the item ending in " Community", failing after 30 steps rather
		// than looping forever.
		for (int n = 0; !User.menu().getLabel(User.menu().getSelectedIndex()).endsWith(" Community"); n++)
		{
			User.key(User.DOWN);
			assertTrue("no Community item", n < 30);
		}
		User.soft("Select");
		waitPage("Community");
		fill("Find user", "pgbo");
		focusLink("Find");
		User.key(User.FIRE);
		// The search reloads the same page, so the wait is on load phase 3 and the result text
		// rather than a new title.
		User.waitFor(() -> MainCanvas.loadPhase == 3 && text().contains("Members matching pgbo"), "the search result");
		// The user's own name is not among the matches.
		assertFalse(text().contains("pgpam"));
		focusLink("pgbob");
		User.key(User.FIRE);
		waitPage("pgbob");
		assertTrue(text(), text().contains("online"));
		User.soft("Close");
		User.waitScreen(10);
		// The same profile page is reached from the contact list's View Profile.
		User.select("pgbob");
		User.choose("View Profile");
		waitPage("pgbob");
		User.soft("Close");
		User.waitScreen(10);
	}

	@Test
	public void mailSentFromTheMailPage() throws Exception
	{
		User.select("Mail");
		User.choose("Open Mail");
		waitPage("Mail");
		assertTrue(text().contains("Your mailbox is empty."));
		fill("To", "pgbob");
		fill("Message", "See you at eight & bring the map");
		focusLink("Send");
		User.key(User.FIRE);
		User.waitFor(() -> MainCanvas.loadPhase == 3 && text().contains("Your mail to pgbob was sent."), "the sent mail");
		// Bob is told of one unread mail through push 1051.
		ImageRequest unread = bob.push(1051);
		assertEquals(1, unread.getInt((short) 1).intValue());
		// Bob's mailbox is read over HTTP with his sid as a query parameter; the \A delimiter
		// makes next() return the whole body.
		String bobsMail = new Scanner(new URL("http://127.0.0.1:" + Server.get().getHttpPort() + "/mail?sid=" + bob.sid).openStream(), "UTF-8")
				.useDelimiter("\\A").next(); // the whole message, its & encoded by the form
		// The & typed into the form comes back HTML-escaped in bob's mailbox.
		assertTrue(bobsMail, bobsMail.contains("See you at eight &amp; bring the map"));
		User.soft("Close");
		User.waitScreen(10);
	}

	/**
	 * Sends one key and waits for its effect, so each scroll step of the photo test is checked in
	 * turn.
	 */
	private static void press(int key, support.Phone.Condition then, String what) throws Exception
	{
		User.key(key);
		User.waitFor(then, what);
	}

	/** Waits until the browser shows this page with its images loaded. */
	private static void waitPage(String title) throws Exception
	{
		// The failure message includes the title shown instead.
		User.waitFor(() -> User.screen() == 48 && MainCanvas.loadPhase == 3 && title.equals(FormContext.pageTitle),
				"page " + title + " (shows " + FormContext.pageTitle + ")");
	}

	private static FormContext browser() throws Exception
	{
		// The canvas's browser field is private, so it is read by reflection to reach the page's
		// scroll offsets.
		Field f = MainCanvas.class.getDeclaredField("browser");
		f.setAccessible(true);
		return (FormContext) f.get(User.canvas);
	}

	/** The page's text runs, links, buttons and field labels, space-separated. */
	private static String text()
	{
		StringBuffer s = new StringBuffer();
		// items may be null before any page loads, which gives an empty string.
		for (int i = 0; FormContext.items != null && i < FormContext.items.size(); i++)
		{
			s.append(label((FormElement) FormContext.items.elementAt(i))).append(' ');
		}
		return s.toString();
	}

	private static String label(FormElement e)
	{
		// Takes the label of the first non-null part in the order link, button, parameter, text
		// field, else "".
		return e.linkField != null ? e.linkField.text : e.buttonField != null ? e.buttonField.label
				: e.parameter != null ? e.parameter.label : e.textField != null ? e.textField.label : "";
	}

	/** The first loaded image of this width. */
	private static FormElement image(int width)
	{
		for (int i = 0; i < FormContext.items.size(); i++)
		{
			FormElement e = (FormElement) FormContext.items.elementAt(i);
			// Type 5 elements with a loaded icon are the images, matched here by their width.
			if (e.type == 5 && e.icon != null && e.icon.getWidth() == width)
			{
				return e;
			}
		}
		throw new AssertionError("no loaded image of width " + width + " in " + text());
	}

	/** Moves the focus with DOWN (then UP) to the link, button or field of this text. */
	private static void focusLink(String text) throws Exception
	{
		// Tries 60 DOWN presses, then 60 UP, so targets above the starting focus are found too;
		// fails after 120 steps.
		for (int n = 0; n < 120; n++)
		{
			// Requires a focused link region; every item in its startIndex to endIndex range is
			// checked against the text.
			LinkRegion r = (LinkRegion) FormContext.links.elementAt(FormContext.focusIndex);
			for (int i = r.startIndex; i <= r.endIndex; i++)
			{
				if (text.equals(label((FormElement) FormContext.items.elementAt(i)).trim()))
				{
					return;
				}
			}
			User.key(n < 60 ? User.DOWN : User.UP);
		}
		throw new AssertionError("no link " + text + " in " + text());
	}

	/** Types into the page's text input or text area of this label. */
	private static void fill(String label, String text) throws Exception
	{
		focusLink(label);
		// Fire on the focused field opens its editor before the text is typed.
		User.key(User.FIRE);
		User.type(text);
	}
}
