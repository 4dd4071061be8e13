/*
 * Stand-in for the chat service the client talks to: the request handling (one reply per request,
 * pushes to the users concerned), in the client's packets (the table is in the README). The other IM networks,
 * SMS, call-back calls and friend invitations can't be had: they are answered, and other-IM messages go between
 * the accounts signed in to that network here.
 */
package chatserver;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import chatserver.ChatServer.Session;
import chatserver.Store.Account;
import chatserver.Store.Contact;
import chatserver.Store.Group;
import chatserver.Store.GroupChat;
import chatserver.Store.Photo;
import chatserver.Store.Room;
import unnamed.ImageRequest;
import unnamed.TaggedValue;

public final class Handler {
	static final int ERROR = 0, OK = 1, GROUP = 1001, CONTACT = 1002, END_OF_LIST = 1003, CONTACT_REMOVED = 1004,
			GROUP_REMOVED = 1005, PRESENCE = 1010, MESSAGE = 1020, FILE = 1021, GROUP_CHAT = 1030, ROOM_MESSAGE = 1031,
			ROOM_EVENT = 1032, CONTACT_REQUEST = 1040, NOTICE = 1050, UNREAD = 1051, ENTRY = 1100, ROOM_ENTRY = 1101;
	static final String ENDED = "Your session has ended. Please log in again.";
	static final int ROOM_CAPACITY = 25, ROOMS_PER_PAGE = 10;

	/** Thrown to answer a request with an error (type 0, field 2 text). */
	static final class Refusal extends Exception {
		Refusal(String text) {
			super(text);
		}
	}

	private final ChatServer server;
	private final Store store;
	private final SecureRandom random = new SecureRandom();
	private int groupChats;

	Handler(ChatServer server) {
		this.server = server;
		this.store = server.store;
	}

	/** Builds one packet (server and test peers): pairs of field id and value (String, Integer, Boolean, Byte, byte[]; null = absent). */
	public static ImageRequest packet(int type, int txn, Object... kv) {
		ImageRequest p = new ImageRequest((short) type);
		for (int i = 0; i < kv.length; i += 2) {
			short id = (short) ((Integer) kv[i]).intValue();
			Object v = kv[i + 1];
			if (v instanceof String) p.addField(new TaggedValue(id, (String) v));
			else if (v instanceof Integer) p.addField(new TaggedValue(id, ((Integer) v).intValue()));
			else if (v instanceof Boolean) p.addField(new TaggedValue(id, (byte) (((Boolean) v) ? 1 : 0)));
			else if (v instanceof Byte) p.addField(new TaggedValue(id, ((Byte) v).byteValue()));
			else if (v instanceof byte[]) p.addField(new TaggedValue(id, (byte[]) v));
		}
		p.txn = (short) txn;
		return p;
	}

	static byte[] push(int type, Object... kv) {
		return packet(type, 0, kv).toBytes();
	}

	/** A packet answering the request (its txn). */
	private static byte[] reply(ImageRequest r, int type, Object... kv) {
		return packet(type, r.txn, kv).toBytes();
	}

	private static byte[] ok(ImageRequest r, Object... kv) {
		return reply(r, OK, kv);
	}

	/** A text field, trimmed; empty counts as absent. */
	private static String str(ImageRequest r, int id) {
		String s = r.getString((short) id);
		return s == null || s.trim().isEmpty() ? null : s.trim();
	}

	/** A user name field, lower-cased. */
	private static String user(ImageRequest r, int id) {
		String s = str(r, id);
		return s == null ? null : s.toLowerCase();
	}

	private static int num(ImageRequest r, int id, int absent) {
		Integer n = r.getInt((short) id);
		return n == null ? absent : n.intValue();
	}

	private static boolean flag(ImageRequest r, int id) {
		Byte b = r.getByte((short) id);
		return b != null && b.byteValue() != 0;
	}

