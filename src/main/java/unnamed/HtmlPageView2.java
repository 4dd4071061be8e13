/*
 * Lays out and draws a simple HTML page on a MIDP canvas, and lets the user move between its links
 * and form controls. The caller fills the static htmlLines vector with one trimmed tag or text run
 * per entry. layoutPage consumes that vector, producing positioned LayoutItem entries in elements
 * and LinkRef ranges in links. It then starts image loading through the PageListener, whose
 * results come back one at a time through onImageLoaded. paintPage draws the window of elements
 * between scrollY and viewBottom, below a title row, and highlights the items of the link at
 * focusIndex. The page and scroll methods move that window and the focus, while getActionValues,
 * setInputText and clearSelect act on the focused item.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * Also runs a blink animation on its own thread through run(). Most page state is static, so it is
 * shared by every instance, and each new instance discards the previous page's lines, links and
 * items.
 */
public class HtmlPageView2 implements Runnable
{
  public final int STATE_IDLE = 0;
  public final int STATE_ACTIVE = 1;
  public final int STATE_DONE = 2;
  /**
   * Laid-out items in the order layout added them; LinkRef ranges and image requests refer to
   * items by their index here, so items must not be removed or reordered once layout has run.
   * paintPage stops at the first item below viewBottom, so it relies on items being added top to
   * bottom.
   */
  public static Vector elements;
  /**
   * One ImMessage per image to fetch, in page order: packet 1 holds the source string, and packet
   * 2 holds the index in elements the image belongs to, or -1 for the body background.
   * MainCanvas3.imagesLoaded serves as a 1-based cursor into this vector.
   */
  private Vector imageRequests = null;
  /**
   * Request built from the most recent <form> tag; later inputs add their element index or hidden
   * parameters to it. Null when no form has been opened, in which case controls are still laid out
   * but not registered anywhere.
   */
  public static HttpRequest3 form;
  /**
   * Form of each button laid out inside a form, keyed by the button's element index; a focused
   * button returns the buildRequest result of its own form.
   */
  private Hashtable buttonForms = new Hashtable();
  public static int screenWidth;
  public static int screenHeight;
  /**
   * Widest image seen during layout, including twice its hspace; when it exceeds textWidth the
   * page can scroll sideways and the initial view is one line shorter.
   */
  private static int maxContentWidth;
  /**
   * Font height plus 2; the title row at the top and the status row at the bottom of the screen
   * are each this tall.
   */
  public int lineHeight;
  /**
   * Width available to content: screenWidth minus 13 pixels, for example 163 on a 176-pixel
   * screen.
   */
  public static int textWidth;
  /**
   * Distance moved by pageUp and pageDown: the screen height minus the title and status rows.
   */
  public static int pageHeight;
  public static int linesPerPage;
  public static String title;
  public static String statusText;
  /**
   * Content y shown at the top of the content area; scrolling moves scrollY and viewBottom
   * together, and the page methods clamp both at the ends of the content.
   */
  public int scrollY = 0;
  public int viewBottom = 0;
  public int scrollX = 0;
  public static Vector htmlLines;
  public static Vector links;
  /**
   * Bottom of the last finished row, updated at each row break; pageDown and scrollDown never move
   * viewBottom past it.
   */
  private int contentHeight = 0;
  /**
   * Background fill as 0xRRGGBB; 16777215 is 0xFFFFFF, white, and layoutPage resets to it before
   * reading any bgcolor.
   */
  private int backgroundColor = 16777215;
  /**
   * Set from the body background request once that image arrives; paintPage draws it centered, or
   * scaled to the screen when stretched is set.
   */
  private Image backgroundImage;
  private boolean stretched = false;
  public static Font font;
  /**
   * Offsets from scrollY that decide when scrollUp and scrollDown scroll instead of only moving
   * focus; the constructor sets them to two fifths and three fifths of the content area height.
   */
  private static int upperScrollThreshold;
  private static int lowerScrollThreshold;
  /**
   * Index into links of the focused link or control, or -1 when nothing has focus.
   */
  public static int focusIndex;
  /**
   * Height given to each form control row and to each text area line.
   */
  public static int rowSpacing;
  public static SelectionList host;
  private MainCanvas3 display;
  private PageListener pageListener;
  /**
   * run() keeps looping only while this still refers to its own thread, so setting it to null or
   * replacing it ends the earlier loop; volatile so that thread sees the change.
   */
  private volatile Thread blinkThread = null;
  /**
   * Frame number passed to MainCanvas3.getEmoticonPixels while blinking; run() cycles it from 46
   * to 49.
   */
  private int blinkFrame = 46;
  private boolean blinking = false;

  /**
   * Read by layoutPage when resolving href and form action values through HtmlUtils.resolveUrl, so
   * it should be set before layout.
   */
  public static String baseUrl;

  /**
   * Runs when the class loads and copies the screen size and the default font from MainCanvas3, so
   * MainCanvas3 must already have set screenWidth, screenHeight and measureGraphics.
   * staticClinitSuperClone repeats these steps after staticSuperCleaningRoutine has cleared them.
   */
  static
  {  MultiME.classLoaded("hc");
     screenWidth = MainCanvas3.screenWidth;
     screenHeight = MainCanvas3.screenHeight;
     title = "";
     font = MainCanvas3.measureGraphics.getFont();
  }

  /**
   * Resets all page state, including the statics shared with other instances, and derives the
   * layout metrics from the font and screen size, dividing before multiplying. Example, with a
   * 16-pixel font on a 176 by 208 screen: lineHeight and rowSpacing are 18, textWidth is 163 and
   * pageHeight is 172. lowerScrollThreshold is 172/5*3 = 102, upperScrollThreshold is 68, and
   * linesPerPage is (208-54)/18 = 8.
   */
  public HtmlPageView2(MainCanvas3 display, PageListener pageListener)
  {  this.display = display;
     this.pageListener = pageListener;
     htmlLines = new Vector();
     links = new Vector();
     this.imageRequests = new Vector();
     lineHeight = (font.getHeight() + 2);
     host = null;
     focusIndex = -1;
     form = null;
     elements = new Vector();
     textWidth = screenWidth - 11 - 2;
     pageHeight = (screenHeight - 2 * lineHeight);
     rowSpacing = (font.getHeight() + 2);
     lowerScrollThreshold = ((screenHeight - 2 * lineHeight) / 5 * 3);
     upperScrollThreshold = ((screenHeight - 2 * lineHeight) / 5 * 2);
     linesPerPage = ((screenHeight - 3 * lineHeight) / rowSpacing);
     title = "";
  }

  // Splits a tag into its attribute tokens.
  public Vector parseAttributes(String tag)
  {  Vector attributes = new Vector(1);
     // Normalises the tag so that it splits on spaces: a space after '=' is dropped, and the angle
     // brackets and the self-closing slash are removed. For example, <input name= "q"/> becomes
     // input name="q".
     tag = HtmlUtils.replaceAll(tag, "= ", "=");
     tag = HtmlUtils.replaceAll(tag, "<", "");
     tag = HtmlUtils.replaceAll(tag, "/>", ">");
     tag = HtmlUtils.replaceAll(tag, ">", "");
     // count is the running total that HtmlUtils.countWords gives over all words so far. A token
     // is stored only when that total is even, so consecutive words are joined with single spaces
     // until it is even again.
     int count = 0;
     String current = "";
     String word;
     // Words are fetched from index 1 upwards until HtmlUtils.getWord returns null.
     for (int wordIndex = 1; (word = HtmlUtils.getWord(tag, wordIndex, ' ', true)) != null; ++wordIndex)
     {
       count += HtmlUtils.countWords(word);
       if (current.length() > 0)
         current = new StringBuffer(String.valueOf(current)).append(" ").append(word).toString();
       else
         current = word;
       if (count % 2 == 0)
       {
         attributes.addElement(current);
         current = "";
       }
     }
     // Callers match each token by a lowercase prefix such as name= and strip it with
     // substring(prefix length + 1, length - 1), which expects one quote at each end of the value;
     // name="q" gives substring(6, 8), that is q.
     return attributes;
  }

  // Reads the leading digits of a size value, ignoring any unit or percent sign after them.
  private int parseSize(String value)
  {  int size = 0;
     for (int c = 0; (c < value.length()) && (value.charAt(c) >= '0') && (value.charAt(c) <= '9'); ++c)
       size = size * 10 + (value.charAt(c) - '0');
     return size;
  }

