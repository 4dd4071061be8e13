package support;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;

import chatserver.Handler;
import unnamed.ImageRequest;

/** A second user of the stand-in server, speaking the client's packets over its own TCP socket. */
public class Peer
{
	private final Socket socket;
	private final OutputStream out;
	private final Vector received = new Vector();
	private short txn = 1;
	/** The session id of the login. */
	public String sid;

	public Peer() throws Exception
	{
		socket = new Socket("127.0.0.1", Server.get().getTcpPort());
		out = socket.getOutputStream();
		final InputStream in = socket.getInputStream();
		Thread reader = new Thread(() -> {
			try
			{
				while (true)
				{
					ImageRequest packet = new ImageRequest();
					packet.readFrom(in);
					synchronized (received)
					{
						received.addElement(packet);
						received.notifyAll();
					}
				}
			}
			catch (Exception e)
			{
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	/** Registers (if new) and logs in; returns the peer. */
	public static Peer login(String user, String password, String mobile) throws Exception
	{
		Peer peer = new Peer();
		peer.request(100, 1, user, 2, password, 3, mobile);
		ImageRequest reply = peer.request(200, 1, user, 2, password);
		if (reply.code != 1)
		{
			throw new AssertionError("login of " + user + ": " + reply.getString((short) 2));
		}
		peer.sid = reply.getString((short) 10);
		return peer;
	}

	/** Sends a request with (field id, value) pairs and waits for its final reply. */
	public ImageRequest request(int type, Object... fields) throws Exception
	{
		ImageRequest packet = Handler.packet(type, txn++, fields);
		synchronized (out)
		{
			packet.writeTo(out);
		}
		final short sent = packet.txn;
		return await(p -> p.txn == sent && (p.code == 0 || p.code == 1));
	}

	public interface Match
	{
		boolean matches(ImageRequest packet);
	}

	/** Waits for (and takes) the first received packet that matches. */
	public ImageRequest await(Match match) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		synchronized (received)
		{
			while (true)
			{
				for (int i = 0; i < received.size(); i++)
				{
					ImageRequest p = (ImageRequest) received.elementAt(i);
					if (match.matches(p))
					{
						received.removeElementAt(i);
						return p;
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0)
				{
					throw new AssertionError("timed out waiting for a packet");
				}
				received.wait(left);
			}
		}
	}

	/** Waits for a server push of this type. */
	public ImageRequest push(int type) throws Exception
	{
		return await(p -> p.code == type);
	}

	public void close() throws Exception
	{
		socket.close();
	}
}
