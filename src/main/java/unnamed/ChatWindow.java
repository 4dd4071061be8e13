package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/**
 * One chat: private (type 1), group chat (type 2) or chat room (type 3), with its message history.
 */
public class ChatWindow {

	static {
		MultiME.classLoaded("bp");
	}

	private static int maxMessages = 50;

	private int type;
	private int protocol;
	private int contactId;
	private String username;
	private String msnUsername;
	private String yahooId;
	private String aimUsername;
	private String roomName;
	private String title;
	/** The partner's status (1 online, 4 away, 3 busy, 99 offline). */
	public int status = 1;
	/** True while messages arrived that were not shown. */
	public boolean unread = false;
	/** Each message: { Integer kind, sender, text }. */
	private Vector messages = new Vector();
	/** Lines scrolled back from the newest one. */
	private int scroll = 0;

	/**
	 * @param type 1 private, 2 group chat, 3 room
	 * @param protocol 1 own network, 4 MSN, 5 AIM, 6 Yahoo!
	 * @param contactId the partner's contact id, -1 if not listed
	 * @param partner the partner (private chats), or null
	 * @param roomName room name or group-chat id, null for private chats
	 */
	public ChatWindow(int type, int protocol, int contactId, ContactItem partner, String roomName) {
		this.type = type;
		this.protocol = protocol;
		this.contactId = contactId;
		this.roomName = roomName;
		if (partner != null) {
			username = partner.getMigId();
			msnUsername = partner.getMsnId();
			yahooId = partner.getYahooId();
			aimUsername = partner.getAimId();
			status = partner.getSortOrder();
			title = partner.getNickname();
		} else {
			title = type == 2 ? "Group Chat" : roomName;
		}
	}

	public int getType() {
		return type;
	}

	public int getProtocol() {
		return protocol;
	}

	public int getContactId() {
		return contactId;
	}

	public String getUsername() {
		return username;
	}

	public String getMsnUsername() {
		return msnUsername;
	}

	public String getYahooId() {
		return yahooId;
	}

	public String getAimUsername() {
		return aimUsername;
	}

	public String getRoomName() {
		return roomName;
	}

	/** The tab label: partner's display name or room name. */
	public String getTitle() {
		return title;
	}

	/** The partner's id on this chat's protocol. */
	public String getPartnerId() {
		switch (protocol) {
			case 4:
				return msnUsername;
			case 5:
				return aimUsername;
			case 6:
				return yahooId;
			default:
				return username;
		}
	}

	/** Scrolls one line back; true if the view moved. */
	public boolean scrollUp() {
		Font font = getFont();
		int visible = (MainCanvas.contentHeight - 8) / font.getHeight();
		if (wrapAll(font).size() - scroll > visible) {
			scroll++;
			return true;
		}
		return false;
	}

	/** Scrolls one line towards the newest message; true if the view moved. */
	public boolean scrollDown() {
		if (scroll > 0) {
			scroll--;
			return true;
		}
		return false;
	}

	/**
	 * @param kind 0 own message, 1 from sender, 2 event line
	 */
	public void addMessage(int kind, String sender, String text) {
		synchronized (messages) {
			messages.addElement(new Object[] { new Integer(kind), sender, text == null ? "" : text });
			if (messages.size() > maxMessages) {
				messages.removeElementAt(0);
			}
			scroll = 0;
			unread = unread || kind != 0;
		}
	}

	/** Paints the history inside the content area, newest line at the bottom. */
	public void draw(Graphics g) {
		Font font = getFont();
		g.setFont(font);
		int lineHeight = font.getHeight();
		int left = 5;
		int top = MainCanvas.contentTop + 4;
		Vector lines = wrapAll(font);
		int y = MainCanvas.contentTop + MainCanvas.contentHeight - 4 - lineHeight;
		for (int i = lines.size() - 1 - scroll; i >= 0 && y >= top; i--, y -= lineHeight) {
			Object[] line = (Object[]) lines.elementAt(i);
			int kind = ((Integer) line[0]).intValue();
			String text = (String) line[1];
			int prefix = ((Integer) line[2]).intValue();
			if (kind == 2) {
				g.setColor(128, 128, 128);
			} else if (kind == 0) {
				g.setColor(51, 85, 153);
			} else {
				g.setColor(204, 51, 0);
			}
			g.drawString(text.substring(0, prefix), left, y, Graphics.TOP | Graphics.LEFT);
			g.setColor(kind == 2 ? 0x808080 : 0);
			g.drawString(text.substring(prefix), left + font.substringWidth(text, 0, prefix), y, Graphics.TOP | Graphics.LEFT);
		}
		if (lines.size() - scroll > (MainCanvas.contentHeight - 8) / lineHeight) {
			MainCanvas.drawUpArrow(g, MainCanvas.screenWidth - 10, top + 2);
		}
		if (scroll > 0) {
			MainCanvas.drawDownArrow(g, MainCanvas.screenWidth - 10, MainCanvas.contentTop + MainCanvas.contentHeight - 8);
		}
	}

	private static Font getFont() {
		return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	/** Every message as wrapped lines: { Integer kind, line, Integer length of the coloured sender prefix }. */
	private Vector wrapAll(Font font) {
		Vector lines = new Vector();
		synchronized (messages) {
			for (int m = 0; m < messages.size(); m++) {
				Object[] message = (Object[]) messages.elementAt(m);
				Integer kind = (Integer) message[0];
				String sender = (String) message[1];
				String text = (String) message[2];
				int prefix = 0;
				if (sender != null && kind.intValue() != 2) {
					text = new StringBuffer(sender).append(": ").append(text).toString();
					prefix = sender.length() + 1;
				}
				Vector wrapped = PopupMenu.wrapText(text, font, MainCanvas.screenWidth - 20);
				int start = 0; // where the line stands in text
				for (int i = 0; i < wrapped.size(); i++) {
					String line = (String) wrapped.elementAt(i);
					start = text.indexOf(line, start);
					lines.addElement(new Object[] { kind, line, new Integer(Math.max(0, Math.min(prefix - start, line.length()))) });
					start += line.length();
				}
			}
		}
		return lines;
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("bp");
		maxMessages = 50;
	}

	public static void staticSuperCleaningRoutine() {
		maxMessages = 0;
	}
}