  // Turns the queued HTML lines into positioned layout items.
  public void layoutPage(Graphics graphics)
    throws Exception
  {
    // Locks the elements vector, then resets the background, the image counters and the focus for
    // the new page and empties the elements vector in place.
    synchronized (elements) {
      this.backgroundColor = 16777215;
      MainCanvas3.imageTotal = 0;
      MainCanvas3.imagesLoaded = 0;
      elements.removeAllElements();
      this.buttonForms.clear();
      focusIndex = -1;

      // Row cursor state: cursorX is where the next item starts and usedWidth is how much of the
      // row is taken, both starting at the 2-pixel left margin. cursorY is the top of the current
      // row and rowHeight its height so far. floatBottom and floatIndent describe a floating image
      // that text is still flowing beside.
      int usedWidth = 2;
      int cursorX = 2;
      int textColor = 0;
      int cursorY = 0;
      int rowHeight = 0;
      boolean centered = false;
      int imageHeight = 0;
      int imageWidth = 0;
      int floatBottom = 0;
      int floatIndent = 0;
      String linkHref = null;
      String tagId = null;
      int tagType = 0;
      boolean inSelect = false;
      boolean inLink = false;
      maxContentWidth = 0;
      // Starts in the plain proportional face at small size (MIDP Font FACE_PROPORTIONAL 64,
      // STYLE_PLAIN 0, SIZE_SMALL 8); the style tags below change mainly the style argument.
      graphics.setFont(Font.getFont(64, 0, 8));

      synchronized (this) {
        // skipLine drops the next content line after <html>. captureText sends plain lines to
        // capturedText until </title> or </textarea>, each line replacing the one before.
        // pendingText holds words placed on the current row but not yet turned into an item.
        boolean skipLine = false;
        boolean captureText = false;
        String pendingText = "";
        String capturedText = null;
        LinkRef currentLink = null;
        // Each layout starts without a form.
        form = null;
        ScrollList2 selectList = null;
        OptionItem2 option = null;
        TextAreaItem textArea = null;

        for (int lineIndex = 0; lineIndex < htmlLines.size(); lineIndex++) {
          String lineData = (String)htmlLines.elementAt(lineIndex);
          // Each entry is cleared as it is read, so htmlLines is used up by the layout and its
          // lines are not kept once the loop has passed them.
          htmlLines.setElementAt(null, lineIndex);
          lineData = lineData.trim();

          // Tags are compared against the whole trimmed entry, so each tag has to arrive as an
          // entry of its own.
          if (lineData.length() == 0)
            continue;

          // The end tags of head, body and html clear skipLine before any other check.
          if (lineData.endsWith("</html>") || lineData.equals("</head>") || lineData.equals("</body>")) {
            skipLine = false;
          }
          else if (lineData.equals("<html>"))
            skipLine = true;
          else if (lineData.equals("<title>"))
            captureText = true;
          else if (lineData.equals("</title>")) {
            captureText = false;
            // The last text line seen between <title> and </title> becomes the title that
            // paintPage draws.
            title = capturedText;
            capturedText = null;
          } else if (lineData.equals("</textarea>")) {
            captureText = false;
            // Closes the text area opened by the <textarea branch. Its last captured line becomes
            // the value, alt falls back to the name as the input box prompt, and the item is rows
            // times rowSpacing tall, for example 3 rows at 18 pixels give 54.
            textArea.value = capturedText;
            capturedText = null;
            if (textArea.alt == null)
              textArea.alt = textArea.name;
            elements.addElement(createTextAreaItem(2, cursorY, textArea.width, textArea.rows * rowSpacing, textArea));
            cursorY += textArea.rows * rowSpacing;
            this.contentHeight = cursorY;
            textArea = null;
          } else if ((lineData.equals("<b>")) || (lineData.equals("<strong>")) || (lineData.equals("<em>"))) {
            // <b>, <strong> and <em> use STYLE_BOLD 1; <big> is bold at SIZE_LARGE 16, and <u>
            // uses STYLE_UNDERLINED 4.
            graphics.setFont(Font.getFont(64, 1, 8));
          } else if ((lineData.equals("<big>")))
            graphics.setFont(Font.getFont(64, 1, 16));
          else if (lineData.equals("<u>")) {
            graphics.setFont(Font.getFont(64, 4, 8));
          } else if ((lineData.equals("</u>")) || (lineData.equals("</i>")) ||
            (lineData.equals("</b>")) || (lineData.equals("</big>")) ||
            (lineData.equals("</small>")) || (lineData.equals("<small>")) ||
            (lineData.equals("</strong>")) || (lineData.equals("</em>")))
          {
            // Any of these end tags, and <small> itself, return to black plain small text, so
            // styles do not nest: closing an inner tag also ends an outer one.
            graphics.setColor(0, 0, 0);
            graphics.setFont(Font.getFont(64, 0, 8));
          } else if (lineData.equals("<i>")) {
            graphics.setFont(Font.getFont(64, 2, 8));
          } else if ((lineData.equals("<center>"))) {
            centered = true;
          } else if (lineData.equals("</center>")) {
            // Shift the text items of the current row to the middle.
            for (int index = elements.size() - 1; (centered) && (index >= 0) && ((((LayoutItem)elements.elementAt(index)).type == 1) || (((LayoutItem)elements.elementAt(index)).type == 7)) && (((LayoutItem)elements.elementAt(index)).y == cursorY); --index) {
              ((LayoutItem)elements.elementAt(index)).align = 1;
              ((LayoutItem)elements.elementAt(index)).x += (textWidth - usedWidth) / 2;
            }
            // The shift just applied is half the unused width: with textWidth 163 and usedWidth
            // 63, every text item on the row moves right by (163 - 63) / 2 = 50. The walk back
            // stops at the first item that is not text or not on cursorY.
            centered = false;
          } else if (lineData.equals("</form>")) {
            // nothing to lay out
          } else if (lineData.equals("</p>")) {
            cursorX = 2;
            usedWidth = 2;
            // The next row starts below whichever is lower, the current row or a floating image
            // still beside the text. With cursorY 40 and rowHeight 14, a floatBottom of 80 gives
            // 80, and a floatBottom of 50 gives 54.
            cursorY = ((floatBottom > 0) && (floatBottom > cursorY + rowHeight)) ? floatBottom : cursorY + rowHeight;
            this.contentHeight = cursorY;
            rowHeight = graphics.getFont().getHeight();
            imageHeight = 0;
            floatBottom = 0;
          } else if (lineData.equals("</a>")) {
            // Ends a link: restores the plain style at the current size and the paragraph colour,
            // then closes the link's range at the last item added. Only now is the link added to
            // links, so text inside an <a> cannot take focus until its end tag is reached.
            graphics.setFont(Font.getFont(64, 0, graphics.getFont()
              .getSize()));
            graphics.setColor(textColor);
            currentLink.endIndex = (elements.size() - 1);
            links.addElement(currentLink);
            currentLink = null;
            linkHref = null;
            inLink = false;
          }
          else if (lineData.equals("</tag>")) {
            // </tag> closes a <tag> link the same way as </a>, and also clears its id and type.
            graphics.setFont(Font.getFont(64, 0, graphics.getFont()
              .getSize()));
            graphics.setColor(textColor);
            currentLink.endIndex = (elements.size() - 1);
            links.addElement(currentLink);
            currentLink = null;
            tagId = null;
            tagType = 0;
            inLink = false;
          }
          else if (skipLine)
          {
            // The next line after <html> that none of the checks above handle is dropped here,
            // whether it is a tag or text.
            skipLine = false;
          }
          else if (captureText)
          {
            // Only the last captured line is kept; earlier title or text area lines are
            // overwritten.
            capturedText = lineData;
          }
          else if (lineData.equals("<br>")) {
            // A break inside the span of a floating image starts the new row at floatIndent,
            // beside the image, instead of at the 2-pixel margin.
            if (cursorY + rowHeight < floatBottom) {
              cursorX = floatIndent;
              usedWidth = floatIndent;
            } else {
              cursorX = 2;
              usedWidth = 2;
            }
            cursorY += rowHeight;
            rowHeight = graphics.getFont().getHeight();
            this.contentHeight = cursorY;
          }
          else if (lineData.startsWith("</")) {
            // Other end tags are ignored; </option> appends the pending option to the open list.
            if (lineData.equals("</option>")) {
              selectList.items.addElement(option);
              option = null;
            }
            else if (lineData.equals("</select>"))
            {
              // inSelect ends, so later text is laid out again; prepareItems runs once all options
              // are in the list.
              inSelect = false;
              selectList.prepareItems();
              // The finished list gets a LinkRef covering only its own item, is registered with
              // the form by that index, and takes a row of rowSpacing height.
              currentLink = new LinkRef(elements.size(), elements.size());
              links.addElement(currentLink);
              if (form != null) {
                form.addItemIndex(elements.size());
              }
              elements.addElement(createSelectItem(selectList, cursorX, cursorY, selectList.width, rowSpacing));
              selectList = null;
              usedWidth = 2;
              cursorX = 2;
              cursorY += rowSpacing;
              this.contentHeight = cursorY;
              rowHeight = graphics.getFont().getHeight();
              imageHeight = 0;
              floatBottom = 0;
            }
          }
          else if (lineData.startsWith("<")) {
            // Attribute tokens are parsed once for every start tag, and each branch below picks
            // its attributes by lowercase prefix.
            Vector attributes = parseAttributes(lineData);

            if (lineData.startsWith("<textarea")) {
              textArea = new TextAreaItem();
              captureText = true;
              // rows sets the height in lines. cols has an effect only for 5, 7 or 10, which map
              // to half, three quarters and almost all of textWidth.
              for (int m = 0; m < attributes.size(); ++m)
              {
                String attr = (String)attributes.elementAt(m);
                if (attr.toLowerCase().startsWith("name="))
                  textArea.name = attr.substring(6, attr.length() - 1);
                else if (attr.toLowerCase().startsWith("rows=")) {
                  textArea.rows = Integer.parseInt(attr.substring(6, attr.length() - 1));
                } else if (attr.toLowerCase().startsWith("cols=")) {
                  int cols = Integer.parseInt(attr.substring(6, attr.length() - 1));
                  if (cols == 5)
                  {
                    textArea.width = (textWidth / 2);
                  } else if (cols == 7)
                  {
                    textArea.width = (textWidth / 4 * 3);
                  } else if (cols == 10)
                  {
                    textArea.width = (textWidth - 4);
                  }
                } else if (attr.toLowerCase().startsWith("alt=")) {
                  textArea.alt = attr.substring(5, attr.length() - 1);
                }
              }
              // The text area's item is added later by </textarea>, so elements.size() here is the
              // index it is expected to take, and both the form entry and the LinkRef record that
              // index.
              if (form != null) {
                form.addItemIndex(elements.size());
              }
              currentLink = new LinkRef(elements.size(), elements.size());
              links.addElement(currentLink);

            } else if (lineData.startsWith("<body")) {
              skipLine = false;
              // Resets the paragraph colour. A bgcolor value goes through HtmlUtils.parseColor,
              // and a background attribute queues an image request whose target -1 marks it as the
              // page background. The bare word stretched makes paintPage scale that image to the
              // screen.
              textColor = 0;
              for (int m = 0; m < attributes.size(); ++m)
              {
                String attr = (String)attributes.elementAt(m);
                if (attr.toLowerCase().startsWith("bgcolor="))
                {
                  this.backgroundColor = HtmlUtils.parseColor(attr.substring(9, attr.length() - 1));
                }
                else if (attr.toLowerCase().startsWith("background=")) {
                  ImMessage request = new ImMessage((short)999);
                  request.addPacket(new Packet3((short)1, attr.substring(12, attr.length() - 1)));
                  request.addPacket(new Packet3((short)2, -1));
                  this.imageRequests.addElement(request);
                  MainCanvas3.imageTotal += 1;
                }
                else if (attr.toLowerCase().equals("stretched"))
                {
                  this.stretched = true;
                }
              }
            }
            else if (lineData.startsWith("<p"))
            {
                // Each <p> sets the text colour from an inline style="color:..." and falls back to
                // black without one; it does not start a new row, which only </p> does.
                textColor = 0;
                for (int m = 0; m < attributes.size(); ++m)
                {
                  String attr = (String)attributes.elementAt(m);
                  if (attr.toLowerCase().startsWith("style=\"color:"))
                  {
                    textColor = HtmlUtils.parseColor(attr.substring(13, attr.length() - 1));
                  }
                }
                graphics.setColor(textColor);
            }
            else if (lineData.startsWith("<a")) {
              // Link text is drawn blue and underlined at the current size, and href is resolved
              // against baseUrl. The LinkRef starts at the next item index and is added to links
              // only by </a>.
              inLink = true;
              graphics.setColor(0, 0, 255);
              graphics.setFont(Font.getFont(64, 4, graphics.getFont()
                .getSize()));
              for (int m = 0; m < attributes.size(); ++m)
              {
                String attr = (String)attributes.elementAt(m);
                if (attr.toLowerCase().startsWith("href=")) {
                  linkHref = HtmlUtils.resolveUrl(attr.substring(6, attr.length() - 1), baseUrl);
                }
              }
              currentLink = new LinkRef(elements.size(), elements.size());
              currentLink.href = linkHref;
            }
            else if (lineData.startsWith("<tag")) {
              // A <tag> link has no href: its id becomes the LinkRef name, and its numeric type is
              // what getActionValues passes on as the first value.
              inLink = true;
              graphics.setColor(0, 0, 255);
              graphics.setFont(Font.getFont(64, 4, graphics.getFont()
                .getSize()));
              for (int m = 0; m < attributes.size(); ++m)
              {
                String attr = (String)attributes.elementAt(m);
                if (attr.toLowerCase().startsWith("id="))
                  tagId = attr.substring(4, attr.length() - 1);
                else if (attr.toLowerCase().startsWith("type="))
                  tagType = Integer.parseInt(attr.substring(6, attr.length() - 1));
              }
              currentLink = new LinkRef(elements.size(), elements.size());
              currentLink.type = tagType;
              currentLink.name = tagId;
            }
            else if (lineData.startsWith("<img")) {
              // Each image resets rowHeight. A float style is honoured only outside <center>, and
              // a float to the right gives align 2.
              String source = "";
              int align = 0;
              boolean floating = false;
              int vspace = 0;
              int hspace = 0;
              rowHeight = 0;
              imageWidth = 0;
              imageHeight = 0;

              for (int m = 0; m < attributes.size(); ++m)
              {
                String attr = (String)attributes.elementAt(m);
                if (attr.toLowerCase().startsWith("src="))
                  source = attr.substring(5, attr.length() - 1);
                else if ((!centered) && (attr.toLowerCase().startsWith("style=\"float:")))
                {
                  floating = true;
                  if (attr.toLowerCase().indexOf("right") != -1)
                    align = 2;
                }
                else if (attr.toLowerCase().startsWith("hspace=")) {
                  hspace = Integer.parseInt(attr.substring(8, attr.length() - 1));
                }
                else if (attr.toLowerCase().startsWith("vspace=")) {
                  vspace = Integer.parseInt(attr.substring(8, attr.length() - 1));
                }
                else if (attr.toLowerCase().startsWith("width=")) {
                  imageWidth = parseSize(attr.substring(7, attr.length() - 1));
                }
                else if (attr.toLowerCase().startsWith("height=")) {
                  imageHeight = parseSize(attr.substring(8, attr.length() - 1));
                }
              }

              // maxContentWidth grows when the image with both side spaces is wider than the
              // previous maximum: width 200 with hspace 4 gives 208.
              if (imageWidth + 2 * hspace > maxContentWidth)
                maxContentWidth = imageWidth + 2 * hspace;
              // The request's target is elements.size(), the index the image item is about to get,
              // so onImageLoaded can put the picture into that item.
              ImMessage request = new ImMessage((short)999);
              request.addPacket(new Packet3((short)1, source));
              request.addPacket(new Packet3((short)2, elements.size()));
              this.imageRequests.addElement(request);

              // An image wider than the text area sits at the left on rows of its own and makes
              // the page scroll sideways. An image wider than half the text area, or any centered
              // image, also takes rows of its own. A smaller image either floats, letting text run
              // beside it until floatBottom, or takes its own rows.
              if (imageWidth > textWidth)
              {
                elements.addElement(createImageItem(null, hspace, cursorY + vspace, 0, imageWidth, imageHeight));
                cursorY += imageHeight + 2 * vspace;
              } else if ((imageWidth > textWidth / 2) || (centered))
              {
                elements.addElement(createImageItem(null, hspace, cursorY + vspace, (centered) ? 1 : align, imageWidth, imageHeight));
                cursorY += imageHeight + 2 * vspace;
              } else {
                elements.addElement(createImageItem(null, hspace, cursorY + vspace, (centered) ? 1 : align, imageWidth, imageHeight));
                if (floating) {
                  // Text flows beside a floating image until its bottom.
                  floatBottom = cursorY + imageHeight + 2 * vspace;
                  // Example: a 60 by 50 image with hspace 2 and vspace 3 at cursorY 40 gives
                  // floatBottom 96 and floatIndent 64, where the following text starts.
                  floatIndent = imageWidth + 2 * hspace;
                  cursorX = floatIndent;
                  usedWidth = floatIndent;
                } else {
                  cursorY += imageHeight + 2 * vspace;
                }
              }
              this.contentHeight = cursorY;

              // imageTotal counts the requests queued so far; it is overwritten with the final
              // count after the loop.
              MainCanvas3.imageTotal += 1;
            }
            else if (lineData.startsWith("<form"))
            {
              // The method defaults to get and is lowercased, and the action is resolved against
              // baseUrl. A new <form> replaces the previous one, so later controls register only
              // with the new request.
              String method = "get";
              String action = "";

              for (int m = 0; m < attributes.size(); ++m)
              {
                String attr = (String)attributes.elementAt(m);
                if (attr.toLowerCase().startsWith("method="))
                {
                  method = attr.substring(8, attr.length() - 1).toLowerCase();
                }
                else if (attr.toLowerCase().startsWith("action=")) {
                  action = HtmlUtils.resolveUrl(attr.substring(8, attr.length() - 1), baseUrl);
                }
              }
              form = new HttpRequest3(method, action);

            } else if (lineData.startsWith("<input"))
            {
              // An input without a type counts as text, and size defaults to 5.
              String type = "";
              String name = "";
              String encodedValue = "";
              String alt = "";
              int inputSize = 5;
              boolean checked = false;

              for (int m = 0; m < attributes.size(); ++m)
              {
                String attr = (String)attributes.elementAt(m);
                if (attr.toLowerCase().startsWith("type="))
                {
                  type = attr.substring(6, attr.length() - 1);
                }
                else if (attr.toLowerCase().startsWith("name=")) {
                  name = attr.substring(6, attr.length() - 1);
                }
                else if (attr.toLowerCase().startsWith("value=")) {
                  encodedValue = attr.substring(7, attr.length() - 1);
                }
                else if (attr.toLowerCase().equals("checked")) {
                  checked = true;
                }
                else if (attr.toLowerCase().startsWith("alt=")) {
                  alt = attr.substring(5, attr.length() - 1);
                }
                else if (attr.toLowerCase().startsWith("size=")) {
                  inputSize = Integer.parseInt(attr.substring(6, attr.length() - 1));
                }
              }
              if (type.length() == 0) {
                type = "text";
              }
              // A hidden input only adds a parameter to the form and produces no item; outside a
              // form it is dropped.
              if ((type.equals("hidden")) && (form != null)) {
                form.addParam(new HiddenField2(name, encodedValue));
              }
              else if ((type.equals("text")) || (type.equals("password")))
              {
                boolean password = false;
                if (type.equals("password")) {
                  password = true;
                }
                // Field width follows the size attribute: 5 gives half of textWidth, and 7 gives
                // three quarters with the division first, so 163 gives 120. Any other value gives
                // textWidth minus 4.
                int fieldWidth = 0;
                if (inputSize == 5)
                {
                  fieldWidth = textWidth / 2;
                } else if (inputSize == 7)
                {
                  fieldWidth = textWidth / 4 * 3;
                } else {
                  fieldWidth = textWidth - 4;
                }

                // Every focusable control gets a one-item LinkRef at the index it is about to take
                // and is registered with the form by that index.
                currentLink = new LinkRef(elements.size(), elements.size());
                links.addElement(currentLink);
                if (form != null) {
                  form.addItemIndex(elements.size());
                }
                elements.addElement(createTextFieldItem(name, encodedValue, alt, password, cursorX, cursorY, fieldWidth, rowSpacing));

                // The control fills its row, so the cursor returns to the margin on the next row
                // of rowSpacing.
                cursorX = 2;
                usedWidth = 2;
                cursorY += rowSpacing;
                this.contentHeight = cursorY;
                rowHeight = graphics.getFont().getHeight();
              }
              else if ((type.equals("submit")) || (type.equals("reset"))) {
                // Submit and reset both become a button labelled with the value and exactly as
                // wide as that label; getActionValues answers a submit one with the form's request.
                currentLink = new LinkRef(elements.size(), elements.size());
                links.addElement(currentLink);
                if (form != null) {
                  form.addItemIndex(elements.size());
                  if (type.equals("submit"))
                    this.buttonForms.put(new Integer(elements.size()), form);
                }
                elements.addElement(createLinkItem(encodedValue, cursorX, cursorY, graphics
                  .getFont().stringWidth(encodedValue), rowSpacing));

                cursorX = 2;
                usedWidth = 2;
                cursorY += rowSpacing;
                this.contentHeight = cursorY;
                rowHeight = graphics.getFont().getHeight();
              }
              else if (type.equals("checkbox")) {
                currentLink = new LinkRef(elements.size(), elements.size());
                links.addElement(currentLink);
                if (form != null) {
                  form.addItemIndex(elements.size());
                }
                // The box is 12 pixels wide at cursorX plus 2. Text after it starts at x 18, and
                // the row is at least 12 pixels high so the box fits even with a smaller font.
                elements.addElement(createCheckBoxItem(name, checked, cursorX + 2, cursorY, 12, rowSpacing));

                floatIndent = 18;
                cursorX = floatIndent;
                usedWidth = floatIndent;
                rowHeight = ((graphics.getFont().getHeight() > 12) ? graphics.getFont()
                  .getHeight() : 12);
              }
            }
            else if (lineData.startsWith("<select")) {
              // While inSelect is set, plain lines become option labels instead of page text.
              inSelect = true;

              int selectSize = 5;
              String selectName = "";
              for (int m = 0; m < attributes.size(); ++m) {
                String attr = (String)attributes.elementAt(m);
                if (attr.toLowerCase().startsWith("name="))
                  selectName = attr.substring(6, attr.length() - 1);
                else if (attr.toLowerCase().startsWith("size=")) {
                  selectSize = Integer.parseInt(attr.substring(6, attr.length() - 1));
                }
              }
              // The list width uses the same size mapping as text fields; the list starts empty
              // and each </option> fills it.
              int selectWidth = 0;
              if (selectSize == 5) {
                selectWidth = textWidth / 2;
              }
              else if (selectSize == 7) {
                selectWidth = textWidth / 4 * 3;
              }
              else {
                selectWidth = textWidth - 4;
              }
              selectList = new ScrollList2(selectName, cursorX, cursorY, 0, selectWidth, (Image)null);

              selectList.items = new Vector();
            }
            else if (lineData.startsWith("<option")) {
              String value = "";
              for (int m = 0; m < attributes.size(); ++m) {
                String attr = (String)attributes.elementAt(m);
                if (attr.toLowerCase().startsWith("value=")) {
                  value = attr.substring(7, attr.length() - 1);
                }
                else if (attr.toLowerCase().equals("selected")) {
                  // selected becomes the count of options already added, which is the index this
                  // option takes when its </option> appends it.
                  selectList.selected = selectList.items.size();
                }
              }
              option = new OptionItem2((String)null, value);
            }

          }
          else if (!inSelect)
          {
            // Entities are processed only when the line contains '&', which is character 38.
            if (lineData.indexOf(38) >= 0)
            {
              // Numeric character references are shown as '*'.
              int entityStart = 0;
              // Each &# sequence up to the next ';' becomes one '*', so a&#65;b becomes a*b; when
              // no ';' follows, the loop stops and leaves the rest of the line as it is.
              while ((entityStart = lineData.indexOf("&#")) != -1) {
                int entityEnd = entityStart;
                int length = lineData.length();

                for (int c = entityStart; c < length; ++c) {
                  if (lineData.charAt(c) == ';') {
                    entityEnd = c;
                    break;
                  }
                }

                if (entityEnd == entityStart) {
                  break;
                }

                lineData = new StringBuffer(String.valueOf(lineData.substring(0, entityStart))).append("*").append(lineData.substring(entityEnd + 1)).toString();
              }

              // Then a few named entities are mapped to plain characters or text.
              lineData = HtmlUtils.replaceAll(lineData, "&copy;", "(c)");
              lineData = HtmlUtils.replaceAll(lineData, "&amp;", "&");
              lineData = HtmlUtils.replaceAll(lineData, "&lt;", "<");
              lineData = HtmlUtils.replaceAll(lineData, "&gt;", ">");
              lineData = HtmlUtils.replaceAll(lineData, "&nbsp;", " ");
            }

            // Splits the line at single spaces into words; the part after the last space is added
            // once indexOf finds no more spaces. Two spaces in a row give an empty word.
            Vector words = new Vector();

            int spaceIndex = 0;
            int tokenStart = 0;
            while (true) {
              if ((spaceIndex = lineData.indexOf(" ", tokenStart)) > 0) {
                words.addElement(lineData.substring(tokenStart, spaceIndex));
              } else if (spaceIndex == 0) {
                words.addElement(" ");
              } else {
                if ((spaceIndex == -1) && (tokenStart >= 0)) {
                  words.addElement(lineData.substring(tokenStart, lineData.length()));
                }
                break;
              }
              tokenStart = spaceIndex + 1;
            }

            // The row is at least as tall as the current font, but keeps a taller height set
            // earlier, such as a checkbox's 12.
            rowHeight = (rowHeight > graphics.getFont().getHeight()) ? rowHeight : graphics.getFont().getHeight();

            // Greedy wrapping. A word joins pendingText if it fits in the rest of the row, with a
            // space when pendingText is not empty. A word wider than a whole line is cut into
            // pieces. Otherwise pendingText becomes an item and the word starts the next row: with
            // textWidth 163 and usedWidth 150, a 20-pixel word does not fit in the 13 left, so it
            // moves down and usedWidth becomes 22.
            for (int m = 0; m < words.size(); ++m) {
              int wordWidth = graphics.getFont().stringWidth(
                words.elementAt(m).toString());

              if ((pendingText.length() > 0) &&
                (graphics.getFont().stringWidth(" ") + wordWidth <= textWidth - usedWidth))
              {
                pendingText = pendingText.concat(new StringBuffer(" ").append(words.elementAt(m)).toString());
                usedWidth += graphics.getFont().stringWidth(" ") + wordWidth;
              }
              else if ((pendingText.length() == 0) &&
                (graphics.getFont().stringWidth(words.elementAt(m).toString()) <= textWidth - usedWidth))
              {
                pendingText = words.elementAt(m).toString();
                usedWidth += wordWidth;
              }
              else if (graphics.getFont()
                .stringWidth(words.elementAt(m).toString()) > textWidth - floatIndent)
              {
                // The word is wider than a line, so it is broken across lines.
                String rest = words.elementAt(m).toString();

                do {
                  int count = 0;

                  // Finds count, the longest prefix of rest that fits in textWidth minus
                  // floatIndent, placed after pendingText and a space when pendingText is not
                  // empty; this measuring uses the graphics font.
                  while (rest.length() >= count + 1)
                  {
                    if ((pendingText.length() > 0) &&
                      (graphics.getFont().stringWidth(new StringBuffer(String.valueOf(pendingText)).append(" ").append(
                      rest.substring(0, count + 1)).toString()) <= textWidth - floatIndent))
                    {
                      ++count;
                      continue;
                    }
                    if ((pendingText.length() != 0) ||
                      (graphics.getFont().stringWidth(rest.substring(0, count + 1)) > textWidth - floatIndent)) {
                      break;
                    }
                    ++count;
                  }

                  // The fitted prefix, after any pending text, becomes one item on the current
                  // row. Then rest keeps the remainder and the cursor moves to the next row:
                  // beside a floating image while cursorY is above floatBottom, otherwise at the
                  // margin with the float dropped.
                  if (pendingText.length() > 0) {
                    elements.addElement(createTextItem(
                      new StringBuffer(
                      String.valueOf(pendingText)).append(" ").append(
                      rest.substring(0, count)).toString(),
                      graphics, cursorX, cursorY, 0,
                      graphics.getFont().getSize(),
                      (inLink) ? 7 : 1));
                  }
                  else {
                    elements.addElement(createTextItem(rest.substring(0, count),
                      graphics, cursorX, cursorY, 0,
                      graphics.getFont().getSize(),
                      (inLink) ? 7 : 1));
                  }

                  pendingText = "";
                  rest = rest.substring(count, rest.length());

                  cursorY += rowHeight;

                  rowHeight = graphics.getFont().getHeight();
                  if (cursorY < floatBottom) {
                    cursorX = floatIndent;
                    usedWidth = (graphics.getFont().stringWidth(rest) + floatIndent);
                  }
                  else {
                    cursorX = 2;
                    usedWidth = (graphics.getFont().stringWidth(rest) + 2);
                    floatIndent = 0;
                    imageHeight = 0;
                  }
                } while (graphics.getFont()
                  .stringWidth(rest) > textWidth -
                  floatIndent);

                // The last piece, which fits on one line, stays pending so that later words can
                // join it.
                pendingText = rest;
              } else {
                // At the first word of a line pendingText is normally empty, because the previous
                // line emitted its last words at its end, so only the row break happens.
                if (m != 0) {
                  elements.addElement(createTextItem(pendingText, graphics, cursorX, cursorY, 0, graphics.getFont()
                    .getSize(), (inLink) ? 7 : 1));

                  // Inside an <a>, every emitted piece extends the link's range to the newest
                  // item.
                  if (linkHref != null)
                    currentLink.endIndex = (elements.size() - 1);
                }
                for (int index = elements.size() - 1;
                  (centered) && (index >= 0) && ((((LayoutItem)elements.elementAt(index)).type == 1) || (((LayoutItem)elements.elementAt(index)).type == 7)) && (((LayoutItem)elements.elementAt(index)).y == cursorY); --index) {
                  ((LayoutItem)elements.elementAt(index)).align = 1;
                  ((LayoutItem)elements.elementAt(index)).x += (textWidth - usedWidth) / 2;
                }
                // Before this, the row's text items were centered by half the unused width as at
                // </center>; the word that did not fit now starts the next row.
                pendingText = words.elementAt(m).toString();

                cursorY += rowHeight;
                rowHeight = graphics.getFont().getHeight();
                if (cursorY < floatBottom) {
                  cursorX = floatIndent;
                  usedWidth = (wordWidth + floatIndent);
                }
                else {
                  cursorX = 2;
                  usedWidth = (wordWidth + 2);
                  floatIndent = 0;
                  imageHeight = 0;
                }
              }
              // After the last word of the line, the pending text becomes an item and cursorX
              // moves past it plus one space, so the next text entry continues on the same row.
              // Example: 40 pixels of text from x 2 give usedWidth 42, and a 3-pixel space makes
              // cursorX 45.
              if ((pendingText == null) || (pendingText.length() <= 0) || (m != words.size() - 1)) continue;
              elements.addElement(createTextItem(pendingText, graphics, cursorX, cursorY, 0, graphics.getFont()
                .getSize(), (inLink) ? 7 : 1));
              usedWidth += graphics.getFont().stringWidth(" ");
              cursorX = usedWidth;
              pendingText = "";
              if (linkHref != null)
                currentLink.endIndex = (elements.size() - 1);
            }
          }
          else {
            // Inside <select>, a plain text line labels the option opened by the last <option>.
            if (option != null)
              option.label = lineData;
          }
        }

        // With content wider than textWidth the initial view is one lineHeight shorter; paintPage
        // draws the sideways arrows just below screenHeight minus two lines.
        if (maxContentWidth > textWidth) {
          this.viewBottom = (screenHeight - 3 * lineHeight);
        }
        else {
          this.viewBottom = (screenHeight - 2 * lineHeight);
        }
        // Focus starts on the first focusable link or control, if there is one.
        if (links.size() > 0) {
          focusIndex = 0;
        }
        // imagesLoaded becomes a 1-based cursor at the first request, and only that request goes
        // to the PageListener; onImageLoaded asks for the rest one by one.
        if (this.imageRequests.size() > 0) {
          MainCanvas3.imageTotal = this.imageRequests.size();
          MainCanvas3.imagesLoaded = 1;
        }

        if (this.imageRequests.size() > 0)
          this.pageListener.requestImage(((ImMessage)this.imageRequests.elementAt(MainCanvas3.imagesLoaded - 1)).getString((short)1), ((ImMessage)this.imageRequests.elementAt(MainCanvas3.imagesLoaded - 1)).getInt((short)2).intValue());
      }
    }
  }

