/*
 * Lays out a page that arrives as a list of pre-split markup lines (one tag or one text run per
 * element) into positioned items, then paints, scrolls and navigates that laid-out page on a small
 * screen. The constructor computes the screen metrics into shared static fields, and layout
 * consumes the lines vector, filling items with FormItem2 entries and focusables with FocusTarget
 * index ranges. Images are fetched one at a time: layout queues a record per image and requests
 * the first, and onImageLoaded stores each result and requests the next. After layout, paint draws
 * the window between scrollY and scrollLimit. The focus and scroll methods move that window and
 * focusIndex, and activate acts on the focused item.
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
 * Implements Runnable only to drive the small loading animation; run loops on a thread started by
 * startAnimation. Most page state is static, so each new instance resets the state shared with any
 * earlier one.
 */
public class ChatSession implements Runnable
{
  /**
   * Runs once at class load and reports the load to MultiME under the same key that
   * staticClinitSuperClone passes.
   */
  static
  {
    MultiME.classLoaded ("es");
  }

  private MainCanvas2           canvas;
  /**
   * Connection used only to request image bytes; the answers come back through onImageLoaded.
   */
  private ServerConnection2     listener;
  /**
   * Volatile because run reads it on the animation thread while startAnimation and stopAnimation
   * replace it; run keeps looping only while this still holds its own thread.
   */
  private volatile Thread      animationThread = null;  
  
  /**
   * All laid-out items in the order layout created them; FocusTarget start and end values, form
   * field indexes and image records all refer to positions in this vector, so items must never be
   * reordered or removed.
   */
  public static Vector         items;
  /**
   * The form opened by the most recent <form> line; inputs, selects and text areas laid out after
   * it register their item index with it, and hidden inputs are added as parameters.
   */
  public static FormRequest    form;
  private Hashtable             buttonForms = new Hashtable ();
  /**
   * Copied from MainCanvas2 when the class loads; staticClinitSuperClone copies it again after
   * staticSuperCleaningRoutine has zeroed it.
   */
  public static int             screenWidth = MainCanvas2.screenWidth;
  public static int             screenHeight = MainCanvas2.screenHeight;
  /**
   * Widest image seen by layout, plus twice its horizontal space; when it exceeds contentWidth it
   * enables horizontal scrolling and the right-hand scroll arrows.
   */
  private static int            maxImageWidth;
  /**
   * Fixed row pitch of the default font plus 2, used to offset content below the title bar and to
   * place the status line; layout declares a local of the same name that tracks the tallest
   * element of the current row instead.
   */
  public int                    lineHeight;
  /**
   * Usable text width: the screen width less 13 pixels, leaving room for the scroll arrows and the
   * animation icon at the right.
   */
  public static int             contentWidth;
  /**
   * Height of the content window between the title row and the status row; scrollUp and scrollDown
   * move by this amount.
   */
  public static int             viewHeight;
  public static int             linesPerPage;
  public static String          title = "";
  /**
   * Text drawn in the bottom row; paint sets it when a focused image is drawn, and focusNext and
   * focusPrevious clear it.
   */
  public static String          statusText = null;
  /**
   * scrollY is the top and scrollLimit the bottom of the visible window, in content coordinates;
   * paint stops at the first item below scrollLimit, so both values must move together.
   */
  public int                    scrollY = 0;
  public int                    scrollLimit = 0;
  /**
   * Horizontal offset subtracted from every item's x; it ranges from 0 to maxImageWidth minus
   * contentWidth.
   */
  public int                    scrollX = 0;
  /**
   * Input lines for layout; layout nulls each element as it reads it, so the vector has to be
   * refilled before layout can run again.
   */
  public static Vector          lines;
  /**
   * FocusTarget entries in page order; each covers a run of item indexes from startIndex to
   * endIndex that gains focus as a unit, for example all the text items of one wrapped link.
   */
  public static Vector          focusables;
  /**
   * Bottom y of the laid-out content, advanced only at row breaks; scrollDown and focusNext stop
   * once scrollLimit reaches it.
   */
  private int                   contentHeight = 0;
  private int                   backgroundColor = 0xffffff;
  /**
   * Decoded page background image; onImageLoaded sets it when a record with item index -1 arrives.
   */
  private Image                 backgroundImage;
  private boolean               stretchBackground = false;
  /**
   * Image records for the sequential loader, one per <img> plus one for a body background; field 1
   * holds the source and field 2 the target item index, or -1 for the background.
   */
  private Vector                backgroundImages;
  public static Font            font = MainCanvas2.measureGraphics.getFont();
  /**
   * Fractions of the view height (two fifths and three fifths) that decide when moving focus up or
   * down also scrolls the view.
   */
  private static int            scrollUpThreshold;
  private static int            scrollDownThreshold;
  /**
   * Index into focusables of the focused target, or -1 when there is none; every method that reads
   * focusables at this index runs only when it is valid.
   */
  public static int             focusIndex;
  public static int             rowHeight;
  public static ElementList4    pageLoader = null;
  public final int              ALIGN_LEFT = 0;
  public final int              ALIGN_CENTER = 1;
  public final int              ALIGN_RIGHT = 2;
  /**
   * Icon index of the animation frame; run cycles it through 46, 47, 48 and 49.
   */
  private int                   animationFrame = 46;
  private boolean               animating = false;
  /**
   * Base against which href and form action values are resolved in layout.
   */
  public static String          baseUrl;
  
  /**
   * Resets all shared page state, so a new instance discards the items, focus and form of the
   * previous page.
   */
  public ChatSession (MainCanvas2 c, ServerConnection2 conn)
  {
    canvas = c;
    listener = conn;
    lines = new Vector ();
    focusables = new Vector ();
    backgroundImages = new Vector ();
    
    // Worked example: with a font height of 14 and a screen of 176 by 208, lineHeight and
    // rowHeight are 16 and contentWidth is 163.
    lineHeight = font.getHeight () + 2;
    pageLoader = null;
    focusIndex = -1;
    form = null;
    items = new Vector ();
    contentWidth = screenWidth - 11 - 2;
    // Two rows are taken by the title bar and the status line; with the numbers above, viewHeight
    // = 208 - 32 = 176.
    viewHeight = screenHeight - 2 * lineHeight;
    rowHeight = font.getHeight () + 2;
    // Divides before multiplying, so with viewHeight 176 the step is 176 / 5 = 35, giving 105 for
    // scrolling down and 70 for scrolling up.
    scrollDownThreshold = (screenHeight - 2 * lineHeight) / 5 * 3;
    scrollUpThreshold = (screenHeight - 2 * lineHeight) / 5 * 2;
    // With the numbers above: (208 - 48) / 16 = 10 rows.
    linesPerPage = (screenHeight - 3 * lineHeight) / rowHeight;
    title = "";
  }
  

  /**
   * Splits one tag line into attribute strings such as name="x", joining space-separated tokens
   * until their quote count is even, so a quoted value may contain spaces. Callers strip the key
   * plus the opening quote and the last character, so each attribute is expected to be written as
   * key="value".
   */
  public Vector parseAttributes (String tag)
  {
    Vector    a = new Vector (1);
    
    // Normalises the tag first: "= " becomes "=" so name= "x" stays one token, and the angle
    // brackets and a self-closing "/>" are removed so no attribute ends in ">".
    tag = CameraSupport.replace (tag, "= ", "=");
    tag = CameraSupport.replace (tag, "<", "");
    tag = CameraSupport.replace (tag, "/>", ">");
    tag = CameraSupport.replace (tag, ">", "");
    
    int    i = 1;
    String  token = "";
    String  nextTok;
    int     quotes = 0;
    
    // join tokens until the quotes are balanced, so quoted values may contain spaces
    while ((nextTok = CameraSupport.nthToken (tag, i, ' ', true)) != null)
    {
      // Example: for src="a b.png" the tokens src="a and b.png" each have one quote; after the
      // first the count is 1 (odd), so the token is held and joined; after the second it is 2, and
      // src="a b.png" is emitted.
      quotes += CameraSupport.countQuotes (nextTok);
      if (token.length () > 0)
        token = token + " " + nextTok;
      else
        token = nextTok;
      
      // Any unbalanced tail left when the tokens run out is dropped, because only balanced tokens
      // are added.
      if (quotes % 2 == 0)
      {
        a.addElement (token);
        token = "";
      }
      
      ++i;
    }
    
    return a;
  }


  /**
   * Reads the leading digits of a size value, ignoring any unit that follows them.
   */
  private int parseSize (String v)
  {
    int n = 0;
    
    for (int i = 0; i < v.length () && v.charAt (i) >= '0' && v.charAt (i) <= '9'; ++i)
      n = n * 10 + (v.charAt (i) - '0');
    
    return n;
  }


