/*
 * Lays out a page that arrives already split into one tag or text run per line as a flat list of
 * positioned page items, then paints, scrolls and focuses them on a small screen. layoutPage
 * consumes sourceLines, fills items and focusables (LinkRegion ranges of item indices), attaches
 * form controls to the current HtmlForm and queues images, then asks PageLoader for the first one.
 * setImageData stores each loaded image, reuses one already fetched for the same URL and requests
 * the next. paintPage draws the visible items below a title bar, and the scroll and focus methods
 * move the viewport and focusIndex. Most layout state is static and shared, so the constructor
 * resets it and staticSuperCleaningRoutine clears it.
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
 * Runnable serves only the blink thread started by startBlink. layoutPage and setImageData lock
 * items, the focus and scroll methods lock this, and paintPage takes no lock.
 */
public class HtmlPageCanvas implements Runnable
{
	/**
	 * Alignment codes stored in PageItem.align. createImageItem treats only LAYOUT_CENTER
	 * specially, and text items are created with the literal 0, which equals LAYOUT_LEFT.
	 */
	public final int LAYOUT_LEFT = 0;
	public final int LAYOUT_CENTER = 1;
	public final int LAYOUT_RIGHT = 2;

	/**
	 * Page items in layout order. Their indices are stored in LinkRegion start/end, in buttonForms
	 * keys, in attribute 2 of queued images and in HtmlForm, so items must not be reordered or
	 * removed once layout is done.
	 */
	public static Vector items;
	/**
	 * The most recent form opened by a <form> line. </form> does not reset it, so later controls
	 * keep joining this form until another <form> replaces it.
	 */
	public static HtmlForm form;

	public static int screenWidth;
	public static int screenHeight;

	/**
	 * Width of the widest image plus twice its hspace. Only images update it, and a value above
	 * contentWidth turns on horizontal scrolling and the left and right arrows.
	 */
	private static int maxLineWidth;

	/**
	 * Font height plus 2. paintPage adds it to every item's y so the content starts below the
	 * title bar.
	 */
	public int lineHeight;

	/**
	 * Width available to content, set in the constructor to screenWidth - 13. Text wraps at it,
	 * and the width options of form controls are fractions of it.
	 */
	public static int contentWidth;
	/**
	 * Vertical distance one pageUp or pageDown step moves: the screen minus the title and bottom
	 * lines.
	 */
	public static int viewHeight;
	public static int linesPerPage;

	public static String pageTitle;
	public static String statusText;

	/**
	 * Viewport in content coordinates: scrollY is the top row shown and scrollBottom the bottom
	 * row. paintPage stops at items below scrollBottom, and scrollBottom reaching contentHeight
	 * means the page is at its end.
	 */
	public int scrollY = 0;
	public int scrollBottom = 0;
	/**
	 * Horizontal offset, kept between 0 and maxLineWidth - contentWidth by scrollLeft and
	 * scrollRight.
	 */
	public int scrollX = 0;

	/**
	 * Input for layoutPage: trimmed lines that are either a single tag or a text run. layoutPage
	 * sets each element to null as it reads it.
	 */
	public static Vector sourceLines;
	/**
	 * Focusable regions in the order they are registered. Form controls are added when they open,
	 * but links and tags only when they close. focusIndex indexes this vector.
	 */
	public static Vector focusables;

	/**
	 * Top of the line after the last finished line. It is updated at every line break, and
	 * pageDown and scrollDown stop there.
	 */
	private int contentHeight = 0;
	private int backgroundColor = 0xffffff;
	private Image backgroundImage;
	private boolean backgroundStretched = false;
	/**
	 * Queue of images to fetch. Attribute 1 holds the URL and attribute 2 the index of the image
	 * item, or -1 for the body background. MessengerCanvas.loadedImages is a 1-based cursor into
	 * this queue.
	 */
	private Vector pendingImages;
	/**
	 * Maps the Integer item index of each submit button to the form it was declared in.
	 * getFocusedValues looks this up with the focused region's start index.
	 */
	private Hashtable buttonForms = new Hashtable();

	public static Font defaultFont;
	/**
	 * Focus thresholds measured from scrollY, set to 2/5 and 3/5 of the view height. The scroll
	 * methods move focus without scrolling while the target row lies inside them.
	 */
	private static int scrollDownThreshold;
	private static int scrollUpThreshold;
	/**
	 * Index into focusables of the focused region, or -1 when nothing is focused.
	 */
	public static int focusIndex;
	/**
	 * Row height for form controls and textarea rows. The constructor sets it to the same value as
	 * lineHeight.
	 */
	public static int lineSpacing;

	private MessengerCanvas parentCanvas;
	private PageLoader pageLoader;

	/**
	 * volatile so that run() sees the new value or null written by startBlink and stopBlink from
	 * another thread.
	 */
	private volatile Thread blinkThread = null;
	/**
	 * Icon index that cycles through 46..49 in run() and is drawn by paintPage while blinking.
	 */
	private int blinkFrame = 46;
	private boolean blinking = false;

	public static PageHost renderHelper;
	public static String baseUrl;

	/**
	 * Copies the screen size and measuring font from MessengerCanvas. That class must already have
	 * its screen size and a non-null measureGraphics when this class loads, or defaultFont cannot
	 * be read.
	 */
	static
	{
		MultiME.classLoaded("ci");

		screenWidth = MessengerCanvas.screenWidth;
		screenHeight = MessengerCanvas.screenHeight;

		pageTitle = "";

		defaultFont = MessengerCanvas.measureGraphics.getFont();
	}

	/**
	 * Resets the shared static page state for a new page and derives metrics from the font.
	 * Example: with screenHeight 208 and font height 14, lineHeight and lineSpacing are 16,
	 * viewHeight is 176, the thresholds are 105 and 70, and linesPerPage is 10.
	 */
	public HtmlPageCanvas(MessengerCanvas par, PageLoader loader)
	{
		parentCanvas = par;
		pageLoader = loader;
		sourceLines = new Vector();
		focusables = new Vector();

		pendingImages = new Vector();

		lineHeight = defaultFont.getHeight() + 2;
		renderHelper = null;

		focusIndex = -1;
		form = null;
		items = new Vector();

		// Works out to screenWidth - 13. For example, a 176-pixel screen leaves 163 pixels for
		// content.
		contentWidth = screenWidth - 12 + 1 - 2;
		viewHeight = screenHeight - 2 * lineHeight;

		lineSpacing = defaultFont.getHeight() + 2;

		// Division happens before multiplication, so the result is truncated first. Example: a
		// view height of 176 gives 176/5 = 35, so the thresholds are 105 and 70.
		scrollUpThreshold = (screenHeight - 2 * lineHeight) / 5 * 3;
		scrollDownThreshold = (screenHeight - 2 * lineHeight) / 5 * 2;

		linesPerPage = (screenHeight - 3 * lineHeight) / lineSpacing;

		pageTitle = "";
	}

	/**
	 * Turns an opening tag line into attribute strings such as name="q". The tag text is
	 * normalised first, then tokens split at spaces are joined back together with single spaces
	 * until the running getWeight total is even, and only then emitted. A value whose weight never
	 * becomes even is therefore dropped at the end.
	 */
	public Vector splitAttributes(String m)
	{
		int weight = 0;
		Vector result = new Vector(1);
		// Removing the space after '=' lets name= "x" be read as name="x". The angle brackets and
		// the self-closing "/>" are stripped so they do not end up in the last attribute.
		m = StringUtil.replaceAll(m, "= ", "=");
		m = StringUtil.replaceAll(m, "<", "");
		m = StringUtil.replaceAll(m, "/>", ">");
		m = StringUtil.replaceAll(m, ">", "");
		int i = 1;
		String attrTemp = "";
		String token;

		while ((token = StringUtil.getToken(m, i, ' ', true)) != null)
		{
			weight += StringUtil.getWeight(token);

			if (attrTemp.length() > 0)
				attrTemp += " " + token;
			else
				attrTemp = token;

			// атрибут в кавычках закончен, когда кавычек чётное число
			if (weight % 2 == 0)
			{
				result.addElement(attrTemp);
				attrTemp = "";
			}

			i++;
		}

		return result;
	}

	/**
	 * Reads only the leading decimal digits and stops at the first other character. Examples:
	 * "120px" gives 120, "50%" gives 50, "" or "auto" gives 0. There is no range check, so a very
	 * long digit string wraps around in int arithmetic.
	 */
	private int parseSize(String v)
	{
		int n = 0;

		for (int i = 0; (i < v.length()) && (v.charAt(i) >= '0') && (v.charAt(i) <= '9'); i++)
			n = n * 10 + (v.charAt(i) - '0');

		return n;
	}

