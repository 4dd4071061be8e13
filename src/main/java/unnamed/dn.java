/*
 * Turns a list of pre-split HTML tag and text tokens into positioned page items, then draws,
 * scrolls and moves focus over them on a MIDP canvas. layoutPage reads the static tokens vector
 * once and fills three collections: items, with HtmlItem boxes in document coordinates; links,
 * with LinkRegion ranges of item indexes that can take focus; and imageRequests, with image
 * addresses. Those addresses are fetched one at a time through ConnectionManager.requestImage, and
 * each result comes back in loadImage. paintPage draws the slice between scrollTop and
 * scrollBottom, while the scroll, page and activate methods move that window and focusIndex or act
 * on the focused item. Most layout and focus state is static, so every instance shares it, and a
 * background thread animates an indicator tile while blinking is on.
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
 * Implements Runnable so the same object can run its own indicator-animation thread, which
 * startBlinking starts.
 */
public class dn implements Runnable
{

	/**
	 * Sets up per-instance scroll and image state and also replaces the static items, tokens and
	 * links vectors and recomputes the static metrics, so creating an instance discards whatever
	 * the previous one laid out. It reads the static font and screen size, so the static
	 * initializer or staticClinitSuperClone must have run first.
	 */
	public dn(MessengerCanvas2 canvas, ConnectionManager connectionManager)
	{
		alignLeft = 0;
		alignCenter = 1;
		alignRight = 2;
		scrollTop = 0;
		scrollBottom = 0;
		scrollX = 0;
		documentHeight = 0;
		backgroundColor = 0xffffff;
		stretchBackground = false;
		blinkThread = null;
		indicatorTile = 46;
		blinking = false;
		this.canvas = canvas;
		this.connectionManager = connectionManager;
		tokens = new Vector();
		links = new Vector();
		imageRequests = new Vector();
		// One text line plus a 2-pixel margin. It is used as the height of the title and status
		// bars and as the vertical offset of the page area below the title.
		barHeight = font.getHeight() + 2;
		pageHandler = null;
		focusIndex = -1;
		currentForm = null;
		items = new Vector();
		// Leaves 13 pixels on the right, where paintPage draws the 12-pixel indicator tile at x =
		// viewWidth. Example: a 176-pixel-wide screen gives viewWidth 163.
		viewWidth = screenWidth - 11 - 2;
		// Height of the page area between the top and bottom bars, and the step used by pageUp and
		// pageDown. With screenHeight 208 and barHeight 16 this is 176.
		pageHeight = screenHeight - 2 * barHeight;
		rowHeight = font.getHeight() + 2;
		// The focus lines sit at three fifths (down) and two fifths (up) of the page area. The
		// division truncates first: a 176-pixel area gives (176/5)*3 = 105 and (176/5)*2 = 70.
		scrollDownThreshold = ((screenHeight - 2 * barHeight) / 5) * 3;
		scrollUpThreshold = ((screenHeight - 2 * barHeight) / 5) * 2;
		// Counts the rows of rowHeight that fit after reserving three bars. With 208, 16 and 16
		// this is (208-48)/16 = 10.
		visibleRows = (screenHeight - 3 * barHeight) / rowHeight;
		title = "";
	}

	/**
	 * Splits a raw tag into attribute strings such as name="q" and keeps the quotes, so callers
	 * cut out the value with substring(prefixLength, length - 1). Angle brackets and the
	 * self-closing slash are removed, and "= " is closed up to "=", before splitting.
	 */
	public Vector parseTagAttributes(String tag)
	{
		Vector vector;
		vector = new Vector(1);
		tag = CameraSupport.replaceAll(tag, "= ", "=");
		tag = CameraSupport.replaceAll(tag, "<", "");
		tag = CameraSupport.replaceAll(tag, "/>", ">");
		tag = CameraSupport.replaceAll(tag, ">", "");
		String attribute = "";
		int quoteCount = 0;
		// Parts are read through CameraSupport.getToken starting at token index 1 of the cleaned
		// tag, until it returns null.
		int index = 1;
		// Space-separated parts are joined until their quotes are balanced
		do
		{
			String part;
			part = CameraSupport.getToken(tag, index, ' ', true);
			if(part == null)
				break;
			quoteCount += CameraSupport.countQuotes(part);
			if(attribute.length() > 0)
				attribute = (new StringBuffer(String.valueOf(attribute))).append(" ").append(part).toString();
			else
				attribute = part;
			// A part is emitted only when the running total from CameraSupport.countQuotes is
			// even. While the total is odd, the next part is appended after a single space, so a
			// quoted value containing spaces is joined back into one entry.
			if(quoteCount % 2 == 0)
			{
				vector.addElement(attribute);
				attribute = "";
			}
			index++;
		} while(true);
		return vector;
	}

	/**
	 * Reads only the leading decimal digits, so "120px" gives 120, while "", "px" and "-5" all
	 * give 0.
	 */
	private int parseSize(String value)
	{
		int size = 0;
		for(int index = 0; index < value.length() && value.charAt(index) >= '0' && value.charAt(index) <= '9'; index++)
			size = size * 10 + (value.charAt(index) - '0');
		return size;
	}