	void handle(Session s, ImageRequest r) {
		synchronized (store) {
			try {
				byte[] reply = dispatch(s, r);
				if (reply != null) s.send(reply);
			} catch (Refusal e) {
				s.send(reply(r, ERROR, 2, e.getMessage()));
			}
			if (r.code == 300 && s.user != null) server.dropSession(s);
		}
	}

	private byte[] dispatch(Session s, ImageRequest r) throws Refusal {
		switch (r.code) {
		case 2:
			return ok(r);
		case 100:
			return register(r);
		case 200:
			return login(s, r);
		case 904:
			return forgot(r);
		case 900: // help is offered before login too (Registration)
			return ok(r, 2, help(num(r, 1, 0)));
		}
		Account me = s.user;
		if (me == null) throw new Refusal(ENDED);
		switch (r.code) {
		case 204:
			if (!String.valueOf(me.activationCode).equals(str(r, 1))) throw new Refusal("The activation code is not correct.");
			me.activated = true;
			return ok(r, 2, "Your account is now activated.");
		case 205:
			return resendCode(me, r);
		case 206:
			return imSignIn(s, me, r);
		case 302:
			imSignedIn(me, imKey(num(r, 1, 0)), false);
			return ok(r);
		case 300:
			return ok(r); // handle() then ends the session
		case 401:
			return addContact(me, r);
		case 402:
			return updateContact(me, r);
		case 403: {
			Contact c = contact(me, num(r, 9, -1));
			if (me.group(num(r, 7, -1)) == null) throw new Refusal("That group does not exist.");
			c.groupId = num(r, 7, -1);
			server.push(me.username, contactEntry(c));
			return ok(r);
		}
		case 406: {
			Contact c = contact(me, num(r, 1, -1));
			me.contacts.remove(c);
			server.push(me.username, push(CONTACT_REMOVED, 9, c.id));
			return ok(r);
		}
		case 407:
		case 408:
			return group(me, r);
		case 409:
			return deleteGroup(me, r);
		case 410: {
			String user = user(r, 3);
			if (user == null) throw new Refusal("No user given.");
			if (flag(r, 15)) {
				me.blocked.add(user);
				me.requestsFrom.remove(user);
			} else me.blocked.remove(user);
			return ok(r, 2, user + (flag(r, 15) ? " is now blocked." : " is no longer blocked."));
		}
		case 411:
			for (String b : me.blocked) s.send(reply(r, ENTRY, 1, b));
			return ok(r);
		case 413:
			return acceptContact(me, r);
		case 414:
			me.requestsFrom.remove(user(r, 1));
			return ok(r);
		case 500:
			return setPresence(me, r);
		case 600:
			return sendMessage(me, r);
		case 601:
			if (str(r, 1) == null) throw new Refusal("Please enter a mobile number.");
			return ok(r, 2, "An invitation was sent to " + str(r, 1) + ".");
		case 602:
			return makeCall(me, r);
		case 603: {
			byte[] jpeg = r.getBytes((short) 2);
			if (jpeg == null) throw new Refusal("No photo received.");
			Photo ph = store.addPhoto(me.username, jpeg, "Uploaded photo");
			return ok(r, 2, "Your photo was added to your scrapbook.", 10, server.base() + "/view/" + ph.id);
		}
		case 700:
			return chatRooms(s, r);
		case 701:
			return roomMessage(me, r);
		case 703:
			return joinRoom(me, r);
		case 704: {
			Room room = room(str(r, 1));
			leave(room.members, room.name, 3, me.username);
			return ok(r);
		}
		case 705:
			return createRoom(me, r);
		case 706:
			return kick(me, r);
		case 707: {
			Room room = room(str(r, 1));
			for (String u : room.members) if (!u.equals(me.username)) s.send(reply(r, ENTRY, 1, u));
			return ok(r);
		}
		case 750:
			return invite(me, r);
		case 753: {
			GroupChat g = store.groupChats.get(str(r, 1));
			if (g != null) leave(g.members, g.id, 2, me.username);
			return ok(r);
		}
		case 754: {
			GroupChat g = groupChat(me, str(r, 1));
			for (String u : g.members) if (!u.equals(me.username)) s.send(reply(r, ENTRY, 1, u));
			return ok(r);
		}
		case 903:
			return ok(r, 10, infoUrl(me, r));
		case 905: {
			Object[] kv = new Object[12];
			int[] ids = { 15, 18, 21 };
			for (int i = 0; i < 3; i++) {
				String[] acc = me.im.get(ids[i]);
				kv[i * 4] = ids[i];
				kv[i * 4 + 1] = acc == null ? "" : acc[0];
				kv[i * 4 + 2] = ids[i] + 1;
				kv[i * 4 + 3] = acc == null ? "" : acc[1];
			}
			return ok(r, kv);
		}
		case 906: // the client sends every network it got with 905: only the changed or blanked ones are signed out and saved
			for (int id = 15; id <= 21; id += 3) {
				String name = r.getString((short) id), password = r.getString((short) (id + 1));
				if (name == null) continue;
				name = name.trim();
				if (password == null) password = "";
				String[] acc = me.im.get(id);
				if (acc != null && acc[0].equals(name) && acc[1].equals(password)) continue;
				imSignedIn(me, id, false);
				if (name.isEmpty()) me.im.remove(id);
				else me.im.put(id, new String[] { name, password, null });
			}
			return ok(r, 2, "Your IM account details were saved.");
		}
		throw new Refusal("Unknown request " + r.code + ".");
	}