  /**
   * Builds a text item around a LinkLabel5 made from the current graphics; right and bottom come
   * from the graphics font's string width and height. type is 1 for plain text and 7 for text
   * inside a link, and align comes from the caller.
   */
  public LayoutItem createTextItem(String text, Graphics graphics, int x, int y, int align, int fontSize, int type)
  {  LayoutItem item = new LayoutItem();
     item.type = type;
     item.align = align;
     item.textItem = new LinkLabel5(graphics, text);
     item.x = x;
     item.y = y;
     item.right = (x + graphics.getFont().stringWidth(text));
     item.bottom = (y + graphics.getFont().getHeight());
     return item;
  }

  /**
   * Makes an image item of type 5 whose image stays null until onImageLoaded fills it. align 1
   * centers it in textWidth, so a 60-pixel image in 163 gets x 81 - 30 = 51; other aligns keep the
   * given x.
   */
  public LayoutItem createImageItem(Image image, int x, int y, int align, int width, int height)
  {  LayoutItem item = new LayoutItem();
     item.type = 5;
     item.align = align;
     if (align == 1)
       item.x = (textWidth / 2 - width / 2);
     else {
       item.x = x;
     }
     item.y = y;
     item.right = (item.x + width);
     item.bottom = (y + height);
     item.image = image;
     return item;
  }

