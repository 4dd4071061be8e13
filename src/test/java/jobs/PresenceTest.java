package jobs;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import support.Peer;
import support.User;
import unnamed.ContactItem;
import unnamed.ImageRequest;

/** Presence of "prann" (on the phone) and "prbob" (a peer), each in the other's list. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PresenceTest
{
	static Peer bob;

	@BeforeClass
	public static void logIn() throws Exception
	{
		Peer self = Peer.login("prann", "pw12", "0415000001");
		bob = Peer.login("prbob", "pw12", "0415000002");
		self.request(401, 3, "prbob");
		bob.request(401, 3, "prann"); // prann has prbob already: no request to prann
		self.request(300);
		self.close();
		User.launch();
		User.loginToList("prann", "pw12");
		assertEquals(99, bob.push(1010).getInt((short) 10).intValue()); // prann's peer logged out
		assertEquals(1, bob.push(1010).getInt((short) 10).intValue()); // prann is online on the phone
	}

	/** prbob's status as the phone's list shows it (the icon drawn follows it). */
	static int bobShown()
	{
		for (int i = 0; i < User.canvas.contactList.getCount(); i++)
		{
			ContactItem item = User.canvas.contactList.getItem(i);
			if (item.getType() == 1 && "prbob".equals(item.getMigId()))
			{
				return item.getSortOrder();
			}
		}
		return -1;
	}

	/** Sets the phone user's presence from the menu; returns the status prbob's client is told. */
	static int set(String presence) throws Exception
	{
		User.choose("Set Presence");
		User.choose(presence);
		User.waitFor(() -> User.state() == 0, "the presence changed");
		ImageRequest p = bob.push(1010);
		return p.getInt((short) 10).intValue();
	}

	@Test
	public void a_theOtherUserSeesEachPresence() throws Exception
	{
		assertEquals(4, set("Away"));
		assertEquals(3, set("Busy"));
		assertEquals(99, set("Appear Offline"));
		assertEquals(1, set("Online"));
		assertEquals(10, User.screen());
	}

	@Test
	public void b_theListShowsTheOtherUsersChanges() throws Exception
	{
		int[] statuses = { 4, 3, 99, 1 };
		for (int i = 0; i < statuses.length; i++)
		{
			final int status = statuses[i];
			assertEquals(1, bob.request(500, 1, status).code);
			User.waitFor(() -> bobShown() == status, "prbob shown with status " + status);
		}
	}

	@Test
	public void c_logoutShowsOfflineAndLoginOnline() throws Exception
	{
		bob.request(300);
		User.waitFor(() -> bobShown() == 99, "prbob offline after the logout");
		bob = Peer.login("prbob", "pw12", "0415000002");
		User.waitFor(() -> bobShown() == 1, "prbob online after the login");
	}
}