	/**
	 * Holds the items lock for the whole layout, so loadImage cannot patch an item while the
	 * vector is rebuilt, and the object lock, so focus and scroll methods wait. Cursor state:
	 * cursorX is the left edge of the next text item; lineEnd is how far the current row is
	 * already used; cursorY is the top of the current row; lineHeight is the tallest font on it;
	 * floatBottom and floatIndent are the bottom edge of a floating image and the text indent
	 * beside it.
	 */
	public void layoutPage(Graphics graphics)
		throws Exception
	{
		synchronized(items)
		{
			backgroundColor = 0xffffff;
			// The image counters are static on MessengerCanvas2 and are reset here. They are set
			// again after the loop from the number of queued requests.
			MessengerCanvas2.imageTotal = 0;
			MessengerCanvas2.imageLoaded = 0;
			items.removeAllElements();
			focusIndex = -1;
			int lineEnd = 2;
			int cursorX = 2;
			int textColor = 0;
			int cursorY = 0;
			int lineHeight = 0;
			boolean centered = false;
			int imageHeight = 0;
			int imageWidth = 0;
			int floatBottom = 0;
			int floatIndent = 0;
			String href = null;
			String tagId = null;
			int tagType = 0;
			boolean inSelect = false;
			boolean inLink = false;
			contentWidth = 0;
			// Font.getFont(64, 0, 8) is the proportional face, plain style, small size. The tag
			// branches below change style and size on the Graphics object itself, so its current
			// font is layout state as well as drawing state.
			graphics.setFont(Font.getFont(64, 0, 8));
			synchronized(this)
			{
				boolean skipToken = false;
				boolean captureText = false;
				String line = "";
				String capturedText = null;
				LinkRegion link = null;
				currentForm = null;
				buttonForms = new Hashtable();
				ScrollList select = null;
				ListEntry option = null;
				TextAreaField textArea = null;
				nextToken:
				for(int tokenIndex = 0; tokenIndex < tokens.size(); tokenIndex++)
				{
					String token = (String)tokens.elementAt(tokenIndex);
					// Each token is cleared in tokens as soon as it is read, so one layout
					// consumes the token list.
					tokens.setElementAt(null, tokenIndex);
					token = token.trim();
					if(token.length() == 0)
						continue;
					// These structural tags are checked before the skip and capture tests further
					// down, so they still take effect while text is being skipped or captured.
					if(token.endsWith("</html>") || token.equals("</head>") || token.equals("</body>"))
					{
						skipToken = false;
						continue;
					}
					// Makes the next token that reaches the skipToken test be dropped. Tags
					// matched above that test are still processed and do not use up the skip.
					if(token.equals("<html>"))
					{
						skipToken = true;
						continue;
					}
					if(token.equals("<title>"))
					{
						captureText = true;
						continue;
					}
					if(token.equals("</title>"))
					{
						title = capturedText;
						capturedText = null;
						captureText = false;
						continue;
					}
					// The captured text becomes the area's initial value. The area is placed at
					// the left margin with height rows * rowHeight. The LinkRegion opened at
					// <textarea already points at this index, because nothing was added to items
					// while text was being captured.
					if(token.equals("</textarea>"))
					{
						textArea.value = capturedText;
						capturedText = null;
						captureText = false;
						if(textArea.title == null)
							textArea.title = textArea.name;
						items.addElement(createTextAreaItem(2, cursorY, textArea.cols, textArea.rows * rowHeight, textArea));
						cursorY += textArea.rows * rowHeight;
						documentHeight = cursorY;
						textArea = null;
						continue;
					}
					// Style 1 is bold, 4 underlined and 2 italic; size 16 is large and 8 small.
					// Only one style is set at a time, so nested tags do not combine.
					if(token.equals("<b>") || token.equals("<strong>") || token.equals("<em>"))
					{
						graphics.setFont(Font.getFont(64, 1, 8));
						continue;
					}
					if(token.equals("<big>"))
					{
						graphics.setFont(Font.getFont(64, 1, 16));
						continue;
					}
					if(token.equals("<u>"))
					{
						graphics.setFont(Font.getFont(64, 4, 8));
						continue;
					}
					// Every listed closing tag, and <small> as well, returns to plain, small,
					// black text, so closing an inner tag also ends an outer one.
					if(token.equals("</u>") || token.equals("</i>") || token.equals("</b>") || token.equals("</big>") || token.equals("</small>") || token.equals("<small>") || token.equals("</strong>") || token.equals("</em>"))
					{
						graphics.setColor(0, 0, 0);
						graphics.setFont(Font.getFont(64, 0, 8));
						continue;
					}
					if(token.equals("<i>"))
					{
						graphics.setFont(Font.getFont(64, 2, 8));
						continue;
					}
					if(token.equals("<center>"))
					{
						centered = true;
						continue;
					}
					if(token.equals("</center>"))
					{
						// Walks back over the text items (types 1 and 7) lying on the current row
						// and shifts each one right by half the unused width. Example: viewWidth
						// 163 and lineEnd 83 move every item on that row 40 pixels right.
						for(int index = items.size() - 1; centered && index >= 0 && (((HtmlItem)items.elementAt(index)).type == 1 || ((HtmlItem)items.elementAt(index)).type == 7) && ((HtmlItem)items.elementAt(index)).y == cursorY; index--)
						{
							((HtmlItem)items.elementAt(index)).align = 1;
							((HtmlItem)items.elementAt(index)).x += (viewWidth - lineEnd) / 2;
						}

						centered = false;
						continue;
					}
					if(token.equals("</form>"))
						continue;
					// Ends the paragraph: the cursor returns to the 2-pixel margin and drops below
					// the current row, or below a floating image if that reaches further down, and
					// the float is cleared.
					if(token.equals("</p>"))
					{
						cursorX = 2;
						lineEnd = 2;
						if(floatBottom > 0 && floatBottom > cursorY + lineHeight)
							cursorY = floatBottom;
						else
							cursorY += lineHeight;
						documentHeight = cursorY;
						lineHeight = graphics.getFont().getHeight();
						imageHeight = 0;
						floatBottom = 0;
						continue;
					}
					if(token.equals("</a>"))
					{
						// The link region covers item indexes from where <a> was seen up to the
						// last item added, and it joins links only here, after its text has been
						// laid out.
						graphics.setFont(Font.getFont(64, 0, graphics.getFont().getSize()));
						graphics.setColor(textColor);
						link.end = items.size() - 1;
						links.addElement(link);
						link = null;
						href = null;
						inLink = false;
						continue;
					}
					if(token.equals("</tag>"))
					{
						// Closes a <tag> region the same way as </a>; these regions carry an id
						// and a type instead of an address.
						graphics.setFont(Font.getFont(64, 0, graphics.getFont().getSize()));
						graphics.setColor(textColor);
						link.end = items.size() - 1;
						links.addElement(link);
						link = null;
						tagId = null;
						tagType = 0;
						inLink = false;
						continue;
					}
					if(skipToken)
					{
						skipToken = false;
						continue;
					}
					// Text inside <title> or <textarea> is stored instead of laid out; if several
					// text tokens arrive, only the last one is kept.
					if(captureText)
					{
						capturedText = token;
						continue;
					}
					if(token.equals("<br>"))
					{
						// While the next row is still beside a floating image, it starts at
						// floatIndent instead of the 2-pixel margin.
						if(cursorY + lineHeight < floatBottom)
						{
							cursorX = floatIndent;
							lineEnd = floatIndent;
						} else
						{
							cursorX = 2;
							lineEnd = 2;
						}
						cursorY += lineHeight;
						lineHeight = graphics.getFont().getHeight();
						documentHeight = cursorY;
						continue;
					}
					if(token.startsWith("</"))
					{
						if(token.equals("</option>"))
						{
							// An option joins the list only at its closing tag. Its text was set
							// from the text token in between.
							select.items.addElement(option);
							option = null;
						} else
						if(token.equals("</select>"))
						{
							// The finished list becomes one focusable item at the current cursor
							// and takes a full row, after which the cursor returns to the margin.
							inSelect = false;
							select.revertSelection();
							link = new LinkRegion(items.size(), items.size());
							links.addElement(link);
							if(currentForm != null)
								currentForm.addField(items.size());
							items.addElement(createSelectItem(select, cursorX, cursorY, select.width, rowHeight));
							select = null;
							lineEnd = 2;
							cursorX = 2;
							cursorY += rowHeight;
							documentHeight = cursorY;
							lineHeight = graphics.getFont().getHeight();
							imageHeight = 0;
							floatBottom = 0;
						}
						continue;
					}
					if(token.startsWith("<"))
					{
						// Attribute values are cut out by fixed prefix lengths. For name="q",
						// substring(6, length - 1) skips name=" and drops the closing quote,
						// leaving q.
						Vector attributes = parseTagAttributes(token);
						if(token.startsWith("<textarea"))
						{
							// The text area's region is registered now, with start and end both
							// equal to the index the area will take. captureText makes the
							// following text token its value.
							textArea = new TextAreaField();
							captureText = true;
							for(int index = 0; index < attributes.size(); index++)
							{
								String attribute = (String)attributes.elementAt(index);
								if(attribute.toLowerCase().startsWith("name="))
								{
									textArea.name = attribute.substring(6, attribute.length() - 1);
									continue;
								}
								if(attribute.toLowerCase().startsWith("rows="))
								{
									textArea.rows = Integer.parseInt(attribute.substring(6, attribute.length() - 1));
									continue;
								}
								if(attribute.toLowerCase().startsWith("cols="))
								{
									int cols;
									cols = Integer.parseInt(attribute.substring(6, attribute.length() - 1));
									// Only 5, 7 and 10 columns are mapped, to half, three
									// quarters, or the full width less 4 pixels; any other value
									// leaves cols unchanged. With viewWidth 163 these give 81, 120
									// and 159.
									if(cols == 5)
										textArea.cols = viewWidth / 2;
									else
									if(cols == 7)
										textArea.cols = (viewWidth / 4) * 3;
									else
									if(cols == 10)
										textArea.cols = viewWidth - 4;
									continue;
								}
								if(attribute.toLowerCase().startsWith("alt="))
									textArea.title = attribute.substring(5, attribute.length() - 1);
							}

							if(currentForm != null)
								currentForm.addField(items.size());
							link = new LinkRegion(items.size(), items.size());
							links.addElement(link);
							continue;
						}
						if(token.startsWith("<body"))
						{
							skipToken = false;
							textColor = 0;
							for(int index = 0; index < attributes.size(); index++)
							{
								String attribute = (String)attributes.elementAt(index);
								if(attribute.toLowerCase().startsWith("bgcolor="))
								{
									backgroundColor = CameraSupport.parseColor(attribute.substring(9, attribute.length() - 1));
									continue;
								}
								if(attribute.toLowerCase().startsWith("background="))
								{
									// Background images are queued with item index -1, which
									// loadImage and its reuse search read as the page background
									// rather than an item.
									ProfileData request = new ProfileData((short)999);
									request.addField(new ProfileField((short)1, attribute.substring(12, attribute.length() - 1)));
									request.addField(new ProfileField((short)2, -1));
									imageRequests.addElement(request);
									MessengerCanvas2.imageTotal++;
									continue;
								}
								if(attribute.toLowerCase().equals("stretched"))
									stretchBackground = true;
							}

							continue;
						}
						if(token.startsWith("<p"))
						{
							textColor = 0;
							for(int index = 0; index < attributes.size(); index++)
							{
								String attribute = (String)attributes.elementAt(index);
								// The prefix style="color: is 13 characters long, so
								// style="color:#ff0000" passes #ff0000 to
								// CameraSupport.parseColor.
								if(attribute.toLowerCase().startsWith("style=\"color:"))
									textColor = CameraSupport.parseColor(attribute.substring(13, attribute.length() - 1));
							}

							graphics.setColor(textColor);
							continue;
						}
						if(token.startsWith("<a"))
						{
							// Link text is drawn blue and underlined at the current size. The
							// region is created now but joins links only at </a>.
							inLink = true;
							graphics.setColor(0, 0, 255);
							graphics.setFont(Font.getFont(64, 4, graphics.getFont().getSize()));
							for(int index = 0; index < attributes.size(); index++)
							{
								String attribute = (String)attributes.elementAt(index);
								if(attribute.toLowerCase().startsWith("href="))
									href = CameraSupport.resolveUrl(attribute.substring(6, attribute.length() - 1), baseUrl);
							}

							link = new LinkRegion(items.size(), items.size());
							link.href = href;
							continue;
						}
						if(token.startsWith("<tag"))
						{
							// A custom focusable region: its id and numeric type are read here,
							// and activateFocused reports them, returning the id when the type is
							// 2.
							inLink = true;
							graphics.setColor(0, 0, 255);
							graphics.setFont(Font.getFont(64, 4, graphics.getFont().getSize()));
							for(int index = 0; index < attributes.size(); index++)
							{
								String attribute = (String)attributes.elementAt(index);
								if(attribute.toLowerCase().startsWith("id="))
									tagId = attribute.substring(4, attribute.length() - 1);
								else
								if(attribute.toLowerCase().startsWith("type="))
									tagType = Integer.parseInt(attribute.substring(6, attribute.length() - 1));
							}

							link = new LinkRegion(items.size(), items.size());
							link.type = tagType;
							link.name = tagId;
							continue;
						}
						if(token.startsWith("<img"))
						{
							// Images get one of three placements. An image wider than viewWidth
							// becomes a block at hspace. An image at most half the width and not
							// inside <center> floats when style float was set, so text runs beside
							// it, and is otherwise a block. Anything else is a block, centred when
							// inside <center>.
							String src = "";
							int align = 0;
							boolean floating = false;
							int vspace = 0;
							int hspace = 0;
							lineHeight = 0;
							imageWidth = 0;
							imageHeight = 0;
							for(int index = 0; index < attributes.size(); index++)
							{
								String attribute = (String)attributes.elementAt(index);
								if(attribute.toLowerCase().startsWith("src="))
									src = attribute.substring(5, attribute.length() - 1);
								else
								if(!centered && attribute.toLowerCase().startsWith("style=\"float:"))
								{
									floating = true;
									if(attribute.toLowerCase().indexOf("right") != -1)
										align = 2;
								} else
								if(attribute.toLowerCase().startsWith("hspace="))
									hspace = Integer.parseInt(attribute.substring(8, attribute.length() - 1));
								else
								if(attribute.toLowerCase().startsWith("vspace="))
									vspace = Integer.parseInt(attribute.substring(8, attribute.length() - 1));
								else
								if(attribute.toLowerCase().startsWith("width="))
									imageWidth = parseSize(attribute.substring(7, attribute.length() - 1));
								else
								if(attribute.toLowerCase().startsWith("height="))
									imageHeight = parseSize(attribute.substring(8, attribute.length() - 1));
							}

							// contentWidth tracks the widest image plus its side margins. Once it
							// exceeds viewWidth, horizontal scrolling and the right arrow are
							// enabled.
							if(imageWidth + hspace * 2 > contentWidth)
								contentWidth = imageWidth + hspace * 2;
							ProfileData request = new ProfileData((short)999);
							request.addField(new ProfileField((short)1, src));
							// Records the index this image's item will take (items.size() before
							// the add below), so loadImage knows which item receives the decoded
							// image.
							request.addField(new ProfileField((short)2, items.size()));
							imageRequests.addElement(request);
							if(imageWidth > viewWidth)
							{
								items.addElement(createImageItem(null, hspace, cursorY + vspace, 0, imageWidth, imageHeight));
								cursorY += imageHeight + vspace * 2;
							} else
							if(imageWidth <= viewWidth / 2 && !centered)
							{
								items.addElement(createImageItem(null, hspace, cursorY + vspace, centered ? 1 : align, imageWidth, imageHeight));
								if(floating)
								{
									// Example: a 40x30 image with hspace 2 and vspace 3 at cursorY
									// 50 gives floatBottom 86 and floatIndent 44. Text rows that
									// start above y 86 begin at x 44.
									floatBottom = cursorY + imageHeight + 2 * vspace;
									floatIndent = imageWidth + 2 * hspace;
									cursorX = floatIndent;
									lineEnd = floatIndent;
								} else
								{
									cursorY += imageHeight + vspace * 2;
								}
							} else
							{
								items.addElement(createImageItem(null, hspace, cursorY + vspace, centered ? 1 : align, imageWidth, imageHeight));
								cursorY += imageHeight + vspace * 2;
							}
							documentHeight = cursorY;
							MessengerCanvas2.imageTotal++;
							continue;
						}
						if(token.startsWith("<form"))
						{
							// The method defaults to get and is lowercased; the action is resolved
							// against baseUrl. Fields that follow are attached to this form until
							// another <form> replaces it, because </form> leaves currentForm set.
							String method = "get";
							String action = "";
							for(int index = 0; index < attributes.size(); index++)
							{
								String attribute = (String)attributes.elementAt(index);
								if(attribute.toLowerCase().startsWith("method="))
									method = attribute.substring(8, attribute.length() - 1).toLowerCase();
								else
								if(attribute.toLowerCase().startsWith("action="))
									action = CameraSupport.resolveUrl(attribute.substring(8, attribute.length() - 1), baseUrl);
							}

							currentForm = new HtmlForm(method, action);
							continue;
						}
						if(token.startsWith("<input"))
						{
							String type = "";
							String name = "";
							String value = "";
							String alt = "";
							// size defaults to 5, so an input without a size attribute gets half
							// the view width.
							int size = 5;
							boolean checked = false;
							for(int index = 0; index < attributes.size(); index++)
							{
								String attribute = (String)attributes.elementAt(index);
								if(attribute.toLowerCase().startsWith("type="))
									type = attribute.substring(6, attribute.length() - 1);
								else
								if(attribute.toLowerCase().startsWith("name="))
									name = attribute.substring(6, attribute.length() - 1);
								else
								if(attribute.toLowerCase().startsWith("value="))
									value = attribute.substring(7, attribute.length() - 1);
								else
								if(attribute.toLowerCase().equals("checked"))
									checked = true;
								else
								if(attribute.toLowerCase().startsWith("alt="))
									alt = attribute.substring(5, attribute.length() - 1);
								else
								if(attribute.toLowerCase().startsWith("size="))
									size = Integer.parseInt(attribute.substring(6, attribute.length() - 1));
							}

							if(type.length() == 0)
								type = "text";
							// Hidden inputs count only inside a form. Outside one they reach the
							// final branch below and are dropped.
							if(type.equals("hidden") && currentForm != null)
							{
								currentForm.addHiddenField(new HiddenField(name, value));
								continue;
							}
							if(type.equals("text") || type.equals("password"))
							{
								boolean password = false;
								if(type.equals("password"))
									password = true;
								int width;
								// Uses the same mapping as text-area columns, except that any size
								// other than 5 or 7 gives the full width less 4 pixels.
								if(size == 5)
									width = viewWidth / 2;
								else
								if(size == 7)
									width = (viewWidth / 4) * 3;
								else
									width = viewWidth - 4;
								link = new LinkRegion(items.size(), items.size());
								links.addElement(link);
								if(currentForm != null)
									currentForm.addField(items.size());
								items.addElement(createInputItem(name, value, alt, password, cursorX, cursorY, width, rowHeight));
							} else
							if(type.equals("submit") || type.equals("reset"))
							{
								link = new LinkRegion(items.size(), items.size());
								links.addElement(link);
								if(currentForm != null)
								{
									currentForm.addField(items.size());
									// Only submit buttons are mapped. The key is the button's item
									// index, which equals its LinkRegion start, so activateFocused
									// can find the form; activating a reset button returns null. A
									// button's width is the width of its label text.
									if(type.equals("submit"))
										buttonForms.put(new Integer(items.size()), currentForm);
								}
								items.addElement(createButtonItem(value, cursorX, cursorY, graphics.getFont().stringWidth(value), rowHeight));
							} else
							{
								if(type.equals("checkbox"))
								{
									// A checkbox stays on the current row: a 12-pixel box placed 2
									// pixels in, with the following text indented to 18 and the
									// row at least 12 pixels tall. Any other input type is
									// ignored.
									link = new LinkRegion(items.size(), items.size());
									links.addElement(link);
									if(currentForm != null)
										currentForm.addField(items.size());
									items.addElement(createCheckboxItem(name, checked, cursorX + 2, cursorY, 12, rowHeight));
									floatIndent = 18;
									cursorX = floatIndent;
									lineEnd = floatIndent;
									lineHeight = graphics.getFont().getHeight() <= 12 ? 12 : graphics.getFont().getHeight();
								}
								continue;
							}
							// Text fields, password fields and buttons each take a full row, after
							// which the cursor returns to the margin.
							cursorX = 2;
							lineEnd = 2;
							cursorY += rowHeight;
							documentHeight = cursorY;
							lineHeight = graphics.getFont().getHeight();
							continue;
						}
						if(token.startsWith("<select"))
						{
							// While inSelect is set, text tokens are not laid out; they become
							// option labels instead.
							inSelect = true;
							int size = 5;
							String name = "";
							for(int index = 0; index < attributes.size(); index++)
							{
								String attribute = (String)attributes.elementAt(index);
								if(attribute.toLowerCase().startsWith("name="))
									name = attribute.substring(6, attribute.length() - 1);
								else
								if(attribute.toLowerCase().startsWith("size="))
									size = Integer.parseInt(attribute.substring(6, attribute.length() - 1));
							}

							int width;
							if(size == 5)
								width = viewWidth / 2;
							else
							if(size == 7)
								width = (viewWidth / 4) * 3;
							else
								width = viewWidth - 4;
							select = new ScrollList(name, cursorX, cursorY, 0, width, null);
							select.items = new Vector();
							continue;
						}
						if(token.startsWith("<option"))
						{
							String value = "";
							// The selected attribute records the index the option will take, which
							// is items.size() before </option> adds it.
							for(int index = 0; index < attributes.size(); index++)
							{
								String attribute = (String)attributes.elementAt(index);
								if(attribute.toLowerCase().startsWith("value="))
									value = attribute.substring(7, attribute.length() - 1);
								else
								if(attribute.toLowerCase().equals("selected"))
									select.selected = select.items.size();
							}

							option = new ListEntry(null, value);
						}
						continue;
					}
					if(!inSelect)
					{
						if(token.indexOf('&') >= 0)
						{
							// Numeric character references are shown as '*'
							do
							{
								// Example: "A&#233;B" becomes "A*B". An &# with no later ';' ends
								// the loop and is left unchanged.
								int entityStart = token.indexOf("&#");
								if(entityStart == -1)
									break;
								int entityEnd = entityStart;
								int length = token.length();
								for(int index = entityStart; index < length; index++)
								{
									if(token.charAt(index) != ';')
										continue;
									entityEnd = index;
									break;
								}

								if(entityEnd == entityStart)
									break;
								token = (new StringBuffer(String.valueOf(token.substring(0, entityStart)))).append("*").append(token.substring(entityEnd + 1)).toString();
							} while(true);
							// Named entities are replaced after the numeric ones, and only these
							// five names are recognised.
							token = CameraSupport.replaceAll(token, "&copy;", "(c)");
							token = CameraSupport.replaceAll(token, "&amp;", "&");
							token = CameraSupport.replaceAll(token, "&lt;", "<");
							token = CameraSupport.replaceAll(token, "&gt;", ">");
							token = CameraSupport.replaceAll(token, "&nbsp;", " ");
						}
						// Splits the token at spaces. A space at the start of the remaining text
						// adds a " " word. When no space is left, the last word is added, all the
						// words are placed, and control jumps to the next token.
						Vector words = new Vector();
						int start = 0;
						do
						{
							int space = token.indexOf(" ", start);
							if(space > 0)
							{
								words.addElement(token.substring(start, space));
							} else
							{
								if(space != 0)
								{
									if(space == -1 && start >= 0)
										words.addElement(token.substring(start, token.length()));
									// The row grows to at least the height of the current font.
									lineHeight = lineHeight <= graphics.getFont().getHeight() ? graphics.getFont().getHeight() : lineHeight;
									for(int wordIndex = 0; wordIndex < words.size(); wordIndex++)
									{
										int wordWidth = graphics.getFont().stringWidth(words.elementAt(wordIndex).toString());
										// First case: a pending line exists and the word, plus a
										// space, fits in the width left after lineEnd, so the word
										// joins the line.
										if(line.length() > 0 && graphics.getFont().stringWidth(" ") + wordWidth <= viewWidth - lineEnd)
										{
											line = line.concat((new StringBuffer(" ")).append(words.elementAt(wordIndex)).toString());
											lineEnd += graphics.getFont().stringWidth(" ") + wordWidth;
										} else
										if(line.length() == 0 && graphics.getFont().stringWidth(words.elementAt(wordIndex).toString()) <= viewWidth - lineEnd)
										{
											// Second case: there is no pending line and the word
											// alone fits in the remaining width.
											line = words.elementAt(wordIndex).toString();
											lineEnd += wordWidth;
										} else
										if(graphics.getFont().stringWidth(words.elementAt(wordIndex).toString()) > viewWidth - floatIndent)
										{
											// A word wider than the line is split over several lines
											String rest = words.elementAt(wordIndex).toString();
											do
											{
												// fit counts the leading characters of rest that fit
												// in the row width less floatIndent. They are
												// measured after the pending line and a space if
												// there is one, or on their own otherwise.
												int fit = 0;
												while(rest.length() >= fit + 1)
												{
													if(line.length() > 0 && graphics.getFont().stringWidth((new StringBuffer(String.valueOf(line))).append(" ").append(rest.substring(0, fit + 1)).toString()) <= viewWidth - floatIndent)
													{
														fit++;
														continue;
													}
													if(line.length() != 0 || graphics.getFont().stringWidth(rest.substring(0, fit + 1)) > viewWidth - floatIndent)
														break;
													fit++;
												}
												// Each piece becomes its own item. The row then
												// advances, and lineEnd starts at the width of what
												// is left, indented while the row is still beside a
												// float.
												if(line.length() > 0)
													items.addElement(createTextItem((new StringBuffer(String.valueOf(line))).append(" ").append(rest.substring(0, fit)).toString(), graphics, cursorX, cursorY, 0, graphics.getFont().getSize(), inLink ? 7 : 1));
												else
													items.addElement(createTextItem(rest.substring(0, fit), graphics, cursorX, cursorY, 0, graphics.getFont().getSize(), inLink ? 7 : 1));
												line = "";
												rest = rest.substring(fit, rest.length());
												cursorY += lineHeight;
												lineHeight = graphics.getFont().getHeight();
												if(cursorY < floatBottom)
												{
													cursorX = floatIndent;
													lineEnd = graphics.getFont().stringWidth(rest) + floatIndent;
												} else
												{
													cursorX = 2;
													lineEnd = graphics.getFont().stringWidth(rest) + 2;
													floatIndent = 0;
													imageHeight = 0;
												}
											} while(graphics.getFont().stringWidth(rest) > viewWidth - floatIndent);
											line = rest;
										} else
										{
											// Fourth case: the word moves to a new row. The
											// pending line is emitted first, except for the
											// token's first word, where the row's earlier text was
											// already emitted by previous tokens. Centring is then
											// applied to the finished row.
											if(wordIndex != 0)
											{
												items.addElement(createTextItem(line, graphics, cursorX, cursorY, 0, graphics.getFont().getSize(), inLink ? 7 : 1));
												if(href != null)
													link.end = items.size() - 1;
											}
											for(int index = items.size() - 1; centered && index >= 0 && (((HtmlItem)items.elementAt(index)).type == 1 || ((HtmlItem)items.elementAt(index)).type == 7) && ((HtmlItem)items.elementAt(index)).y == cursorY; index--)
											{
												((HtmlItem)items.elementAt(index)).align = 1;
												((HtmlItem)items.elementAt(index)).x += (viewWidth - lineEnd) / 2;
											}

											line = words.elementAt(wordIndex).toString();
											cursorY += lineHeight;
											lineHeight = graphics.getFont().getHeight();
											if(cursorY < floatBottom)
											{
												cursorX = floatIndent;
												lineEnd = wordWidth + floatIndent;
											} else
											{
												cursorX = 2;
												lineEnd = wordWidth + 2;
												floatIndent = 0;
												imageHeight = 0;
											}
										}
										// At the token's last word, the pending line is emitted as
										// one item and cursorX moves past it plus a space. The
										// next token, often after a font or colour change, then
										// continues on the same row as a separate item.
										if(line != null && line.length() > 0 && wordIndex == words.size() - 1)
										{
											items.addElement(createTextItem(line, graphics, cursorX, cursorY, 0, graphics.getFont().getSize(), inLink ? 7 : 1));
											lineEnd += graphics.getFont().stringWidth(" ");
											cursorX = lineEnd;
											line = "";
											// An anchor's region grows to cover every text item
											// produced inside it. <tag> regions have no href and
											// are closed only at </tag>.
											if(href != null)
												link.end = items.size() - 1;
										}
									}
									continue nextToken;
								}
								words.addElement(" ");
							}
							space++;
							start = space;
						} while(true);
					}
					// Text inside a select becomes the label of the option being built; the last
					// such token wins.
					if(option != null)
						option.text = token;
				}

				// When there is horizontal scrolling, the page area loses one more bar, leaving
				// room for the left and right arrows.
				if(contentWidth > viewWidth)
					scrollBottom = screenHeight - 3 * barHeight;
				else
					scrollBottom = screenHeight - 2 * barHeight;
				if(links.size() > 0)
					focusIndex = 0;
				// imageLoaded is the 1-based position of the request in flight. Only the first
				// request is sent here; loadImage sends the rest one at a time.
				if(imageRequests.size() > 0)
				{
					MessengerCanvas2.imageTotal = imageRequests.size();
					MessengerCanvas2.imageLoaded = 1;
				}
				if(imageRequests.size() > 0)
					connectionManager.requestImage(((ProfileData)imageRequests.elementAt(MessengerCanvas2.imageLoaded - 1)).getString((short)1), ((ProfileData)imageRequests.elementAt(MessengerCanvas2.imageLoaded - 1)).getInteger((short)2).intValue());
			}
		}
	}