  /**
   * Text field items are type 4 and hold a MaskedTextField built from the name, value, prompt and
   * password flag.
   */
  public LayoutItem createTextFieldItem(String name, String value, String alt, boolean password, int x, int y, int width, int height)
  {  LayoutItem item = new LayoutItem();
     item.maskedField = new MaskedTextField(name, value, alt, password);
     item.type = 4;
     item.x = x;
     item.y = y;
     item.right = (x + width);
     item.bottom = (y + height);
     return item;
  }

  /**
   * Select items are type 6 and keep the ScrollList2 that paints the closed list and, while
   * commands are locked, the open one.
   */
  public LayoutItem createSelectItem(ScrollList2 selectlist, int x, int y, int width, int height)
  {  LayoutItem item = new LayoutItem();
     item.selectList = selectlist;
     item.type = 6;
     item.x = x;
     item.y = y;
     item.right = (x + width);
     item.bottom = (y + height);
     return item;
  }

  /**
   * Buttons are type 2, labelled with the input's value.
   */
  public LayoutItem createLinkItem(String value, int x, int y, int width, int height)
  {  LayoutItem item = new LayoutItem();
     item.button = new Button2(value);
     item.type = 2;
     item.x = x;
     item.y = y;
     item.right = (x + width);
     item.bottom = (y + height);
     return item;
  }

