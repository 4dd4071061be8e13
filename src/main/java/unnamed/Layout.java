/*
 * Turns a page that arrives as a list of lines, each one tag or one run of text, into positioned
 * drawable items, then paints, scrolls and drives focus over them. The constructor derives the
 * screen metrics and creates the shared vectors; layoutPage then empties pendingLines into items
 * and focusRegions and queues image requests, whose results reach onImageLoaded one at a time.
 * paintPage draws the items between scrollY and scrollLimit below a title bar of lineHeight
 * pixels. The scroll, page and select methods move that window and the focus index, and act on the
 * first item of the focused region. Much of the state is static, so every instance shares items,
 * focusRegions and the metrics.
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
 * Runnable serves only the cursor blink: run keeps looping while animThread still refers to the
 * thread running it.
 */
public class Layout implements Runnable
{
	/**
	 * Alignment codes; layoutPage stores ALIGN_RIGHT in imageAlign, and createImageItem treats 1
	 * as centered.
	 */
	public final int ALIGN_LEFT =0;
	public final int ALIGN_CENTER =1;
	public final int ALIGN_RIGHT =2;
	
	/**
	 * Positioned items of the current page, emptied on each layout. FocusRegion
	 * start and end, Form controls and image requests all store indices into it, so its order must
	 * not change until the next layout.
	 */
	public static Vector items;
	/**
	 * Form being built while its controls are laid out; selectItem submits the form that a chosen
	 * button was laid out in.
	 */
	public static Form currentForm;
	
	public static int screenWidth;
	public static int screenHeight;
	
	/**
	 * Widest image plus twice its hspace seen during layout; a value above textWidth enables
	 * horizontal scrolling and costs one line of scrollLimit.
	 */
	private static int maxContentWidth;
	/**
	 * Font height plus 2; used both as the title bar offset added to every item's y when painting
	 * and as the row kept free at the bottom.
	 */
	public int lineHeight;
	/**
	 * Usable line width, the screen width minus 13 pixels; on a 176 pixel screen this is 163.
	 */
	public static int textWidth;
	/**
	 * Page size for pageUp and pageDown: the screen minus the title and bottom rows.
	 */
	public static int scrollStep;
	public static int visibleLineCount;
	/**
	 * Visible window in content coordinates: scrollY is its top, scrollLimit its bottom and
	 * scrollX its horizontal offset.
	 */
	public int scrollY =0;
	public int scrollLimit =0;
	public int scrollX =0;
	/**
	 * Bottom of the laid-out content, updated at each line break; the scroll methods clamp
	 * scrollLimit to it.
	 */
	private int contentHeight =0;
	private int backgroundColor =0xffffff;
	private Image backgroundImage;
	private boolean stretchBackground =false;
	/**
	 * One Packet4 per image in page order: field 1 is the source string and field 2 the item
	 * index, or -1 for the body background.
	 */
	private Vector imageRequests;
	/**
	 * Form of each button, keyed by the button's item index.
	 */
	private Hashtable buttonForms =new Hashtable();
	/**
	 * Measuring font taken from AppState.measureGraphics; it sets the constructor metrics.
	 */
	public static Font font;

	/**
	 * Focus move thresholds below scrollY: scrollDown moves focus without scrolling while the next
	 * region lies above downScrollMargin, and scrollUp does the same below upScrollMargin.
	 */
	private static int upScrollMargin;
	private static int downScrollMargin;
	/**
	 * Index into focusRegions of the focused region, or -1 when nothing is focused.
	 */
	public static int focusIndex;
	public static int lineSpacing;

	/**
	 * Static metrics are copied from AppState when the class loads; staticClinitSuperClone repeats
	 * the same steps.
	 */
	static
		{
		MultiME.classLoaded("ac");
		screenWidth =AppState.screenWidth;
		screenHeight =AppState.screenHeight;
		title ="";
		font =AppState.measureGraphics.getFont();
		}

	/**
	 * Input queue for layoutPage; each element is one tag or one text run, and it is set to null
	 * once read.
	 */
	static public Vector pendingLines;
	public static ChoiceList pageStore;
	public static String baseUrl;
	/**
	 * Ordered focus targets; each FocusRegion holds the first and last item index that it
	 * highlights.
	 */
	public static Vector focusRegions;
	public static String title;
	/**
	 * Text drawn at the bottom left; paintPage sets it when a focused image is drawn, and vertical
	 * scrolling clears it.
	 */
	public static String softKeyLabel;
	/**
	 * Also cast to Canvas in run for repaints and used by selectItem to open text input.
	 */
	private AppState navigator;
	private ServerConnection3 imageLoader;
	
	/**
	 * Derives layout metrics from the font and screen. With font height 12 on a 176x208 screen:
	 * lineHeight 14, textWidth 163, scrollStep 180, downScrollMargin 108, upScrollMargin 72 and
	 * visibleLineCount 11.
	 */
	public Layout(AppState app,ServerConnection3 imgloader)
		{
		navigator =app;
		
		imageLoader =imgloader;
		lineHeight =font.getHeight() +2;
		// The shared static vectors are recreated and focus is cleared, so building a Layout
		// discards any earlier page.
		pendingLines =new Vector();
		focusRegions =new Vector();
		imageRequests =new Vector();
		pageStore =null;
		focusIndex =-1;
		currentForm =null;
		items =new Vector();
		textWidth =screenWidth -11 -2;
		scrollStep =screenHeight -2 *lineHeight;
		lineSpacing =font.getHeight() +2;

		// Divides before multiplying: 180 / 5 = 36, then times 3 gives 108.
		downScrollMargin =(screenHeight -2 *lineHeight) / 5 *3;
		upScrollMargin=(screenHeight -2 *lineHeight) / 5 *2;
		
		visibleLineCount =(screenHeight -3 *lineHeight) / lineSpacing;
		title ="";
		}
	

	/**
	 * Splits a tag line into attribute strings and rejoins tokens that a space cut inside quotes.
	 * For <img src="a b.png" width="10"/> the brackets are stripped, and the tokens img, src="a,
	 * b.png" and width="10" give the list [img, src="a b.png", width="10"]. The tag name stays as
	 * the first entry; callers only look for attribute prefixes, so it matches none of them.
	 */
	public Vector parseAttributes(String tagData)
		{
		String rawAttributes =tagData;
		Vector attributeList=new Vector(1);
		int tokenNumber =1;
		String token =null;
		String assembledToken ="";
		int openedQuotes=0;
		// Closes the gap after '=' so that name= "x" stays one token.
		rawAttributes =Buttons.replaceAll(rawAttributes, "= ", "=");
		rawAttributes =Buttons.replaceAll(rawAttributes, "<", "");
		rawAttributes =Buttons.replaceAll(rawAttributes, "/>", ">");
		rawAttributes =Buttons.replaceAll(rawAttributes, ">", "");
		do
			{
			// Tokens are numbered from 1; the loop ends when nthToken returns null.
			token =Buttons.nthToken(rawAttributes, tokenNumber, ' ', true);
			if(token==null)
				break;
			// A running quote count across tokens; while it is odd a quoted value is still open,
			// so tokens keep being joined with single spaces.
			openedQuotes +=Buttons.countQuotes(token);
			assembledToken =assembledToken.length()>0?assembledToken+" "+token:token;
			if(openedQuotes%2==0)
				{
				// Quotes are balanced, so the attribute is complete
				attributeList.addElement(assembledToken);
				assembledToken ="";
				}
			tokenNumber++;
			}while(true);
		return attributeList;
		}

	/**
	 * Reads the leading digits of a size value, ignoring any unit that follows them.
	 */
	private int parseSize(String value)
		{
		int size =0;
		for(int i =0;i<value.length() && value.charAt(i)>='0' && value.charAt(i)<='9';i++)
			size =size*10+(value.charAt(i)-'0');
		return size;
		}

