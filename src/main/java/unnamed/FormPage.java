/*
 * Builds one form screen's fields from its screen number and paints them in a scrolled, framed
 * panel. The constructor appends labels, inputs, buttons and checkboxes in order and focuses the
 * first field that can take the focus. Callers then read and write values by index and move the
 * focus with focusNext and focusPrevious. draw lays the fields out by their heights and scrolls in
 * pixels to keep the focused field in view. Focus changes and manual scrolls only record what
 * should happen, and the next draw applies it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.quavovia.Roshan.b;
import multime.MultiME;

/**
 * One built-in form screen (MainCanvas.currentScreen) and the text pages shown as popups (1 About,
 * 8 Contact Request, 12/18/35/36 help, 49 first run). Fields are MenuOption records: caption = label,
 * kind = field type (0 text, 1 password, 5 button, 6 checkbox, 7 static text), command = value (the key of
 * a checkbox), checked, enabled = can take the focus. For the help pages the text is the param.
 */
public class FormPage {

	static {
		// staticClinitSuperClone records the same name again, so MultiME can find this class when
		// it resets statics between runs.
		MultiME.classLoaded("bx");
	}

	// the product name: MainCanvas always passes it as the title of its first page
	private static String brand = null;

	/**
	 * The number the constructor chose the fields by; it is kept for callers and is not used in
	 * drawing.
	 */
	public int screen;
	public String title;

	private Vector fields = new Vector();
	/**
	 * Index of the focused field, or -1 when no field can take the focus.
	 */
	private int focus = -1;
	/**
	 * Pixels the field stack is scrolled up; draw clamps it to the range from 0 to the total
	 * height minus the view height.
	 */
	private int scroll = 0;
	/**
	 * When true, the next draw scrolls just enough to show the focused field and then clears it.
	 * Manual scrolling clears it too, so the view stays where the user put it.
	 */
	private boolean followFocus = true;

	public FormPage(String title, int screen, String param) {
		// Only the first page built in a run sets brand; every later page uses that title in
		// labels such as brand + " Username".
		if (brand == null) {
			brand = title;
		}
		this.title = title;
		this.screen = screen;
		switch (screen) {
			case 1:
				// An unset version still gives the text "Version ".
				text("Version " + (b.appVersion != null ? b.appVersion : ""));
				break;
			case 3:
				text("Add a contact by:");
				button(brand);
				button("Mobile Number");
				button("MSN");
				button("Yahoo!");
				button("AIM");
				break;
			case 4:
				input(brand + " Username", param, 0);
				check("Share my mobile number", "Share Mobile", false);
				button("Add");
				break;
			case 8:
				text((param != null && param.trim().length() > 0 ? param : "A user")
						+ " wants to add you to their contact list.");
				check("Add to my contact list", "Add to Contact List", true);
				check("Share my mobile number", "Share Mobile", false);
				button("Allow");
				button("Reject");
				button("View User");
				break;
			case 9:
				input("Display Name", null, 0);
				input(brand + " Username", null, 0);
				input("Mobile Number", null, 0);
				input("MSN Username", null, 0);
				input("Yahoo! ID", null, 0);
				input("AIM Username", null, 0);
				button("Update");
				break;
			case 11:
				input("Room Name", null, 0);
				button("Create");
				button("Help?");
				break;
			case 13:
				input("Server", MainCanvas.getServerSetting(1), 0);
				input("Port", MainCanvas.getServerSetting(2), 0);
				button("Connect");
				break;
			case 14:
				input("Mobile Number", null, 0);
				button("Submit");
				break;
			case 15:
				input("Username", null, 0);
				input("Password", null, 1);
				check("Save Password", "Save Password", MainCanvas.getSetting(1) == 1);
				button("Login");
				button("Register");
				button("Forgot Details");
				button("Connection Type");
				break;
			case 17:
				input("Destination Number", null, 0);
				input("Origin Number", null, 0);
				button("Call");
				button("Help?");
				break;
			case 22:
				input("Username", null, 0);
				input("Password", null, 1);
				if (param != null) {
					text("Sign in at login:");
					// The network name in param picks which stored setting gives the initial tick:
					// two names map to 4 and 5, and any other name maps to 7.
					check(param, param, MainCanvas.getSetting(param.equals("MSN") ? 4 : param.equals("Yahoo!") ? 5 : 7) == 1);
				}
				check("Show offline contacts", "Show offline contacts", MainCanvas.getSetting(6) == 1);
				button("Save");
				break;
			case 23:
				input("Mobile Number", null, 0);
				input("Your name", null, 0);
				button("Invite");
				break;
			case 30:
				input("Username", null, 0);
				input("Password", null, 0);
				input("Mobile Number", null, 0);
				check("I agree to the Terms and Conditions", "TC", false);
				button("Submit");
				button("Help?");
				break;
			case 34:
				input("Room Name", null, 0);
				button("Search");
				button("Help?");
				break;
			case 40:
				input("Mobile Number", MainCanvas.originNumber, 0);
				button("Send");
				break;
			case 41:
				text("Enter the code sent by SMS.");
				button("Enter Code");
				button("Resend Code");
				button("Remind me later");
				break;
			case 42:
				button("TCP");
				button("HTTP");
				button("Manual");
				break;
			case 43:
				button("Login");
				button("Registration");
				break;
			case 49:
				text("Next: choose how to connect.");
				break;
			default:
				// Help and other text pages; a null param gives a page with no fields.
				if (param != null) {
					text(param);
				}
				break;
		}
		// Scanning from the end leaves focus at the lowest enabled index. On screen 8, where field
		// 0 is static text, focus becomes 1; pages of text alone keep -1.
		for (int i = fields.size() - 1; i >= 0; i--) {
			if (field(i).enabled) {
				focus = i;
			}
		}
	}