	// ---- accounts ----

	private byte[] register(ImageRequest r) throws Refusal {
		Account a = store.register(user(r, 1), str(r, 2), str(r, 3));
		if (a == null) throw new Refusal("Username " + user(r, 1) + " is already taken.");
		return ok(r, 2, "Welcome " + a.username + "! Your account was created. Your activation code (sent by SMS to "
				+ a.mobile + ") is " + a.activationCode + ". Please log in.");
	}

	private byte[] forgot(ImageRequest r) throws Refusal {
		Account a = store.accountByMobile(str(r, 1));
		if (a == null) throw new Refusal("No account is registered with this mobile number.");
		return ok(r, 2, "Your username and password were sent by SMS to " + a.mobile + ".");
	}

	private byte[] resendCode(Account me, ImageRequest r) throws Refusal {
		String mobile = str(r, 1);
		if (!Store.isMobile(mobile)) throw new Refusal("Please enter a valid mobile number.");
		Account other = store.accountByMobile(mobile);
		if (other != null && other != me) throw new Refusal("This mobile number is registered to another account.");
		me.mobile = mobile;
		me.activationCode = String.valueOf(1000 + random.nextInt(9000));
		return ok(r, 2, "A new activation code was sent to " + mobile + ": " + me.activationCode);
	}

	private byte[] login(Session s, ImageRequest r) throws Refusal {
		Account a = store.account(user(r, 1));
		if (a == null || !a.password.equals(str(r, 2))) throw new Refusal("Incorrect username or password.");
		if (s.user != null) server.detach(s);
		String sid;
		do {
			sid = "s" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
		} while (server.sessions.containsKey(sid));
		boolean first = server.sessionsOf(a.username).isEmpty();
		s.closed = false;
		s.id = sid;
		s.user = a;
		server.sessions.put(sid, s);
		if (first || a.presence == 99) setPresence(a, 1);
		String b = server.base();
		s.send(ok(r, 10, sid, 11, a.activated, 12, a.mobile, 13, true, 14, true, 15, true, 16, a.im.containsKey(15), 17,
				a.im.containsKey(18), 18, a.im.containsKey(21), 20, b + "/scrapbook", 21, b + "/community", 22, b + "/account",
				23, b + "/profile", 24, b + "/photo", 25, b + "/mail", 26, a.unread(), 27, store.announcementPage ? null
				: store.announcement, 28, (byte) (store.announcementPage ? 2 : 1), 29, store.announcementPage ? store.announcement : null));
		for (Group g : a.groups) s.send(push(GROUP, 7, g.id, 1, g.name));
		for (Contact c : a.contacts) s.send(contactEntry(c));
		s.send(push(END_OF_LIST));
		for (String from : a.requestsFrom) s.send(push(CONTACT_REQUEST, 1, from, 2, b + "/profile/" + from));
		return null;
	}

