package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/**
 * The open chats and the tab bar above the content area (tab -1 is the contact list), plus the colour
 * interpolation used for gradients.
 */
public class ColorGradient {

	static {
		MultiME.classLoaded("bq");
	}

	private static int tabWidth = 16;

	private MainCanvas canvas;
	private ContactList contactList;
	private Vector chats = new Vector();
	private int current = -1;

	public ColorGradient(MainCanvas canvas, ContactList contactList) {
		this.canvas = canvas;
		this.contactList = contactList;
	}

	/** Paints the tab bar (0..MainCanvas.contentTop): list tab, one tab per chat, title, busy indicator. */
	public synchronized void draw(Graphics g) {
		int width = MainCanvas.screenWidth;
		int height = MainCanvas.contentTop;
		Painter.drawGradient(g, 0, width, 0, height - 1, 242, 245, 251, 142, 179, 231);
		int visible = Math.max(1, (width - 60) / tabWidth);
		int first = Math.max(0, current + 2 - visible);
		int x = 2;
		int iconTop = (height - 12) / 2;
		for (int i = first - 1; i < chats.size() && i < first - 1 + visible; i++, x += tabWidth) {
			ChatWindow chat = getChat(i);
			if (i == current) {
				if (chat != null) {
					chat.unread = false;
				}
				g.setColor(255, 255, 255);
				g.fillRect(x, 1, tabWidth - 1, height - 2);
				g.setColor(51, 85, 153);
				g.drawRect(x, 1, tabWidth - 1, height - 2);
			}
			g.drawRGB(MainCanvas.getIcon(chat == null ? 10 : getIconIndex(chat)), 0, 12, x + 2, iconTop, 12, 12, true);
			if (chat != null && chat.unread) {
				g.setColor(255, 102, 0);
				g.fillRect(x + tabWidth - 5, 2, 3, 3);
			}
		}
		ChatWindow chat = getChat(current);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
		g.setColor(0, 0, 0);
		String title = chat == null ? "Contacts" : chat.getTitle();
		g.drawString(MainCanvas.truncate(title == null ? "" : title, width - x - 14, g), x + 2,
				(height - MainCanvas.getLineHeight(g)) / 2, Graphics.TOP | Graphics.LEFT);
		if (MainCanvas.busy) {
			g.setColor(51, 85, 153);
			if (canvas.cursorBlink) {
				g.fillRect(width - 9, (height - 6) / 2, 6, 6);
			} else {
				g.drawRect(width - 9, (height - 6) / 2, 5, 5);
			}
		}
	}

	/** Status icon of a private chat's partner on its network, the rooms icon otherwise (as ContactList). */
	private static int getIconIndex(ChatWindow chat) {
		if (chat.getType() != 1) {
			return 0;
		}
		int base = chat.getProtocol() == 4 ? 15 : chat.getProtocol() == 6 ? 30 : chat.getProtocol() == 5 ? 35 : 10;
		return base + (chat.status == 4 ? 1 : chat.status == 3 ? 2 : chat.status == 99 ? 4 : 0);
	}

	/** -1 when the contact list is shown, else the index of the active chat. */
	public int getCurrentIndex() {
		return current;
	}

	public synchronized ChatWindow getChat(int index) {
		return index >= 0 && index < chats.size() ? (ChatWindow) chats.elementAt(index) : null;
	}

	/** Opens (or focuses) the private chat with contact on protocol proto and shows it. */
	public void openChat(ContactItem contact, int proto, int type) {
		int contactId = -1;
		int index = contactList.findIndexOfId(contact.getId());
		if (contact.getType() == 1 && index != -1 && contactList.getItem(index) == contact) {
			contactId = contact.getId();
		}
		synchronized (this) {
			ChatWindow chat = new ChatWindow(type, proto, contactId, contact, null);
			ChatWindow open = findChat(proto, chat.getPartnerId(), null);
			if (open == null) {
				chats.addElement(chat);
			} else {
				chat = open;
			}
			focus(chats.indexOf(chat));
		}
		canvas.setActionState(0); // close the Chat menu it was opened from
	}

