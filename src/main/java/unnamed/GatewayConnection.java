/*
 * Connects the client to a chat gateway, either over one stream connection or over separate HTTP
 * POSTs, and also fetches HTML pages and images over HTTP. The constructor starts the thread at
 * once. When b.connectionMode equals b.tcpMode, run keeps reading packets from the stream that
 * connect opens and hands each one to the ImageCallback. exchange sends one packet. In HTTP mode
 * the reply comes back synchronously as parsed packets. In stream mode it returns null, and
 * replies reach the callback through run. exchange, connect, disconnect, fetchHtmlLines and
 * downloadResource synchronize on the instance, and connect notifies the waiting run loop.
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

import com.quavovia.Roshan.b;

import multime.MultiME;

public class GatewayConnection extends Thread {
  private StreamConnection connection;
  
  /**
   * Set by connect and cleared by disconnect. While it is null, run only waits.
   */
  private InputStream inputStream;
  private OutputStream outputStream;
  private ImageCallback callback;
  /**
   * Every gateway POST in exchange goes to this base; most requests add sessionId to it.
   */
  private static String gatewayUrl;
  
  public static String gatewayHost;
  public static String gatewayPort;
  
  /**
   * Static, so it is shared by all instances. It is appended to gatewayUrl and sent as a header in
   * page fetches.
   */
  public static String sessionId = null;

  static {
    MultiME.classLoaded("ce");
    // staticClinitSuperClone puts back these same values after staticSuperCleaningRoutine has
    // cleared them.
    gatewayUrl = "http://chat-relay.example/";
    gatewayHost = "chat-relay.example";
    gatewayPort = "25";
  }
  
  public GatewayConnection(ImageCallback callback) {
    this.inputStream = null;
    this.outputStream = null;
    
    this.callback = callback;
    
    // Starting here means run checks b.connectionMode only once, at construction time. If it is
    // not b.tcpMode then, the thread ends at once.
    start();
  }
  
  /**
   * Reports true only in stream mode with an open connection, so HTTP mode always reports false.
   */
  public synchronized boolean isConnected() {
    if (b.connectionMode == b.tcpMode && this.connection != null) {
      return true;
    }
    
    return false;
  }
  
  /**
   * Returns a reply array or null. Id 998 gives one empty code-1 packet. HTTP mode gives the
   * parsed reply packets, or null when there is no body. Stream mode gives null on success. Any
   * failure gives one code-0 packet whose field 2 holds the error text.
   */
  public synchronized ImageRequest[] exchange(ImageRequest request) {
    // Id 998 asks for an HTML page: field 1 is the URL, field 2 the POST body
    if (request != null && 
      request.getId() == 998) {
      String url = request.getString((short)1);
      String postData = request.getString((short)2);
      Vector vector = fetchHtmlLines(url, postData);
      // The page tokens travel through the static FormContext.rawLines, not through the reply. The
      // code-1 packet returned here has no fields.
      FormContext.rawLines = vector;
      ImageRequest reply = new ImageRequest((short)1);
      return new ImageRequest[] { reply };
    } 

    // HTTP mode, or message 903 with field 2 set to 3, goes through the HTTP gateway
    if (b.connectionMode == b.httpMode || (request.getId() == 903 && request.getByte((short)2).byteValue() == 3)) {
      ByteArrayOutputStream responseBuffer = null;
      HttpConnection httpConnection = null;
      InputStream responseStream = null;
      OutputStream requestStream = null;
      try {
        byte[] body;
        // Ids 200, 100, 2 and 904 go to the bare gateway URL. Every other id goes to gatewayUrl +
        // sessionId.
        if (request != null && (request
          .getId() == 200 || request
          .getId() == 100 || request.getId() == 2 || request
          .getId() == 904)) {
          
          httpConnection = (HttpConnection)Connector.open(gatewayUrl, Connector.READ_WRITE);
        } else {
          if (request != null && request.code == 200) {
            sessionId = null;
          }
          
          httpConnection = (HttpConnection)Connector.open(gatewayUrl + sessionId, Connector.READ_WRITE);
        } 
        
        // With no request, an empty GET is sent. Otherwise the serialized packet is the POST body,
        // and Content-Length is set to its exact byte count.
        if (request == null) {
          
          httpConnection.setRequestMethod("GET");
          requestStream = httpConnection.openOutputStream();
          requestStream.flush();
        } else {
          httpConnection.setRequestProperty("Content-Type", "image/gif");
          httpConnection.setRequestMethod("POST");
          body = request.toBytes();
          
          httpConnection.setRequestProperty("Content-Length", 
              Integer.toString(body.length));
          requestStream = httpConnection.openOutputStream();
          requestStream.write(body);
        } 

        // Any status other than 200 becomes an exception, so the catch below builds the error
        // packet with the status in its text.
        if (httpConnection.getResponseCode() != HttpConnection.HTTP_OK) {
          throw new Exception("Response Code: " + httpConnection.getResponseCode());
        }
        
        String contentLength = httpConnection.getHeaderField("Content-Length");
        // A missing Content-Length, or one of exactly "0", yields null rather than an empty array.
        if (contentLength == null || contentLength.equals("0")) {
          return null;
        }
        
        responseStream = httpConnection.openInputStream();
        responseBuffer = new ByteArrayOutputStream();
        
        int i;
        // Bytes are read one at a time until -1. The body may hold several packets back to back,
        // and fromBytes splits them.
        while ((i = responseStream.read()) != -1) {
          
          responseBuffer.write(i);
        } 
        
        return ImageRequest.fromBytes(responseBuffer.toByteArray());
      
      }
      catch (ConnectionNotFoundException connectionNotFoundException) {
        ImageRequest errorReply = new ImageRequest((short)0);
        errorReply.addField(new TaggedValue((short)2, "Connection Error. Please go to HELP on http://mobile-help.example for info on how to setup your mobile phone."));
        return new ImageRequest[] { errorReply };
      }
      catch (Exception exception) {
        ImageRequest errorReply = new ImageRequest((short)0);
        errorReply.addField(new TaggedValue((short)2, "Connection Error. Please go to HELP on http://mobile-help.example for info on how to setup your mobile phone. :" + exception.getMessage()));
        return new ImageRequest[] { errorReply };
      } finally {
        
        // Each close has its own try, so one failing close does not skip the rest. This block also
        // runs after the return statements above.
        try {
          if (httpConnection != null) {
            httpConnection.close();
          }
        } catch (Exception exception) {}
        try {
          if (responseStream != null) {
            responseStream.close();
          }
        } catch (Exception exception) {}
        try {
          if (responseBuffer != null) {
            responseBuffer.close();
          }
        } catch (Exception exception) {}
        try {
          if (requestStream != null) {
            requestStream.close();
          }
        } catch (Exception exception) {}
      } 
    } 

    if (b.connectionMode == b.tcpMode) {
      try {
        // Stream mode only writes. The server's answer arrives later through run and the callback.
        request.writeTo(this.outputStream);
        return null;
      } catch (Exception exception) {
        ImageRequest errorReply = new ImageRequest((short)0);
        errorReply.addField(new TaggedValue((short)2, "Connection Error. Please go to HELP on http://mobile-help.example for info on how to setup your mobile phone."));
        return new ImageRequest[] { errorReply };
      } 
    }
    
    return null;
  }
  
  /**
   * The third argument asks Connector for no timeout exceptions. Both streams are opened before
   * notify, so run finds inputStream set when it wakes. An exception from the open propagates to
   * the caller.
   */
  public synchronized void connect(String url) throws ConnectionNotFoundException, Exception {
    this.connection = (StreamConnection)Connector.open(url, Connector.READ_WRITE, false);

    this.outputStream = this.connection.openOutputStream();
    this.inputStream = this.connection.openInputStream();
    
    // Wakes run from its wait(1000L), so reading starts without waiting out the rest of the
    // second.
    notify();
  }
  
  /**
   * Closes the input stream, then the output stream, then the connection, ignoring errors, and
   * nulls all three. isConnected then reports false and run goes back to waiting. If the reader's
   * pending read fails, run delivers the code-301 packet.
   */
  public synchronized void disconnect() {
    try {
      if (this.inputStream != null) {
        this.inputStream.close();
      }
    } catch (Exception exception) {}
    
    try {
      if (this.outputStream != null) {
        this.outputStream.close();
      }
    } catch (Exception exception) {}
    
    try {
      if (this.connection != null) {
        this.connection.close();
      }
    } catch (Exception exception) {}
    
    this.inputStream = null;
    this.outputStream = null;
    this.connection = null;
  }
  
  public void run() {
    if (b.connectionMode == b.tcpMode) {
      while (true) {
        if (this.inputStream != null) {
          
          ImageRequest message = new ImageRequest();
          try {
            // Blocks until one whole packet is read. A read failure is turned into a code-301
            // packet whose field 1 tells the user the connection was lost.
            message.readFrom(this.inputStream);
          } catch (Exception exception) {
            
            message = new ImageRequest((short)301);
            message.addField(new TaggedValue((short)1, "Connection to server is lost. Please reconnect."));
          } 
          try {
            // An exception thrown by the callback is passed to handleError as text, so the read
            // loop keeps going.
            this.callback.handleResponses(new ImageRequest[] { message });
          } catch (Exception exception) {
            this.callback.handleError(exception.toString());
          }
          continue;
        } 
        // With no stream yet, the thread waits up to one second or until connect notifies, then
        // checks again.
        synchronized (this) {
          
          try {
            wait(1000L);
          } catch (Exception exception) {}
        } 
      } 
    }
  }

  /**
   * Performs a GET, or a form-encoded POST when postData is not null. The request carries the
   * session id, screen size, app version and device model as headers. The whole body is buffered
   * and split by tokenize. On any failure it prints the stack trace and tokenizes a fixed error
   * page, so the caller always gets a token list.
   */
  private synchronized Vector fetchHtmlLines(String url, String postData) {
    ByteArrayOutputStream responseBuffer = null;
    ByteArrayInputStream pageStream = null;
    HttpConnection httpConnection = null;
    
    OutputStream requestStream = null;
    
    InputStream responseStream = null; try {
      httpConnection = (HttpConnection)Connector.open(url, Connector.READ_WRITE);
      
      // The app version goes out twice, under two header names.
      httpConnection.setRequestProperty("mig33", 
          b.appVersion);
      httpConnection.setRequestProperty("sid", sessionId);
      
      httpConnection.setRequestProperty("sw", MainCanvas.screenWidth + "");
      
      httpConnection.setRequestProperty("sh", MainCanvas.screenHeight + "");
      httpConnection.setRequestProperty("ver", b.appVersion + "");
      if (MainCanvas.deviceModel != null) {
        httpConnection.setRequestProperty("User-Agent", MainCanvas.deviceModel);
      }
      if (postData == null) {
        
        httpConnection.setRequestMethod("GET");
        requestStream = httpConnection.openOutputStream();
        requestStream.flush();
      } else {
        httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        httpConnection.setRequestMethod("POST");
        byte[] body = postData.getBytes();

        httpConnection.setRequestProperty("Content-Length", Integer.toString(body.length));
        requestStream = httpConnection.openOutputStream();
        requestStream.write(body);
      } 
      
      if (httpConnection.getResponseCode() != HttpConnection.HTTP_OK)
      {
        // A status other than 200 falls through to the error page below.
        throw new Exception();
      }
      
      responseStream = httpConnection.openInputStream();
      responseBuffer = new ByteArrayOutputStream();
      
      int i;
      while ((i = responseStream.read()) != -1) {
        
        responseBuffer.write(i);
      } 
      
      pageStream = new ByteArrayInputStream(responseBuffer.toByteArray(), 0, responseBuffer
          .size());
      
      // InputStreamReader without a charset decodes with the platform's default encoding.
      return tokenize(new InputStreamReader(pageStream));
    } catch (Exception exception) {
      exception.printStackTrace();
    } finally {
      
      try {
        if (httpConnection != null) {
          httpConnection.close();
        }
      } catch (Exception exception) {}
      try {
        if (responseStream != null) {
          responseStream.close();
        }
      } catch (Exception exception) {}
      try {
        if (responseBuffer != null) {
          responseBuffer.close();
        }
      } catch (Exception exception) {}
      try {
        if (pageStream != null) {
          pageStream.close();
        }
      } catch (Exception exception) {}
      try {
        if (requestStream != null) {
          requestStream.close();
        }
      } catch (Exception exception) {}
    } 
    
    // The fallback page goes through the same tokenize path, so callers handle it like any other
    // page.
    String errorPage = "<html><head><title>Error</title></head><body><p>There was an error loading the page.</p></body></html>";
    byte[] errorBytes = errorPage.getBytes();
    
    responseBuffer = new ByteArrayOutputStream();
    try {
      responseBuffer.write(errorBytes);
    } catch (Exception exception) {}
    pageStream = new ByteArrayInputStream(responseBuffer.toByteArray(), 0, responseBuffer
        .size());
    return tokenize(new InputStreamReader(pageStream));
  }
  
  /**
   * Downloads the URL in field 1. The reply is a code-1 packet with the type in field 1 and the
   * raw bytes in field 2. On any failure the same packet is returned with no fields.
   */
  public synchronized ImageRequest[] downloadResource(ImageRequest request) {
    ImageRequest reply = new ImageRequest((short)1);
    
    ByteArrayOutputStream responseBuffer = null;
    ByteArrayInputStream unusedInput = null;
    HttpConnection httpConnection = null;
    
    OutputStream unusedOutput = null;
    
    InputStream responseStream = null; try {
      int i;
      String url = request.getString((short)1);
      httpConnection = (HttpConnection)Connector.open(url);
      // Lowercased only for the suffix test below, after the connection was opened with the
      // original case. For example, "PIC.JPEG" becomes "pic.jpeg" and gets type 3.
      url = url.toLowerCase();
      
      if (httpConnection.getResponseCode() != HttpConnection.HTTP_OK) {
        // Nulled after closing so the finally block does not close it a second time.
        httpConnection.close();
        httpConnection = null;
        throw new Exception();
      } 

      responseStream = httpConnection.openInputStream();
      responseBuffer = new ByteArrayOutputStream();
      
      while ((i = responseStream.read()) != -1) {
        
        responseBuffer.write(i);
      } 
      
      // 1 = GIF, 2 = JPEG, 3 = anything else
      int imageType = -1;
      if (url.endsWith(".gif")) {
        imageType = 1;
      } else if (url.endsWith(".jpg")) {
        imageType = 2;
      } else {
        
        imageType = 3;
      } 
      reply.addField(new TaggedValue((short)1, imageType));
      reply.addField(new TaggedValue((short)2, responseBuffer.toByteArray()));
      
      return new ImageRequest[] { reply };
    } catch (Exception exception) {
      return new ImageRequest[] { reply };
    } finally {
      try {
        if (httpConnection != null) {
          httpConnection.close();
        }
      } catch (Exception exception) {}
      try {
        if (responseStream != null) {
          responseStream.close();
        }
      } catch (Exception exception) {}
      try {
        if (responseBuffer != null) {
          responseBuffer.close();
        }
      } catch (Exception exception) {}
      try {
        if (unusedInput != null) {
          unusedInput.close();
        }
      } catch (Exception exception) {}
      try {
        if (unusedOutput != null) {
          unusedOutput.close();
        }
      } catch (Exception exception) {}
    } 
  }
  
  // Returns null at end of stream, otherwise the line without CR/LF
  public String readLine(InputStreamReader reader) {
    // A '\r' is dropped anywhere in the line, not only before '\n'. For "ab\r\n" the result is
    // "ab". For a bare "\n" the result is "", because i holds '\n', not -1.
    StringBuffer stringBuffer = new StringBuffer();
    
    int i = -1;
    
    try {
      while ((i = reader.read()) != -1) {
        
        char c = (char)i;
        
        if (c == '\n') {
          break;
        }
        if (c != '\r') {
          stringBuffer.append(c);
        }
      } 
    } catch (Exception exception) {}
    
    if (stringBuffer.length() == 0) {
      if (i == -1) {
        return null;
      }
      return "";
    } 
    
    return stringBuffer.toString();
  }
  
  // Splits HTML into tag tokens ("<...>") and the text between them
  public Vector tokenize(InputStreamReader reader) {
    Vector vector = new Vector();
    
    // Holds text or an unclosed tag carried over from earlier lines. A new line is joined to it
    // with one space, so the lines "Hello" and "world" give one token "Hello world".
    String pending = "";
    
    String line;
    
    while ((line = readLine(reader)) != null) {
      
      // Lines are trimmed and blank lines skipped, so leading indentation never reaches a token.
      line = line.trim();
      
      if (line.length() == 0) {
        continue;
      }
      
      if (pending.length() > 0) {
        pending = pending + " ";
      }

      // For the line "<b>Hi</b>": the empty text before "<" is skipped, then "<b>", "Hi" and
      // "</b>" are added. pending ends as "".
      while (true) {
        int i = line.indexOf("<");
        if (i != -1) {

          String token = pending + line.substring(0, i);
          if (token.length() > 0) {
            vector.addElement(token);
          }
          pending = "<";
          line = line.substring(i + 1);
        } 
        
        i = line.indexOf(">");

        if (i != -1) {

          String token = pending + line.substring(0, i + 1);
          if (token.length() > 0) {
            vector.addElement(token);
          }
          pending = "";
          line = line.substring(i + 1);
        } 
        if (line.indexOf("<") == -1 && line.indexOf(">") == -1) {
          break;
        }
      } 
      pending = pending + line;
    } 
    
    // Text or an open tag left when input ends is still added as a final token.
    if (pending.length() > 0) {
      vector.addElement(pending);
    }
    
    return vector;
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("ce");
    gatewayUrl = "http://chat-relay.example/";
    gatewayHost = "chat-relay.example";
    gatewayPort = "25";
  }

  public static void staticSuperCleaningRoutine() {
    // Clears all statics, sessionId included. staticClinitSuperClone restores the three gateway
    // values but leaves sessionId null.
    gatewayUrl = null;
    gatewayHost = null;
    gatewayPort = null;
    sessionId = null;
  }
}