	/** Called when the last session of a user ends. */
	void wentOffline(Account a) {
		for (int key = 15; key <= 21; key += 3) imSignedIn(a, key, false);
		leaveAll(a);
		setPresence(a, 99);
	}

	// ---- contacts and groups ----

	private Contact contact(Account me, int id) throws Refusal {
		Contact c = me.contact(id);
		if (c == null) throw new Refusal("That contact is not in your list.");
		return c;
	}

	/** Own-network status of a contact as its owner sees it. */
	private int statusOf(Contact c) {
		Account a = store.account(c.username);
		return a == null ? 99 : a.presence;
	}

	byte[] contactEntry(Contact c) {
		Account owner = null;
		for (Account a : store.accounts.values()) if (a.contacts.contains(c)) owner = a;
		return push(CONTACT, 9, c.id, 7, c.groupId, 1, c.displayName, 2, c.mobile, 3, c.username, 4, c.msn, 5, c.yahoo, 6, c.aim,
				10, statusOf(c), 11, imStatus(owner, 15, c.msn), 12, imStatus(owner, 18, c.yahoo), 13, imStatus(owner, 21, c.aim));
	}

	private String checkUser(Account me, String user, Contact except) throws Refusal {
		if (user == null) return null;
		existing(user);
		if (user.equals(me.username)) throw new Refusal("You cannot add yourself.");
		Contact c = me.contactFor(user);
		if (c != null && c != except) throw new Refusal(user + " is already in your contact list.");
		return user;
	}

	private void fill(Account me, Contact c, ImageRequest r) throws Refusal {
		c.username = checkUser(me, user(r, 3), c);
		c.mobile = str(r, 2);
		c.msn = str(r, 4);
		c.yahoo = str(r, 5);
		c.aim = str(r, 6);
		c.displayName = str(r, 1);
		if (c.displayName == null) c.displayName = c.username != null ? c.username : c.msn != null ? c.msn : c.yahoo != null ? c.yahoo : c.aim != null ? c.aim : c.mobile;
		if (c.displayName == null) throw new Refusal("Please enter a user name, ID or mobile number.");
	}

	private void requestContact(Account me, String user) {
		Account target = store.account(user);
		if (target == null || target.blocked.contains(me.username) || target.contactFor(me.username) != null) return;
		target.requestsFrom.add(me.username);
		server.push(user, push(CONTACT_REQUEST, 1, me.username, 2, server.base() + "/profile/" + me.username));
	}

	private byte[] addContact(Account me, ImageRequest r) throws Refusal {
		Contact c = new Contact(0);
		fill(me, c, r);
		Contact added = store.addContact(me, num(r, 7, -1));
		added.username = c.username;
		added.mobile = c.mobile;
		added.msn = c.msn;
		added.yahoo = c.yahoo;
		added.aim = c.aim;
		added.displayName = c.displayName;
		added.shareMobile = flag(r, 8);
		server.push(me.username, contactEntry(added));
		if (added.username != null) requestContact(me, added.username);
		return ok(r, 2, added.displayName + " was added to your contact list.");
	}

	private byte[] updateContact(Account me, ImageRequest r) throws Refusal {
		Contact c = contact(me, num(r, 9, -1));
		String before = c.username;
		fill(me, c, r);
		if (me.group(num(r, 7, -1)) != null) c.groupId = num(r, 7, -1);
		server.push(me.username, contactEntry(c));
		if (c.username != null && !c.username.equals(before)) requestContact(me, c.username);
		return ok(r);
	}