  /**
   * Text area items are type 8 and keep the TextAreaItem whose value setInputText replaces.
   */
  public LayoutItem createTextAreaItem(int x, int y, int width, int height, TextAreaItem textArea)
  {  LayoutItem item = new LayoutItem();
     item.textArea = textArea;
     item.type = 8;
     item.x = x;
     item.y = y;
     item.right = (x + width);
     item.bottom = (y + height);
     return item;
  }

  /**
   * Checkboxes are type 3; getActionValues flips their checked state.
   */
  public LayoutItem createCheckBoxItem(String name, boolean checked, int x, int y, int width, int height)
  {  LayoutItem item = new LayoutItem();
     item.checkbox = new Checkbox(name, checked);
     item.type = 3;
     item.x = x;
     item.y = y;
     item.right = (x + width);
     item.bottom = (y + height);
     return item;
  }

  /**
   * Takes one downloaded image and moves on to the next request. Image.createImage decodes the
   * bytes into the target item, or into the background when index is -1. Later requests for a
   * source already loaded reuse that Image instead of fetching it again, and the first still
   * missing is sent to the PageListener before returning. Null data stores nothing but still
   * advances, and nothing happens when no requests were queued.
   */
  public void onImageLoaded(byte[] data, int index, int status)
  {  if (this.imageRequests.size() > 0)
     {
       synchronized (elements) {
         if (data != null) {
           Image image = null;
           try {
             image = Image.createImage(data, 0, data.length);
           }
           catch (IllegalArgumentException exception) {
           }
           if (index != -1) {
             ((LayoutItem)elements.elementAt(index)).image = image;
           }
           else {
             this.backgroundImage = image;
           }
         }

         // imagesLoaded now points at the next request, 1-based; the loop runs until it passes
         // imageTotal.
         ++MainCanvas3.imagesLoaded;

         Image cached = null;
         while (MainCanvas3.imagesLoaded <= MainCanvas3.imageTotal)
         {
           String source = ((ImMessage)this.imageRequests.elementAt(MainCanvas3.imagesLoaded - 1)).getString((short)1);
           int target = ((ImMessage)this.imageRequests.elementAt(MainCanvas3.imagesLoaded - 1)).getInt((short)2).intValue();
           // Reuse the image of the first request with the same source.
           int request = 0;
           // The search runs from request 0 to the current request and stops at the first with the
           // same source. It always reaches the current request itself, whose item still has no
           // image, so a source seen for the first time ends up being fetched.
           while (request <= MainCanvas3.imagesLoaded - 1) {
             if (!((ImMessage)this.imageRequests.elementAt(request)).getString((short)1).equals(source)) {
               request++;
               continue;
             }
             int offset = ((ImMessage)this.imageRequests.elementAt(request)).getInt((short)2).intValue();
             if (offset != -1)
               cached = ((LayoutItem)elements.elementAt(offset)).image;
             else {
               cached = this.backgroundImage;
             }
             break;
           }

           // Only one download is pending at a time: the next missing image is requested, and this
           // method runs again when it arrives.
           if (cached == null)
           {
             this.pageListener.requestImage(((ImMessage)this.imageRequests.elementAt(MainCanvas3.imagesLoaded - 1)).getString((short)1), ((ImMessage)this.imageRequests.elementAt(MainCanvas3.imagesLoaded - 1)).getInt((short)2).intValue());
             return;
           }

           if (target != -1)
             ((LayoutItem)elements.elementAt(target)).image = cached;
           else
             this.backgroundImage = cached;
           // A reused image counts as loaded without a request.
           MainCanvas3.imagesLoaded += 1;
         }
         return;
       }
     }
  }