	/**
	 * Bounds come from the font currently set on graphics: right is x plus the text width and
	 * bottom is y plus the font height. Type 1 is plain text and 7 is link text.
	 */
	public HtmlItem createTextItem(String text, Graphics graphics, int x, int y, int align, int size, int type)
	{
		HtmlItem htmlitem = new HtmlItem();
		htmlitem.type = type;
		htmlitem.align = align;
		htmlitem.text = new TextRun(graphics, text);
		htmlitem.x = x;
		htmlitem.y = y;
		htmlitem.right = x + graphics.getFont().stringWidth(text);
		htmlitem.bottom = y + graphics.getFont().getHeight();
		return htmlitem;
	}

	/**
	 * Type 5. Align 1 centres the image in the view: with viewWidth 163 and width 40, x = 81 - 20
	 * = 61. Other align values use x as given. The image starts null, and loadImage fills it in.
	 */
	public HtmlItem createImageItem(Image image, int x, int y, int align, int width, int height)
	{
		HtmlItem htmlitem = new HtmlItem();
		htmlitem.type = 5;
		htmlitem.align = align;
		if(align == 1)
			htmlitem.x = viewWidth / 2 - width / 2;
		else
			htmlitem.x = x;
		htmlitem.y = y;
		htmlitem.right = htmlitem.x + width;
		htmlitem.bottom = y + height;
		htmlitem.image = image;
		return htmlitem;
	}

