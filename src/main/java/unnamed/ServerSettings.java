/*
 * Carries client traffic to the server in one of two modes set in MidletConfig. In HTTP mode,
 * exchange() posts a packet's bytes and parses the reply before returning. In TCP mode, connect()
 * opens a stream connection, exchange() only writes to it, and the thread started by the
 * constructor reads each reply and passes it to the listener. Type 998 page requests skip both
 * paths: fetchPage() fetches over HTTP and tokenize() splits the markup into text and tag tokens.
 * exchange, connect and close3 synchronize on the object, and run() waits on the same monitor.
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
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;

import com.quavovia.Roshan.MidletConfig;

import multime.MultiME;

public class ServerSettings extends Thread
{
    static
    {
        MultiME.classLoaded("ft");
    }

    /**
     * HTTP-mode target. staticClinitSuperClone restores these three defaults and
     * staticSuperCleaningRoutine sets them to null.
     */
    private static String baseUrl = "http://gateway.example/";
    public static String host = "gateway.example";
    public static String port = "25";
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    /**
     * Set only by connect() and cleared by close3(); isConnected() tests the connection and run()
     * polls inputStream.
     */
    private StreamConnection connection;
    private ServerConnection2 listener;
    /**
     * Appended to baseUrl for HTTP packets outside types 200, 100, 2 and 904, and sent as the sid
     * header on page fetches.
     */
    public static String sessionId;

    /**
     * The reader thread starts at once, so the listener must be ready when the constructor runs;
     * outside TCP mode run() returns immediately.
     */
    public ServerSettings(ServerConnection2 pListener)
    {
        listener = pListener;
        start();
    }

    /**
     * True only in TCP mode between connect() and close3(); HTTP mode always reports false.
     */
    public synchronized boolean isConnected()
    {
        if(MidletConfig.connectionMode!=MidletConfig.tcpMode ||
           connection==null)return false;
        return true;
    }

    /**
     * Returns a single empty type-1 packet for page requests, the parsed HTTP reply, a type-0
     * error packet with the message in field 2, or null. Null comes back when the HTTP body is
     * empty or the packet went out over the socket.
     */
    public synchronized UserProfile[] exchange(UserProfile packet)
    {
        // page requests are always fetched over plain HTTP
        if(packet!=null && packet.getType()==998)
        {
            ChatSession.lines = fetchPage(packet.getString((short)1),packet.getString((short)2));
            return new UserProfile[]{new UserProfile((short)1)};
        }
        // Type 903 packets whose field-2 byte is 3 go over HTTP even when the mode is TCP.
        if(MidletConfig.connectionMode==MidletConfig.httpMode ||
           (packet.getType()==903 && packet.getByte((short)2).byteValue()==3))
        {
            HttpConnection conn = null;
            InputStream in = null;
            ByteArrayOutputStream baos = null;
            OutputStream out = null;
            try
            {
                // These types go to the bare base URL; every other type gets the session id as a
                // path suffix.
                if(packet!=null && (packet.getType()==200 || packet.getType()==100 ||
                   packet.getType()==2 || packet.getType()==904))
                {
                    conn = (HttpConnection)Connector.open(baseUrl,Connector.READ_WRITE);
                }
                else
                {
                    if(packet!=null && packet.type==200)
                        sessionId = null;
                    conn = (HttpConnection)Connector.open(baseUrl+sessionId,Connector.READ_WRITE);
                }
                // A null packet sends a GET; its output stream is still opened and flushed.
                if(packet==null)
                {
                    conn.setRequestMethod(HttpConnection.GET);
                    out = ((OutputConnection)conn).openOutputStream();
                    out.flush();
                }
                else {
                    conn.setRequestProperty("Content-Type", "image/gif");
                    conn.setRequestMethod(HttpConnection.POST);
                    byte[] data = packet.toBytes();
                    conn.setRequestProperty("Content-Length", Integer.toString(data.length));
                    out = ((OutputConnection)conn).openOutputStream();
                    out.write(data);
                }
                if(conn.getResponseCode()==HttpConnection.HTTP_OK)
                {
                    String length = conn.getHeaderField("Content-Length");
                    // A missing or zero Content-Length counts as no reply, and null is returned
                    // without reading the body.
                    if(length==null || length.equals("0"))return null;
                    in = ((InputConnection)conn).openInputStream();
                    baos = new ByteArrayOutputStream();
                    int c;
                    // The body is read one byte at a time until end of stream and then parsed as a
                    // whole.
                    while((c=in.read())!=-1)
                    {
                        baos.write(c);
                    }
                    return UserProfile.parse(baos.toByteArray());
                }
                else {
                    // Any status other than 200 goes to the general handler below, which adds this
                    // message to the error text.
                    throw new Exception("Response Code: "+conn.getResponseCode());
                }
            }
            catch(ConnectionNotFoundException e)
            {
                // The failure is returned in the same type-0 packet shape, with the user-facing
                // text in field 2.
                UserProfile response = new UserProfile((short)0);
                response.add(new ProfileField((short)2,"Connection Error. Please go to HELP on http://wap.example for info on how to setup your mobile phone."));
                return new UserProfile[]{response};
            }
            catch(Exception e)
            {
                UserProfile response = new UserProfile((short)0);
                response.add(new ProfileField((short)2,"Connection Error. Please go to HELP on http://wap.example for info on how to setup your mobile phone. :"+e.getMessage()));
                return new UserProfile[]{response};
            }
            finally 
            {              
                // Each close has its own try, so a failure in one does not skip the others.
                try 
                {
                    if (conn != null)
                        conn.close();
                }               
                catch (Exception e){}
                try 
                { 
                    if (in != null)
                        in.close();                    
                }               
                catch (Exception e){}
                try 
                {
                    if (baos!= null)
                        baos.close();                    
                }               
                catch (Exception e){}
                try 
                {
                    if (out != null)
                        out.close();                    
                }               
                catch (Exception e){}
            }
        }
        else if(MidletConfig.connectionMode==MidletConfig.tcpMode)
        {
            // socket mode: the reply arrives through run()
            try
            {
                // This needs outputStream from connect(). A write failure is returned as the usual
                // error packet; on success the method returns null.
                packet.writeTo(outputStream);
            }
            catch(Exception e)
            {
                UserProfile response = new UserProfile((short)0);
                response.add(new ProfileField((short)2,"Connection Error. Please go to HELP on http://wap.example for info on how to setup your mobile phone."));
                return new UserProfile[]{response};
            }
        }
        return null;
    }

    /**
     * Opens the socket and both streams. notify() then wakes the reader thread if it is waiting in
     * run(), so reading starts now instead of at the end of its one-second wait.
     */
    public synchronized void connect(String url) throws ConnectionNotFoundException, Exception
    {
        connection = (StreamConnection)Connector.open(url,Connector.READ_WRITE,false);
        outputStream = ((OutputConnection)connection).openOutputStream();
        inputStream = ((InputConnection)connection).openInputStream();
        notify();
    }

    /**
     * Closes the streams and the connection, ignoring errors, then sets the fields to null. After
     * that isConnected() reports false and run() goes back to waiting.
     */
    public synchronized void close3()
    {
        try
        {
            if(inputStream!=null)inputStream.close();
        }
        catch(Exception e){}
        try
        {
            if(outputStream!=null)outputStream.close();
        }
        catch(Exception e){}
        try
        {
            if(connection!=null)
            {
                connection.close();
            }
        }
        catch(Exception e){}
        inputStream = null;
        outputStream = null;
        connection = null;
    }

    /**
     * For the life of the thread, reads one packet at a time from the socket and passes it to the
     * listener. Listener exceptions go to handleError, so the loop keeps running.
     */
    public void run()
    {
        // only socket mode needs a reader thread
        if(MidletConfig.connectionMode==MidletConfig.tcpMode)
        {
            while(true)
            {
                if(inputStream!=null)
                {
                    UserProfile response = new UserProfile();
                    try
                    {
                        response.readFrom(inputStream);
                    }
                    catch(Exception e)
                    {
                        // A read failure becomes a type-301 packet saying the connection is lost,
                        // and it is still delivered to the listener.
                        response = new UserProfile((short)301);
                        response.add(new ProfileField((short)1,"Connection to server is lost. Please reconnect."));
                    }

                    try
                    {
                        listener.handlePackets(new UserProfile[]{response});
                    }
                    catch(Exception e)
                    {
                        listener.handleError(e.toString());
                    }
                }
                else
                {
                    // wait until connect() opens the socket
                    synchronized(this)
                    {
                        try
                        {
                            // The wait has a timeout, so inputStream is checked again every second
                            // even if no notify() arrives.
                            this.wait(1000);
                        }
                        catch(Exception e){
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends client headers (version, session id, screen size, device model) and returns the page's
     * tokens. On any failure, a non-200 status included, it returns the tokens of a built-in error
     * page, so callers always get a list.
     */
    private synchronized Vector fetchPage(String url,String body)
    {
        HttpConnection connection = null;
        InputStream inputStream = null;
        ByteArrayOutputStream baos = null;
        ByteArrayInputStream bais = null;
        OutputStream out = null;
        try
        {
            connection = (HttpConnection)Connector.open(url,Connector.READ_WRITE);
            connection.setRequestProperty("mig33",MidletConfig.appVersion);
            connection.setRequestProperty("sid",sessionId);
            connection.setRequestProperty("sw",""+MainCanvas2.screenWidth);
            connection.setRequestProperty("sh",""+MainCanvas2.screenHeight);
            connection.setRequestProperty("ver",""+MidletConfig.appVersion);
            if(MainCanvas2.deviceModel!=null)
                connection.setRequestProperty("User-Agent",MainCanvas2.deviceModel);
            // A null body means GET; otherwise the body is posted as form data.
            if(body==null)
            {
                connection.setRequestMethod(HttpConnection.GET);
                out = ((OutputConnection)connection).openOutputStream();
                out.flush();
            }
            else
            {
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestMethod(HttpConnection.POST);
                connection.setRequestProperty("Content-Length", Integer.toString(body.length()));
                out = ((OutputConnection)connection).openOutputStream();
                out.write(body.getBytes());
            }
            if(connection.getResponseCode()!=HttpConnection.HTTP_OK)
                throw new Exception();
            inputStream = ((InputConnection)connection).openInputStream();
            baos = new ByteArrayOutputStream();
            int c;
            while((c=inputStream.read())!=-1)
            {
                baos.write(c);
            }
            // InputStreamReader decodes the buffered bytes with the platform's default encoding.
            bais = new ByteArrayInputStream(baos.toByteArray(),0,baos.size());
            return tokenize(new InputStreamReader(bais));
        }
        catch(Exception e)
        {
            e.printStackTrace();
            String error = "<html><head><title>Error</title></head><body><p>There was an error loading the page.</p></body></html>";
            baos = new ByteArrayOutputStream();
            try
            {
                baos.write(error.getBytes());
            }
            catch(Exception ex)
            {
            }
            bais = new ByteArrayInputStream(baos.toByteArray(),0,baos.size());
            return tokenize(new InputStreamReader(bais));
        }
        finally
        {
            try { if(connection!=null)connection.close(); } catch(Exception e){};
            try { if(inputStream!=null)inputStream.close(); } catch(Exception e){};
            try { if(baos!=null)baos.close(); } catch(Exception e){};
            try { if(bais!=null)bais.close(); } catch(Exception e){};
            try { if(out!=null)out.close(); } catch(Exception e){};
        }
    }

    /**
     * Downloads the URL in the packet's field 1 and returns one type-1 packet, with an image-kind
     * code in field 1 and the raw bytes in field 2. On any failure the packet is returned with no
     * fields.
     */
    public synchronized UserProfile[] fetchResource(UserProfile packet)
    {
        UserProfile profile = new UserProfile((short)1);
        InputStream inputStream = null;
        ByteArrayOutputStream baos = null;
        ByteArrayInputStream bais = null;
        HttpConnection connection = null;
        OutputStream out = null;
        try
        {
            String path = packet.getString((short)1);
            // The lower-case copy is used only for the extension test; the URL is opened from the
            // original string, so its case is kept.
            path = path.toLowerCase();
            connection = (HttpConnection)Connector.open(packet.getString((short)1));
            if(connection.getResponseCode()!=HttpConnection.HTTP_OK)
            {
                connection.close();
                connection = null;
                throw new Exception();
            }
            inputStream = connection.openInputStream();
            baos = new ByteArrayOutputStream();
            int c;
            while((c=inputStream.read())!=-1)
            {
                baos.write(c);
            }
            // image type: 1 = gif, 2 = jpg, 3 = other
            int type;
            // "pic.GIF" gives 1, because the test is made on the lower-case path.
            if(path.endsWith(".gif"))
            {
                type = 1;
            }
            else if(path.endsWith(".jpg"))
            {
                type = 2;
            }
            else {
                type = 3;
            }
            profile.add(new ProfileField((short)1,type));
            profile.add(new ProfileField((short)2,baos.toByteArray()));
            return new UserProfile[]{profile};
        }
        catch(Exception e)
        {
           return new UserProfile[]{profile};
        }
        finally
        {
            try { if(connection!=null)connection.close(); } catch(Exception e){};
            try { if(inputStream!=null)inputStream.close(); } catch(Exception e){};
            try { if(baos!=null)baos.close(); } catch(Exception e){};
            try { if(bais!=null)bais.close(); } catch(Exception e){};
            try { if(out!=null)out.close(); } catch(Exception e){};
        }
    }

    /**
     * Reads up to '\n', dropping every '\r'. Returns null only when the stream ended with nothing
     * read, and an empty string for a blank line; a read error silently ends the line.
     */
    public String readLine(InputStreamReader in)
    {
        StringBuffer line = new StringBuffer();
        int c = -1;
        try
        {
            while((c = in.read())!=-1)
            {
                char ch = (char)c;
                if(ch=='\n')
                    break;
                else if(ch!='\r')
                    line.append(ch);
            }
        }
        catch(Exception e)
        {
        }
        if(line.length()==0)
        {
            if(c==-1)return null;
            else return "";
        }
        return line.toString();
    }

    // splits markup into text runs and "<...>" tags
    public Vector tokenize(InputStreamReader in)
    {
        Vector tokens = new Vector();
        String line = null;
        String currentToken = "";
        while((line=readLine(in))!=null)
        {
            // Lines are trimmed and blank lines skipped. Text carried over from the previous line
            // gets one space, so text broken across lines is joined by a single space.
            line = line.trim();
            if(line.length()==0)continue;
            if(currentToken.length()>0)
                currentToken += " ";
            // Example: "Hi <b>there</b>" gives "Hi ", then "<b>", then "there" (cut off at the
            // next '<'), then "</b>", and the rest of the line is empty.
            while(true)
            {
                int i;
                if((i=line.indexOf("<"))!=-1)
                {
                    currentToken += line.substring(0,i);
                    if(currentToken.length()>0)
                        tokens.addElement(currentToken);
                    currentToken = "<";
                    line = line.substring(i+1);
                }
                // A '>' ends the pending token even if that token is plain text. A tag split
                // across lines is joined: "<a" followed by "href=x>" becomes "<a href=x>".
                if((i=line.indexOf(">"))!=-1)
                {
                    currentToken += line.substring(0,i+1);
                    if(currentToken.length()>0)
                        tokens.addElement(currentToken);
                    currentToken = "";
                    line = line.substring(i+1);
                }
                if(line.indexOf("<")==-1 && line.indexOf(">")==-1)
                    break;
            }
            currentToken += line;
        }
        // Trailing text or an unclosed tag left at end of input becomes the last token.
        if(currentToken.length()>0)
            tokens.addElement(currentToken);
        return tokens;
    }

    /**
     * Reports the class load again and resets the three connection defaults; sessionId is left
     * unchanged.
     */
    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("ft");
        baseUrl = "http://gateway.example/";
        host = "gateway.example";
        port = "25";
    }

    /**
     * Sets all four static strings to null; staticClinitSuperClone restores baseUrl, host and port
     * but not sessionId.
     */
    public static void staticSuperCleaningRoutine()
    {
        baseUrl = null;
        host = null;
        port = null;
        sessionId = null;
    }
}
