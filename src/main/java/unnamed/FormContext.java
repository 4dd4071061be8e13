/*
 * Lays out a simple HTML page into positioned FormElement items and LinkRegion focus ranges, then
 * paints, scrolls and activates them. rawLines holds one tag or one text run per entry. layout
 * must run first: it consumes rawLines and builds items, links, the current form and an image
 * request queue, then focuses the first link. paint draws the items inside the scroll window, and
 * the scroll and page methods move that window and focusIndex across the links. activateItem,
 * setInputValue and clearSelection act on the focused item. Images are fetched one at a time
 * through ImageCallback, and loadImageData chains each next request. Most page state is static, so
 * every instance shares it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * Implements Runnable only for the busy indicator: run advances the cursor frame and repaints its
 * corner while cursorAnimating is set.
 */
public class FormContext implements Runnable {

    /**
     * Alignment codes are stored in FormElement.align. A right float passes 2 through
     * var_floatFrom, the same value as ALIGN_RIGHT.
     */
    public final int ALIGN_LEFT = 0;

    public final int ALIGN_CENTER = 1;

    public final int ALIGN_RIGHT = 2;

    /**
     * Every laid-out element, in the order layout appends them, which is roughly top to bottom.
     * LinkRegion start and end indexes and form element indexes point into this vector, so it must
     * not be reordered after layout.
     */
    public static Vector items;

    /**
     * The form whose opening tag was seen last during layout. Later inputs register their item
     * index and hidden parameters with it, and each submit button keeps it to build the request.
     */
    public static HttpRequest currentForm;

    public static int viewWidth;

    public static int viewHeight;

    /**
     * The widest image width plus twice its hspace. When it exceeds pageWidth, horizontal
     * scrolling and the right arrow are enabled and scrollLimit gives up one more row.
     */
    private static int maxImageWidth;

    /**
     * Font height plus 2. It serves as the height of the title row and the status row, and paint
     * adds it to every item's y so that content starts below the title.
     */
    public int lineHeight;

    /**
     * Usable content width: the view width minus 13. For example, a 176 px screen gives 163.
     */
    public static int pageWidth;

    /**
     * Step used by scrollUp and scrollDown for a full page: the view height minus the title row
     * and the bottom row.
     */
    public static int viewportHeight;

    public static int linesPerPage;

    public static String pageTitle;

    public static String statusText;

    public int scrollY = 0;

    /**
     * Content y of the bottom edge of the visible window. paint stops at the first item whose top
     * lies below it, and scrollDown treats scrollLimit equal to contentHeight as the end of the
     * page.
     */
    public int scrollLimit = 0;

    public int scrollX = 0;

    /**
     * Input of layout, one tag or one text run per entry. layout sets each entry to null as it
     * reads it, so the same lines cannot be laid out twice.
     */
    public static Vector rawLines;

    /**
     * LinkRegion entries in document order. Each covers the index range of items that take focus
     * together. focusIndex indexes this vector.
     */
    public static Vector links;

    /**
     * Content y reached at the last paragraph end, line break or form control row. It bounds
     * scrolling and decides whether the down arrow is shown.
     */
    private int contentHeight = 0;

    private int backgroundColor = 0xFFFFFF;

    private Image backgroundImage;

    private boolean stretchBackground = false;

    /**
     * Pending image fetches in document order. Key 1 holds the source string; key 2 holds the
     * target item index, or -1 for the body background.
     */
    private Vector imageRequests;

    public static Font font;

    /**
     * Focus line for upward moves, at two fifths of the viewport below scrollY. pageUp only moves
     * focus without scrolling while the previous row lies below this line.
     */
    private static int scrollBackThreshold;

    /**
     * Focus line for downward moves, at three fifths of the viewport below scrollY. pageDown only
     * moves focus without scrolling while the next row lies above this line.
     */
    private static int scrollForwardThreshold;

    /**
     * Index into links of the focused region, or -1 when nothing is focused. Most interaction
     * methods dereference it without checking for -1.
     */
    public static int focusIndex;

    public static int lineSpacing;

    public static ChoiceGroup currentPage;

    private MainCanvas owner;

    private ImageCallback imageListener;

    /**
     * Volatile so that the animation thread sees stopCursor's null at once and leaves its loop
     * after the current sleep.
     */
    private volatile Thread animThread = null;

    /**
     * Holds a character whose code paint passes to MainCanvas.getIcon. run steps it through
     * '.', '/', '0' and '1'.
     */
    private int cursorFrame = '.';

    private boolean cursorAnimating = false;

    /**
     * Base used by Painter.resolveUrl for link hrefs and form actions. It must be set before
     * layout runs.
     */
    public static String baseUrl;

    static {
        // Same steps as staticClinitSuperClone. The screen size and font come from MainCanvas, so
        // MainCanvas must already be initialised when this class loads.
        MultiME.classLoaded("bd");
        viewWidth = MainCanvas.screenWidth;
        viewHeight = MainCanvas.screenHeight;
        pageTitle = "";
        font = MainCanvas.measureGraphics.getFont();
    }

    /**
     * Resets the shared page state for a new page. It needs the static font to be non-null, so
     * after staticSuperCleaningRoutine, staticClinitSuperClone must run before a new instance is
     * created.
     */
    public FormContext(MainCanvas var_owner, ImageCallback var_imageListener) {

        owner = var_owner;
        imageListener = var_imageListener;

        rawLines = new Vector();
        links = new Vector();
        imageRequests = new Vector();

        // Example: a 14 px font gives lineHeight 16. lineSpacing on the next lines gets the same
        // value and is used as the height of form controls.
        lineHeight = font.getHeight() + 2;
        currentPage = null;
        focusIndex = -1;

        currentForm = null;
        items = new Vector();
        pageWidth = viewWidth - 11 - 2;

        // Title row at the top and status row at the bottom. With viewHeight 208 and lineHeight
        // 16, the viewport is 176.
        viewportHeight = viewHeight - 2 * lineHeight;
        lineSpacing = font.getHeight() + 2;
        // Integer steps for that example: 176 / 5 = 35, so the forward threshold is 105 and the
        // back threshold is 70.
        scrollForwardThreshold = ((viewHeight - 2 * lineHeight) / 5) * 3;
        scrollBackThreshold = ((viewHeight - 2 * lineHeight) / 5) * 2;
        // Example: (208 - 48) / 16 gives 10 text lines between the title and the two bottom rows.
        linesPerPage = (viewHeight - 3 * lineHeight) / lineSpacing;
        pageTitle = "";

    }

    // Splits a tag into its attributes; quoted values containing spaces stay together.
    public Vector splitAttributes(String var_text) {
        int splitCount = 1;
        Vector var_Vector = new Vector(1);
        // Closing up "= " joins an attribute whose value was written after a space, and stripping
        // the angle brackets leaves only the tag name and attributes. Values read later are
        // assumed to be quoted, because callers cut one character from each end.
        var_text = Painter.replaceText(var_text, "= ", "=");
        var_text = Painter.replaceText(var_text, "<", "");
        var_text = Painter.replaceText(var_text, "/>", ">");
        var_text = Painter.replaceText(var_text, ">", "");

        String currentToken;
        String var_attribute = "";
        int var_countQuotes = 0;

        // Tokens on each space are joined back together while the running quote count is odd.
        // Example: value="a b" splits into value="a and b", which are held until the count is even
        // and then stored as one entry. The first entry is the tag name itself.
        while ( (currentToken = Painter.nthToken(var_text, splitCount++, ' ', true)) != null) {
            var_countQuotes += Painter.countQuotes(currentToken);
            if (var_attribute.length() > 0)
                var_attribute = var_attribute + " " + currentToken;
            else
                var_attribute = currentToken;
            if (var_countQuotes % 2 == 0) {
                var_Vector.addElement(var_attribute);
                var_attribute = "";
            }
        }

        return var_Vector;
    }

    // Reads the leading digits of a width or height, ignoring a unit or percent sign after them.
    private static int parseSize(String var_value) {
        int var_size = 0;
        for (int var_i = 0; var_i < var_value.length() && Character.isDigit(var_value.charAt(var_i)); var_i++)
            var_size = var_size * 10 + var_value.charAt(var_i) - '0';
        return var_size;
    }

