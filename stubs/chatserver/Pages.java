/*
 * Stand-in for the chat service the client talks to: its web pages (scrapbook, community, account,
 * own and other users' profiles, mail, photo chooser, photo view) built from the server's data in the
 * HTML subset the client's browser reads (lower-case tags one per line, double-quoted attributes,
 * absolute lower-case image URLs), and its images (stored photos and their thumbnails).
 */
package chatserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import chatserver.ChatServer.HttpRequest;
import chatserver.ChatServer.Session;
import chatserver.Store.Account;
import chatserver.Store.Contact;
import chatserver.Store.Mail;
import chatserver.Store.Photo;
import chatserver.Store.Room;

final class Pages {
	private final ChatServer server;
	private final Store store;

	Pages(ChatServer server) {
		this.server = server;
		this.store = server.store;
	}

	/** Answers one HTTP request: {status, content type, body}. */
	Object[] serve(HttpRequest req) throws IOException {
		String path = req.path.toLowerCase();
		Map<String, String> form = parse(req.query);
		form.putAll(parse(new String(req.body, StandardCharsets.ISO_8859_1)));
		synchronized (store) {
			byte[] img = image(path);
			if (img != null) return new Object[] { 200, path.endsWith(".gif") ? "image/gif" : "image/jpeg", img };
			Session s = server.sessions.get(req.headers.getOrDefault("sid", form.getOrDefault("sid", "")));
			Account me = s == null ? null : s.user;
			StringBuilder h = new StringBuilder();
			String title = page(me, path, form, h);
			if (title == null) return new Object[] { 404, "text/html", html("Not found", "<p>\nThis page does not exist.\n</p>").getBytes(StandardCharsets.UTF_8) };
			return new Object[] { 200, "text/html; charset=utf-8", html(title, h.toString()).getBytes(StandardCharsets.UTF_8) };
		}
	}

	private String html(String title, String body) {
		return "<html>\n<head>\n<title>\n" + esc(title) + "\n</title>\n</head>\n<body bgcolor=\"#ffffff\">\n" + body + "\n</body>\n</html>\n";
	}

	private static Map<String, String> parse(String q) throws IOException {
		Map<String, String> m = new HashMap<>();
		for (String kv : q.split("&")) {
			int e = kv.indexOf('=');
			if (e <= 0) continue;
			m.put(kv.substring(0, e), URLDecoder.decode(kv.substring(e + 1), "UTF-8").trim()); // the client percent-encodes values
		}
		return m;
	}

