/*
 * Stand-in for the chat service the client talks to, which can't be had: its TCP endpoint (one socket per client,
 * requests in, replies and pushes out) and its HTTP port, which serves both the HTTP gateway
 * (packets POSTed to the client's fixed gateway URL, reached here through the JVM proxy setting)
 * and the web pages and images (scrapbook, community, account, profile, mail, photos).
 * Listens on 127.0.0.1 only.
 *
 * Start: java -cp target/classes:<microemu-midp jar> chatserver.ChatServer <tcpPort> <httpPort>
 */
package chatserver;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import unnamed.ImageRequest;

public class ChatServer {
	/** One client session: a TCP socket, or an HTTP gateway session whose pushes wait for the next poll. */
	final class Session {
		String id;
		Store.Account user;
		final Socket socket; // null in HTTP mode
		final LinkedBlockingQueue<byte[]> out = new LinkedBlockingQueue<>();
		volatile long lastSeen = System.currentTimeMillis();
		volatile boolean closed;

		Session(Socket socket) {
			this.socket = socket;
		}

		/** Queues one encoded packet: the TCP writer sends it, or the next HTTP response carries it. */
		void send(byte[] p) {
			if (!closed) out.add(p);
		}

		List<byte[]> drain() {
			List<byte[]> list = new ArrayList<>();
			out.drainTo(list);
			return list;
		}

		/** TCP: closes the socket once everything queued so far is written. */
		void closeAfterFlush() {
			if (socket != null) out.add(CLOSE);
			else closed = true;
		}

