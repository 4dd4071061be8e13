package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.quavovia.Roshan.b;

import support.Server;
import support.User;
import unnamed.MainCanvas;

/** First run, Connection Type (Manual, HTTP through the proxy setting, TCP), the connection test, the
 * welcome screen, the connection type kept across a restart. The tests run in order, each from where the last ended. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConnectionTest
{
	@BeforeClass
	public static void proxy() throws Exception
	{
		// the client's gateway address is a fixed host name: the JVM's proxy setting sends it to the stand-in
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + Server.get().getHttpPort());
	}

	@Test
	public void a_firstRunManualServerTestedThenWelcome() throws Exception
	{
		User.launch();
		assertEquals(49, User.screen());
		String brand = User.page().title;
		User.soft("Continue");
		User.waitScreen(42);
		assertEquals(brand, User.page().title);
		assertFalse(User.hasSoft("Back"));

		int closed;
		try (ServerSocket s = new ServerSocket(0))
		{
			closed = s.getLocalPort();
		}
		User.press("Manual");
		User.waitScreen(13);
		User.fill("Server", "127.0.0.1");
		User.fill("Port", "" + closed);
		User.press("Connect");
		User.waitFor(() -> User.state() == 21, "the connection test's error");
		assertEquals("Could not connect to 127.0.0.1:" + closed + ".", User.dialogText());
		User.soft("Back");
		assertEquals(13, User.screen());

		User.fill("Port", "" + Server.get().getTcpPort());
		User.press("Connect");
		User.waitScreen(43);
		assertEquals("Welcome to " + brand, User.page().title);
		assertEquals("127.0.0.1", MainCanvas.getServerSetting(1));
		assertEquals(b.tcpMode, MainCanvas.getSetting(10));
	}

	@Test
	public void b_httpThroughTheProxyKeptAcrossARestart() throws Exception
	{
		User.press("Login");
		User.waitScreen(15);
		User.press("Connection Type");
		User.waitScreen(42);
		assertEquals("Connection Type", User.page().title);
		assertTrue(User.hasSoft("Back"));
		User.press("HTTP");
		User.waitScreen(43);
		User.register("connhttp", "pass1", "0400000201");
		User.loginToList("connhttp", "pass1");
		assertEquals("HTTP", currentConnection());

		User.exit();
		User.launch();
		assertEquals(15, User.screen());
		assertEquals(b.httpMode, b.connectionMode);
		User.press("Login");
		User.remindLater();
		assertEquals("HTTP", currentConnection());
	}

	@Test
	public void c_tcpChosenAgainKeptAcrossARestart() throws Exception
	{
		User.exit();
		User.launch();
		User.press("Connection Type");
		User.waitScreen(42);
		User.press("TCP");
		User.waitScreen(15);
		User.exit();
		User.launch();
		assertEquals(b.tcpMode, b.connectionMode);
		User.press("Login");
		User.remindLater();
		assertEquals("TCP", currentConnection());
	}

	/** Settings > the value the disabled "Current Conn." item shows; closes the menu again. */
	private static String currentConnection() throws Exception
	{
		User.choose("Settings");
		String value = User.menuValue("Current Conn.");
		for (int n = 0; n < 3 && User.state() != 0; n++)
		{
			User.soft("Back");
		}
		assertEquals(0, User.state());
		return value;
	}
}