	private byte[] acceptContact(Account me, ImageRequest r) throws Refusal {
		String user = user(r, 3);
		Account requester = existing(user);
		me.requestsFrom.remove(user);
		if (flag(r, 14) && me.contactFor(user) == null) {
			Contact c = store.addContact(me, num(r, 7, -1));
			c.username = user;
			c.displayName = user;
			c.shareMobile = flag(r, 8);
			server.push(me.username, contactEntry(c));
		}
		Contact back = requester.contactFor(me.username);
		if (back != null) server.push(user, contactEntry(back));
		return ok(r);
	}

	private byte[] group(Account me, ImageRequest r) throws Refusal {
		String name = str(r, 1);
		if (name == null) throw new Refusal("Please enter a group name.");
		for (Group g : me.groups) if (g.name.equalsIgnoreCase(name)) throw new Refusal("You already have a group called " + name + ".");
		Group g;
		if (r.code == 407) me.groups.add(g = new Group(store.newId(), name));
		else if ((g = me.group(num(r, 7, -1))) == null) throw new Refusal("That group does not exist.");
		g.name = name;
		server.push(me.username, push(GROUP, 7, g.id, 1, g.name));
		return ok(r);
	}

	private byte[] deleteGroup(Account me, ImageRequest r) throws Refusal {
		Group g = me.group(num(r, 1, -1));
		if (g == null) throw new Refusal("That group does not exist.");
		for (Contact c : me.contacts) if (c.groupId == g.id) throw new Refusal("Only empty groups can be deleted.");
		if (me.groups.size() < 2) throw new Refusal("You need at least one group.");
		me.groups.remove(g);
		server.push(me.username, push(GROUP_REMOVED, 7, g.id));
		return ok(r);
	}

	// ---- presence and messages ----

	private byte[] setPresence(Account me, ImageRequest r) throws Refusal {
		int p = num(r, 1, 1);
		if (p != 1 && p != 3 && p != 4 && p != 99) throw new Refusal("Unknown presence.");
		setPresence(me, p);
		return ok(r);
	}

	private void setPresence(Account a, int presence) {
		if (a.presence == presence) return;
		a.presence = presence;
		for (Account w : store.watchers(a.username))
			server.push(w.username, push(PRESENCE, 9, w.contactFor(a.username).id, 10, presence, 11, -1, 12, -1, 13, -1));
	}

	private Account existing(String user) throws Refusal {
		Account a = store.account(user);
		if (a == null) throw new Refusal("There is no user called " + user + ".");
		return a;
	}

	private Account online(String user) throws Refusal {
		Account a = existing(user);
		if (server.sessionsOf(a.username).isEmpty()) throw new Refusal(user + " is offline.");
		return a;
	}

	/** The photo a message carries: new bytes (kind 2) or a scrapbook item id (kind 5). */
	private Photo photo(Account me, ImageRequest r, int bytesField, int idField) throws Refusal {
		if (num(r, 6, 1) == 2) {
			byte[] b = r.getBytes((short) bytesField);
			if (b == null) throw new Refusal("No photo received.");
			return store.addPhoto(me.username, b, "Photo from " + me.username);
		}
		Photo ph = null;
		try {
			ph = store.photos.get(Integer.valueOf(str(r, idField)));
		} catch (NumberFormatException e) {
		}
		if (ph == null) throw new Refusal("That photo does not exist.");
		return ph;
	}

