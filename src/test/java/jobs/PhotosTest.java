/*
 * Checks sending photos to a contact from the camera, from card storage and from the scrapbook
 * page, receiving one from that contact, and uploading from a page. Setup registers jfa on the
 * phone, logs jfb in over a Peer and has it send a request that jfa allows, so jfb appears in the
 * list. Before each test backToList walks back to screen 10; sendPhotoFrom opens jfb's chat when
 * needed and picks a source. What reaches jfb is read with peer.push(1021), and photoOf fetches
 * the stored photo over HTTP. Helpers read page and file picker state straight from the client's
 * static and private fields.
 */
package jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import support.Peer;
import support.User;
import unnamed.ContactList;
import unnamed.FormContext;
import unnamed.FormElement;
import unnamed.ImageRequest;
import unnamed.LinkRegion;
import unnamed.MainCanvas;
import unnamed.PhotoStorage;

/** Photos sent from the camera, from storage and from the scrapbook; received; uploaded from a page. */
public class PhotosTest
{
	/**
	 * The jfb session shared by all tests; it stays logged in so pushes to it can be awaited.
	 */
	static Peer peer;

	@BeforeClass
	public static void loggedInWithPeerAsContact() throws Exception
	{
		User.launch();
		User.connect();
		User.register("jfa", "pass1", "0400001401");
		User.login("jfa", "pass1");
		User.remindLater();
		peer = Peer.login("jfb", "pass2", "0400001402");
		// The client answers this request with screen 8; pressing Allow there puts jfb in the
		// list.
		peer.request(401, 3, "jfa", 7, -1);
		User.waitScreen(8);
		User.press("Allow");
		User.waitFor(() -> indexOf("jfb") >= 0, "jfb in the list");
	}

	@Before
	public void backToList() throws Exception
	{
		// At most five steps: on screen 6 LEFT moves toward the list, anything else is closed with
		// its Close soft key; the waitScreen after the loop fails the test if that was not enough.
		for (int n = 0; n < 5 && User.screen() != 10; n++)
		{
			if (User.screen() == 6)
			{
				User.key(User.LEFT);
			}
			else
			{
				User.soft("Close");
			}
		}
		User.waitScreen(10);
	}

	static int indexOf(String user)
	{
		// Linear search by migId; it returns -1 when the user is absent, which the setup wait
		// relies on.
		ContactList list = User.canvas.contactList;
		for (int i = 0; i < list.getCount(); i++)
		{
			if (user.equals(list.getItem(i).getMigId()))
			{
				return i;
			}
		}
		return -1;
	}

	static void openChat(String user) throws Exception
	{
		ContactList list = User.canvas.contactList;
		// Moves the selection down until it sits on the user's row, giving up after 30 presses; a
		// missing user makes indexOf -1, so the loop runs all 30.
		for (int n = 0; n < 30 && list.getSelectedIndex() != indexOf(user); n++)
		{
			User.key(User.DOWN);
		}
		User.key(User.FIRE);
		User.waitScreen(6);
	}

	static void sendPhotoFrom(String source) throws Exception
	{
		// Tests can leave the client in jfb's chat on screen 6, so the chat is opened only from
		// elsewhere.
		if (User.screen() != 6)
		{
			openChat("jfb");
		}
		User.choose("Send Photo");
		User.choose(source);
	}

	/** Takes a picture with the camera stand-in: the camera form's Capture, then the snapshot's Continue. */
	static void capture() throws Exception
	{
		User.soft("Capture");
		User.soft("Continue");
	}

	static void waitPage() throws Exception
	{
		// Screen 48 alone is not enough; the static loadPhase must also reach 3 before FormContext
		// is read.
		User.waitFor(() -> User.screen() == 48 && MainCanvas.loadPhase == 3, "the page");
	}

	/** Moves the page's focus down to the next tag of this type and activates it (page Menu > Continue). */
	static void activateTag(int type) throws Exception
	{
		// Gives up after 20 DOWN presses; the assertion below fails if no link of that tagType was
		// reached.
		for (int n = 0; n < 20 && ((LinkRegion) FormContext.links.elementAt(FormContext.focusIndex)).tagType != type; n++)
		{
			User.key(User.DOWN);
		}
		assertEquals(type, ((LinkRegion) FormContext.links.elementAt(FormContext.focusIndex)).tagType);
		User.choose("Continue");
	}

	static Object picker(String field) throws Exception
	{
		// filePicker is a private MainCanvas field and the requested field is private to
		// PhotoStorage, so both are read by reflection; field names the PhotoStorage field
		// returned.
		java.lang.reflect.Field f = MainCanvas.class.getDeclaredField("filePicker");
		f.setAccessible(true);
		Object picker = f.get(User.canvas);
		java.lang.reflect.Field g = PhotoStorage.class.getDeclaredField(field);
		g.setAccessible(true);
		return g.get(picker);
	}

	/** In the file picker, once it has listed the folder: moves down to row `row`, which shows name, and opens it. */
	static void pick(int row, String name) throws Exception
	{
		// busy stays true while the picker lists the folder; moving before it clears could put the
		// selection on rows that do not match entries.
		User.waitFor(() -> !((Boolean) picker("busy")).booleanValue(), "the file picker");
		for (int n = 0; n < row; n++)
		{
			User.key(User.DOWN);
		}
		// The entries vector is checked at the same row, so row counts from the top of the
		// listing, 0 being the first entry.
		assertEquals(name, ((java.util.Vector) picker("entries")).elementAt(row));
		User.soft("Continue");
	}