  /**
   * Draws the background, the visible items, title, status line, any open select list and scroll
   * arrows. Returns true when the loop reached an item of the focused link. Item positions are
   * shifted by -scrollX across and by -scrollY + lineHeight down, so content at y scrollY lands
   * just below the title row.
   */
  public boolean paintPage(Graphics graphics)
  {  int startIndex = -1;
     int endIndex = -1;
     boolean selectable = false;
     // After the colour fill, a stretched background is scaled to the full screen with anchor 20,
     // TOP|LEFT. Otherwise it is drawn with anchor 3, HCENTER|VCENTER, at textWidth / 2 and half
     // the screen height.
     graphics.setColor(this.backgroundColor);
     graphics.fillRect(0, 0, screenWidth, screenHeight);

     if (this.backgroundImage != null) {
       if (this.stretched)
         graphics.drawImage(HtmlUtils.scaleImage(this.backgroundImage, screenWidth, screenHeight), 0, 0, 20);
       else {
         graphics.drawImage(this.backgroundImage, textWidth / 2, screenHeight / 2, 3);
       }
     }

     // The focused link covers items startIndex to endIndex, and all of them are painted as
     // focused.
     if (focusIndex != -1) {
       startIndex = ((LinkRef)links.elementAt(focusIndex)).startIndex;
       endIndex = ((LinkRef)links.elementAt(focusIndex)).endIndex;
     }

     for (int index = 0; index <= elements.size() - 1; index++) {
       LayoutItem item = (LayoutItem)elements.elementAt(index);

       // The first item whose top is below viewBottom ends painting. Items wholly above scrollY
       // are skipped, but only after they may have set selectable.
       if (item.y > this.viewBottom)
         break;
       boolean focused = false;
       if ((focusIndex != -1) && (index >= startIndex) && (index <= endIndex)) {
         focused = true;
         selectable = true;
       }

       if (item.bottom < this.scrollY) continue;

       if ((item.type == 1) || (item.type == 7)) {
         item.textItem.paint(graphics, item.x - this.scrollX, item.y - this.scrollY + lineHeight, focused);
       } else if (item.type == 5) {
         // A focused loaded image gets a rectangle in a fixed colour and sets statusText.
         if (item.image != null) {
           graphics.drawImage(item.image, item.x - this.scrollX, item.y - this.scrollY + lineHeight, 20);
           if (focused) {
             graphics.setColor(251, 202, 106);
             graphics.drawRect(item.x - this.scrollX, item.y - this.scrollY + lineHeight + 1, item.right - item.x, item.bottom - item.y - 2);
             statusText = "Go!";
           }
         }
         else
         {
           // Until the image arrives, a 12 by 12 icon is drawn at the center of its box.
           // MainCanvas3.getEmoticonPixels supplies one of two pixel sets, chosen by whether
           // imagesLoaded has not yet passed imageTotal.
           graphics.drawRGB((MainCanvas3.imagesLoaded <= MainCanvas3.imageTotal) ? MainCanvas3.getEmoticonPixels(41) : MainCanvas3.getEmoticonPixels(45), 0, 12, item.x + (item.right - item.x) / 2 - this.scrollX, item.y + (item.bottom - item.y) / 2 - this.scrollY + lineHeight, 12, 12, true);
         }
       } else if (item.type == 4) {
         item.maskedField.paint(graphics, item.x - this.scrollX, item.y - this.scrollY + lineHeight, item.right - this.scrollX, item.bottom - this.scrollY + lineHeight, focused);
       }
       else if (item.type == 2) {
         item.button.paint(graphics, item.x - this.scrollX, item.y - this.scrollY + lineHeight, item.right - this.scrollX, item.bottom - this.scrollY + lineHeight, focused);
       }
       else if (item.type == 6) {
         item.selectList.paint(graphics, item.x - this.scrollX, item.y - this.scrollY + lineHeight, item.right - this.scrollX, item.bottom - this.scrollY + lineHeight, focused);
       }
       else if (item.type == 8) {
         item.textArea.paint(graphics, item.x - this.scrollX, item.y - this.scrollY + lineHeight, item.right - this.scrollX, item.bottom - this.scrollY + lineHeight, focused);
       }
       else if (item.type == 3) {
         item.checkbox.paint(graphics, item.x - this.scrollX, item.y - this.scrollY + lineHeight, focused);
       }
     }

     // While blinking, the current blink frame is drawn at x textWidth, just above the bottom two
     // lines.
     if (this.blinking) {
       graphics.drawRGB(MainCanvas3.getEmoticonPixels(this.blinkFrame), 0, 12, textWidth, MainCanvas3.screenHeight - 2 * lineHeight, 12, 12, true);
     }

     // The title fills the top lineHeight and the status text the bottom one, cut to the screen
     // width less one lineHeight.
     HtmlUtils.drawLines(graphics, title, lineHeight, true);

     if (statusText != null) {
       graphics.drawString(MainCanvas3.truncateText(statusText, screenWidth - lineHeight, graphics), 2, screenHeight - lineHeight, 20);
     }

     // While commandsLocked is set, the select list of the focused link's first item is open and
     // is drawn last, over the page.
     if (MainCanvas3.commandsLocked) {
       ((LayoutItem)elements.elementAt(((LinkRef)links.elementAt(focusIndex)).startIndex)).selectList.drawList(graphics);
     }

     // Up and down arrows show whether content lies above scrollY or below viewBottom. The
     // sideways arrows depend on scrollX and on the width left past scrollX + textWidth:
     // maxContentWidth 208, textWidth 163 and scrollX 20 leave 25 pixels, so the arrow near the
     // right edge is shown.
     if (this.scrollY > 0) {
       MainCanvas3.drawArrowUp(graphics, screenWidth - lineHeight / 2, lineHeight + 4);
     }
     if (this.viewBottom < this.contentHeight) {
       MainCanvas3.drawArrowDown(graphics, screenWidth - lineHeight / 2, screenHeight - 2 * lineHeight);
     }
     if (this.scrollX > 0) {
       MainCanvas3.drawArrowRight(graphics, 2, screenHeight - 2 * lineHeight + 6);
     }
     if ((maxContentWidth > textWidth) && (maxContentWidth - this.scrollX - textWidth > 0)) {
       MainCanvas3.drawArrowLeft(graphics, screenWidth - lineHeight, screenHeight - 2 * lineHeight + 6);
     }
     return selectable;
  }