	/**
	 * Lays out pendingLines in one pass while holding the items lock and this monitor. The pen
	 * state is xPtr, the current x; lineStart, the x of the run being built; paragraphHeight, the
	 * top of the current line; h1, that line's height; and float_yPtr and float_xPtr, the bottom
	 * and right edge of a floating image. Text, images and controls become LayoutItems, and links
	 * and controls become FocusRegions. At the end it sets the first window and focus and sends
	 * the first image request.
	 */
	public void layoutPage(Graphics graphics)throws Exception
		{
		synchronized(items)
			{
			// Per-page reset; the image counters restart so paintPage shows the loading
			// placeholder for new images.
			backgroundColor =0xffffff;
			AppState.imageTotal =0;
			AppState.imagesLoaded =0;
			items.removeAllElements();
			buttonForms =new Hashtable();
			focusIndex =-1;
			int xPtr =2;
			int lineStart =2;
			int currentTextColor =0;
			int paragraphHeight =0;
			int h1 =0;
			int align =0;
			int imageHeight =0;
			int imageWidth =0;
			int float_yPtr =0;
			int float_xPtr =0;
			String href =null;
			String linkId =null;
			int linkType =0;
			boolean inSelect =false;
			boolean inLink =false;
			maxContentWidth=0;
			// Default page font; style tags switch from it and closing tags come back to it.
			graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			synchronized(this)
				{
				boolean skipLine =false;
				boolean isTitle =false;
				String readBuffer ="";
				String pageTitle =null;
				FocusRegion currentLink =null;
				currentForm =null;
				ListMenu3 select =null;
				ListEntry option =null;
				TextareaField textarea =null;
				for(int lineIndex =0;lineIndex<pendingLines.size();lineIndex++)
					{
					String currentLine =(String)pendingLines.elementAt(lineIndex);
					// Each line is read once, and clearing its slot frees the string during
					// layout.
					pendingLines.setElementAt(null, lineIndex);
					currentLine=currentLine.trim();
					if(currentLine.length()==0)
						continue;
					
					// After <html> the next line that reaches the skip branch is dropped; closing
					// structure tags cancel the skip.
					if(currentLine.endsWith("</html>") || currentLine.equals("</head>") || currentLine.equals("</body>"))
						{
						skipLine =false;
						}
					else if(currentLine.equals("<html>"))
						{
						skipLine =true;
						}
					else if(currentLine.equals("<title>"))
						{
						isTitle =true;
						}
					else if(currentLine.equals("</title>"))
						{
						// Only the last text line seen inside the title is kept, because the
						// isTitle branch overwrites pageTitle.
						title =pageTitle;
						pageTitle=null;
						isTitle =false;
						}
					else if(currentLine.equals("</textarea>"))
						{
						// A textarea borrows the title capture: the text line before </textarea>
						// becomes its value. The item is placed at x 2 on the current line, cols
						// wide and rows * lineSpacing tall, and the line then moves down by that
						// height. A <textarea> line must come first, or textarea is null here.
						textarea.value =pageTitle;
						pageTitle =null;
						isTitle =false;
						if(textarea.label==null)
							textarea.label =textarea.name;
						items.addElement(createTextareaItem(2,paragraphHeight,textarea.cols,textarea.rows*lineSpacing,textarea));
						paragraphHeight +=textarea.rows*lineSpacing;
						contentHeight =paragraphHeight;
						textarea =null;
						}
					else if(currentLine.equals("<b>") || currentLine.equals("<strong>") || currentLine.equals("<em>"))
						{
						graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_SMALL));
						}
					else if(currentLine.equals("<big>"))
						{
						graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_LARGE));
						}
					else if(currentLine.equals("<u>"))
						{
						graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL));
						}
					else if(currentLine.equals("</u>")||currentLine.equals("</i>")||currentLine.equals("</b>")||currentLine.equals("</big>")||currentLine.equals("</small>")||currentLine.equals("<small>")||currentLine.equals("</strong>")||currentLine.equals("</em>"))
						{
						// Back to the default font attributes
						graphics.setColor(0,0,0);
						graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL));
						}
					else if(currentLine.equals("<i>"))
						{
						graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_ITALIC,Font.SIZE_SMALL));
						}
					else if(currentLine.equals("<center>"))
						{
						// Centering mode: text lines are shifted at each line break and at
						// </center>, and images are centered without floating.
						align =1;
						}
					else if(currentLine.equals("</center>"))
						{
						// Center the text items of the current line
						for(int maxIt =items.size()-1;align!=0 && maxIt>=0 && (((LayoutItem)items.elementAt(maxIt)).type==1 || ((LayoutItem)items.elementAt(maxIt)).type==7) && ((LayoutItem)items.elementAt(maxIt)).top==paragraphHeight;maxIt--)
							{
							((LayoutItem)items.elementAt(maxIt)).centered =1;
							((LayoutItem)items.elementAt(maxIt)).left +=(textWidth-xPtr)/2;
							}
						align =0;
						}
					else if(currentLine.equals("</form>"))
						{
						}
					else if(currentLine.equals("</p>"))
						{
						lineStart =2;
						xPtr =2;
						// The next line starts below the taller of the text line and a floating
						// image. At top 40 with h1 14 and float_yPtr 80 it starts at 80; with no
						// float it starts at 54.
						paragraphHeight =float_yPtr>0 && float_yPtr>paragraphHeight+h1?float_yPtr:paragraphHeight + h1;
						contentHeight =paragraphHeight;
						h1 =graphics.getFont().getHeight();
						imageHeight =0;
						float_yPtr =0;
						}
					else if(currentLine.equals("</a>"))
						{
						// Closes the link: plain style at the same size, the paragraph color
						// again, and the region ends at the last item added. A link region joins
						// focusRegions only here, and a preceding <a> must have set currentLink.
						graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,graphics.getFont().getSize()));
						graphics.setColor(currentTextColor);
						currentLink.end=items.size()-1;
						focusRegions.addElement(currentLink);
						currentLink=null;
						href =null;
						inLink =false;
						}
					else if(currentLine.equals("</tag>"))
						{
						// Same as </a> for the <tag> focus region; it also clears the id and type
						// so the next <tag> starts fresh.
						graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,graphics.getFont().getSize()));
						graphics.setColor(currentTextColor);
						currentLink.end=items.size()-1;
						focusRegions.addElement(currentLink);
						currentLink=null;
						linkId =null;
						linkType =0;
						inLink =false;
						}
					else if(skipLine)
						{
						skipLine =false;
						}
					else if(isTitle)
						{
						// Captured text is used at </title> or </textarea>.
						pageTitle =currentLine;
						}
					else if(currentLine.equals("<br>"))
						{
						// If this line's bottom is still above a floating image's bottom, the next
						// line starts beside the image instead of at x 2.
						if(paragraphHeight+h1<float_yPtr)
							{
							lineStart =float_xPtr;
							xPtr =float_xPtr;
							}
						else
							{
							lineStart =2;
							xPtr =2;
							}
						paragraphHeight +=h1;
						h1 =graphics.getFont().getHeight();
						contentHeight =paragraphHeight;
						}
					else if(currentLine.startsWith("</"))
						{
						// Of the other closing tags, only </option> and </select> act; the rest
						// are ignored.
						if(currentLine.equals("</option>"))
							{
							select.items.addElement(option);
							option =null;
							}
						else if(currentLine.equals("</select>"))
							{
							// Closing the select creates its focus region, form control and item
							// at the same index, and gives the select a full line of height
							// lineSpacing.
							inSelect =false;
							select.syncToSelected();
							currentLink =new FocusRegion(items.size(),items.size());
							focusRegions.addElement(currentLink);
							if(currentForm!=null)
								currentForm.addControl(items.size());
							items.addElement(createSelectItem(select,lineStart,paragraphHeight,select.width,lineSpacing));
							select =null;
							xPtr =2;
							lineStart =2;
							paragraphHeight +=lineSpacing;
							contentHeight =paragraphHeight;
							h1 =graphics.getFont().getHeight();
							imageHeight =0;
							float_yPtr =0;
							}
						}
					else if(currentLine.startsWith("<"))
						{
						// Attributes are parsed once for every tag; each branch below tests the
						// prefixes it knows. Values are read as substring(prefix length + 1,
						// length - 1), which drops the quotes; name="q" gives q.
						Vector attribs=parseAttributes(currentLine);
						if(currentLine.startsWith("<textarea"))
							{
							// isTitle makes the next text line the textarea value. The region and
							// form control record items.size() now, which matches the textarea
							// item only if no other item is added before </textarea>.
							textarea =new TextareaField();
							isTitle =true;
							for(int attribCur =0;attribCur<attribs.size();attribCur++)
								{
								String attribute =(String)attribs.elementAt(attribCur);
								if(attribute.toLowerCase().startsWith("name="))
									{
									textarea.name =attribute.substring(6,attribute.length()-1);
									}
								else if(attribute.toLowerCase().startsWith("rows="))
									{
									textarea.rows =Integer.parseInt(attribute.substring(6,attribute.length()-1));
									}
								else if(attribute.toLowerCase().startsWith("cols="))
									{
									int cols =Integer.parseInt(attribute.substring(6,attribute.length()-1));
									// Only cols 5, 7 and 10 are mapped, to a half, three quarters
									// and the full width minus 4; with textWidth 163 that is 81,
									// 120 and 159. Any other value leaves cols as it was.
									if(cols==5)
										textarea.cols =textWidth/2;
									else if(cols==7)
										textarea.cols =(textWidth/4)*3;
									else if(cols==10)
										textarea.cols =textWidth-4;
									}
								else if(attribute.toLowerCase().startsWith("alt="))
									{
									textarea.label =attribute.substring(5,attribute.length()-1);
									}
								}
							if(currentForm!=null)
								currentForm.addControl(items.size());
							currentLink =new FocusRegion(items.size(),items.size());
							focusRegions.addElement(currentLink);
							}
						else if(currentLine.startsWith("<body"))
							{
							skipLine =false;
							currentTextColor =0;
							for(int attribCur =0;attribCur<attribs.size();attribCur++)
								{
								String attribute =(String)attribs.elementAt(attribCur);
								if(attribute.toLowerCase().startsWith("bgcolor="))
									{
									// Offset 9 skips bgcolor=" so only the color text reaches
									// parseColor.
									backgroundColor =Buttons.parseColor(attribute.substring(9,attribute.length()-1));
									}
								else if(attribute.toLowerCase().startsWith("background="))
									{
									// Background image request, item index -1
									Packet4 request=new Packet4((short)999);
									request.addField(new PacketField((short)1,attribute.substring(12, attribute.length()-1)));
									request.addField(new PacketField((short)2,-1));
									imageRequests.addElement(request);
									AppState.imageTotal++;
									}
								else if(attribute.toLowerCase().equals("stretched"))
									{
									stretchBackground=true;
									}
								}
							}
						else if(currentLine.startsWith("<p"))
							{
							// Each paragraph starts in black unless a style="color:...", read from
							// offset 13, gives a color.
							currentTextColor =0;
							for(int attribCur =0;attribCur<attribs.size();attribCur++)
								{
								String attribute =(String)attribs.elementAt(attribCur);
								if(attribute.toLowerCase().startsWith("style=\"color:"))
									{
									currentTextColor =Buttons.parseColor(attribute.substring(13,attribute.length()-1));
									}
								}
							graphics.setColor(currentTextColor);
							}
						else if(currentLine.startsWith("<a"))
							{
							// Links draw blue and underlined. The region starts at items.size(),
							// the index the next text item will get, and closes at </a>.
							inLink =true;
							graphics.setColor(0,0,255);
							graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_UNDERLINED,graphics.getFont().getSize()));
							for(int attribCur =0;attribCur<attribs.size();attribCur++)
								{
								String attribute =(String)attribs.elementAt(attribCur);
								if(attribute.toLowerCase().startsWith("href="))
									{
									// The link target is resolved against baseUrl and kept in
									// href; while href is set, each text item emitted moves
									// currentLink.end forward.
									href =Buttons.resolveUrl(attribute.substring(6,attribute.length()-1),baseUrl);
									}
								}
							currentLink =new FocusRegion(items.size(),items.size());
							currentLink.href =href;
							}
						else if(currentLine.startsWith("<tag"))
							{
							inLink =true;
							graphics.setColor(0,0,255);
							graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_UNDERLINED,graphics.getFont().getSize()));
							// <tag id="<id>" type="<FocuszoneType>"/>
							for(int attribCur =0;attribCur<attribs.size();attribCur++)
								{
								String attribute =(String)attribs.elementAt(attribCur);
								if(attribute.toLowerCase().startsWith("id="))
									{
									linkId =attribute.substring(4,attribute.length()-1);
									}
								else if(attribute.toLowerCase().startsWith("type="))
									{
									linkType =Integer.parseInt(attribute.substring(6,attribute.length()-1));
									}
								}
							currentLink =new FocusRegion(items.size(),items.size());
							currentLink.type =linkType;
							currentLink.name =linkId;
							}
						else if(currentLine.startsWith("<img"))
							{
							// <img src="" [style="float: <left|right>;"] [width="100"] [height="100"] [vspace="10"] [hspace="5"]/>
							String imageSrc ="";
							int imageAlign =0;
							boolean floatImage =false;
							int vspace =0;
							int hspace =0;
							// An image adds nothing to the text line's height.
							h1 =0;
							imageWidth =0;
							imageHeight =0;
							for(int attribCur =0;attribCur<attribs.size();attribCur++)
								{
								String attribute =(String)attribs.elementAt(attribCur);
								if(attribute.toLowerCase().startsWith("src="))
									{
									imageSrc =attribute.substring(5,attribute.length()-1);
									}
								else if(align==0 && attribute.toLowerCase().startsWith("style=\"float:"))
									{
									floatImage =true;
									if(attribute.toLowerCase().indexOf("right")!=-1)
										imageAlign =ALIGN_RIGHT;
									}
								else if(attribute.toLowerCase().startsWith("hspace="))
									{
									hspace =Integer.parseInt(attribute.substring(8,attribute.length()-1));
									}
								else if(attribute.toLowerCase().startsWith("vspace="))
									{
									vspace =Integer.parseInt(attribute.substring(8,attribute.length()-1));
									}
								else if(attribute.toLowerCase().startsWith("width="))
									{
									imageWidth =parseSize(attribute.substring(7,attribute.length()-1));
									}
								else if(attribute.toLowerCase().startsWith("height="))
									{
									imageHeight =parseSize(attribute.substring(8,attribute.length()-1));
									}
								}
							// Example: an image 200 wide with hspace 5 records 210, so horizontal
							// scrolling turns on for a 163 pixel text width.
							if(imageWidth +2 *hspace>maxContentWidth)
								maxContentWidth =imageWidth +2 *hspace;
							Packet4 request=new Packet4((short)999);
							request.addField(new PacketField((short)1,imageSrc));
							// Records items.size(), the index the image item receives just below,
							// so the loaded image can be stored in it.
							request.addField(new PacketField((short)2,items.size()));
							imageRequests.addElement(request);
							// Three placements: wider than a line gives a block at x hspace with
							// no centering; at most half a line uncentered can float; anything
							// else is a block. With textWidth 163, widths 200, 80 and 100 take
							// each case in turn.
							if(imageWidth>textWidth)
								{
								items.addElement(createImageItem(null,hspace,paragraphHeight+vspace,0,imageWidth,imageHeight));
								paragraphHeight +=imageHeight +2 *vspace;
								}
							else if(imageWidth<=textWidth/2 && align==0)
								{
								items.addElement(createImageItem(null,hspace,paragraphHeight+vspace,align!=0?1:imageAlign,imageWidth,imageHeight));
								if(floatImage)
									{
									// Text flows beside a floating image until its bottom is reached
									float_yPtr =paragraphHeight+imageHeight+2*vspace;
									float_xPtr =imageWidth+2*hspace;
									lineStart =float_xPtr;
									xPtr =float_xPtr;
									}
								else
									paragraphHeight +=imageHeight+2*vspace;
								}
							else
								{
								items.addElement(createImageItem(null,hspace,paragraphHeight+vspace,align!=0?1:imageAlign,imageWidth,imageHeight));
								paragraphHeight +=imageHeight +2 *vspace;
								}
							contentHeight =paragraphHeight;
							AppState.imageTotal++;
							}
						else if(currentLine.startsWith("<form"))
							{
							// Method defaults to get and is lowercased; the action is resolved
							// against baseUrl. Controls and hidden fields that follow join this
							// form until the next <form>.
							String method="get";
							String action ="";
							for(int attribCur =0;attribCur<attribs.size();attribCur++)
								{
								String attribute =(String)attribs.elementAt(attribCur);
								if(attribute.toLowerCase().startsWith("method="))
									{
									method=attribute.substring(8,attribute.length()-1).toLowerCase();
									}
								else if(attribute.toLowerCase().startsWith("action="))
									{
									action=Buttons.resolveUrl(attribute.substring(8,attribute.length()-1), baseUrl);
									}
								}
							currentForm=new Form(method,action);
							}
						else if(currentLine.startsWith("<input"))
							{
							String inputType="";
							String inputName="";
							String inputValue="";
							String inputLabel="";
							int inputSize =5;
							boolean checked=false;
							//<input type="<type" name="<name>" [value="<valueString>"] [size="<value5/7/10>"] [alt=<label>] [checked]/>
							for(int attribCur =0;attribCur<attribs.size();attribCur++)
								{
								String attribute =(String)attribs.elementAt(attribCur);
								if(attribute.toLowerCase().startsWith("type="))
									{
									inputType=attribute.substring(6,attribute.length()-1);
									}
								else if(attribute.toLowerCase().startsWith("name="))
									{
									inputName=attribute.substring(6,attribute.length()-1);
									}
								else if(attribute.toLowerCase().startsWith("value="))
									{
									inputValue=attribute.substring(7,attribute.length()-1);
									}
								else if(attribute.toLowerCase().equals("checked"))
									{
									checked=true;
									}
								else if(attribute.toLowerCase().startsWith("alt="))
									{
									inputLabel=attribute.substring(5,attribute.length()-1);
									}
								else if(attribute.toLowerCase().startsWith("size="))
									{
									inputSize=Integer.parseInt(attribute.substring(6,attribute.length()-1));
									}
								}
							// Inputs default to type text and size 5.
							if(inputType.length()==0)
								inputType="text";
							if(inputType.equals("hidden"))
								{
								if(currentForm!=null)
									currentForm.addHiddenField(new HiddenField(inputName,inputValue));
								// Hidden inputs draw nothing, and continue skips the line advance
								// at the end of this branch.
								continue;
								}
							if(inputType.equals("text") || inputType.equals("password"))
								{
								boolean isPassword=false;
								if(inputType.equals("password"))
									isPassword=true;
								int fieldWidth;
								// Field width uses the same size mapping as cols and select size,
								// but any size other than 5 or 7 gives the full width minus 4.
								if(inputSize==5)
									fieldWidth=textWidth/2;
								else if(inputSize==7)
									fieldWidth=(textWidth/4)*3;
								else
									fieldWidth =textWidth -4;
								// The region and form control are registered before the item is
								// added, so both hold the item's index.
								currentLink =new FocusRegion(items.size(),items.size());
								focusRegions.addElement(currentLink);
								if(currentForm!=null)
									currentForm.addControl(items.size());
								items.addElement(createInputItem(inputName,inputValue,inputLabel,isPassword,lineStart,paragraphHeight,fieldWidth,lineSpacing));
								}
							else if(inputType.equals("submit") || inputType.equals("reset"))
								{
								// <input type="submit" [value="Send"]/>
								currentLink =new FocusRegion(items.size(),items.size());
								focusRegions.addElement(currentLink);
								if(currentForm!=null)
									{
									currentForm.addControl(items.size());
									if(inputType.equals("submit"))
										buttonForms.put(new Integer(items.size()),currentForm);
									}
								// Submit and reset both become a button as wide as its value text;
								// selectItem submits the form for a submit button.
								items.addElement(createButtonItem(inputValue,lineStart,paragraphHeight,graphics.getFont().stringWidth(inputValue),lineSpacing));
								}
							else
								{
								if(inputType.equals("checkbox"))
									{
									currentLink =new FocusRegion(items.size(),items.size());
									focusRegions.addElement(currentLink);
									if(currentForm!=null)
										currentForm.addControl(items.size());
									// A 12 pixel box at lineStart + 2; text after it continues on
									// the same line at x 18, and the line is at least 12 tall.
									// Other input types draw nothing.
									items.addElement(createCheckboxItem(inputName,checked,lineStart +2,paragraphHeight,12,lineSpacing));
									float_xPtr=18;
									lineStart=18;
									xPtr=18;
									h1=graphics.getFont().getHeight()>12?graphics.getFont().getHeight():12;
									}
								// Checkboxes and other types skip the line break below.
								continue;
								}
							// Text fields and buttons take a line of their own
							lineStart =2;
							xPtr =2;
							paragraphHeight +=lineSpacing;
							contentHeight =paragraphHeight;
							h1 =graphics.getFont().getHeight();
							}
						else if(currentLine.startsWith("<select"))
							{
							// inSelect routes text lines into option labels until </select>.
							inSelect =true;
							int selectSize =5;
							String selectName ="";
							// <select name="select name">
							// <option value="<value>">
							// </option>
							// </select>
							for(int attribCur =0;attribCur<attribs.size();attribCur++)
								{
								String attribute =(String)attribs.elementAt(attribCur);
								if(attribute.toLowerCase().startsWith("name="))
									{
									selectName=attribute.substring(6,attribute.length()-1);
									}
								else if(attribute.toLowerCase().startsWith("size="))
									{
									selectSize =Integer.parseInt(attribute.substring(6,attribute.length()-1));
									}
								}
							int selectWidth;
							if(selectSize==5)
								selectWidth=textWidth/2;
							else if(selectSize==7)
								selectWidth=(textWidth/4)*3;
							else
								selectWidth =textWidth -4;

							// The list is positioned now, but its item is created at </select>.
							select=new ListMenu3(selectName,lineStart,paragraphHeight,0,selectWidth,null);
							select.items =new Vector();
							}
						else if(currentLine.startsWith("<option"))
							{
							//<option [value="<value>"]>Option1</option>
							String optionValue ="";
							for(int attribCur =0;attribCur<attribs.size();attribCur++)
								{
								String attribute =(String)attribs.elementAt(attribCur);
								if(attribute.toLowerCase().startsWith("value="))
									{
									optionValue=attribute.substring(7,attribute.length()-1);
									}
								else if(attribute.toLowerCase().equals("selected"))
									{
									// The selected option's index is the position it will take
									// when </option> appends it.
									select.selectedIndex=select.items.size();
									}
								}
							option=new ListEntry(null,optionValue);
							}
						}
					else
						{
						// Not a tag
						if(inSelect)
							{
							// The line is the text of a <select> option
							if(option!=null)
								option.text=currentLine;
							continue;
							}
						if(currentLine.indexOf('&')>=0)
							{
							// Numeric character references are shown as '*'
							int p1;int n;int p2;
							// Each &#...; reference becomes '*', so x&#1;y gives x*y; the loop
							// stops at an &# with no ';' after it.
							while((p1 =currentLine.indexOf("&#")) !=-1)
								{
								p2=p1;
								n=currentLine.length();
								for(int q1=p1; q1 < n; q1++)
									{
									if (currentLine.charAt(q1) == ';')
										{
										p2 =q1;
										break;
										}
									}
								if(p2==p1)
									break;
								currentLine =currentLine.substring(0, p1) + '*' + currentLine.substring(p2+1);
								}
							currentLine =Buttons.replaceAll(currentLine, "&copy;", "(c)");
							currentLine =Buttons.replaceAll(currentLine, "&amp;", "&");
							currentLine =Buttons.replaceAll(currentLine, "&lt;", "<");
							currentLine =Buttons.replaceAll(currentLine, "&gt;", ">");
							currentLine =Buttons.replaceAll(currentLine, "&nbsp;", " ");
							}
						// Splits on single spaces; consecutive spaces give empty words, and the
						// text after the last space is added when no space remains.
						Vector textWords=new Vector();
						int pos1 =0;
						int space =0;
						do
							{
							space =currentLine.indexOf(" ",pos1);
							if(space>0)
								{
								textWords.addElement(currentLine.substring(pos1,space));
								}
							else
								if(space==0)
									{
									textWords.addElement(" ");
									}
								else
									if(space==-1 && pos1>=0)
										{
										// Last token of the line
										textWords.addElement(currentLine.substring(pos1,currentLine.length()));
										}
							if(space==-1)
								break;
							pos1=space+1;
							}while(true);
						// The line takes the height of its tallest font.
						h1 =(h1 >graphics.getFont().getHeight()?h1:graphics.getFont().getHeight());
						// Four cases per word: it is appended when a space plus the word fits in
						// textWidth - xPtr; it starts the buffer when the buffer is empty and it
						// fits; it is cut into chunks when it is wider than a line; otherwise the
						// buffer becomes an item and the word starts a new line.
						for(int wordIndex=0;wordIndex<textWords.size();wordIndex++)
							{
							String word =textWords.elementAt(wordIndex).toString();
							int wordWidth =graphics.getFont().stringWidth(word);
							if(readBuffer.length()>0 && graphics.getFont().stringWidth(" ")+wordWidth<=textWidth-xPtr)
								{
								readBuffer =readBuffer.concat(" "+textWords.elementAt(wordIndex));
								xPtr +=graphics.getFont().stringWidth(" ")+wordWidth;
								}
							else if(readBuffer.length()==0 && graphics.getFont().stringWidth(word)<=textWidth-xPtr)
								{
								readBuffer =word;
								xPtr +=wordWidth;
								}
							else if(graphics.getFont().stringWidth(word)>textWidth-float_xPtr)
								{
								// The word does not fit a line and is broken into chunks
								String rest =word;
								// Grows fitLength while the prefix, after any buffered text, fits
								// in the line beside a float, emits that chunk as an item and
								// moves down one line, repeating until the rest fits.
								do
									{
									int fitLength =0;
									while(rest.length()>=fitLength+1)
										{
										if(readBuffer.length()>0 && graphics.getFont().stringWidth(readBuffer+" "+rest.substring(0,fitLength+1))<=textWidth-float_xPtr)
											{
											fitLength++;
											continue;
											}
										if(readBuffer.length()!=0 || graphics.getFont().stringWidth(rest.substring(0,fitLength+1))>textWidth-float_xPtr)
											break;
										fitLength++;
										}
									if(readBuffer.length()>0)
										{
										items.addElement(createTextItem(readBuffer+" "+rest.substring(0,fitLength),
																		graphics,lineStart,paragraphHeight,0,
																		graphics.getFont().getSize(),inLink?7:1));
										}
									else
										{
										items.addElement(createTextItem(rest.substring(0,fitLength),
																		graphics,lineStart,paragraphHeight,0,
																		graphics.getFont().getSize(),inLink?7:1));
										}
									readBuffer ="";
									rest =rest.substring(fitLength,rest.length());
									paragraphHeight +=h1;
									h1 =graphics.getFont().getHeight();
									if(paragraphHeight<float_yPtr)
										{
										lineStart =float_xPtr;
										xPtr =graphics.getFont().stringWidth(rest)+float_xPtr;
										}
									else
										{
										lineStart =2;
										xPtr =graphics.getFont().stringWidth(rest)+2;
										float_xPtr =0;
										imageHeight =0;
										}
									}while(graphics.getFont().stringWidth(rest)>textWidth-float_xPtr);
								readBuffer =rest;
								}
							else
								{
								// Line is full: emit it and start a new one with this word
								if(wordIndex!=0)
									{
									items.addElement(createTextItem(readBuffer,graphics,lineStart,paragraphHeight,0,graphics.getFont().getSize(),inLink?7:1));
									if(href!=null)
										currentLink.end=items.size()-1;
									}
								// When centering, the finished line's text items are shifted as at
								// </center>.
								for(int maxIt =items.size()-1;align!=0 && maxIt>=0 && (((LayoutItem)items.elementAt(maxIt)).type==1 || ((LayoutItem)items.elementAt(maxIt)).type==7) && ((LayoutItem)items.elementAt(maxIt)).top==paragraphHeight;maxIt--)
									{
									((LayoutItem)items.elementAt(maxIt)).centered =1;
									((LayoutItem)items.elementAt(maxIt)).left +=(textWidth-xPtr)/2;
									}
								readBuffer =word;
								paragraphHeight +=h1;
								h1 =graphics.getFont().getHeight();
								// A line that is still above a float's bottom starts beside it;
								// otherwise the float is cleared.
								if(paragraphHeight<float_yPtr)
									{
									lineStart =float_xPtr;
									xPtr =wordWidth+float_xPtr;
									}
								else
									{
									lineStart =2;
									xPtr =wordWidth+2;
									float_xPtr =0;
									imageHeight =0;
									}
								}
							// The end of each run emits its text, so every run is at least one
							// item, and then moves lineStart past a space so that text after a tag
							// continues on the same line.
							if(readBuffer!=null && readBuffer.length()>0 && wordIndex==textWords.size()-1)
								{
								items.addElement(createTextItem(readBuffer,graphics,lineStart,paragraphHeight,0,graphics.getFont().getSize(),inLink?7:1));
								xPtr +=graphics.getFont().stringWidth(" ");
								lineStart =xPtr;
								readBuffer ="";
								if(href!=null)
									currentLink.end=items.size()-1;
								}
							}
						}
					}
				// The first window ends one screen down: 180 on a 208 pixel screen with lineHeight
				// 14, or 166 when horizontal scrolling needs the arrow row.
				if(maxContentWidth>textWidth)
					scrollLimit =screenHeight -3 *lineHeight;
				else
					scrollLimit =screenHeight -2 *lineHeight;
				if(focusRegions.size()>0)
					focusIndex =0;
				if(imageRequests.size()>0)
					{
					// imagesLoaded is the 1-based position of the request in flight; onImageLoaded
					// goes on from there when called with its result.
					AppState.imageTotal=imageRequests.size();
					AppState.imagesLoaded=1;
					}
				if(imageRequests.size()>0)
					{
					// Request the first image; the rest follow in onImageLoaded
					imageLoader.requestImage(((Packet4)imageRequests.elementAt(AppState.imagesLoaded-1)).getString((short)1),((Packet4)imageRequests.elementAt(AppState.imagesLoaded-1)).getInt((short)2).intValue());
					}
				}
			}
		}

	/**
	 * Text item bounds come from the current font's width and height; type is 1 for plain text and
	 * 7 for link text.
	 */
	public LayoutItem createTextItem(String text,Graphics graphics,int xPtr,int paragraphHeight,int center,int fontSize,int type)
		{
		LayoutItem draw =new LayoutItem();
		draw.type =type;
		draw.centered =center;
		draw.label=new LinkLabel(graphics,text);
		draw.left =xPtr;
		draw.top =paragraphHeight;
		draw.right =xPtr +graphics.getFont().stringWidth(text);
		draw.bottom =paragraphHeight+graphics.getFont().getHeight();
		return draw;
		}
	/**
	 * Image item of type 5, with no image until onImageLoaded sets one. Centered images get left =
	 * textWidth/2 - width/2; right is left + width and bottom comes from height.
	 */
	public LayoutItem createImageItem(Image image,int xPtr,int paragraphHeight,int center,int width,int height)
		{
		LayoutItem draw =new LayoutItem();
		draw.type =5;
		draw.centered =center;
		if(center==1)
			{
			draw.left =(textWidth/2)-(width/2);
			}
		else
			draw.left =xPtr;
		draw.top =paragraphHeight;
		draw.right =draw.left +width;
		draw.bottom =paragraphHeight+height;
		draw.image =image;
		return draw;
		}
	/**
	 * Input item of type 4; layoutPage passes the field name and value as the first two arguments,
	 * and selectItem reads textItem.title and text.
	 */
	public LayoutItem createInputItem(String textStub,String type,String label,boolean password,int xPtr,int paragraphHeight,int width,int height)
		{
		LayoutItem draw =new LayoutItem();
		draw.textItem =new TextItem(textStub,type,label,password);
		draw.type =4;
		draw.left =xPtr;
		draw.top =paragraphHeight;
		draw.right =xPtr +width;
		draw.bottom =paragraphHeight+height;
		return draw;
		}
	/**
	 * Select item of type 6, one lineSpacing tall in layoutPage.
	 */
	public LayoutItem createSelectItem(ListMenu3 list,int xPtr,int yPtr,int width,int height)
		{
		LayoutItem draw =new LayoutItem();
		draw.select =list;
		draw.type =6;
		draw.left =xPtr;
		draw.top =yPtr;
		draw.right =xPtr +width;
		draw.bottom =yPtr +height;
		return draw;
		}
	/**
	 * Button item of type 2; layoutPage gives it the value text's width.
	 */
	public LayoutItem createButtonItem(String text,int xPtr,int yPtr,int width,int height)
		{
		LayoutItem draw =new LayoutItem();
		draw.button =new GradientButton(text);
		draw.type =2;
		draw.left =xPtr;
		draw.top =yPtr;
		draw.right =xPtr +width;
		draw.bottom =yPtr +height;
		return draw;
		}
	/**
	 * Textarea item of type 8.
	 */
	public LayoutItem createTextareaItem(int xPtr,int yPtr,int width,int height,TextareaField textarea)
		{
		LayoutItem draw =new LayoutItem();
		draw.textarea =textarea;
		draw.type =8;
		draw.left =xPtr;
		draw.top =yPtr;
		draw.right =xPtr +width;
		draw.bottom =yPtr +height;
		return draw;
		}
	/**
	 * Checkbox item of type 3.
	 */
	public LayoutItem createCheckboxItem(String label,boolean checked,int xPtr,int yPtr,int width,int height)
		{
		LayoutItem draw =new LayoutItem();
		draw.checkbox =new ToggleIcon(label,checked);
		draw.type =3;
		draw.left =xPtr;
		draw.top =yPtr;
		draw.right =xPtr +width;
		draw.bottom =yPtr +height;
		return draw;
		}
	/**
	 * Stores one decoded image and then walks the remaining requests. A request whose source
	 * appeared earlier reuses that Image with no new fetch; the first request not yet loaded is
	 * fetched and the method returns. Example: requests [a→3, b→7, a→9]; when b arrives, a at 9
	 * finds request 0 and copies item 3's image, after which imagesLoaded 4 passes imageTotal 3
	 * and the walk ends.
	 */
	public void onImageLoaded(byte[]imageData,int index,int codeStatus)
		{
		if(imageRequests.size()>0)
			{
			synchronized(items)
				{
				Image boom=null;
				// Null data stores nothing but still counts the request, so the walk does not
				// stall.
				if(imageData!=null)
					{
					try
						{
						boom=Image.createImage(imageData,0,imageData.length);
						}
					catch(IllegalArgumentException e){}
					if(index!=-1)
						((LayoutItem)items.elementAt(index)).image=boom;
					else
						backgroundImage=boom;// Load a background image
					}
				AppState.imagesLoaded++;
				// Requests for an already loaded source reuse its Image object
				Image copy =null;
				while(AppState.imagesLoaded<=AppState.imageTotal)
					{
					String currentLocator =((Packet4)imageRequests.elementAt(AppState.imagesLoaded-1)).getString((short)1);
					int itemPtr =((Packet4)imageRequests.elementAt(AppState.imagesLoaded-1)).getInt((short)2).intValue();
					// The scan includes the current request, so copy is reassigned on every pass;
					// if the first match is the request itself, its image is still null and it
					// gets fetched.
					for(int q=0;q<=AppState.imagesLoaded-1;q++)
						if(((Packet4)imageRequests.elementAt(q)).getString((short)1).equals(currentLocator))
							{
							int copyPtr =((Packet4)imageRequests.elementAt(q)).getInt((short)2).intValue();
							copy=copyPtr!=-1?((LayoutItem)items.elementAt(copyPtr)).image:backgroundImage;
							break;
							}
					if(copy==null)
						{
						// Not loaded yet, request it from the server
						imageLoader.requestImage(((Packet4)imageRequests.elementAt(AppState.imagesLoaded-1)).getString((short)1),((Packet4)imageRequests.elementAt(AppState.imagesLoaded-1)).getInt((short)2).intValue());
						return;
						}
					if(itemPtr!=-1)
						((LayoutItem)items.elementAt(itemPtr)).image =copy;
					else
						backgroundImage =copy;
					AppState.imagesLoaded++;
					}
				}
			}
		}

	/**
	 * Fills the background, draws items in list order and stops at the first whose top is below
	 * scrollLimit, skipping those ending above scrollY. Items are drawn at content position minus
	 * scroll plus lineHeight, under the title. Returns true if any item of the focused region was
	 * reached.
	 */
	public boolean paintPage(Graphics graphics)
		{
		boolean fancyDrawing =false;
		int linkStart =-1;
		int linkEnd =-1;
		boolean startLink =false;
		LayoutItem currentDrawItem =null;
		graphics.setColor(backgroundColor);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		if(backgroundImage!=null)
			if(stretchBackground)
				graphics.drawImage(Buttons.stretchImage(backgroundImage, screenWidth, screenHeight),0,0,Graphics.TOP|Graphics.LEFT );
			else
				graphics.drawImage(backgroundImage,textWidth/2,screenHeight/2,Graphics.VCENTER|Graphics.HCENTER);
		if(focusIndex!=-1)
			{
			linkStart =((FocusRegion) focusRegions.elementAt(focusIndex)).start;
			linkEnd =((FocusRegion) focusRegions.elementAt(focusIndex)).end;
			}
		for(int q=0;q<=items.size()-1;q++)
			{
			currentDrawItem=(LayoutItem)items.elementAt(q);
			if(currentDrawItem.top>scrollLimit)
				break;
			// Membership in the focused region is checked before the visibility test, so the
			// return value can be true while that region is scrolled out of view.
			startLink =focusIndex==-1?false:(q>=linkStart && q<=linkEnd);
			fancyDrawing |=startLink;
			if(currentDrawItem.bottom>=scrollY)
				{
				if(currentDrawItem.type==1 || currentDrawItem.type==7)
					{
					currentDrawItem.label.paint(graphics,currentDrawItem.left-scrollX,currentDrawItem.top-scrollY+lineHeight,startLink);
					}
				else
					if(currentDrawItem.type==5)
						{
						if(currentDrawItem.image!=null)
							{
							graphics.drawImage(currentDrawItem.image,currentDrawItem.left-scrollX,currentDrawItem.top-scrollY+lineHeight,Graphics.TOP|Graphics.LEFT);
							if(startLink)
								{
								graphics.setColor(0xFBCA6A);
								graphics.drawRect(currentDrawItem.left-scrollX,currentDrawItem.top-scrollY+lineHeight+1,currentDrawItem.right-currentDrawItem.left,currentDrawItem.bottom-currentDrawItem.top-2);
								softKeyLabel="Go!";
								}
							}
						else
							{
							//Image not yet loaded
							graphics.drawRGB(AppState.imagesLoaded<=AppState.imageTotal?AppState.getIconPixels(41):AppState.getIconPixels(45),0,12,currentDrawItem.left+(currentDrawItem.right-currentDrawItem.left)/2-scrollX,currentDrawItem.top+(currentDrawItem.bottom-currentDrawItem.top)/2-scrollY+lineHeight,12,12,true);
							}
						}
					else
						if(currentDrawItem.type==4)
							{
							currentDrawItem.textItem.paint(graphics,currentDrawItem.left-scrollX,currentDrawItem.top-scrollY+lineHeight,currentDrawItem.right-scrollX,currentDrawItem.bottom-scrollY+lineHeight,startLink);
							}
						else
							if(currentDrawItem.type==2)
								{
								currentDrawItem.button.paint(graphics,currentDrawItem.left-scrollX,currentDrawItem.top-scrollY+lineHeight,currentDrawItem.right-scrollX,currentDrawItem.bottom-scrollY+lineHeight,startLink);
								}
							else
								if(currentDrawItem.type==6)
									{
									currentDrawItem.select.paintItem(graphics,currentDrawItem.left-scrollX,currentDrawItem.top-scrollY+lineHeight,currentDrawItem.right-scrollX,currentDrawItem.bottom-scrollY+lineHeight,startLink);
									}
								else
									if(currentDrawItem.type==8)
										{
										currentDrawItem.textarea.paint(graphics,currentDrawItem.left-scrollX,currentDrawItem.top-scrollY+lineHeight,currentDrawItem.right-scrollX,currentDrawItem.bottom-scrollY+lineHeight,startLink);
										}
									else
										if(currentDrawItem.type==3)
											{
											currentDrawItem.checkbox.paint(graphics,currentDrawItem.left-scrollX,currentDrawItem.top-scrollY+lineHeight,startLink);
											}
				}
			}
		if(cursorVisible)
			{
			// Cursor frame drawn at the spot that run repaints.
			graphics.drawRGB(AppState.getIconPixels(cursorFrame), 0, 12,textWidth, AppState.screenHeight-2*lineHeight,12,12, true);
			}
		
		Buttons.drawTitle(graphics,title,lineHeight,true);
		if(softKeyLabel!=null)
			graphics.drawString(AppState.truncateText(softKeyLabel,screenWidth-lineHeight,graphics),2,screenHeight-lineHeight,Graphics.TOP|Graphics.LEFT);

		// While a select list is open, its list is drawn over the page; the focused item must be a
		// select.
		if(AppState.sendingInProgress)
			((LayoutItem) items.elementAt(((FocusRegion) focusRegions.elementAt(focusIndex)).start)).select.drawList(graphics);
		// Arrows show when there is content above, below, left or right of the window.
		if(scrollY>0)
			AppState.drawArrowUp(graphics, screenWidth-lineHeight/2, lineHeight+4);
		if(scrollLimit<contentHeight)
			AppState.drawArrowDown(graphics, screenWidth-lineHeight/2, screenHeight-2*lineHeight);
		if(scrollX>0)
			AppState.drawArrowLeft(graphics, 2, screenHeight-2*lineHeight+6);
		if(maxContentWidth>textWidth && maxContentWidth-scrollX-textWidth>0)
			AppState.drawArrowRight(graphics, screenWidth-lineHeight , screenHeight-2*lineHeight+6);
		return fancyDrawing;
		}

	/**
	 * Acts on the first item of the focused region, and focusIndex must be valid. Links and images
	 * return {type, href or name}: type 0 gives href, type 2 gives name, and other types give only
	 * the type. A button returns the form's submit result. A select opens its list, a checkbox
	 * toggles, and text fields open text input. These last return null.
	 */
	public String[] selectItem()
		{
		synchronized(this)
			{
			String[]send=null;
			LayoutItem selected =(LayoutItem)items.elementAt(((FocusRegion) focusRegions.elementAt(focusIndex)).start);
			if(selected.type==7 || selected.type==5)
				{
				send=new String[3];
				if(((FocusRegion) focusRegions.elementAt(focusIndex)).type ==0)
					{
					send[0]="0";
					send[1]=((FocusRegion) focusRegions.elementAt(focusIndex)).href;
					}
				else
					if(((FocusRegion) focusRegions.elementAt(focusIndex)).type ==2)
						{
						send[0]="2";
						send[1]=((FocusRegion) focusRegions.elementAt(focusIndex)).name;
						}
					else
						{
						send[0]=""+((FocusRegion) focusRegions.elementAt(focusIndex)).type;
						}
				return send;
				}
			if(selected.type==2)
				{
				Form form =(Form)buttonForms.get(new Integer(((FocusRegion) focusRegions.elementAt(focusIndex)).start));
				return form!=null?form.submit():null;
				}
			if(selected.type==6)
				{
				// Open the selection list
				AppState.sendingInProgress=true;
				}
			else
				if(selected.type==3)
					{
					selected.checkbox.checked=!selected.checkbox.checked;
					}
				else if(selected.type==4)
					{
					AppState.inputMode =47;
					// The entered text comes back through setFieldText, so focus must not move in
					// between.
					navigator.showTextInput(selected.textItem.title, selected.textItem.text, 320, 0);
					}
				else if(selected.type==8)
					{
					AppState.inputMode =47;
					navigator.showTextInput(selected.textarea.label,selected.textarea.value,320,0);
					}
			return send;
			}
		}

	/**
	 * Calls select() on a focused select list; other items are left alone.
	 */
	public void releaseControl()
		{
		synchronized(this)
			{
			LayoutItem selected =(LayoutItem)items.elementAt(((FocusRegion) focusRegions.elementAt(focusIndex)).start);
			if(selected.type==6)
				selected.select.select();
			}
		}

	/**
	 * Writes entered text into the focused text field or textarea; other item types ignore it.
	 */
	public void setFieldText(String userInput)
		{
		synchronized(this)
			{
			LayoutItem selected =(LayoutItem)items.elementAt(((FocusRegion) focusRegions.elementAt(focusIndex)).start);
			if(selected.type==4)
				selected.textItem.text=userInput;
			else if(selected.type==8)
				selected.textarea.value=userInput;
			}
		}

	/**
	 * Moves the window up one page, or to the top with scrollLimit set to the smaller of
	 * scrollStep and contentHeight. With scrollY 300 and step 180, scrollLimit becomes 300 and
	 * scrollY 120. Ignored while a select list is open.
	 */
	public void pageUp()
		{
		synchronized(this)
			{
			if(!AppState.sendingInProgress)
				{
				if(scrollY==0)
					return;
				if(scrollY-scrollStep>0)
					{
					scrollLimit=scrollY;
					scrollY -=scrollStep;
					}
				else
					{
					scrollY=0;
					scrollLimit=contentHeight>scrollStep?scrollStep:contentHeight;
					}
				// Focus the first region that starts on the new page
				int temp =0;
				// Skips regions whose first item is at or above scrollY and focuses the first one
				// inside the window. If none is inside, focus falls back to the last region at or
				// above scrollY, or region 0. Region 0 itself is never tested.
				while(temp+1<=focusRegions.size()-1)
					{
					int regionTop =((LayoutItem)items.elementAt(((FocusRegion) focusRegions.elementAt(temp+1)).start)).top;
					if(regionTop<=scrollY)
						{
						temp++;
						continue;
						}
					if(regionTop<scrollLimit)
						{
						temp++;
						}
					break;
					}
				if(focusRegions.size()>0)
					focusIndex =temp;
				}
			}
		}

	/**
	 * Moves the window down one page, or clamps it to the content bottom. With contentHeight 500
	 * and step 180, the limit goes 180, 360, 500, and the last move sets scrollY to 320. Returns
	 * at once when already at the bottom.
	 */
	public void pageDown()
		{
		synchronized(this)
			{
			if(!AppState.sendingInProgress)
				{
				if(scrollLimit==contentHeight)
					return;
				if(scrollLimit+scrollStep<=contentHeight)
					{
					scrollY=scrollLimit;
					scrollLimit +=scrollStep;
					}
				else
					{
					scrollLimit=contentHeight;
					scrollY=contentHeight<=scrollStep?0:contentHeight-scrollStep;
					}
				// Focus the first region that starts on the new page
				int temp =0;
				// Same focus choice as in pageUp, applied to the new window.
				while(temp+1<=focusRegions.size()-1)
					{
					int regionTop =((LayoutItem)items.elementAt(((FocusRegion) focusRegions.elementAt(temp+1)).start)).top;
					if(regionTop<=scrollY)
						{
						temp++;
						continue;
						}
					if(regionTop<scrollLimit)
						{
						temp++;
						}
					break;
					}
				if(focusRegions.size()>0)
					focusIndex =temp;
				}
			}
		}

	/**
	 * While a select list is open this moves its selection. Otherwise focus jumps to the next
	 * region on a different line when that line is above downScrollMargin below scrollY, or when
	 * the content end is visible; only in the first case is there no scrolling. With margin 108
	 * and the next region at 150, the window scrolls 20 pixels per press until scrollY is 60, and
	 * the next press moves focus.
	 */
	public void scrollDown()
		{
		synchronized(this)
			{
			if(AppState.sendingInProgress)
				{
				((LayoutItem)items.elementAt(((FocusRegion) focusRegions.elementAt(focusIndex)).start)).select.moveDown();
				}
			else
				{
				if(focusIndex!=-1 && focusIndex<focusRegions.size()-1)
					{
					// Find the next focus region on another line
					int nextFocusIndex =focusIndex;
					int currentFocusY =((LayoutItem)items.elementAt(((FocusRegion) focusRegions.elementAt(nextFocusIndex)).start)).top;
					int nextItemY =0;
					boolean nextFocusFound =false;
					for(;nextFocusIndex+1<=focusRegions.size()-1;nextFocusIndex++)
						{
						nextItemY=((LayoutItem)items.elementAt(((FocusRegion) focusRegions.elementAt(nextFocusIndex+1)).start)).top;
						if(nextItemY!=currentFocusY)
							{
							nextFocusIndex++;
							nextFocusFound=true;
							break;
							}
						}
					if(nextFocusFound)
						{
						if(scrollLimit>=contentHeight || nextItemY<downScrollMargin+scrollY)
							focusIndex=nextFocusIndex;
						if(nextItemY<downScrollMargin+scrollY)
							return;
						}
					}
				if(scrollLimit<contentHeight)
					{
					// Scrolls 20 pixels, or only the rest of the content when less than 20
					// remains; the window height stays the same.
					if(contentHeight-scrollLimit>20)
						{
						scrollY +=20;
						scrollLimit+=20;
						}
					else
						{
						scrollY +=contentHeight-scrollLimit;
						scrollLimit=contentHeight;
						}
					}
				// With nothing focused, region 0 is focused once it comes within the margin.
				if(focusIndex==-1 && focusRegions.size()>0 && ((LayoutItem)items.elementAt(((FocusRegion) focusRegions.elementAt(0)).start)).top<downScrollMargin+scrollY)
					focusIndex=0;
				softKeyLabel =null;
				}
			}
		}

	/**
	 * Mirror of scrollDown: focus goes to the last region on the nearest earlier line when the
	 * page is at the top or that line is below upScrollMargin. The window moves up 20 pixels, or
	 * to 0, with scrollLimit moved by the same amount.
	 */
	public void scrollUp()
		{
		synchronized(this)
			{
			if(AppState.sendingInProgress)
				{
				((LayoutItem)items.elementAt(((FocusRegion) focusRegions.elementAt(focusIndex)).start)).select.moveUp();
				}
			else
				{
				if(focusIndex>0)
					{
					// Find the previous focus region on another line
					int nextFocusIndex =focusIndex;
					int currentFocusY =((LayoutItem)items.elementAt(((FocusRegion) focusRegions.elementAt(nextFocusIndex)).start)).top;
					int nextItemY =0;
					boolean nextFocusFound =false;
					for(;nextFocusIndex-1>=0;nextFocusIndex--)
						{
						nextItemY=((LayoutItem)items.elementAt(((FocusRegion) focusRegions.elementAt(nextFocusIndex-1)).start)).top;
						if(nextItemY!=currentFocusY)
							{
							nextFocusIndex--;
							nextFocusFound=true;
							break;
							}
						}
					if(nextFocusFound && (scrollY==0 || nextItemY>upScrollMargin+scrollY))
						{
						focusIndex=nextFocusIndex;
						if(nextItemY>upScrollMargin+scrollY)
							return;
						}
					}
				if(scrollY==0)
					{
					return;
					}
				if(scrollY>20)
					{
					scrollY -=20;
					scrollLimit -=20;
					}
				else
					{
					scrollLimit -=scrollY;
					scrollY =0;
					}
				softKeyLabel =null;
				}
			}
		}

	/**
	 * Focus moves to the previous region only when it is on the same line and starts right of
	 * scrollX. The window then moves 20 pixels left, stopping at 0.
	 */
	public void scrollLeft()
		{
		synchronized(this)
			{
			if(!AppState.sendingInProgress)
				{
				if(focusIndex>0)
					{
					int currentFocusY =((LayoutItem)items.elementAt(((FocusRegion) focusRegions.elementAt(focusIndex)).start)).top;
					int nextFocusX =((LayoutItem)items.elementAt(((FocusRegion) focusRegions.elementAt(focusIndex-1)).start)).top;
					if(nextFocusX==currentFocusY && scrollX < ((LayoutItem)items.elementAt(((FocusRegion) focusRegions.elementAt(focusIndex-1)).start)).left)
						focusIndex--;
					}
				if(scrollX>0)
					{
					if(scrollX-20>0)
						scrollX -=20;
					else
						scrollX=0;
					}
				}
			}
		}

	/**
	 * Focus moves to the next region on the same line when its last item's right edge is inside
	 * scrollX + textWidth. Wide content then scrolls 20
	 * pixels or the rest: with width 210 and textWidth 163, scrollX goes 0, 20, 40, 47.
	 */
	public void scrollRight()
		{
		synchronized(this)
			{
			if(!AppState.sendingInProgress)
				{
				if(focusIndex<focusRegions.size()-1)
					{
					int currentFocusY =((LayoutItem)items.elementAt(((FocusRegion) focusRegions.elementAt(focusIndex)).start)).top;
					int nextFocusX =((LayoutItem)items.elementAt(((FocusRegion) focusRegions.elementAt(focusIndex+1)).start)).top;
					if(nextFocusX==currentFocusY && scrollX + textWidth > ((LayoutItem)items.elementAt(((FocusRegion) focusRegions.elementAt(focusIndex+1)).end)).right)
						focusIndex++;
					}
				if(maxContentWidth>textWidth)
					{
					int xThreshold=maxContentWidth-scrollX-textWidth;
					if(20<xThreshold)
						scrollX +=20;
					else
						{
						if(xThreshold==0)
							return;
						scrollX +=xThreshold;
						}
					}
				}
			}
		}
	
	/**
	 * A new thread replaces animThread, so a thread started earlier leaves its loop on its next
	 * check.
	 */
	public void startCursorBlink()
		{
		synchronized(this)
			{
			cursorVisible=true;
			animThread=new Thread(this);
			animThread.start();
			}
		}
	
	/**
	 * Clearing animThread ends the loop in run after its current sleep.
	 */
	public void stopCursorBlink()
		{
		synchronized(this)
			{
			cursorVisible=false;
			animThread=null;
			}
		}
	
	private boolean cursorVisible =false;
	/**
	 * Volatile, so run sees the change that stopCursorBlink makes under the monitor.
	 */
	private volatile Thread animThread =null;
	private int cursorFrame =46;
	
	public void run()
		{
		Thread currentThread =Thread.currentThread();
		try
			{
			// Advances the cursor frame through 46 to 49 about once a second and asks for a
			// repaint near the cursor icon.
			while(currentThread==animThread)
				{
				// Cycle through the cursor icon frames 46..49
				if(cursorFrame==49) cursorFrame =46; else cursorFrame++;
				((Canvas)navigator).repaint(textWidth, AppState.screenHeight-2*lineHeight, textWidth+12, AppState.screenHeight-2*lineHeight+12);
				Thread.sleep(1000L);
				}
			}
		catch(Exception e){}
		}
	
	/**
	 * Repeats the static initializer, restoring the metrics and font after
	 * staticSuperCleaningRoutine; it must run before a Layout is built, because the constructor
	 * reads font and the screen size.
	 */
	public static void staticClinitSuperClone()
		{
		MultiME.classLoaded("ac");
		screenWidth =AppState.screenWidth;
		screenHeight =AppState.screenHeight;
		title ="";
		font =AppState.measureGraphics.getFont();
		}
	
	/**
	 * Drops the shared static state. After this, items, focusRegions, pendingLines and font are
	 * null, so layout and painting need a new constructor call after staticClinitSuperClone.
	 * focusIndex is left at 0, not -1.
	 */
	public static void staticSuperCleaningRoutine()
		{
		items=null;
		currentForm=null;
		screenWidth=0;
		screenHeight=0;
		maxContentWidth=0;
		textWidth=0;
		scrollStep=0;
		visibleLineCount=0;
		title=null;
		softKeyLabel=null;
		pendingLines=null;
		focusRegions=null;
		font=null;
		upScrollMargin=0;
		downScrollMargin=0;
		focusIndex=0;		
		lineSpacing=0;
		pageStore=null;
		baseUrl=null;
		}
	}
