/*
 * Lays out a simple HTML page for a small MIDP screen and lets the user move through it.
 * layoutPage consumes the pre-split lines vector, one tag or text run per element, and fills the
 * static items and links vectors with positioned PageItems and link regions, queuing images as it
 * goes. setImageData then receives those images one at a time and issues each next fetch through
 * the PacketListener. paint draws the window set by scrollTop, scrollBottom and scrollLeft, while
 * the scroll, page and activate methods move that window and selectedLink and return link or form
 * data. Layout must run before painting or navigating, and the blink thread only repaints the
 * notification icon.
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
 * Implements Runnable only to animate the notification icon; the layout and navigation state lives
 * in the fields below, much of it static and so shared by every instance.
 */
public class HtmlRenderer implements Runnable {
	public final int TYPE_TEXT = 0;
	public final int TYPE_IMAGE = 1;
	public final int TYPE_FIELD = 2;

	/**
	 * Rebuilt by every layoutPage call. Each PageItem stores alignment in x, its left edge in y,
	 * its top in width, its right edge in height and its bottom in flags. itemsLock is the lock
	 * for layout and image loading.
	 */
	public static Vector items; // page items
	private static final Object itemsLock = new Object(); // guards layout and image loading
	/**
	 * Set when a <form> tag is parsed and null on pages without one; each focusable field
	 * registers its item index here during layout, and a submit button builds the form it is in.
	 */
	public static RequestBuilder currentForm; // current form
	private Hashtable buttonForms = new Hashtable(); // form of each button, by item index
	public static int screenWidth; // display width
	public static int screenHeight; // display height
	private static int widestImage; // the widest page image
	public int lineHeight; // text line height
	/**
	 * Screen width minus 13 pixels; a 176-pixel screen leaves 163 for text, images and field
	 * widths.
	 */
	public static int textWidth; // width of drawable area
										// (excluding scrollbar)
	public static int viewHeight; // height of text area
	public static int linesPerPage; // max lines per page
	public static String pageTitle; // page title
	public static String statusText; // status text
	/**
	 * Together with scrollBottom it bounds the visible window in page coordinates, the same units
	 * as item tops; paint subtracts scrollTop and adds lineHeight to leave room for the title row.
	 */
	public int scrollTop = 0; // slides the page vertically
	/**
	 * The paint loop stops at the first item whose top exceeds this value, and when it equals
	 * contentHeight the page is at its end.
	 */
	public int scrollBottom = 0; // bottom scroll limit
	public int scrollLeft = 0; // scrolls the page horizontally
	/**
	 * Input to layoutPage: each element is compared whole against tags such as "<br>" and "</p>",
	 * and layout replaces each element with null as it goes, so the same lines can be laid out
	 * only once.
	 */
	public static Vector lines; // html page lines
	/**
	 * Each LinkRegion2 names the first and last item index of a link or focusable field;
	 * navigation indexes it by selectedLink and reads the start item's top to tell rows apart.
	 */
	public static Vector links; // link regions
	/**
	 * Set to yPos only at paragraph ends, <br>, select lists, input rows, text areas and images;
	 * wrapped text rows advance yPos without updating it.
	 */
	private int contentHeight = 0; // content height
	private int backgroundColor = 0xffffff; // page background color
	private Image backgroundImage; // page background image
	private boolean stretchBackground; // whether to stretch background image
	/**
	 * Ordered ImageRequest list: key 1 holds the source and key 2 the target item index, or -1 for
	 * the page background. setImageData walks it with MainCanvas.loadedImages as a one-based
	 * cursor.
	 */
	private Vector imageRequests; // list of image requests
	public static Font font;
	/**
	 * Offsets within the view, added to scrollTop: a link above the lower margin can be reached by
	 * moving down without scrolling, and one below the upper margin by moving up.
	 */
	private static int upperScrollMargin; // upper margin for link selection
	private static int lowerScrollMargin; // lower margin for link selection
	/**
	 * -1 means nothing is selected; most navigation and activation methods index links with it
	 * directly, so they need a valid index.
	 */
	public static int selectedLink; // selected link index
	public static int lineSpacing; // line spacing in pixels
	public static PageCacheEntry pageCache; // cached page
	private MainCanvas display;
	/**
	 * requestImage(source, index) is called for one image at a time; the result arrives through
	 * setImageData, which issues the next request.
	 */
	private PacketListener listener;
	/**
	 * Volatile so the blink thread sees stopBlink clearing it; run's loop ends once this field no
	 * longer names the running thread.
	 */
	private volatile Thread animThread = null;
	/**
	 * Pixel-set index passed to MainCanvas.getSmileyPixels, cycled from 46 through 49 by run.
	 */
	private int blinkFrame = 46;
	private boolean blinking = false;
	public static String baseUrl; // page URL

	static {
		// Copies the screen size and measuring font from MainCanvas when the class loads;
		// staticClinitSuperClone repeats the same steps.
		MultiME.classLoaded("fx");
		screenWidth = MainCanvas.screenWidth;
		screenHeight = MainCanvas.screenHeight;
		pageTitle = "";
		font = MainCanvas.measureGraphics.getFont();
	}

	/**
	 * Derives every layout metric from the font height and replaces the static vectors. With a
	 * 208-pixel screen and a 14-pixel font, lineHeight is 16, viewHeight 176, the lower margin
	 * (176/5)*3 = 105, the upper 70, and linesPerPage (208-48)/16 = 10. The constructor reads
	 * font, so after staticSuperCleaningRoutine, staticClinitSuperClone must run first.
	 */
	public HtmlRenderer(MainCanvas display, PacketListener listener) {
		this.display = display;
		this.listener = listener;
		lines = new Vector();
		links = new Vector();
		imageRequests = new Vector();
		lineHeight = font.getHeight() + 2;
		pageCache = null;
		selectedLink = -1;
		currentForm = null;
		items = new Vector();
		// The blink icon is drawn at x = textWidth, inside the 11 pixels held back on the right;
		// the remaining 2 pixels match the left margin that text starts at.
		textWidth = screenWidth - 11 - 2;
		viewHeight = screenHeight - lineHeight * 2;
		lineSpacing = font.getHeight() + 2;
		lowerScrollMargin = ((screenHeight - lineHeight * 2) / 5) * 3;
		upperScrollMargin = ((screenHeight - lineHeight * 2) / 5) * 2;
		linesPerPage = (screenHeight - lineHeight * 3) / lineSpacing;
		pageTitle = "";
	}

	/**
	 * Strips angle brackets, the self-closing slash and a space after '=', then rebuilds
	 * attributes from space-separated tokens, joining tokens while the running quote count is odd.
	 * For example, alt="a b" arrives as the tokens alt="a and b": the first leaves the count at 1,
	 * the second brings it to 2, and the joined string is added. Values keep their quotes, which
	 * is why callers cut them with substring(n, length-1).
	 */
	public Vector parseTagAttributes(String tag) {
		Vector attributes = new Vector(1);
		tag = BoxPainter.replaceAll(tag, "= ", "=");
		tag = BoxPainter.replaceAll(tag, "<", "");
		tag = BoxPainter.replaceAll(tag, "/>", ">");
		tag = BoxPainter.replaceAll(tag, ">", "");
		int counter = 1;
		String attribute;
		String string = new String();
		int quotes = 0;
		// getToken is called with increasing positions until it returns null; a trailing token
		// whose quote is never closed is not added.
		while ((attribute = BoxPainter.getToken(tag, counter, ' ', true)) != null) {
			quotes += BoxPainter.countQuotes(attribute);
			if (string.length() > 0) {
				string = string + " " + attribute;
			} else {
				string = attribute;
			}
			if (quotes % 2 == 0) {
				attributes.addElement(string);
				string = "";
			}
			++counter;
		}
		return attributes;
	}

	/**
	 * Reads the leading digits of a size value, ignoring any unit that follows them.
	 */
	private int parseSize(String value) {
		int size = 0;
		for (int i = 0; i < value.length() && value.charAt(i) >= '0'
				&& value.charAt(i) <= '9'; ++i) {
			size = size * 10 + (value.charAt(i) - '0');
		}
		return size;
	}

