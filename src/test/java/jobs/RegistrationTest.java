/*
 * Takes one new account, carol, through registration, logins before activation, a refused and then
 * a correct code, and a Forgot Details request. The tests run in name order and share the client:
 * b_ expects the activation screen a_ left, c_ starts from the screen 41 that b_ ends on and ends
 * activated on the list, and d_ restarts the client first.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import support.User;

/** Registration (the terms box must be checked), account activation (enter code, resend code, remind me
 * later), Forgot Details. The tests run in order, each from where the last ended. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RegistrationTest
{
	@Test
	public void a_registersOnlyWithTheTermsAcceptedThenLogsIn() throws Exception
	{
		User.launch();
		User.connect();
		User.press("Registration");
		User.waitScreen(30);
		User.fill("Username", "carol");
		User.fill("Password", "pass1");
		User.fill("Mobile Number", "0400000003");
		User.press("Submit");
		// Submitting without the TC box checked is refused with a state-21 dialog; Back returns to
		// the form, and only the box is toggled before submitting again.
		assertEquals(21, User.state());
		assertEquals("You must agree to the terms and conditions.", User.dialogText());
		User.soft("Back");
		User.focus("TC");
		User.key(User.FIRE);
		User.press("Submit");
		User.waitFor(() -> User.state() == 20, "the registration's confirmation");
		// The welcome text goes on after the name, so only its start is compared.
		assertTrue(User.dialogText().startsWith("Welcome carol!"));
		User.soft("Continue");
		User.waitScreen(15);

		User.login("carol", "pass1");
		// A login with an unactivated account lands on screen 41, whose label 1 is Enter Code.
		assertEquals(41, User.screen());
		assertEquals("Enter Code", User.page().getLabel(1));
	}

	@Test
	public void b_remindMeLaterGoesOnToTheListAndAsksAgainNextLogin() throws Exception
	{
		User.remindLater();
		User.exit();
		User.launch();
		User.press("Login");
		// Login from screen 15 waits only for the screen to change; the assertion then requires 41
		// again, since the account is still not activated.
		User.waitFor(() -> User.screen() != 15, "the login");
		assertEquals(41, User.screen());
	}

	@Test
	public void c_wrongCodeRefusedThenResendCodeAndEnterIt() throws Exception
	{
		User.press("Enter Code");
		User.type("0000");
		User.waitFor(() -> User.state() == 21, "the code's refusal");
		assertEquals("The activation code is not correct.", User.dialogText());
		User.soft("Back");

		User.press("Resend Code");
		User.waitScreen(40);
		// The resend form is already filled with the registered number.
		assertEquals("0400000003", User.page().getValue(0));
		User.press("Send");
		User.waitFor(() -> User.state() == 20, "the new code");
		String text = User.dialogText();
		// The new code is the last word of the reply; for a text ending "is 5821" it is "5821".
		String code = text.substring(text.lastIndexOf(' ') + 1);
		User.soft("Continue");
		User.waitScreen(41);

		User.press("Enter Code");
		User.type(code);
		User.waitFor(() -> User.state() == 20, "the activation");
		assertEquals("Your account is now activated.", User.dialogText());
		User.soft("Continue");
		User.waitScreen(10);
	}

	@Test
	public void d_forgotDetailsSent() throws Exception
	{
		User.exit();
		User.launch();
		User.press("Forgot Details");
		User.waitScreen(14);
		User.fill("Mobile Number", "0400000003");
		User.press("Submit");
		User.waitFor(() -> User.state() == 20, "the confirmation");
		assertEquals("Your username and password were sent by SMS to 0400000003.", User.dialogText());
		User.soft("Continue");
		User.waitScreen(15);
	}
}
