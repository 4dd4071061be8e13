package jobs;

import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import support.Peer;
import support.Server;
import support.User;
import unnamed.ImageRequest;
import unnamed.MainCanvas;

/** Exit logs out and ends the client; a dropped connection (TCP) or a failed poll (HTTP) brings the user
 * back to login with its message. The tests run in order, each from where the last ended. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LogoutTest
{
	@Test
	public void a_exitLogsOutAndEndsTheClient() throws Exception
	{
		Peer peer = Peer.login("lpeer", "pass1", "0400001902");
		User.launch();
		User.connect();
		User.register("lucy", "pass1", "0400001901");
		User.loginToList("lucy", "pass1");
		User.exit();
		ImageRequest reply = peer.request(600, 1, 1, 2, "lucy", 3, -1, 4, "hello", 6, 1);
		assertEquals(0, reply.code);
		assertEquals("lucy is offline.", reply.getString((short) 2));
		peer.close();
	}

	@Test
	public void b_droppedConnectionBackToLoginWithItsMessage() throws Exception
	{
		User.launch();
		User.loginToList("lucy", "pass1");
		Server.get().dropConnections("lucy");
		User.waitFor(() -> User.state() == 21, "the lost connection's message");
		assertEquals("Connection to server is lost. Please reconnect.", User.dialogText());
		User.soft("Back");
		assertEquals(15, User.screen());
		assertEquals(0, User.state());
		assertEquals(MainCanvas.mailUrl == null ? 1 : 2, User.canvas.contactList.getCount()); // only the fixed rows

		User.press("Login");
		User.remindLater();
	}

	@Test
	public void c_httpServerStoppedBackToLoginWithItsMessage() throws Exception
	{
		System.setProperty("http.proxyHost", "127.0.0.1"); // the HTTP gateway through the proxy setting (README)
		System.setProperty("http.proxyPort", "" + Server.get().getHttpPort());
		User.exit();
		User.launch();
		User.press("Connection Type");
		User.waitScreen(42);
		User.press("HTTP");
		User.waitScreen(15);
		User.loginToList("lucy", "pass1");
		Server.get().stop();
		User.waitFor(() -> User.state() == 21, "the lost connection's message");
		assertEquals("Connection to server is lost. Please reconnect.", User.dialogText());
		User.soft("Back");
		assertEquals(15, User.screen());
	}
}