	/**
	 * Type 4 is a single-line field. Its box runs from x to x+width and from y to y+height, in
	 * document coordinates like every item.
	 */
	public HtmlItem createInputItem(String name, String value, String alt, boolean password, int x, int y, int width, int height)
	{
		HtmlItem htmlitem = new HtmlItem();
		htmlitem.input = new TextInput2(name, value, alt, password);
		htmlitem.type = 4;
		htmlitem.x = x;
		htmlitem.y = y;
		htmlitem.right = x + width;
		htmlitem.bottom = y + height;
		return htmlitem;
	}

	/**
	 * Type 6 holds the ScrollList that collected the options; its box is one row tall.
	 */
	public HtmlItem createSelectItem(ScrollList scrolllist, int x, int y, int width, int height)
	{
		HtmlItem htmlitem = new HtmlItem();
		htmlitem.select = scrolllist;
		htmlitem.type = 6;
		htmlitem.x = x;
		htmlitem.y = y;
		htmlitem.right = x + width;
		htmlitem.bottom = y + height;
		return htmlitem;
	}

	/**
	 * Type 2 is a button; the caller passes the width of its label text.
	 */
	public HtmlItem createButtonItem(String label, int x, int y, int width, int height)
	{
		HtmlItem htmlitem = new HtmlItem();
		htmlitem.button = new ButtonItem(label);
		htmlitem.type = 2;
		htmlitem.x = x;
		htmlitem.y = y;
		htmlitem.right = x + width;
		htmlitem.bottom = y + height;
		return htmlitem;
	}

