/*
 * Carries DataRecords to and from the server on its own thread. exchange either POSTs a record
 * over HTTP and parses the response body into records, or writes the record to a socket that
 * open() set up. In the socket case, run() reads the replies and hands them to the listener.
 * Request 998 instead loads a web page, and fetchImage downloads an image. Both put their results
 * into records or shared view state. run waits on this object's monitor until open notifies it
 * that streams exist.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;

import com.quavovia.Roshan.RoshanMidletC;
import multime.MultiME;

public class ServerAddress
	extends Thread
{

	/**
	 * The fields are set before start() so the new thread sees the listener. run checks the
	 * connection mode only once, so if HTTP mode is active at this point the thread ends
	 * immediately.
	 */
	public ServerAddress(ServerConnection serverconnection)
	{
		inputStream = null;
		outputStream = null;
		listener = serverconnection;
		start();
	}

	public synchronized boolean isConnected()
	{
		// Reports true only in socket mode with an open connection, so in HTTP mode it always
		// returns false.
		return RoshanMidletC.connectionMode == RoshanMidletC.tcpMode
			&& connection != null;
	}

	public synchronized DataRecord[] exchange(DataRecord datarecord)
	{
		// Request 998 loads a web page (URL and optional form data) for the HTML view
		if (datarecord != null && datarecord.getId() == 998)
		{
			// Field 1 holds the page URL and field 2 the form body. A null body makes loadPage
			// send a GET. A record with id 1 is returned even on failure, because loadPage
			// substitutes an error page.
			HtmlPageCanvas.sourceLines = loadPage(datarecord
				.getString((short)1), datarecord.getString((short)2));
			DataRecord reply[] = {
				new DataRecord((short)1)
			};
			return reply;
		}
		// HTTP transport; request 903 with field 2 set to 3 always goes over HTTP
		if (RoshanMidletC.connectionMode == RoshanMidletC.httpMode
			|| datarecord.getId() == 903
			&& datarecord.getByte((short)2).byteValue() == 3)
		{
			ByteArrayOutputStream bytearrayoutputstream = null;
			HttpConnection httpconnection = null;
			InputStream inputstream = null;
			OutputStream outputstream = null;
			try
			{
				// Ids 200, 100, 2 and 904 POST to the bare base URL. Every other request has the
				// current sessionId appended to that URL.
				if (datarecord != null
					&& (datarecord.getId() == 200
						|| datarecord.getId() == 100 || datarecord.getId() == 2 || datarecord
						.getId() == 904))
				{
					httpconnection = (HttpConnection)Connector.open(
						baseUrl, 3);
				}
				else
				{
					if (datarecord != null && datarecord.id == 200)
						sessionId = null;
					httpconnection = (HttpConnection)Connector.open((new StringBuffer(
						String.valueOf(baseUrl)))
						.append(sessionId).toString(), 3);
				}
				// Only in HTTP mode can a null record reach this point. It sends an empty GET, and
				// any reply is parsed the same way as for a POST.
				if (datarecord == null)
				{
					httpconnection.setRequestMethod("GET");
					outputstream = ((OutputConnection)httpconnection)
						.openOutputStream();
					outputstream.flush();
				}
				else
				{
					httpconnection.setRequestProperty("Content-Type",
						"image/gif");
					httpconnection.setRequestMethod("POST");
					// The body is the record's own serialised bytes, and its exact byte count is
					// sent as Content-Length.
					byte body[] = datarecord.toBytes();
					httpconnection.setRequestProperty("Content-Length",
						Integer.toString(body.length));
					outputstream = ((OutputConnection)httpconnection)
						.openOutputStream();
					outputstream.write(body);
				}
				// Any status other than 200 is thrown here and comes back through the generic
				// catch as an error record that includes the code.
				if (httpconnection.getResponseCode() != 200)
					throw new Exception((new StringBuffer(
						"Response Code: ")).append(
						httpconnection.getResponseCode()).toString());
				String s = httpconnection.getHeaderField("Content-Length");
				// The body is read only when Content-Length is present and is not "0". Otherwise
				// the method returns null, just as it does for an empty reply.
				if (s != null && !s.equals("0"))
				{
					inputstream = ((InputConnection)httpconnection)
						.openInputStream();
					bytearrayoutputstream = new ByteArrayOutputStream();
					for (int k = -1; (k = inputstream.read()) != -1;)
						bytearrayoutputstream.write(k);
					return DataRecord.fromBytes(bytearrayoutputstream
						.toByteArray());
				}
				return null;
			}
			catch (ConnectionNotFoundException ex)
			{
				// Failures never reach the caller as exceptions. They come back as a single record
				// with id 0 whose attribute 2 holds a message for the user.
				DataRecord errorReply[] = new DataRecord[1];
				DataRecord errorRecord = new DataRecord((short)0);
				errorRecord
					.addAttribute(new Attribute(
						(short)2,
						"Connection Error. Please go to HELP on http://wap.example for info on how to setup your mobile phone."));
				errorReply[0] = errorRecord;
				return errorReply;
			}
			catch (Exception exception)
			{
				DataRecord errorReply[] = new DataRecord[1];
				DataRecord errorRecord = new DataRecord((short)0);
				errorRecord
					.addAttribute(new Attribute(
						(short)2,
						(new StringBuffer(
							"Connection Error. Please go to HELP on http://wap.example for info on how to setup your mobile phone. :"))
							.append(exception.getMessage()).toString()));
				errorReply[0] = errorRecord;
				return errorReply;
			}
			finally
			{
				// Each close sits in its own try, so one failure does not skip the rest. The same
				// pattern is used in loadPage and fetchImage.
				try
				{
					if (httpconnection != null)
						((Connection)httpconnection).close();
				}
				catch (Exception ignored) { }
				try
				{
					if (inputstream != null)
						inputstream.close();
				}
				catch (Exception ignored) { }
				try
				{
					if (bytearrayoutputstream != null)
						bytearrayoutputstream.close();
				}
				catch (Exception ignored) { }
				try
				{
					if (outputstream != null)
						outputstream.close();
				}
				catch (Exception ignored) { }
			}
		}
		// Socket transport: the reply arrives later on the reader thread
		if (RoshanMidletC.connectionMode == RoshanMidletC.tcpMode)
			try
			{
				// In socket mode only the write happens here. The reply arrives later through run
				// and the listener, so null means "sent", not "no answer".
				datarecord.writeTo(outputStream);
				return null;
			}
			catch (Exception ex)
			{
				DataRecord errorReply[] = new DataRecord[1];
				DataRecord errorRecord = new DataRecord((short)0);
				errorRecord
					.addAttribute(new Attribute(
						(short)2,
						"Connection Error. Please go to HELP on http://wap.example for info on how to setup your mobile phone."));
				errorReply[0] = errorRecord;
				return errorReply;
			}
		else return null;
	}

	public synchronized void open(String s) throws ConnectionNotFoundException,
		Exception
	{
		// Mode 3 is read-write, and the false flag asks for no timeout exceptions. The streams are
		// opened before notify() so that the waiting reader finds inputStream set.
		connection = (StreamConnection)Connector.open(s, 3, false);
		outputStream = ((OutputConnection)connection).openOutputStream();
		inputStream = ((InputConnection)connection).openInputStream();
		notify();
	}

	/**
	 * Each stream and the connection is closed separately with errors ignored, then all three
	 * fields are cleared. After that, isConnected returns false and run falls back to waiting.
	 */
	public synchronized void close2()
	{
		try
		{
			if (inputStream != null)
				inputStream.close();
		}
		catch (Exception ignored) { }
		try
		{
			if (outputStream != null)
				outputStream.close();
		}
		catch (Exception ignored) { }
		try
		{
			if (connection != null)
				((Connection)connection).close();
		}
		catch (Exception ignored) { }
		inputStream = null;
		outputStream = null;
		connection = null;
	}

	public void run()
	{
		// The loop never exits, so in socket mode this thread lives for the rest of the program.
		if (RoshanMidletC.connectionMode == RoshanMidletC.tcpMode)
			do
				if (inputStream != null)
				{
					DataRecord datarecord = new DataRecord();
					try
					{
						// readFrom blocks until a whole record has arrived or the stream fails.
						datarecord.readFrom(inputStream);
					}
					catch (Exception ex)
					{
						// A read failure is turned into record 301 with a lost-connection message,
						// so the listener learns about it through the normal record path.
						datarecord = new DataRecord((short)301);
						datarecord
							.addAttribute(new Attribute(
								(short)1,
								"Connection to server is lost. Please reconnect."));
					}
					try
					{
						listener.handleRecords(new DataRecord[] {
							datarecord
						});
					}
					catch (Exception exception)
					{
						// Exceptions from the listener are passed to handleError so they do not
						// end the reader thread.
						listener.handleError(exception.toString());
					}
				}
				else
				{
					// Wait until a socket connection is opened
					synchronized (this)
					{
						try
						{
							// The one-second timeout re-checks inputStream even if a notify was
							// missed, for example one sent before this wait began.
							wait(1000L);
						}
						catch (Exception ignored) { }
					}
				}
			while (true);
	}

	/**
	 * Fetches a page with headers carrying the version, session id, screen size and, if known, the
	 * device model as User-Agent. The whole response is buffered and then split into tokens. On
	 * any failure, a built-in error page is split the same way, so the caller always gets a
	 * Vector.
	 */
	private synchronized Vector loadPage(String s, String s1)
	{
		ByteArrayOutputStream bytearrayoutputstream = null;
		ByteArrayInputStream bytearrayinputstream = null;
		HttpConnection httpconnection = null;
		OutputStream outputstream = null;
		InputStream inputstream = null;
		try
		{
			httpconnection = (HttpConnection)Connector.open(s, 3);
			httpconnection.setRequestProperty("mig33",
				RoshanMidletC.appVersion);
			httpconnection.setRequestProperty("sid", sessionId);
			httpconnection.setRequestProperty("sw",
				(new StringBuffer()).append(MessengerCanvas.screenWidth)
					.toString());
			httpconnection.setRequestProperty("sh",
				(new StringBuffer()).append(MessengerCanvas.screenHeight)
					.toString());
			httpconnection.setRequestProperty("ver",
				(new StringBuffer()).append(RoshanMidletC.appVersion)
					.toString());
			if (MessengerCanvas.deviceModel != null)
				httpconnection.setRequestProperty("User-Agent",
					MessengerCanvas.deviceModel);
			if (s1 == null)
			{
				httpconnection.setRequestMethod("GET");
				outputstream = ((OutputConnection)httpconnection)
					.openOutputStream();
				outputstream.flush();
			}
			else
			{
				httpconnection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
				httpconnection.setRequestMethod("POST");
				httpconnection.setRequestProperty("Content-Length",
					Integer.toString(s1.length()));
				outputstream = ((OutputConnection)httpconnection)
					.openOutputStream();
				outputstream.write(s1.getBytes());
			}
			// Any status other than 200 is sent to the catch block, so the user sees the error
			// page instead of an empty result.
			if (httpconnection.getResponseCode() != 200) throw new Exception();
			inputstream = ((InputConnection)httpconnection).openInputStream();
			bytearrayoutputstream = new ByteArrayOutputStream();
			for (int i = -1; (i = inputstream.read()) != -1;)
				bytearrayoutputstream.write(i);
			bytearrayinputstream = new ByteArrayInputStream(
				bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream
					.size());
			return parseTokens(new InputStreamReader(bytearrayinputstream));
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
			String s2 = "<html><head><title>Error</title></head><body><p>There was an error loading the page.</p></body></html>";
			bytearrayoutputstream = new ByteArrayOutputStream();
			try
			{
				bytearrayoutputstream.write(s2.getBytes());
			}
			catch (Exception ignored) { }
			bytearrayinputstream = new ByteArrayInputStream(
				bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream
					.size());
			return parseTokens(new InputStreamReader(bytearrayinputstream));
		}
		finally
		{
			try
			{
				if (httpconnection != null)
					((Connection)httpconnection).close();
			}
			catch (Exception ignored) { }
			try
			{
				if (inputstream != null)
					inputstream.close();
			}
			catch (Exception ignored) { }
			try
			{
				if (bytearrayoutputstream != null)
					bytearrayoutputstream.close();
			}
			catch (Exception ignored) { }
			try
			{
				if (bytearrayinputstream != null)
					bytearrayinputstream.close();
			}
			catch (Exception ignored) { }
			try
			{
				if (outputstream != null)
					outputstream.close();
			}
			catch (Exception ignored) { }
		}
	}

	/**
	 * Downloads the URL in field 1 and returns a record with id 1 holding a format code (attribute
	 * 1) and the raw bytes (attribute 2). On any failure it returns the same record with no
	 * attributes.
	 */
	public synchronized DataRecord[] fetchImage(DataRecord datarecord)
	{
		DataRecord imageRecord = new DataRecord((short)1);
		ByteArrayOutputStream bytearrayoutputstream = null;
		ByteArrayInputStream bytearrayinputstream = null;
		HttpConnection httpconnection = null;
		OutputStream outputstream = null;
		InputStream inputstream = null;
		DataRecord result[];
		try
		{
			String url = datarecord.getString((short)1);
			String s = url.toLowerCase();
			httpconnection = (HttpConnection)Connector.open(url);
			if (httpconnection.getResponseCode() != 200)
			{
				((Connection)httpconnection).close();
				httpconnection = null;
				throw new Exception();
			}
			inputstream = ((InputConnection)httpconnection).openInputStream();
			bytearrayoutputstream = new ByteArrayOutputStream();
			for (int i = -1; (i = inputstream.read()) != -1;)
				bytearrayoutputstream.write(i);
			// Image format: 1 = GIF, 2 = JPEG, 3 = other
			int j = 3;
			// The format comes from the lowercased URL ending. "pic.GIF" gives 1 and "pic.jpg"
			// gives 2, while ".jpeg" or ".png" fall through to 3.
			if (s.endsWith(".gif"))
				j = 1;
			else
			if (s.endsWith(".jpg"))
				j = 2;
			imageRecord.addAttribute(new Attribute((short)1, j));
			imageRecord.addAttribute(new Attribute((short)2,
				bytearrayoutputstream.toByteArray()));
			DataRecord reply[] = new DataRecord[1];
			reply[0] = imageRecord;
			return reply;
		}
		catch (Exception ex)
		{
			// The failure result is kept here and returned after the finally block has closed
			// everything.
			result = (new DataRecord[] {
				imageRecord
			});
		}
		finally
		{
			try
			{
				if (httpconnection != null)
					((Connection)httpconnection).close();
			}
			catch (Exception ignored) { }
			try
			{
				if (inputstream != null)
					inputstream.close();
			}
			catch (Exception ignored) { }
			try
			{
				if (bytearrayoutputstream != null)
					bytearrayoutputstream.close();
			}
			catch (Exception ignored) { }
			try
			{
				if (bytearrayinputstream != null)
					bytearrayinputstream.close();
			}
			catch (Exception ignored) { }
			try
			{
				if (outputstream != null)
					outputstream.close();
			}
			catch (Exception ignored) { }
		}
		return result;
	}

	/**
	 * Reads characters up to '\n' and drops any '\r', so "ab\r\n" gives "ab". It returns "" for a
	 * blank line and null only at end of input with nothing read. A read error simply ends the
	 * line.
	 */
	public String readLine(InputStreamReader inputstreamreader)
	{
		int i = -1;
		StringBuffer stringbuffer = new StringBuffer();
		try
		{
			while ((i = inputstreamreader.read()) != -1)
			{
				char c = (char)i;
				if (c == '\n')
					break;
				if (c != '\r')
					stringbuffer.append(c);
			}
		}
		catch (Exception ignored) { }
		if (stringbuffer.length() == 0)
			if (i == -1)
				return null;
			else
				return "";
		else
			return stringbuffer.toString();
	}

	// Splits the page into tags and the text between them
	public Vector parseTokens(InputStreamReader inputstreamreader)
	{
		Vector vector = new Vector();
		String s;
		String s2 = "";
		while ((s = readLine(inputstreamreader)) != null)
		{
			// Each line is trimmed and blank lines are skipped. Text running over several lines is
			// joined with single spaces, and s2 carries an unfinished token into the next line.
			String s1 = s.trim();
			if (s1.length() != 0)
			{
				if (s2.length() > 0)
					s2 = (new StringBuffer(String.valueOf(s2)))
						.append(" ").toString();
				// For example, the lines "<p>Hi" and "there</p>" produce "<p>", "Hi there" and
				// "</p>". Because s2 carries over, a tag that spans two lines still ends up as one
				// token.
				do
				{
					int i;
					if ((i = s1.indexOf("<")) != -1)
					{
						s2 = (new StringBuffer(String.valueOf(s2)))
							.append(s1.substring(0, i)).toString();
						if (s2.length() > 0)
							vector.addElement(s2);
						s2 = "<";
						s1 = s1.substring(i + 1);
					}
					int j;
					if ((j = s1.indexOf(">")) != -1)
					{
						s2 = (new StringBuffer(String.valueOf(s2)))
							.append(s1.substring(0, j + 1)).toString();
						if (s2.length() > 0)
							vector.addElement(s2);
						s2 = "";
						s1 = s1.substring(j + 1);
					}
				}
				while (s1.indexOf("<") != -1 || s1.indexOf(">") != -1);
				// Whatever follows the last tag on the line waits in s2. It goes into the next
				// line's text or is added at the very end.
				s2 = (new StringBuffer(String.valueOf(s2))).append(s1)
					.toString();
			}
		}

		if (s2.length() > 0)
			vector.addElement(s2);
		return vector;
	}

	/**
	 * Restores the default base URL, host and port, just as the static initializer does. The
	 * cleaning routine below clears them together with sessionId.
	 */
	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("dj");
		baseUrl = "http://gateway.example/";
		host = "gateway.example";
		gatewayPort = "25";
	}

	public static void staticSuperCleaningRoutine()
	{
		baseUrl = null;
		host = null;
		gatewayPort = null;
		sessionId = null;
	}

	static
	{
		MultiME.classLoaded("dj");
		baseUrl = "http://gateway.example/";
		host = "gateway.example";
		gatewayPort = "25";
	}

	/**
	 * baseUrl is the prefix for every HTTP exchange. sessionId is appended to it for most requests
	 * and is also sent as the "sid" header when pages are loaded.
	 */
	private static String baseUrl;
	public static String host;
	public static String gatewayPort;
	public static String sessionId;
	/**
	 * These are set only by open and cleared by close2. While inputStream is null, the reader
	 * thread waits instead of reading.
	 */
	private InputStream inputStream;
	private OutputStream outputStream;
	private StreamConnection connection;
	private ServerConnection listener;
}