  /**
   * Walks lines once, keeping a pen position (currentX, currentY) and the current style in the
   * Graphics font and colour, and appends positioned items and focus targets. Text is measured
   * with the font set on gr, so style tags must change gr before the text they affect. Recognised
   * closing tags are handled by exact string match, so each line must hold exactly one tag or one
   * text run. At the end it sets the first page window and starts the image chain.
   */
  public void layout (Graphics gr)
      throws Exception
  {
    synchronized (items)
    {
      // Resets the per-layout counters and empties items in place, so indexes recorded by an
      // earlier layout no longer apply.
      backgroundColor = 0xFFFFFF;
      MainCanvas2.imagesTotal = 0;
      MainCanvas2.imagesLoaded = 0;
      items.removeAllElements ();
      focusIndex = -1;
      
      // currentX is where the next word would start; resetX is the x given to the next text item,
      // which is the left margin, the right edge of a float or checkbox, or the end of the
      // previous inline run on the same row.
      int    currentX = 2;
      int    resetX = 2;
      int    currentY = 0;
      // Tallest element on the current row; a row break advances currentY by it, and it is then
      // reset to the current font height.
      int    lineHeight = 0;
      int    imageHeight = 0;
      int    imageWidth = 0;
      // While a floating image is active, floatBottom is its lower edge and floatWidth the indent
      // that rows above that edge keep.
      int    floatBottom = 0;
      int    floatWidth = 0;
      int    alignment = ALIGN_LEFT;
      int    tagType = 0;
      int    color = 0x000000;
      // Non-zero inside <a> or <tag>, which makes text items type 7 (focusable link text) rather
      // than type 1.
      int    inElement = 0;      
      boolean inSelect = false;
      String  tagId = null;
      String  link = null;
      maxImageWidth = 0;
      
      // Every layout starts in small plain text; style tags change this font and all closing style
      // tags return to it.
      gr.setFont (Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      
      synchronized (this)
      {
        boolean         inHeader = false;
        boolean         inTitle = false;
        String          part = "";
        String          innerText = null;
        FocusTarget      target = null;
        form = null;
        ScrollableList   select = null;
        SelectOption3 option = null;
        TextAreaSpec  tarea = null;
        
        for (int i = 0; i < lines.size (); ++i)
        {
          String s = (String) lines.elementAt (i);
          // Frees each input string as it is consumed.
          lines.setElementAt (null, i);
          s = s.trim ();
          
          if (s.length () == 0)
            continue;
          
          // Closing page tags only end the header state; they produce no items.
          if (s.endsWith ("</html>") || s.equals ("</head>") || s.equals ("</body>"))
          {
            inHeader = false;
            continue;
          }
          else
            if (s.equals ("<html>"))
            {
              inHeader = true;
              continue;
            }
            else
              if (s.equals ("<title>"))
              {
                inTitle = true;
                continue;
              }
              else
                if (s.equals ("</title>"))
                {
                  // The title text arrives as the single line between <title> and </title>,
                  // captured through innerText.
                  title = innerText;
                  innerText = null;
                  inTitle = false;
                  continue;
                }
                else
                  if (s.equals ("</textarea>"))
                  {
                    // The text between <textarea ...> and </textarea> was captured through the
                    // title mechanism because <textarea sets inTitle.
                    tarea.text = innerText;
                    innerText = null;
                    inTitle = false;
                    
                    // Without an alt attribute the field name is used as the prompt that activate
                    // passes to the text input screen.
                    if (tarea.altText == null)
                      tarea.altText = tarea.name;
                    
                    // The text area takes rows times rowHeight vertically and always starts at x
                    // 2; its item index equals the one already registered at <textarea, since the
                    // text inside adds no items.
                    items.addElement (createTextAreaItem (2, currentY, tarea.width, tarea.rows * rowHeight, tarea));                      
                    currentY += tarea.rows * rowHeight;
                    contentHeight = currentY;
                    tarea = null;
                    continue;
                  }
                else
                  if (s.equals ("<b>") || s.equals ("<strong>") || s.equals ("<em>"))
                  {
                    // Bold, strong and em all share one bold small font; style tags do not nest,
                    // as any closing style tag returns to plain small black.
                    gr.setFont (Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    continue;
                  }
                else
                  if (s.equals ("<big>"))
                  {
                    gr.setFont (Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
                    continue;
                  }
                else
                  if (s.equals ("<u>"))
                  {
                    gr.setFont (Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL));
                    continue;
                  }
                else
                  if (s.equals ("</u>") || s.equals ("</i>") || s.equals ("</b>") ||
                      s.equals ("</big>") || s.equals ("</small>") || s.equals ("<small>") ||
                      s.equals ("</strong>") || s.equals ("</em>"))
                  {
                    // Closing any style also resets the colour to black, discarding a colour set
                    // by <p style="color:...">.
                    gr.setColor (0x000000);
                    gr.setFont (Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    continue;
                  }
                else
                  if (s.equals ("<i>"))
                  {
                    gr.setFont (Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL));
                    continue;
                  }
                else
                  if (s.equals ("<center>"))
                  {
                    // Centering only records the mode; items are shifted when their row is
                    // finished, either at a word wrap or at </center>.
                    alignment = ALIGN_CENTER;
                    continue;
                  }
                else
                  if (s.equals ("</center>"))
                  {
                    // centering: loop backwards to change the aligment to the items that came before this
                    // until we find an item on the previous line
                    for (int h = items.size () - 1;
                      alignment == ALIGN_CENTER && h >= 0 && (((FormItem2) items.elementAt (h)).type == 1 || ((FormItem2) items.elementAt (h)).type == 7) &&
                      ((FormItem2) items.elementAt (h)).y == currentY;
                      --h)
                    {
                      ((FormItem2) items.elementAt (h)).alignment = ALIGN_CENTER;
                      ((FormItem2) items.elementAt (h)).x += (contentWidth - currentX) / 2;
                    }
                    
                    // Worked example: with contentWidth 163 and the row ending at currentX 103,
                    // every text item on the current row moves right by (163 - 103) / 2 = 30.
                    alignment = ALIGN_LEFT;
                    continue;
                  }
                else
                  if (s.equals ("</form>"))
                  {
                    continue;
                  }
                else
                  if (s.equals ("</p>"))
                  {
                    resetX = 2;
                    currentX = 2;
                    // A paragraph ends below a float when the float reaches lower. Example:
                    // currentY 40, row height 14, floatBottom 80 gives 80; with floatBottom 50 it
                    // gives 54.
                    currentY = (floatBottom > 0 && floatBottom > currentY + lineHeight) ? floatBottom : currentY + lineHeight;
                    contentHeight = currentY;
                    // The new row starts with the current font's height, and the float is
                    // forgotten, so text after </p> returns to the left margin.
                    lineHeight = gr.getFont ().getHeight ();
                    imageHeight = 0;
                    floatBottom = 0;
                    continue;
                  }
                else
                  if (s.equals ("</a>"))
                  {
                    // Leaving a link keeps the font size but drops underline and returns to the
                    // paragraph colour.
                    gr.setFont (Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, gr.getFont ().getSize ()));
                    gr.setColor (color);
                    
                    // end the focusable item that started with the last <a href..> tag
                    target.endIndex = items.size () - 1;
                    // A link becomes focusable only here, once its last text item index is known;
                    // the target was created at <a with its start index.
                    focusables.addElement (target);
                    target = null;
                    
                    link = null;
                    inElement = 0;
                    continue;
                  }
                else
                  if (s.equals ("</tag>"))
                  {
                    gr.setFont (Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, gr.getFont ().getSize ()));
                    gr.setColor (color);
                    
                    target.endIndex = items.size () - 1;
                    focusables.addElement (target);
                    target = null;
                    
                    tagId = null;
                    tagType = 0;
                    inElement = 0;
                    continue;
                  }
                else
                  if (inHeader)
                  {
                    // Right after <html>, the next unrecognised line is skipped and header mode
                    // ends.
                    inHeader = false;
                    continue;
                  }
                  else
                    if (inTitle)
                    {
                      // Only the most recent line before </title> or </textarea> is kept.
                      innerText = s;
                      continue;
                    }
                
            // case BR
            if (s.equals ("<br>"))
            {
              // If the next row still lies beside a float, it is indented by floatWidth; otherwise
              // it starts at the left margin 2.
              if (currentY + lineHeight < floatBottom)
              {
                resetX = floatWidth;
                currentX = floatWidth;
              }
              else
              {
                resetX = 2;
                currentX = 2;
              }
              
              currentY += lineHeight;
              lineHeight = gr.getFont ().getHeight ();
              contentHeight = currentY;
              continue;
            }
                      
            // Closing tags other than </option> and </select> are ignored here; those two finish
            // select parsing.
            if (s.startsWith ("</"))
            {
              if (s.equals ("</option>"))
              {
                // The option label was filled from the text line after <option, because text
                // inside a select is not laid out.
                select.items.addElement (option);
                option = null;
              }
              else
                if (s.equals ("</select>"))
                {
                  inSelect = false;
                  // Resets the cursor after all options are in, so it reflects the final option
                  // list.
                  select.resetCursor ();
                  // The target points at the index the select item is about to receive, so it must
                  // be created before the addElement below.
                  target = new FocusTarget (items.size (), items.size ());
                  focusables.addElement (target);
                  
                  if (form != null)
                    form.addFieldIndex (items.size ());

                  // put the select/combobox in the list for painting
                  items.addElement (createSelectItem (select, resetX, currentY, select.width, rowHeight));
                  select = null;
                  
                  currentX = 2;
                  resetX = 2;
                  // A select occupies a full row of height rowHeight, and any float is cancelled.
                  currentY += rowHeight;
                  contentHeight = currentY;
                  lineHeight = gr.getFont ().getHeight ();
                  imageHeight = 0;
                  floatBottom = 0;
                }
                
              continue;
            }
              
            if (s.startsWith ("<"))
            {
              // All opening tags are parsed for attributes up front; each branch below picks the
              // keys it needs.
              Vector   attrs = parseAttributes (s);
              String  attr;
              
              if (s.startsWith ("<textarea"))
              {
                // Setting inTitle routes the following text line into innerText for </textarea>.
                tarea = new TextAreaSpec ();
                inTitle = true;
                  
                for (int j = 0; j < attrs.size (); ++j)
                {
                  attr = (String) attrs.elementAt (j);
                    
                  // The offsets skip key, equals sign and opening quote, and drop the closing
                  // quote: name="msg" gives msg and rows="3" gives 3.
                  if (attr.toLowerCase ().startsWith ("name="))
                    tarea.name = attr.substring (6, attr.length () - 1);
                  else
                    if (attr.toLowerCase ().startsWith ("rows="))
                      tarea.rows = Integer.parseInt (attr.substring (6, attr.length () - 1));
                    else
                      if (attr.toLowerCase ().startsWith ("cols="))
                      {
                        int p = Integer.parseInt (attr.substring (6, attr.length () - 1));
                        // Column counts map to widths: 5 gives half of contentWidth, 7 gives three
                        // quarters, and 10 gives the full width minus 4; other values leave the
                        // width as TextAreaSpec holds it.
                        if (p == 5)
                          tarea.width = contentWidth / 2;
                        else
                          if (p == 7)
                            tarea.width = contentWidth / 4 * 3;
                          else
                            if (p == 10)
                              tarea.width = contentWidth - 4;
                      }
                      else
                        if (attr.toLowerCase ().startsWith ("alt="))
                          tarea.altText = attr.substring (5, attr.length () - 1);
                }
                
                // The field index and focus target use items.size() now; the text area item itself
                // is added at </textarea>, at that same index.
                if (form != null)
                  form.addFieldIndex (items.size ());
                
                target = new FocusTarget (items.size (), items.size ());
                focusables.addElement (target);                
                continue;
              }
              else
                if (s.startsWith ("<body"))
                {
                  inHeader = false;
                  color = 0;
                  
                  for (int j = 0; j < attrs.size (); ++j)
                  {
                    attr = (String) attrs.elementAt (j);
                      
                    if (attr.toLowerCase ().startsWith ("bgcolor="))
                    {
                      // bgcolor="..." is cut after its 9 leading characters and the quote is
                      // dropped before parsing.
                      backgroundColor = CameraSupport.parseColor (attr.substring (9, attr.length () - 1));
                    }
                    else
                      if (attr.toLowerCase ().startsWith ("background="))
                      {
                        // A background image is queued like an inline image but with item index
                        // -1, which onImageLoaded stores as backgroundImage.
                        UserProfile p = new UserProfile ((short) 999);
                        p.addField (new ProfileField ((short) 1, attr.substring (12, attr.length () - 1)));
                        p.addField (new ProfileField ((short) 2, -1));
                        backgroundImages.addElement (p);
                        ++MainCanvas2.imagesTotal;
                      }
                      else
                        if (attr.toLowerCase ().equals ("stretched"))
                          stretchBackground = true;
                  }
                  
                  continue;
                }
                else
                  if (s.startsWith ("<p"))
                  {
                    // Each <p> resets the colour to black unless it carries style="color:...".
                    color = 0;
                    
                    // parse attributes, currently only "color"
                    for (int j = 0; j < attrs.size (); ++j)
                    {
                      attr = (String) attrs.elementAt (j);
                      
                      // The 13 characters of style="color: are skipped and the closing quote is
                      // dropped.
                      if (attr.toLowerCase ().startsWith ("style=\"color:"))
                        color = CameraSupport.parseColor (attr.substring (13, attr.length () - 1));
                    }
                    
                    gr.setColor (color);                  
                    continue;
                  }
                  else
                    if (s.startsWith ("<a"))
                    {
                      // Link text is blue and underlined at the current size; the closing tag
                      // restores both.
                      inElement = 1;
                      gr.setColor (0x0000FF);
                      gr.setFont (Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, gr.getFont ().getSize ()));
                      
                      for (int j = 0; j < attrs.size (); ++j)
                      {
                        attr = (String) attrs.elementAt (j);
                    
                        if (attr.toLowerCase ().startsWith ("href="))
                          link = CameraSupport.resolveUrl (attr.substring (6, attr.length () - 1), baseUrl);
                      }
                      
                      // start the focusable item; its end index is set by the text inside the link and by </a>
                      target = new FocusTarget (items.size (), items.size ());
                      // Stores the resolved href; activate returns it for focus targets whose type
                      // is 0.
                      target.url = link;
                      continue;
                    }
                    else
                      if (s.startsWith ("<tag"))
                      {
                        // <tag behaves like a link, but carries an id and numeric type that
                        // activate reports instead of a URL.
                        inElement = 1;                      
                        gr.setColor (0x0000FF);
                        gr.setFont (Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, gr.getFont ().getSize ()));
                        
                        for (int j = 0; j < attrs.size (); ++j)
                        {
                          attr = (String) attrs.elementAt (j);
                      
                          if (attr.toLowerCase ().startsWith ("id="))
                            tagId = attr.substring (4, attr.length () - 1);
                          else
                            if (attr.toLowerCase ().startsWith ("type="))
                              tagType = Integer.parseInt (attr.substring (6, attr.length () - 1));
                        }
                        
                        // As with links, the target enters focusables only at the matching closing
                        // tag.
                        target = new FocusTarget (items.size (), items.size ());
                        target.type = tagType;
                        target.tagId = tagId;
                        continue;
                      }
                      else
                        if (s.startsWith ("<img"))
                        {
                          String  src = "";
                          int      valignment = 0;
                          boolean floating = false;
                          int      vSpace = 0;
                          int      hSpace = 0;
                          // An image row starts with zero height; rows are advanced by the image
                          // branches below rather than by the text row height.
                          lineHeight = 0;
                          imageWidth = 0;
                          imageHeight = 0;
                          
                          for (int j = 0; j < attrs.size (); ++j)
                          {
                            attr = (String) attrs.elementAt (j);
                            
                            if (attr.toLowerCase ().startsWith ("src="))
                              src = attr.substring (5, attr.length () - 1);
                            else
                              if (alignment == ALIGN_LEFT && attr.toLowerCase ().startsWith ("style=\"float:"))
                              {
                                // Floating is only honoured outside a centered block; a value
                                // containing "right" sets the image alignment to right.
                                floating = true;
                                
                                if (attr.toLowerCase ().indexOf ("right") != -1)
                                  valignment = ALIGN_RIGHT;
                              }
                              else
                                if (attr.toLowerCase ().startsWith ("hspace="))
                                  hSpace = Integer.parseInt (attr.substring (8, attr.length () - 1));
                                else
                                  if (attr.toLowerCase ().startsWith ("vspace="))
                                    vSpace = Integer.parseInt (attr.substring (8, attr.length () - 1));
                                  else
                                    if (attr.toLowerCase ().startsWith ("width="))
                                      imageWidth = parseSize (attr.substring (7, attr.length () - 1));
                                    else
                                      if (attr.toLowerCase ().startsWith ("height="))
                                        imageHeight = parseSize (attr.substring (8, attr.length () - 1));
                          }
                          
                          // The width plus both horizontal spaces is compared and stored.
                          if (imageWidth + 2 * hSpace > maxImageWidth)
                            maxImageWidth = imageWidth + 2 * hSpace;
                          
                          // Queues the image load; field 2 is items.size(), which is the index the
                          // image item below will take.
                          UserProfile p = new UserProfile ((short) 999);
                          p.addField (new ProfileField ((short) 1, src));
                          p.addField (new ProfileField ((short) 2, items.size ()));
                          
                          backgroundImages.addElement (p);
                          
                          // use case: image where width is > than the screen
                          if (imageWidth > contentWidth)
                          {
                            // Oversized images are placed left at hSpace in a row of their own;
                            // the horizontal scroll range covers the overflow.
                            items.addElement (createImageItem (null, hSpace, currentY + vSpace, ALIGN_LEFT, imageWidth, imageHeight));
                            currentY += imageHeight + 2 * vSpace;
                          }
                          // use case: image that uses half or less of the width
                          else
                            if (imageWidth <= contentWidth / 2 && alignment == ALIGN_LEFT)
                            {
                              // Narrow images in left-aligned text start at hSpace; the alignment
                              // passed is right for a right float and left otherwise.
                              items.addElement (createImageItem (null, hSpace, currentY + vSpace, alignment == ALIGN_CENTER ? ALIGN_CENTER : valignment, imageWidth, imageHeight));
                              
                              // case: floating image - the following text is laid out beside it
                              if (floating)
                              {
                                // Example: currentY 20, height 40, vSpace 2 and width 50, hSpace 3
                                // give floatBottom 64 and floatWidth 56, so following text starts
                                // at x 56 until y 64.
                                floatBottom = currentY + imageHeight + 2 * vSpace;
                                floatWidth = imageWidth + 2 * hSpace;
                                resetX = floatWidth;
                                currentX = floatWidth;
                              }
                              else
                                // case: the next sequence of text needs to be dropped after me
                                currentY += imageHeight + 2 * vSpace;                            
                            }
                            // use case: image that uses more than half the width (and less than the full width)
                            else
                            {
                              // Wider images, and any image in centered mode, get a row of their
                              // own; centered ones are positioned by createImageItem.
                              items.addElement (createImageItem (null, hSpace, currentY + vSpace, alignment == ALIGN_CENTER ? ALIGN_CENTER : valignment, imageWidth, imageHeight));
                              currentY += imageHeight + 2 * vSpace;
                            }
                          
                          contentHeight = currentY;
                          // Counts the image for the loading progress that paint uses to choose
                          // the placeholder icon.
                          ++MainCanvas2.imagesTotal;
                          continue;
                        }
                      else
                        if (s.startsWith ("<form"))
                        {
                          // Method defaults to get; the method value is lower-cased and action is
                          // resolved against baseUrl.
                          String  method = "get";
                          String  action = "";
                          
                          for (int j = 0; j < attrs.size (); ++j)
                          {
                            attr = (String) attrs.elementAt (j);
                            
                            if (attr.toLowerCase ().startsWith ("method="))
                              method = attr.substring (8, attr.length () - 1).toLowerCase ();
                            else
                              if (attr.toLowerCase ().startsWith ("action="))
                                action = CameraSupport.resolveUrl (attr.substring (8, attr.length () - 1), baseUrl);
                          }

                          // A new form replaces any earlier one, so later fields register only
                          // with the newest form.
                          form = new FormRequest (method, action);
                          continue;
                        }
              else
                if (s.startsWith ("<input"))
                {
                  // Defaults: no type means text, and size 5 gives a half-width field.
                  String  type = "";
                  String  name = "";
                  String  value = "";
                  String altValue = "";
                  int     iSize = 5;
                  boolean checked = false;
                  
                  for (int j = 0; j < attrs.size (); ++j)
                  {
                    attr = (String) attrs.elementAt (j);
                    
                    if (attr.toLowerCase ().startsWith ("type="))
                      type = attr.substring (6, attr.length () - 1);
                    else
                      if (attr.toLowerCase ().startsWith ("name="))
                        name = attr.substring (6, attr.length () - 1);
                      else
                        if (attr.toLowerCase ().startsWith ("value="))
                          value = attr.substring (7, attr.length () - 1);
                        else
                          if (attr.toLowerCase ().equals ("checked"))
                            checked = true;
                          else
                            if (attr.toLowerCase ().startsWith ("alt="))
                              altValue = attr.substring (5, attr.length () - 1);
                            else
                              if (attr.toLowerCase ().startsWith ("size="))
                                iSize = Integer.parseInt (attr.substring (6, attr.length () - 1));
                  }
                  
                  if (type.length () == 0)
                    type = "text";
                    
                  // Hidden inputs create no item; without an open form they are dropped.
                  if (type.equals ("hidden") && form != null)
                  {
                    form.addParam (new HiddenField (name, value));
                    continue;
                  }
                  
                  if (type.equals ("text") || type.equals ("password"))
                  {
                    boolean hidden = false;
                    
                    if (type.equals ("password"))
                      hidden = true;
                      
                    // Same size mapping as selects: 5 gives half, 7 gives three quarters, and any
                    // other value gives full width minus 4.
                    int width;
                    
                    if (iSize == 5)
                      width = contentWidth / 2;
                    else
                      if (iSize == 7)
                        width = contentWidth / 4 * 3;
                      else
                        width = contentWidth - 4;
                    
                    // The target, the form index and the item all use the same index, so this
                    // order of calls keeps them aligned.
                    target = new FocusTarget (items.size (), items.size ());
                    focusables.addElement (target);
                    
                    if (form != null)
                      form.addFieldIndex (items.size ());
                      
                    items.addElement (createInputItem (name, value, altValue, hidden, resetX, currentY, width, rowHeight));
                  }
                  else
                    if (type.equals ("submit") || type.equals ("reset"))
                    {
                      target = new FocusTarget (items.size (), items.size ());
                      focusables.addElement (target);
                      
                      if (form != null)
                        form.addFieldIndex (items.size ());
                        
                      // Submit and reset produce the same button item, sized to the width of its
                      // value text in the current font; only a submit button holds its form.
                      items.addElement (createButtonItem (value, resetX, currentY, gr.getFont ().stringWidth (value), rowHeight));
                      if (form != null && type.equals ("submit"))
                        buttonForms.put (items.lastElement (), form);
                    }
                    else
                    {
                      if (type.equals ("checkbox"))
                      {
                        target = new FocusTarget (items.size (), items.size ());
                        focusables.addElement (target);
                        
                        if (form != null)
                          form.addFieldIndex (items.size ());
                          
                        // A checkbox is 12 pixels wide at resetX + 2; the row does not advance, so
                        // its label text follows on the same row indented to 18.
                        items.addElement (createCheckboxItem (name, checked, resetX + 2, currentY, 12, rowHeight));
                        floatWidth = 18;
                        resetX = floatWidth;
                        currentX = floatWidth;
                        // The row is at least 12 pixels tall so the box fits.
                        lineHeight = gr.getFont ().getHeight () > 12 ? gr.getFont ().getHeight () : 12;
                      }
                      
                      // Checkboxes and any other input type skip the row advance below.
                      continue;
                    }
                  
                  // text fields and buttons take a row of their own
                  resetX = 2;
                  currentX = 2;
                  currentY += rowHeight;
                  contentHeight = currentY;
                  lineHeight = gr.getFont ().getHeight ();
                  continue;
                }
                else
                  // handle select/combobox
                  if (s.startsWith ("<select"))
                  {
                    // While inSelect is true, text lines become option labels instead of laid-out
                    // text.
                    inSelect = true;
                    int size = 5;
                    String name = "";
                    
                    for (int j = 0; j < attrs.size (); ++j)
                    {
                      attr = (String) attrs.elementAt (j);
                      
                      if (attr.toLowerCase ().startsWith ("name="))
                        name = attr.substring (6, attr.length () - 1);
                      else
                        if (attr.toLowerCase ().startsWith ("size="))
                          size = Integer.parseInt (attr.substring (6, attr.length () - 1));
                    }
                      
                    int width;
                    
                    if (size == 5)
                      width = contentWidth / 2;
                    else
                      if (size == 7)
                        width = contentWidth / 4 * 3;
                      else
                        width = contentWidth - 4;
                    
                    // Options are collected into a fresh vector and the select item is created at
                    // </select>.
                    select = new ScrollableList (name, resetX, currentY, 0, width, null);
                    select.items = new Vector ();
                    continue;
                  }
                  else
                    if (s.startsWith ("<option"))
                    {
                      String value = "";
                      
                      for (int j = 0; j < attrs.size (); ++j)
                      {
                        attr = (String) attrs.elementAt (j);
                        
                        if (attr.toLowerCase ().startsWith ("value="))
                          value = attr.substring (7, attr.length () - 1);
                        else
                          if (attr.toLowerCase ().equals ("selected"))
                            select.selectedIndex = select.items.size ();
                      }
                      
                      // The label is filled from the next text line; "selected" stores the index
                      // this option will take, since it is added at </option>.
                      option = new SelectOption3 (null, value);
                      continue;
                    }
            }
            else
            {              
              // Text line: decode entities, split into words, and place the words with wrapping.
              if (!inSelect)
              {
                if (s.indexOf ('&') >= 0)
                {
                  // replace numeric character references by '*'
                  int p;
                  
                  // Example: a&#233;b becomes a*b; an "&#" with no following ';' stops the loop
                  // and is left as it is.
                  while ((p = s.indexOf ("&#")) != -1)
                  {
                    int q = p;
                  
                    for (int j = p; j < s.length (); ++j)
                      if (s.charAt (j) == ';')
                      {
                        q = j;
                        break;
                      }
                    
                    // no ';'?
                    if (q == p)
                      break;
                    
                    s = s.substring (0, p) + "*" + s.substring (q + 1);
                  }
                  
                  // convert a few commmon html chars
                  s = CameraSupport.replace (s, "&copy;", "(c)");
                  // Only these named entities are converted; any others stay literal.
                  s = CameraSupport.replace (s, "&amp;", "&");
                  s = CameraSupport.replace (s, "&lt;", "<");
                  s = CameraSupport.replace (s, "&gt;", ">");
                  s = CameraSupport.replace (s, "&nbsp;", " ");
                }
                
                int    j;
                int     k = 0;
                    
                // split the string in tokens at each space; a leading space becomes a token of its own
                Vector v = new Vector ();
                    
                // j is an absolute index, so only a space at position 0 gives the " " token; two
                // adjacent spaces give an empty token.
                while ((j = s.indexOf (" ", k)) >= 0)
                {
                  if (j > 0)
                    v.addElement (s.substring (k, j));
                  else
                    v.addElement (" ");
                  
                  k = j + 1;
                }
                    
                // The remainder after the last space is always added, so a text with no spaces
                // yields a single token.
                v.addElement (s.substring (k, s.length ()));
                        
                // track the deepest height of this element
                lineHeight = lineHeight > gr.getFont ().getHeight () ? lineHeight : gr.getFont ().getHeight ();
                      
                for (j = 0; j < v.size (); ++j)
                {
                  // m is the word width in the current font; the branches below use it to advance
                  // currentX.
                  int m = gr.getFont ().stringWidth (v.elementAt (j).toString ());
                    
                  // texts
                  if (part.length () > 0 && gr.getFont ().stringWidth (" ") + m <= contentWidth - currentX)
                  {
                    // The word joins the pending line with a space when both fit in the space left
                    // on the row.
                    part = part.concat (" " + v.elementAt (j));
                    currentX += gr.getFont ().stringWidth (" ") + m;
                  }
                  else
                    // start a new line
                    if (part.length () == 0 && gr.getFont ().stringWidth (v.elementAt (j).toString ()) <= contentWidth - currentX)
                    {
                      // The first word of a pending line is taken when it fits the space left.
                      part = v.elementAt (j).toString ();
                      currentX += m;
                    }
                    else
                      // the word doesn't fit into the width beside the float - break it over as many lines as needed
                      if (gr.getFont ().stringWidth (v.elementAt (j).toString ()) > contentWidth - floatWidth)
                      {
                        // A word wider than the space beside the float is broken into pieces, each
                        // as long as fits in contentWidth - floatWidth, each emitted as its own
                        // item on a new row.
                        String  t = v.elementAt (j).toString ();
                          
                        do
                        {
                          // u counts the characters that fit, measured with the font of gr; with a
                          // 100-pixel width and 8-pixel characters, u reaches 12.
                          int u = 0;
                            
                          while (t.length () >= u + 1)
                            if (part.length () > 0 && gr.getFont ().stringWidth (part + " " + t.substring (0, u + 1)) <= contentWidth - floatWidth)
                              ++u;
                            else
                              if (part.length () == 0 && gr.getFont ().stringWidth (t.substring (0, u + 1)) <= contentWidth - floatWidth)
                                ++u;
                              else
                                break;
                                
                          // The first piece may share its row with the pending text; later pieces
                          // stand alone.
                          if (part.length () > 0)
                            items.addElement (createTextItem (part + " " + t.substring (0, u), gr, resetX, currentY, ALIGN_LEFT, gr.getFont ().getSize (), inElement != 0 ? 7 : 1));
                          else
                            items.addElement (createTextItem (t.substring (0, u), gr, resetX, currentY, ALIGN_LEFT, gr.getFont ().getSize (), inElement != 0 ? 7 : 1));
                            
                          part = "";
                          t = t.substring (u, t.length ());
                          currentY += lineHeight;
                          lineHeight = gr.getFont ().getHeight ();
                            
                          // Rows still beside the float keep its indent; once below it, floatWidth
                          // is cleared so later rows use the full width.
                          if (currentY < floatBottom)
                          {
                            resetX = floatWidth;
                            currentX = gr.getFont ().stringWidth (t) + floatWidth;
                          }
                          else
                          {
                            resetX = 2;
                            currentX = gr.getFont ().stringWidth (t) + 2;
                            // float finished
                            floatWidth = 0;
                            imageHeight = 0;
                          }
                        }
                        while (gr.getFont ().stringWidth (t) > contentWidth - floatWidth);
                          
                        // The final piece that fits becomes the pending line, so following words
                        // can join it.
                        part = t;
                      }
                      else
                      {
                        // flush the current line and continue with this word on the next line
                        if (j != 0)
                        {
                          // When j is 0 nothing is pending from this run, so only later words
                          // flush the pending line.
                          items.addElement (createTextItem (part, gr, resetX, currentY, ALIGN_LEFT, gr.getFont ().getSize (), inElement != 0 ? 7 : 1));
                          
                          if (link != null)
                            target.endIndex = items.size () - 1;
                        }
                       
                        for (int h = items.size () - 1;
                          alignment == ALIGN_CENTER && h >= 0 && (((FormItem2) items.elementAt (h)).type == 1 || ((FormItem2) items.elementAt (h)).type == 7) &&
                          ((FormItem2) items.elementAt (h)).y == currentY;
                          --h)
                        {
                          ((FormItem2) items.elementAt (h)).alignment = ALIGN_CENTER;
                          ((FormItem2) items.elementAt (h)).x += (contentWidth - currentX) / 2;
                        }
                       
                        // Wrap: the word starts the next row, which advances by the tallest
                        // element of the finished row.
                        part = v.elementAt (j).toString ();
                        currentY += lineHeight;
                        lineHeight = gr.getFont ().getHeight ();
                     
                        if (currentY < floatBottom)
                        {
                          resetX = floatWidth;
                          currentX = (m + floatWidth);
                        }
                        else
                        {
                          resetX = 2;
                          currentX = m + 2;
                          // float finished
                          floatWidth = 0;
                          imageHeight = 0;
                        }
                      }
                            
                  // The last word of the run always flushes as an item; currentX moves on by a
                  // space and resetX follows it, so text after a style change continues on the
                  // same row.
                  if (part != null && part.length () > 0 && j == v.size () - 1)
                  {
                    items.addElement (createTextItem (part, gr, resetX, currentY, ALIGN_LEFT, gr.getFont ().getSize (), inElement != 0 ? 7 : 1));
                    // Example: a run ending at currentX 90 with a 3-pixel space leaves currentX
                    // and resetX at 93 for the next run.
                    currentX += gr.getFont ().stringWidth (" ");
                    resetX = currentX;
                    part = "";
                 
                    if (link != null)
                      target.endIndex = items.size () - 1;
                  }
                }
              }
              else
                // store the option label
                if (option != null)
                  option.label = s;
            }
        }
          
        // The first page window ends a row higher when horizontal scrolling is needed, to leave
        // room for the arrows. With lineHeight 16 and height 208, it is 160 or else 176.
        scrollLimit = maxImageWidth > contentWidth ? screenHeight - 3 * this.lineHeight : screenHeight - 2 * this.lineHeight;
        
        // Focus starts on the first target even if it lies below the first page.
        if (focusables.size () > 0)
          focusIndex = 0;
        
        if (backgroundImages.size () > 0)
        {
          // imagesLoaded counts the record in flight: 1 means the first record has been requested
          // and the next one comes from onImageLoaded.
          MainCanvas2.imagesTotal = backgroundImages.size ();
          MainCanvas2.imagesLoaded = 1;
        }
        
        // Requests only the first image; each answer triggers the next, so at most one request is
        // pending.
        if (backgroundImages.size () > 0)
          listener.requestImage (((UserProfile) backgroundImages.elementAt (MainCanvas2.imagesLoaded - 1)).getString ((short) 1), ((UserProfile) backgroundImages.elementAt (MainCanvas2.imagesLoaded - 1)).getInteger ((short) 2).intValue ());
      }
    }
  }
  

  /**
   * Builds a text item; its right edge comes from the measured text width and its bottom from the
   * font height of gr at call time. The subscript argument is not stored.
   */
  public FormItem2 createTextItem (String text, Graphics gr, int currentX, int currentY, int align, int subscript, int type)
  {
    FormItem2 item = new FormItem2 ();
    item.type = type;
    item.alignment = align;
    item.label = new LinkLabel3 (gr, text);
    item.x = currentX;
    item.y = currentY;
    item.right = currentX + gr.getFont ().stringWidth (text);
    item.bottom = currentY + gr.getFont ().getHeight ();
    
    return item;
  }  
  

  /**
   * Builds an image item with no image yet; onImageLoaded fills it. For centered images x is
   * centered in contentWidth, and right is computed from that x.
   */
  public FormItem2 createImageItem (Image image, int currentX, int currentY, int align, int width, int height)
  {
    FormItem2 item  = new FormItem2 ();
    item.type = 5;
    item.alignment = align;
    
    if (align == ALIGN_CENTER)
      item.x = contentWidth / 2 - width / 2;
    else
      item.x = currentX;

    item.y = currentY;
    item.right = item.x + width;
    item.bottom = currentY + height;
    item.image = image;
    
    return item;
  }  
  

  /**
   * Text input item of type 4 covering width by height from (x, y); the boolean marks a password
   * field.
   */
  public FormItem2 createInputItem (String n, String v, String l, boolean b, int x, int y, int width, int height)
  {
    FormItem2        item = new FormItem2 ();
    item.input = new TextInputItem (n, v, l, b);
    item.type = 4;
    item.x = x;
    item.y = y;
    item.right = x + width;
    item.bottom = y + height;
    return item;
  }
  

  /**
   * Select item of type 6 wrapping the parsed ScrollableList.
   */
  public FormItem2 createSelectItem (ScrollableList s, int currentX, int currentY, int width, int height)
  {
    FormItem2        item = new FormItem2 ();
    item.select = s;
    item.type = 6;
    item.x = currentX;
    item.y = currentY;
    item.right = currentX + width;
    item.bottom = currentY + height;
    return item;
  }
  

  /**
   * Button item of type 2; activate turns it into the form request.
   */
  public FormItem2 createButtonItem (String v, int currentX, int currentY, int width, int height)
  {
    FormItem2        item = new FormItem2 ();
    item.button = new GradientButton2 (v);
    item.type = 2;
    item.x = currentX;
    item.y = currentY;
    item.right = currentX + width;
    item.bottom = currentY + height;
    return item;
  }
  

  /**
   * Text area item of type 8.
   */
  public FormItem2 createTextAreaItem (int currentX, int currentY, int width, int height, TextAreaSpec s)
  {
    FormItem2        item = new FormItem2 ();
    item.textArea = s;
    item.type = 8;
    item.x = currentX;
    item.y = currentY;
    item.right = currentX + width;
    item.bottom = currentY + height;
    return item;
  }
  

  /**
   * Checkbox item of type 3.
   */
  public FormItem2 createCheckboxItem (String n, boolean c, int currentX, int currentY, int width, int height)
  {
    FormItem2        item = new FormItem2 ();
    item.checkbox = new CheckBox3 (n, c);
    item.type = 3;
    item.x = currentX;
    item.y = currentY;
    item.right = currentX + width;
    item.bottom = currentY + height;
    return item;
  }
  

  /**
   * Receives the bytes of the image in flight, stores the image in its item (or as the background
   * for index -1), then advances through the queue. A queued source seen earlier reuses that
   * earlier image without a new request; the first source not seen before is requested and the
   * method stops until its answer arrives. With null data, nothing is stored and the chain still
   * moves on.
   */
  public void onImageLoaded (byte[] data, int index, int contentWidth)
  {
    if (backgroundImages.size () > 0)
    {
      synchronized (items)
      {
        if (data != null)
        {
          try
          {
            // Decodes the whole byte array as one image.
            Image loaded = Image.createImage (data, 0, data.length);
            
            if (index != -1)
              ((FormItem2) items.elementAt (index)).image = loaded;
            else
              backgroundImage = loaded;
          }
          catch (IllegalArgumentException e) {}
        }
        
        // reuse the image of the first entry with the same src; request the next image that isn't loaded yet
        ++MainCanvas2.imagesLoaded;
        Image live = null;
        String url;
        int k;
        int h;
        
        // imagesLoaded is now the 1-based number of the record to handle next; the loop stops
        // after the last record.
        while (MainCanvas2.imagesLoaded <= MainCanvas2.imagesTotal)
        {
          url = ((UserProfile) backgroundImages.elementAt (MainCanvas2.imagesLoaded - 1)).getString ((short) 1);
          h = ((UserProfile) backgroundImages.elementAt (MainCanvas2.imagesLoaded - 1)).getInteger ((short) 2);
          
          // The search includes the current record, so it always finds a match, at least the
          // record itself.
          for (k = 0; k <= MainCanvas2.imagesLoaded - 1; ++k)
            if (((UserProfile) backgroundImages.elementAt (k)).getString ((short) 1).equals (url))
            {
              int p = ((UserProfile) backgroundImages.elementAt (k)).getInteger ((short) 2);
                
              // Index -1 marks the background record, whose image is held in backgroundImage.
              if (p != -1)
                live = ((FormItem2) items.elementAt (p)).image;
              else
                live = backgroundImage;
                
              break;
            }
              
          // No image yet means the first match was the current record or a record not yet loaded,
          // so its source is requested and the loop waits for the next call.
          if (live == null)
          {
            listener.requestImage (((UserProfile) backgroundImages.elementAt (MainCanvas2.imagesLoaded - 1)).getString ((short) 1), ((UserProfile) backgroundImages.elementAt (MainCanvas2.imagesLoaded - 1)).getInteger ((short) 2).intValue ());
            break;
          }
          else
          {
            if (h != -1)
              ((FormItem2) items.elementAt (h)).image = live;
            else
              backgroundImage = live;
            // A reused image needs no request, so the loop moves straight on to the next record.
            ++MainCanvas2.imagesLoaded;
          }
        }
      }
    }
  }

  
  /**
   * Draws background, visible items, the animation icon, title, status line, an open option list
   * and the scroll arrows, in that order so later layers cover earlier ones. Items are shifted by
   * scrollX and scrollY and down one lineHeight for the title row. Returns whether any item of the
   * focused target was reached before the painting loop stopped.
   */
  public boolean paint (Graphics gr)
  {
    int focusStart = -1;
    int focusLimit = -1;
    boolean hasFocus = false;
    int i = 0;
    
    // Clears the whole screen with the page colour first.
    gr.setColor (backgroundColor);
    gr.fillRect (0, 0, screenWidth, screenHeight);
    
    if (backgroundImage != null)
    {
      // A stretched background is scaled to the screen; otherwise it is centered on the content
      // area. Anchor 20 is TOP | LEFT in MIDP.
      if (stretchBackground)
        gr.drawImage (CameraSupport.scaleImage (backgroundImage, screenWidth, screenHeight), 0, 0, 20);
      else
        gr.drawImage (backgroundImage, contentWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
    }
    
    // The focused target's index range decides which items are drawn highlighted.
    if (focusIndex != -1)
    {
      focusStart = ((FocusTarget) focusables.elementAt (focusIndex)).startIndex;
      focusLimit = ((FocusTarget) focusables.elementAt (focusIndex)).endIndex;
    }
    
    // pagination: break if we reach the first item beyond our range
    FormItem2     item;
    
    for (i = 0; i <= items.size () - 1; ++i)
    {
      item = (FormItem2) items.elementAt (i);
      
      // Items are created in the order layout moves down the page, so the first one below the
      // window ends the loop.
      if (item.y > scrollLimit)
        break;
      
      // hasFocus is set even for items above scrollY that are not drawn.
      boolean focus = (focusIndex != -1 && i >= focusStart && i <= focusLimit);
      if (focus)
        hasFocus = true;
      
      // Only items whose bottom reaches into the window are drawn.
      if (item.bottom >= scrollY)
      {
        if (item.type == 1 || item.type == 7)
          item.label.paint (gr, item.x - scrollX, item.y - scrollY + lineHeight, focus);
        else
        {
          if (item.type == 5)
          {
            if (item.image != null)
            {
              // A focused image gets an outline and sets the status line.
              gr.drawImage (item.image, item.x - scrollX, item.y - scrollY + lineHeight, 20);
              
              if (focus)
              {
                gr.setColor (251, 202, 106);
                // The outline spans the width of the image item.
                gr.drawRect (item.x - scrollX, item.y - scrollY + lineHeight + 1, item.right - item.x, item.bottom - item.y - 2);
                statusText = "Go!";
              }
            }
            else
              gr.drawRGB (MainCanvas2.imagesLoaded <= MainCanvas2.imagesTotal ? MainCanvas2.getIcon (41) : MainCanvas2.getIcon (45), 0, 12, item.x + (item.right - item.x) / 2 - scrollX, item.y + (item.bottom - item.y) / 2 - scrollY + lineHeight, 12, 12, true);
          }
          else
            if (item.type == 4)
              item.input.paint (gr, item.x - scrollX, item.y - scrollY + lineHeight, item.right - scrollX, item.bottom - scrollY + lineHeight, focus);
            else
              if (item.type == 2)
                item.button.paint (gr, item.x - scrollX, item.y - scrollY + lineHeight, item.right - scrollX, item.bottom - scrollY + lineHeight, focus);
              else
                if (item.type == 6)
                  item.select.paint (gr, item.x - scrollX, item.y - scrollY + lineHeight, item.right - scrollX, item.bottom - scrollY + lineHeight, focus);
                else
                  if (item.type == 8)
                    item.textArea.paint (gr, item.x - scrollX, item.y - scrollY + lineHeight, item.right - scrollX, item.bottom - scrollY + lineHeight, focus);
                  else
                    if (item.type == 3)
                      item.checkbox.paint (gr, item.x - scrollX, item.y - scrollY + lineHeight, focus);
        }
      }
    }
    
    // The 12 by 12 animation frame sits right of the content, just above the status row.
    if (animating)
      gr.drawRGB (MainCanvas2.getIcon (animationFrame), 0, 12, contentWidth, MainCanvas2.screenHeight - 2 * lineHeight, 12, 12, true);
    
    // The title is drawn after the items so scrolled content never covers it.
    CameraSupport.drawTitle (gr, title, lineHeight, true);
    
    // The status text is cut to fit the width left of one lineHeight.
    if (statusText != null)
      gr.drawString (MainCanvas2.truncateText (statusText, screenWidth - lineHeight, gr), 2, screenHeight - lineHeight, 20);
    
    // While commandBusy is set, the focused item is a select whose option list is drawn on top of
    // everything.
    if (MainCanvas2.commandBusy)
    {
      item = (FormItem2) items.elementAt (((FocusTarget) focusables.elementAt (focusIndex)).startIndex);
      item.select.paintOptions (gr);
    }
    
    // paint scroll arrows
    if (scrollY > 0)
      MainCanvas2.drawArrowTopLeft (gr, screenWidth - lineHeight / 2, lineHeight + 4);
    
    // Down and up arrows appear when content lies above or below the window; the side arrows
    // appear when a wide image allows horizontal scrolling.
    if (scrollLimit < contentHeight)
      MainCanvas2.drawArrowBottomLeft (gr, screenWidth - lineHeight / 2, screenHeight - 2 * lineHeight);
    
    if (scrollX > 0)
      MainCanvas2.drawArrowTopRight (gr, 2, screenHeight - 2 * lineHeight + 6);
    
    if (maxImageWidth > contentWidth && maxImageWidth - scrollX - contentWidth > 0)
      MainCanvas2.drawArrowBottomRight (gr, screenWidth - lineHeight, screenHeight - 2 * lineHeight + 6);
    
    return hasFocus;
  }
  

  /**
   * Acts on the focused target through its first item. Links, tags and images return an array
   * whose first element is the target type as text and whose second is the URL (type 0) or the tag
   * id (type 2). Buttons return the form request. All other items change state and return null.
   */
  public String[] activate ()
  {
    synchronized (this)
    {
      FormItem2 item = (FormItem2) items.elementAt (((FocusTarget) focusables.elementAt (focusIndex)).startIndex);
      
      // links, tags and images return the target to open
      if (item.type == 7 || item.type == 5)
      {
        // The third element is never set.
        String[] p = new String[3];
      
        if (((FocusTarget) focusables.elementAt (focusIndex)).type == 0)
        {
          p[0] = "0";
          p[1] = ((FocusTarget) focusables.elementAt (focusIndex)).url;
        }
        else
          if (((FocusTarget) focusables.elementAt (focusIndex)).type == 2)
          {
            p[0] = "2";
            p[1] = ((FocusTarget) focusables.elementAt (focusIndex)).tagId;
          }
          else
            p[0] = ((FocusTarget) focusables.elementAt (focusIndex)).type + "";
            
        return p;
      }
      else
        if (item.type == 2)
        {
          FormRequest buttonForm = (FormRequest) buttonForms.get (item);
          return buttonForm != null ? buttonForm.buildRequest () : null;
        }
      else
        if (item.type == 6)
          // open the select's option list
          MainCanvas2.commandBusy = true;
        else
          if (item.type == 3)
            item.checkbox.checked = !item.checkbox.checked;
          else
            if (item.type == 4)
            {
              // Opens the text input screen prefilled with the current value and limited to 320
              // characters; setInputValue is the method that stores text into the focused input or
              // text area.
              MainCanvas2.inputPurpose = 47;
              canvas.showTextInput (item.input.description, item.input.value, 320, 0);
            }
            else
              if (item.type == 8)
              {
                MainCanvas2.inputPurpose = 47;
                canvas.showTextInput (item.textArea.altText, item.textArea.text, 320, 0);
              }
      
      return null;
    }
  }
  

  // cycles the options of the focused select
  public void cycleSelect ()
  {
    synchronized (this)
    {
      // Only a focused select is affected; other items are ignored.
      FormItem2     item = (FormItem2) items.elementAt (((FocusTarget) focusables.elementAt (focusIndex)).startIndex);
    
      if (item.type == 6)
        item.select.cycleOption ();
    }
  }
  
  
  /**
   * Writes into the focused text input or text area; other item types are left unchanged.
   */
  public void setInputValue (String v)
  {
    synchronized (this)
    {
      FormItem2     item = (FormItem2) items.elementAt (((FocusTarget) focusables.elementAt (focusIndex)).startIndex);
      
      if (item.type == 4)
        item.input.value = v;
      else
        if (item.type == 8)
          item.textArea.text = v;
    }
  }

  
  /**
   * Moves the window up by one view height and refocuses on the new page. Example: with viewHeight
   * 176 and scrollY 300, the window becomes 124 to 300; with scrollY 100, it becomes 0 to 176, or
   * 0 to contentHeight for short pages.
   */
  public void scrollUp ()
  {
    synchronized (this)
    {
      if (MainCanvas2.commandBusy)
        return;
        
      if (scrollY == 0)
        return;
      
      // move display up
      if (scrollY - viewHeight > 0)
      {
        // The old top becomes the new bottom, so pages do not overlap.
        scrollLimit = scrollY;
        scrollY -= viewHeight;
      }
      else
      {
        scrollY = 0;
        scrollLimit = contentHeight > viewHeight ? viewHeight : contentHeight;
      }
      
      // set the previous focus
      int i = 0;
      FormItem2 item;
      int x;
      
      // Searches from the start of focusables for a target whose first item lies strictly below
      // scrollY and above scrollLimit; target 0 is only used as the fallback.
      while (i + 1 <= focusables.size () - 1)
      {
        item = (FormItem2) items.elementAt (((FocusTarget) focusables.elementAt (i + 1)).startIndex);
        x = item.y;
         
        // Targets at or above the top of the window are passed over.
        if (x <= scrollY)
        {
          ++i;
          continue;
        }
  
        // x > currentScrollY 
        if (x < scrollLimit)
          ++i;
          
        break;
      }
      
      focusIndex = i;
    }
  }

  
  /**
   * Moves the window down by one view height and refocuses with the same search as scrollUp.
   * Example: with viewHeight 176 and contentHeight 500, the window goes from 0-176 to 176-352,
   * then is clamped to 324-500, after which further calls return at once.
   */
  public void scrollDown ()
  {
    synchronized (this)
    {
      if (MainCanvas2.commandBusy)
        return;
      
      if (scrollLimit == contentHeight)
        return;
      
      // move display down
      if (scrollLimit + viewHeight <= contentHeight)
      {
        // The old bottom becomes the new top.
        scrollY = scrollLimit;
        scrollLimit += viewHeight;
      }
      else
      {                        
        scrollLimit = contentHeight;
        // The last page is aligned to the end of the content, so it may overlap the previous page.
        scrollY = contentHeight <= viewHeight ? 0 : contentHeight - viewHeight;
      }
      
      // set the first focus on the page
      int i = 0;
      FormItem2 item;
      int x;
      
      while (i + 1 <= focusables.size () - 1)
      {
        item = (FormItem2) items.elementAt (((FocusTarget) focusables.elementAt (i + 1)).startIndex);
        x = item.y;
         
        if (x <= scrollY)
        {
          ++i;
          continue;
        }
  
        // x > currentScrollY 
        if (x < scrollLimit)
          ++i;
          
        break;
      }
      
      focusIndex = i;
    }
  }
  
  
  /**
   * Moves focus to the first target on a later row, since targets on the same row are reached with
   * scrollRight. It scrolls down 20 pixels when the next target is outside the upper three fifths
   * of the view, or when there is none. While an option list is open, it moves within the list
   * instead.
   */
  public void focusNext ()
  {
    synchronized (this)
    {
      FormItem2     item;
      
      // The open option list takes every down press.
      if (MainCanvas2.commandBusy)
      {
        item = (FormItem2) items.elementAt (((FocusTarget) focusables.elementAt (focusIndex)).startIndex);
        item.select.moveDown ();
        return;
      }
      
      // Skips targets whose first item shares the current row; x ends as the y of the first target
      // found on another row.
      if (focusIndex != -1 && focusIndex < focusables.size () - 1)
      {
        int i = focusIndex;
        item = (FormItem2) items.elementAt (((FocusTarget) focusables.elementAt (i)).startIndex);
        int currentY = item.y;
        int x = 0;
        boolean found = false;
                
        while (i + 1 <= focusables.size () - 1)
        {
          item = (FormItem2) items.elementAt (((FocusTarget) focusables.elementAt (i + 1)).startIndex);
          x = item.y;
                  
          // Example: scrollY 100 and threshold 105 give a limit of 205; a target at y 180 takes
          // focus at once, while one at y 300 waits for the view to scroll.
          if (x != currentY)
          {
            ++i;
            found = true;
            break;
          }
          
          ++i;
        }
                
        if (found)
        {
          // leave possibility for subsequent scroll down, if targets are on the next page
          if (scrollLimit >= contentHeight || x < scrollDownThreshold + scrollY)
            focusIndex = i;
          
          // the new focus lies within the upper three fifths of the view, so don't scroll
          if (x < scrollDownThreshold + scrollY)
            return;
        }
      }
      
      // move display down
      if (scrollLimit < contentHeight)
      {
        // Scrolling moves 20 pixels, or only what is left: with contentHeight - scrollLimit = 12
        // it moves 12.
        if (contentHeight - scrollLimit > 20)
        {
          scrollY += 20;
          scrollLimit += 20;
        }
        else
        {
          scrollY += contentHeight - scrollLimit;
          scrollLimit = contentHeight;
        }
      }
      
      // set the first focus once it has scrolled into the view
      if (focusIndex == -1 && focusables.size () > 0 && ((FormItem2) items.elementAt (((FocusTarget) focusables.elementAt (0)).startIndex)).y < scrollY + scrollDownThreshold)
        focusIndex = 0;
      
      statusText = null;
    }
  }


  /**
   * Mirror of focusNext: it moves focus to the nearest target on an earlier row while that target
   * is below the upper two fifths of the view or the view is at the top, and otherwise scrolls up
   * 20 pixels.
   */
  public void focusPrevious ()
  {
    synchronized (this)
    {
      FormItem2     item;
      
      if (MainCanvas2.commandBusy)
      {
        item = (FormItem2) items.elementAt (((FocusTarget) focusables.elementAt (focusIndex)).startIndex);
        item.select.moveUp ();
        return;
      }
      
      // Focus index 0 or -1 skips the search and only scrolls.
      if (focusIndex > 0)
      {
        int i = focusIndex;
        item = (FormItem2) items.elementAt (((FocusTarget) focusables.elementAt (i)).startIndex);
        int currentY = item.y;
        int x = 0;
        boolean found = false;
                
        while (i - 1 >= 0)
        {
          item = (FormItem2) items.elementAt (((FocusTarget) focusables.elementAt (i - 1)).startIndex);
          x = item.y;
                  
          // Targets sharing the focused row are skipped, so focus jumps a whole row.
          if (x != currentY)
          {
            --i;
            found = true;
            break;
          }
          
          --i;
        }
                
        if (found)
          // check if we are at the top (can't scroll up anymore) or have moved up within the same page
          if (scrollY == 0 || x > scrollUpThreshold + scrollY)
          {
            focusIndex = i;
                    
            // the new focus lies below the upper two fifths of the view, so don't scroll
            if (x > scrollUpThreshold + scrollY)
              return;
          }
      }
      
      // nothing to scroll up?
      if (scrollY == 0)
        return;
      
      // move display up
      if (scrollY > 20)
      {
        // Example: scrollY 12 gives scrollLimit minus 12 and scrollY 0.
        scrollY -= 20;
        scrollLimit -= 20;
      }
      else
      {
        scrollLimit -= scrollY;
        scrollY = 0;
      }
      
      statusText = null;
    }
  }
  
  
  /**
   * Moves focus to the previous target on the same row when that target starts right of scrollX,
   * then scrolls 20 pixels toward the left edge.
   */
  public void scrollLeft ()
  {
    synchronized (this)
    {
      if (MainCanvas2.commandBusy)
        return;
        
      // set the previous focus
      if (focusIndex > 0)
      {
        int currentY = ((FormItem2) items.elementAt (((FocusTarget) focusables.elementAt (focusIndex)).startIndex)).y;
        
        // Example: with scrollX 40, a target at x 10 is off screen and stays unfocused, while one
        // at x 60 takes focus.
        if (((FormItem2) items.elementAt (((FocusTarget) focusables.elementAt (focusIndex - 1)).startIndex)).y == currentY && scrollX < ((FormItem2) items.elementAt (((FocusTarget) focusables.elementAt (focusIndex - 1)).startIndex)).x)
          --focusIndex;
      }
      
      if (scrollX > 0)
      {
        // move display right
        if (scrollX - 20 > 0)
          scrollX -= 20;
        else
          scrollX = 0;
      }
    }
  }


  /**
   * Moves focus to the next target on the same row when its last item ends inside the view, then
   * scrolls right only when a wide image extends past the content width.
   */
  public void scrollRight ()
  {
    synchronized (this)
    {      
      if (MainCanvas2.commandBusy)
        return;
        
      // set the next focus
      if (focusIndex < focusables.size () - 1)
      {
        int currentY = ((FormItem2) items.elementAt (((FocusTarget) focusables.elementAt (focusIndex)).startIndex)).y;
      
        // The right edge used is that of the target's last item, so a wrapped link counts by where
        // it ends.
        if (((FormItem2) items.elementAt (((FocusTarget) focusables.elementAt (focusIndex + 1)).startIndex)).y == currentY && (scrollX + contentWidth) > ((FormItem2) items.elementAt (((FocusTarget) focusables.elementAt (focusIndex + 1)).endIndex)).right)
          ++focusIndex;
      }
      
      if (maxImageWidth > contentWidth)
      {
        // move display left, at most up to the right edge of the widest image
        int p = maxImageWidth - scrollX - contentWidth;
        // Example: maxImageWidth 300, contentWidth 163 and scrollX 120 leave p = 17, so scrollX
        // becomes 137; after that p is 0 and nothing moves.
        if (20 < p)
          scrollX += 20;
        else
        {
          if (p == 0)
            return;
          
          scrollX += p;
        }
      }
    }
  }
  
  
  /**
   * Each call starts a new thread; replacing animationThread makes any earlier thread leave its
   * loop at its next check.
   */
  public synchronized void startAnimation ()
  {
    animating = true;
    animationThread = new Thread (this);
    animationThread.start ();
  }
  
  
  /**
   * Clearing the reference ends run after its current sleep, up to one second later.
   */
  public synchronized void stopAnimation ()
  {
    animating = false;
    animationThread = null;
  }


  /**
   * Advances the frame once a second and repaints only the icon area until this thread is no
   * longer the current animationThread; an exception, such as an interrupted sleep, ends the loop.
   */
  public void run ()
  {
    Thread  myThread = Thread.currentThread ();
    
    try
    {
      while (myThread == animationThread)
      {
        // Frames wrap from 49 back to 46.
        if (animationFrame == 49)
          animationFrame = 46;
        else
          ++animationFrame;
          
        ((Canvas) canvas).repaint (contentWidth, MainCanvas2.screenHeight - 2 * lineHeight, contentWidth + 12, MainCanvas2.screenHeight - 2 * lineHeight + 12);
        Thread.sleep (1000);
      }
    }
    catch (Exception e) {}
  }
  
  
  /**
   * Repeats the static initialisation: reports the class load again and restores screen size,
   * empty title and font from MainCanvas2, for use after staticSuperCleaningRoutine.
   */
  public static void staticClinitSuperClone() {
    multime.MultiME.classLoaded("es");
    screenWidth = MainCanvas2.screenWidth;
    screenHeight = MainCanvas2.screenHeight;
    title = "";
    font = MainCanvas2.measureGraphics.getFont();
  }

  /**
   * Clears all static page state, releasing items, lines, form and focus targets; until the
   * statics are set again, the metrics are zero and the vectors null.
   */
  public static void staticSuperCleaningRoutine() {
    items = null;
    form = null;
    screenWidth = 0;
    screenHeight = 0;
    maxImageWidth = 0;
    contentWidth = 0;
    viewHeight = 0;
    linesPerPage = 0;
    title = null;
    statusText = null;
    lines = null;
    focusables = null;
    font = null;
    scrollUpThreshold = 0;
    scrollDownThreshold = 0;
    focusIndex = 0;
    rowHeight = 0;
    pageLoader = null;
    baseUrl = null;
  }
}