	/**
	 * Type 8. The position comes first and the text area object last in the argument list.
	 */
	public HtmlItem createTextAreaItem(int x, int y, int width, int height, TextAreaField textareafield)
	{
		HtmlItem htmlitem = new HtmlItem();
		htmlitem.textArea = textareafield;
		htmlitem.type = 8;
		htmlitem.x = x;
		htmlitem.y = y;
		htmlitem.right = x + width;
		htmlitem.bottom = y + height;
		return htmlitem;
	}

	/**
	 * Type 3; the caller gives a 12-pixel-wide box.
	 */
	public HtmlItem createCheckboxItem(String name, boolean checked, int x, int y, int width, int height)
	{
		HtmlItem htmlitem = new HtmlItem();
		htmlitem.checkbox = new CheckboxItem(name, checked);
		htmlitem.type = 3;
		htmlitem.x = x;
		htmlitem.y = y;
		htmlitem.right = x + width;
		htmlitem.bottom = y + height;
		return htmlitem;
	}

	/**
	 * Callback for the request in flight. itemIndex -1 stores the image as the page background.
	 * Null data stores nothing, but loading still moves on to the next request. requests.size() >
	 * 0 guards against calls when no page has queued images.
	 */
	public void loadImage(byte data[], int itemIndex, int requestCode)
	{
		if(imageRequests.size() > 0)
		{
			synchronized(items)
			{
				Image image = null;
				if(data != null)
				{
					try
					{
						image = Image.createImage(data, 0, data.length);
					}
					catch(IllegalArgumentException exception) { }
					if(itemIndex != -1)
						((HtmlItem)items.elementAt(itemIndex)).image = image;
					else
						backgroundImage = image;
				}
				// Moves past the request just answered, then walks the remaining requests.
				MessengerCanvas2.imageLoaded++;
				image = null;
				String url;
				int targetIndex;
				// Images already requested under the same address are reused
				for(; MessengerCanvas2.imageLoaded <= MessengerCanvas2.imageTotal; MessengerCanvas2.imageLoaded++)
				{
					url = ((ProfileData)imageRequests.elementAt(MessengerCanvas2.imageLoaded - 1)).getString((short)1);
					targetIndex = ((ProfileData)imageRequests.elementAt(MessengerCanvas2.imageLoaded - 1)).getInteger((short)2).intValue();
					// The search always ends on a match, at worst the request itself, which
					// normally has no image yet. A new address therefore yields null and is
					// fetched. A repeated address copies the image loaded for its earliest
					// request, or is fetched again if that load failed.
					int earlier = 0;
					do
					{
						if(earlier > MessengerCanvas2.imageLoaded - 1)
							break;
						if(!((ProfileData)imageRequests.elementAt(earlier)).getString((short)1).equals(url))
						{
							earlier++;
							continue;
						}
						int sourceIndex = ((ProfileData)imageRequests.elementAt(earlier)).getInteger((short)2).intValue();
						if(sourceIndex != -1)
							image = ((HtmlItem)items.elementAt(sourceIndex)).image;
						else
							image = backgroundImage;
						break;
					} while(true);
					if(image == null)
					{
						connectionManager.requestImage(((ProfileData)imageRequests.elementAt(MessengerCanvas2.imageLoaded - 1)).getString((short)1), ((ProfileData)imageRequests.elementAt(MessengerCanvas2.imageLoaded - 1)).getInteger((short)2).intValue());
						// Only one fetch is outstanding at a time: the method returns here, and
						// the next callback continues the walk. When the loop finishes,
						// imageLoaded is imageTotal + 1, which paintPage uses to switch
						// placeholder tiles.
						return;
					}
					if(targetIndex != -1)
						((HtmlItem)items.elementAt(targetIndex)).image = image;
					else
						backgroundImage = image;
				}

			}
		}
	}