	/**
	 * The room / group chat named room, or else the private chat of protocol proto with user; null if none.
	 */
	public synchronized ChatWindow findChat(int proto, String user, String room) {
		for (int i = 0; i < chats.size(); i++) {
			ChatWindow chat = (ChatWindow) chats.elementAt(i);
			if (room != null ? room.equals(chat.getRoomName())
					: chat.getRoomName() == null && chat.getProtocol() == proto && user != null
							&& user.equalsIgnoreCase(chat.getPartnerId())) {
				return chat;
			}
		}
		return null;
	}

	/** The private chat for a message from user (contactId -1 if not listed), created if needed, not focused. */
	public ChatWindow getPrivateChat(int proto, String user, int contactId) {
		int index = contactId == -1 ? -1 : contactList.findIndexOfId(contactId);
		ContactItem partner = index == -1 ? null : contactList.getItem(index);
		if (partner == null) {
			contactId = -1;
			partner = new ContactItem(user, 1, 1, -1);
			partner.setAttribute(57, user);
			partner.setAttribute(proto == 4 ? 59 : proto == 5 ? 77 : proto == 6 ? 75 : 57, user);
		}
		synchronized (this) {
			ChatWindow chat = findChat(proto, user, null);
			if (chat == null) {
				chat = new ChatWindow(1, proto, contactId, partner, null);
				chats.addElement(chat);
			}
			return chat;
		}
	}

	/** The room (type 3) or group chat (type 2) named room, created if needed; shown if focus is true. */
	public synchronized ChatWindow openRoom(String room, int type, boolean focus) {
		ChatWindow chat = findChat(1, null, room);
		if (chat == null) {
			chat = new ChatWindow(type, 1, -1, null, room);
			chats.addElement(chat);
		}
		if (focus) {
			focus(chats.indexOf(chat));
		}
		return chat;
	}

	/** Cycles the tabs: 1 to the left, 2 to the right; the contact list is tab -1. */
	public synchronized void switchTab(int dir) {
		int next = current + (dir == 1 ? -1 : 1);
		if (next < -1) {
			next = chats.size() - 1;
		} else if (next >= chats.size()) {
			next = -1;
		}
		focus(next);
	}

	/** Closes the active chat and shows its left neighbour (or the contact list). */
	public synchronized void closeCurrent() {
		closeChat(getChat(current));
	}

	public synchronized void closeChat(ChatWindow chat) {
		int index = chats.indexOf(chat);
		if (index == -1) {
			return;
		}
		chats.removeElementAt(index);
		if (index == current) {
			current--;
			if (MainCanvas.currentScreen == 6 || MainCanvas.currentScreen == 10) {
				showCurrent();
			}
		} else if (index < current) {
			current--;
		}
	}

	/** Presence change of a contact: updates the tab icon of its chats. */
	public synchronized void update(int contactId, int status) {
		for (int i = 0; i < chats.size(); i++) {
			if (getChat(i).getContactId() == contactId) {
				getChat(i).status = status;
			}
		}
	}

	private void focus(int index) {
		current = index;
		showCurrent();
	}

	/** Back to the active tab: its chat, or the contact list. */
	public void showCurrent() {
		MainCanvas.currentScreen = current == -1 ? 10 : 6;
	}

	/** The colour at pos on the line from (r1,g1,b1) at start to (r2,g2,b2) at end, as {r, g, b}. */
	public static int[] interpolate(int r1, int g1, int b1, int r2, int g2, int b2, int pos, int start, int end) {
		if (end == start) {
			return new int[] { r1, g1, b1 };
		}
		pos = Math.max(Math.min(pos, Math.max(start, end)), Math.min(start, end));
		return new int[] { r1 + (r2 - r1) * (pos - start) / (end - start), g1 + (g2 - g1) * (pos - start) / (end - start),
				b1 + (b2 - b1) * (pos - start) / (end - start) };
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("bq");
		tabWidth = 16;
	}

	public static void staticSuperCleaningRoutine() {
		tabWidth = 0;
	}
}
