package support;

import chatserver.ChatServer;

/** The stand-in chat server, started once per test JVM on free loopback ports. */
public class Server
{
	private static ChatServer server;

	public static synchronized ChatServer get() throws Exception
	{
		if (server == null)
		{
			server = new ChatServer(0, 0);
			server.start();
		}
		return server;
	}
}
