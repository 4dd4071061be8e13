/*
 * Carries request packets to a chat gateway and fetches web pages and images over HTTP. The
 * constructor starts the thread at once; in TCP mode run() loops forever, idling in one-second
 * waits until connect() opens the socket streams, then reading packets and handing each to the
 * listener. sendPacket() picks a route on each call: page loads are fetched and tokenized into
 * HtmlRenderer.lines, HTTP mode posts the packet bytes and parses the reply, and TCP mode only
 * writes, because replies arrive through run().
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

import com.quavovia.Roshan.AppMidlet;

public class GatewayConnection2 extends Thread
{
	static {
		multime.MultiME.classLoaded("gy");
	}

	private StreamConnection connection;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	private PacketListener listener;

	private static String gatewayUrl = "http://gateway.chatservice.example/";
	public static String gatewayHost = "gateway.chatservice.example";
	public static String gatewayPort = "25";
	public static String sessionId;

	public GatewayConnection2(PacketListener listener)
	{
		this.listener = listener;
		start();
	}

	/**
	 * True only in TCP mode with an open socket; disconnect() nulls the connection, which makes
	 * this false.
	 */
	public synchronized boolean isConnected()
	{
		return (AppMidlet.connectionMode == AppMidlet.tcpMode && connection != null);
	}

	public synchronized ImageRequest[] sendPacket(ImageRequest packet)
	{
		// Type 998 carries a page URL in field 1 and an optional form body in field 2; the tokens
		// replace HtmlRenderer.lines, and a bare type-1 packet is returned.
		if (packet != null && packet.getType() == 998) {
			// special case for loading a page
			HtmlRenderer.lines = fetchPage(packet.getString((short)1), packet.getString((short)2));
			return new ImageRequest[] { new ImageRequest((short)1) };
		}
		else if (AppMidlet.connectionMode == AppMidlet.httpMode || (packet.getType() == 903 && packet.getByte((short)2).byteValue() == 3) ) {
			HttpConnection httpc = null;
			InputStream hin = null;
			ByteArrayOutputStream out = null;
			OutputStream dos = null;

			try {
				// Packet types 200, 100, 2 and 904 go to the bare gateway URL; every other type
				// has the session id appended to it.
				if (packet != null && (packet.getType() == 200 || packet.getType() == 100 || packet.getType() == 2 || packet.getType() == 904))
					httpc = (HttpConnection) Connector.open(gatewayUrl, Connector.READ_WRITE);
				else {
					if (packet != null && packet.type == 200)
						sessionId = null;
					httpc = (HttpConnection) Connector.open(gatewayUrl + sessionId, Connector.READ_WRITE);
				}

				// A null packet becomes an empty GET; otherwise the serialized packet is the POST
				// body, with an explicit Content-Length.
				if (packet == null)
				{
				    httpc.setRequestMethod(HttpConnection.GET);
				    dos = httpc.openOutputStream();  
				    dos.flush();
				} 
				else
				{
					httpc.setRequestProperty("Content-Type", "image/gif");		
				    httpc.setRequestMethod(HttpConnection.POST);
				    byte[] buffer = packet.toBytes();
				    httpc.setRequestProperty("Content-Length", Integer.toString(buffer.length));
				    dos = httpc.openOutputStream();
				    dos.write(buffer);
				}

				// A non-200 status is thrown so that the generic handler below turns it into an
				// error packet that includes the status code.
				if (httpc.getResponseCode() != 200) {
					throw new Exception("Response Code: " + httpc.getResponseCode());
				}
				String contentLength = httpc.getHeaderField("Content-Length");
				// The body is read only when Content-Length is present and nonzero; a missing
				// header or a zero length returns null without reading the body.
				if (contentLength != null && !contentLength.equals("0")) {
					hin = httpc.openInputStream();
					out = new ByteArrayOutputStream();
					int inputValue;
					while ((inputValue = hin.read()) != -1)
						out.write(inputValue);

					return ImageRequest.parse(out.toByteArray());
				} else {
						return null;
				}

			} catch (ConnectionNotFoundException ex) {
				// Error replies are type-0 packets with the message text in field 2.
				ImageRequest responsePacket = new ImageRequest((short)0);
				responsePacket.add(new TypedValue((short)2, "Connection Error. Please go to HELP on http://wap.chatservice.example for info on how to setup your mobile phone."));
				return new ImageRequest[] { responsePacket };
			} catch (Exception ex) {
				ImageRequest responsePacket = new ImageRequest((short)0);
				responsePacket.add(new TypedValue((short)2, "Connection Error. Please go to HELP on http://wap.chatservice.example for info on how to setup your mobile phone. :" + ex.getMessage()));
				return new ImageRequest[] { responsePacket };
			} finally {
				try {
					if (httpc != null) {
						httpc.close();
					}
				} catch (Exception ex) {}
				try {
					if (hin != null) {
						hin.close();
					}
				} catch (Exception ex) {}
				try {
					if (out != null) {
						out.close();
					}
				} catch (Exception ex) {}
				try {
					if (dos != null) {
						dos.close();
					}
				} catch (Exception ex) {}
			}
		} else if (AppMidlet.connectionMode == AppMidlet.tcpMode) {
			// In TCP mode the reply is not awaited: null is returned, and responses reach the
			// listener through run().
			try {
				    packet.write(outputStream);
					return null;
			} catch (Exception ex) {
				ImageRequest responsePacket = new ImageRequest((short)0);
				
					responsePacket.add(new TypedValue((short)2, "Connection Error. Please go to HELP on http://wap.chatservice.example for info on how to setup your mobile phone."));
				return new ImageRequest[] { responsePacket };
			}
		} else {
			return null;
		}
	}

	public synchronized void connect(String url) throws ConnectionNotFoundException, Exception
	{
		// Opens the stream connection with timeout exceptions turned off, then both streams;
		// notify() wakes run() from its wait so it starts reading without waiting out the full
		// second.
		connection = (StreamConnection)Connector.open(url, Connector.READ_WRITE, false);
		outputStream = connection.openOutputStream();
		inputStream = connection.openInputStream();
		notify();
	}

	public synchronized void disconnect()
	{
		// Closes the streams before the connection and ignores errors, then nulls all three so
		// run() falls back to waiting and isConnected() reports false.
		try {
			if (inputStream != null) {
				inputStream.close();
			}
		} catch (Exception ex) { }

		try {
			if (outputStream != null) {
				outputStream.close();
			}
		} catch (Exception ex) { }

		try {
			if (connection != null) {
				connection.close();
			}
		} catch (Exception ex) { }

		inputStream = null;
		outputStream = null;
		connection = null;
	}

	public void run()
	{
		// Outside TCP mode run() returns at once and the thread ends, so this instance never
		// listens.
		if (AppMidlet.connectionMode == AppMidlet.tcpMode) {
			// Listening Loop
			while (true) {
				if (inputStream != null) {
					ImageRequest packet = new ImageRequest();
					try {
						// A read failure becomes a synthetic type-301 packet with a
						// lost-connection message in field 1, and it is delivered to the listener
						// like any other packet.
						packet.read(inputStream);
					} 
					catch (Exception ex)
					{
						packet = new ImageRequest((short)301);
						packet.add(new TypedValue((short)1, "Connection to server is lost. Please reconnect."));
					}
					try {
							// Exceptions thrown by the listener are reported through
							// connectionError and do not stop the loop.
							listener.packetsReceived(new ImageRequest[] { packet });
					} catch (Exception ex2)	{
						listener.connectionError(ex2.toString());
					}
				} else
				{
					synchronized(this)
					{
						try {
							wait(1000);
						} catch	(Exception ex2)	{}
					}
				}
			}
		}
	}

	/**
	 * Fetches a URL and returns its content tokenized. A null method means GET; any other value is
	 * sent as a form-encoded POST body. App version, session id, screen size and, when known, the
	 * phone model are sent as headers. Any failure, including a non-200 status, yields the tokens
	 * of a small error page, so the caller always gets a Vector.
	 */
	private synchronized Vector fetchPage(String url, String method)
	{
		HttpConnection connection = null;
		InputStream inputStream = null;
		OutputStream dos = null;
		ByteArrayOutputStream out = null;
		ByteArrayInputStream in = null;
		
		try {
			connection = (HttpConnection)Connector.open(url,Connector.READ_WRITE);
			connection.setRequestProperty("mig33", AppMidlet.appVersion);
			connection.setRequestProperty("sid", sessionId);
			connection.setRequestProperty("sw", "" + ChatCanvas.screenWidth);
			connection.setRequestProperty("sh", "" + ChatCanvas.screenHeight);
			connection.setRequestProperty("ver", "" + AppMidlet.appVersion);
			if (ChatCanvas.phoneModel != null) {
				connection.setRequestProperty("User-Agent", ChatCanvas.phoneModel);
			}
			if (method == null) {
				connection.setRequestMethod(HttpConnection.GET);
				dos = connection.openOutputStream();  
				dos.flush();
			} else {
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");			
			    connection.setRequestMethod(HttpConnection.POST);
			    connection.setRequestProperty("Content-Length", Integer.toString(method.length()));
			    dos = connection.openOutputStream();  
			    dos.write(method.getBytes());
			}

				if (connection.getResponseCode() != 200)
					throw new Exception();
				
				inputStream = connection.openInputStream();
				out = new ByteArrayOutputStream();
				int inputValue;
				while ((inputValue = inputStream.read()) != -1)
					out.write(inputValue);
				
				in = new ByteArrayInputStream(out.toByteArray(), 0, out.size());
				return tokenize(new InputStreamReader(in));
		} catch (Exception ex) {
			ex.printStackTrace();
			String errorMessage = "<html><head><title>Error</title></head><body><p>There was an error loading the page.</p></body></html>";
			out = new ByteArrayOutputStream();
			try {
				out.write(errorMessage.getBytes());
			} catch (Exception ex2) {}
			in = new ByteArrayInputStream(out.toByteArray(), 0, out.size());
			return tokenize(new InputStreamReader(in));
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (Exception ex) { }
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception ex) { }
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception ex) { }
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception ex) { }
			try {
				if (dos != null) {
					dos.close();
				}
			} catch (Exception ex) { }
		}
	}

	/**
	 * Downloads the URL in field 1 and returns a type-1 packet with a format code in field 1 and
	 * the raw bytes in field 2. The code comes from the lowercased URL: a URL ending in .JPG gives
	 * 2, .gif gives 1 and anything else gives 3. On any failure the same packet comes back with no
	 * fields.
	 */
	public synchronized ImageRequest[] fetchImage(ImageRequest packet)
	{
		ImageRequest responsePacket = new ImageRequest((short)1);
		HttpConnection connection = null;
		InputStream inputStream = null;
		OutputStream outputStream = null;
		ByteArrayOutputStream out = null;
		ByteArrayInputStream in = null;
		try {
			String url = packet.getString((short)1).toLowerCase();
			connection = (HttpConnection)Connector.open(packet.getString((short)1));
			if (connection.getResponseCode() != 200) {
				connection.close();
				connection = null;
				throw new Exception();
			}
			inputStream = connection.openInputStream();
			out = new ByteArrayOutputStream();
			int inputValue;
			while ((inputValue = inputStream.read()) != -1)
				out.write(inputValue);
			responsePacket.add(new TypedValue((short)1, url.endsWith(".gif") ? 1 : (url.endsWith(".jpg") ? 2 : 3)));
			responsePacket.add(new TypedValue((short)2, out.toByteArray()));
			return new ImageRequest[] { responsePacket };
		} catch (Exception ex) {
			return new ImageRequest[] { responsePacket };
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (Exception ex) { }
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception ex) { }
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception ex) { }
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception ex) { }
			try {
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (Exception ex) { }
		}
	}

	/**
	 * Reads one line, dropping carriage returns and stopping at a newline. An empty result is null
	 * if the last read hit end of stream and the empty string otherwise, so a blank line gives ""
	 * while end of input gives null; read errors just end the line.
	 */
	public String readLine(InputStreamReader in)
	{
		StringBuffer sb = new StringBuffer();
		int read = -1;
		try {
			while ((read = in.read()) != -1) {
				char c = (char)read;
				if (c == '\n') {
					break;
				} else if (c != '\r') {
					sb.append(c);
				}
			}
		} catch (Exception ex) { }
		if (sb.length() == 0) {
			if (read == -1) {
				return null;
			}
			return "";
		}
		return sb.toString();
	}

	/**
	 * Splits HTML text into a Vector in which each tag, from < through >, and each run of text
	 * between tags is its own element. Lines are trimmed and blank ones skipped, and pieces that
	 * span lines are joined with one space in the tag buffer. Example: lines "a<b>c" and "d" give
	 * "a", "<b>", then "c d" at the end; lines "<a" and "href=x>" give "<a href=x>".
	 */
	public Vector tokenize(InputStreamReader in)
	{
		Vector v = new Vector();
		int pos;
		String str;
		String tag = "";
		String line;
		while ((line = readLine(in)) != null) {
			line = line.trim();
			if (line.length() == 0) {
				continue;
			}
			if (tag.length() > 0) {
				tag += " ";
			}
			do {
				// check for start of tag
				if ((pos = line.indexOf("<")) != -1) {
					str = tag + line.substring(0, pos);
					if (str.length() > 0) {
						v.addElement(str);
					}
					tag = "<";
					line = line.substring(pos + 1);
				}
				if ((pos = line.indexOf(">")) != -1) {
					str = tag + line.substring(0, pos + 1);
					if (str.length() > 0 ) {
						v.addElement(str);
					}
					tag = "";
					line = line.substring(pos + 1);
				}
				// loop until no tags left
			} while (line.indexOf("<") != -1 || line.indexOf(">") != -1);
			// append remaining text to tag buffer
			tag += line;
		}
		if (tag.length() > 0) {
			v.addElement(tag);
		}
		return v;
	}
	/**
	 * Registers the class again and restores the default gateway URL, host and port; sessionId is
	 * left unchanged.
	 */
	public static void staticClinitSuperClone() {
		multime.MultiME.classLoaded("gy");
		gatewayUrl = "http://gateway.chatservice.example/";
		gatewayHost = "gateway.chatservice.example";
		gatewayPort = "25";
	}

	public static void staticSuperCleaningRoutine() {
		gatewayUrl = null;
		gatewayHost = null;
		gatewayPort = null;
		sessionId = null;
	}

}