	/**
	 * Returns true when an item of the focused region is reached before drawing stops, including
	 * one scrolled above the top of the page area.
	 */
	public boolean paintPage(Graphics graphics)
	{
		int focusStart = -1;
		int focusEnd = -1;
		boolean focusVisible = false;
		graphics.setColor(backgroundColor);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		if(backgroundImage != null)
			if(stretchBackground)
			{
				// Anchor 20 is TOP|LEFT. The stretched copy is produced again on every paint.
				graphics.drawImage(CameraSupport.scaleImage(backgroundImage, screenWidth, screenHeight), 0, 0, 20);
			} else
			{
				// Anchor 3 is HCENTER|VCENTER, centring the image on the page width and the screen
				// height.
				graphics.drawImage(backgroundImage, viewWidth / 2, screenHeight / 2, 3);
			}
		if(focusIndex != -1)
		{
			focusStart = ((LinkRegion)links.elementAt(focusIndex)).start;
			focusEnd = ((LinkRegion)links.elementAt(focusIndex)).end;
		}
		for(int index = 0; index <= items.size() - 1;)
		{
			HtmlItem htmlitem = (HtmlItem)items.elementAt(index);
			// Drawing stops at the first item whose top is below scrollBottom. Items ending above
			// scrollTop are skipped but still count for focus.
			if(htmlitem.y > scrollBottom)
				break;
			boolean focused = false;
			if(focusIndex != -1 && index >= focusStart && index <= focusEnd)
			{
				focused = true;
				focusVisible = true;
			}
			// Document coordinates are mapped to the screen by subtracting the scroll offsets and
			// adding barHeight for the title bar.
			if(htmlitem.bottom >= scrollTop)
				if(htmlitem.type == 1 || htmlitem.type == 7)
					htmlitem.text.paint(graphics, htmlitem.x - scrollX, (htmlitem.y - scrollTop) + barHeight, focused);
				else
				if(htmlitem.type == 5)
				{
					if(htmlitem.image != null)
					{
						graphics.drawImage(htmlitem.image, htmlitem.x - scrollX, (htmlitem.y - scrollTop) + barHeight, 20);
						if(focused)
						{
							graphics.setColor(251, 202, 106);
							graphics.drawRect(htmlitem.x - scrollX, (htmlitem.y - scrollTop) + barHeight + 1, htmlitem.right - htmlitem.x, (htmlitem.bottom - htmlitem.y) - 2);
							// Set when a focused image is drawn; scrollDown and scrollUp clear it
							// again.
							statusText = "Go!";
						}
					} else
					{
						// Until its image arrives, a 12x12 tile is drawn at the centre of the box:
						// tile 41 while requests are pending and tile 45 once all of them have
						// been handled.
						graphics.drawRGB(MessengerCanvas2.imageLoaded > MessengerCanvas2.imageTotal ? MessengerCanvas2.getTile(45) : MessengerCanvas2.getTile(41), 0, 12, (htmlitem.x + (htmlitem.right - htmlitem.x) / 2) - scrollX, (htmlitem.y + (htmlitem.bottom - htmlitem.y) / 2 - scrollTop) + barHeight, 12, 12, true);
					}
				} else
				if(htmlitem.type == 4)
					htmlitem.input.paint(graphics, htmlitem.x - scrollX, (htmlitem.y - scrollTop) + barHeight, htmlitem.right - scrollX, (htmlitem.bottom - scrollTop) + barHeight, focused);
				else
				if(htmlitem.type == 2)
					htmlitem.button.paint(graphics, htmlitem.x - scrollX, (htmlitem.y - scrollTop) + barHeight, htmlitem.right - scrollX, (htmlitem.bottom - scrollTop) + barHeight, focused);
				else
				if(htmlitem.type == 6)
					htmlitem.select.drawItem(graphics, htmlitem.x - scrollX, (htmlitem.y - scrollTop) + barHeight, htmlitem.right - scrollX, (htmlitem.bottom - scrollTop) + barHeight, focused);
				else
				if(htmlitem.type == 8)
					htmlitem.textArea.paint(graphics, htmlitem.x - scrollX, (htmlitem.y - scrollTop) + barHeight, htmlitem.right - scrollX, (htmlitem.bottom - scrollTop) + barHeight, focused);
				else
				if(htmlitem.type == 3)
					htmlitem.checkbox.paint(graphics, htmlitem.x - scrollX, (htmlitem.y - scrollTop) + barHeight, focused);
			index++;
		}

		// The indicator tile chosen by run is drawn at the right of the page area, just above the
		// bottom bars.
		if(blinking)
			graphics.drawRGB(MessengerCanvas2.getTile(indicatorTile), 0, 12, viewWidth, MessengerCanvas2.screenHeight - 2 * barHeight, 12, 12, true);
		CameraSupport.drawTitle(graphics, title, barHeight, true);
		if(statusText != null)
			graphics.drawString(MessengerCanvas2.truncateText(statusText, screenWidth - barHeight, graphics), 2, screenHeight - barHeight, 20);
		// While a list is open, its own paint draws over the page. This relies on the focused
		// region's start item being that list.
		if(MessengerCanvas2.actionLocked)
			((HtmlItem)items.elementAt(((LinkRegion)links.elementAt(focusIndex)).start)).select.paint(graphics);
		if(scrollTop > 0)
			MessengerCanvas2.drawUpArrow(graphics, screenWidth - barHeight / 2, barHeight + 4);
		if(scrollBottom < documentHeight)
			MessengerCanvas2.drawDownArrow(graphics, screenWidth - barHeight / 2, screenHeight - 2 * barHeight);
		if(scrollX > 0)
			MessengerCanvas2.drawLeftArrow(graphics, 2, screenHeight - 2 * barHeight + 6);
		if(contentWidth > viewWidth && contentWidth - scrollX - viewWidth > 0)
			MessengerCanvas2.drawRightArrow(graphics, screenWidth - barHeight, screenHeight - 2 * barHeight + 6);
		return focusVisible;
	}