	/** Text for the page: the browser reads &amp; &lt; &gt; and no quotes inside attribute values. */
	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "'").replace('\n', ' ');
	}

	/** An attribute value: the browser takes it as written, so an & stays; brackets and quotes can't. */
	private static String attr(String s) {
		return esc(s).replace("&amp;", "&");
	}

	private String link(String path, String text) {
		return "<a href=\"" + server.base() + path + "\">\n" + esc(text) + "\n</a>\n";
	}

	private String img(String src, int w, int h) {
		return "<img src=\"" + server.base() + src + "\" width=\"" + w + "\" height=\"" + h + "\">\n";
	}

	private static String p(String text) {
		return "<p>\n" + text + "\n</p>\n";
	}

	/** Fills the body and returns the title, or null when there is no such page. */
	private String page(Account me, String path, Map<String, String> form, StringBuilder h) {
		if (path.matches("/news/[0-9]+")) { // notices and announcements: open to all
			int i = num(path.substring(6));
			if (i >= store.news.size()) return null;
			h.append(p(esc(store.news.get(i))));
			return "News";
		}
		if (me == null) {
			if (!path.matches("/(scrapbook|community|account|profile|photo|mail|view)(/.*)?")) return null;
			h.append(p("Please log in to see this page."));
			return "Log in";
		}
		String b = server.base();
		if (path.equals("/scrapbook") || path.equals("/photo")) {
			boolean chooser = path.equals("/photo");
			h.append(p(chooser ? "Choose a photo to send, or upload a new one." : me.photos.size() + " photo(s) in your scrapbook."));
			for (Photo ph : me.photos) {
				h.append("<p>\n").append(img("/thumb/" + ph.id + ".jpg", 48, 48)).append(esc(ph.caption)).append("\n<br>\n");
				if (chooser) h.append("<tag id=\"" + ph.id + "\" type=\"2\">\nSend this\n</tag>\n");
				else h.append(link("/view/" + ph.id, "View"));
				h.append("</p>\n");
			}
			h.append(p("<tag type=\"4\">\nUpload a photo\n</tag>"));
			return chooser ? "Send a photo" : "My Scrapbook";
		}
		if (path.equals("/community")) {
			String find = form.get("find");
			h.append("<form method=\"get\" action=\"" + b + "/community\">\n<input type=\"text\" name=\"find\" value=\"" + attr(find)
					+ "\" alt=\"Find user\" size=\"7\">\n<input type=\"submit\" value=\"Find\">\n</form>\n");
			int shown = 0;
			h.append("<p>\n<b>\n" + (find == null ? "Members" : "Members matching " + esc(find)) + "\n</b>\n</p>\n");
			for (Account a : store.accounts.values()) {
				if (find != null && !a.username.contains(find.toLowerCase())) continue;
				h.append("<p>\n").append(link("/profile/" + a.username, a.username))
						.append(online(a) ? "online" : "offline").append("\n</p>\n");
				shown++;
			}
			if (shown == 0) h.append(p("No members found."));
			h.append("<p>\n<b>\nChat rooms\n</b>\n</p>\n");
			for (Room r : store.rooms.values()) h.append(p(esc(r.name + " (" + r.members.size() + "/" + Handler.ROOM_CAPACITY + ")")));
			if (store.rooms.isEmpty()) h.append(p("No chat rooms yet."));
			return "Community";
		}
		if (path.equals("/account")) {
			h.append(p("Username: " + me.username + "<br>\nMobile: " + esc(me.mobile) + "<br>\nAccount: "
					+ (me.activated ? "activated" : "not activated") + "<br>\nUnread mail: " + me.unread()));
			return "My Account";
		}
		if (path.equals("/profile")) {
			profile(me, me, h);
			return "My Profile";
		}
		if (path.startsWith("/profile/")) {
			Account a = store.account(path.substring(9));
			if (a == null) return null;
			profile(me, a, h);
			return a.username;
		}
		if (path.equals("/mail")) {
			if (form.containsKey("to")) h.append(p("<b>\n" + esc(sendMail(me, form.get("to"), form.get("text"))) + "\n</b>"));
			h.append("<form method=\"post\" action=\"" + b + "/mail\">\n<input type=\"text\" name=\"to\" alt=\"To\">\n"
					+ "<textarea name=\"text\" rows=\"2\" cols=\"10\" alt=\"Message\">\n</textarea>\n<input type=\"submit\" value=\"Send\">\n</form>\n");
			SimpleDateFormat f = new SimpleDateFormat("dd MMM HH:mm");
			if (me.mail.isEmpty()) h.append(p("Your mailbox is empty."));
			for (Mail m : me.mail) {
				h.append(p((m.read ? "" : "<b>\n") + esc("From " + m.from + ", " + f.format(new Date(m.time))) + (m.read ? "" : "\n</b>") + "<br>\n" + esc(m.text)));
				m.read = true;
			}
			server.push(me.username, Handler.push(Handler.UNREAD, 1, 0));
			return "Mail";
		}
		if (path.startsWith("/view/")) {
			Photo ph = store.photos.get(num(path.substring(6)));
			if (ph == null) return null;
			int[] wh = size(ph.bytes);
			h.append(p(esc(ph.caption) + "<br>\nfrom " + link("/profile/" + ph.owner, ph.owner)));
			h.append("<center>\n").append(img("/photo/" + ph.id + (ph.gif ? ".gif" : ".jpg"), wh[0], wh[1])).append("</center>\n");
			return "Photo";
		}
		return null;
	}

	private void profile(Account me, Account a, StringBuilder h) {
		h.append("<p>\n<big>\n" + a.username + "\n</big>\n<br>\n")
				.append(online(a) ? "online" : "offline").append("\n</p>\n");
		Contact shared = a.contactFor(me.username);
		if (a == me || shared != null && shared.shareMobile) h.append(p("Mobile: " + esc(a.mobile)));
		h.append(p(a.photos.size() + " photo(s)"));
		for (Photo ph : a.photos) h.append(link("/view/" + ph.id, ph.caption));
	}

	private boolean online(Account a) {
		return a.online() && !server.sessionsOf(a.username).isEmpty();
	}

	private String sendMail(Account me, String to, String text) {
		try {
			return server.handler.mail(me, to, text == null || text.isEmpty() ? null : text);
		} catch (Handler.Refusal e) {
			return e.getMessage();
		}
	}

	private static int num(String s) {
		try {
			return Integer.parseInt(s.replaceAll("\\..*", ""));
		} catch (Exception e) {
			return -1;
		}
	}

	// ---- images ----

	private byte[] image(String path) throws IOException {
		if (path.startsWith("/photo/")) {
			Photo ph = store.photos.get(num(path.substring(7)));
			return ph == null ? null : ph.bytes;
		}
		if (path.startsWith("/thumb/") && path.endsWith(".jpg")) {
			Photo ph = store.photos.get(num(path.substring(7)));
			if (ph == null) return null;
			BufferedImage src = ImageIO.read(new ByteArrayInputStream(ph.bytes));
			BufferedImage t = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = t.createGraphics();
			g.setColor(Color.LIGHT_GRAY);
			g.fillRect(0, 0, 48, 48);
			if (src != null) g.drawImage(src, 0, 0, 48, 48, null);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(t, "jpg", out);
			return out.toByteArray();
		}
		return null;
	}

	private static int[] size(byte[] bytes) {
		try {
			BufferedImage im = ImageIO.read(new ByteArrayInputStream(bytes));
			if (im != null) return new int[] { im.getWidth(), im.getHeight() };
		} catch (IOException e) {
		}
		return new int[] { 96, 72 };
	}
}