	private byte[] sendMessage(Account me, ImageRequest r) throws Refusal {
		int proto = num(r, 1, 1), kind = num(r, 6, 1);
		String to = str(r, 2), text = str(r, 4);
		if (to == null) throw new Refusal("No recipient given.");
		if (kind == 1 && text == null) throw new Refusal("Please write a message.");
		if (proto == 9) return ok(r, 2, mail(me, to, text));
		if (proto == 2) {
			if (!me.activated) throw new Refusal("You need to activate your account first.");
			return ok(r, 2, "Your SMS to " + to + " was sent.");
		}
		if (proto != 1) { // MSN, AIM, Yahoo!: to the account signed in there with that id, if any
			int key = proto == 4 ? 15 : proto == 6 ? 18 : 21;
			Account holder = imHolder(key, to);
			if (holder != null && kind == 1) {
				String from = me.im.containsKey(key) ? me.im.get(key)[0] : me.username;
				Contact c = null;
				for (Contact k : holder.contacts) if (from.equalsIgnoreCase(imId(k, key))) c = k;
				server.push(holder.username, push(MESSAGE, 1, proto, 2, from, 9, c == null ? -1 : c.id, 3, text));
			}
			return ok(r);
		}
		Account a = online(to.toLowerCase());
		if (a.blocked.contains(me.username)) return ok(r); // dropped
		Contact c = a.contactFor(me.username);
		int cid = c == null ? -1 : c.id;
		if (kind == 1) server.push(a.username, push(MESSAGE, 1, 1, 2, me.username, 9, cid, 3, text));
		else {
			Photo ph = photo(me, r, 5, 4);
			server.push(a.username, push(FILE, 2, me.username, 4, me.username + " sent you a photo", 5, server.base() + "/view/" + ph.id));
		}
		return ok(r);
	}

	/** Mail (the Mail page's form, or a message to an offline contact); returns the confirmation. */
	String mail(Account me, String to, String text) throws Refusal {
		Account a = existing(to);
		if (text == null) throw new Refusal("Please write a message.");
		if (!a.blocked.contains(me.username)) {
			a.mail.add(0, new Store.Mail(store.newId(), me.username, text));
			server.push(a.username, push(UNREAD, 1, a.unread()));
		}
		return "Your mail to " + a.username + " was sent.";
	}

	private byte[] makeCall(Account me, ImageRequest r) throws Refusal {
		if (!me.activated) throw new Refusal("You need to activate your account first.");
		String a = str(r, 1), b = str(r, 2);
		if (num(r, 3, 1) == 1) {
			if (!Store.isMobile(a) || !Store.isMobile(b))
				throw new Refusal("Please enter valid origin and destination numbers.");
			me.pendingCall = new String[] { "CALL " + b + " FROM " + a, a };
			return ok(r, 2, "Call " + b + "? We will call you back at " + a + " and connect you.", 10, me.pendingCall[0], 11, a);
		}
		if (me.pendingCall == null || !me.pendingCall[0].equals(a)) throw new Refusal("There is no call to confirm.");
		me.pendingCall = null;
		return ok(r, 2, "You will be called back at " + b + " shortly.");
	}

	private byte[] imSignIn(Session s, Account me, ImageRequest r) throws Refusal {
		int im = num(r, 1, 0), id = imKey(im);
		if (id == 0) throw new Refusal("Unknown IM network.");
		if (!me.im.containsKey(id)) throw new Refusal("Please set up your " + (im == 2 ? "MSN" : im == 4 ? "Yahoo!" : "AIM") + " account first.");
		imSignedIn(me, id, true);
		return ok(r);
	}

	private static int imKey(int im) {
		return im == 2 ? 15 : im == 4 ? 18 : im == 3 ? 21 : 0;
	}

	private static String imId(Contact c, int key) {
		return key == 15 ? c.msn : key == 18 ? c.yahoo : c.aim;
	}

	/**
	 * The other IM networks, stood in for by the IM accounts set up here (key 15 MSN, 18 Yahoo!, 21 AIM): an IM id
	 * is online (1) while the account that set it up is signed in to that network; its owner sees that only while
	 * signed in to the network himself.
	 */
	private int imStatus(Account owner, int key, String id) {
		String[] mine = owner == null ? null : owner.im.get(key);
		return id == null || mine == null || mine[2] == null || imHolder(key, id) == null ? 99 : 1;
	}

	/** The account signed in to the network with this IM id; null if none. */
	private Account imHolder(int key, String id) {
		for (Account a : store.accounts.values()) {
			String[] acc = a.im.get(key);
			if (acc != null && acc[2] != null && acc[0].equalsIgnoreCase(id)) return a;
		}
		return null;
	}