		void close() {
			closed = true;
			if (socket != null) {
				out.add(CLOSE); // wakes the writer
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private static final byte[] CLOSE = new byte[0];
	private static final long HTTP_SESSION_TIMEOUT = 5 * 60 * 1000L;

	final Store store = new Store();
	final Map<String, Session> sessions = new ConcurrentHashMap<>(); // by session id
	final Handler handler;
	final Pages pages;
	private final int wantTcp, wantHttp;
	private ServerSocket tcpServer, httpServer;
	private volatile boolean running;

	public ChatServer(int tcpPort, int httpPort) {
		this.wantTcp = tcpPort;
		this.wantHttp = httpPort;
		this.handler = new Handler(this);
		this.pages = new Pages(this);
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: chatserver.ChatServer <tcpPort> <httpPort>");
			System.exit(2);
		}
		System.setProperty("java.awt.headless", "true");
		ChatServer s = new ChatServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
		s.start();
		System.out.println("chat server: TCP 127.0.0.1:" + s.getTcpPort() + ", HTTP 127.0.0.1:" + s.getHttpPort());
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		for (String line; (line = console.readLine()) != null;) System.out.println(s.command(line.trim()));
		try {
			Thread.currentThread().join(); // serve until the process is stopped
		} catch (InterruptedException e) {
			s.stop();
		}
	}

	/**
	 * The operator's console: "notice [@user] text" pushes a notice popup (to every logged-in user, or to one),
	 * "notice-page [@user] text" pushes the URL of a news page holding the text, "announce text" /
	 * "announce-page text" set the announcement every later login carries, "announce" alone clears it.
	 */
	String command(String line) {
		String[] w = line.split(" ", 2);
		String rest = w.length > 1 ? w[1].trim() : "";
		String user = null;
		if (w[0].startsWith("notice") && rest.startsWith("@")) {
			user = rest.split(" ", 2)[0].substring(1);
			rest = rest.substring(user.length() + 1).trim();
		}
		if (w[0].equals("announce") || w[0].equals("announce-page")) {
			announce(rest.isEmpty() ? null : rest, w[0].endsWith("page"));
			return rest.isEmpty() ? "announcement cleared" : "announcement set";
		}
		if ((w[0].equals("notice") || w[0].equals("notice-page")) && !rest.isEmpty())
			return "notice sent to " + notice(user, rest, w[0].endsWith("page")) + " user(s)";
		return "commands: notice [@user] text | notice-page [@user] text | announce [text] | announce-page text";
	}

	/** Sets the announcement that every later login carries (null: none); as a page, the login carries its news page's URL. */
	public void announce(String text, boolean page) {
		synchronized (store) {
			store.announcementPage = page && text != null;
			store.announcement = store.announcementPage ? news(text) : text;
		}
	}

	/** Pushes a notice (1050) to the user, or to every logged-in user when user is null; returns the users reached. */
	public int notice(String user, String text, boolean page) {
		synchronized (store) {
			byte[] p = Handler.push(Handler.NOTICE, 1, page ? news(text) : text, 2, (byte) (page ? 2 : 1));
			Set<String> users = new TreeSet<>();
			for (Session s : sessions.values())
				if (s.user != null && (user == null || s.user.username.equals(user.toLowerCase()))) users.add(s.user.username);
			for (String u : users) push(u, p);
			return users.size();
		}
	}

	/** Stores a text as a news page; returns its URL. */
	private String news(String text) {
		store.news.add(text);
		return base() + "/news/" + (store.news.size() - 1);
	}

	public synchronized void start() throws IOException {
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		tcpServer = new ServerSocket(wantTcp, 50, lo);
		httpServer = new ServerSocket(wantHttp, 50, lo);
		running = true;
		daemon("chat-tcp", () -> accept(tcpServer, true));
		daemon("chat-http", () -> accept(httpServer, false));
	}

	public synchronized void stop() {
		running = false;
		try {
			if (tcpServer != null) tcpServer.close();
			if (httpServer != null) httpServer.close();
		} catch (IOException e) {
		}
		for (Session s : sessions.values()) s.close();
		sessions.clear();
	}

	public int getTcpPort() {
		return tcpServer.getLocalPort();
	}

	public int getHttpPort() {
		return httpServer.getLocalPort();
	}

	/** Base of every page and image URL handed to clients. */
	String base() {
		return "http://127.0.0.1:" + getHttpPort();
	}

	private static void daemon(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	private void accept(ServerSocket server, boolean tcp) {
		while (running) {
			try {
				Socket s = server.accept();
				if (tcp) daemon("chat-tcp-client", () -> serveTcp(s));
				else daemon("chat-http-client", () -> serveHttp(s));
			} catch (IOException e) {
				if (!running) return;
			}
		}
	}

	// ---- TCP: read packets, a writer thread sends replies and pushes in order ----

	private void serveTcp(Socket socket) {
		Session session = new Session(socket);
		daemon("chat-tcp-writer", () -> {
			try {
				OutputStream os = socket.getOutputStream();
				while (!session.closed) {
					byte[] p = session.out.take();
					if (p == CLOSE) break;
					os.write(p);
					os.flush();
				}
				socket.close();
			} catch (Exception e) {
				session.close();
			}
		});
		try {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			while (!session.closed) {
				ImageRequest p = new ImageRequest();
				p.readFrom(in);
				handler.handle(session, p);
			}
		} catch (Exception e) {
			// socket closed or garbled: the session ends
		} finally {
			dropSession(session);
		}
	}

	/** Ends a session: queued packets still go out, then the socket closes; the user goes offline once none is left. */
	void dropSession(Session session) {
		synchronized (store) {
			detach(session);
			session.closeAfterFlush();
		}
	}

	/** Unbinds the session from its user (logout, or a new login on the same connection). */
	void detach(Session session) {
		synchronized (store) {
			if (session.id != null) sessions.remove(session.id);
			Store.Account a = session.user;
			session.user = null;
			session.id = null;
			if (a != null && sessionsOf(a.username).isEmpty()) handler.wentOffline(a);
		}
	}

	/** Closes every connection of the user at once, as a lost network does (tests, by hand). */
	public void dropConnections(String user) {
		for (Session s : sessionsOf(user)) s.close();
	}

	List<Session> sessionsOf(String user) {
		List<Session> list = new ArrayList<>();
		for (Session s : sessions.values()) if (s.user != null && s.user.username.equals(user) && !s.closed) list.add(s);
		return list;
	}

	/** Sends a push to every session of the user; false when the user has none. */
	boolean push(String user, byte[] p) {
		List<Session> list = sessionsOf(user);
		for (Session s : list) s.send(p);
		return !list.isEmpty();
	}

	// ---- HTTP: gateway packets and pages on one port ----

	static final class HttpRequest {
		String path, query = "", host;
		final Map<String, String> headers = new LinkedHashMap<>();
		byte[] body = new byte[0];
	}

	private void serveHttp(Socket socket) {
		try (Socket s = socket) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			HttpRequest req = readHttp(in);
			if (req == null) return;
			byte[] body;
			String type;
			int status = 200;
			if (isGateway(req)) {
				body = gateway(req);
				type = "application/octet-stream";
			} else {
				Object[] r = pages.serve(req);
				status = (Integer) r[0];
				type = (String) r[1];
				body = (byte[]) r[2];
			}
			OutputStream os = s.getOutputStream();
			String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + type
					+ "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
			os.write(head.getBytes("ISO-8859-1"));
			os.write(body);
			os.flush();
		} catch (Exception e) {
			// client went away
		}
	}

	/** Gateway requests come through the proxy setting: an absolute URI naming another host, or the root path. */
	private boolean isGateway(HttpRequest req) {
		if (req.host != null && !req.host.equals("127.0.0.1") && !req.host.equals("localhost")) return true;
		return req.path.equals("/") || sessions.containsKey(req.path.substring(1));
	}

	private byte[] gateway(HttpRequest req) throws IOException {
		expireHttpSessions();
		String sid = req.path.length() > 1 ? req.path.substring(1) : null;
		Session session = sid == null ? null : sessions.get(sid);
		if (session == null && sid != null && req.body.length == 0) return Handler.push(Handler.ERROR, 2, Handler.ENDED); // a poll
		if (session == null) session = new Session(null); // pre-session packets, or an unknown session id
		session.lastSeen = System.currentTimeMillis();
		if (req.body.length > 0) {
			ImageRequest[] packets = ImageRequest.fromBytes(req.body);
			for (int i = 0; packets != null && i < packets.length; i++) handler.handle(session, packets[i]);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (byte[] p : session.drain()) bytes.write(p);
		return bytes.toByteArray();
	}

	private void expireHttpSessions() {
		long now = System.currentTimeMillis();
		for (Session s : new ArrayList<>(sessions.values()))
			if (s.socket == null && now - s.lastSeen > HTTP_SESSION_TIMEOUT) dropSession(s);
	}

	private static HttpRequest readHttp(InputStream in) throws IOException {
		String line = readLine(in);
		if (line == null || line.isEmpty()) return null;
		String[] parts = line.split(" ");
		if (parts.length < 2) return null;
		HttpRequest req = new HttpRequest();
		URI uri = URI.create(parts[1].replace(" ", "%20"));
		req.host = uri.getHost();
		req.path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
		if (uri.getRawQuery() != null) req.query = uri.getRawQuery();
		while ((line = readLine(in)) != null && !line.isEmpty()) {
			int c = line.indexOf(':');
			if (c > 0) req.headers.put(line.substring(0, c).trim().toLowerCase(), line.substring(c + 1).trim());
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if ("chunked".equalsIgnoreCase(req.headers.get("transfer-encoding"))) {
			int n;
			while ((n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0) {
				copy(in, body, n);
				readLine(in);
			}
			while ((line = readLine(in)) != null && !line.isEmpty()) {
			}
		} else if (req.headers.containsKey("content-length")) {
			copy(in, body, Integer.parseInt(req.headers.get("content-length")));
		}
		req.body = body.toByteArray();
		return req;
	}

	private static void copy(InputStream in, ByteArrayOutputStream out, int n) throws IOException {
		byte[] buf = new byte[4096];
		while (n > 0) {
			int r = in.read(buf, 0, Math.min(n, buf.length));
			if (r < 0) throw new IOException("short body");
			out.write(buf, 0, r);
			n -= r;
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) != -1 && c != '\n') if (c != '\r') sb.append((char) c);
		return c == -1 && sb.length() == 0 ? null : sb.toString();
	}
}