	private void text(String text) {
		// Static text is created disabled, so focus moves never stop on it.
		fields.addElement(new MenuOption(false, text, 7, null));
	}

	private void input(String label, String value, int type) {
		fields.addElement(new MenuOption(true, label, type, value));
	}

	private void button(String label) {
		fields.addElement(new MenuOption(true, label, 5, null));
	}

	private void check(String label, String key, boolean checked) {
		// The key goes into the value slot, so getValue returns it for a checkbox.
		fields.addElement(new MenuOption(true, checked, label, 6, key));
	}

	private MenuOption field(int index) {
		return (MenuOption) fields.elementAt(index);
	}

	public int getFieldCount() {
		return fields.size();
	}

	public int getFieldType(int index) {
		// Out-of-range indexes give -1 here; getValue, setValue, isChecked and setChecked do no
		// such check.
		return index >= 0 && index < fields.size() ? field(index).kind : -1;
	}

	public String getLabel(int index) {
		return index >= 0 && index < fields.size() ? field(index).caption : null;
	}

	public String getValue(int index) {
		return field(index).command;
	}

	public void setValue(int index, String value) {
		field(index).command = value;
	}

	public boolean isChecked(int index) {
		return field(index).checked;
	}

	public void setChecked(int index, boolean checked) {
		field(index).checked = checked;
	}

	public int getFocusedIndex() {
		// -1 maps to 0, so callers get 0 on pages with nothing focusable.
		return focus < 0 ? 0 : focus;
	}

	public void setFocus(int index) {
		focus = index;
		// The new focus changes scrolling only on the next draw.
		followFocus = true;
	}

	// Next field that takes the focus; past the last one the page scrolls.
	public void focusNext() {
		// From focus -1 the search starts at field 0. With no enabled field further down, the key
		// scrolls instead, which reveals text below the last button.
		for (int i = focus + 1; i < fields.size(); i++) {
			if (field(i).enabled) {
				setFocus(i);
				return;
			}
		}
		scrollDown();
	}