	/**
	 * For a link or image region, returns {type, address or id, null}: type 0 gives the href, type
	 * 2 the tag id, and other types only the number. A submit button returns its form's data.
	 * Other items are acted on in place and null is returned. focusIndex must be a valid index
	 * into links.
	 */
	public String[] activateFocused()
	{
		synchronized(this)
		{
			HtmlItem htmlitem = (HtmlItem)items.elementAt(((LinkRegion)links.elementAt(focusIndex)).start);
			if(htmlitem.type == 7 || htmlitem.type == 5)
			{
				String[] result = new String[3];
				if(((LinkRegion)links.elementAt(focusIndex)).type == 0)
				{
					result[0] = "0";
					result[1] = ((LinkRegion)links.elementAt(focusIndex)).href;
				} else
				if(((LinkRegion)links.elementAt(focusIndex)).type == 2)
				{
					result[0] = "2";
					result[1] = ((LinkRegion)links.elementAt(focusIndex)).name;
				} else
				{
					result[0] = (new StringBuffer()).append(((LinkRegion)links.elementAt(focusIndex)).type).toString();
				}
				return result;
			}
			if(htmlitem.type == 2)
			{
				HtmlForm form = (HtmlForm)buttonForms.get(new Integer(((LinkRegion)links.elementAt(focusIndex)).start));
				return form != null ? form.getSubmitData() : null;
			}
			// Opening a list sets the shared lock. Until it is cleared, scrollUp and scrollDown
			// move inside the list, paging and sideways moves are ignored, and paintPage draws the
			// list on top.
			if(htmlitem.type == 6)
				MessengerCanvas2.actionLocked = true;
			else
			if(htmlitem.type == 3)
				htmlitem.checkbox.checked = !htmlitem.checkbox.checked;
			else
			if(htmlitem.type == 4)
			{
				// pendingAction 47 and showTextInput hand editing to the canvas, with the field's
				// current title and text. setFocusedValue writes text back into whichever item is
				// focused at that moment.
				MessengerCanvas2.pendingAction = 47;
				canvas.showTextInput(htmlitem.input.title, htmlitem.input.text, 320, 0);
			} else
			if(htmlitem.type == 8)
			{
				MessengerCanvas2.pendingAction = 47;
				canvas.showTextInput(htmlitem.textArea.title, htmlitem.textArea.value, 320, 0);
			}
			return null;
		}
	}

	public void deactivateFocused()
	{
		synchronized(this)
		{
			// For a focused list, calls commitSelection on it; items of other types are left
			// alone.
			HtmlItem htmlitem = (HtmlItem)items.elementAt(((LinkRegion)links.elementAt(focusIndex)).start);
			if(htmlitem.type == 6)
				htmlitem.select.commitSelection();
		}
	}

	public void setFocusedValue(String value)
	{
		synchronized(this)
		{
			// Writes into the focused field or text area. Focus must not move between opening the
			// editor and this call, or the text goes to another item.
			HtmlItem htmlitem = (HtmlItem)items.elementAt(((LinkRegion)links.elementAt(focusIndex)).start);
			if(htmlitem.type == 4)
				htmlitem.input.text = value;
			else
			if(htmlitem.type == 8)
				htmlitem.textArea.value = value;
		}
	}

	public void pageUp()
	{
		synchronized(this)
		{
			if(MessengerCanvas2.actionLocked)
				return;
			if(scrollTop == 0)
				return;
			// Moves the window up one page, or to the top when less than a page remains. Example:
			// scrollTop 100 with pageHeight 176 gives the window 0 to min(documentHeight, 176).
			if(scrollTop - pageHeight > 0)
			{
				scrollBottom = scrollTop;
				scrollTop -= pageHeight;
			} else
			{
				scrollTop = 0;
				scrollBottom = documentHeight <= pageHeight ? documentHeight : pageHeight;
			}
			// Refocusing skips links whose start item lies at or above scrollTop, then takes the
			// next link if it begins before scrollBottom. Otherwise focus stays on the last link
			// skipped, or on link 0. Example: links at y 10, 200 and 400 with the window 176..352
			// give focus to the link at 200.
			int index = 0;
			while(index + 1 <= links.size() - 1)
			{
				int linkY = ((HtmlItem)items.elementAt(((LinkRegion)links.elementAt(index + 1)).start)).y;
				if(linkY <= scrollTop)
				{
					index++;
					continue;
				}
				if(linkY < scrollBottom)
					index++;
				break;
			}

			focusIndex = index;
		}
	}

	public void pageDown()
	{
		synchronized(this)
		{
			if(MessengerCanvas2.actionLocked)
				return;
			if(scrollBottom == documentHeight)
				return;
			// Example: documentHeight 500, pageHeight 176 and the window 176..352. Since 352 + 176
			// = 528 exceeds 500, the window becomes 324..500.
			if(scrollBottom + pageHeight <= documentHeight)
			{
				scrollTop = scrollBottom;
				scrollBottom += pageHeight;
			} else
			{
				scrollBottom = documentHeight;
				scrollTop = documentHeight <= pageHeight ? 0 : documentHeight - pageHeight;
			}
			int index = 0;
			while(index + 1 <= links.size() - 1)
			{
				int linkY = ((HtmlItem)items.elementAt(((LinkRegion)links.elementAt(index + 1)).start)).y;
				if(linkY <= scrollTop)
				{
					index++;
					continue;
				}
				if(linkY < scrollBottom)
					index++;
				break;
			}

			focusIndex = index;
		}
	}

	public void scrollDown()
	{
		synchronized(this)
		{
			if(MessengerCanvas2.actionLocked)
				((HtmlItem)items.elementAt(((LinkRegion)links.elementAt(focusIndex)).start)).select.scrollDown();
			else
			{
				if(focusIndex != -1 && focusIndex < links.size() - 1)
				{
					// Finds the first later link on a different row, passing over links that share
					// the focused row.
					int index = focusIndex;
					int currentY = ((HtmlItem)items.elementAt(((LinkRegion)links.elementAt(index)).start)).y;
					int nextY = 0;
					boolean found = false;
					do
					{
						if(index + 1 > links.size() - 1)
							break;
						nextY = ((HtmlItem)items.elementAt(((LinkRegion)links.elementAt(index + 1)).start)).y;
						if(nextY == currentY)
						{
							index++;
						} else
						{
							index++;
							found = true;
							break;
						}
					} while(true);
					if(found)
					{
						// Focus moves without scrolling while that link starts above the line
						// scrollDownThreshold below scrollTop; at the end of the document it moves
						// anyway. Example: threshold 105, scrollTop 40 and next link at y 120,
						// which is below 145, so only the focus moves.
						if(scrollBottom >= documentHeight || nextY < scrollTop + scrollDownThreshold)
							focusIndex = index;
						if(nextY < scrollTop + scrollDownThreshold)
							return;
					}
				}
				// Otherwise the window scrolls 20 pixels, or less when fewer remain before
				// documentHeight.
				if(scrollBottom < documentHeight)
					if(documentHeight - scrollBottom > 20)
					{
						scrollTop += 20;
						scrollBottom += 20;
					} else
					{
						scrollTop += documentHeight - scrollBottom;
						scrollBottom = documentHeight;
					}
				// If nothing is focused yet, the first link takes focus once it has scrolled above
				// the threshold line.
				if(focusIndex == -1 && links.size() > 0 && ((HtmlItem)items.elementAt(((LinkRegion)links.elementAt(0)).start)).y < scrollTop + scrollDownThreshold)
					focusIndex = 0;
				// Clears status text such as "Go!", set when an image is focused.
				statusText = null;
			}
		}
	}

	public void scrollUp()
	{
		synchronized(this)
		{
			if(MessengerCanvas2.actionLocked)
				((HtmlItem)items.elementAt(((LinkRegion)links.elementAt(focusIndex)).start)).select.scrollUp();
			else
			{
				if(focusIndex > 0)
				{
					// Finds the nearest earlier link on a different row, which is the last link on
					// the previous row that has one.
					int index = focusIndex;
					int currentY = ((HtmlItem)items.elementAt(((LinkRegion)links.elementAt(index)).start)).y;
					int previousY = 0;
					boolean found = false;
					do
					{
						if(index - 1 < 0)
							break;
						previousY = ((HtmlItem)items.elementAt(((LinkRegion)links.elementAt(index - 1)).start)).y;
						if(previousY == currentY)
						{
							index--;
						} else
						{
							index--;
							found = true;
							break;
						}
					} while(true);
					// Focus moves only at the top of the page, or when that link lies below the
					// scrollUpThreshold line; in the second case there is no scrolling. Example:
					// threshold 70 and scrollTop 200. A link at 300 (below 270) takes focus; a
					// link at 250 makes the window scroll up 20 instead.
					if(found && (scrollTop == 0 || previousY > scrollTop + scrollUpThreshold))
					{
						focusIndex = index;
						if(previousY > scrollTop + scrollUpThreshold)
							return;
					}
				}
				if(scrollTop == 0)
					return;
				if(scrollTop > 20)
				{
					scrollTop -= 20;
					scrollBottom -= 20;
				} else
				{
					scrollBottom -= scrollTop;
					scrollTop = 0;
				}
				statusText = null;
			}
		}
	}