  /**
   * Acts on the focused link or control, so focusIndex must be a valid index into links. Link text
   * and images return three slots: the LinkRef type as text, then the href for type 0 or the name
   * for type 2, with unused slots null. A button returns the form's buildRequest result. Select
   * lists, checkboxes, text fields and text areas change state or open an input box and return
   * null.
   */
  public String[] getActionValues()
  {
     synchronized (this) {
       LayoutItem item = (LayoutItem)elements.elementAt(((LinkRef)links.elementAt(focusIndex)).startIndex);

       if ((item.type == 7) || (item.type == 5)) {
         String[] values = new String[3];
         if (((LinkRef)links.elementAt(focusIndex)).type == 0) {
           values[0] = "0";
           values[1] = ((LinkRef)links.elementAt(focusIndex)).href;
         }
         else if (((LinkRef)links.elementAt(focusIndex)).type == 2) {
           values[0] = "2";
           values[1] = ((LinkRef)links.elementAt(focusIndex)).name;
         }
         else {
           values[0] = new StringBuffer().append(((LinkRef)links.elementAt(focusIndex)).type).toString();
         }
         return values;
       }
       if (item.type == 2) {
         HttpRequest3 buttonForm = (HttpRequest3)this.buttonForms.get(new Integer(((LinkRef)links.elementAt(focusIndex)).startIndex));
         return (buttonForm != null) ? buttonForm.buildRequest() : null;
       }
       if (item.type == 6) {
         // Locking commands opens the list: scrollUp and scrollDown then act on it and paintPage
         // draws it until MainCanvas3.commandsLocked is cleared.
         MainCanvas3.commandsLocked = true;
       }
       else if (item.type == 3) {
         item.checkbox.checked = !item.checkbox.checked;
       }
       else if (item.type == 4) {
         // The input box opens with the field's key, or the text area's alt, as prompt and the
         // current value; setInputText stores text into these same two item types.
         MainCanvas3.inputMode = 47;
         this.display.showTextBox(item.maskedField.key, item.maskedField.value, 320, 0);
       }
       else if (item.type == 8) {
         MainCanvas3.inputMode = 47;
         this.display.showTextBox(item.textArea.alt, item.textArea.value, 320, 0);
       }
       return null;
     }
  }

  /**
   * Cancels the selection of the focused select list and does nothing when the focused item is
   * another kind.
   */
  public void clearSelect()
  {  synchronized (this) {
       LayoutItem item = (LayoutItem)elements.elementAt(((LinkRef)links.elementAt(focusIndex)).startIndex);
       if (item.type == 6)
         item.selectList.cancelSelection();
     }
  }

  /**
   * Writes a value into the focused text field or text area, the two item types for which
   * getActionValues opens an input box; the value goes to whatever item has focus when this is
   * called.
   */
  public void setInputText(String value)
  {  synchronized (this) {
       LayoutItem item = (LayoutItem)elements.elementAt(((LinkRef)links.elementAt(focusIndex)).startIndex);
       if (item.type == 4)
         item.maskedField.value = value;
       else if (item.type == 8)
         item.textArea.value = value;
     }
  }

  /**
   * Moves the view up one pageHeight, or to the top when less than a page remains, then focuses a
   * link whose start lies inside the new view. Ignored while a select list is open or when already
   * at the top. Example with pageHeight 172: scrollY 300 gives scrollY 128 and viewBottom 300,
   * while scrollY 150 gives scrollY 0 and viewBottom the smaller of contentHeight and 172.
   */
  public void pageUp()
  {
     synchronized (this) {
       if (MainCanvas3.commandsLocked) {
         return;
       }
       if (this.scrollY == 0) {
         return;
       }
       if (this.scrollY - pageHeight > 0) {
         this.viewBottom = this.scrollY;
         this.scrollY -= pageHeight;
       }
       else {
         this.scrollY = 0;
         this.viewBottom = ((this.contentHeight > pageHeight) ? pageHeight : this.contentHeight);
       }

       // Focus the first link that is visible on the new page.
       int linkIndex = 0;

       // The scan tests links from index 1 on and passes over those starting at or above scrollY.
       // If the first link below scrollY starts before viewBottom it takes focus; otherwise focus
       // goes to the link where the scan stopped.
       while (linkIndex + 1 <= links.size() - 1) {
         int linkY = ((LayoutItem)elements.elementAt(((LinkRef)links.elementAt(linkIndex + 1)).startIndex)).y;
         if (linkY <= this.scrollY) {
           ++linkIndex;
           continue;
         }

         if (linkY < this.viewBottom) {
           ++linkIndex;
         }
         break;
       }

       focusIndex = linkIndex;
     }
  }

  /**
   * Moves the view down one pageHeight, or until viewBottom reaches contentHeight when less than a
   * page remains, then picks focus the same way as pageUp. Example with pageHeight 172 and
   * contentHeight 500: viewBottom 172 moves to scrollY 172 and viewBottom 344. Next time 344 + 172
   * exceeds 500, so viewBottom becomes 500 and scrollY 328.
   */
  public void pageDown()
  {
     synchronized (this) {
       if (MainCanvas3.commandsLocked) {
         return;
       }
       if (this.viewBottom == this.contentHeight) {
         return;
       }
       if (this.viewBottom + pageHeight <= this.contentHeight) {
         this.scrollY = this.viewBottom;
         this.viewBottom += pageHeight;
       }
       else {
         this.viewBottom = this.contentHeight;
         this.scrollY = ((this.contentHeight <= pageHeight) ? 0 : this.contentHeight - pageHeight);
       }

       // Focus the first link that is visible on the new page.
       int linkIndex = 0;

       // Same link scan as in pageUp.
       while (linkIndex + 1 <= links.size() - 1) {
         int linkY = ((LayoutItem)elements.elementAt(((LinkRef)links.elementAt(linkIndex + 1)).startIndex)).y;
         if (linkY <= this.scrollY) {
           ++linkIndex;
           continue;
         }

         if (linkY < this.viewBottom) {
           ++linkIndex;
         }
         break;
       }

       focusIndex = linkIndex;
     }
  }

