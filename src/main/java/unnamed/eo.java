/*
 * Carries packets between the app and its server, either as separate HTTP requests or over one
 * open stream connection, and also fetches web pages and images. sendPacket is the single entry
 * point. In HTTP mode it posts each packet and returns the parsed reply directly. In socket mode
 * it only writes to the stream, and the thread started by the constructor reads incoming packets
 * and hands them to the listener. connect opens the stream and wakes that thread, and disconnect
 * closes the stream so the thread goes back to waiting. The synchronized methods share the
 * object's monitor, so they never run at the same time.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

import com.quavovia.Roshan.AppConfig;

import multime.MultiME;

public class eo extends Thread {

	private StreamConnection connection;
	private InputStream input = null;
	private OutputStream output = null;
	private PacketListener listener;
	private static String gatewayUrl;
	public static String gatewayHost;
	public static String gatewayPort;
	/**
	 * Appended to the gateway URL for packet types other than 200, 100, 2 and 904, and sent as the
	 * sid header when a page is fetched.
	 */
	public static String sessionId;

	static {
		MultiME.classLoaded("eo");
		gatewayUrl = "http://gateway.chatapp.example/";
		gatewayHost = "gateway.chatapp.example";
		gatewayPort = "25";
	}

	/**
	 * Starts the reader thread at once, so run begins before any connection exists and waits until
	 * connect sets the streams.
	 */
	public eo(PacketListener listener) {
		this.listener = listener;
		start();
	}

	/**
	 * True only in socket mode while a stream is open; HTTP mode always reports false because no
	 * connection is kept between requests.
	 */
	public synchronized boolean isConnected() {
		if (AppConfig.selected == AppConfig.socketMode && connection != null)
			return true;

		return false;
	}

	/**
	 * Routes by packet and mode. Type 998 fetches a page: field 1 is the URL and field 2 is the
	 * form body or null. The tokens go to HtmlPageView.rawLines and the caller gets one empty
	 * type-1 packet. HTTP mode, or a type-903 packet whose byte field 2 is 3, makes a blocking
	 * round trip. Socket mode only writes the packet. Failures come back as a type-0 packet whose
	 * field 2 holds a message.
	 */
	public synchronized Packet2[] sendPacket(Packet2 packet) {
		if (packet != null && packet.getType() == 998) {
			HtmlPageView.rawLines = fetchTokens(packet.getString((short) 1), packet.getString((short) 2));

			Packet2 p = new Packet2((short) 1);

			Packet2[] replies = { p };

			return replies;

		} else if (AppConfig.selected == AppConfig.httpMode
				|| (packet.getType() == 903 && packet.getByte((short) 2).byteValue() == 3)) {

			ByteArrayOutputStream out = null;
			HttpConnection httpConnection = null;
			InputStream ins = null;
			OutputStream outs = null;
			try {

				// These four types go to the bare gateway URL; every other type carries the
				// session id in the path.
				if (packet != null && (packet.getType() == 200
						|| packet.getType() == 100 || packet.getType() == 2 || packet.getType() == 904)) {

					httpConnection = (HttpConnection) Connector.open(
							gatewayUrl, Connector.READ_WRITE);

				} else {

					if (packet != null && packet.type == 200)
						sessionId = null;

					httpConnection = (HttpConnection) Connector.open(
							gatewayUrl + sessionId, Connector.READ_WRITE);
				}

				if (packet == null) {
					httpConnection.setRequestMethod("GET");

					outs = httpConnection.openOutputStream();
					outs.flush();
				} else {
					httpConnection.setRequestProperty("Content-Type", "image/gif");
					httpConnection.setRequestMethod("POST");

					byte[] bits = packet.toBytes();

					httpConnection.setRequestProperty("Content-Length", Integer.toString(bits.length));

					outs = httpConnection.openOutputStream();
					outs.write(bits);
				}

				if (httpConnection.getResponseCode() == HttpConnection.HTTP_OK) {

					String header = httpConnection.getHeaderField("Content-Length");

					// A missing or zero Content-Length means there is no reply, so null is
					// returned without reading the body.
					if (header != null && !header.equals("0")) {
						ins = httpConnection.openInputStream();

						out = new ByteArrayOutputStream();

						int nextChar;

						// Reads the body one byte at a time until end of stream, then parses the
						// whole buffer, which may yield several packets.
						while ((nextChar = ins.read()) != -1)
							out.write(nextChar);

						Packet2[] reply = Packet2.parse(out.toByteArray());

						return reply;
					} else {
						return null;
					}

				} else {
					// A status other than 200 becomes the generic error packet below, with the
					// status code appended to the message.
					throw new Exception("Response Code: " + httpConnection.getResponseCode());
				}

			} catch (ConnectionNotFoundException connE) {
				Packet2 p = new Packet2((short) 0);
				p.addField(new Packet((short) 2, "Connection Error. "
						+ "Please go to HELP on http://wap.chatapp.example for " + "info on how to setup your mobile phone."));

				Packet2[] replies = { p };
				return replies;

			} catch (Exception e) {
				Packet2 p = new Packet2((short) 0);
				p.addField(new Packet((short) 2, "Connection Error. "
						+ "Please go to HELP on http://wap.chatapp.example for "
						+ "info on how to setup your mobile phone. :"
						+ e.getMessage()));

				Packet2[] replies = { p };

				return replies;

			} finally {
				try {
					if (httpConnection != null)
						httpConnection.close();
				} catch (Exception e) {
				}

				try {
					if (ins != null)
						ins.close();
				} catch (Exception e) {
				}

				try {
					if (out != null)
						out.close();
				} catch (Exception e) {
				}

				try {
					if (outs != null)
						outs.close();
				} catch (Exception e) {
				}
			}

		} else if (AppConfig.selected == AppConfig.socketMode) {

			try {

				// Returns null without waiting for a reply; run reads the answer from the input
				// stream and passes it to the listener.
				packet.writeTo(this.output);

				return null;

			} catch (Exception e) {
				Packet2 p = new Packet2((short) 0);
				p.addField(new Packet((short) 2, "Connection Error. "
						+ "Please go to HELP on http://wap.chatapp.example for "
						+ "info on how to setup your mobile phone."));

				Packet2[] replies = {p};

				return replies;
			}
		}

		return null;
	}

	/**
	 * Opens the connection and then both streams. notify wakes run if it is waiting on this
	 * monitor, so reading starts without waiting out the one-second timeout.
	 */
	public synchronized void connect(String str) throws ConnectionNotFoundException, Exception {
		connection = (StreamConnection) Connector.open(str, Connector.READ_WRITE, false);

		output = connection.openOutputStream();
		input = connection.openInputStream();

		notify();
	}

	/**
	 * Closes input, output and then the connection, ignoring each failure. It clears all three so
	 * that isConnected turns false and run goes back to waiting.
	 */
	public synchronized void disconnect() {
		try {
			if (this.input != null)
				this.input.close();
		} catch (Exception e) {
		}
		try {
			if (this.output != null)
				this.output.close();
		} catch (Exception e) {
		}
		try {
			if (this.connection != null)
				this.connection.close();
		} catch (Exception e) {
		}

		this.input = null;
		this.output = null;
		this.connection = null;
	}

	/**
	 * The mode is checked once, so in HTTP mode the thread ends at once. Each pass reads one
	 * packet and hands it to the listener as a one-element array.
	 */
	public void run() {
		// Socket mode only: keep reading packets, waiting while no connection is open
		if (AppConfig.selected == AppConfig.socketMode)
			while (true) {
				if (this.input != null) {
					Packet2 packet = new Packet2();
					try {
						packet.readFrom(this.input);
					} catch (Exception e) {
						// A read failure becomes a type-301 packet whose field 1 says the
						// connection is lost, and the loop carries on with the same stream.
						packet = new Packet2((short) 301);
						packet.addField(new Packet((short) 1,
								"Connection to server is lost. Please reconnect."));
					}
					try {
						Packet2[] reply = { packet };

						listener.onPackets(reply);

					} catch (Exception e) {
						listener.onError(e.toString());
					}
				} else
					synchronized (this) {
						try {
							// Checks input again at least once a second, even if no notify
							// arrives.
							this.wait(1000L);
						} catch (Exception e) {
						}
					}
			}
	}

	/**
	 * Fetch and tokenize HTML pages
	 * 
	 * Separate lines and HTML tags.
	 */
	private synchronized Vector fetchTokens(String str, String data) {
		// Request headers carry the app version, session id, screen size and device model. A null
		// data sends a GET; otherwise data is posted form-encoded. Any failure, including a status
		// other than 200, tokenizes a built-in error page instead, so the caller always receives a
		// Vector.
		ByteArrayOutputStream out = null;
		ByteArrayInputStream in = null;
		HttpConnection httpConnection = null;
		OutputStream outs = null;
		InputStream ins = null;
		try {
			httpConnection = (HttpConnection) Connector.open(str, Connector.READ_WRITE);
			httpConnection.setRequestProperty("mig33", AppConfig.appVersion);
			httpConnection.setRequestProperty("sid", sessionId);
			httpConnection.setRequestProperty("sw", "" + DeviceInfo.screenWidth);
			httpConnection.setRequestProperty("sh", "" + DeviceInfo.screenHeight);
			httpConnection.setRequestProperty("ver", "" + AppConfig.appVersion);
			if (DeviceInfo.deviceModel != null) {
				httpConnection.setRequestProperty("User-Agent", DeviceInfo.deviceModel);
			}
			if (data == null) {
				httpConnection.setRequestMethod("GET");
				outs = httpConnection.openOutputStream();
				outs.flush();
			} else {
				httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				httpConnection.setRequestMethod("POST");
				httpConnection.setRequestProperty("Content-Length", Integer.toString(data.length()));
				outs = httpConnection.openOutputStream();
				outs.write(data.getBytes());
			}
			if (httpConnection.getResponseCode() == HttpConnection.HTTP_OK) {
				ins = httpConnection.openInputStream();
				out = new ByteArrayOutputStream();
				int nextChar;
				while ((nextChar = ins.read()) != -1) {
					out.write(nextChar);
				}
				in = new ByteArrayInputStream(out.toByteArray(), 0, out.size());
				InputStreamReader reader = new InputStreamReader(in);
				Vector vector = tokenize(reader);
				return vector;
			} else {
				throw new Exception();
			}
		} catch (Exception e) {
			e.printStackTrace();
			String s = "<html><head><title>Error</title></head><body><p>There was an error loading the page.</p></body></html>";
			out = new ByteArrayOutputStream();
			try {
				out.write(s.getBytes());
			} catch (Exception e2) {
			}
			in = new ByteArrayInputStream(out.toByteArray(), 0, out.size());
			InputStreamReader reader = new InputStreamReader(in);
			Vector vector = tokenize(reader);
			return vector;
		} finally {
			try {
				if (httpConnection != null)
					httpConnection.close();
			} catch (Exception e) {
			}
			try {
				if (ins != null)
					ins.close();
			} catch (Exception e) {
			}
			try {
				if (out != null)
					out.close();
			} catch (Exception e) {
			}
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
			}
			try {
				if (outs != null)
					outs.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Field 1 of p is the image URL. On success the reply gets field 1, a file-type code taken
	 * from the URL, and field 2, the raw bytes. Any failure is swallowed, leaving a type-1 reply
	 * with no fields.
	 */
	public synchronized Packet2[] downloadImage(Packet2 p) {
		Packet2 packet = new Packet2((short) 1);

		ByteArrayOutputStream out = null;
		ByteArrayInputStream in = null;
		HttpConnection httpConnection = null;
		OutputStream outs = null;
		InputStream ins = null;
		try {
			String url = p.getString((short) 1);
			String u = url.toLowerCase();

			httpConnection = (HttpConnection) Connector.open(url);

			if (httpConnection.getResponseCode() == HttpConnection.HTTP_OK) {
				ins = httpConnection.openInputStream();
				out = new ByteArrayOutputStream();
				int nextChar;
				while ((nextChar = ins.read()) != -1) {
					out.write(nextChar);
				}
			} else {
				httpConnection.close();
				httpConnection = null;
				throw new Exception();
			}

			int fileType;

			// Matching uses the lower-cased URL. For example photo.JPG gives 2, while .png or
			// .jpeg give 3.
			if (u.endsWith(".gif"))
				fileType = 1;
			else if (u.endsWith(".jpg"))
				fileType = 2;
			else
				fileType = 3;

			packet.addField(new Packet((short) 1, fileType));
			packet.addField(new Packet((short) 2, out.toByteArray()));

		} catch (Exception e) {
		} finally {
			try {
				if (httpConnection != null)
					httpConnection.close();
			} catch (Exception e) {
			}
			try {
				if (ins != null)
					ins.close();
			} catch (Exception e) {
			}
			try {
				if (out != null)
					out.close();
			} catch (Exception e) {
			}
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
			}
			try {
				if (outs != null)
					outs.close();
			} catch (Exception e) {
			}
		}

		Packet2[] replies = { packet };

		return replies;
	}

	/**
	 * Reads characters up to the next line feed and leaves it out, dropping every carriage return.
	 * Returns null only at end of stream with nothing read, and an empty string for a blank line.
	 * A read error ends the line early. Example: ab, CR, LF, cd yields ab, then cd, then null.
	 */
	public String readLine(InputStreamReader ins) {
		StringBuffer out = new StringBuffer();
		int nextChar = -1;
		try {
			while ((nextChar = ins.read()) != -1) {

				char c = (char) nextChar;

				if (c == '\n') {
					break;
				} else if (c == '\r') {

				} else {
					out.append(c);
				}
			}
		} catch (Exception e) {
		}
		if (out.length() == 0) {
			if (nextChar == -1)
				return null;
			else
				return "";
		} else {
			return out.toString();
		}
	}

	/**
	 * Splits text into tokens, each either a whole tag from < to > or the text between tags. Lines
	 * are trimmed, blank ones are skipped, and consecutive lines are joined with one space, so a
	 * tag split across lines becomes one token. Example: the line Hi <b>there</b> gives "Hi " with
	 * its trailing space, <b>, there and </b>.
	 */
	public Vector tokenize(InputStreamReader ins) {
		String xx = readLine(ins);
		Vector vector = new Vector();
		String piece = "";
		while (xx != null) {
			xx = xx.trim();
			if (xx.length() == 0) {
			} else {
				if (piece.length() > 0)
					piece = piece + " ";
				while (true) {
					int i = xx.indexOf("<");
					if (i != -1) {
						piece += xx.substring(0, i);
						if (piece.length() > 0)
							vector.addElement(piece);
						piece = "<";
						xx = xx.substring(i + 1);
					}
					int j = xx.indexOf(">");
					if (j != -1) {
						piece += xx.substring(0, j + 1);
						if (piece.length() > 0)
							vector.addElement(piece);
						piece = "";
						xx = xx.substring(j + 1);
					}
					if (xx.indexOf("<") == -1 && xx.indexOf(">") == -1)
						break;
				}
				// Text after the last > carries over to the next line, or is emitted after the
				// loop.
				piece += xx;
			}
			xx = readLine(ins);
		}
		if (piece.length() > 0) {
			vector.addElement(piece);
		}
		return vector;
	}


	/**
	 * Repeats the static initializer, restoring the gateway values that staticSuperCleaningRoutine
	 * clears.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("eo");
		gatewayUrl = "http://gateway.chatapp.example/";
		gatewayHost = "gateway.chatapp.example";
		gatewayPort = "25";
	}

	public static void staticSuperCleaningRoutine() {
		gatewayUrl = null;
		gatewayHost = null;
		gatewayPort = null;
		sessionId = null;
	}
}