    public void layout(javax.microedition.lcdui.Graphics g) throws Exception {
        // Several scratch variables keep the pen state while walking rawLines. var_x is the pen x,
        // var_itemX is the left x of the next item, and var_y is the top of the current line.
        // var_lineHeight is the tallest height on that line. var_floatBottom and var_indent are
        // the bottom and the indent of a floating image.
        synchronized (items) {
            backgroundColor = 0xFFFFFF;
            MainCanvas.totalImages = 0;
            MainCanvas.loadedImages = 0;

            // The item list is emptied in place, so that image loading, which locks it too, waits
            // for the layout. links is not cleared here and is only appended to, so it relies on
            // being fresh from the constructor.
            items.removeAllElements();
            focusIndex = -1;

            int var_x = 2;
            int var_itemX = 2;
            int var_color = 0;
            int var_y = 0;

            int var_lineHeight = 0;
            int var_centered = 0;

            int var_imageHeight = 0;
            int var_imageWidth = 0;

            int var_floatBottom = 0;
            int var_indent = 0;

            String var_href = null, var_taId = null;

            int var_tagType = 0;
            int var_inSelect = 0;
            int var_formControlIndex = 0;

            maxImageWidth = 0;
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

            // Held for the whole pass so that the scroll, focus and activation methods, which also
            // lock this object, never see a half-built page.
            synchronized (this) {
                int var_skipText = 0;
                int var_captureText = 0;
                String var_lineText = "";
                String var_capturedText = null;

                LinkRegion currentLinkRegion = null;
                currentForm = null;
                ItemList currentSelect = null;
                SelectOption currentOption = null;
                TextField var_textarea = null;

                for (int var_i = 0; var_i < rawLines.size(); var_i++) {
                    String var_line = (String) rawLines.elementAt(var_i);
                    rawLines.setElementAt(null, var_i);
                    // Tags are matched with equals, so closing and simple tags must arrive exactly
                    // in lowercase and alone on their line.
                    var_line = var_line.trim();

                    if (var_line.length() == 0) {
                        continue;
                    }
                    // Closing html, head or body tags clear var_skipText. A bare html tag sets it,
                    // which makes the single next text line be dropped.
                    if (var_line.endsWith("</html>") || var_line.equals("</head>") || var_line.equals("</body>"))
                        var_skipText = 0;
                    else if (var_line.equals("<html>"))
                        var_skipText = 1;
                    else if (var_line.equals("<title>"))
                        var_captureText = 1;
                    else if (var_line.equals("</title>")) {
                        // The title text is the single text line captured while the title tag was
                        // open. With no text between the tags, the title becomes null.
                        pageTitle = var_capturedText;
                        var_capturedText = null;
                        var_captureText = 0;
                    } else if (var_line.equals("</textarea>")) {
                        // A closing textarea requires an open textarea. The captured text becomes
                        // its content, the name stands in for a missing alt label, and the box
                        // spans rows times lineSpacing in height.
                        var_textarea.text = var_capturedText;
                        var_capturedText = null;
                        var_captureText = 0;

                        if (var_textarea.label == null)
                            var_textarea.label = var_textarea.name;

                        items.addElement(newTextAreaItem(2, var_y, var_textarea.cols, var_textarea.rows * lineSpacing, var_textarea));
                        var_y += (var_textarea.rows * lineSpacing);
                        contentHeight = var_y;
                        var_textarea = null;
                    } else if (var_line.equals("<b>") || var_line.equals("<strong>") || var_line.equals("<em>"))
                        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    else if (var_line.equals("<big>"))
                        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
                    else if (var_line.equals("<u>"))
                        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL));
                    else if (var_line.equals("</u>") || var_line.equals("</i>") || var_line.equals("</b>") || var_line.equals("</big>") || var_line.equals("</small>")
                            || var_line.equals("<small>") || var_line.equals("</strong>") || var_line.equals("</em>")) {
                        // Any closing style tag, and also an opening small tag, resets the font to
                        // small plain black. Style tags therefore do not nest.
                        g.setColor(0, 0, 0);
                        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    } else if (var_line.equals("<i>"))
                        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL));
                    else if (var_line.equals("<center>"))
                        var_centered = 1;
                    else if (var_line.equals("</center>")) {
                        // Walks back over the text items of the current line, which are type 1 or
                        // 7 and have a top equal to var_y. Each is shifted right by half the free
                        // width. Example: pageWidth 163 with the pen at x 103 moves every item 30
                        // px.
                        for (int var_i2 = items.size() - 1; var_centered != 0 && var_i2 >= 0
                                && (((FormElement) items.elementAt(var_i2)).type == 1 || ((FormElement) items.elementAt(var_i2)).type == 7)
                                && ((FormElement) items.elementAt(var_i2)).y == var_y; var_i2--) {
                            ((FormElement) items.elementAt(var_i2)).align = ALIGN_CENTER;
                            ((FormElement) items.elementAt(var_i2)).x = ((FormElement) items.elementAt(var_i2)).x + (pageWidth - var_x) / 2;

                        }
                        var_centered = 0;
                    } else if (var_line.equals("</form>")) {
                        // nothing to do at the end of a form
                    } else if (var_line.equals("</p>")) {
                        var_x = var_itemX = 2;
                        // The next paragraph starts below the taller of the current line and a
                        // floating image beside it. Example: y 40, line height 14 and float bottom
                        // 90 give a new y of 90.
                        var_y = (var_floatBottom > 0 && var_floatBottom > var_y + var_lineHeight) ? var_floatBottom : var_y + var_lineHeight;
                        contentHeight = var_y;
                        var_lineHeight = g.getFont().getHeight();
                        var_imageHeight = 0;
                        var_floatBottom = 0;
                    } else if (var_line.equals("</a>")) {
                        // Keeps the current size but drops the underline set by the opening link
                        // tag, and restores the paragraph colour. Requires an open link region,
                        // because it dereferences currentLinkRegion.
                        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, g.getFont().getSize()));
                        g.setColor(var_color);
                        // A link region joins links only when it closes, so that its endIndex
                        // already covers every text item emitted inside it.
                        currentLinkRegion.endIndex = items.size() - 1;
                        links.addElement(currentLinkRegion);
                        currentLinkRegion = null;
                        var_href = null;
                        var_formControlIndex = 0;
                    } else if (var_line.equals("</tag>")) {
                        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, g.getFont().getSize()));
                        g.setColor(var_color);
                        // Closes a region opened by a tag element in the same way as a link. It
                        // also clears the id and type, so the next tag starts without them.
                        currentLinkRegion.endIndex = items.size() - 1;
                        links.addElement(currentLinkRegion);
                        currentLinkRegion = null;
                        var_taId = null;
                        var_tagType = 0;
                        var_formControlIndex = 0;

                    } else if (var_skipText != 0) {
                        // Drops only one text line after a bare html tag, then resumes normal
                        // output.
                        var_skipText = 0;
                    } else if (var_captureText != 0) {
                        var_capturedText = var_line;
                    } else if (var_line.equals("<br>")) {
                        // A line break still beside a floating image restarts at the float's right
                        // edge instead of at the page margin.
                        if (var_y + var_lineHeight < var_floatBottom) {
                            var_itemX = var_x = var_indent;
                        } else {
                            var_itemX = var_x = 2;
                        }
                        var_y += var_lineHeight;
                        var_lineHeight = g.getFont().getHeight();
                        contentHeight = var_y;
                    } else if (var_line.startsWith("</")) {
                        if (var_line.equals("</option>")) {
                            // Options are appended only when they close, so an option left open at
                            // the closing select tag is lost.
                            currentSelect.items.addElement(currentOption);
                            currentOption = null;
                        } else if (var_line.equals("</select>")) {
                            var_inSelect = 0;
                            currentSelect.resetFocus();

                            // A select gets its own one-item link region at the index the select
                            // item is about to take. The form records the same index.
                            currentLinkRegion = new LinkRegion(items.size(), items.size());
                            links.addElement(currentLinkRegion);

                            if (currentForm != null) {
                                currentForm.addElementIndex(items.size());
                            }

                            // The select is placed at the position saved when it opened, and its
                            // width comes from the size mapping done then.
                            items.addElement(newSelectItem(currentSelect, var_itemX, var_y, currentSelect.width, lineSpacing));

                            currentSelect = null;
                            var_x = 2;
                            var_itemX = 2;
                            var_y += lineSpacing;
                            contentHeight = var_y;
                            var_lineHeight = g.getFont().getHeight();
                            var_imageHeight = 0;
                            var_floatBottom = 0;

                        }
                    } else if (var_line.startsWith("<")) {// tag
                        var_attributeLoop: {
                            Vector var_lineParts = splitAttributes(var_line);
                            // Opens text capture. The next text line becomes the textarea content,
                            // and the item is added only at the closing tag.
                            if (var_line.startsWith("<textarea")) {
                                var_textarea = new TextField();
                                var_captureText = 1;
                                for (int var_j = 0; var_j < var_lineParts.size(); var_j++) {
                                    String var_newLine = (String) var_lineParts.elementAt(var_j);
                                    if (var_newLine.toLowerCase().startsWith("name=")) {
                                        // Attribute values are cut out by fixed offsets: index 6
                                        // skips name and the opening quote, and length minus 1
                                        // drops the closing quote. Example: name="q" yields q.
                                        var_textarea.name = var_newLine.substring(6, var_newLine.length() - 1);
                                    } else if (var_newLine.toLowerCase().startsWith("rows=")) {
                                        var_textarea.rows = Integer.parseInt(var_newLine.substring(6, var_newLine.length() - 1));
                                    } else if (var_newLine.toLowerCase().startsWith("cols=")) {
                                        int var_cols = Integer.parseInt(var_newLine.substring(6, var_newLine.length() - 1));
                                        // Only cols 5, 7 and 10 map to half, three quarters or
                                        // full width minus 4. Any other value leaves cols at
                                        // whatever TextField starts with.
                                        if (var_cols == 5) {
                                            var_textarea.cols = pageWidth / 2;
                                        } else if (var_cols == 7) {
                                            var_textarea.cols = pageWidth / 4 * 3;
                                        } else if (var_cols == 10) {
                                            var_textarea.cols = pageWidth - 2 * 2;
                                        }
                                    } else if (var_newLine.toLowerCase().startsWith("alt=")) {
                                        var_textarea.label = var_newLine.substring(5, var_newLine.length() - 1);
                                    }
                                }
                                if (currentForm != null) {
                                    currentForm.addElementIndex(items.size());
                                }
                                // The region is added to links at once, before the item exists. It
                                // covers the index that the closing textarea will fill.
                                currentLinkRegion = new LinkRegion(items.size(), items.size());
                                links.addElement(currentLinkRegion);
                                break var_attributeLoop;
                            } else if (var_line.startsWith("<body")) {

                                var_skipText = 0;
                                var_color = 0x000000;
                                for (int var_i2 = 0; var_i2 < var_lineParts.size(); var_i2++) {
                                    String var_newLine = (String) var_lineParts.elementAt(var_i2);
                                    if (var_newLine.toLowerCase().startsWith("bgcolor=")) {
                                        backgroundColor = Painter.parseColor(var_newLine.substring(9, var_newLine.length() - 1));
                                    } else if (var_newLine.toLowerCase().startsWith("background=")) {
                                        // The background image is queued with -1 instead of an
                                        // item index, which loadImageData uses to store it in
                                        // backgroundImage.
                                        ImageRequest newImg = new ImageRequest((short) 999);
                                        newImg.addField(new TaggedValue((short) 1, var_newLine.substring(12, var_newLine.length() - 1)));
                                        newImg.addField(new TaggedValue((short) 2, -1));
                                        imageRequests.addElement(newImg);
                                        MainCanvas.totalImages++;
                                    } else if (var_newLine.toLowerCase().equals("stretched")) {
                                        stretchBackground = true;
                                    }
                                }
                                break var_attributeLoop;
                            } else if (var_line.startsWith("<p")) {
                                var_color = 0x000000;
                                for (int var_i2 = 0; var_i2 < var_lineParts.size(); var_i2++) {
                                    String var_newLine = (String) var_lineParts.elementAt(var_i2);
                                    // Only a colour style is read. The paragraph colour is also
                                    // restored after links, tag elements and closing style tags,
                                    // through var_color.
                                    if (var_newLine.toLowerCase().startsWith("style=\"color:")) {
                                        var_color = Painter.parseColor(var_newLine.substring(13, var_newLine.length() - 1));
                                    }
                                }
                                g.setColor(var_color);
                                break var_attributeLoop;
                            } else if (var_line.startsWith("<a")) {
                                // Sets the flag that makes text inside the link become type 7
                                // items, which activateItem treats as links and paint draws with
                                // focus.
                                var_formControlIndex = 1;
                                g.setColor(0x0000ff);
                                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, g.getFont().getSize()));
                                for (int var_i2 = 0; var_i2 < var_lineParts.size(); var_i2++) {
                                    String var_newLine = (String) var_lineParts.elementAt(var_i2);
                                    if (var_newLine.toLowerCase().startsWith("href=")) {
                                        // The href is read before the region exists and copied in
                                        // below. A link without an href gets a null destination.
                                        var_href = Painter.resolveUrl(var_newLine.substring(6, var_newLine.length() - 1), baseUrl);
                                    }
                                }
                                currentLinkRegion = new LinkRegion(items.size(), items.size());
                                currentLinkRegion.href = var_href;
                                break var_attributeLoop;
                            } else if (var_line.startsWith("<tag")) {
                                var_formControlIndex = 1;
                                g.setColor(0x0000ff);
                                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, g.getFont().getSize()));
                                for (int var_i2 = 0; var_i2 < var_lineParts.size(); var_i2++) {
                                    String var_newLine = (String) var_lineParts.elementAt(var_i2);
                                    if (var_newLine.toLowerCase().startsWith("id=")) {
                                        var_taId = var_newLine.substring(4, var_newLine.length() - 1);
                                    } else if (var_newLine.toLowerCase().startsWith("type=")) {
                                        // The type attribute is parsed as an integer. activateItem
                                        // returns 0 as an href link, returns 2 with the id, and
                                        // returns any other value without a second field.
                                        var_tagType = Integer.parseInt(var_newLine.substring(6, var_newLine.length() - 1));
                                    }
                                }
                                currentLinkRegion = new LinkRegion(items.size(), items.size());
                                currentLinkRegion.tagType = var_tagType;
                                currentLinkRegion.tagId = var_taId;
                                break var_attributeLoop;
                            } else if (var_line.startsWith("<img")) {

                                String var_src = "";

                                int var_floating = 0;
                                int var_floatFrom = 0;
                                int var_hspace = 0;
                                int var_vspace = 0;

                                // Image width and height are reset per tag, so an image without
                                // width or height attributes is laid out 0 wide or high.
                                var_lineHeight = 0;
                                var_imageWidth = 0;
                                var_imageHeight = 0;

                                for (int var_i2 = 0; var_i2 < var_lineParts.size(); var_i2++) {
                                    String var_newLine = (String) var_lineParts.elementAt(var_i2);
                                    if (var_newLine.toLowerCase().startsWith("src=")) {
                                        var_src = var_newLine.substring(5, var_newLine.length() - 1);
                                    } else if (var_centered == 0 && var_newLine.toLowerCase().startsWith("style=\"float:")) {
                                        var_floating = 1;
                                        if (var_newLine.toLowerCase().indexOf("right") != -1)
                                            var_floatFrom = 2;
                                    } else if (var_newLine.toLowerCase().startsWith("hspace=")) {
                                        var_hspace = Integer.parseInt(var_newLine.substring(8, var_newLine.length() - 1));
                                    } else if (var_newLine.toLowerCase().startsWith("vspace=")) {
                                        var_vspace = Integer.parseInt(var_newLine.substring(8, var_newLine.length() - 1));
                                    } else if (var_newLine.toLowerCase().startsWith("width=")) {
                                        var_imageWidth = parseSize(var_newLine.substring(7, var_newLine.length() - 1));
                                    } else if (var_newLine.toLowerCase().startsWith("height=")) {
                                        var_imageHeight = parseSize(var_newLine.substring(8, var_newLine.length() - 1));
                                    }
                                }
                                if (var_imageWidth + 2 * var_hspace > maxImageWidth)
                                    maxImageWidth = var_imageWidth + 2 * var_hspace;

                                ImageRequest newImg = new ImageRequest((short) 999);
                                newImg.addField(new TaggedValue((short) 1, var_src));
                                // The request records the index the image item is about to take,
                                // so the loaded picture can be attached to it later.
                                newImg.addField(new TaggedValue((short) 2, items.size()));
                                imageRequests.addElement(newImg);

                                // Images wider than the page are placed at the left and extend
                                // past the right edge. That is what drives horizontal scrolling
                                // through maxImageWidth.
                                if (var_imageWidth > pageWidth) {
                                    // full page image
                                    items.addElement(newImageItem(null, var_hspace, var_y + var_vspace, ALIGN_LEFT, var_imageWidth, var_imageHeight));
                                    var_y += var_imageHeight + 2 * var_vspace;
                                } else if (var_imageWidth <= pageWidth / 2 && var_centered == 0) {
                                    // sub page image
                                    items.addElement(newImageItem(null, var_hspace, var_y + var_vspace, var_centered != 0 ? ALIGN_CENTER : var_floatFrom, var_imageWidth,
                                            var_imageHeight));
                                    // A floating image does not advance y. Following text is
                                    // indented by its width plus hspace until y passes its bottom,
                                    // which is kept in var_floatBottom.
                                    if (var_floating != 0) {
                                        var_floatBottom = var_y + var_imageHeight + 2 * var_vspace;
                                        var_indent = var_imageWidth + 2 * var_hspace;
                                        var_itemX = var_indent;
                                        var_x = var_indent;
                                    } else {
                                        var_y += var_imageHeight + 2 * var_vspace;
                                    }

                                } else {
                                    // regular image
                                    items.addElement(newImageItem(null, var_hspace, var_y + var_vspace, var_centered != 0 ? ALIGN_CENTER : var_floatFrom, var_imageWidth,
                                            var_imageHeight));
                                    var_y += var_imageHeight + 2 * var_vspace;
                                }
                                contentHeight = var_y;
                                MainCanvas.totalImages++;
                                break var_attributeLoop;
                            } else if (var_line.startsWith("<form")) {

                                String var_method = "get";
                                String var_action = "";

                                for (int var_i2 = 0; var_i2 < var_lineParts.size(); var_i2++) {
                                    String var_newLine = (String) var_lineParts.elementAt(var_i2);
                                    if (var_newLine.toLowerCase().startsWith("method=")) {
                                        // The method defaults to get and is lowercased. The action
                                        // is resolved against baseUrl before the request object is
                                        // created.
                                        var_method = var_newLine.substring(8, var_newLine.length() - 1).toLowerCase();
                                    } else if (var_newLine.toLowerCase().startsWith("action=")) {
                                        var_action = var_newLine.substring(8, var_newLine.length() - 1);
                                        var_action = Painter.resolveUrl(var_action, baseUrl);
                                    }
                                }
                                currentForm = new HttpRequest(var_method, var_action);
                                break var_attributeLoop;
                            } else if (var_line.startsWith("<input")) {
                                String var_type = "";
                                String var_inputName = "";
                                String var_inputValue = "";
                                String var_label = "";
                                boolean var_checked = false;

                                // 5 is the default size, which maps to half the page width below.
                                int var_size = 5;

                                for (int var_i2 = 0; var_i2 < var_lineParts.size(); var_i2++) {
                                    String var_newLine = (String) var_lineParts.elementAt(var_i2);
                                    if (var_newLine.toLowerCase().startsWith("type=")) {
                                        var_type = var_newLine.substring(6, var_newLine.length() - 1);
                                    } else if (var_newLine.toLowerCase().startsWith("name=")) {
                                        var_inputName = var_newLine.substring(6, var_newLine.length() - 1);
                                    } else if (var_newLine.toLowerCase().startsWith("value=")) {
                                        var_inputValue = var_newLine.substring(7, var_newLine.length() - 1);
                                    } else if (var_newLine.toLowerCase().equals("checked")) {
                                        var_checked = true;
                                    } else if (var_newLine.toLowerCase().startsWith("alt=")) {
                                        var_label = var_newLine.substring(5, var_newLine.length() - 1);
                                    } else if (var_newLine.toLowerCase().startsWith("size=")) {
                                        var_size = Integer.parseInt(var_newLine.substring(6, var_newLine.length() - 1));
                                    }
                                }
                                if (var_type.length() == 0) {
                                    var_type = "text";
                                }

                                // Hidden inputs become only a query parameter of the current form
                                // and produce no item. Outside a form they are dropped.
                                if (var_type.equals("hidden") && currentForm != null) {
                                    currentForm.addParam(new QueryPair(var_inputName, var_inputValue));
                                    break var_attributeLoop;
                                }
                                if (var_type.equals("text") || var_type.equals("password")) {

                                    boolean var_masking = false;
                                    if (var_type.equals("password"))
                                        var_masking = true;

                                    // Example with pageWidth 163: size 5 gives 81, size 7 gives
                                    // 120 (163 / 4 * 3 in integer steps), and any other size gives
                                    // 159.
                                    if (var_size == 5) {
                                        var_size = pageWidth / 2;
                                    } else if (var_size == 7) {
                                        var_size = pageWidth / 4 * 3;
                                    } else {
                                        var_size = pageWidth - 2 * 2;
                                    }

                                    currentLinkRegion = new LinkRegion(items.size(), items.size());
                                    links.addElement(currentLinkRegion);

                                    if (currentForm != null) {
                                        currentForm.addElementIndex(items.size());
                                    }

                                    // The item sits at the current inline x and is lineSpacing
                                    // high. The row break after the input chain follows below.
                                    items.addElement(newInputItem(var_inputName, var_inputValue, var_label, var_masking, var_itemX, var_y, var_size, lineSpacing));
                                } else if (var_type.equals("submit") || var_type.equals("reset")) {

                                    currentLinkRegion = new LinkRegion(items.size(), items.size());
                                    links.addElement(currentLinkRegion);

                                    if (currentForm != null) {
                                        currentForm.addElementIndex(items.size());
                                    }

                                    // The button is as wide as its caption in the current font.
                                    // Submit and reset both become the same button type; only a
                                    // submit button holds its form, so a reset one submits nothing.
                                    items.addElement(newLinkItem(var_inputValue, var_itemX, var_y, g.getFont().stringWidth(var_inputValue), lineSpacing));
                                    if (var_type.equals("submit"))
                                        ((FormElement) items.lastElement()).form = currentForm;
                                } else {
                                    if (var_type.equals("checkbox")) {
                                        currentLinkRegion = new LinkRegion(items.size(), items.size());
                                        links.addElement(currentLinkRegion);

                                        if (currentForm != null) {
                                            currentForm.addElementIndex(items.size());
                                        }

                                        // Checkbox items are 12 px square and 2 px in from the
                                        // pen. They do not end the row, so the label text follows
                                        // at x 18 on the same line, which is at least 12 px high.
                                        items.addElement(newCheckItem(var_inputName, var_checked, var_itemX + 2, var_y, 12, lineSpacing));

                                        var_indent = 18;
                                        var_x = var_itemX = var_indent;
                                        var_lineHeight = (g.getFont().getHeight() > 12) ? g.getFont().getHeight() : 12;
                                    }
                                    break var_attributeLoop;
                                }
                                // Text fields and buttons end their row: the pen returns to the
                                // margin and y moves down one control height.
                                var_x = var_itemX = 2;
                                var_y += lineSpacing;
                                contentHeight = var_y;
                                var_lineHeight = g.getFont().getHeight();
                            } else if (var_line.startsWith("<select")) {
                                var_inSelect = 1;
                                String var_inputName = "";
                                int var_size = 5;

                                for (int var_i2 = 0; var_i2 < var_lineParts.size(); var_i2++) {
                                    String var_newLine = (String) var_lineParts.elementAt(var_i2);
                                    if (var_newLine.toLowerCase().startsWith("name=")) {
                                        var_inputName = var_newLine.substring(6, var_newLine.length() - 1);
                                    } else if (var_newLine.toLowerCase().startsWith("size=")) {
                                        var_size = Integer.parseInt(var_newLine.substring(6, var_newLine.length() - 1));
                                    }
                                }

                                if (var_size == 5) {
                                    var_size = pageWidth / 2;
                                } else if (var_size == 7) {
                                    var_size = pageWidth / 4 * 3;
                                } else {
                                    var_size = pageWidth - 2 * 2;
                                }
                                // The list is created at the current pen position with its mapped
                                // width. Its options are filled by the option tags that follow.
                                currentSelect = new ItemList(var_inputName, var_itemX, var_y, 0, var_size, null);

                                currentSelect.items = new Vector();

                            } else if (var_line.startsWith("<option")) {
                                String var_inputValue = "";

                                for (int var_i2 = 0; var_i2 < var_lineParts.size(); var_i2++) {

                                    String var_newLine = (String) var_lineParts.elementAt(var_i2);
                                    if (var_newLine.toLowerCase().startsWith("value=")) {
                                        var_inputValue = var_newLine.substring(7, var_newLine.length() - 1);
                                    } else if (var_newLine.toLowerCase().equals("selected")) {
                                        // Marks the index this option will get, because it is
                                        // appended only when its closing tag arrives.
                                        currentSelect.selected = currentSelect.items.size();
                                    }
                                }

                                currentOption = new SelectOption(null, var_inputValue);
                            }
                        }// attributes
                    } else {// plain text
                        // Text inside a select only names the current option. Elsewhere it is
                        // decoded and word-wrapped into text items.
                        if (var_inSelect == 0) {

                            if (var_line.indexOf('&') >= 0) {
                                int var_entityStart;
                                // numeric entities are replaced by a placeholder character
                                while ( (var_entityStart = var_line.indexOf("&#")) != -1) {
                                    int var_entityEnd = var_entityStart;
                                    int var_length = var_line.length();
                                    for (int var_k = var_entityStart; var_k < var_length; var_k++) {
                                        if (var_line.charAt(var_k) == ';') {
                                            var_entityEnd = var_k;
                                            break;
                                        }
                                    }

                                    if (var_entityEnd == var_entityStart)
                                        break;
                                    var_line = var_line.substring(0, var_entityStart) + "*" + var_line.substring(var_entityEnd + 1);
                                }
                                var_line = Painter.replaceText(var_line, "&copy;", "(c)");
                                var_line = Painter.replaceText(var_line, "&amp;", "&");
                                var_line = Painter.replaceText(var_line, "&lt;", "<");
                                var_line = Painter.replaceText(var_line, "&gt;", ">");
                                var_line = Painter.replaceText(var_line, "&nbsp;", " ");

                            }

                            Vector var_lineParts = new Vector();
                            int var_i2 = 0;
                            int var_space;

                            // split the text into words
                            while (true) {
                                // Splits on single spaces. A space at the very start yields a
                                // space word, and the text after the last space is added after the
                                // loop.
                                if ( (var_space = var_line.indexOf(" ", var_i2)) > 0) {
                                    var_lineParts.addElement(var_line.substring(var_i2, var_space));
                                } else if (var_space == 0) {
                                    var_lineParts.addElement(" ");
                                } else {
                                    break;
                                }
                                var_i2 = var_space + 1;
                            }

                            if (var_space == -1 && var_i2 >= 0)
                                var_lineParts.addElement(var_line.substring(var_i2, var_line.length()));

                            // The line height grows to the current font when a larger font appears
                            // mid-line. It never shrinks until the next line starts.
                            var_lineHeight = (var_lineHeight > g.getFont().getHeight()) ? var_lineHeight : g.getFont().getHeight();

                            for (var_i2 = 0; var_i2 < var_lineParts.size(); var_i2++) {

                                int var_wordWidth = g.getFont().stringWidth(var_lineParts.elementAt(var_i2).toString());

                                // Four cases per word: append it to the open line text, start the
                                // line text, hard-break a word wider than a whole line, or flush
                                // the line and carry the word to a new line.
                                if (var_lineText.length() > 0
                                        && g.getFont().stringWidth(" ") + var_wordWidth <= pageWidth - var_x) {
                                    // the word still fits into the current line
                                    var_lineText = var_lineText.concat(" " + var_lineParts.elementAt(var_i2));
                                    var_x += g.getFont().stringWidth(" ") + var_wordWidth;
                                } else if (var_lineText.length() == 0
                                        && g.getFont().stringWidth(var_lineParts.elementAt(var_i2).toString()) <= pageWidth - var_x) {
                                    var_lineText = var_lineParts.elementAt(var_i2).toString();
                                    var_x += var_wordWidth;
                                } else if (g.getFont().stringWidth(var_lineParts.elementAt(var_i2).toString()) > pageWidth - var_indent) {
                                    // the word is wider than a line and gets broken up
                                    String var_rebuild = var_lineParts.elementAt(var_i2).toString();
                                    // Each pass takes the longest prefix that fits beside the open
                                    // line text, or alone, and emits it as one item. It then moves
                                    // to a new line and repeats while the rest is still wider than
                                    // a line. The leftover becomes the open line text.
                                    do {
                                        int var_chars = 0;
                                        while (var_rebuild.length() >= var_chars + 1) {
                                            if (var_lineText.length() > 0
                                                    && g.getFont().stringWidth(var_lineText + " " + var_rebuild.substring(0, var_chars + 1)) <= pageWidth
                                                    - var_indent) {
                                                var_chars++;
                                                continue;
                                            }
                                            if (var_lineText.length() != 0
                                                    || g.getFont().stringWidth(var_rebuild.substring(0, var_chars + 1)) > pageWidth - var_indent) {
                                                break;
                                            }
                                            var_chars++;
                                        }

                                        if (var_lineText.length() > 0) {
                                            items.addElement(newTextItem(var_lineText + " " + var_rebuild.substring(0, var_chars), g, var_itemX, var_y, 0,
                                                    g.getFont().getSize(), (var_formControlIndex != 0) ? 7 : 1));
                                        } else
                                            items.addElement(newTextItem(var_rebuild.substring(0, var_chars), g, var_itemX, var_y, 0, g.getFont().getSize(),
                                                    (var_formControlIndex != 0) ? 7 : 1));
                                        var_lineText = "";
                                        var_rebuild = var_rebuild.substring(var_chars, var_rebuild.length());

                                        var_y += var_lineHeight;
                                        var_lineHeight = g.getFont().getHeight();

                                        // Lines still beside a floating image start at its right
                                        // edge. Once y passes the float bottom, the margin and the
                                        // float state are cleared.
                                        if (var_y < var_floatBottom) {
                                            var_itemX = var_indent;
                                            var_x = g.getFont().stringWidth(var_rebuild) + var_indent;
                                        } else {
                                            var_itemX = 2;
                                            var_x = g.getFont().stringWidth(var_rebuild) + 2;
                                            var_indent = 0;
                                            var_imageHeight = 0;
                                        }
                                    } while (g.getFont().stringWidth(var_rebuild) > pageWidth - var_indent);
                                    var_lineText = var_rebuild;
                                } else {
                                    // At the first word there is no open line text to flush,
                                    // because the previous text run was emitted in full. The word
                                    // simply moves to the next line.
                                    if (var_i2 != 0) {
                                        items.addElement(newTextItem(var_lineText, g, var_itemX, var_y, 0, g.getFont().getSize(),
                                                (var_formControlIndex != 0) ? 7 : 1));
                                        // Extends the open link region so that it covers every
                                        // text item emitted so far.
                                        if (var_href != null)
                                            currentLinkRegion.endIndex = items.size() - 1;
                                    }

                                    for (int var_i3 = items.size() - 1; var_centered != 0 && var_i3 >= 0
                                            && (((FormElement) items.elementAt(var_i3)).type == 1 ||
                                            ((FormElement) items.elementAt(var_i3)).type == 7)
                                            && ((FormElement) items.elementAt(var_i3)).y == var_y; var_i3--) {
                                        ((FormElement) items.elementAt(var_i3)).align = ALIGN_CENTER;
                                        ((FormElement) items.elementAt(var_i3)).x = ((FormElement) items.elementAt(var_i3)).x
                                                + (pageWidth - var_x) / 2;
                                    }

                                    var_lineText = var_lineParts.elementAt(var_i2).toString();

                                    var_y += var_lineHeight;
                                    var_lineHeight = g.getFont().getHeight();

                                    if (var_y < var_floatBottom) {
                                        var_itemX = var_indent;
                                        var_x = var_wordWidth + var_indent;
                                    } else {
                                        var_itemX = 2;
                                        var_x = var_wordWidth + 2;
                                        var_indent = 0;
                                        var_imageHeight = 0;
                                    }
                                }

                                // The last word of the run emits the open line text. The pen stays
                                // after it plus one space, so a following run, such as link text,
                                // continues on the same line.
                                if (var_lineText != null && var_lineText.length() > 0 && var_i2 == var_lineParts.size() - 1) {
                                    items.addElement(newTextItem(var_lineText, g, var_itemX, var_y, 0, g.getFont().getSize(),
                                            (var_formControlIndex != 0) ? 7 : 1));
                                    var_x += g.getFont().stringWidth(" ");
                                    var_itemX = var_x;
                                    var_lineText = "";

                                    if (var_href != null)
                                        currentLinkRegion.endIndex = items.size() - 1;
                                }
                            }
                        } else if (currentOption != null) {
                            currentOption.name = var_line;
                        }
                    }

                }

                // A wide image reserves an extra bottom row for the horizontal arrows, so the
                // visible window is one row shorter.
                if (maxImageWidth > pageWidth) {
                    scrollLimit = viewHeight - 3 * lineHeight;
                } else {
                    scrollLimit = viewHeight - 2 * lineHeight;
                }
                if (links.size() > 0)
                    focusIndex = 0;

                // loadedImages becomes the 1-based position of the request being fetched. Only the
                // first request is sent here, and later ones are chained by loadImageData.
                if (imageRequests.size() > 0) {
                    MainCanvas.totalImages = imageRequests.size();
                    MainCanvas.loadedImages = 1;
                }

                if (imageRequests.size() > 0) {
                    imageListener.requestImage(((ImageRequest) imageRequests.elementAt(MainCanvas.loadedImages - 1)).getString((short) 1),
                            ((ImageRequest) imageRequests.elementAt(MainCanvas.loadedImages - 1)).getInt((short) 2).intValue());
                }
            }
        }
    }

    /**
     * FormElement fields are used as a box in content coordinates: align, the left x, the top y,
     * the right x and the bottom y. Example: a 12 px wide text at (2, 40) with a 14 px font gives
     * 2, 40, 14 and 54.
     */
    public FormElement newTextItem(String var_text, javax.microedition.lcdui.Graphics g, int var_x, int var_y, int align, int var_fontSize, int type) {
        FormElement item = new FormElement();
        item.type = type;
        item.align = align;
        item.linkField = new LinkText(g, var_text);
        item.x = var_x;
        item.y = var_y;
        item.right = var_x + g.getFont().stringWidth(var_text);
        item.bottom = var_y + g.getFont().getHeight();
        return item;
    }

    public FormElement newImageItem(javax.microedition.lcdui.Image file, int var_posX, int var_posY, int align, int wide, int high) {
        FormElement item = new FormElement();
        item.type = 5;
        item.align = align;
        // Centered images are positioned from the page middle. Example: pageWidth 163 and width 60
        // give a left x of 51, and hspace is ignored.
        if (align == ALIGN_CENTER)
            item.x = pageWidth / 2 - wide / 2;
        else
            item.x = var_posX;
        item.y = var_posY;
        item.right = item.x + wide;
        item.bottom = var_posY + high;
        item.icon = file;
        return item;
    }

    public FormElement newInputItem(String var_name, String var_value, String var_label, boolean var_masked, int var_x, int var_y, int var_width, int var_height) {
        FormElement item = new FormElement();
        item.parameter = new TextInput(var_name, var_value, var_label, var_masked);
        item.type = 4;
        item.x = var_x;
        item.y = var_y;
        item.right = var_x + var_width;
        item.bottom = var_y + var_height;
        return item;
    }

    public FormElement newSelectItem(ItemList var_select, int var_x, int var_y, int var_width, int var_height) {
        FormElement item = new FormElement();
        item.selectField = var_select;
        item.type = 6;
        item.x = var_x;
        item.y = var_y;
        item.right = var_x + var_width;
        item.bottom = var_y + var_height;

        return item;
    }

    public FormElement newLinkItem(String var_label, int var_x, int var_y, int var_width, int var_height) {
        FormElement item = new FormElement();
        item.buttonField = new GradientLabelButton(var_label);
        item.type = 2;
        item.x = var_x;
        item.y = var_y;
        item.right = var_x + var_width;
        item.bottom = var_y + var_height;
        return item;
    }

    public FormElement newTextAreaItem(int var_x, int var_y, int var_width, int var_height, TextField var_data) {
        FormElement item = new FormElement();
        item.textField = var_data;
        item.type = 8;
        item.x = var_x;
        item.y = var_y;
        item.right = var_x + var_width;
        item.bottom = var_y + var_height;

        return item;
    }

    public FormElement newCheckItem(String var_name, boolean var_checked, int var_x, int var_y, int var_width, int var_height) {
        FormElement item = new FormElement();
        item.checkboxField = new CheckBoxField(var_name, var_checked);
        item.type = 3;
        item.x = var_x;
        item.y = var_y;
        item.right = var_x + var_width;
        item.bottom = var_y + var_height;

        return item;
    }

    // Stores a loaded image and requests the next image that is not available yet.
    public void loadImageData(byte[] var_data, int var_lineIndex, int protocol) {
        // Results arriving when no request was queued are ignored.
        if (imageRequests.size() > 0) {
            synchronized (items) {

                Image imageFile = null;

                // A null result still counts as done, so the queue moves on and the item keeps its
                // placeholder icon.
                if (var_data != null) {
                    try {
                        imageFile = Image.createImage(var_data, 0, var_data.length);
                    } catch (IllegalArgumentException e) {
                        imageFile = null;
                    }
                    // -1 marks the body background, matching the index stored in the request when
                    // it was queued.
                    if (var_lineIndex != -1)
                        ((FormElement) items.elementAt(var_lineIndex)).icon = imageFile;
                    else
                        backgroundImage = imageFile;
                }

                MainCanvas.loadedImages++;
                imageFile = null;

                // Serves later requests from an earlier one with the same source where possible.
                // The search includes the current request itself, whose icon is still null, so an
                // unseen source leads to a new fetch and an early return.
                while (MainCanvas.loadedImages <= MainCanvas.totalImages) {

                    String var_src = ((ImageRequest) imageRequests.elementAt(MainCanvas.loadedImages - 1)).getString((short) 1);
                    int var_itemIndex = ((ImageRequest) imageRequests.elementAt(MainCanvas.loadedImages - 1)).getInt((short) 2).intValue();

                    for (int var_i = 0; var_i <= MainCanvas.loadedImages - 1; var_i++) {
                        if (((ImageRequest) imageRequests.elementAt(var_i)).getString((short) 1).equals(var_src)) {
                            // reuse an image with the same source
                            int var_j = ((ImageRequest) imageRequests.elementAt(var_i)).getInt((short) 2).intValue();
                            if (var_j != -1)
                                imageFile = ((FormElement) items.elementAt(var_j)).icon;
                            else
                                imageFile = backgroundImage;
                            break;
                        }
                    }

                    if (imageFile == null) {

                        // Only one fetch is in flight at a time. Its result arrives at this method
                        // again and continues the loop from the next position.
                        imageListener.requestImage(((ImageRequest) imageRequests.elementAt(MainCanvas.loadedImages - 1)).getString((short) 1),
                                ((ImageRequest) imageRequests.elementAt(MainCanvas.loadedImages - 1)).getInt((short) 2).intValue());
                        return;
                    } else if (var_itemIndex != -1) {
                        ((FormElement) items.elementAt(var_itemIndex)).icon = imageFile;
                    } else {
                        backgroundImage = imageFile;
                    }
                    MainCanvas.loadedImages++;
                }
            }
        }

    }

    // Paints a page on a graphics surface.
    public boolean paint(javax.microedition.lcdui.Graphics g) {
        // FormControl1 and FormControlLast bound the item range of the focused region. The return
        // value tells whether any of those items was reached before the loop stopped.
        int FormControl1 = -1;
        int FormControlLast = -1;
        boolean var_activation = false;
        int textIndex = 0;
        // The whole view is cleared with the page colour. The background image is either scaled to
        // the full view or centred on the content area.
        g.setColor(backgroundColor);
        g.fillRect(0, 0, viewWidth, viewHeight);
        if (backgroundImage != null) {
            if (stretchBackground) {
                g.drawImage(Painter.scaleImage(backgroundImage, viewWidth, viewHeight), 0, 0, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
            }else g.drawImage(backgroundImage, pageWidth/2, viewHeight/2, javax.microedition.lcdui.Graphics.VCENTER| javax.microedition.lcdui.Graphics.HCENTER);
        }

        if (focusIndex != -1) {
            FormControl1 = ((LinkRegion) links.elementAt(focusIndex)).startIndex;
            FormControlLast = ((LinkRegion) links.elementAt(focusIndex)).endIndex;
        }

        for (int var_j = 0; var_j <= items.size() - 1; var_j++) {
            FormElement item = (FormElement) items.elementAt(var_j);
            boolean isFocus = false;

            // Stops at the first item below the window. Items are appended top to bottom, so later
            // ones are treated as off-screen too.
            if (item.y > this.scrollLimit) {
                break;
            }
            if (focusIndex != -1 && var_j >= FormControl1 && var_j <= FormControlLast) {
                var_activation = true;
                isFocus = true;
            }
            // Items whose bottom is above scrollY are skipped. Every draw converts content
            // coordinates by subtracting the scroll offsets and adding lineHeight for the title
            // row.
            if (item.bottom >= scrollY) {
                switch (item.type) {
                    case 1:
                    case 7:

                        item.linkField.paint(g, item.x - scrollX, item.y - scrollY + lineHeight, isFocus);
                        break;
                    case 5:
                        if (item.icon != null) {
                            g.drawImage(item.icon, item.x - scrollX, item.y - scrollY + lineHeight, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
                            if (isFocus) {
                                g.setColor(251, 202, 106);
                                g.drawRect(item.x - scrollX, item.y - scrollY + lineHeight + 1, item.right - item.x, item.bottom
                                        - item.y - 2);
                                // A focused image puts a prompt in the status row. The prompt
                                // stays until pageDown or pageUp clears statusText.
                                statusText = "Go!";
                            }
                        } else {
                            // A missing image shows a 12 px icon at the centre of its box. One
                            // icon is used while requests are still pending and another after all
                            // have been handled.
                            g.drawRGB(MainCanvas.loadedImages <= MainCanvas.totalImages ? MainCanvas.getIcon(41)
                                    : MainCanvas.getIcon(45), 0, 12, item.x + (item.right - item.x)
                                    / 2 - scrollX, item.y + (item.bottom - item.y) / 2 - scrollY + lineHeight, 12,
                                    12, true);
                        }
                        break;
                    case 4:
                        item.parameter.paint(g, item.x - scrollX, item.y - scrollY + lineHeight, item.right - scrollX, item.bottom - scrollY
                                + lineHeight, isFocus);
                        break;
                    case 2:
                        item.buttonField.paint(g, item.x - scrollX, item.y - scrollY + lineHeight, item.right - scrollX, item.bottom - scrollY
                                + lineHeight, isFocus);
                        break;
                    case 6:
                        item.selectField.paintItem(g, item.x - scrollX, item.y - scrollY + lineHeight, item.right - scrollX, item.bottom - scrollY
                                + lineHeight, isFocus);
                        break;
                    case 8:
                        item.textField.paint(g, item.x - scrollX, item.y - scrollY + lineHeight, item.right - scrollX, item.bottom - scrollY
                                + lineHeight, isFocus);
                        break;
                    case 3:
                        item.checkboxField.paint(g, item.x - scrollX, item.y - scrollY + lineHeight, isFocus);
                }
            }
        }// end for items
        if (cursorAnimating) {
            g.drawRGB(MainCanvas.getIcon(cursorFrame), 0, 12, pageWidth, MainCanvas.screenHeight - 2 * lineHeight,
                    12, 12, true);
        }

        // The title is drawn after the items, so it covers content that scrolls under the top row.
        Painter.drawTitle(g, pageTitle, lineHeight, true);

        if (statusText != null) {
            g.drawString(MainCanvas.truncate(statusText, viewWidth - lineHeight, g), 2, viewHeight - lineHeight, javax.microedition.lcdui.Graphics.TOP
                    | javax.microedition.lcdui.Graphics.LEFT);
        }
        // While a select list is open it is drawn on top of everything. This relies on focusIndex
        // still pointing at that select.
        if (MainCanvas.selectListOpen)
            ((FormElement) items.elementAt(((LinkRegion) links.elementAt(focusIndex)).startIndex)).selectField.paintList(g);

        if (scrollY > 0)
            MainCanvas.drawUpArrow(g, viewWidth - lineHeight / 2, lineHeight + 4);
        // The down arrow shows while content remains below the window, and the right arrow shows
        // while a wide image extends past the right edge.
        if (scrollLimit < contentHeight)
            MainCanvas.drawDownArrow(g, viewWidth - lineHeight / 2, viewHeight - 2 * lineHeight);
        if (scrollX > 0)
            MainCanvas.drawLeftArrow(g, 2, viewHeight - 2 * lineHeight + 6);
        if (maxImageWidth > pageWidth && maxImageWidth - scrollX - pageWidth > 0)
            MainCanvas.drawRightArrow(g, viewWidth - lineHeight, viewHeight - 2 * lineHeight + 6);

        return var_activation;
    }

    // Activates the focused item. Links and images return their destination, a submit button
    // returns the form request; other items are handled here and null is returned.
    public String[] activateItem() {
        synchronized (this) {
            // Needs a valid focusIndex: with -1, the lookup of the region throws. The first item
            // of the region decides the action.
            FormElement item = (FormElement) items.elementAt(((LinkRegion) links.elementAt(focusIndex)).startIndex);

            if (item.type == 7 || item.type == 5) {

                // Element 0 is the tag type as text. Element 1 is the href for type 0, the tag id
                // for type 2, and otherwise left null.
                String[] var_destination = new String[3];
                if ( ((LinkRegion) links.elementAt(focusIndex)).tagType == 0) {
                    var_destination[0] = "0";
                    var_destination[1] = ( (LinkRegion) links.elementAt(focusIndex)).href;
                } else if ( ((LinkRegion) links.elementAt(focusIndex)).tagType == 2) {
                    var_destination[0] = "2";
                    var_destination[1] = ( (LinkRegion) links.elementAt(focusIndex)).tagId;
                } else {
                    var_destination[0] = ( (LinkRegion) links.elementAt(focusIndex)).tagType + "";
                }
                return var_destination;
            } else if (item.type == 2) {
                return item.form != null ? item.form.buildRequest() : null;
            } else if (item.type == 6) {
                // Opens the select list. Afterwards pageDown and pageUp drive the list, paint
                // draws it, and the scroll methods do nothing.
                MainCanvas.selectListOpen = true;
            } else if (item.type == 3) {
                item.checkboxField.checked = !item.checkboxField.checked;
            } else if (item.type == 4) {
                // Opens a text box for the focused field with its current label and text.
                // setInputValue later writes the entered text back to the same focused item.
                MainCanvas.pendingAction = 47;
                owner.showTextInput(item.parameter.label, item.parameter.text, 320, javax.microedition.lcdui.TextField.ANY);
            } else if (item.type == 8) {
                MainCanvas.pendingAction = 47;
                owner.showTextInput(item.textField.label, item.textField.text, 320, javax.microedition.lcdui.TextField.ANY);
            }
        }
        return null;
    }

    public void clearSelection() {
        synchronized (this) {
            // Only a select reacts. Other item types ignore the call.
            FormElement item = (FormElement) items.elementAt(((LinkRegion) links.elementAt(focusIndex)).startIndex);
            if (item.type == 6) {
                item.selectField.select();
            }
        }
    }

    // Sets the text of the focused input field or text area.
    public void setInputValue(String var_characters) {
        synchronized (this) {
            FormElement item = (FormElement) items.elementAt(((LinkRegion) links.elementAt(focusIndex)).startIndex);
            // Writes only to text inputs and text areas. Any other focused item is left unchanged.
            if (item.type == 4) {
                item.parameter.text = var_characters;
            } else if (item.type == 8) {
                item.textField.text = var_characters;
            }
        }
    }

    // Scrolls up by a page. At the top of the page, does nothing.
    public void scrollUp() {
        synchronized (this) {
            // While a select list is open, paging is blocked so the list stays on screen.
            if (MainCanvas.selectListOpen)
                return;

            if (scrollY == 0)
                return;
            // Example: scrollY 352 with viewport 176 gives a window from 176 to 352. From scrollY
            // 100, the window snaps to the top and ends at the smaller of contentHeight and the
            // viewport.
            if (scrollY - viewportHeight > 0) {
                scrollLimit = scrollY;
                scrollY -= viewportHeight;
            } else {
                scrollY = 0;
                scrollLimit = contentHeight > viewportHeight ? viewportHeight : contentHeight;
            }

            int var_i = 0;
            int nextLinkY;

            // find the first link inside the visible area
            while (var_i + 1 <= links.size() - 1) {
                // var_i passes every link at or above scrollY. If the next link starts inside the
                // new window it gets focus, and otherwise focus stays on the last link above.
                nextLinkY = ((FormElement) items.elementAt(((LinkRegion) links.elementAt(var_i + 1)).startIndex)).y;

                if (nextLinkY <= scrollY) {
                    var_i++;
                } else {
                    if (nextLinkY < scrollLimit) {
                        var_i++;
                    }
                    break;
                }
            }

            if (links.size() > 0) {
                focusIndex = var_i;
            }
        }
    }

    // Scrolls down by a page. At the end of the page, does nothing.
    public void scrollDown() {
        synchronized (this) {
            if (MainCanvas.selectListOpen)
                return;

            if (scrollLimit == contentHeight)
                return;

            // Example: contentHeight 500, scrollLimit 176 and viewport 176 give a window from 176
            // to 352. The next call overshoots, so the window is pinned to end at 500 and start at
            // 324.
            if (scrollLimit + viewportHeight <= contentHeight) {
                scrollY = scrollLimit;
                scrollLimit += viewportHeight;
            } else {
                scrollLimit = contentHeight;
                scrollY = contentHeight <= viewportHeight ? 0 : contentHeight - viewportHeight;
            }

            int var_i = 0;
            int nextLinkY;

            // find the first link inside the visible area
            while (var_i + 1 <= links.size() - 1) {
                // Uses the same search as scrollUp: focus the first link starting inside the new
                // window, or else the last link above it.
                nextLinkY = ((FormElement) items.elementAt(((LinkRegion) links.elementAt(var_i + 1)).startIndex)).y;
                if (nextLinkY <= scrollY) {
                    var_i++;
                } else {
                    if (nextLinkY < scrollLimit) {
                        var_i++;
                    }
                    break;
                }
            }

            if (links.size() > 0) {
                focusIndex = var_i;
            }
        }
    }

    // Moves the focus to the next row of links or scrolls down a step.
    public void pageDown() {
        // While a select list is open, the key goes to the list instead of the page.
        synchronized (this) {
            if (MainCanvas.selectListOpen) {
                ((FormElement) items.elementAt(((LinkRegion) links.elementAt(focusIndex)).startIndex)).selectField.moveDown();
                return;
            }

            boolean var_forward = false;
            int var_i = 0;
            int FormControl1 = 0;
            int var_forwardAhead = 0;

            // select next row
            if (focusIndex != -1 && focusIndex < links.size() - 1) {
                var_i = focusIndex;
                var_forwardAhead = ((FormElement) items.elementAt(((LinkRegion) links.elementAt(var_i)).startIndex)).y;

                nextSameRowSearch: {
                    // Skips links on the same row, meaning the same top y, as the focused one, and
                    // stops at the first link whose row differs.
                    for (; var_i + 1 <= links.size() - 1; var_i++) {
                        FormControl1 = ((FormElement) items.elementAt(((LinkRegion) links.elementAt(var_i + 1)).startIndex)).y;
                        if (FormControl1 != var_forwardAhead) {
                            var_i++;
                            var_forward = true;
                            break nextSameRowSearch;
                        }
                    }
                }

                if (var_forward == true) {
                    // The next row gets focus if it is above the forward threshold, or if the page
                    // cannot scroll further. In the first case nothing scrolls. Example: scrollY
                    // 0, threshold 105 and a next row at 120 cause a 20 px scroll; on the next
                    // press, 120 is below 125 and focus moves.
                    if (scrollLimit >= contentHeight || FormControl1 < scrollForwardThreshold + scrollY)
                        focusIndex = var_i;

                    if (FormControl1 < scrollForwardThreshold + scrollY)
                        return;
                }
            }
            if (scrollLimit < contentHeight) {
                // Scrolls down by 20 px, or by the remainder when less than 20 px of content is
                // left below the window.
                if ( (contentHeight - scrollLimit) > 20) {
                    scrollY += 20;
                    scrollLimit += 20;
                } else {
                    scrollY += (contentHeight - scrollLimit);
                    scrollLimit = contentHeight;
                }
            }
            // When nothing is focused yet, the first link gets focus once it has scrolled above
            // the forward threshold.
            if (focusIndex == -1 && links.size() > 0 && (((FormElement) items.elementAt(((LinkRegion) links.elementAt(0)).startIndex)).y < scrollY
                    + scrollForwardThreshold))
                focusIndex = 0;
            statusText = null;
        }

    }

    // Moves the focus to the previous row of links or scrolls up a step.
    public void pageUp() {
        synchronized (this) {
            if (MainCanvas.selectListOpen) {
                ((FormElement) items.elementAt(((LinkRegion) links.elementAt(focusIndex)).startIndex)).selectField.moveUp();
                return;
            }
            boolean var_forward = false;
            int var_i = 0;
            int var_j = 0;
            int var_forwardAhead = 0;

            if (focusIndex > 0) {
                // select previous row
                var_i = focusIndex;
                var_forwardAhead = ((FormElement) items.elementAt(((LinkRegion) links.elementAt(var_i)).startIndex)).y;
                nextSameRowSearch: {
                    // Walks back to the nearest link on a different row. var_j keeps that row's
                    // top y.
                    for (; var_i - 1 >= 0; var_i--) {
                        var_j = ((FormElement) items.elementAt(((LinkRegion) links.elementAt(var_i - 1)).startIndex)).y;
                        if (var_j != var_forwardAhead) {
                            var_i--;
                            var_forward = true;
                            break nextSameRowSearch;
                        }
                    }
                }

                // The previous row gets focus at the top of the page, or when it lies below the
                // back threshold. In the second case the page does not scroll.
                if (var_forward == true && (scrollY == 0 || var_j > scrollBackThreshold + scrollY)) {
                    focusIndex = var_i;
                    if (var_j > scrollBackThreshold + scrollY)
                        return;
                }
            }

            if (scrollY == 0)
                return;

            // Scrolls up by 20 px, or only as far as the top. scrollLimit moves by the same
            // amount, so the window height is kept.
            if (scrollY > 20) {
                scrollY -= 20;
                scrollLimit -= 20;
            } else {
                scrollLimit -= scrollY;
                scrollY = 0;
            }
            statusText = null;
        }

    }

    public void scrollLeft() {
        synchronized (this) {
            if (MainCanvas.selectListOpen)
                return;

            // Focus only moves sideways within a row. The previous link takes focus only when its
            // left edge is already right of the horizontal scroll offset, that is, visible.
            if (focusIndex > 0) {
                int currentRowY = ((FormElement) items.elementAt(((LinkRegion) links.elementAt(focusIndex)).startIndex)).y;
                if (((FormElement) items.elementAt(((LinkRegion) links.elementAt(focusIndex - 1)).startIndex)).y == currentRowY
                        && scrollX < ((FormElement) items.elementAt(((LinkRegion) links.elementAt(focusIndex - 1)).startIndex)).x)
                    focusIndex--;
            }

            // Scrolls left by 20 px, or only as far as the left margin.
            if (scrollX > 0) {
                if ( (scrollX - 20) > 0)
                    scrollX -= 20;
                else
                    scrollX = 0;
            }
        }
    }

    public void scrollRight() {
        synchronized (this) {
            if (MainCanvas.selectListOpen)
                return;

            // The next link takes focus only when it is on the same row and its last item's right
            // edge is inside the window.
            if (focusIndex < links.size() - 1) {
                int currentRowY = ((FormElement) items.elementAt(((LinkRegion) links.elementAt(focusIndex)).startIndex)).y;
                if (((FormElement) items.elementAt(((LinkRegion) links.elementAt(focusIndex + 1)).startIndex)).y == currentRowY
                        && scrollX + pageWidth > ((FormElement) items.elementAt(((LinkRegion) links.elementAt(focusIndex + 1)).endIndex)).right)
                    focusIndex++;
            }

            // Horizontal scrolling exists only when an image is wider than the page. Example:
            // maxImageWidth 240, pageWidth 163 and scrollX 60 leave 17 px, so scrollX becomes 77.
            if (maxImageWidth > pageWidth) {
                int overflow = maxImageWidth - scrollX - pageWidth;
                if (20 < overflow)
                    scrollX += 20;
                else if (overflow != 0)
                    scrollX += overflow;
                else
                    return;
            }
        }
    }

    // Starts the busy indicator animation.
    public synchronized void startCursor() {
        cursorAnimating = true;
        // Each call starts a new thread. The previous one stops because run exits once animThread
        // no longer refers to it.
        animThread = new Thread(this);
        animThread.start();
    }

    // Stops the busy indicator animation.
    public synchronized void stopCursor() {
        cursorAnimating = false;
        animThread = null;
    }

    public void run() {
        Thread me = Thread.currentThread();
        try {
            // The loop ends when stopCursor clears animThread or another startCursor replaces it.
            // An interrupt during the sleep also ends it silently.
            while (me == animThread) {
                // Steps the character code by one until '1', then wraps back to '.', giving four
                // frames a second apart.
                if (cursorFrame == '1')
                    cursorFrame = '.';
                else
                    cursorFrame++;

                owner.repaint(pageWidth, MainCanvas.screenHeight - 2 * lineHeight, pageWidth + 12, MainCanvas.screenHeight - 2
                        * lineHeight + 12);
                Thread.sleep(1000L);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Repeats the static initializer. After staticSuperCleaningRoutine, calling this restores the
     * screen size, title and font that the constructor and layout rely on.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("bd");
        viewWidth = MainCanvas.screenWidth;
        viewHeight = MainCanvas.screenHeight;
        pageTitle = "";
        font = MainCanvas.measureGraphics.getFont();
    }

    /**
     * Drops every static reference, so the shared page state can be released. Any later
     * construction or layout needs staticClinitSuperClone first, because font, links and rawLines
     * are null afterwards.
     */
    public static void staticSuperCleaningRoutine() {
        items = null;
        currentForm = null;
        viewWidth = 0;
        viewHeight = 0;
        maxImageWidth = 0;
        pageWidth = 0;
        viewportHeight = 0;
        linesPerPage = 0;
        pageTitle = null;
        statusText = null;
        rawLines = null;
        links = null;
        font = null;
        scrollBackThreshold = 0;
        scrollForwardThreshold = 0;
        // Here focusIndex ends at 0 rather than the -1 the constructor uses for no focus.
        focusIndex = 0;
        lineSpacing = 0;
        currentPage = null;
        baseUrl = null;
    }

}
