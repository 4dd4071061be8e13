/*
 * Runs one worker thread that takes packets from a queue. Callers on other threads build typed
 * packets with numbered fields and call send; run exchanges them one at a time and passes the
 * results to handleResponses. Ordinary requests get a transaction number and wait in pending until
 * a reply of type 0 (failure) or 1 (success) carries the same number; rows of type 1100/1101 for a
 * pending request are gathered in entries and handed to the success handler. Types 998 and 999
 * skip pending. While the queue is idle in HTTP mode after login, run polls for server pushes, and
 * a 301 packet ends the session and clears the queued and pending state.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import com.quavovia.Roshan.b;
import multime.MultiME;

// The session: builds the request packets, sends them through GatewayConnection in this thread, and carries every reply
// and server push into the canvas, the contact list and the chat tabs (the packet table is in the README)
public class ServerConnection extends Thread implements ImageCallback {

	static {
		MultiME.classLoaded("cc");
	}

	/**
	 * Index 0 is the user name, index 1 the password, stored as records 1 and 2 of the "Login"
	 * store.
	 */
	public static String[] credentials = new String[2];

	private MainCanvas canvas;
	private b midlet;
	private ContactList contactList;
	private ColorGradient gradient;
	private GatewayConnection transport;

	/**
	 * Also the monitor that send notifies and run waits on.
	 */
	private Vector queue = new Vector();
	/**
	 * Transaction number to request, so a reply can be matched to what was asked.
	 */
	private Hashtable pending = new Hashtable();
	/**
	 * List rows collected for the outstanding request; replaced with a new Vector each time a
	 * final reply arrives.
	 */
	private Vector entries = new Vector();
	/**
	 * The request sent while the progress dialog (state 23) was up; its reply decides when that
	 * dialog closes.
	 */
	private ImageRequest progressOwner = null;
	private short lastTxn = 0;
	/**
	 * Polling and pushed packets are handled only while this is true.
	 */
	private boolean loggedIn = false;

	public ServerConnection(MainCanvas canvas, b midlet, ContactList contactList, ColorGradient gradient) {
		this.canvas = canvas;
		this.midlet = midlet;
		this.contactList = contactList;
		this.gradient = gradient;
		MainCanvas.deviceModel = System.getProperty("microedition.platform");
		if (MainCanvas.deviceModel == null) {
			// An empty string stands in when the platform property is absent, so login still sends
			// field 3.
			MainCanvas.deviceModel = "";
		}
		transport = new GatewayConnection(this);
		String host = MainCanvas.getServerSetting(1);
		String port = MainCanvas.getServerSetting(2);
		// Stored host and port replace the defaults only when both are present.
		if (host != null && port != null) {
			GatewayConnection.gatewayHost = host;
			GatewayConnection.gatewayPort = port;
		}
	}

	/**
	 * Returns true only when a non-empty user name is stored; any exception gives false, and a
	 * null password record reads as "".
	 */
	public static boolean loadCredentials() {
		RecordStore store = null;
		try {
			store = MultiME.openRecordStore("Login", false, "bj");
			credentials[0] = new String(store.getRecord(1), "UTF-8");
			byte[] password = store.getRecord(2);
			credentials[1] = password == null ? "" : new String(password, "UTF-8");
			return credentials[0].length() > 0;
		} catch (Exception e) {
			return false;
		} finally {
			MainCanvas.closeStore(store);
		}
	}

	private static void saveCredentials() {
		RecordStore store = null;
		try {
			store = MultiME.openRecordStore("Login", true, "bj");
			byte[] user = credentials[0].getBytes("UTF-8");
			// The password is kept only when setting 1 is 1; otherwise an empty record is written
			// in its place.
			byte[] password = (MainCanvas.getSetting(1) == 1 ? credentials[1] : "").getBytes("UTF-8");
			// An empty store gets two records added in order, which become IDs 1 and 2 under the
			// RecordStore numbering that loadCredentials reads.
			if (store.getNumRecords() == 0) {
				store.addRecord(user, 0, user.length);
				store.addRecord(password, 0, password.length);
			} else {
				store.setRecord(1, user, 0, user.length);
				store.setRecord(2, password, 0, password.length);
			}
		} catch (Exception e) {
		} finally {
			MainCanvas.closeStore(store);
		}
	}

	// ---- sending ----

	private static ImageRequest packet(int type) {
		return new ImageRequest((short) type);
	}

	private static void put(ImageRequest p, int id, String value) {
		if (value != null) {
			p.addField(new TaggedValue((short) id, value));
		}
	}

	private static void put(ImageRequest p, int id, int value) {
		p.addField(new TaggedValue((short) id, value));
	}

	private static void put(ImageRequest p, int id, boolean value) {
		p.addField(new TaggedValue((short) id, (byte) (value ? 1 : 0)));
	}

	private void send(ImageRequest p) {
		synchronized (queue) {
			// A request sent while the progress dialog is showing becomes its owner; image and
			// resource packets (999, 998) never take over, so they cannot close the dialog.
			if (canvas.getActionState() == 23 && p.code != 998 && p.code != 999) {
				progressOwner = p;
			}
			queue.addElement(p);
			queue.notify();
		}
	}

	public void run() {
		while (canvas.display.getCurrent() != null) { // until the application ends
			ImageRequest p = null;
			synchronized (queue) {
				if (queue.isEmpty()) {
					try {
						// Waits at most 3 seconds, so an idle, logged-in HTTP session still polls
						// about every 3 seconds.
						queue.wait(3000);
					} catch (InterruptedException e) {
					}
				}
				if (!queue.isEmpty()) {
					p = (ImageRequest) queue.elementAt(0);
					queue.removeElementAt(0);
				}
			}
			try {
				if (p == null) {
					if (loggedIn && b.connectionMode == b.httpMode) {
						ImageRequest[] pushes = transport.exchange(null);
						// A lone type-0 poll result is turned into a 301 packet, so an HTTP poll
						// failure follows the same session-ended path as a TCP 301.
						if (pushes != null && pushes.length == 1 && pushes[0].code == 0) {
							// a failed poll, or the session has ended: the connection-lost path that TCP takes
							pushes[0] = packet(301);
							put(pushes[0], 1, "Connection to server is lost. Please reconnect.");
						}
						if (pushes != null) {
							handleResponses(pushes);
						}
					}
				} else if (p.code == 998) {
					canvas.startBusy();
					transport.exchange(p);
					canvas.stopBusy();
					MainCanvas.loadPhase = 1;
					canvas.repaint();
				} else if (p.code == 999) {
					// The result's field 1 is the image kind (-1 when absent) and field 2 the
					// bytes; the request's field 2 names the item that receives them.
					ImageRequest image = transport.downloadResource(p)[0];
					Integer kind = image.getInt((short) 1);
					canvas.addImageData(image.getBytes((short) 2), p.getInt((short) 2).intValue(),
							kind == null ? -1 : kind.intValue());
				} else {
					exchange(p);
				}
			} catch (Exception e) {
				// Any exception becomes an error popup and the loop goes on with the next packet.
				handleError(e.toString());
			}
		}
	}

	private void exchange(ImageRequest p) {
		// The short counter wraps from 32767 to -32768; resetting to 1 keeps 0, the tag an
		// untagged reply has, and negative values out of use.
		if (++lastTxn <= 0) {
			lastTxn = 1;
		}
		p.txn = lastTxn;
		// Registered before sending, so a reply that arrives during the exchange can still be
		// matched.
		pending.put(new Integer(p.txn), p);
		canvas.startBusy();
		ImageRequest[] replies;
		if (b.connectionMode == b.tcpMode) {
			try {
				// In TCP mode a GatewayConnection whose isAlive() is false is replaced, and one
				// that is not connected is connected to gatewayHost:gatewayPort first.
				if (!transport.isAlive()) {
					transport = new GatewayConnection(this);
				}
				if (!transport.isConnected()) {
					transport.connect("socket://" + GatewayConnection.gatewayHost + ":" + GatewayConnection.gatewayPort);
				}
			} catch (Exception e) {
				transport.disconnect();
				replies = failure("Could not connect to " + GatewayConnection.gatewayHost + ":" + GatewayConnection.gatewayPort + ".");
				// Tagged with this transaction so handleResponses removes it from pending and runs
				// the failure path.
				replies[0].txn = p.txn;
				handleResponses(replies);
				return;
			}
		}
		replies = transport.exchange(p);
		// Only in HTTP mode does a missing result become an error reply; in TCP mode a null result
		// is left alone.
		if (replies == null && b.connectionMode == b.httpMode) {
			replies = failure("No reply from the server.");
		}
		if (replies != null) {
			for (int i = 0; i < replies.length; i++) {
				// An untagged error reply is charged to this request; in TCP mode the connection
				// is also dropped, so the next exchange reconnects.
				if (replies[i].code == 0 && replies[i].txn == 0) {
					replies[i].txn = p.txn;
					if (b.connectionMode == b.tcpMode) {
						transport.disconnect();
					}
				}
			}
			handleResponses(replies);
		}
	}

	// an error reply (type 0) carrying message
	private static ImageRequest[] failure(String message) {
		ImageRequest reply = packet(0);
		put(reply, 2, message);
		return new ImageRequest[] { reply };
	}

	/**
	 * Drops only the queued packets with code 998 or higher, and forgets every pending request,
	 * collected rows, the progress owner and the busy count.
	 */
	public void cancel() {
		synchronized (queue) {
			for (int i = queue.size() - 1; i >= 0; i--) {
				if (((ImageRequest) queue.elementAt(i)).code >= 998) {
					queue.removeElementAt(i);
				}
			}
			pending.clear();
			entries.removeAllElements();
			progressOwner = null;
			canvas.busyCount = 0;
			MainCanvas.busy = false;
		}
	}

	/**
	 * Each sender fills fields numbered from 1; the String form of put leaves out null values, so
	 * an absent optional string is not sent at all.
	 */
	public void requestImage(String url, int itemIndex) {
		ImageRequest p = packet(999);
		put(p, 1, url);
		put(p, 2, itemIndex);
		send(p);
	}

	public void requestPage(short type, String url, String postData) {
		ImageRequest p = packet(type);
		put(p, 1, url);
		put(p, 2, postData);
		send(p);
	}

	/**
	 * The credentials are kept at once but saved to the store only after a successful 200 reply,
	 * in loggedIn.
	 */
	public void login(String user, String password) {
		credentials[0] = user;
		credentials[1] = password;
		ImageRequest p = packet(200);
		put(p, 1, user);
		put(p, 2, password);
		put(p, 3, MainCanvas.deviceModel);
		send(p);
	}

	public void register(String user, String password, String mobile) {
		ImageRequest p = packet(100);
		put(p, 1, user);
		put(p, 2, password);
		put(p, 3, mobile);
		send(p);
	}

	public void forgotDetails(String mobile) {
		sendRequest((short) 904, mobile);
	}

	public void inviteFriend(String mobile, String name) {
		ImageRequest p = packet(601);
		put(p, 1, mobile);
		put(p, 2, name);
		send(p);
	}

	public void sendCommand(short type) {
		send(packet(type));
	}

	public void sendRequest(short type, String arg) {
		ImageRequest p = packet(type);
		put(p, 1, arg);
		send(p);
	}

	public void sendRequest(short type, int id) {
		ImageRequest p = packet(type);
		put(p, 1, id);
		send(p);
	}

	/**
	 * Field 1 of these requests is read back by the 206 and 302 replies to choose the protocol or
	 * the group.
	 */
	public void sendImRequest(short type, int im, int status, boolean showOffline) {
		ImageRequest p = packet(type);
		put(p, 1, im);
		put(p, 2, status);
		put(p, 3, showOffline);
		send(p);
	}

	public void requestChatRooms(String search, int page, String recentRooms) {
		ImageRequest p = packet(700);
		put(p, 1, search);
		put(p, 2, page);
		put(p, 3, recentRooms);
		send(p);
	}

	public void setPresence(int status) {
		sendRequest((short) 500, status);
	}

	public void requestInfoPage(byte kind, String user) {
		ImageRequest p = packet(903);
		put(p, 1, user);
		// Sent as a byte because the 903 reply reads it back with getByte to decide which URL to
		// keep.
		p.addField(new TaggedValue((short) 2, kind));
		send(p);
	}

	public void requestHelp(int topic) {
		sendRequest((short) 900, topic);
	}

	public void kickUser(String user, String room) {
		ImageRequest p = packet(706);
		put(p, 1, user);
		put(p, 2, room);
		send(p);
	}

	public void inviteUser(String user, String invitee, String room) {
		ImageRequest p = packet(750);
		put(p, 1, user);
		put(p, 2, invitee);
		put(p, 3, room);
		send(p);
	}

	/**
	 * Fields 4, 5 and 6 are always msn, yahoo and aim; addContact takes them in another order but
	 * passes them by name.
	 */
	private static ImageRequest contactPacket(int type, String displayName, String mobile, String user, String msn,
			String yahoo, String aim, int groupId) {
		ImageRequest p = packet(type);
		put(p, 1, displayName);
		put(p, 2, mobile);
		put(p, 3, user);
		put(p, 4, msn);
		put(p, 5, yahoo);
		put(p, 6, aim);
		put(p, 7, groupId);
		return p;
	}

	public void addContact(String displayName, String mobile, String user, String aim, String msn, String yahoo, int groupId,
			boolean shareMobile) {
		ImageRequest p = contactPacket(401, displayName, mobile, user, msn, yahoo, aim, groupId);
		put(p, 8, shareMobile);
		send(p);
	}

	public void updateContact(String displayName, String mobile, String user, String msn, String yahoo, String aim, int contactId,
			int groupId) {
		ImageRequest p = contactPacket(402, displayName, mobile, user, msn, yahoo, aim, groupId);
		put(p, 9, contactId);
		send(p);
	}

	public void moveContact(int contactId, int groupId) {
		ImageRequest p = packet(403);
		put(p, 9, contactId);
		put(p, 7, groupId);
		send(p);
	}

	public void acceptContact(String user, boolean addToList, boolean shareMobile, int groupId) {
		ImageRequest p = packet(413);
		put(p, 3, user);
		put(p, 14, addToList);
		put(p, 8, shareMobile);
		put(p, 7, groupId);
		send(p);
	}

	public void addGroup(String name) {
		sendRequest((short) 407, name);
	}

	public void renameGroup(String name, int groupId) {
		ImageRequest p = packet(408);
		put(p, 1, name);
		put(p, 7, groupId);
		send(p);
	}

	public void setBlocked(String user, boolean block) {
		ImageRequest p = packet(410);
		put(p, 3, user);
		put(p, 15, block);
		send(p);
	}

	public void requestBlockedUsers() {
		send(packet(411));
	}

	public void sendMessage(short proto, String to, int contactId, String text, byte[] photo, short kind) {
		ImageRequest p = packet(600);
		put(p, 1, proto);
		put(p, 2, to);
		put(p, 3, contactId);
		put(p, 4, text);
		if (photo != null) {
			p.addField(new TaggedValue((short) 5, photo));
		}
		put(p, 6, kind);
		send(p);
	}

	public void sendRoomMessage(short proto, String room, String text, int chatType, byte[] photo, short kind) {
		ImageRequest p = packet(701);
		put(p, 1, proto);
		put(p, 2, room);
		put(p, 3, text);
		put(p, 4, chatType);
		if (photo != null) {
			p.addField(new TaggedValue((short) 5, photo));
		}
		put(p, 6, kind);
		send(p);
	}

	public void makeCall(String a, String b, int mode) {
		ImageRequest p = packet(602);
		put(p, 1, a);
		put(p, 2, b);
		put(p, 3, mode);
		send(p);
	}

	public void updateImAccount() {
		// Resends the stored 905 reply, which was retyped as 906 when it arrived.
		send(canvas.imAccount);
	}

	public void uploadPhoto(short type, byte[] jpeg, short uploadType) {
		ImageRequest p = packet(603);
		put(p, 1, type);
		p.addField(new TaggedValue((short) 2, jpeg));
		put(p, 3, uploadType);
		send(p);
	}

	// ---- receiving ----

	public void handleError(String message) {
		canvas.showMessage(message, 0, "Error", 0, MainCanvas.currentScreen, 21);
		canvas.repaint();
	}

	/**
	 * Synchronized so one batch of packets is handled at a time; the canvas repaints once after
	 * the whole batch.
	 */
	public synchronized void handleResponses(ImageRequest[] packets) {
		for (int i = 0; i < packets.length; i++) {
			ImageRequest p = packets[i];
			int type = p.code;
			if (type == 301) {
				transport.disconnect();
				// The lost-connection message is shown only if a session or a request existed; the
				// return state is -1 after login and 0 before it.
				boolean shown = loggedIn || !pending.isEmpty();
				int returnState = loggedIn ? -1 : 0;
				loggedIn = false;
				GatewayConnection.sessionId = null;
				cancel();
				if (canvas.getActionState() == 23) {
					canvas.inviteMenu.stopAnimation();
				}
				if (shown) {
					canvas.showMessage(p.getString((short) 1), 0, "Error", returnState, MainCanvas.currentScreen, 21);
				}
			} else if (type == 0 || type == 1) {
				// A reply whose transaction is no longer pending is skipped, for example one
				// arriving after cancel cleared pending.
				ImageRequest request = (ImageRequest) pending.remove(new Integer(p.txn));
				if (request == null) {
					continue;
				}
				canvas.stopBusy();
				Vector list = entries;
				entries = new Vector();
				if (request == progressOwner) {
					progressOwner = null;
					// A successful login (200) leaves the progress dialog open; every other reply
					// to its owner closes it.
					if (type == 0 || request.code != 200) {
						closeProgress();
					}
				}
				if (type == 0) {
					failed(request, p.getString((short) 2));
				} else {
					succeeded(request, p, list);
				}
			} else if (type == 1100 || type == 1101) {
				// Rows are kept only while their request is still pending.
				if (pending.containsKey(new Integer(p.txn))) {
					entries.addElement(p);
				}
			} else if (loggedIn) {
				pushed(p);
			}
		}
		canvas.repaint();
	}

	private void closeProgress() {
		if (canvas.getActionState() == 23) {
			canvas.inviteMenu.stopAnimation();
			// Returns to the state the dialog was opened from.
			canvas.setActionState(canvas.inviteMenu.getReturnState());
		}
	}

	private static int number(ImageRequest p, int id, int absent) {
		Integer value = p.getInt((short) id);
		return value == null ? absent : value.intValue();
	}

	private static boolean flag(ImageRequest p, int id) {
		Byte value = p.getByte((short) id);
		return value != null && value.byteValue() != 0;
	}

	private static String text(ImageRequest p, int id) {
		String value = p.getString((short) id);
		return value == null ? "" : value;
	}

	private void info(String message, int action) {
		canvas.showMessage(message, action, "Info", canvas.getActionState(),
				MainCanvas.currentScreen, 20);
	}

	private void failed(ImageRequest request, String message) {
		// A failed logout (300) still exits the application.
		if (request.code == 300) {
			midlet.exitApp();
			return;
		}
		canvas.showMessage(message, 0, "Error", canvas.getActionState(), MainCanvas.currentScreen, 21);
	}

	private void succeeded(ImageRequest request, ImageRequest p, Vector list) {
		String message = p.getString((short) 2);
		switch (request.code) {
			case 2:
				// On screen 13 the host and port that answered are stored; then the next screen is
				// 15 when credentials are saved, otherwise 43.
				if (MainCanvas.currentScreen == 13) {
					MainCanvas.setServerSetting(1, GatewayConnection.gatewayHost);
					MainCanvas.setServerSetting(2, GatewayConnection.gatewayPort);
				}
				MainCanvas.setSetting(10, b.connectionMode); // the connection type that answered is kept for the next start
				MainCanvas.currentScreen = loadCredentials() ? 15 : 43;
				canvas.setActionState(0);
				break;
			case 100:
				info(message, 12);
				break;
			case 200:
				loggedIn(p);
				break;
			case 204:
				MainCanvas.accountActivated = true;
				info(message, 18);
				break;
			case 205:
				info(message, 23);
				break;
			case 206:
				if (canvas.loginStage == 1) {
					int im = number(request, 1, 3);
					// im 2 gives protocol 86, 4 gives 87, anything else (3 when the field is
					// absent) gives 88.
					canvas.protocol = im == 2 ? 86 : im == 4 ? 87 : 88;
					canvas.connectNextIm();
				}
				break;
			case 300:
				loggedIn = false;
				transport.disconnect();
				midlet.exitApp();
				break;
			case 302: {
				int im = number(request, 1, 3);
				// The same im values pick groups 1, 2 and 3.
				contactList.refreshGroup(im == 2 ? 1 : im == 4 ? 2 : 3, false);
				break;
			}
			case 401:
			case 402:
			case 403: // back to the list or chat, the group chooser closed
				gradient.showCurrent();
				canvas.setActionState(0);
				if (message != null) {
					info(message, 43);
				}
				break;
			case 410:
				// Unblocking (flag false) fetches the blocked list again; blocking just shows the
				// server's text.
				if (!flag(request, 15)) {
					requestBlockedUsers();
				} else if (message != null) {
					info(message, 43);
				}
				break;
			case 411:
				if (list.isEmpty()) {
					canvas.showMessage("You have not blocked any user.", 19, "Blocked Users", 3, MainCanvas.currentScreen, 20);
				} else {
					canvas.currentMenu = listMenu(34, "Blocked Users", 3, null, list);
					canvas.setActionState(34);
				}
				break;
			case 413:
			case 414:
				// 1040 pushes append requests to requestQueue, and this reply removes the oldest.
				synchronized (canvas.requestQueue) {
					if (!canvas.requestQueue.isEmpty()) {
						canvas.requestQueue.removeElementAt(0);
					}
				}
				gradient.showCurrent();
				canvas.setActionState(0);
				break;
			case 602:
				// Mode 1 in the request asks for a confirmation that uses the text and number from
				// reply fields 10 and 11.
				if (number(request, 3, 0) == 1) {
					MainCanvas.smsText = text(p, 10);
					MainCanvas.callbackNumber = text(p, 11);
					canvas.confirmMenu = new PopupMenu(canvas, 22, "Make Call", 0);
					canvas.confirmMenu.setText(message);
					MainCanvas.pendingAction = 29;
					canvas.setActionState(22);
				} else {
					MainCanvas.currentScreen = 10;
					info(message, 43);
				}
				break;
			case 601:
				MainCanvas.currentScreen = 10;
				info(message, 43);
				break;
			case 700:
				canvas.chatRooms.removeAllElements();
				for (int i = 0; i < list.size(); i++) {
					canvas.chatRooms.addElement(list.elementAt(i));
				}
				canvas.showChatRooms();
				MainCanvas.chatRoomPage = number(p, 10, 1);
				// Flag 12 adds "Previous" (tag 5) and flag 11 adds "Next" (tag 4) after the room
				// list.
				if (flag(p, 12)) {
					canvas.currentMenu.addItem(-1, "Previous", (byte) 1, null, 5);
				}
				if (flag(p, 11)) {
					canvas.currentMenu.addItem(-1, "Next", (byte) 1, null, 4);
				}
				break;
			case 703:
				// The room name comes from reply field 10, else from the request's field 1.
				openChat(p.getString((short) 10) != null ? p.getString((short) 10) : request.getString((short) 1), 3, null);
				break;
			case 750: // the inviter is shown the group chat (the 1030 push opened it)
				openChat(p.getString((short) 10), 2, null);
				break;
			case 705: { // a new room: its creator joins it at once, the server's text as its first line
				String room = request.getString((short) 1);
				if (message != null) {
					gradient.openRoom(room, 3, false).addMessage(2, null, message);
				}
				canvas.addRecentRoom(room);
				canvas.showProgress("Chat Rooms", 0, "Joining chat room...");
				sendRequest((short) 703, room);
				break;
			}
			case 704:
			case 753:
				closeChat(request.getString((short) 1));
				break;
			case 707:
			case 754: {
				int action = MainCanvas.pendingAction;
				// pendingAction 39 gives state 30 (kick), 41 gives 31 (private chat), 42 gives 35
				// (add contact), anything else 33 (profile).
				int state = action == 39 ? 30 : action == 41 ? 31 : action == 42 ? 35 : 33;
				String title = action == 39 ? "Kick User" : action == 41 ? "Private Chat" : action == 42 ? "Add to Contact List"
						: "View Profile";
				// The "Enter Username" row for private chat makes that menu non-empty even when no
				// users were listed.
				PopupMenu menu = listMenu(state, title, 29, state == 31 ? "Enter Username" : null, list);
				if (menu.size() == 0) {
					canvas.showMessage("There are no other users.", 0, title, 0, MainCanvas.currentScreen, 21);
				} else {
					canvas.currentMenu = menu;
					canvas.setActionState(state);
				}
				break;
			}
			case 900: {
				int topic = number(request, 1, 1);
				int screen = topic == 1 ? 35 : topic == 2 ? 12 : topic == 4 ? 18 : 36;
				canvas.popupPage = new FormPage("Help", screen, text(p, 2));
				MainCanvas.currentScreen = screen;
				canvas.setActionState(0);
				break;
			}
			case 903: {
				String url = p.getString((short) 10);
				// Kinds 1, 3, 4, 5 and 6 store the URL in a different field; any other kind stores
				// nothing, but a non-null URL is opened in every case.
				int kind = request.getByte((short) 2).byteValue();
				if (kind == 1) {
					MainCanvas.scrapbookUrl = url;
				} else if (kind == 3) {
					MainCanvas.profileUrl = url;
				} else if (kind == 4) {
					MainCanvas.accountUrl = url;
				} else if (kind == 5) {
					MainCanvas.communityUrl = url;
				} else if (kind == 6) {
					MainCanvas.photoUrl = url;
				}
				if (url != null) {
					canvas.openPage(url, null, 48);
				}
				break;
			}
			case 904:
				info(message, 12);
				break;
			case 905: {
				// Stored as a 906 packet so updateImAccount can send the form's edits back as is.
				p.code = 906;
				canvas.imAccount = p;
				String name = canvas.protocol == 85 ? "MSN" : canvas.protocol == 86 ? "Yahoo!" : "AIM";
				// MSN login fields are 15 and 16, Yahoo! 18 and 19, AIM 21 and 22.
				int field = canvas.protocol == 85 ? 15 : canvas.protocol == 86 ? 18 : 21;
				canvas.page = new FormPage(name + " Setup", 22, name);
				canvas.page.setLoginFields(text(p, field), text(p, field + 1));
				MainCanvas.currentScreen = 22;
				canvas.setActionState(0);
				break;
			}
			case 906: {
				ImageRequest account = canvas.imAccount;
				// A network counts as enabled when its user-name field is non-empty.
				MainCanvas.msnEnabled = text(account, 15).length() > 0;
				MainCanvas.yahooEnabled = text(account, 18).length() > 0;
				MainCanvas.aimEnabled = text(account, 21).length() > 0;
				if (canvas.loginStage == 0) {
					canvas.continueLogin(3);
				} else {
					MainCanvas.currentScreen = 10;
					canvas.showImMenu();
				}
				break;
			}
			default:
				if (message != null) {
					info(message, 43);
				}
				break;
		}
	}

	// a menu of the names in list, after the item first if that is not null
	private PopupMenu listMenu(int state, String title, int returnState, String first, Vector list) {
		PopupMenu menu = new PopupMenu(canvas, state, title, returnState);
		if (first != null) {
			menu.addItem(-1, first, (byte) 1, null, -1);
		}
		for (int i = 0; i < list.size(); i++) {
			menu.addItem(-1, ((ImageRequest) list.elementAt(i)).getString((short) 1), (byte) 1, null, -1);
		}
		return menu;
	}

	private void loggedIn(ImageRequest p) {
		GatewayConnection.sessionId = p.getString((short) 10);
		MainCanvas.accountActivated = flag(p, 11);
		MainCanvas.originNumber = p.getString((short) 12);
		MainCanvas.msnSupported = flag(p, 13);
		MainCanvas.yahooSupported = flag(p, 14);
		MainCanvas.aimSupported = flag(p, 15);
		MainCanvas.msnEnabled = flag(p, 16);
		MainCanvas.yahooEnabled = flag(p, 17);
		MainCanvas.aimEnabled = flag(p, 18);
		MainCanvas.scrapbookUrl = p.getString((short) 20);
		MainCanvas.communityUrl = p.getString((short) 21);
		MainCanvas.accountUrl = p.getString((short) 22);
		MainCanvas.profileUrl = p.getString((short) 23);
		MainCanvas.photoUrl = p.getString((short) 24);
		MainCanvas.mailUrl = p.getString((short) 25);
		MainCanvas.unusedCounter = number(p, 26, 0);
		MainCanvas.announcementMessage = p.getString((short) 27);
		Byte announcementType = p.getByte((short) 28);
		// An absent announcement type counts as 1.
		MainCanvas.announcementType = announcementType == null ? 1 : announcementType.byteValue();
		MainCanvas.announcementUrl = p.getString((short) 29);
		canvas.imAccount = null;
		MainCanvas.showOfflineContacts = MainCanvas.getSetting(6) == 1; // the Other IM form's choice, kept in its store
		loggedIn = true;
		// Saved only here, after the server has accepted the login.
		saveCredentials();
		contactList.resetItems();
	}

	private void pushed(ImageRequest p) {
		switch (p.code) {
			case 1001: {
				// A push for an unknown group inserts it; for a known one, renameSelected acts on
				// selectedGroup, so the group is selected only for the rename and the previous one
				// is restored.
				int index = contactList.findGroupIndex(number(p, 7, -1));
				if (index == -1) {
					contactList.insertItem(new ContactItem(text(p, 1), number(p, 7, -1), false, 0), false, true);
				} else {
					ContactItem selected = canvas.selectedGroup;
					canvas.selectedGroup = contactList.getItem(index);
					contactList.renameSelected(text(p, 1));
					canvas.selectedGroup = selected;
				}
				break;
			}
			case 1002:
				contact(p);
				break;
			case 1003:
				closeProgress();
				canvas.continueLogin(0);
				break;
			case 1004: {
				int index = contactList.findIndexOfId(number(p, 9, -1));
				if (index != -1) {
					contactList.removeItem(contactList.getItem(index));
				}
				break;
			}
			case 1005: {
				int index = contactList.findGroupIndex(number(p, 7, -1));
				if (index != -1) {
					contactList.removeItem(contactList.getItem(index));
				}
				break;
			}
			case 1010:
				contactList.updateItemAttributes(number(p, 9, -1), number(p, 10, -1), number(p, 11, -1), number(p, 12, -1),
						number(p, 13, -1));
				break;
			case 1020:
				message(p);
				break;
			case 1021:
				canvas.addReceivedFile(p);
				break;
			case 1030:
				openChat(p.getString((short) 1), 2, p.getString((short) 2));
				break;
			case 1031:
			case 1032:
				roomLine(p);
				break;
			case 1040:
				synchronized (canvas.requestQueue) {
					// Queued as {user, text}; the 413/414 replies take entries from the front.
					canvas.requestQueue.addElement(new String[] { text(p, 1), p.getString((short) 2) });
				}
				break;
			case 1050:
				Byte noticeType = p.getByte((short) 2);
				// An absent notice type counts as 1.
				MainCanvas.pendingNoticeType = noticeType == null ? 1 : noticeType.byteValue();
				MainCanvas.pendingNotice = p.getString((short) 1);
				break;
			case 1051:
				MainCanvas.unusedCounter = number(p, 1, 0);
				contactList.setRepaintPending(true);
				break;
			default:
				break;
		}
	}

	// ---- contacts and chats ----

	private void contact(ImageRequest p) {
		int id = number(p, 9, -1);
		int index = contactList.findIndexOfId(id);
		// A contact with the same id is removed first, so a repeated push replaces it instead of
		// adding a copy.
		if (index != -1) {
			contactList.removeItem(contactList.getItem(index));
		}
		ContactItem contact = new ContactItem(p.getString((short) 1), 1, 99, id);
		contact.setAttribute(52, "" + number(p, 7, 0));
		contact.setAttribute(53, p.getString((short) 2));
		contact.setAttribute(57, p.getString((short) 3));
		contact.setAttribute(59, p.getString((short) 4));
		contact.setAttribute(75, p.getString((short) 5));
		contact.setAttribute(77, p.getString((short) 6));
		// the list's own presence update sets the statuses and the overall status, and takes out the offline contact
		// known only on the other IM networks unless offline contacts are shown
		contactList.insertItem(contact, false, false);
		// Missing status fields default to 99.
		contactList.updateItemAttributes(id, number(p, 10, 99), number(p, 11, 99), number(p, 12, 99), number(p, 13, 99));
	}

	private void message(ImageRequest p) {
		String sender = text(p, 2);
		gradient.getPrivateChat(number(p, 1, 1), sender, number(p, 9, -1)).addMessage(1, sender, text(p, 3));
	}

	private void openChat(String room, int type, String members) {
		ChatWindow chat = gradient.openRoom(room, type, members == null);
		// Without members the chat was opened by the user and the popup closes; a 1030 push adds a
		// line naming the members instead.
		if (members == null) {
			canvas.setActionState(0);
		} else {
			chat.addMessage(2, null, "Group chat with " + members);
		}
	}

	private void closeChat(String room) {
		gradient.closeChat(gradient.findChat(1, null, room));
	}

	private void roomLine(ImageRequest p) {
		String room = text(p, 1);
		int type = number(p, 4, 3);
		// 1031 is a line from a user; 1032 with flag 5 closes the chat and keeps field 3 as a
		// pending notice, otherwise field 3 is posted as a system line.
		if (p.code == 1031) {
			gradient.openRoom(room, type, false).addMessage(1, text(p, 2), text(p, 3));
		} else if (flag(p, 5)) {
			closeChat(room);
			MainCanvas.pendingNoticeType = 1;
			MainCanvas.pendingNotice = text(p, 3);
		} else {
			gradient.openRoom(room, type, false).addMessage(2, null, text(p, 3));
		}
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("cc");
		// Recreates the array that staticSuperCleaningRoutine sets to null, which loadCredentials
		// and login need before they run again.
		credentials = new String[2];
	}

	public static void staticSuperCleaningRoutine() {
		credentials = null;
	}
}