	/**
	 * Single pass over sourceLines that acts as a tag-driven state machine. currY is the top of
	 * the current line and buffer2 its height so far. currX is the next free x position and
	 * currentLeftX the x where the next text item starts. floatTop and floatWidth describe a
	 * floated image that text wraps beside. The Graphics font and colour hold the current text
	 * style.
	 */
	public void layoutPage(Graphics g) throws Exception
	{
		synchronized (items)
		{
			backgroundColor = 0xffffff;
			// Both counters are rebuilt during the pass, and the real total is set from
			// pendingImages at the end.
			MessengerCanvas.loadedImages = MessengerCanvas.totalImages = 0;

			int wordWidth;

			items.removeAllElements();
			focusIndex = -1;
			int currX = 2;
			int currentLeftX = 2;
			int currColor = 0;
			int currY = 0;
			int buffer2 = 0;
			int forceCenter = 0;
			int imageHeight = 0;
			int imageWidth = 0;
			int floatTop = 0;
			int floatWidth = 0;
			String currentHref = null;
			String tagId = null;
			int tagType = 0;
			boolean inSelect = false;
			boolean insideLink = false;

			maxLineWidth = 0;
			// g serves as the style register. Every text item is created from g, so the font it
			// has at that moment sets the item's width and height.
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

			synchronized (this)
			{
				boolean readingTag = false;
				boolean readingTitle = false;
				String lineText = "";
				String nextLabel = null;
				LinkRegion currentLink = null;
				form = null;
				SelectSpec currSelect = null;
				SelectOption currentOption = null;
				TextAreaSpec currTextArea = null;
				Vector tempVec;
				String currAttr;
				int colWidth;

				for (int lineIndex = 0; lineIndex < sourceLines.size(); lineIndex++)
				{
					String currSubString = (String)sourceLines.elementAt(lineIndex);

					// The line is released as soon as it is read. After layout, sourceLines still
					// has its old size but holds only nulls.
					sourceLines.setElementAt(null, lineIndex);

					// Tags are compared with exact, case-sensitive string tests. For example,
					// "<B>" or "<b >" matches none of the style branches and has no effect.
					currSubString = currSubString.trim();

					if (currSubString.length() == 0)
						continue;

					// These lines only clear readingTag. The document structure itself produces no
					// items.
					if ((currSubString.endsWith("</html>")) || (currSubString.equals("</head>"))
							|| (currSubString.equals("</body>")))
					{
						readingTag = false;
					}
					else if (currSubString.equals("<html>"))
					{
						// <body> also clears readingTag.
						readingTag = true;
					}
					else if (currSubString.equals("<title>"))
					{
						// While readingTitle is set, each text line replaces nextLabel, so only
						// the last line before </title> or </textarea> is kept.
						readingTitle = true;
					}
					else if (currSubString.equals("</title>"))
					{
						// If no text line came before </title>, pageTitle becomes null.
						pageTitle = nextLabel;
						nextLabel = null;
						readingTitle = false;
					}
					else if (currSubString.equals("</textarea>"))
					{
						// Needs a preceding <textarea> line, because currTextArea is used without
						// a null check. The focus region and form index were recorded at the
						// opening tag with the then-current items.size(). That matches this item's
						// index because content lines go to nextLabel and add no items.
						currTextArea.text = nextLabel;
						nextLabel = null;
						readingTitle = false;

						if (currTextArea.title == null)
							currTextArea.title = currTextArea.name;

						// The textarea always starts at x = 2 and is rows × lineSpacing high. Its
						// width is the pixel value worked out from cols at the opening tag.
						items.addElement(createTextAreaItem(2, currY, currTextArea.cols, currTextArea.rows
								* lineSpacing, currTextArea));
						currY += currTextArea.rows * lineSpacing;
						contentHeight = currY;

						currTextArea = null;
					}
					else if ((currSubString.equals("<b>")) || (currSubString.equals("<strong>"))
							|| (currSubString.equals("<em>")))
					{
						// Styles do not stack. Each tag replaces the whole font, and any closing
						// tag below returns to plain small text.
						g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
					}
					else if (currSubString.equals("<big>"))
					{
						g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
					}
					else if (currSubString.equals("<u>"))
					{
						g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL));
					}
					else if ((currSubString.equals("</u>")) || (currSubString.equals("</i>"))
							|| (currSubString.equals("</b>")) || (currSubString.equals("</big>"))
							|| (currSubString.equals("</small>")) || (currSubString.equals("<small>"))
							|| (currSubString.equals("</strong>")) || (currSubString.equals("</em>")))
					{
						// A closing style tag also sets the colour to black, even inside a link or
						// a coloured paragraph. <small> is handled as a closing tag as well.
						g.setColor(0, 0, 0);
						g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
					}
					else if (currSubString.equals("<i>"))
					{
						g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL));
					}
					else if (currSubString.equals("<center>"))
					{
						// Centring is applied afterwards. Items on a line are first placed
						// left-aligned and then moved right when the line closes or at </center>.
						forceCenter = 1;
					}
					else if (currSubString.equals("</center>"))
					{
						// Walks back over the text items on the current line (same top as currY)
						// and moves each one right by half of the unused width. Example:
						// contentWidth 163 and currX 63 move each item 50 pixels. The walk stops
						// at the first item that is not text or that lies on another line.
						for (int k = items.size() - 1; (forceCenter != 0) && (k >= 0)
								&& ((((PageItem)items.elementAt(k)).type == 1)
										|| (((PageItem)items.elementAt(k)).type == 7))
								&& (((PageItem)items.elementAt(k)).top == currY); k--)
						{
							((PageItem)items.elementAt(k)).align = LAYOUT_CENTER;
							((PageItem)items.elementAt(k)).left += (contentWidth - currX) / 2;
						}

						forceCenter = 0;
					}
					else if (currSubString.equals("</form>"))
					{
						// ничего не делаем
					}
					else if (currSubString.equals("</p>"))
					{
						// Starts a new paragraph at the left margin. If a floated image reaches
						// below the next line, the paragraph jumps to the image's bottom. Example:
						// currY 40, buffer2 14 and floatTop 80 give currY 80. Otherwise the line
						// advances by its height.
						currentLeftX = 2;
						currX = 2;

						if ((floatTop > 0) && (floatTop > currY + buffer2))
						{
							currY = floatTop;
						}
						else
						{
							currY += buffer2;
						}

						contentHeight = currY;
						buffer2 = g.getFont().getHeight();
						imageHeight = 0;
						floatTop = 0;
					}
					else if (currSubString.equals("</a>"))
					{
						// Needs an open <a>, because currentLink is used without a null check. end
						// becomes the last item added, so the region covers every item emitted
						// since the tag opened. The font returns to plain at its current size, and
						// the colour returns to the paragraph colour.
						g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, g.getFont().getSize()));
						g.setColor(currColor);
						currentLink.end = items.size() - 1;
						focusables.addElement(currentLink);
						currentLink = null;
						currentHref = null;
						insideLink = false;
					}
					else if (currSubString.equals("</tag>"))
					{
						// Same as </a> but for a <tag> region. It also clears the id and type so
						// they do not carry over to the next region.
						g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, g.getFont().getSize()));
						g.setColor(currColor);
						currentLink.end = items.size() - 1;
						focusables.addElement(currentLink);
						currentLink = null;
						tagId = null;
						tagType = 0;
						insideLink = false;
					}
					else if (readingTag)
					{
						// строка сразу после <html> пропускается
						readingTag = false;
					}
					else if (readingTitle)
					{
						nextLabel = currSubString;
					}
					else if (currSubString.equals("<br>"))
					{
						// Text is flushed at the end of every text run, so nothing is pending
						// here. If the next line still lies beside a floated image, it is indented
						// past the image. Example: currY 20, buffer2 14 and floatTop 60 give 34 <
						// 60, so the line is indented.
						if (currY + buffer2 < floatTop)
						{
							currentLeftX = floatWidth;
							currX = floatWidth;
						}
						else
						{
							currentLeftX = 2;
							currX = 2;
						}

						currY += buffer2;
						buffer2 = g.getFont().getHeight();
						contentHeight = currY;
					}
					else if (currSubString.startsWith("</"))
					{
						// Closing tags not listed so far, such as </p> variants with attributes or
						// </table>, are ignored unless they close an option or a select.
						if (currSubString.equals("</option>"))
						{
							// Needs an open <select> and <option>. Options are stored in the order
							// their closing tags appear.
							currSelect.options.addElement(currentOption);
							currentOption = null;
						}
						else if (currSubString.equals("</select>"))
						{
							// The focus region and form index are registered before addElement, so
							// items.size() is the select's own index. The select takes one row at
							// currentLeftX, and the line then breaks.
							inSelect = false;

							currSelect.finish();

							currentLink = new LinkRegion(items.size(), items.size());
							focusables.addElement(currentLink);

							if (form != null)
								form.addItemIndex(items.size());

							items.addElement(createSelectItem(currSelect, currentLeftX, currY, currSelect.width,
									lineSpacing));

							currSelect = null;
							currX = 2;
							currentLeftX = 2;
							currY += lineSpacing;
							contentHeight = currY;
							buffer2 = g.getFont().getHeight();
							imageHeight = 0;
							floatTop = 0;
						}
					}
					else if (currSubString.startsWith("<"))
					{
						// Opening tags. Each branch reads key="value" by fixed offsets: prefix
						// length + 1 to skip the opening quote, and length - 1 to drop the closing
						// quote. Example: name="q" gives substring(6, 7) = "q". Unquoted values
						// lose characters or throw, and non-numeric numbers throw
						// NumberFormatException out of layoutPage.
						tempVec = splitAttributes(currSubString);

						if (currSubString.startsWith("<textarea"))
						{
							// readingTitle is reused here, so the following text line becomes the
							// textarea's content when </textarea> arrives.
							currTextArea = new TextAreaSpec();
							readingTitle = true;

							for (int ii = 0; ii < tempVec.size(); ii++)
							{
								currAttr = (String)tempVec.elementAt(ii);

								if (currAttr.toLowerCase().startsWith("name="))
									currTextArea.name = currAttr.substring(6, currAttr.length() - 1);
								else if (currAttr.toLowerCase().startsWith("rows="))
									currTextArea.rows = Integer.parseInt(currAttr.substring(6, currAttr.length() - 1));
								else if (currAttr.toLowerCase().startsWith("cols="))
								{
									// Only three widths are recognised. With contentWidth 163, 5
									// gives 81, 7 gives 120 (163/4 = 40, times 3) and 10 gives
									// 159. Any other value leaves cols as TextAreaSpec set it.
									int currCols = Integer.parseInt(currAttr.substring(6, currAttr.length() - 1));

									if (currCols == 5)
										currTextArea.cols = contentWidth / 2;
									else if (currCols == 7)
										currTextArea.cols = contentWidth / 4 * 3;
									else if (currCols == 10)
										currTextArea.cols = contentWidth - 4;
								}
								else if (currAttr.toLowerCase().startsWith("alt="))
									currTextArea.title = currAttr.substring(5, currAttr.length() - 1);
							}

							// Registered at the opening tag with the index the textarea item will
							// receive at </textarea>.
							if (form != null)
								form.addItemIndex(items.size());

							currentLink = new LinkRegion(items.size(), items.size());
							focusables.addElement(currentLink);
						}
						else if (currSubString.startsWith("<body"))
						{
							// Resets the paragraph colour to black and reads the page background
							// settings. "stretched" is a bare attribute with no value.
							readingTag = false;
							currColor = 0;

							for (int ii = 0; ii < tempVec.size(); ii++)
							{
								currAttr = (String)tempVec.elementAt(ii);

								if (currAttr.toLowerCase().startsWith("bgcolor="))
								{
									backgroundColor = StringUtil.parseColor(currAttr.substring(9,
											currAttr.length() - 1));
								}
								else if (currAttr.toLowerCase().startsWith("background="))
								{
									// Queued with item index -1, which setImageData and the
									// duplicate lookup treat as the page background.
									ImageElement currImage = new ImageElement((short)999);
									currImage.addAttribute(new Attribute((short)1, currAttr.substring(12,
											currAttr.length() - 1)));
									currImage.addAttribute(new Attribute((short)2, -1));
									pendingImages.addElement(currImage);
									MessengerCanvas.totalImages++;
								}
								else if (currAttr.toLowerCase().equals("stretched"))
								{
									backgroundStretched = true;
								}
							}
						}
						else if (currSubString.startsWith("<p"))
						{
							// Only a style attribute that starts exactly with style="color: takes
							// effect. Any tag starting with <p is read this way, and none of them
							// moves the cursor; only </p> breaks the line.
							currColor = 0;

							for (int ii = 0; ii < tempVec.size(); ii++)
							{
								currAttr = (String)tempVec.elementAt(ii);

								if (currAttr.toLowerCase().startsWith("style=\"color:"))
									currColor = StringUtil.parseColor(currAttr.substring(13, currAttr.length() - 1));
							}

							// currColor is also restored by </a> and </tag>, so link text returns
							// to the paragraph colour.
							g.setColor(currColor);
						}
						else if (currSubString.startsWith("<a"))
						{
							// The region starts at the index of the next item. It is only added to
							// focusables at </a>, after its end is known.
							insideLink = true;
							g.setColor(0, 0, 255);
							g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, g.getFont()
									.getSize()));

							for (int ii = 0; ii < tempVec.size(); ii++)
							{
								currAttr = (String)tempVec.elementAt(ii);

								// A relative href is resolved against baseUrl. currentHref being
								// non-null makes the text emitter extend the region's end as each
								// line is produced.
								if (currAttr.toLowerCase().startsWith("href="))
								{
									currentHref = StringUtil.resolveUrl(currAttr.substring(6, currAttr.length() - 1),
											baseUrl);
								}
							}

							currentLink = new LinkRegion(items.size(), items.size());
							currentLink.href = currentHref;
						}
						else if (currSubString.startsWith("<tag"))
						{
							// Looks like a link but carries an id and a numeric type instead of an
							// href. currentHref is not set here, so the region's end is fixed only
							// at </tag>.
							insideLink = true;
							g.setColor(0, 0, 255);
							g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, g.getFont()
									.getSize()));

							for (int ii = 0; ii < tempVec.size(); ii++)
							{
								currAttr = (String)tempVec.elementAt(ii);

								if (currAttr.toLowerCase().startsWith("id="))
									tagId = currAttr.substring(4, currAttr.length() - 1);
								else if (currAttr.toLowerCase().startsWith("type="))
									tagType = Integer.parseInt(currAttr.substring(6, currAttr.length() - 1));
							}

							currentLink = new LinkRegion(items.size(), items.size());
							currentLink.type = tagType;
							currentLink.id = tagId;
						}
						else if (currSubString.startsWith("<img"))
						{
							String currImageSrc = "";
							int currAlign = LAYOUT_LEFT;
							boolean floatingImage = false;
							int currVSpace = 0;
							int currHspace = 0;
							// buffer2 is cleared so that the image's height, added directly to
							// currY, replaces the current line height. The next text run sets
							// buffer2 again.
							buffer2 = 0;
							imageWidth = 0;
							imageHeight = 0;

							for (int j = 0; j < tempVec.size(); j++)
							{
								currAttr = (String)tempVec.elementAt(j);

								if (currAttr.toLowerCase().startsWith("src="))
								{
									currImageSrc = currAttr.substring(5, currAttr.length() - 1);
								}
								else if ((forceCenter == 0) && (currAttr.toLowerCase().startsWith("style=\"float:")))
								{
									floatingImage = true;

									if (currAttr.toLowerCase().indexOf("right") != -1)
										currAlign = LAYOUT_RIGHT;
								}
								else if (currAttr.toLowerCase().startsWith("hspace="))
								{
									currHspace = Integer.parseInt(currAttr.substring(8, currAttr.length() - 1));
								}
								else if (currAttr.toLowerCase().startsWith("vspace="))
								{
									currVSpace = Integer.parseInt(currAttr.substring(8, currAttr.length() - 1));
								}
								else if (currAttr.toLowerCase().startsWith("width="))
								{
									imageWidth = parseSize(currAttr.substring(7, currAttr.length() - 1));
								}
								else if (currAttr.toLowerCase().startsWith("height="))
								{
									imageHeight = parseSize(currAttr.substring(8, currAttr.length() - 1));
								}
							}

							// Example: width 200 and hspace 5 give 210. With contentWidth 163 this
							// enables horizontal scrolling.
							if (imageWidth + 2 * currHspace > maxLineWidth)
								maxLineWidth = imageWidth + 2 * currHspace;

							ImageElement currImage = new ImageElement((short)999);

							currImage.addAttribute(new Attribute((short)1, currImageSrc));
							// items.size() is the index the image item gets below, so setImageData
							// can attach the decoded image to it.
							currImage.addAttribute(new Attribute((short)2, items.size()));

							pendingImages.addElement(currImage);

							// Three placements. An image wider than the content sits at x =
							// hspace. An image at most half the width outside <center> may float.
							// Anything else uses the chosen alignment. A non-floating image moves
							// currY past its height and twice its vspace.
							if (imageWidth > contentWidth)
							{
								items.addElement(createImageItem(null, currHspace, currY + currVSpace, LAYOUT_LEFT,
										imageWidth, imageHeight));

								currY += imageHeight + 2 * currVSpace;
							}
							else if ((imageWidth <= contentWidth / 2) && (forceCenter == 0))
							{
								items.addElement(createImageItem(null, currHspace, currY + currVSpace,
										(forceCenter != 0) ? LAYOUT_CENTER : currAlign, imageWidth, imageHeight));

								// обтекание: текст идёт справа от картинки
								if (floatingImage)
								{
									// Example: currY 30, height 40, vspace 2, width 50 and hspace
									// 3 give floatTop 74 and floatWidth 56. Text then starts at x
									// = 56 until a line break reaches y 74.
									floatTop = currY + imageHeight + 2 * currVSpace;
									floatWidth = imageWidth + 2 * currHspace;
									currentLeftX = floatWidth;
									currX = floatWidth;
								}
								else
								{
									currY += imageHeight + 2 * currVSpace;
								}
							}
							else
							{
								items.addElement(createImageItem(null, currHspace, currY + currVSpace,
										(forceCenter != 0) ? LAYOUT_CENTER : currAlign, imageWidth, imageHeight));

								currY += imageHeight + 2 * currVSpace;
							}

							contentHeight = currY;
							// Counts queued images during the pass. The value is overwritten with
							// pendingImages.size() at the end.
							MessengerCanvas.totalImages++;
						}
						else if (currSubString.startsWith("<form"))
						{
							// Missing attributes default to a get request to an empty action. The
							// method is lower-cased, and the action is resolved against baseUrl.
							String formMethod = "get";
							String formURL = "";

							for (int j = 0; j < tempVec.size(); j++)
							{
								currAttr = (String)tempVec.elementAt(j);

								if (currAttr.toLowerCase().startsWith("method="))
								{
									formMethod = currAttr.substring(8, currAttr.length() - 1).toLowerCase();
								}
								else if (currAttr.toLowerCase().startsWith("action="))
								{
									formURL = StringUtil.resolveUrl(currAttr.substring(8, currAttr.length() - 1),
											baseUrl);
								}
							}

							form = new HtmlForm(formMethod, formURL);
						}
						else if (currSubString.startsWith("<input"))
						{
							String inputType = "";
							String inputName = "";
							String inputValue = "";
							String inputTitle = "";
							// A size of 5 is the default and maps to half the content width in the
							// width choice below.
							int formColumns = 5;
							boolean inputChecked = false;

							for (int h = 0; h < tempVec.size(); h++)
							{
								currAttr = (String)tempVec.elementAt(h);

								if (currAttr.toLowerCase().startsWith("type="))
									inputType = currAttr.substring(6, currAttr.length() - 1);
								else if (currAttr.toLowerCase().startsWith("name="))
									inputName = currAttr.substring(6, currAttr.length() - 1);
								else if (currAttr.toLowerCase().startsWith("value="))
									inputValue = currAttr.substring(7, currAttr.length() - 1);
								else if (currAttr.toLowerCase().equals("checked"))
									inputChecked = true;
								else if (currAttr.toLowerCase().startsWith("alt="))
									inputTitle = currAttr.substring(5, currAttr.length() - 1);
								else if (currAttr.toLowerCase().startsWith("size="))
									formColumns = Integer.parseInt(currAttr.substring(6, currAttr.length() - 1));
							}

							if (inputType.length() == 0)
								inputType = "text";

							// A hidden input needs no item and no line break. Without an open form
							// it falls through to the last branch and is dropped.
							if ((inputType.equals("hidden")) && (form != null))
							{
								form.addHidden(new HiddenField(inputName, inputValue));
								continue;
							}

							if ((inputType.equals("text")) || (inputType.equals("password")))
							{
								boolean passwordField = false;

								if (inputType.equals("password"))
									passwordField = true;

								// Same mapping as for select: 5 gives half width, 7 three
								// quarters, and any other size the full width minus 4.
								if (formColumns == 5)
									colWidth = contentWidth / 2;
								else if (formColumns == 7)
									colWidth = contentWidth / 4 * 3;
								else
									colWidth = contentWidth - 4;

								// The focus region and form index are taken before addElement, so
								// both equal the new item's index.
								currentLink = new LinkRegion(items.size(), items.size());
								focusables.addElement(currentLink);

								if (form != null)
									form.addItemIndex(items.size());

								items.addElement(createInputItem(inputName, inputValue, inputTitle, passwordField,
										currentLeftX, currY, colWidth, lineSpacing));
							}
							else if ((inputType.equals("submit")) || (inputType.equals("reset")))
							{
								// Submit and reset both become link items sized to the label in
								// the current font. Only submit buttons are mapped to their form,
								// so activating a reset button returns null.
								currentLink = new LinkRegion(items.size(), items.size());
								focusables.addElement(currentLink);

								if (form != null)
								{
									form.addItemIndex(items.size());
									if (inputType.equals("submit"))
										buttonForms.put(new Integer(items.size()), form);
								}

								items.addElement(createLinkItem(inputValue, currentLeftX, currY, g.getFont()
										.stringWidth(inputValue), lineSpacing));
							}
							else
							{
								// A checkbox draws a 12-pixel box and indents the rest of the line
								// to x = 18. buffer2 becomes at least 12 so the line is tall
								// enough for the box. Any other type, such as radio, adds nothing.
								if (inputType.equals("checkbox"))
								{
									currentLink = new LinkRegion(items.size(), items.size());
									focusables.addElement(currentLink);

									if (form != null)
										form.addItemIndex(items.size());

									items.addElement(createCheckBoxItem(inputName, inputChecked, currentLeftX + 2, currY,
											12, lineSpacing));

									floatWidth = 18;
									currentLeftX = floatWidth;
									currX = floatWidth;

									buffer2 = (g.getFont().getHeight() > 12) ? g.getFont().getHeight() : 12;
								}

								// Skips the line break below, so the text after a checkbox
								// continues on the same line.
								continue;
							}

							// поле ввода или кнопка занимает отдельную строку
							currentLeftX = 2;
							// Only text fields, password fields and buttons reach this line break.
							currX = 2;
							currY += lineSpacing;
							contentHeight = currY;
							buffer2 = g.getFont().getHeight();
						}
						else if (currSubString.startsWith("<select"))
						{
							// While inSelect is set, text lines become option labels instead of
							// page text. The select item itself is only created at </select>.
							inSelect = true;
							int formColumns = 5;
							String selectName = "";

							for (int h = 0; h < tempVec.size(); h++)
							{
								currAttr = (String)tempVec.elementAt(h);

								if (currAttr.toLowerCase().startsWith("name="))
									selectName = currAttr.substring(6, currAttr.length() - 1);
								else if (currAttr.toLowerCase().startsWith("size="))
									formColumns = Integer.parseInt(currAttr.substring(6, currAttr.length() - 1));
							}

							if (formColumns == 5)
								colWidth = contentWidth / 2;
							else if (formColumns == 7)
								colWidth = contentWidth / 4 * 3;
							else
								colWidth = contentWidth - 4;

							currSelect = new SelectSpec(selectName, currentLeftX, currY, 0, colWidth, null);
							currSelect.options = new Vector();
						}
						else if (currSubString.startsWith("<option"))
						{
							String inputValue = "";

							for (int h = 0; h < tempVec.size(); h++)
							{
								currAttr = (String)tempVec.elementAt(h);

								// A bare "selected" records the index this option will get. It is
								// appended at </option>, so the third option gives 2.
								if (currAttr.toLowerCase().startsWith("value="))
									inputValue = currAttr.substring(7, currAttr.length() - 1);
								else if (currAttr.toLowerCase().equals("selected"))
									currSelect.selectedIndex = currSelect.options.size();
							}

							currentOption = new SelectOption(null, inputValue);
						}
					}
					else
					{
						// текст внутри <select> становится подписью варианта
						if (inSelect)
						{
							// Only the last text line before </option> becomes the label. Text
							// outside an option is dropped.
							if (currentOption != null)
								currentOption.label = currSubString;
							continue;
						}

						if (currSubString.indexOf('&') >= 0)
						{
							int entityStart;

							// числовые сущности заменяются на '*'
							while ((entityStart = currSubString.indexOf("&#")) != -1)
							{
								// Searches for ';' from the start of "&#". If there is none, the
								// loop stops and the rest of the string is left as it is. Example:
								// "a&#169;b" becomes "a*b".
								int entityEnd = entityStart;
								int ac = currSubString.length();

								for (int reducer = entityStart; reducer < ac; reducer++)
								{
									if (currSubString.charAt(reducer) == ';')
									{
										entityEnd = reducer;
										break;
									}
								}

								if (entityEnd == entityStart)
									break;

								currSubString = currSubString.substring(0, entityStart) + "*"
										+ currSubString.substring(entityEnd + 1);
							}

							// Numeric entities are handled first, so "&amp;#65;" becomes "&#65;"
							// and is not read again.
							currSubString = StringUtil.replaceAll(currSubString, "&copy;", "(c)");
							currSubString = StringUtil.replaceAll(currSubString, "&amp;", "&");
							currSubString = StringUtil.replaceAll(currSubString, "&lt;", "<");
							currSubString = StringUtil.replaceAll(currSubString, "&gt;", ">");
							currSubString = StringUtil.replaceAll(currSubString, "&nbsp;", " ");
						}

						// Splits the run at each space. Consecutive spaces produce empty words. A
						// leading space, which can only come from &nbsp;, produces a " " word. The
						// loop always exits with nextIndex == -1, so the tail after the last space
						// is always appended. Example: "a  b" gives "a", "", "b".
						tempVec = new Vector();

						int startIndex = 0;
						int nextIndex;

						for (;;)
						{
							if ((nextIndex = currSubString.indexOf(" ", startIndex)) > 0)
							{
								tempVec.addElement(currSubString.substring(startIndex, nextIndex));
							}
							else
							{
								if (nextIndex != 0)
									break;

								tempVec.addElement(" ");
							}

							startIndex = nextIndex + 1;
						}

						if ((nextIndex == -1) && (startIndex >= 0))
							tempVec.addElement(currSubString.substring(startIndex, currSubString.length()));

						// The line takes the height of the tallest font used on it. Example: 14
						// from plain text followed by a 20-pixel <big> run gives 20.
						buffer2 = (buffer2 > g.getFont().getHeight()) ? buffer2 : g.getFont().getHeight();

						// Four cases per word: append to a non-empty line if a space and the word
						// fit in contentWidth - currX; start an empty line if the word fits; split
						// a word wider than a whole line; otherwise break the line and start the
						// next one with this word.
						for (int h = 0; h < tempVec.size(); h++)
						{
							wordWidth = g.getFont().stringWidth(tempVec.elementAt(h).toString());

							if ((lineText.length() > 0)
									&& (g.getFont().stringWidth(" ") + wordWidth <= contentWidth - currX))
							{
								lineText = lineText.concat(" " + tempVec.elementAt(h));
								currX += g.getFont().stringWidth(" ") + wordWidth;
							}
							else if ((lineText.length() == 0)
									&& (g.getFont().stringWidth(tempVec.elementAt(h).toString()) <= contentWidth
											- currX))
							{
								lineText = tempVec.elementAt(h).toString();
								currX += wordWidth;
							}
							else if (g.getFont().stringWidth(tempVec.elementAt(h).toString()) > contentWidth
									- floatWidth)
							{
								// слово длиннее строки - режем его на куски
								String lastWord = tempVec.elementAt(h).toString();

								// Finds the longest prefix that still fits the full line width
								// after any pending text, emits it as an item and wraps. This
								// repeats until the remainder fits, and the remainder becomes the
								// pending text.
								do
								{
									int cut = 0;

									while (lastWord.length() >= cut + 1)
									{
										String subString = lastWord.substring(0, cut + 1);

										if ((lineText.length() > 0)
												&& (g.getFont()
														.stringWidth(lineText + " " + subString) <= contentWidth
																- floatWidth))
										{
											cut++;
											continue;
										}

										if ((lineText.length() == 0)
												&& (g.getFont().stringWidth(subString) <= contentWidth
														- floatWidth))
										{
											cut++;
											continue;
										}

										break;
									}

									if (lineText.length() > 0)
									{
										items.addElement(createTextItem(lineText + " " + lastWord.substring(0, cut),
												g, currentLeftX, currY, 0, g.getFont().getSize(),
												insideLink ? 7 : 1));
									}
									else
									{
										items.addElement(createTextItem(lastWord.substring(0, cut), g, currentLeftX,
												currY, 0, g.getFont().getSize(), insideLink ? 7 : 1));
									}

									lineText = "";
									lastWord = lastWord.substring(cut, lastWord.length());

									currY += buffer2;
									buffer2 = g.getFont().getHeight();

									// Until currY passes the float's bottom, the line stays
									// indented. Once it passes, the float state is cleared.
									if (currY < floatTop)
									{
										currentLeftX = floatWidth;
										currX = g.getFont().stringWidth(lastWord) + floatWidth;
									}
									else
									{
										currentLeftX = 2;
										currX = g.getFont().stringWidth(lastWord) + 2;
										floatWidth = 0;
										imageHeight = 0;
									}
								}
								while (g.getFont().stringWidth(lastWord) > contentWidth - floatWidth);

								lineText = lastWord;
							}
							else
							{
								// The first word of a run never has pending text to emit, because
								// every run flushes its last line at its end.
								if (h != 0)
								{
									items.addElement(createTextItem(lineText, g, currentLeftX, currY, 0, g.getFont()
											.getSize(), insideLink ? 7 : 1));

									if (currentHref != null)
										currentLink.end = items.size() - 1;
								}

								// Centres the line just emitted, using the same walk-back rule as
								// </center>.
								for (int k = items.size() - 1; (forceCenter != 0) && (k >= 0)
										&& ((((PageItem)items.elementAt(k)).type == 1)
												|| (((PageItem)items.elementAt(k)).type == 7))
										&& (((PageItem)items.elementAt(k)).top == currY); k--)
								{
									((PageItem)items.elementAt(k)).align = LAYOUT_CENTER;
									((PageItem)items.elementAt(k)).left += (contentWidth - currX) / 2;
								}

								lineText = tempVec.elementAt(h).toString();

								currY += buffer2;
								buffer2 = g.getFont().getHeight();

								if (currY < floatTop)
								{
									currentLeftX = floatWidth;
									currX = wordWidth + floatWidth;
								}
								else
								{
									currentLeftX = 2;
									currX = wordWidth + 2;
									floatWidth = 0;
									imageHeight = 0;
								}
							}

							// Flushes the last line of the run. currX and currentLeftX are moved
							// one space further, so the next run on the same line starts after a
							// gap. Example: "Hi" at x 2, 12 pixels wide, with a 3-pixel space
							// gives 17.
							if ((lineText != null) && (lineText.length() > 0) && (h == tempVec.size() - 1))
							{
								items.addElement(createTextItem(lineText, g, currentLeftX, currY, 0, g.getFont()
										.getSize(), insideLink ? 7 : 1));
								currX += g.getFont().stringWidth(" ");
								currentLeftX = currX;
								lineText = "";

								if (currentHref != null)
									currentLink.end = items.size() - 1;
							}
						}
					}
				}

				// When horizontal scrolling is possible, the view ends one line higher, leaving
				// room for the left and right arrows drawn on that row. Example: screenHeight 208
				// and lineHeight 16 give 160 instead of 176.
				if (maxLineWidth > contentWidth)
					scrollBottom = screenHeight - 3 * lineHeight;
				else
					scrollBottom = screenHeight - 2 * lineHeight;

				if (focusables.size() > 0)
					focusIndex = 0;

				if (pendingImages.size() > 0)
				{
					MessengerCanvas.totalImages = pendingImages.size();
					// loadedImages is 1-based: 1 means element 0 of the queue is being fetched.
					MessengerCanvas.loadedImages = 1;
				}

				if (pendingImages.size() > 0)
				{
					// Only the first image is requested here. setImageData requests each following
					// one as results arrive.
					pageLoader.loadImage(
							((ImageElement)pendingImages.elementAt(MessengerCanvas.loadedImages - 1))
									.getString((short)1),
							((ImageElement)pendingImages.elementAt(MessengerCanvas.loadedImages - 1))
									.getInteger((short)2).intValue());
				}
			}
		}
	}

	/**
	 * The bounds come from g's current font, so it must be called while g holds the run's style.
	 */
	public PageItem createTextItem(String content, Graphics g, int x, int y, int align, int width, int type)
	{
		PageItem pi = new PageItem();
		pi.type = type;

		pi.align = align;

		pi.textRun = new TextRun(g, content);
		pi.left = x;
		pi.top = y;
		pi.right = x + g.getFont().stringWidth(content);
		pi.bottom = y + g.getFont().getHeight();

		return pi;
	}

	/**
	 * Image item created with no image yet. setImageData fills it in later. Only LAYOUT_CENTER
	 * ignores x: with width 60 and contentWidth 163, left becomes 81 - 30 = 51.
	 */
	public PageItem createImageItem(Image img, int x, int y, int align, int width, int height)
	{
		PageItem pi = new PageItem();

		pi.type = 5;
		pi.align = align;

		if (align == LAYOUT_CENTER)
			pi.left = contentWidth / 2 - width / 2;
		else
			pi.left = x;

		pi.top = y;
		pi.right = pi.left + width;
		pi.bottom = y + height;
		pi.image = img;

		return pi;
	}

	/**
	 * Text or password field. Both x and y bounds are set from the given size.
	 */
	public PageItem createInputItem(String inputName, String inputValue, String inputTitle, boolean passwordField,
			int x, int y, int width, int height)
	{
		PageItem pi = new PageItem();
		pi.inputField = new InputField(inputName, inputValue, inputTitle, passwordField);
		pi.type = 4;
		pi.left = x;
		pi.top = y;
		pi.right = x + width;
		pi.bottom = y + height;

		return pi;
	}

	public PageItem createSelectItem(SelectSpec spec, int x, int y, int w, int h)
	{
		PageItem pi = new PageItem();
		pi.selectSpec = spec;
		pi.type = 6;
		pi.left = x;
		pi.top = y;
		pi.right = x + w;
		pi.bottom = y + h;

		return pi;
	}

	public PageItem createLinkItem(String label, int x, int y, int w, int h)
	{
		PageItem pi = new PageItem();
		pi.linkRun = new LinkRun(label);
		pi.type = 2;
		pi.left = x;
		pi.top = y;
		pi.right = x + w;
		pi.bottom = y + h;

		return pi;
	}

	/**
	 * cols here is a width in pixels, already worked out from the tag's cols attribute.
	 */
	public PageItem createTextAreaItem(int x, int y, int cols, int h, TextAreaSpec taSpec)
	{
		PageItem pi = new PageItem();
		pi.textArea = taSpec;
		pi.type = 8;
		pi.left = x;
		pi.top = y;
		pi.right = x + cols;
		pi.bottom = y + h;

		return pi;
	}

	public PageItem createCheckBoxItem(String itemName, boolean checked, int left, int top, int width, int height)
	{
		PageItem pi = new PageItem();

		pi.checkBox = new CheckBoxItem(itemName, checked);
		pi.type = 3;
		pi.left = left;
		pi.top = top;
		pi.right = left + width;
		pi.bottom = top + height;

		return pi;
	}

	/**
	 * Handles one fetched image, then moves on through the queue. Images whose URL was already
	 * handled reuse the earlier result, and the method returns after issuing the next real
	 * request. parentItem comes from the request, and -1 means the background.
	 */
	public void setImageData(byte[] data, int parentItem, int messageID)
	{
		int i = 0;
		int imageIndex;
		String wantedURL;
		Image loadedImage = null;

		if (pendingImages.size() > 0)
		{
			synchronized (items)
			{
				if (data != null)
				{
					try
					{
						// Undecodable data leaves loadedImage null. The item keeps its
						// placeholder, and the queue still moves on.
						loadedImage = Image.createImage(data, 0, data.length);
					}
					catch (IllegalArgumentException e)
					{
					}

					if (parentItem != -1)
					{
						((PageItem)items.elementAt(parentItem)).image = loadedImage;
					}
					else
					{
						backgroundImage = loadedImage;
					}
				}

				MessengerCanvas.loadedImages++;
				loadedImage = null;

				while (MessengerCanvas.loadedImages <= MessengerCanvas.totalImages)
				{
					wantedURL = ((ImageElement)pendingImages.elementAt(MessengerCanvas.loadedImages - 1))
							.getString((short)1);
					imageIndex = ((ImageElement)pendingImages.elementAt(MessengerCanvas.loadedImages - 1))
							.getInteger((short)2).intValue();

					// картинка с тем же адресом уже могла быть загружена
					for (i = 0; i <= MessengerCanvas.loadedImages - 1; i++)
					{
						if (((ImageElement)pendingImages.elementAt(i)).getString((short)1).equals(wantedURL))
						{
							int index = ((ImageElement)pendingImages.elementAt(i)).getInteger((short)2).intValue();

							if (index != -1)
							{
								loadedImage = ((PageItem)items.elementAt(index)).image;
							}
							else
							{
								loadedImage = backgroundImage;
							}

							break;
						}
					}

					if (loadedImage == null)
					{
						pageLoader.loadImage(
								((ImageElement)pendingImages.elementAt(MessengerCanvas.loadedImages - 1))
										.getString((short)1),
								((ImageElement)pendingImages.elementAt(MessengerCanvas.loadedImages - 1))
										.getInteger((short)2).intValue());

						// Returns while the request is in progress. The next call resumes the loop
						// at this entry.
						return;
					}

					if (imageIndex != -1)
						((PageItem)items.elementAt(imageIndex)).image = loadedImage;
					else
						backgroundImage = loadedImage;

					MessengerCanvas.loadedImages++;
				}
			}
		}
	}

	/**
	 * Returns whether any item of the focused region was reached before the loop stopped,
	 * including items above scrollY. Every item is shifted by -scrollX and by -scrollY +
	 * lineHeight. Example: top 200, scrollY 176 and lineHeight 16 draw at y 40.
	 */
	public boolean paintPage(Graphics g)
	{
		int currFocusEnd = -1;
		int currFocusStart = -1;
		boolean anyFocused = false;

		g.setColor(backgroundColor);
		g.fillRect(0, 0, screenWidth, screenHeight);

		if (backgroundImage != null)
		{
			if (backgroundStretched)
			{
				// A stretched background is scaled again on every paint. Otherwise the image is
				// centred on the content area.
				g.drawImage(StringUtil.scaleImage(backgroundImage, screenWidth, screenHeight), 0, 0, Graphics.LEFT
						| Graphics.TOP);
			}
			else
			{
				g.drawImage(backgroundImage, contentWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
			}
		}

		if (focusIndex != -1)
		{
			currFocusStart = ((LinkRegion)focusables.elementAt(focusIndex)).start;
			currFocusEnd = ((LinkRegion)focusables.elementAt(focusIndex)).end;
		}

		boolean currFocused;

		for (int i = 0; i <= items.size() - 1; i++)
		{
			// Items are appended roughly from top to bottom, so the first item whose top is below
			// the view ends the loop.
			if (((PageItem)items.elementAt(i)).top > scrollBottom)
				break;

			// Focus is tested before the off-screen check, so focused items above the view still
			// count towards the result.
			currFocused = (focusIndex != -1) && (i >= currFocusStart) && (i <= currFocusEnd);

			if (currFocused)
				anyFocused = true;

			if ((((PageItem)items.elementAt(i)).bottom < scrollY))
				continue;

			if ((((PageItem)items.elementAt(i)).type == 1) || (((PageItem)items.elementAt(i)).type == 7))
			{
				((PageItem)items.elementAt(i)).textRun.paint(g, ((PageItem)items.elementAt(i)).left - scrollX,
						((PageItem)items.elementAt(i)).top - scrollY + lineHeight, currFocused);
			}
			else if (((PageItem)items.elementAt(i)).type == 5)
			{
				if (((PageItem)items.elementAt(i)).image != null)
				{
					g.drawImage(((PageItem)items.elementAt(i)).image, ((PageItem)items.elementAt(i)).left - scrollX,
							((PageItem)items.elementAt(i)).top - scrollY + lineHeight, Graphics.LEFT | Graphics.TOP);

					if (currFocused)
					{
						g.setColor(251, 202, 106);
						g.drawRect(((PageItem)items.elementAt(i)).left - scrollX,
								((PageItem)items.elementAt(i)).top - scrollY + lineHeight + 1,
								((PageItem)items.elementAt(i)).right - ((PageItem)items.elementAt(i)).left,
								((PageItem)items.elementAt(i)).bottom - ((PageItem)items.elementAt(i)).top - 2);

						// Stays visible until scrollDown or scrollUp clears it.
						statusText = "Go!";
					}
				}
				else
				{
					// картинка ещё не загружена - рисуем значок
					g.drawRGB(
							(MessengerCanvas.loadedImages <= MessengerCanvas.totalImages) ? MessengerCanvas
									.getIconPixels(41) : MessengerCanvas.getIconPixels(45), 0, 12,
							((PageItem)items.elementAt(i)).left
									+ (((PageItem)items.elementAt(i)).right - ((PageItem)items.elementAt(i)).left) / 2
									- scrollX,
							((PageItem)items.elementAt(i)).top
									+ (((PageItem)items.elementAt(i)).bottom - ((PageItem)items.elementAt(i)).top) / 2
									- scrollY + lineHeight, 12, 12, true);
				}
			}
			else if (((PageItem)items.elementAt(i)).type == 4)
			{
				((PageItem)items.elementAt(i)).inputField.paint(g, ((PageItem)items.elementAt(i)).left - scrollX,
						((PageItem)items.elementAt(i)).top - scrollY + lineHeight,
						((PageItem)items.elementAt(i)).right - scrollX,
						((PageItem)items.elementAt(i)).bottom - scrollY + lineHeight, currFocused);
			}
			else if (((PageItem)items.elementAt(i)).type == 2)
			{
				((PageItem)items.elementAt(i)).linkRun.paint(g, ((PageItem)items.elementAt(i)).left - scrollX,
						((PageItem)items.elementAt(i)).top - scrollY + lineHeight,
						((PageItem)items.elementAt(i)).right - scrollX,
						((PageItem)items.elementAt(i)).bottom - scrollY + lineHeight, currFocused);
			}
			else if (((PageItem)items.elementAt(i)).type == 6)
			{
				((PageItem)items.elementAt(i)).selectSpec.paint(g, ((PageItem)items.elementAt(i)).left - scrollX,
						((PageItem)items.elementAt(i)).top - scrollY + lineHeight,
						((PageItem)items.elementAt(i)).right - scrollX,
						((PageItem)items.elementAt(i)).bottom - scrollY + lineHeight, currFocused);
			}
			else if (((PageItem)items.elementAt(i)).type == 8)
			{
				((PageItem)items.elementAt(i)).textArea.paint(g, ((PageItem)items.elementAt(i)).left - scrollX,
						((PageItem)items.elementAt(i)).top - scrollY + lineHeight,
						((PageItem)items.elementAt(i)).right - scrollX,
						((PageItem)items.elementAt(i)).bottom - scrollY + lineHeight, currFocused);
			}
			else if (((PageItem)items.elementAt(i)).type == 3)
			{
				((PageItem)items.elementAt(i)).checkBox.paint(g, ((PageItem)items.elementAt(i)).left - scrollX,
						((PageItem)items.elementAt(i)).top - scrollY + lineHeight, currFocused);
			}
		}

		if (blinking)
		{
			// The blink icon is drawn at the same top-left point as the area run() repaints.
			g.drawRGB(MessengerCanvas.getIconPixels(blinkFrame), 0, 12, contentWidth,
					MessengerCanvas.screenHeight - 2 * lineHeight, 12, 12, true);
		}

		// The title and status line are drawn after the items, so content scrolled under the top
		// bar is covered.
		StringUtil.drawTitle(g, pageTitle, lineHeight, true);

		// если надо, то показываем информацию в нижней строке
		if (statusText != null)
		{
			g.drawString(MessengerCanvas.truncateText(statusText, screenWidth - lineHeight, g), 2, screenHeight
					- lineHeight, Graphics.TOP | Graphics.LEFT);
		}

		// While sending is set, the focused select's list is painted on top of everything. This
		// needs a valid focusIndex on a select item, which getFocusedValues guarantees when it
		// sets the flag.
		if (MessengerCanvas.sending)
		{
			((PageItem)items.elementAt(((LinkRegion)focusables.elementAt(focusIndex)).start)).selectSpec
					.paint(g);
		}

		if (scrollY > 0)
		{
			MessengerCanvas.drawArrowUp(g, screenWidth - lineHeight / 2, lineHeight + 4);
		}

		if (scrollBottom < contentHeight)
		{
			MessengerCanvas.drawArrowDown(g, screenWidth - lineHeight / 2, screenHeight - 2 * lineHeight);
		}

		if (scrollX > 0)
		{
			MessengerCanvas.drawArrowLeft(g, 2, screenHeight - 2 * lineHeight + 6);
		}

		// The right arrow is shown only while some of the widest line is still hidden to the
		// right.
		if ((maxLineWidth > contentWidth) && (maxLineWidth - scrollX - contentWidth > 0))
		{
			MessengerCanvas.drawArrowRight(g, screenWidth - lineHeight, screenHeight - 2 * lineHeight + 6);
		}

		return anyFocused;
	}

	/**
	 * Needs focusIndex != -1. For a link or image region it returns {kind, target, null}: kind "0"
	 * with the href, kind "2" with the id, or only the kind for other tag types. A submit button
	 * returns its form's values. Every other control changes state and returns null.
	 */
	public String[] getFocusedValues()
	{
		synchronized (this)
		{
			PageItem pi = (PageItem)HtmlPageCanvas.items.elementAt(((LinkRegion)focusables.elementAt(focusIndex)).start);

			if ((pi.type == 7) || (pi.type == 5))
			{
				String[] values = new String[3];

				if (((LinkRegion)focusables.elementAt(focusIndex)).type == 0)
				{
					values[0] = "0";
					values[1] = ((LinkRegion)focusables.elementAt(focusIndex)).href;
				}
				else if (((LinkRegion)focusables.elementAt(focusIndex)).type == 2)
				{
					values[0] = "2";
					values[1] = ((LinkRegion)focusables.elementAt(focusIndex)).id;
				}
				else
				{
					values[0] = "" + ((LinkRegion)focusables.elementAt(focusIndex)).type;
				}

				return values;
			}

			if (pi.type == 2)
			{
				HtmlForm buttonForm = (HtmlForm)buttonForms.get(new Integer(((LinkRegion)focusables.elementAt(focusIndex)).start));
				return (buttonForm != null) ? buttonForm.getValues() : null;
			}
			else if (pi.type == 6)
			{
				// Opens the select list. The scroll methods then move inside the list until the
				// flag is cleared.
				MessengerCanvas.sending = true;
			}
			else if (pi.type == 3)
			{
				pi.checkBox.checked = !pi.checkBox.checked;
			}
			else if (pi.type == 4)
			{
				MessengerCanvas.inputMode = 47;
				// Opens the text editor with the field's current text. The result is expected back
				// through setFocusedText.
				parentCanvas.showTextInput(pi.inputField.title, pi.inputField.text, 320, 0);
			}
			else if (pi.type == 8)
			{
				MessengerCanvas.inputMode = 47;
				parentCanvas.showTextInput(pi.textArea.title, pi.textArea.text, 320, 0);
			}

			return null;
		}
	}

	/**
	 * Commits the highlighted option of a focused select. It does not clear
	 * MessengerCanvas.sending. It needs focusIndex != -1.
	 */
	public void activateFocused()
	{
		synchronized (this)
		{
			PageItem pi = (PageItem)HtmlPageCanvas.items.elementAt(((LinkRegion)focusables.elementAt(focusIndex)).start);

			if (pi.type == 6)
				pi.selectSpec.select();
		}
	}

	/**
	 * Stores edited text into the focused input field or textarea. Other item types are ignored.
	 */
	public void setFocusedText(String text)
	{
		synchronized (this)
		{
			PageItem pi = (PageItem)HtmlPageCanvas.items.elementAt(((LinkRegion)focusables.elementAt(focusIndex)).start);

			if (pi.type == 4)
				pi.inputField.text = text;
			else if (pi.type == 8)
				pi.textArea.text = text;
		}
	}

	public void pageUp()
	{
		synchronized (this)
		{
			if (!MessengerCanvas.sending)
			{
				if (scrollY == 0)
					return;

				// предел прокрутки вверх
				if (scrollY - viewHeight > 0)
				{
					// Example: with scrollY 300 and viewHeight 176, the view becomes 124..300.
					// With scrollY 100 it snaps to the top, and scrollBottom becomes the smaller
					// of contentHeight and viewHeight.
					scrollBottom = scrollY;
					scrollY -= viewHeight;
				}
				else
				{
					// совсем вверх
					scrollY = 0;
					scrollBottom = (contentHeight > viewHeight) ? viewHeight : contentHeight;
				}

				// ищем первую фокусируемую ссылку в видимой области
				int where = 0;

				// Focus goes to the first region starting strictly between scrollY and
				// scrollBottom. If there is none, it goes to the last region starting at or above
				// scrollY, or to 0.
				while (where + 1 <= focusables.size() - 1)
				{
					int nextTop = ((PageItem)items
							.elementAt(((LinkRegion)focusables.elementAt(where + 1)).start)).top;

					if (nextTop <= scrollY)
					{
						where++;
						continue;
					}

					if (nextTop < scrollBottom)
					{
						where++;
					}

					break;
				}

				focusIndex = where;
			}
		}
	}

	public void pageDown()
	{
		synchronized (this)
		{
			if (!MessengerCanvas.sending)
			{
				// осталось ли, куда опускаться?
				if (scrollBottom == contentHeight)
					return;

				// предел прокрутки вниз
				if (scrollBottom + viewHeight <= contentHeight)
				{
					// Example: with contentHeight 500, scrollBottom 400 and viewHeight 176, 576
					// does not fit, so the view snaps to 324..500.
					scrollY = scrollBottom;
					scrollBottom += viewHeight;
				}
				else
				{
					scrollBottom = contentHeight;
					scrollY = (contentHeight <= viewHeight)
							? 0
							: (contentHeight - viewHeight);
				}

				// ищем первую фокусируемую ссылку в видимой области
				int where = 0;

				while (where + 1 <= focusables.size() - 1)
				{
					int nextTop = ((PageItem)items
							.elementAt(((LinkRegion)focusables.elementAt(where + 1)).start)).top;

					if (nextTop <= scrollY)
					{
						where++;
						continue;
					}

					if (nextTop < scrollBottom)
					{
						where++;
					}

					break;
				}

				focusIndex = where;
			}
		}
	}

	/**
	 * Moves focus before scrolling. If the next region on a different row starts above scrollY +
	 * the 3/5 threshold, focus jumps there without scrolling. Otherwise the view moves down by up
	 * to 20 pixels. While a select list is open, the key moves the list highlight instead.
	 */
	public void scrollDown()
	{
		synchronized (this)
		{
			if (MessengerCanvas.sending)
			{
				((PageItem)items.elementAt(((LinkRegion)focusables.elementAt(focusIndex)).start)).selectSpec
						.moveDown();
			}
			else
			{
				int oldY;
				int newY;
				int nextFocusedIndex = 0;
				boolean gotIt = false;

				// есть ли следующая ссылка на другой строке?
				if ((focusIndex != -1) && (focusIndex < focusables.size() - 1))
				{
					oldY = ((PageItem)items.elementAt((((LinkRegion)focusables.elementAt(focusIndex)).start)))
							.top;
					newY = 0;

					// Rows are compared by exact top values, so regions with equal tops count as
					// one row.
					for (int i = focusIndex; i + 1 <= focusables.size() - 1; i++)
					{
						newY = ((PageItem)items
								.elementAt((((LinkRegion)focusables.elementAt(i + 1)).start)))
										.top;

						if (newY != oldY)
						{
							nextFocusedIndex = i + 1;
							gotIt = true;

							break;
						}
					}

					if (gotIt)
					{
						// At the end of the page, focus also moves to rows below the threshold,
						// since no further scrolling is possible.
						if ((scrollBottom >= contentHeight)
								|| (newY < scrollUpThreshold + scrollY))
							focusIndex = nextFocusedIndex;

						// This early return also leaves statusText as it was.
						if (newY < scrollUpThreshold + scrollY)
							return;
					}
				}

				// если максимально не прокручено вниз, то надо просто пролистнуть
				if (scrollBottom < contentHeight)
				{
					// Example: 35 pixels left below the view give a 20-pixel step. With 12 left,
					// scrollY grows by 12 and scrollBottom reaches contentHeight.
					if (contentHeight - scrollBottom > 20)
					{
						scrollY += 20;
						scrollBottom += 20;
					}
					else
					{
						scrollY += (contentHeight - scrollBottom);
						scrollBottom = contentHeight;
					}
				}

				// если никакая ссылка не в фокусе, но первая уже видна - переходим на нее
				if ((focusIndex == -1) && (focusables.size() > 0))
				{
					oldY = ((PageItem)items.elementAt((((LinkRegion)focusables.elementAt(0)).start)))
							.top;

					// Once scrolling brings the first region above the threshold, it takes focus.
					if (oldY < scrollY + scrollUpThreshold)
					{
						focusIndex = 0;
					}
				}

				statusText = null;
			}
		}
	}

	public void scrollUp()
	{
		synchronized (this)
		{
			if (MessengerCanvas.sending)
			{
				((PageItem)items.elementAt(((LinkRegion)focusables.elementAt(focusIndex)).start)).selectSpec
						.moveUp();
			}
			else
			{
				int oldY = 0;
				int newY = 0;
				int nextFocusedIndex = 0;
				boolean gotIt;

				// есть ли предыдущая ссылка на другой строке?
				if (focusIndex > 0)
				{
					oldY = ((PageItem)items.elementAt((((LinkRegion)focusables.elementAt(focusIndex)).start)))
							.top;
					newY = 0;
					gotIt = false;

					// Mirror of scrollDown. It looks for the nearest earlier region on a different
					// row and moves focus to it when the page is at the top or when the region
					// lies below scrollY + the 2/5 threshold. In the second case it returns
					// without scrolling.
					for (int i = focusIndex; i - 1 >= 0; i--)
					{
						newY = ((PageItem)items
								.elementAt((((LinkRegion)focusables.elementAt(i - 1)).start)))
										.top;

						if (newY != oldY)
						{
							nextFocusedIndex = i - 1;
							gotIt = true;

							break;
						}
					}

					if (gotIt)
					{
						if (((scrollY == 0) || (newY > scrollDownThreshold + scrollY)))
						{
							focusIndex = nextFocusedIndex;
						}

						if (newY > scrollDownThreshold + scrollY)
							return;
					}
				}

				// если не прокручено максимально вверх, то надо просто пролистнуть
				if (scrollY != 0)
				{
					// Scrolls up by up to 20 pixels, then stops at 0.
					if (scrollY > 20)
					{
						scrollY -= 20;
						scrollBottom -= 20;
					}
					else
					{
						scrollBottom -= scrollY;
						scrollY = 0;
					}
				}
				else
				{
					// At the top, statusText is not cleared.
					return; // выше некуда!
				}

				statusText = null;
			}
		}
	}

	public void scrollLeft()
	{
		synchronized (this)
		{
			if (!MessengerCanvas.sending)
			{
				int oldY;

				// есть ли, куда прыгать по горизонтали?
				if (focusIndex > 0)
				{
					// Focus moves to the previous region only if it is on the same row and its
					// start is right of scrollX. Scrolling still follows in the same call.
					oldY = ((PageItem)items.elementAt(((LinkRegion)focusables.elementAt(focusIndex)).start)).top;

					if ((((PageItem)items.elementAt(((LinkRegion)focusables.elementAt(focusIndex - 1)).start)).top == oldY)
							&& (scrollX < ((PageItem)items.elementAt(((LinkRegion)focusables.elementAt(focusIndex - 1))
							.start)).left))
						focusIndex--;
				}

				if (scrollX > 0)
				{
					if ((scrollX - 20 > 0))
					{
						scrollX -= 20;
					}
					else
					{
						scrollX = 0;
					}
				}
			}
		}
	}

	public void scrollRight()
	{
		synchronized (this)
		{
			if (!MessengerCanvas.sending)
			{
				int oldY;

				// есть ли, куда прыгать по горизонтали?
				if (focusIndex < focusables.size() - 1)
				{
					// Focus moves to the next region only if it is on the same row and its last
					// item ends inside the view.
					oldY = ((PageItem)items.elementAt(((LinkRegion)focusables.elementAt(focusIndex)).start)).top;

					if ((((PageItem)items.elementAt(((LinkRegion)focusables.elementAt(focusIndex + 1)).start)).top == oldY)
							&& (scrollX + contentWidth > ((PageItem)items.elementAt(((LinkRegion)focusables
							.elementAt(focusIndex + 1)).end)).right))
						focusIndex++;
				}

				if (maxLineWidth > contentWidth)
				{
					// Distance still hidden to the right. Example: maxLineWidth 210, contentWidth
					// 163 and scrollX 30 leave 17, so scrollX becomes 47.
					oldY = maxLineWidth - scrollX - contentWidth;

					if (20 < oldY)
					{
						scrollX += 20;
					}
					else if (oldY == 0)
					{
						return;
					}
					else
					{
						scrollX += oldY;
					}
				}
			}
		}
	}

	/**
	 * Each call makes a new thread the current blinkThread. Any older thread sees the change at
	 * its next loop check and ends.
	 */
	public synchronized void startBlink()
	{
		blinking = true;

		blinkThread = new Thread(this);
		blinkThread.start();
	}

	/**
	 * The thread ends at its next loop check, within about a second. No repaint is requested here.
	 */
	public synchronized void stopBlink()
	{
		blinking = false;
		blinkThread = null;
	}

	@Override
	public void run()
	{
		Thread me = Thread.currentThread();

		try
		{
			// Frames go 46, 47, 48, 49, then back to 46. Each tick repaints only the icon area and
			// then sleeps one second.
			while (me == blinkThread)
			{
				if (blinkFrame == 49)
				{
					blinkFrame = 46;
				}
				else
				{
					blinkFrame++;
				}

				((Canvas)parentCanvas).repaint(contentWidth, MessengerCanvas.screenHeight - 2 * lineHeight,
						contentWidth + 12, MessengerCanvas.screenHeight - 2 * lineHeight + 12);

				Thread.sleep(1000);
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Performs the same steps as the static initializer. It must run after
	 * staticSuperCleaningRoutine and before a new instance is built, because the constructor reads
	 * defaultFont.
	 */
	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("ci");

		screenWidth = MessengerCanvas.screenWidth;
		screenHeight = MessengerCanvas.screenHeight;

		pageTitle = "";

		defaultFont = MessengerCanvas.measureGraphics.getFont();
	}

	/**
	 * Drops every shared static reference and zeroes the metrics. focusIndex is set to 0 here, not
	 * -1.
	 */
	public static void staticSuperCleaningRoutine()
	{
		items = null;
		form = null;

		screenWidth = 0;
		screenHeight = 0;
		maxLineWidth = 0;
		contentWidth = 0;
		viewHeight = 0;
		linesPerPage = 0;
		pageTitle = null;
		statusText = null;
		sourceLines = null;
		focusables = null;
		defaultFont = null;
		scrollDownThreshold = 0;
		scrollUpThreshold = 0;
		focusIndex = 0;
		lineSpacing = 0;
		renderHelper = null;
		baseUrl = null;
	}
}