	/**
	 * Turns lines into positioned PageItems and link regions in one pass, using g for font state
	 * and text widths. xPos is the pen position on the current row, tmpXPos the left edge of the
	 * next text item, yPos the row top and itemHeight the tallest content on the row. floatBottom
	 * and floatRight describe a floated image that text flows beside. Afterwards it sets the
	 * scroll limit, selects the first link and requests the first image.
	 */
	public void layoutPage(Graphics g) throws Exception {
		// Holding the items lock keeps setImageData from storing icons while the vector is being
		// replaced.
		synchronized (itemsLock) {
		backgroundColor = 0xffffff;
		MainCanvas.totalImages = 0;
		MainCanvas.loadedImages = 0;
		items = new Vector();
		buttonForms = new Hashtable();
		selectedLink = -1;
		int xPos = 2;
		int tmpXPos = 2;
		int colorValue = 0;
		int yPos = 0;
		int itemHeight = 0;
		int isCentered = 0;
		int imgHeight = 0;
		int imgWidth = 0;
		int floatBottom = 0;
		int floatRight = 0;
		int linkType = 0;
		int isSelect = 0;
		int isLink = 0;
		String href = null;
		String linkId = null;
		widestImage = 0;
		// Text starts in the small plain proportional font; the style tags switch it, and the
		// closing tags return to this default.
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_SMALL));
		// set up
		synchronized (this) {
			int lineCounter;
			boolean skipNextLine = false; // set by <html>, skips the following line
			boolean isInTitle = false;
			String tmpStr2;
			String tmpStr = "";
			String title = null;
			LinkRegion2 link = null;
			currentForm = null;
			ListMenu2 select = null;
			NameValue option = null;
			TextAreaField textArea = null;

			// parse each line and render it
			for (lineCounter = 0; lineCounter < lines.size(); ++lineCounter) {
				// read line
				tmpStr2 = (String) lines.elementAt(lineCounter);
				// Each consumed entry is cleared, so the source strings are released as layout
				// proceeds.
				lines.setElementAt(null, lineCounter);
				tmpStr2 = tmpStr2.trim();
				if (tmpStr2.length() == 0) {
					continue;
				}
				// check what kind of line this is
				if (tmpStr2.endsWith("</html>")
						|| tmpStr2.equals("</head>")
						|| tmpStr2.equals("</body>")) {
					// Document and section end tags cancel a pending skip; they are tested before
					// the skip branch, so that branch never swallows them.
					skipNextLine = false;
				} else if (tmpStr2.equals("<html>")) {
					// The next line that reaches the skip branch is dropped. Tags handled by
					// earlier branches, such as <title> or style tags, still take effect and leave
					// the skip pending.
					skipNextLine = true;
				} else if (tmpStr2.equals("<title>")) {
					isInTitle = true;
				} else if (tmpStr2.equals("</title>")) {
					// title holds only the last text line seen since <title>, because each text
					// line overwrites it.
					pageTitle = title;
					title = null;
					isInTitle = false;
				} else if (tmpStr2.equals("</textarea>")) {
					// Needs an earlier <textarea> tag; its body text was gathered into title
					// through the isInTitle branch. Without alt, the field's name serves as its
					// editor title.
					textArea.text = title;
					title = null;
					isInTitle = false;
					if (textArea.title == null) {
						textArea.title = textArea.name;
					}
					// The text area always starts at x 2 and pushes the next content down by rows
					// * lineSpacing; 3 rows of 16 pixels move yPos by 48.
					PageItem newItem = createTextAreaItem(2, yPos,
							textArea.width, textArea.rows * lineSpacing,
							textArea);
					items.addElement(newItem);
					yPos += textArea.rows * lineSpacing;
					contentHeight = yPos;
					textArea = null;
				} else if (tmpStr2.equals("<b>") || tmpStr2.equals("<strong>")
						|| tmpStr2.equals("<em>")) {
					// render in bold
					g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
							Font.SIZE_SMALL));
				} else if (tmpStr2.equals("<big>")) {
					// render in larger bold font
					g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
							Font.SIZE_LARGE));
				} else if (tmpStr2.equals("<u>")) {
					// render underlined
					g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED,
							Font.SIZE_SMALL));
				} else if (tmpStr2.equals("</u>") || tmpStr2.equals("</i>")
						|| tmpStr2.equals("</b>") || tmpStr2.equals("</big>")
						|| tmpStr2.equals("</small>")
						|| tmpStr2.equals("<small>")
						|| tmpStr2.equals("</strong>")
						|| tmpStr2.equals("</em>")) {
					// reset font
					g.setColor(0, 0, 0);
					// Both the opening and closing <small> land here, so small text uses the
					// default small font; the colour also returns to black, dropping any <p>
					// colour.
					g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
							Font.SIZE_SMALL));
				} else if (tmpStr2.equals("<i>")) {
					// render in italics
					g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC,
							Font.SIZE_SMALL));
				} else if (tmpStr2.equals("<center>")) {
					// starting center rendering
					isCentered = 1;
				} else if (tmpStr2.equals("</center>")) {
					// Walks back over text items whose top equals the current row top, sets their
					// alignment to 1 and shifts their left edge by half the unused width. With
					// textWidth 163 and xPos 103, each item moves 30 pixels right.
					int descCounter = items.size() - 1;
					while (isCentered != 0
							&& descCounter >= 0
							&& (((PageItem) items.elementAt(descCounter)).type == 1 || ((PageItem) items
									.elementAt(descCounter)).type == 7)
							&& ((PageItem) items.elementAt(descCounter)).width == yPos) {
						((PageItem) items.elementAt(descCounter)).x = 1;
						((PageItem) items.elementAt(descCounter)).y += (textWidth - xPos) / 2;
						--descCounter;
					}
					isCentered = 0;
				} else if (tmpStr2.equals("</form>")) {
					// form end needs no handling
				} else if (tmpStr2.equals("</p>")) {
					// paragraph end
					xPos = 2;
					tmpXPos = 2;
					// A paragraph end starts a new row at the left margin, below a floated image
					// if that image reaches further down than the current row.
					yPos = floatBottom > 0 && floatBottom > yPos + itemHeight ? floatBottom
							: yPos + itemHeight;
					contentHeight = yPos;
					// itemHeight restarts at the current font height, so the next row is at least
					// one text line tall.
					itemHeight = g.getFont().getHeight();
					imgHeight = 0;
					floatBottom = 0;
				} else if (tmpStr2.equals("</a>")) {
					g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
							g.getFont().getSize()));
					g.setColor(colorValue);
					// Needs a preceding <a>; the region covers every item created since the
					// opening tag and is added to links only now.
					link.endItem = items.size() - 1;
					links.addElement(link);
					link = null;
					href = null;
					isLink = 0;
				} else if (tmpStr2.equals("</tag>")) {
					// Closes a <tag> region the same way as </a>, and also clears the id and type
					// so the next region starts with type 0.
					g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
							g.getFont().getSize()));
					g.setColor(colorValue);
					link.endItem = items.size() - 1;
					links.addElement(link);
					link = null;
					linkId = null;
					linkType = 0;
					isLink = 0;
				} else if (skipNextLine) {
					skipNextLine = false;
				} else if (isInTitle) {
					// Inside <title> or <textarea>, text lines are collected instead of being laid
					// out.
					title = tmpStr2;
				} else if (tmpStr2.equals("<br>")) {
					// If the next row would still lie beside a floated image, it starts at the
					// image's right edge instead of the margin.
					if (yPos + itemHeight < floatBottom) {
						tmpXPos = floatRight;
						xPos = floatRight;
					} else {
						tmpXPos = 2;
						xPos = 2;
					}
					yPos += itemHeight;
					itemHeight = g.getFont().getHeight();
					contentHeight = yPos;
				} else if (tmpStr2.startsWith("</")) {
					if (tmpStr2.equals("</option>")) {
						// Needs an open <option>; its label was stored by the text branch while
						// isSelect was set.
						select.items.addElement(option);
						option = null;
					} else if (tmpStr2.equals("</select>")) {
						isSelect = 0;
						select.reset();
						// A select list becomes a one-item link region so navigation can reach it,
						// and inside a form its item index is registered as a field.
						link = new LinkRegion2(items.size(), items.size());
						links.addElement(link);
						if (currentForm != null) {
							currentForm.addIndexParam(items.size());
						}
						PageItem newItem = createSelectItem(select, tmpXPos, yPos,
								select.width, lineSpacing);
						items.addElement(newItem);
						select = null;
						xPos = 2;
						tmpXPos = 2;
						yPos += lineSpacing;
						contentHeight = yPos;
						itemHeight = g.getFont().getHeight();
						imgHeight = 0;
						floatBottom = 0;
					}
				} else if (tmpStr2.startsWith("<")) {
					// open tag
					Vector attributes = parseTagAttributes(tmpStr2);
					// which tag?
					if (tmpStr2.startsWith("<textarea")) {
						textArea = new TextAreaField();
						// Reuses the title collection path, so the text area's body lines end up
						// in title until </textarea>.
						isInTitle = true;
						for (int attributeCounter = 0; attributeCounter < attributes
								.size(); ++attributeCounter) {
							String attribute = (String) attributes
									.elementAt(attributeCounter);
							if (attribute.toLowerCase().startsWith("name=")) {
								textArea.name = attribute.substring(6, attribute.length() - 1);
							} else if (attribute.toLowerCase().startsWith("rows=")) {
								textArea.rows = Integer.parseInt(attribute.substring(
										6, attribute.length() - 1));
							} else if (attribute.toLowerCase().startsWith("cols=")) {
								int cols = Integer.parseInt(attribute.substring(6,
										attribute.length() - 1));
								// Only cols values of 5, 7 and 10 set a width: half, three
								// quarters, or nearly the full text width. Any other value leaves
								// the TextAreaField's own width.
								if (cols == 5) {
									textArea.width = textWidth / 2;
								} else if (cols == 7) {
									textArea.width = (textWidth / 4) * 3;
								} else if (cols == 10) {
									textArea.width = textWidth - 4;
								}
							} else if (attribute.toLowerCase().startsWith("alt=")) {
								textArea.title = attribute.substring(5, attribute.length() - 1);
							}
						}
						if (currentForm != null) {
							currentForm.addIndexParam(items.size());
						}
						// The region is created at the opening tag, so its index is that of the
						// item </textarea> adds later.
						link = new LinkRegion2(items.size(), items.size());
						links.addElement(link);
					} else if (tmpStr2.startsWith("<body")) {
						skipNextLine = false;
						colorValue = 0;
						for (int attributeCounter = 0; attributeCounter < attributes
								.size(); ++attributeCounter) {
							String attribute = (String) attributes
									.elementAt(attributeCounter);
							// get html attributes
							if (attribute.toLowerCase().startsWith("bgcolor=")) {
								backgroundColor = BoxPainter
										.parseColor(attribute.substring(9,
												attribute.length() - 1));
							} else if (attribute.toLowerCase().startsWith(
									"background=")) {
								// A background image is queued with index -1, which tells
								// setImageData to store it in backgroundImage instead of an item.
								ImageRequest imageRequest = new ImageRequest(
										(short) 999);
								imageRequest.addValue(new TypedValue(
										(short) 1, attribute.substring(12,
												attribute.length() - 1)));
								imageRequest.addValue(new TypedValue((short) 2,
										- 1));
								imageRequests.addElement(imageRequest);
								++MainCanvas.totalImages;
							} else if (attribute.toLowerCase().equals("stretched")) {
								// The bare attribute "stretched" makes paint scale the background
								// to the screen instead of centring it.
								stretchBackground = true;
							}
						}
					} else if (tmpStr2.startsWith("<p")) {
						colorValue = 0;
						for (int attributeCounter = 0; attributeCounter < attributes
								.size(); ++attributeCounter) {
							String attribute = (String) attributes
									.elementAt(attributeCounter);
							if (attribute.toLowerCase()
									.startsWith("style=\"color:")) {
								// Takes the text after style="color:, up to the closing quote, as
								// the colour for the text that follows.
								colorValue = BoxPainter.parseColor(attribute
										.substring(13, attribute.length() - 1));
							}
						}
						g.setColor(colorValue);
					} else if (tmpStr2.startsWith("<a")) {
						isLink = 1;
						// Link text is drawn blue and underlined at the current font size until
						// </a> restores plain style and the paragraph colour.
						g.setColor(0, 0, 255);
						g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
								Font.STYLE_UNDERLINED, g.getFont().getSize()));
						for (int attributeCounter = 0; attributeCounter < attributes
								.size(); ++attributeCounter) {
							String attribute = (String) attributes
									.elementAt(attributeCounter);
							// Relative hrefs are resolved against baseUrl, so baseUrl should be
							// set before layout.
							if (attribute.toLowerCase().startsWith("href=")) {
								// resolve url
								href = BoxPainter.resolveUrl(attribute.substring(6,
										attribute.length() - 1), HtmlRenderer.baseUrl);
							}
						}
						// The region starts at the next item index and joins links only at </a>;
						// linkType stays 0, which activateSelected treats as a page link.
						link = new LinkRegion2(items.size(), items.size());
						link.href = href;
					} else if (tmpStr2.startsWith("<tag")) {
						isLink = 1;
						g.setColor(0, 0, 255);
						g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
								Font.STYLE_UNDERLINED, g.getFont().getSize()));
						for (int attributeCounter = 0; attributeCounter < attributes
								.size(); ++attributeCounter) {
							String attribute = (String) attributes
									.elementAt(attributeCounter);
							if (attribute.toLowerCase().startsWith("id=")) {
								linkId = attribute.substring(4, attribute.length() - 1);
							} else if (attribute.toLowerCase().startsWith("type=")) {
								// The type value is parsed as an integer, so a non-numeric value
								// throws NumberFormatException out of layoutPage.
								linkType = Integer.parseInt(attribute.substring(6,
										attribute.length() - 1));
							}
						}
						link = new LinkRegion2(items.size(), items.size());
						link.linkType = linkType;
						link.tagId = linkId;
					} else if (tmpStr2.startsWith("<img")) {
						// Spacing, alignment and size restart for every image.
						String imageSrc = "";
						int alignment = 0;
						boolean hasStyle = false;
						int vSpace = 0;
						int hSpace = 0;
						itemHeight = 0;
						imgWidth = 0;
						imgHeight = 0;
						for (int attributeCounter = 0; attributeCounter < attributes
								.size(); ++attributeCounter) {
							String attribute = (String) attributes
									.elementAt(attributeCounter);
							if (attribute.toLowerCase().startsWith("src=")) {
								imageSrc = attribute.substring(5, attribute.length() - 1);
							} else if (isCentered == 0
									&& attribute.toLowerCase().startsWith(
											"style=\"float:")) {
								hasStyle = true;
								if (attribute.toLowerCase().indexOf("right") != -1) {
									alignment = 2;
								}
							} else if (attribute.toLowerCase().startsWith("hspace=")) {
								hSpace = Integer.parseInt(attribute.substring(8,
										attribute.length() - 1));
							} else if (attribute.toLowerCase().startsWith("vspace=")) {
								vSpace = Integer.parseInt(attribute.substring(8,
										attribute.length() - 1));
							} else if (attribute.toLowerCase().startsWith("width=")) {
								imgWidth = parseSize(attribute.substring(7,
										attribute.length() - 1));
							} else if (attribute.toLowerCase().startsWith(
									"height=")) {
								imgHeight = parseSize(attribute.substring(8,
										attribute.length() - 1));
							}
						}
						// widestImage, including horizontal spacing on both sides, drives
						// horizontal scrolling; a 200-pixel image with hspace 10 sets it to 220.
						if (imgWidth + 2 * hSpace > widestImage) {
							widestImage = imgWidth + 2 * hSpace;
						}
						// queue image request
						ImageRequest imageRequest = new ImageRequest(
								(short) 999);
						imageRequest.addValue(new TypedValue((short) 1,
								imageSrc));
						imageRequest.addValue(new TypedValue((short) 2, items
								.size()));
						imageRequests.addElement(imageRequest);
						PageItem newItem;
						// Images wider than the text area sit on their own rows at hspace with
						// alignment 0. Small images outside <center> may float, and all others
						// take full rows and may be centred by createImageItem.
						if (imgWidth > textWidth) {
							newItem = createImageItem(null, hSpace, yPos + vSpace,
									0, imgWidth, imgHeight);
							items.addElement(newItem);
							yPos += imgHeight + 2 * vSpace;
						} else if (imgWidth <= textWidth / 2 && isCentered == 0) {
							newItem = createImageItem(null, hSpace, yPos + vSpace,
									isCentered != 0 ? 1 : alignment, imgWidth,
									imgHeight);
							items.addElement(newItem);
							// A floated image does not move yPos: following text starts at its
							// right edge, and new rows return to that edge until yPos passes
							// floatBottom.
							if (hasStyle) {
								floatBottom = yPos + imgHeight + 2 * vSpace;
								floatRight = imgWidth + 2 * hSpace;
								tmpXPos = floatRight;
								xPos = floatRight;
							} else {
								yPos += imgHeight + 2 * vSpace;
							}
						} else {
							newItem = createImageItem(null, hSpace, yPos + vSpace,
									isCentered != 0 ? 1 : alignment, imgWidth,
									imgHeight);
							items.addElement(newItem);
							yPos += imgHeight + 2 * vSpace;
						}
						contentHeight = yPos;
						++MainCanvas.totalImages;
					} else if (tmpStr2.startsWith("<form")) {
						String formMethod = "get";
						String formAction = "";
						for (int attributeCounter = 0; attributeCounter < attributes
								.size(); ++attributeCounter) {
							String attribute = (String) attributes
									.elementAt(attributeCounter);
							if (attribute.toLowerCase().startsWith("method=")) {
								formMethod = attribute.substring(8, attribute.length() - 1)
										.toLowerCase();
							} else if (attribute.toLowerCase().startsWith(
									"action=")) {
								formAction = BoxPainter.resolveUrl(attribute.substring(8,
										attribute.length() - 1), HtmlRenderer.baseUrl);
							}
						}
						// Fields that come after this tag register with the new builder; the
						// method defaults to get, and the action is resolved against baseUrl.
						currentForm = new RequestBuilder(formMethod, formAction);
					} else if (tmpStr2.startsWith("<input")) {
						String inputType = "";
						String inputName = "";
						String inputValue = "";
						String title2 = "";
						int inputSize = 5;
						boolean isChecked = false;
						for (int attributeCounter = 0; attributeCounter < attributes
								.size(); ++attributeCounter) {
							String attribute = (String) attributes
									.elementAt(attributeCounter);
							// get html attributes
							if (attribute.toLowerCase().startsWith("type=")) {
								inputType = attribute.substring(6, attribute.length() - 1);
							} else if (attribute.toLowerCase().startsWith("name=")) {
								inputName = attribute.substring(6, attribute.length() - 1);
							} else if (attribute.toLowerCase()
									.startsWith("value=")) {
								inputValue = attribute
										.substring(7, attribute.length() - 1);
							} else if (attribute.toLowerCase().equals("checked")) {
								isChecked = true;
							} else if (attribute.toLowerCase().startsWith("alt=")) {
								title2 = attribute.substring(5, attribute.length() - 1);
							} else if (attribute.toLowerCase().startsWith("size=")) {
								inputSize = Integer.parseInt(attribute.substring(6,
										attribute.length() - 1));
							}
						}
						// An input without a type is treated as a text field.
						if (inputType.length() == 0) {
							inputType = "text";
						}
						// Hidden inputs only add a parameter and take no space. Without an open
						// form they fall through to the unknown-type branch, which adds nothing.
						if (inputType.equals("hidden") && currentForm != null) {
							currentForm.addParam(new HiddenField2(inputName, inputValue));
							continue;
						}
						if (inputType.equals("text")
								|| inputType.equals("password")) {
							boolean isPasswordField = false;
							if (inputType.equals("password")) {
								isPasswordField = true;
							}
							int fieldWidth;
							// Size 5 gives half the text width, 7 three quarters, and any other
							// value the full width minus 4; with textWidth 163 these are 81, 120
							// and 159 pixels.
							if (inputSize == 5) {
								fieldWidth = textWidth / 2;
							} else if (inputSize == 7) {
								fieldWidth = (textWidth / 4) * 3;
							} else {
								fieldWidth = textWidth - 4;
							}
							link = new LinkRegion2(items.size(), items.size());
							links.addElement(link);
							if (currentForm != null) {
								currentForm.addIndexParam(items.size());
							}
							PageItem newItem = createInputItem(inputName,
									inputValue, title2, isPasswordField, tmpXPos,
									yPos, fieldWidth, lineSpacing);
							items.addElement(newItem);
						} else if (inputType.equals("submit")
								|| inputType.equals("reset")) {
							link = new LinkRegion2(items.size(), items.size());
							links.addElement(link);
							if (currentForm != null) {
								currentForm.addIndexParam(items.size());
								if (inputType.equals("submit"))
									buttonForms.put(new Integer(items.size()), currentForm);
							}
							// A button is as wide as its value text in the current font.
							PageItem newItem = createButtonItem(inputValue, tmpXPos,
									yPos, g.getFont().stringWidth(inputValue),
									lineSpacing);
							items.addElement(newItem);
						} else {
							if (inputType.equals("checkbox")) {
								link = new LinkRegion2(items.size(), items.size());
								links.addElement(link);
								if (currentForm != null) {
									currentForm.addIndexParam(items.size());
								}
								// A checkbox is a 12-pixel box at tmpXPos+2. The label that
								// follows stays on the same row from x 18, the row is at least 12
								// pixels tall, and continue skips the row advance below.
								PageItem newItem = createCheckboxItem(inputName, isChecked,
										tmpXPos + 2, yPos,
										12, lineSpacing);
								items.addElement(newItem);
								// the checkbox stays on the line, text follows it
								floatRight = 18;
								tmpXPos = floatRight;
								xPos = floatRight;
								itemHeight = g.getFont().getHeight() > 12 ? g
										.getFont().getHeight() : 12;
							}
							continue;
						}
						// Text, password and button fields end their row, so the next content
						// starts at the margin one lineSpacing lower.
						xPos = 2;
						tmpXPos = 2;
						yPos += lineSpacing;
						contentHeight = yPos;
						itemHeight = g.getFont().getHeight();
					} else if (tmpStr2.startsWith("<select")) {
						// While isSelect is set, text lines become option labels instead of page
						// text.
						isSelect = 1;
						int selectSize = 5;
						String selectName = "";
						for (int attributeCounter = 0; attributeCounter < attributes
								.size(); ++attributeCounter) {
							String attribute = (String) attributes
									.elementAt(attributeCounter);
							if (attribute.toLowerCase().startsWith("name=")) {
								selectName = attribute.substring(6, attribute.length() - 1);
							} else if (attribute.toLowerCase().startsWith("size=")) {
								selectSize = Integer.parseInt(attribute.substring(6,
										attribute.length() - 1));
							}
						}
						int selectWidth;
						if (selectSize == 5) {
							selectWidth = textWidth / 2;
						} else if (selectSize == 7) {
							selectWidth = (textWidth / 4) * 3;
						} else {
							selectWidth = textWidth - 4;
						}
						// The ListMenu2 records its position now, but its item is created at
						// </select>, which also advances the layout.
						select = new ListMenu2(selectName, tmpXPos, yPos, 0,
								selectWidth, null);
						select.items = new Vector();
					} else if (tmpStr2.startsWith("<option")) {
						String optionValue = "";
						for (int attributeCounter = 0; attributeCounter < attributes
								.size(); ++attributeCounter) {
							String attribute = (String) attributes
									.elementAt(attributeCounter);
							if (attribute.toLowerCase().startsWith("value=")) {
								optionValue = attribute
										.substring(7, attribute.length() - 1);
							} else if (attribute.toLowerCase().equals("selected")) {
								// Records the index this option will take, since the option joins
								// the list only at </option>.
								select.selected = select.items.size();
							}
						}
						option = new NameValue(null, optionValue);
					}
				} else {
					// text, replace entities
					String tmp4;
					if (isSelect == 0) {
						if (tmpStr2.indexOf('&') >= 0) {
							// numeric entities are shown as '*'
							int entityStart;
							// Each span from "&#" to the next ';' is replaced; an "&#" with no
							// later ';' stops the loop and stays as written.
							while ((entityStart = tmpStr2.indexOf("&#")) != -1) {
								int entityEnd = entityStart;
								int tmpWidth = tmpStr2.length();
								for (int counter2 = entityStart; counter2 < tmpWidth; ++counter2) {
									if (tmpStr2.charAt(counter2) == ';') {
										entityEnd = counter2;
										break;
									}
								}
								if (entityEnd == entityStart) {
									break;
								}
								tmpStr2 = tmpStr2.substring(0, entityStart) + "*"
										+ tmpStr2.substring(entityEnd + 1);
							}
							// Only these named entities are translated. &amp; is replaced after
							// the numeric pass, so "&amp;#65;" becomes "&#65;" and is shown
							// literally.
							tmpStr2 = BoxPainter.replaceAll(tmpStr2,
									"&copy;", "(c)");
							tmpStr2 = BoxPainter.replaceAll(tmpStr2,
									"&amp;", "&");
							tmpStr2 = BoxPainter.replaceAll(tmpStr2,
									"&lt;", "<");
							tmpStr2 = BoxPainter.replaceAll(tmpStr2,
									"&gt;", ">");
							tmpStr2 = BoxPainter.replaceAll(tmpStr2,
									"&nbsp;", " ");
						}

						// break line into words
						Vector wordVector = new Vector();
						// Splits on single spaces: a space at index 0 yields a " " word, and two
						// spaces in a row yield an empty word.
						int wordStart = 0;
						int spaceIndex;
						while ((spaceIndex = tmpStr2.indexOf(" ", wordStart)) != -1) {
							if (spaceIndex > 0) {
								wordVector.addElement(tmpStr2.substring(wordStart,
										spaceIndex));
							} else {
								// a leading space
								wordVector.addElement(" ");
							}
							wordStart = spaceIndex + 1;
						}
						// don't leave out the rest of the string after the
						// last space
						if (wordStart >= 0) {
							// wordStart is never negative, so the text after the last space is
							// always added, even when it is empty.
							wordVector.addElement(tmpStr2.substring(wordStart,
									tmpStr2.length()));
						}
						// The row height grows to the tallest font used on the row; a <big> run
						// raises it for the whole row.
						itemHeight = itemHeight > g.getFont().getHeight() ? itemHeight
								: g.getFont().getHeight();
						// distribute words to lines
						for (int counter = 0; counter < wordVector.size(); ++counter) {
							// tmpStr collects the words of the current row. A word is appended if
							// it fits in textWidth - xPos, or starts an empty row if it fits. A
							// word wider than a whole row beside any float is split by characters;
							// otherwise the word closes the current row and opens the next.
							int wordWidth = g.getFont().stringWidth(
									((Object) wordVector.elementAt(counter))
											.toString());
							PageItem newItem;
							if (tmpStr.length() > 0
									&& g.getFont().stringWidth(" ") + wordWidth <= textWidth
											- xPos) {
								// append to tmpStr
								tmpStr = tmpStr.concat(" ".concat(((Object) wordVector
												.elementAt(counter)).toString()));
								xPos += g.getFont().stringWidth(" ") + wordWidth;
							} else if (tmpStr.length() == 0
									&& g.getFont().stringWidth(
											((Object) wordVector
													.elementAt(counter))
													.toString()) <= textWidth
											- xPos) {
								// first word of the line
								tmpStr = ((Object) wordVector.elementAt(counter))
										.toString();
								xPos += wordWidth;
							} else if (g.getFont().stringWidth(
									((Object) wordVector
											.elementAt(counter)).toString()) > textWidth
									- floatRight) {
								// this word is longer than the entire line, break it
								int breakPoint = 0;
								tmp4 = ((Object) wordVector.elementAt(counter))
										.toString();
								do {
									breakPoint = 0;
									while (tmp4.length() >= breakPoint + 1) {
										if (tmpStr.length() > 0
												&& g.getFont().stringWidth(tmpStr + " "
														+ tmp4.substring(0,
																breakPoint + 1)) <= textWidth
														- floatRight) {
											++breakPoint;
										} else if (tmpStr.length() == 0
												&& g.getFont().stringWidth(tmp4
														.substring(0,
																breakPoint + 1)) <= textWidth
														- floatRight) {
											++breakPoint;
										} else {
											break;
										}
									}
									if (tmpStr.length() > 0) {
										newItem = createTextItem(tmpStr + " "
												+ tmp4.substring(0, breakPoint),
												g, tmpXPos, yPos, 0, g.getFont()
														.getSize(), isLink != 0 ? 7
														: 1);
									} else {
										newItem = createTextItem(tmp4.substring(
												0, breakPoint), g, tmpXPos,
												yPos, 0, g.getFont().getSize(),
												isLink != 0 ? 7
														: 1);
									}
									items.addElement(newItem);
									tmpStr = "";
									tmp4 = tmp4.substring(breakPoint, tmp4.length());
									yPos += itemHeight;
									itemHeight = g.getFont().getHeight();
									if (yPos < floatBottom) {
										tmpXPos = floatRight;
										xPos = g.getFont().stringWidth(tmp4) + floatRight;
									} else {
										tmpXPos = 2;
										xPos = g.getFont().stringWidth(tmp4) + 2;
										floatRight = 0;
										imgHeight = 0;
									}
								} while (g.getFont().stringWidth(tmp4) > textWidth
										- floatRight);
								tmpStr = tmp4;
							} else {
								// At counter 0 no row text is pending, because the previous run
								// flushed tmpStr after its last word; only later words emit it
								// here.
								if (counter != 0) {
									newItem = createTextItem(tmpStr, g, tmpXPos,
											yPos, 0, g.getFont().getSize(),
											isLink != 0 ? 7 : 1);
									items.addElement(newItem);
									// While an <a> is open, its region grows to include the newest
									// text item.
									if (href != null) {
										link.endItem = items.size() - 1;
									}
								}
								// The same centring step as </center>, applied each time a row
								// closes inside a centred block.
								int descCounter = items.size() - 1;
								while (isCentered != 0
										&& descCounter >= 0
										&& (((PageItem) items
												.elementAt(descCounter)).type == 1 || ((PageItem) items
												.elementAt(descCounter)).type == 7)
										&& ((PageItem) items.elementAt(descCounter)).width == yPos) {
									((PageItem) items.elementAt(descCounter)).x = 1;
									((PageItem) items.elementAt(descCounter)).y += (textWidth - xPos) / 2;
									--descCounter;
								}
								tmpStr = ((Object) wordVector.elementAt(counter))
										.toString();
								// The word that did not fit opens the next row one itemHeight
								// lower, and xPos is already past that word.
								yPos += itemHeight;
								itemHeight = g.getFont().getHeight();
								// previous line with images?
								if (yPos < floatBottom) {
									tmpXPos = floatRight;
									xPos = wordWidth + floatRight;
								} else {
									tmpXPos = 2;
									xPos = wordWidth + 2;
									floatRight = 0;
									imgHeight = 0;
								}
							}
							// After the last word of a run, the open row is emitted as an item
							// even though the row continues. xPos moves one space further, so the
							// next run, a link for instance, carries on along the same row from
							// tmpXPos.
							if (tmpStr != null && tmpStr.length() > 0
									&& counter == wordVector.size() - 1) {
								newItem = createTextItem(tmpStr, g, tmpXPos, yPos,
										0, g.getFont().getSize(), isLink != 0 ? 7
												: 1);
								items.addElement(newItem);
								xPos += g.getFont().stringWidth(" ");
								tmpXPos = xPos;
								tmpStr = "";
								if (href != null) {
									link.endItem = items.size() - 1;
								}
							}
						}
					} else if (option != null) {
						option.name = tmpStr2;
					}
				}
			}
			// one line less is visible when the page scrolls horizontally
			if (widestImage > textWidth) {
				scrollBottom = screenHeight - lineHeight * 3;
			} else {
				scrollBottom = screenHeight - lineHeight * 2;
			}
			if (links.size() > 0) {
				// The first link is preselected so activation works at once; a page without links
				// keeps -1.
				selectedLink = 0;
			}
			// initialize image loader
			if (imageRequests.size() > 0) {
				MainCanvas.totalImages = imageRequests.size();
				// loadedImages acts as a one-based cursor: 1 names the first request, which is
				// sent right away, and setImageData continues from there.
				MainCanvas.loadedImages = 1;
			}
			if (imageRequests.size() > 0) {
				listener
						.requestImage(
								((ImageRequest) imageRequests
										.elementAt(MainCanvas.loadedImages - 1))
										.getString((short) 1),
								((ImageRequest) imageRequests
										.elementAt(MainCanvas.loadedImages - 1))
										.getInt((short) 2)
										.intValue());
			}
		}
		}
	}

	/**
	 * Type 1 marks plain text and 7 link text; the other creators use 5 for an image, 4 a text
	 * field, 2 a button, 6 a select list, 8 a text area and 3 a checkbox, the codes paint and
	 * activateSelected switch on. For text, the right edge is the left edge plus the string width,
	 * so left 2 with 50 pixels of text gives 52.
	 */
	public PageItem createTextItem(String string, Graphics g, int x,
			int y, int align, int fontSize, int type) {
		PageItem newItem = new PageItem();
		newItem.type = type;
		newItem.x = align;
		newItem.text = new LinkLabel4(g, string);
		newItem.y = x;
		newItem.width = y;
		newItem.height = x + g.getFont().stringWidth(string);
		newItem.flags = y + g.getFont().getHeight();
		return newItem;
	}

	/**
	 * rotate is the alignment: 1 centres the image, so a 100-pixel image in a 163-pixel area
	 * starts at 163/2 - 50 = 31, and other values keep the given left edge. oldX and oldY are the
	 * width and height, and the icon may stay null until setImageData supplies it.
	 */
	public PageItem createImageItem(Image image, int x, int y, int rotate,
			int oldX, int oldY) {
		PageItem newItem = new PageItem();
		newItem.type = 5;
		newItem.x = rotate;
		if (rotate == 1) {
			newItem.y = textWidth / 2 - oldX / 2;
		} else {
			newItem.y = x;
		}
		newItem.width = y;
		newItem.height = newItem.y + oldX;
		newItem.flags = y + oldY;
		newItem.icon = image;
		return newItem;
	}

	/**
	 * The TextFieldRenderer carries the name, initial value, editor title and password flag; the
	 * item spans width by height from (x, y).
	 */
	public PageItem createInputItem(String name, String value, String string,
			boolean password, int x, int y, int width, int height) {
		PageItem newItem = new PageItem();
		newItem.input = new TextFieldRenderer(name, value, string, password);
		newItem.type = 4;
		newItem.y = x;
		newItem.width = y;
		newItem.height = x + width;
		newItem.flags = y + height;
		return newItem;
	}

	/**
	 * The ListMenu2 is kept on the item so paint can draw both the field and, while inputLocked is
	 * set, its open list.
	 */
	public PageItem createSelectItem(ListMenu2 select, int x, int y, int width,
			int height) {
		PageItem newItem = new PageItem();
		newItem.select = select;
		newItem.type = 6;
		newItem.y = x;
		newItem.width = y;
		newItem.height = x + width;
		newItem.flags = y + height;
		return newItem;
	}

	/**
	 * The ActionButton shows the given label; activating it submits the form it was laid out in.
	 */
	public PageItem createButtonItem(String valueOf, int x, int y, int width,
			int height) {
		PageItem newItem = new PageItem();
		newItem.button = new ActionButton(valueOf);
		newItem.type = 2;
		newItem.y = x;
		newItem.width = y;
		newItem.height = x + width;
		newItem.flags = y + height;
		return newItem;
	}

	/**
	 * The item keeps the TextAreaField, whose text setSelectedText replaces after editing.
	 */
	public PageItem createTextAreaItem(int x, int y, int width, int height,
			TextAreaField textArea) {
		PageItem newItem = new PageItem();
		newItem.textInput = textArea;
		newItem.type = 8;
		newItem.y = x;
		newItem.width = y;
		newItem.height = x + width;
		newItem.flags = y + height;
		return newItem;
	}

	/**
	 * The CheckBox4 holds the checked state that activateSelected toggles and the form reads.
	 */
	public PageItem createCheckboxItem(String string, boolean isChecked, int x,
			int y, int width, int height) {
		PageItem newItem = new PageItem();
		newItem.checkBox = new CheckBox4(string, isChecked);
		newItem.type = 3;
		newItem.y = x;
		newItem.width = y;
		newItem.height = x + width;
		newItem.flags = y + height;
		return newItem;
	}

	/**
	 * Receives the bytes for the request under the MainCanvas.loadedImages cursor, where index is
	 * the target item or -1 for the background; null bytes leave the image empty but still advance
	 * the cursor. It then walks the following requests, reusing the bitmap of an earlier request
	 * with the same source, or issuing the next fetch and returning. With A for item 0, B for item
	 * 3 and A for item 5, the call for A fills item 0 and requests B; the call for B fills item 3,
	 * then item 5 reuses item 0's image.
	 */
	public void setImageData(byte[] imageData, int index, int statusCode) {
		Image tmpImage;

		if (imageRequests.size() > 0) {
			// get items
			synchronized (itemsLock) {
				if (imageData != null) {
					// Bytes that Image.createImage cannot decode leave the item without an
					// image, and the cursor still advances.
					try {
						tmpImage = Image.createImage(imageData, 0, imageData.length);
					} catch (IllegalArgumentException e) {
						tmpImage = null;
					}
					if (index != - 1) {
						((PageItem) items.elementAt(index)).icon = tmpImage;
					} else {
						backgroundImage = tmpImage;
					}
				}
				++MainCanvas.loadedImages;
				tmpImage = null;
				// check images
				while (MainCanvas.loadedImages <= MainCanvas.totalImages) {
					String string = ((ImageRequest) imageRequests
							.elementAt(MainCanvas.loadedImages - 1))
							.getString((short) 1);
					int tmpIndex = ((ImageRequest) imageRequests
							.elementAt(MainCanvas.loadedImages - 1))
							.getInt((short) 2).intValue();
					// search for this image
					for (int counter2 = 0; counter2 <= MainCanvas.loadedImages - 1; ++counter2) {
						if (((ImageRequest) imageRequests.elementAt(counter2))
								.getString((short) 1).equals(
										string)) {
							int tmpIndex2 = ((ImageRequest) imageRequests
									.elementAt(counter2))
									.getInt((short) 2)
									.intValue();
							// image found, already loaded?
							if (tmpIndex2 != - 1) {
								tmpImage = ((PageItem) items
										.elementAt(tmpIndex2)).icon;
							} else {
								tmpImage = backgroundImage;
							}
							break;
						}
					}
					if (tmpImage == null) {
						listener
								.requestImage(
										((ImageRequest) imageRequests
												.elementAt(MainCanvas.loadedImages - 1))
												.getString((short) 1),
										((ImageRequest) imageRequests
												.elementAt(MainCanvas.loadedImages - 1))
												.getInt(
														(short) 2)
												.intValue());
						break;
					} else if (tmpIndex != - 1) {
						((PageItem) items.elementAt(tmpIndex)).icon = tmpImage;
					} else {
						backgroundImage = tmpImage;
					}
					++MainCanvas.loadedImages;
				}
			}
		}
	}

	/**
	 * draw page items
	 * 
	 * @return true if an item of the selected link was drawn
	 */
	public boolean paint(Graphics g) {
		// Everything below the title row is shifted down by lineHeight and by the scroll offsets:
		// an item with left 40 and top 300, at scrollTop 176 and scrollLeft 0 with lineHeight 16,
		// appears at (40, 140). While inputLocked is set, the selected select list's open menu is
		// painted over the page, which requires a valid selectedLink.
		int selectedLinkStart = - 1;
		int selectedLinkEnd = - 1;
		boolean linkSelected = false; // selected link drawn?
		boolean selected = false; // item selected?
		// Clears the whole screen to the body colour before the background image, the items and
		// the chrome.
		g.setColor(backgroundColor);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (backgroundImage != null) {
			if (stretchBackground == true) {
				g.drawImage(BoxPainter.scaleImage(backgroundImage, screenWidth,
						screenHeight), 0, 0, Graphics.LEFT | Graphics.TOP);
			} else {
				// draw backdrop image
				g.drawImage(backgroundImage, textWidth / 2, screenHeight / 2,
						Graphics.HCENTER | Graphics.VCENTER);
			}
		}
		if (selectedLink != - 1) {
			// get start/end items of selected link
			selectedLinkStart = ((LinkRegion2) links.elementAt(selectedLink)).startItem;
			selectedLinkEnd = ((LinkRegion2) links.elementAt(selectedLink)).endItem;
		}
		// Items are visited in creation order, which follows the page from top to bottom, so the
		// first one whose top is below scrollBottom ends the loop. linkSelected is set for any
		// selected item visited, including items above scrollTop that are not drawn.
		for (int counter = 0; counter <= items.size() - 1; ++counter) {
			PageItem item2 = (PageItem) items.elementAt(counter);
			if (item2.width > scrollBottom) {
				break;
			}
			selected = selectedLink != - 1 && counter >= selectedLinkStart
					&& counter <= selectedLinkEnd;
			if (selected) {
				linkSelected = true;
			}
			if (item2.flags >= scrollTop) {
				if (item2.type == 1 || item2.type == 7) {
					item2.text.paint(g, item2.y - scrollLeft, item2.width
							- scrollTop + this.lineHeight, selected);
				} else if (item2.type == 5) {
					// Until its bitmap arrives, an image item shows a 12-pixel icon centred in its
					// box, chosen by whether loadedImages has not yet passed totalImages.
					if (item2.icon != null) {
						g.drawImage(item2.icon, item2.y - scrollLeft,
								item2.width - scrollTop + this.lineHeight,
								Graphics.LEFT | Graphics.TOP);
						// A selected image gets an outline and sets the status line to "Go!",
						// which scrollDown and scrollUp clear.
						if (selected) {
							g.setColor(251, 202, 106);
							g.drawRect(item2.y - scrollLeft, item2.width
									- scrollTop + this.lineHeight + 1,
									item2.height - item2.y,
									item2.flags - item2.width - 2);
							statusText = "Go!";
						}
					} else {
						// draw a placeholder icon while the image is missing
						g
								.drawRGB(
										MainCanvas.loadedImages <= MainCanvas.totalImages ? MainCanvas
												.getSmileyPixels(41)
												: MainCanvas
														.getSmileyPixels(45),
										0, 12, item2.y + (item2.height - item2.y)
												/ 2 - scrollLeft, item2.width
												+ (item2.flags - item2.width)
												/ 2 - scrollTop
												+ this.lineHeight, 12, 12, true);
					}
				} else if (item2.type == 4) {
					item2.input.paint(g, item2.y - scrollLeft, item2.width
							- scrollTop + this.lineHeight, item2.height
							- scrollLeft, item2.flags - scrollTop
							+ this.lineHeight, selected);
				} else if (item2.type == 2) {
					item2.button.paint(g, item2.y - scrollLeft, item2.width
							- scrollTop + this.lineHeight, item2.height
							- scrollLeft, item2.flags - scrollTop
							+ this.lineHeight, selected);
				} else if (item2.type == 6) {
					item2.select.drawField(g, item2.y - scrollLeft, item2.width
							- scrollTop + this.lineHeight, item2.height
							- scrollLeft, item2.flags - scrollTop
							+ this.lineHeight, selected);
				} else if (item2.type == 8) {
					item2.textInput.paint(g, item2.y - scrollLeft, item2.width
							- scrollTop + this.lineHeight, item2.height
							- scrollLeft, item2.flags - scrollTop
							+ this.lineHeight, selected);
				} else if (item2.type == 3) {
					item2.checkBox.paint(g, item2.y - scrollLeft, item2.width
							- scrollTop + this.lineHeight, selected);
				}
			}
		}

		// draw blinking notification icon
		if (blinking) {
			// The icon sits at x = textWidth, two rows above the bottom of the screen, the same
			// spot run repaints.
			g.drawRGB(MainCanvas.getSmileyPixels(blinkFrame), 0, 12,
					textWidth, MainCanvas.screenHeight - this.lineHeight * 2, 12,
					12, true);
		}

		// draw title
		BoxPainter
				.drawText(g, pageTitle, this.lineHeight, true);

		// print status text
		if (statusText != null) {
			// The status text is fitted into the bottom row, leaving lineHeight pixels free on the
			// right.
			g.drawString(MainCanvas.fitText(statusText, screenWidth
					- this.lineHeight, g), 2, screenHeight - this.lineHeight,
					Graphics.LEFT | Graphics.TOP);
		}

		// draw select list if this is the current active item
		if (MainCanvas.inputLocked) {
			((PageItem) items.elementAt(((LinkRegion2) links
					.elementAt(selectedLink)).startItem)).select.paint(g);
		}

		// draw scroll arrows
		if (scrollTop > 0) {
			MainCanvas
					.drawArrowUp(g, screenWidth - this.lineHeight / 2, lineHeight + 4);
		}
		// The down arrow shows while content continues below the window, and the right arrow while
		// widestImage extends past the visible text width.
		if (scrollBottom < contentHeight) {
			MainCanvas.drawArrowDown(g, screenWidth - this.lineHeight / 2,
					screenHeight - 2 * this.lineHeight);
		}
		if (scrollLeft > 0) {
			MainCanvas.drawArrowLeft(g, 2, screenHeight - 2 * this.lineHeight + 6);
		}
		if (widestImage > textWidth && widestImage - scrollLeft - textWidth > 0) {
			MainCanvas.drawArrowRight(g, screenWidth - lineHeight, screenHeight
					- 2 * this.lineHeight + 6);
		}
		return linkSelected;
	}

	/**
	 * activate selected item
	 * 
	 * @return for hrefs and actions, it returns the data to form a
	 *         the new request, for other things it returns <code>null</code>
	 */
	public String[] activateSelected() {
		// Dispatches on the type of the selected link's first item. Link text and images return
		// the link type plus the href or tag id; a button returns its form's build(), or null
		// outside a form. A select list sets inputLocked, a checkbox toggles, and text fields
		// open the editor, whose result comes back through setSelectedText. selectedLink must be a
		// valid index.
		synchronized (this) {
			if (((PageItem) items.elementAt(((LinkRegion2) links
					.elementAt(selectedLink)).startItem)).type == 7
					|| ((PageItem) items
							.elementAt(((LinkRegion2) links.elementAt(selectedLink)).startItem)).type == 5) {
				/*
				 * linkType 0 is a link to a page and href is the url,
				 * 2 is a tag and the tagId is returned,
				 * any other type only returns its number
				 */
				String[] requestDetails = new String[3];
				// get action number, form is ok, or href
				if (((LinkRegion2) links.elementAt(selectedLink)).linkType == 0) {
					// update page status
					requestDetails[0] = "0";
					// link to follow
					requestDetails[1] = ((LinkRegion2) links
							.elementAt(selectedLink)).href;
				} else if (((LinkRegion2) links.elementAt(selectedLink)).linkType == 2) {
					// update page status
					requestDetails[0] = "2";
					// get tagId
					requestDetails[1] = ((LinkRegion2) links
							.elementAt(selectedLink)).tagId;
				} else {
					// update page status
					requestDetails[0] = ((LinkRegion2) links
							.elementAt(selectedLink)).linkType + "";
				}
				// For a linkType other than 0 or 2, the second entry stays null.
				return requestDetails;
			} else if (((PageItem) items.elementAt(((LinkRegion2) links
					.elementAt(selectedLink)).startItem)).type == 2) {
				RequestBuilder form = (RequestBuilder) buttonForms.get(new Integer(
						((LinkRegion2) links.elementAt(selectedLink)).startItem));
				return form != null ? form.build() : null;
			} else if (((PageItem) items.elementAt(((LinkRegion2) links
					.elementAt(selectedLink)).startItem)).type == 6) {
				// While this is set, scrollUp and scrollDown move inside the list, paint draws it
				// open, and the page and sideways scroll methods return early.
				MainCanvas.inputLocked = true;
			} else if (((PageItem) items.elementAt(((LinkRegion2) links
					.elementAt(selectedLink)).startItem)).type == 3) {
				((PageItem) items.elementAt(((LinkRegion2) links
						.elementAt(selectedLink)).startItem)).checkBox.checked = ((PageItem) items
						.elementAt(((LinkRegion2) links.elementAt(selectedLink)).startItem)).checkBox.checked ? false
						: true;
			} else if (((PageItem) items.elementAt(((LinkRegion2) links
					.elementAt(selectedLink)).startItem)).type == 4) {
				// pendingAction 47 is stored on MainCanvas before the text box opens with the
				// field's title and current text and the arguments 320 and 0.
				MainCanvas.pendingAction = 47;
				display
						.showTextBox(((PageItem) items.elementAt(((LinkRegion2) links
								.elementAt(selectedLink)).startItem)).input.title,
								((PageItem) items.elementAt(((LinkRegion2) links
										.elementAt(selectedLink)).startItem)).input.text,
								320, 0);
			} else if (((PageItem) items.elementAt(((LinkRegion2) links
					.elementAt(selectedLink)).startItem)).type == 8) {
				MainCanvas.pendingAction = 47;
				display
						.showTextBox(((PageItem) items.elementAt(((LinkRegion2) links
								.elementAt(selectedLink)).startItem)).textInput.title,
								((PageItem) items.elementAt(((LinkRegion2) links
										.elementAt(selectedLink)).startItem)).textInput.text,
								320, 0);
			}
			return null;
		}
	}

	/**
	 * reset selected input field
	 */
	public void resetSelectedField() {
		// Only a select list reacts, through its select() call; any other item type leaves the
		// page unchanged.
		synchronized (this) {
			if (((PageItem) items.elementAt(((LinkRegion2) links
					.elementAt(selectedLink)).startItem)).type != 6) {
				return;
			} else {
				((PageItem) items.elementAt(((LinkRegion2) links
						.elementAt(selectedLink)).startItem)).select.select();
				return;
			}
		}
	}

	/**
	 * Stores the edited text into the selected text field or text area; other item types ignore
	 * it, and selectedLink must be valid.
	 */
	public void setSelectedText(String text) {
		synchronized (this) {
			if (((PageItem) items.elementAt(((LinkRegion2) links
					.elementAt(selectedLink)).startItem)).type == 4) {
				((PageItem) items.elementAt(((LinkRegion2) links
						.elementAt(selectedLink)).startItem)).input.text = text;
			} else if (((PageItem) items.elementAt(((LinkRegion2) links
					.elementAt(selectedLink)).startItem)).type == 8) {
				((PageItem) items.elementAt(((LinkRegion2) links
						.elementAt(selectedLink)).startItem)).textInput.text = text;
			}
		}
	}

	/**
	 * page up
	 */
	public void pageUp() {
		// get top start link
		synchronized (this) {
			if (MainCanvas.inputLocked) {
				return;
			}
			if (scrollTop == 0) {
				return;
			}
			// Moves the window up by viewHeight, or to the top with a bottom of at most
			// viewHeight; with viewHeight 176 and scrollTop 300, the window becomes 124 to 300.
			if (scrollTop - viewHeight > 0) {
				scrollBottom = scrollTop;
				scrollTop -= viewHeight;
			} else {
				scrollTop = 0;
				scrollBottom = contentHeight > viewHeight ? viewHeight : contentHeight;
			}
			// Selects the first link after index 0 whose top lies strictly between scrollTop and
			// scrollBottom, else the last link whose top is at or above scrollTop, else index 0.
			// Link tops of 10, 150, 300 and 500 in a window from 176 to 352 select index 2.
			int upIndex = 0;
			while (upIndex + 1 <= links.size() - 1) {
				if (((PageItem) items
						.elementAt(((LinkRegion2) links
								.elementAt(upIndex + 1)).startItem)).width <= scrollTop) {
					++upIndex;
					continue;
				}
				if (((PageItem) items.elementAt(((LinkRegion2) links
						.elementAt(upIndex + 1)).startItem)).width < scrollBottom) {
					++upIndex;
				}
				break;
			}
			selectedLink = upIndex;
		}
	}

	/**
	 * page down
	 */
	public void pageDown() {
		synchronized (this) {
			if (MainCanvas.inputLocked) {
				return;
			}
			// At the end of the page nothing moves. Otherwise the window moves down by viewHeight
			// or is pinned to contentHeight: with contentHeight 400, viewHeight 176 and
			// scrollBottom 352, the window becomes 224 to 400.
			if (scrollBottom == contentHeight) {
				return;
			}
			if (scrollBottom + viewHeight <= contentHeight) {
				scrollTop = scrollBottom;
				scrollBottom += viewHeight;
			} else {
				scrollBottom = contentHeight;
				scrollTop = contentHeight <= viewHeight ? 0 : contentHeight - viewHeight;
			}
			// Link selection uses the same search as pageUp.
			int upIndex = 0;
			while (upIndex + 1 <= links.size() - 1) {
				if (((PageItem) items
						.elementAt(((LinkRegion2) links
								.elementAt(upIndex + 1)).startItem)).width <= scrollTop) {
					++upIndex;
					continue;
				}
				if (((PageItem) items.elementAt(((LinkRegion2) links
						.elementAt(upIndex + 1)).startItem)).width < scrollBottom) {
					++upIndex;
				}
				break;
			}
			selectedLink = upIndex;
		}
	}

	/**
	 * move down
	 */
	public void scrollDown() {
		synchronized (this) {
			// With a select list open, down moves inside the list instead of the page.
			if (MainCanvas.inputLocked) {
				((PageItem) items.elementAt(((LinkRegion2) links
						.elementAt(selectedLink)).startItem)).select.moveDown();
				return;
			}
			// scroll/select next link
			if (selectedLink != - 1 && selectedLink < links.size() - 1) {
				// Looks for the next link on a different row by comparing start item tops, so
				// several links on one row are passed at once; scrollLeft and scrollRight move
				// along a row.
				int lastCount = selectedLink;
				// start searching second next line link
				int lastY = ((PageItem) items
						.elementAt(((LinkRegion2) links.elementAt(lastCount)).startItem)).width;
				int itemY = 0;
				boolean found = false;
				for (; lastCount + 1 <= links.size() - 1; ++lastCount) {
					itemY = ((PageItem) items
							.elementAt(((LinkRegion2) links
									.elementAt(lastCount + 1)).startItem)).width;
					if (itemY != lastY) {
						++lastCount;
						found = true;
						break;
					}
				}
				if (found) {
					// The candidate is selected only when its top is above scrollTop +
					// lowerScrollMargin or the page is at its end, and in the first case the page
					// stays put. With scrollTop 0 and margin 105, a link at 90 is selected at
					// once, while one at 140 is selected on the third press, after two 20-pixel
					// scrolls raise the limit to 145.
					if (scrollBottom >= contentHeight || itemY < lowerScrollMargin + scrollTop) {
						// next link is above the margin or page bottom reached,
						// jump to it
						selectedLink = lastCount;
					}
					if (itemY < lowerScrollMargin + scrollTop) {
						// no need to scroll
						return;
					}
				}
			}
			// Scrolls 20 pixels at a time, or just the remainder when less is left, so
			// scrollBottom never passes contentHeight.
			if (scrollBottom < contentHeight) {
				// page can still be moved a bit more
				if (contentHeight - scrollBottom > 20) {
					// move line per line
					scrollTop += 20;
					scrollBottom += 20;
				} else {
					// move exactly to bottom
					scrollTop += contentHeight - scrollBottom;
					scrollBottom = contentHeight;
				}
			}
			// When nothing is selected yet, the first link is picked as soon as its top is above
			// the lower margin.
			if (selectedLink == - 1 && links.size() > 0) {
				// select first link on page
				if (((PageItem) items.elementAt(((LinkRegion2) links
						.elementAt(0)).startItem)).width < scrollTop
						+ lowerScrollMargin) {
					selectedLink = 0;
				}
			}
			// Clears the status text, such as the "Go!" that paint sets for a selected image.
			statusText = null;
		}
	}

	/**
	 * move up
	 */
	public void scrollUp() {
		synchronized (this) {
			// With a select list open, up moves inside the list instead of the page.
			if (MainCanvas.inputLocked) {
				((PageItem) items.elementAt(((LinkRegion2) links
						.elementAt(selectedLink)).startItem)).select.moveUp();
				return;
			}
			// Mirrors scrollDown: finds the nearest link on an earlier row and selects it when its
			// top is below scrollTop + upperScrollMargin or the page is already at its top. In
			// either case the page stays put.
			if (selectedLink > 0) {
				int lastCount = selectedLink;
				// start searching second previous line link
				int lastY = ((PageItem) items
						.elementAt(((LinkRegion2) links.elementAt(lastCount)).startItem)).width;
				int itemY = 0;
				boolean found = false;
				for (; lastCount - 1 >= 0; --lastCount) {
					itemY = ((PageItem) items
							.elementAt(((LinkRegion2) links
									.elementAt(lastCount - 1)).startItem)).width;
					if (itemY != lastY) {
						--lastCount;
						found = true;
						break;
					}
				}
				// previous link below the margin or page top reached?
				if (found && (scrollTop == 0 || itemY > upperScrollMargin + scrollTop)) {
					// jump to previous link
					selectedLink = lastCount;
					if (itemY > upperScrollMargin + scrollTop) {
						// no need to scroll
						return;
					}
				}
			}
			if (scrollTop == 0) {
				// page at top, there is no reason to scroll
				return;
			}
			// page can still be scrolled back a bit
			if (scrollTop > 20) {
				// move line per line
				scrollTop -= 20;
				scrollBottom -= 20;
			} else {
				// scroll exactly to top
				scrollBottom -= scrollTop;
				scrollTop = 0;
			}
			// Clears the status text as scrollDown does.
			statusText = null;
		}
	}

	/**
	 * scroll left
	 */
	public void scrollLeft() {
		synchronized (this) {
			if (MainCanvas.inputLocked) {
				return;
			}
			// Selection moves to the previous link only when it starts on the same row and its
			// left edge is right of scrollLeft.
			if (selectedLink > 0) {
				// previous link must be on the same row
				int tmpSave = ((PageItem) items.elementAt(((LinkRegion2) links
						.elementAt(selectedLink)).startItem)).width;
				if (((PageItem) items.elementAt(((LinkRegion2) links
						.elementAt(selectedLink - 1)).startItem)).width == tmpSave
						&& scrollLeft < ((PageItem) items.elementAt(((LinkRegion2) links
						.elementAt(selectedLink - 1)).startItem)).y) {
					// move to link before
					--selectedLink;
				}
			}
			// Scrolls left by 20 pixels, stopping at 0.
			if (scrollLeft > 0) {
				// scroll left
				if (scrollLeft - 20 > 0) {
					scrollLeft -= 20;
				} else {
					scrollLeft = 0;
				}
			}
		}
	}

	/**
	 * scroll right
	 */
	public void scrollRight() {
		synchronized (this) {
			if (MainCanvas.inputLocked) {
				return;
			}
			// Selection moves to the next link only when it is on the same row and its last item
			// ends within scrollLeft + textWidth.
			if (selectedLink < links.size() - 1) {
				// next link must be on the same row
				int tmpSave = ((PageItem) items.elementAt(((LinkRegion2) links
						.elementAt(selectedLink)).startItem)).width;
				if (((PageItem) items.elementAt(((LinkRegion2) links
						.elementAt(selectedLink + 1)).startItem)).width == tmpSave
						&& scrollLeft + textWidth > ((PageItem) items
						.elementAt(((LinkRegion2) links
								.elementAt(selectedLink + 1)).endItem)).height) {
					// move to next link
					++selectedLink;
				}
			}
			// Horizontal scrolling happens only when an image is wider than the text area, by 20
			// pixels or the remainder up to widestImage - textWidth. With widestImage 240,
			// textWidth 163 and scrollLeft 60, 17 pixels remain, so scrollLeft becomes 77 and the
			// next press does nothing.
			if (widestImage > textWidth) {
				// scroll right
				int tmpSave = widestImage - scrollLeft - textWidth;
				if (20 < tmpSave) {
					scrollLeft += 20;
				} else if (tmpSave == 0) {
					return;
				} else {
					scrollLeft += tmpSave;
				}
			}
		}
	}

	/**
	 * Starts a new animation thread on every call; an older thread sees animThread replaced and
	 * ends after its current sleep.
	 */
	public synchronized void startBlink() {
		blinking = true;
		animThread = new Thread(this);
		animThread.start();
	}

	/**
	 * Clearing animThread ends run's loop after its current one-second sleep, while paint stops
	 * drawing the icon at once.
	 */
	public synchronized void stopBlink() {
		blinking = false;
		animThread = null;
	}

	/**
	 * Advances the icon frame once a second and asks the canvas to repaint starting at the icon's
	 * position; any exception, an interrupt during sleep included, ends the loop silently.
	 */
	public void run() {
		Thread thread = Thread.currentThread();
		try {
			while (thread == animThread) {
				if (blinkFrame == 49) {
					// cycle through frames 46 to 49
					blinkFrame = 46;
				} else {
					++blinkFrame;
				}
				((Canvas) display)
						.repaint(textWidth, MainCanvas.screenHeight - this.lineHeight
								* 2, textWidth + 12, MainCanvas.screenHeight - this.lineHeight
								* 2 + 12);
				Thread.sleep(1000);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Restores the static screen metrics, title and font from MainCanvas; it must run before a new
	 * HtmlRenderer is built after staticSuperCleaningRoutine, because the constructor reads font.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("fx");
		screenWidth = MainCanvas.screenWidth;
		screenHeight = MainCanvas.screenHeight;
		pageTitle = "";
		font = MainCanvas.measureGraphics.getFont();
	}

	/**
	 * Drops every static reference and zeroes the metrics, so pages, links and the cache can be
	 * collected; selectedLink is left at 0, not -1.
	 */
	public static void staticSuperCleaningRoutine() {
		items = null;
		currentForm = null;
		screenWidth = 0;
		screenHeight = 0;
		widestImage = 0;
		textWidth = 0;
		viewHeight = 0;
		linesPerPage = 0;
		pageTitle = null;
		statusText = null;
		lines = null;
		links = null;
		font = null;
		upperScrollMargin = 0;
		lowerScrollMargin = 0;
		selectedLink = 0;
		lineSpacing = 0;
		pageCache = null;
		baseUrl = null;
	}
}
