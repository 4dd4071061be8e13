/*
 * Drives the client as "crann" through contact requests sent by peer sessions. Each test has a
 * peer send request 401 naming crann, waits for the request screen and answers it with the
 * client's keys. It then checks the contact list, the peer's pushes or a profile page fetched over
 * HTTP. The tests share one client session started in logIn and run in name order, so later tests
 * rely on crbob having been added by the first. The last test exits and relaunches the client to
 * receive a request sent while crann was offline.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import support.Peer;
import support.Server;
import support.User;
import unnamed.ContactItem;
import unnamed.FormContext;
import unnamed.FormElement;
import unnamed.ImageRequest;
import unnamed.MainCanvas;

/** Contact requests to "crann" (on the phone) from other users. Each test starts and ends on the list. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactRequestsTest
{
	/**
	 * Runs once before all tests; every test after it assumes crann is logged in and on the
	 * contact list.
	 */
	@BeforeClass
	public static void logIn() throws Exception
	{
		User.startWithContacts("crann", "pw12", "0414000001");
	}

	/** The page of this path as the user of this session sees it. */
	static String page(String path, String sid) throws Exception
	{
		// Fetches the path from the test server's HTTP port on the loopback address, sending the
		// session id as the sid header so the page is built for that session.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + Server.get().getHttpPort() + path)
				.openConnection();
		c.setRequestProperty("sid", sid);
		InputStream in = c.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Copies the body byte by byte until read returns -1 at end of stream, then decodes it as
		// UTF-8.
		for (int b; (b = in.read()) != -1;)
		{
			out.write(b);
		}
		return out.toString("UTF-8");
	}

	/**
	 * Lists only contact rows (type 1) as nickname:sortOrder separated by spaces, e.g. "crbob:1";
	 * a list with no contacts gives "".
	 */
	static String contacts()
	{
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < User.canvas.contactList.getCount(); i++)
		{
			ContactItem item = User.canvas.contactList.getItem(i);
			if (item.getType() == 1)
			{
				s.append(' ').append(item.getNickname()).append(':').append(item.getSortOrder());
			}
		}
		return s.toString().trim();
	}

	static void waitRequest(String from) throws Exception
	{
		// Screen 8 carries the request text in its first label, which is checked against the
		// sender's name.
		User.waitFor(() -> User.screen() == 8, "the contact request");
		assertEquals(from + " wants to add you to their contact list.", User.page().getLabel(0));
	}

	@Test
	public void a_allowAddsEachToTheOthersListAndSharesTheMobile() throws Exception
	{
		Peer bob = Peer.login("crbob", "pw12", "0414000002");
		// The reply code must be 1 before the client is watched.
		assertEquals(1, bob.request(401, 3, "crann", 8, true).code);
		waitRequest("crbob");
		User.focus("Share Mobile");
		User.key(User.FIRE);
		User.press("Allow");
		// Both conditions are polled together, since the screen can be 10 before the list holds
		// crbob.
		User.waitFor(() -> User.screen() == 10 && contacts().equals("crbob:1"), "crbob in the list");
		// Waits for a push with code 1002 naming crann in field 3 and carrying 1 in field 10,
		// which bob gets once the request is allowed.
		ImageRequest entry = bob.await(p -> p.code == 1002 && "crann".equals(p.getString((short) 3))
				&& p.getInt((short) 10).intValue() == 1);
		assertTrue(entry != null);
		// Bob's session now sees crann's mobile on her profile page, since Share Mobile was
		// checked.
		assertTrue(page("/profile/crann", bob.sid).contains("Mobile: 0414000001"));
	}

	@Test
	public void b_rejectLeavesTheListAsItWas() throws Exception
	{
		Peer dan = Peer.login("crdan", "pw12", "0414000003");
		dan.request(401, 3, "crann");
		waitRequest("crdan");
		User.press("Reject");
		User.waitScreen(10);
		assertEquals("crbob:1", contacts());
		// Rejecting also empties the request queue, so nothing is left to pop up in later tests.
		assertTrue(User.canvas.requestQueue.isEmpty());
	}

	@Test
	public void c_viewUserShowsTheirPageThenTheRequestAgain() throws Exception
	{
		Peer eve = Peer.login("creve", "pw12", "0414000004");
		eve.request(401, 3, "crann", 8, true);
		waitRequest("creve");
		User.press("View User");
		// The waits treat loadPhase 3 as the page being fully loaded.
		User.waitFor(() -> User.screen() == 48 && MainCanvas.loadPhase == 3 && "creve".equals(FormContext.pageTitle),
				"creve's page");
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < FormContext.items.size(); i++)
		{
			FormElement e = (FormElement) FormContext.items.elementAt(i);
			text.append(e.linkField != null ? e.linkField.text : "").append(' ');
		}
		assertTrue(text.toString(), text.toString().contains("Mobile: 0414000004"));
		User.choose("Close Window");
		// Close Window returns to the still pending request rather than to the list.
		waitRequest("creve"); // the request is still open
		User.focus("Add to Contact List");
		User.key(User.FIRE); // allow, but not into the list
		User.press("Allow");
		User.waitScreen(10);
		// With Add to Contact List unchecked, creve stays out of the list, which still holds only
		// crbob from the first test.
		assertEquals("crbob:1", contacts());
	}

	@Test
	public void d_requestsWaitForTheNextLogin() throws Exception
	{
		User.exit();
		// The request is sent while crann is logged out, so it must still be waiting at the next
		// login.
		Peer.login("crhal", "pw12", "0414000005").request(401, 3, "crann"); // crann is offline
		User.launch();
		User.login("crann", "pw12");
		// Screen 41 may appear after login and is dismissed before the request screen can show.
		if (User.screen() == 41)
		{
			User.press("Remind me later");
		}
		waitRequest("crhal");
		User.press("Reject");
		User.waitScreen(10);
	}
}