	static byte[] get(String url) throws Exception
	{
		try (InputStream in = new URL(url).openStream())
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			// Copies 4096-byte chunks until read returns -1, or 0, and returns everything read.
			for (int n; (n = in.read(b)) > 0;)
			{
				out.write(b, 0, n);
			}
			return out.toByteArray();
		}
	}

	/** The photo behind a "received file" page URL (.../view/N), as the server stored it. */
	static byte[] photoOf(ImageRequest file) throws Exception
	{
		String view = file.getString((short) 5);
		// The photo is fetched from the same URL with /view/ turned into /photo/ and .jpg
		// appended, e.g. .../view/7 becomes .../photo/7.jpg.
		return get(view.replace("/view/", "/photo/") + ".jpg");
	}

	@Test
	public void sendsPhotoFromCamera() throws Exception
	{
		sendPhotoFrom("From Camera");
		capture();
		User.waitScreen(6);
		// The 1021 push is what reaches jfb; its field 2 must hold jfa.
		ImageRequest file = peer.push(1021);
		assertEquals("jfa", file.getString((short) 2));
		BufferedImage photo = ImageIO.read(new ByteArrayInputStream(photoOf(file)));
		assertEquals(160, photo.getWidth()); // Camera Default on this phone: 160x120
		assertEquals(120, photo.getHeight());
	}

	@Test
	public void sendsPhotoFromStorage() throws Exception
	{
		// Creates card/Pictures under the user home's emulator folder with one 40x30 JPEG and a
		// text file; only the JPEG is listed by the picker.
		File folder = new File(System.getProperty("user.home"), ".microemulator/filesystem/card/Pictures");
		folder.mkdirs();
		BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		File file = new File(folder, "beach.jpg");
		ImageIO.write(image, "jpg", file);
		Files.write(new File(folder, "notes.txt").toPath(), "not a photo".getBytes());
		sendPhotoFrom("From Storage");
		User.waitScreen(47);
		pick(0, "card/");
		pick(1, "Pictures/"); // after "Up one level"
		pick(1, "beach.jpg"); // the only file shown
		User.waitFor(() -> picker("imageData") != null, "the photo loaded");
		User.soft("Continue"); // send it
		User.waitScreen(6);
		// The stored photo must equal the file byte for byte, so the picked file must be sent as
		// it is on the card.
		assertArrayEquals(Files.readAllBytes(file.toPath()), photoOf(peer.push(1021)));
	}

	@Test
	public void receivedPhotoOpensFromFileReceived() throws Exception
	{
		BufferedImage image = new BufferedImage(50, 40, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);
		// Same field pattern as a chat message in PrivateChatTest, but field 5 carries the JPEG
		// bytes and field 6 is 2 instead of 1.
		peer.request(600, 1, 1, 2, "jfa", 3, -1, 5, jpeg.toByteArray(), 6, 2);
		User.waitFor(() -> User.state() == 37 && User.dialogText() != null, "File Received");
		assertEquals("jfb sent you a photo", User.dialogText());
		User.soft("Ok");
		waitPage();
		assertTrue("no File Received popup over the page", User.state() != 37);
		assertEquals("Photo", FormContext.pageTitle);
		boolean shown = false;
		for (int i = 0; i < FormContext.items.size(); i++)
		{
			FormElement item = (FormElement) FormContext.items.elementAt(i);
			// The photo counts as shown if any item's icon keeps the sent 50x40 size.
			shown |= item.icon != null && item.icon.getWidth() == 50 && item.icon.getHeight() == 40;
		}
		assertTrue("the photo is on the page", shown);
	}

	@Test
	public void receivedPhotoDiscardedWithNo() throws Exception
	{
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		peer.request(600, 1, 1, 2, "jfa", 3, -1, 5, jpeg.toByteArray(), 6, 2);
		User.waitFor(() -> User.state() == 37, "File Received");
		User.soft("No");
		// Answering No dismisses the popup with state 0 and leaves the list on screen, with no
		// page opened.
		assertEquals(0, User.state());
		assertEquals(10, User.screen());
	}

	@Test
	public void uploadsFromScrapbookPageThenSendsIt() throws Exception
	{
		sendPhotoFrom("From Scrapbook");
		waitPage();
		activateTag(4); // "Upload a photo"
		User.choose("From Camera");
		capture();
		User.waitFor(() -> User.state() == 20, "the upload's reply");
		assertEquals("Your photo was added to your scrapbook.", User.dialogText());
		User.soft("Continue");
		// After the upload reply the page is shown again, in state 0, before Close is pressed.
		User.waitFor(() -> User.screen() == 48 && User.state() == 0, "the page after the upload");
		User.soft("Close");
		User.waitScreen(6); // back in the chat the page was opened from
		sendPhotoFrom("From Scrapbook");
		waitPage();
		activateTag(2); // "Send this", the uploaded photo
		User.waitScreen(6);
		// The push only confirms that something reached jfb; its content is not checked.
		peer.push(1021);
	}
}
