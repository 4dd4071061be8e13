/*
 * Stand-in for the chat service the client talks to: its data (accounts, contacts and groups,
 * contact requests, blocking, presence, group chats, chat rooms, mail, photos, and the accounts of
 * the other IM networks, which can't be had here). In memory only.
 */
package chatserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

final class Store {
	static final class Account {
		final String username;
		String password, mobile;
		boolean activated;
		String activationCode;
		int presence = 99; // 1 online, 4 away, 3 busy, 99 offline / appear offline
		final List<Group> groups = new ArrayList<>();
		final List<Contact> contacts = new ArrayList<>();
		final Set<String> blocked = new LinkedHashSet<>();
		final Set<String> requestsFrom = new LinkedHashSet<>(); // pending contact requests to this user
		final List<Mail> mail = new ArrayList<>();
		final List<Photo> photos = new ArrayList<>();
		final Map<Integer, String[]> im = new LinkedHashMap<>(); // 15/18/21 -> {user, password, signedIn}
		String[] pendingCall; // {origin, destination} awaiting confirmation

		Account(String username, String password, String mobile) {
			this.username = username;
			this.password = password;
			this.mobile = mobile;
		}

		Group group(int id) {
			for (Group g : groups) if (g.id == id) return g;
			return null;
		}

		Contact contact(int id) {
			for (Contact c : contacts) if (c.id == id) return c;
			return null;
		}

		Contact contactFor(String user) {
			for (Contact c : contacts) if (user.equals(c.username)) return c;
			return null;
		}

		int unread() {
			int n = 0;
			for (Mail m : mail) if (!m.read) n++;
			return n;
		}

		boolean online() {
			return presence != 99;
		}
	}

	static final class Group {
		final int id;
		String name;

		Group(int id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	static final class Contact {
		final int id;
		int groupId;
		String displayName, mobile, username, msn, yahoo, aim;
		boolean shareMobile;

		Contact(int id) {
			this.id = id;
		}
	}

	static final class Mail {
		final int id;
		final String from, text;
		final long time = System.currentTimeMillis();
		boolean read;

		Mail(int id, String from, String text) {
			this.id = id;
			this.from = from;
			this.text = text;
		}
	}

	static final class Photo {
		final int id;
		final String owner, caption;
		final byte[] bytes;
		final boolean gif;

		Photo(int id, String owner, byte[] bytes, String caption) {
			this.id = id;
			this.owner = owner;
			this.bytes = bytes;
			this.caption = caption;
			this.gif = bytes.length > 3 && bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F';
		}
	}

	static final class Room {
		final String name, creator;
		final Set<String> members = new LinkedHashSet<>();

		Room(String name, String creator) {
			this.name = name;
			this.creator = creator;
		}
	}

	static final class GroupChat {
		final String id;
		final Set<String> members = new LinkedHashSet<>();

		GroupChat(String id) {
			this.id = id;
		}
	}

	final Map<String, Account> accounts = new LinkedHashMap<>();
	final Map<String, Room> rooms = new LinkedHashMap<>(); // key: lower-case name
	final Map<String, GroupChat> groupChats = new LinkedHashMap<>();
	final Map<Integer, Photo> photos = new LinkedHashMap<>();
	final List<String> news = new ArrayList<>(); // notices and announcements shown as pages: /news/<index>
	String announcement; // carried by every login: the text, or the URL of its news page when announcementPage
	boolean announcementPage;
	private final Random random = new Random();
	private int nextId = 1;

	synchronized int newId() {
		return nextId++;
	}

	Account account(String user) {
		return user == null ? null : accounts.get(user.toLowerCase());
	}

	static boolean isMobile(String s) {
		return s != null && s.matches("\\+?[0-9]{6,15}");
	}

	Account accountByMobile(String mobile) {
		if (mobile == null) return null;
		for (Account a : accounts.values()) if (mobile.equals(a.mobile)) return a;
		return null;
	}

	/** Creates an account with its default group and an activation code; null when the username is taken. */
	Account register(String user, String password, String mobile) {
		if (accounts.containsKey(user)) return null;
		Account a = new Account(user, password, mobile);
		a.activationCode = String.valueOf(1000 + random.nextInt(9000));
		a.groups.add(new Group(newId(), "Contacts"));
		accounts.put(user, a);
		return a;
	}

	Contact addContact(Account owner, int groupId) {
		if (owner.group(groupId) == null) groupId = owner.groups.get(0).id;
		Contact c = new Contact(newId());
		c.groupId = groupId;
		owner.contacts.add(c);
		return c;
	}

	Photo addPhoto(String owner, byte[] bytes, String caption) {
		Photo p = new Photo(newId(), owner, bytes, caption);
		photos.put(p.id, p);
		Account a = account(owner);
		if (a != null) a.photos.add(p);
		return p;
	}

	/** Accounts that hold {@code user} as an own-network contact (they watch its presence). */
	List<Account> watchers(String user) {
		List<Account> list = new ArrayList<>();
		for (Account a : accounts.values()) if (a.contactFor(user) != null) list.add(a);
		return list;
	}

	Room room(String name) {
		return name == null ? null : rooms.get(name.toLowerCase());
	}
}