  /**
   * With a select list open, moves its selection down. Otherwise it first tries to move focus to
   * the next link on another row, which happens when that link starts above scrollY +
   * lowerScrollThreshold or the content is fully scrolled. When the link is above the threshold
   * the method stops there; otherwise the view scrolls 20 pixels, or whatever is left. With
   * lowerScrollThreshold 102 and scrollY 0, a link at y 90 takes focus without scrolling, while
   * one at y 140 keeps focus where it is and scrolls to 20.
   */
  public void scrollDown()
  {  synchronized (this) {
       if (MainCanvas3.commandsLocked)
         ((LayoutItem)elements.elementAt(((LinkRef)links.elementAt(focusIndex)).startIndex)).selectList.selectNext();
       else
       {
         if ((focusIndex != -1) && (focusIndex < links.size() - 1))
         {
           int linkIndex = focusIndex;
           int currentY = ((LayoutItem)elements.elementAt(((LinkRef)links.elementAt(linkIndex)).startIndex)).y;
           int nextY = 0;
           boolean found = false;
           // Links on the same row as the focused one are passed over, so focus moves row by row.
           while (linkIndex + 1 <= links.size() - 1) {
             nextY = ((LayoutItem)elements.elementAt(((LinkRef)links.elementAt(linkIndex + 1)).startIndex)).y;

             if (nextY != currentY) {
               linkIndex++;
               found = true;
               break;
             }

             ++linkIndex;
           }

           if (found)
           {
             if ((this.viewBottom >= this.contentHeight) || (nextY < lowerScrollThreshold + this.scrollY))
             {
               focusIndex = linkIndex;
             }
             if (nextY < lowerScrollThreshold + this.scrollY) {
               return;
             }
           }
         }

         if (this.viewBottom < this.contentHeight) {
           if (this.contentHeight - this.viewBottom > 20) {
             this.scrollY += 20;
             this.viewBottom += 20;
           }
           else {
             this.scrollY += this.contentHeight - this.viewBottom;
             this.viewBottom = this.contentHeight;
           }
         }

         // When nothing has focus, the first link takes it once scrolling brings it above the
         // lower threshold.
         if ((focusIndex == -1) && (links.size() > 0) && (((LayoutItem)elements.elementAt(((LinkRef)links.elementAt(0)).startIndex)).y < this.scrollY + lowerScrollThreshold))
         {
           focusIndex = 0;
         }

         // Scrolling clears statusText, which paintPage sets while a focused image is shown.
         statusText = null;
       }
     }
  }

  /**
   * With a select list open, confirms its selection. Otherwise focus moves to the previous link on
   * another row when that row lies below scrollY + upperScrollThreshold or the view is at the top.
   * The method stops there when the row was below the threshold; otherwise the view scrolls up 20
   * pixels, or to 0. With upperScrollThreshold 68 and scrollY 100, a link at y 180 takes focus
   * without scrolling, while one at y 150 keeps focus where it is and scrolls to 80.
   */
  public void scrollUp()
  {  synchronized (this) {
       if (MainCanvas3.commandsLocked)
         ((LayoutItem)elements.elementAt(((LinkRef)links.elementAt(focusIndex)).startIndex)).selectList.confirmSelection();
       else
       {
         if (focusIndex > 0)
         {
           int linkIndex = focusIndex;
           int currentY = ((LayoutItem)elements.elementAt(((LinkRef)links.elementAt(linkIndex)).startIndex)).y;
           int previousY = 0;
           boolean found = false;
           while (linkIndex - 1 >= 0) {
             previousY = ((LayoutItem)elements.elementAt(((LinkRef)links.elementAt(linkIndex - 1)).startIndex)).y;

             if (previousY != currentY) {
               linkIndex--;
               found = true;
               break;
             }

             --linkIndex;
           }

           if ((found) && ((this.scrollY == 0) || (previousY > upperScrollThreshold + this.scrollY)))
           {
             focusIndex = linkIndex;
             if (previousY > upperScrollThreshold + this.scrollY) {
               return;
             }
           }
         }

         if (this.scrollY == 0)
           return;
         if (this.scrollY > 20) {
           this.scrollY -= 20;
           this.viewBottom -= 20;
         }
         else {
           this.viewBottom -= this.scrollY;
           this.scrollY = 0;
         }

         statusText = null;
       }
     }
  }

  /**
   * Moves focus to the previous link only when it is on the same row and starts right of scrollX,
   * then scrolls left by up to 20 pixels. With focus at 0 or -1 the view only scrolls.
   */
  public void scrollLeft()
  {  synchronized (this) {
       if (MainCanvas3.commandsLocked)
         return;
       if (focusIndex > 0) {
         int currentY = ((LayoutItem)elements.elementAt(((LinkRef)links.elementAt(focusIndex)).startIndex)).y;

         if ((((LayoutItem)elements.elementAt(((LinkRef)links.elementAt(focusIndex - 1)).startIndex)).y == currentY) && (this.scrollX < ((LayoutItem)elements.elementAt(((LinkRef)links.elementAt(focusIndex - 1)).startIndex)).x))
           focusIndex -= 1;
       }
       if (this.scrollX > 0)
         if (this.scrollX - 20 > 0)
           this.scrollX -= 20;
         else
           this.scrollX = 0;
     }
  }

  /**
   * Moves focus to the next link when it is on the same row and its last item ends left of scrollX
   * + textWidth, then scrolls right by up to 20 pixels while content remains past textWidth.
   * Example: maxContentWidth 300, textWidth 163 and scrollX 120 leave 17, so scrollX becomes 137.
   */
  public void scrollRight()
  {  synchronized (this) {
       if (MainCanvas3.commandsLocked)
         return;
       if (focusIndex < links.size() - 1) {
         int currentY = ((LayoutItem)elements.elementAt(((LinkRef)links.elementAt(focusIndex)).startIndex)).y;

         if ((((LayoutItem)elements.elementAt(((LinkRef)links.elementAt(focusIndex + 1)).startIndex)).y == currentY) && (this.scrollX + textWidth > ((LayoutItem)elements.elementAt(((LinkRef)links.elementAt(focusIndex + 1)).endIndex)).right))
           focusIndex += 1;
       }
       if (maxContentWidth > textWidth) {
         int remaining = maxContentWidth - this.scrollX - textWidth;
         if (20 < remaining)
           this.scrollX += 20;
         else if (remaining != 0)
           this.scrollX += remaining;
         else
           return;
       }
     }
  }

  /**
   * Starts a thread running run(). A second call replaces blinkThread, and the older thread stops
   * at its next check.
   */
  public synchronized void startBlinking()
  {  this.blinking = true;
     this.blinkThread = new Thread(this);
     this.blinkThread.start();
  }

  /**
   * Clears the flag paintPage checks and drops blinkThread, so run() ends after its current sleep.
   */
  public synchronized void stopBlinking() {
     this.blinking = false;
     this.blinkThread = null;
  }

  /**
   * Steps blinkFrame through 46, 47, 48, 49 and back to 46 once a second, asking the display, as a
   * Canvas, to repaint the area at x textWidth where paintPage draws the frame. An interrupt or
   * any other exception ends the loop silently.
   */
  public void run()
  {  Thread currentThread = Thread.currentThread();
     try { while (currentThread == this.blinkThread) {
         if (this.blinkFrame == 49)
           this.blinkFrame = 46;
         else {
           ++this.blinkFrame;
         }
         ((Canvas)this.display).repaint(textWidth, MainCanvas3.screenHeight - 2 * lineHeight, textWidth + 12, MainCanvas3.screenHeight - 2 * lineHeight + 12);

         Thread.sleep(1000L); }
     }
     catch (Exception exception)
     {
     }
  }

  /**
   * Repeats the static initializer so the statics can be rebuilt after staticSuperCleaningRoutine;
   * the constructor reads font, so this has to run before a new instance is made.
   */
  public static void staticClinitSuperClone()
  {  MultiME.classLoaded("hc");
     screenWidth = MainCanvas3.screenWidth;
     screenHeight = MainCanvas3.screenHeight;
     title = "";
     font = MainCanvas3.measureGraphics.getFont();
  }

  /**
   * Releases the shared page state and zeroes the metrics; font stays null until
   * staticClinitSuperClone runs again.
   */
  public static void staticSuperCleaningRoutine()
  {  elements = null;
     form = null;
     screenWidth = 0;
     screenHeight = 0;
     maxContentWidth = 0;
     textWidth = 0;
     pageHeight = 0;
     linesPerPage = 0;
     title = null;
     statusText = null;
     htmlLines = null;
     links = null;
     font = null;
     upperScrollThreshold = 0;
     lowerScrollThreshold = 0;
     focusIndex = 0;
     rowSpacing = 0;
     host = null;
     baseUrl = null;
  }
}