	public void scrollLeft()
	{
		synchronized(this)
		{
			if(MessengerCanvas2.actionLocked)
				return;
			// The previous link takes focus only if it is on the same row and starts right of
			// scrollX, so that its left edge is in view.
			if(focusIndex > 0)
			{
				int currentY = ((HtmlItem)items.elementAt(((LinkRegion)links.elementAt(focusIndex)).start)).y;
				if(((HtmlItem)items.elementAt(((LinkRegion)links.elementAt(focusIndex - 1)).start)).y == currentY && scrollX < ((HtmlItem)items.elementAt(((LinkRegion)links.elementAt(focusIndex - 1)).start)).x)
					focusIndex--;
			}
			// Pans 20 pixels left, but never below 0.
			if(scrollX > 0)
				if(scrollX - 20 > 0)
					scrollX -= 20;
				else
					scrollX = 0;
		}
	}

	public void scrollRight()
	{
		synchronized(this)
		{
			if(MessengerCanvas2.actionLocked)
				return;
			// The next link takes focus only if it is on the same row and its last item's right
			// edge is within scrollX + viewWidth.
			if(focusIndex < links.size() - 1)
			{
				int currentY = ((HtmlItem)items.elementAt(((LinkRegion)links.elementAt(focusIndex)).start)).y;
				if(((HtmlItem)items.elementAt(((LinkRegion)links.elementAt(focusIndex + 1)).start)).y == currentY && scrollX + viewWidth > ((HtmlItem)items.elementAt(((LinkRegion)links.elementAt(focusIndex + 1)).end)).right)
					focusIndex++;
			}
			if(contentWidth > viewWidth)
			{
				// Pans right by 20, or by the remainder. Example: contentWidth 200, viewWidth 163,
				// scrollX 20 gives a remainder of 17, so scrollX becomes 37; after that the
				// remainder is 0 and only focus can move.
				int remaining = contentWidth - scrollX - viewWidth;
				if(20 < remaining)
					scrollX += 20;
				else
				if(remaining == 0)
					return;
				else
					scrollX += remaining;
			}
		}
	}

	/**
	 * Each call starts a new thread. An earlier thread stops at its next check, because
	 * blinkThread no longer refers to it.
	 */
	public synchronized void startBlinking()
	{
		blinking = true;
		blinkThread = new Thread(this);
		blinkThread.start();
	}

	/**
	 * Clearing blinkThread ends the run loop after its current sleep. Clearing blinking hides the
	 * tile at the next paint.
	 */
	public synchronized void stopBlinking()
	{
		blinking = false;
		blinkThread = null;
	}

	/**
	 * Loops while this thread is still the registered one; blinkThread is volatile, so a change
	 * made by stopBlinking is seen here. Every second, indicatorTile steps from 46 to 49 and
	 * wraps, and a repaint is requested starting at the indicator position. Any exception,
	 * including an interruption, ends the loop silently.
	 */
	public void run()
	{
		Thread thread = Thread.currentThread();
		try
		{
			for(; thread == blinkThread; Thread.sleep(1000L))
			{
				if(indicatorTile == 49)
					indicatorTile = 46;
				else
					indicatorTile++;
				((Canvas)canvas).repaint(viewWidth, MessengerCanvas2.screenHeight - 2 * barHeight, viewWidth + 12, (MessengerCanvas2.screenHeight - 2 * barHeight) + 12);
			}

		}
		catch(Exception exception) { }
	}

	/**
	 * Repeats the work of the static initializer, so the static state can be restored after
	 * staticSuperCleaningRoutine. It must run before a new instance is created, because the
	 * constructor reads font and the screen size.
	 */
	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("dn");
		screenWidth = MessengerCanvas2.screenWidth;
		screenHeight = MessengerCanvas2.screenHeight;
		title = "";
		font = MessengerCanvas2.bufferGraphics.getFont();
	}

	/**
	 * Drops the static references and zeroes the metrics; focusIndex becomes 0, not -1. items,
	 * tokens and links stay null until the constructor creates them again.
	 */
	public static void staticSuperCleaningRoutine()
	{
		items = null;
		currentForm = null;
		screenWidth = 0;
		screenHeight = 0;
		contentWidth = 0;
		viewWidth = 0;
		pageHeight = 0;
		visibleRows = 0;
		title = null;
		statusText = null;
		tokens = null;
		links = null;
		font = null;
		scrollUpThreshold = 0;
		scrollDownThreshold = 0;
		focusIndex = 0;
		rowHeight = 0;
		pageHandler = null;
		baseUrl = null;
	}

	/**
	 * Alignment codes with the values used in HtmlItem.align; the layout code itself uses the
	 * literals 1 for centre and 2 for right.
	 */
	public final int alignLeft;
	public final int alignCenter;
	public final int alignRight;
	/**
	 * Laid-out boxes in document coordinates, indexed by LinkRegion start and end, by image
	 * requests and by the buttonForms keys. Being static, the vector is shared by all instances;
	 * layoutPage and loadImage lock it.
	 */
	public static Vector items;
	public static HtmlForm currentForm;
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Width of the widest image plus its hspace margins from the last layout; used to limit
	 * horizontal scrolling.
	 */
	private static int contentWidth;
	public int barHeight;
	public static int viewWidth;
	public static int pageHeight;
	public static int visibleRows;
	public static String title;
	public static String statusText;
	/**
	 * Top and bottom of the visible document window in pixels; paintPage culls against them, and
	 * the scroll methods usually move both together.
	 */
	public int scrollTop;
	public int scrollBottom;
	public int scrollX;
	/**
	 * The input of layoutPage: strings that start with < are tags, and anything else is text.
	 * Entries are cleared as they are read.
	 */
	public static Vector tokens;
	/**
	 * Focusable regions in document order; focusIndex indexes this vector, and -1 means nothing is
	 * focused.
	 */
	public static Vector links;
	/**
	 * Bottom of the laid-out content, raised as rows complete; scrolling down stops there.
	 */
	private int documentHeight;
	private int backgroundColor;
	private Image backgroundImage;
	private boolean stretchBackground;
	/**
	 * Queued image fetches. Each entry is a ProfileData with field 1 holding the address and field
	 * 2 the target item index, or -1 for the background.
	 */
	private Vector imageRequests;
	/**
	 * Maps a submit button's item index, as an Integer, to the form it submits.
	 */
	private Hashtable buttonForms;
	public static Font font;
	private static int scrollUpThreshold;
	private static int scrollDownThreshold;
	public static int focusIndex;
	public static int rowHeight;
	public static PageHandler pageHandler;
	private MessengerCanvas2 canvas;
	private ConnectionManager connectionManager;
	private volatile Thread blinkThread;
	/**
	 * Current indicator tile, cycling from 46 to 49.
	 */
	private int indicatorTile;
	private boolean blinking;
	/**
	 * Base address against which link hrefs and form actions are resolved.
	 */
	public static String baseUrl;

	/**
	 * Reads the screen size and font from MessengerCanvas2 when the class loads, so
	 * MessengerCanvas2.bufferGraphics must be set before this class is first used.
	 */
	static 
	{
		MultiME.classLoaded("dn");
		screenWidth = MessengerCanvas2.screenWidth;
		screenHeight = MessengerCanvas2.screenHeight;
		title = "";
		font = MessengerCanvas2.bufferGraphics.getFont();
	}
}