	/** Signs the user in or out of an IM network; pushes the changed entries: its own contacts there, and it to others. */
	private void imSignedIn(Account me, int key, boolean in) {
		String[] acc = me.im.get(key);
		if (acc == null || (acc[2] != null) == in) return;
		acc[2] = in ? "1" : null;
		for (Contact c : me.contacts) if (imId(c, key) != null) server.push(me.username, contactEntry(c));
		for (Account a : store.accounts.values())
			for (Contact c : a.contacts) if (a != me && acc[0].equalsIgnoreCase(imId(c, key))) server.push(a.username, contactEntry(c));
	}

	// ---- chat rooms and group chats ----

	private Room room(String name) throws Refusal {
		Room room = store.room(name);
		if (room == null) throw new Refusal("There is no chat room called " + name + ".");
		return room;
	}

	private GroupChat groupChat(Account me, String id) throws Refusal {
		GroupChat g = id == null ? null : store.groupChats.get(id);
		if (g == null || !g.members.contains(me.username)) throw new Refusal("You are not in this group chat.");
		return g;
	}

	private void roomEvent(Iterable<String> to, String room, int chatType, String text, boolean closed) {
		for (String u : to) server.push(u, push(ROOM_EVENT, 1, room, 3, text, 4, chatType, 5, closed ? Boolean.TRUE : null));
	}

	private byte[] chatRooms(Session s, ImageRequest r) {
		String search = str(r, 1), recent = str(r, 3);
		List<Room> list = new ArrayList<>();
		int page = Math.max(1, num(r, 2, -1)); // 1-based
		if (search == null && recent != null) {
			for (String name : recent.split(";")) {
				Room room = store.room(name);
				if (room != null && !list.contains(room)) list.add(room);
			}
			page = 1;
		} else {
			for (Room room : store.rooms.values())
				if (search == null || room.name.toLowerCase().contains(search.toLowerCase())) list.add(room);
		}
		int from = Math.min((page - 1) * ROOMS_PER_PAGE, list.size()), to = Math.min(from + ROOMS_PER_PAGE, list.size());
		if (search == null && recent != null) to = list.size();
		for (Room room : list.subList(from, to)) s.send(reply(r, ROOM_ENTRY, 1, room.name, 3, ROOM_CAPACITY, 4, room.members.size()));
		return ok(r, 10, page, 11, to < list.size(), 12, page > 1);
	}

	private byte[] createRoom(Account me, ImageRequest r) throws Refusal {
		String name = str(r, 1);
		if (store.room(name) != null) throw new Refusal("A chat room called " + name + " already exists.");
		store.rooms.put(name.toLowerCase(), new Room(name, me.username));
		return ok(r, 2, "The chat room " + name + " was created.");
	}

	private byte[] joinRoom(Account me, ImageRequest r) throws Refusal {
		Room room = room(str(r, 1));
		if (!room.members.contains(me.username)) {
			roomEvent(room.members, room.name, 3, me.username + " has joined", false);
			room.members.add(me.username);
		}
		return ok(r, 10, room.name);
	}

	private byte[] kick(Account me, ImageRequest r) throws Refusal {
		Room room = room(str(r, 2));
		String user = user(r, 1);
		if (!room.creator.equals(me.username)) throw new Refusal("Only " + room.creator + ", who created this room, can kick users.");
		if (user == null || !room.members.remove(user)) throw new Refusal(user + " is not in this room.");
		server.push(user, push(ROOM_EVENT, 1, room.name, 3, "You were kicked out of " + room.name + " by " + me.username, 4, 3, 5, true));
		roomEvent(room.members, room.name, 3, user + " was kicked out by " + me.username, false);
		return ok(r);
	}

