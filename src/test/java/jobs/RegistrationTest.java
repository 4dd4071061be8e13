package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import support.User;

public class RegistrationTest
{
	@Test
	public void registersThenLogsIn() throws Exception
	{
		User.launch();
		User.connect();
		User.register("carol", "pass1", "0400000003");
		User.login("carol", "pass1");
		assertEquals(41, User.screen());
		assertTrue(User.page().getLabel(1).equals("Enter Code"));
	}
}