	public void focusPrevious() {
		for (int i = focus - 1; i >= 0; i--) {
			if (field(i).enabled) {
				setFocus(i);
				return;
			}
		}
		// Above the first enabled field the page scrolls up instead, for example to show the text
		// that comes before it.
		scrollUp();
	}

	public void setLoginFields(String user, String password) {
		for (int i = 0; i < fields.size(); i++) {
			// Matches kinds 0 and 1 with exactly these captions. On screens such as 15 only
			// "Username" and "Password" are filled; a label such as brand + " Username" is not.
			if (field(i).kind <= 1 && field(i).caption.equals("Username")) {
				field(i).command = user;
			} else if (field(i).kind <= 1 && field(i).caption.equals("Password")) {
				field(i).command = password;
			}
		}
	}

	public void scrollUp() {
		// Moves one line height and never goes below 0; draw applies the upper bound.
		scroll = Math.max(0, scroll - font().getHeight());
		followFocus = false;
	}

	public void scrollDown() {
		scroll += font().getHeight();
		followFocus = false;
	}

	private static Font font() {
		return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	/**
	 * Must agree with drawField. An input is a label line plus a box from lh+1 to 2*lh+5, so with
	 * lh 14 it takes 38 pixels. A button takes lh+9 = 23. A checkbox takes at least 14+5 for its
	 * 12-pixel box. Text takes one lh per wrapped line plus 4.
	 */
	private int fieldHeight(int index, Font font, int width) {
		MenuOption f = field(index);
		int lh = font.getHeight();
		switch (f.kind) {
			case 0:
			case 1:
				return 2 * lh + 10;
			case 5:
				return lh + 9;
			case 6:
				return Math.max(PopupMenu.wrapText(f.caption, font, width - 16).size() * lh, 14) + 5;
			default:
				return PopupMenu.wrapText(f.caption != null ? f.caption : "", font, width).size() * lh + 4;
		}
	}

	// Full screen: title bar, then the fields in the framed white area, scrolled to keep the focus seen.
	public void draw(Graphics g) {
		int w = MainCanvas.screenWidth;
		int h = MainCanvas.screenHeight;
		int top = MainCanvas.contentTop;
		g.setClip(0, 0, w, h);
		Painter.drawTitle(g, title, top, false);
		g.setColor(142, 179, 231);
		g.fillRect(0, top, w, h - top);
		Painter.drawFrame(g, 2, w - 2, top + 2, h - 2);
		Font font = font();
		int left = 6;
		int right = w - 10;
		int viewTop = top + 5;
		int viewHeight = h - top - 9;
		// ys[i] is the top of field i within the stack and ys[n] is the total height; one-line
		// text followed by a button, with lh 14, gives {0, 18, 41}.
		int[] ys = new int[fields.size() + 1];
		for (int i = 0; i < fields.size(); i++) {
			ys[i + 1] = ys[i] + fieldHeight(i, font, right - left);
		}
		int total = ys[fields.size()];
		// The bottom is brought into view first and then the top, so a field taller than the view
		// shows its top.
		if (followFocus && focus >= 0) {
			if (ys[focus + 1] > scroll + viewHeight) {
				scroll = ys[focus + 1] - viewHeight;
			}
			if (ys[focus] < scroll) {
				scroll = ys[focus];
			}
			followFocus = false;
		}
		// The inner min comes first, so content shorter than the view (total 100, view 150) gives
		// min(scroll, -50) and then 0.
		scroll = Math.max(0, Math.min(scroll, total - viewHeight));
		// Fields that straddle the frame edge are cut off at the inside of the frame.
		g.setClip(3, top + 3, w - 6, h - top - 6);
		for (int i = 0; i < fields.size(); i++) {
			// Fields wholly above or below the view are not drawn.
			if (ys[i + 1] > scroll && ys[i] < scroll + viewHeight) {
				drawField(g, field(i), i == focus, left, right, viewTop + ys[i] - scroll, font);
			}
		}
		if (scroll > 0) {
			MainCanvas.drawUpArrow(g, w - 6, top + 5);
		}
		if (scroll + viewHeight < total) {
			MainCanvas.drawDownArrow(g, w - 6, h - 4);
		}
		// The full-screen clip is restored for whatever paints after the form.
		g.setClip(0, 0, w, h);
	}

	private void drawField(Graphics g, MenuOption f, boolean focused, int left, int right, int y, Font font) {
		int lh = font.getHeight();
		Font bold = Font.getFont(font.getFace(), Font.STYLE_BOLD, font.getSize());
		g.setFont(font);
		switch (f.kind) {
			case 0:
			case 1: {
				// The label of the focused input is bold.
				g.setFont(focused ? bold : font);
				g.setColor(0, 0, 0);
				g.drawString(MainCanvas.truncate(f.caption, right - left, g), left, y, Graphics.TOP | Graphics.LEFT);
				g.setFont(font);
				Painter.drawFrame(g, left, right, y + lh + 1, y + 2 * lh + 5);
				if (focused) {
					Painter.drawFocus(g, left, right, y + lh + 1, y + 2 * lh + 5);
				}
				String value = f.command != null ? f.command : "";
				if (f.kind == 1) {
					// The mask has one star per character, so the length of the value stays
					// visible.
					StringBuffer masked = new StringBuffer();
					for (int i = 0; i < value.length(); i++) {
						masked.append('*');
					}
					value = masked.toString();
				}
				g.setColor(0, 0, 0);
				g.drawString(MainCanvas.truncate(value, right - left - 6, g), left + 3, y + lh + 3, Graphics.TOP | Graphics.LEFT);
				break;
			}
			case 5: {
				// The button is sized to its caption, with 6 pixels on each side.
				int x2 = left + font.stringWidth(f.caption) + 12;
				int y2 = y + lh + 5;
				Painter.drawFrame(g, left, x2, y, y2);
				Painter.drawGradient(g, left + 1, x2 - 1, y + 1, y2 - 1, 255, 255, 255, 188, 212, 246);
				if (focused) {
					Painter.drawFocus(g, left, x2, y, y2);
				}
				g.setColor(0, 0, 0);
				g.drawString(f.caption, left + 6, y + 3, Graphics.TOP | Graphics.LEFT);
				break;
			}
			case 6: {
				Painter.drawFrame(g, left, left + 11, y + 1, y + 12);
				if (focused) {
					Painter.drawFocus(g, left, left + 11, y + 1, y + 12);
				}
				if (f.checked) {
					g.setColor(51, 85, 153);
					// Two passes one pixel apart draw a tick two pixels thick.
					for (int i = 0; i < 2; i++) {
						g.drawLine(left + 3, y + 5 + i, left + 5, y + 7 + i);
						g.drawLine(left + 5, y + 7 + i, left + 9, y + 3 + i);
					}
				}
				g.setColor(0, 0, 0);
				Vector lines = PopupMenu.wrapText(f.caption, font, right - left - 16);
				for (int i = 0; i < lines.size(); i++) {
					g.drawString((String) lines.elementAt(i), left + 16, y + i * lh, Graphics.TOP | Graphics.LEFT);
				}
				break;
			}
			default: {
				g.setColor(0, 0, 0);
				Vector lines = PopupMenu.wrapText(f.caption != null ? f.caption : "", font, right - left);
				for (int i = 0; i < lines.size(); i++) {
					g.drawString((String) lines.elementAt(i), left, y + i * lh, Graphics.TOP | Graphics.LEFT);
				}
				break;
			}
		}
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("bx");
		// Puts brand back to its initial null, so the first page of the next run captures its
		// title again.
		brand = null;
	}

	public static void staticSuperCleaningRoutine() {
		// When an application ends, brand is dropped along with the rest of its statics.
		brand = null;
	}
}