	private byte[] roomMessage(Account me, ImageRequest r) throws Refusal {
		int chatType = num(r, 4, 3), kind = num(r, 6, 1);
		String name = str(r, 2), text = str(r, 3);
		List<String> others = new ArrayList<>();
		if (chatType == 2) name = groupChat(me, name).id;
		else {
			Room room = room(name);
			if (!room.members.contains(me.username)) throw new Refusal("You are not in the chat room " + room.name + ".");
			name = room.name;
		}
		others.addAll(chatType == 2 ? store.groupChats.get(name).members : store.room(name).members);
		others.remove(me.username);
		byte[] p;
		if (kind == 1) {
			if (text == null) throw new Refusal("Please write a message.");
			p = push(ROOM_MESSAGE, 1, name, 2, me.username, 3, text, 4, chatType);
		} else {
			Photo ph = photo(me, r, 5, 3);
			p = push(FILE, 2, me.username, 4, me.username + " sent a photo to " + name, 5, server.base() + "/view/" + ph.id, 6, name, 7, chatType);
		}
		for (String u : others) {
			Account a = store.account(u);
			if (a != null && !a.blocked.contains(me.username)) server.push(u, p);
		}
		return ok(r);
	}

	private byte[] invite(Account me, ImageRequest r) throws Refusal {
		String invitee = user(r, 2), id = str(r, 3), partner = user(r, 1);
		if (invitee == null) throw new Refusal("No user to invite.");
		if (invitee.equals(me.username)) throw new Refusal("You cannot invite yourself.");
		if (id == null && invitee.equals(partner)) throw new Refusal(invitee + " is already in this chat.");
		if (online(invitee).blocked.contains(me.username)) throw new Refusal(invitee + " cannot be invited.");
		GroupChat g;
		List<String> fresh = new ArrayList<>();
		if (id == null) {
			g = new GroupChat("g" + (++groupChats));
			store.groupChats.put(g.id, g);
			g.members.add(me.username);
			if (partner != null) g.members.add(online(partner).username);
			fresh.addAll(g.members);
		} else {
			g = groupChat(me, id);
			if (g.members.contains(invitee)) throw new Refusal(invitee + " is already in this chat.");
			roomEvent(g.members, g.id, 2, invitee + " was invited by " + me.username, false);
		}
		if (g.members.add(invitee)) fresh.add(invitee);
		for (String u : fresh) {
			StringBuilder others = new StringBuilder();
			for (String m : g.members) if (!m.equals(u)) others.append(others.length() > 0 ? "," : "").append(m);
			server.push(u, push(GROUP_CHAT, 1, g.id, 2, others.toString()));
		}
		return ok(r, 10, g.id);
	}

	// ---- pages and help ----

	private String infoUrl(Account me, ImageRequest r) throws Refusal {
		String b = server.base();
		Byte kind = r.getByte((short) 2);
		switch (kind == null ? 0 : kind.byteValue()) {
		case 1: return b + "/scrapbook";
		case 2:
			return b + "/profile/" + existing(user(r, 1)).username;
		case 3: return b + "/profile";
		case 4: return b + "/account";
		case 5: return b + "/community";
		case 6: return b + "/photo";
		}
		throw new Refusal("Unknown page.");
	}

	private String help(int topic) {
		switch (topic) {
		case 1: return "Type part of a room name to find the rooms whose names contain it. Rooms are listed " + ROOMS_PER_PAGE + " at a time.";
		case 2: return "Give the new room a name; you can kick users from rooms you created.";
		case 4: return "Enter your own number as origin and the number to call as destination. We call you back at the origin number and connect the call.";
		case 5: return "Choose a username and a password and enter your mobile number. An activation code is sent to that number.";
		}
		return "No help on this topic.";
	}

	/** Removes a user from rooms and group chats when none of its sessions is left. */
	void leaveAll(Account a) {
		for (Room room : store.rooms.values()) leave(room.members, room.name, 3, a.username);
		for (GroupChat g : store.groupChats.values()) leave(g.members, g.id, 2, a.username);
	}

	/** Takes the user out of a room (chat type 3) or group chat (2); the members left are told. */
	private void leave(Set<String> members, String chat, int chatType, String user) {
		if (members.remove(user)) roomEvent(members, chat, chatType, user + " has left", false);
	}
}
