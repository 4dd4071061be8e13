/*
 * Drives one freshly registered phone user through the phone services in name order, a_ to e_,
 * each test starting where the previous one left the client. The class setup logs a second account
 * in and closes it at once so it exists but is offline, then registers the phone user, keeps the
 * code from the registration reply and logs in to the list. Later tests rely on a_ activating the
 * account with that code. The last test logs the offline account in over a fresh Peer and checks
 * one field of that reply.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import javax.microedition.lcdui.TextBox;

import support.Peer;
import support.Phone;
import support.User;
import unnamed.ImageRequest;

/** Phone services (Send SMS, Make Call, Invite Friend, mail to an offline contact), run in this order by one user. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PhoneServicesTest
{
	/**
	 * Activation code taken from the registration reply in setup; a_ types it to activate the
	 * account.
	 */
	private static String code;

	@BeforeClass
	public static void newUserOnTheList() throws Exception
	{
		// Logging in and closing at once leaves jgmate registered but offline, so e_ can add it as
		// a contact and mail it.
		Peer.login("jgmate", "pass1", "0400001599").close();
		User.launch();
		User.connect();
		// The group takes the digits after the last " is " that follows "code"; for a reply ending
		// "code for jgphone is 4711" it yields "4711". find() must succeed or the whole class
		// fails in setup.
		Matcher m = Pattern.compile("code .* is (\\d+)").matcher(User.register("jgphone", "pass1", "0400001501"));
		assertTrue(m.find());
		code = m.group(1);
		User.loginToList("jgphone", "pass1");
	}

	/** Waits for the reply's info popup, checks its text and closes it. */
	private static void info(String text) throws Exception
	{
		// Either state 20 or 21 ends the wait; the text comparison that follows is what tells the
		// replies apart.
		User.waitFor(() -> User.state() == 20 || User.state() == 21, "the reply");
		assertEquals(text, User.dialogText());
		User.soft("Continue");
	}

	@Test
	public void a_servicesNeedAnActivatedAccount() throws Exception
	{
		User.choose("Send SMS");
		// Without activation, Send SMS gives a state-22 dialog instead of the SMS flow; its
		// Continue leads to screen 41, where the code is entered.
		assertEquals(22, User.state());
		assertEquals("You need to activate your account first.", User.dialogText());
		User.soft("Continue");
		User.waitScreen(41);
		User.press("Enter Code");
		User.type(code);
		info("Your account is now activated.");
		User.waitScreen(10);
	}

	@Test
	public void b_sendSms() throws Exception
	{
		User.choose("Send SMS");
		// The message is set directly on the phone's TextBox rather than typed; Continue then
		// moves on to a second TextBox titled Mobile Number.
		Phone.waitFor(() -> Phone.current() instanceof TextBox, "the message box");
		((TextBox) Phone.current()).setString("See you at eight");
		User.soft("Continue");
		Phone.waitFor(() -> "Mobile Number".equals(((TextBox) Phone.current()).getTitle()), "the number box");
		User.type("0400007777");
		User.waitFor(() -> User.state() == 20, "the SMS's confirmation");
		User.soft("Continue");
	}

	@Test
	public void c_makeCallAfterItsConfirmation() throws Exception
	{
		User.choose("Make Call");
		User.waitScreen(17);
		User.press("Call");
		// Pressing Call with the field empty shows a validation dialog; Back returns to the form
		// so the number can be filled.
		assertEquals("Destination Number is required.", User.dialogText());
		User.soft("Back");
		User.fill("Destination Number", "0400008888");
		User.press("Call");
		User.waitFor(() -> User.state() == 22, "the call's confirmation");
		// The confirmation quotes both the destination and the user's own number, 0400001501 from
		// setup.
		assertEquals("Call 0400008888? We will call you back at 0400001501 and connect you.", User.dialogText());
		User.soft("Continue");
		info("You will be called back at 0400001501 shortly.");
		assertEquals(10, User.screen());
	}

	@Test
	public void d_inviteFriend() throws Exception
	{
		User.choose("Invite Friend");
		User.waitScreen(23);
		User.fill("Mobile Number", "0400006666");
		User.fill("Your name", "Jay");
		User.press("Invite");
		info("An invitation was sent to 0400006666.");
		assertEquals(10, User.screen());
	}

	@Test
	public void e_mailToAnOfflineContact() throws Exception
	{
		User.choose("Add Contact");
		User.waitScreen(3);
		// Label 1 of screen 3 is whichever network is listed there; its name also prefixes the
		// username field's label on screen 4.
		String network = User.page().getLabel(1);
		User.press(network);
		User.waitScreen(4);
		User.fill(network + " Username", "jgmate");
		User.press("Add");
		info("jgmate was added to your contact list.");
		User.select("jgmate");
		// FIRE on the offline contact opens a text entry; the typed text goes out as mail, as the
		// info popup confirms.
		User.key(User.FIRE);
		User.type("Call me back please");
		info("Your mail to jgmate was sent.");
		Peer mate = new Peer();
		// Request 200 with fields 1 and 2 is the same login Peer.login sends; field 26 of its
		// reply must be 1.
		ImageRequest login = mate.request(200, 1, "jgmate", 2, "pass1");
		assertEquals(1, login.getInt((short) 26).intValue());
	}
}
