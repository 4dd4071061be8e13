/*
 * Keeps either a list of menu rows or a wrapped text, and recomputes the box size through layout
 * after each content change (constructor, addItem, a valid setItem, setText), so width, height and
 * visibleRows match what draw will paint. selected and top are the only state the move methods
 * change: selected points at a selectable row, and top is the scroll offset that keeps that row
 * inside the visibleRows window. In text mode the same keys scroll the lines instead.
 * startAnimation runs a thread that advances step and repaints every 300 ms; draw turns step into
 * the lit square of the progress bar.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/**
 * A menu or a dialog drawn over the canvas. A menu holds items (icon, label, state, right-hand value,
 * tag); a null label is a separator. A dialog (info 20, error 21, confirm 22, progress 23, ...) holds a
 * word-wrapped text instead; the progress dialog animates while its animation thread runs. MainCanvas
 * sets the clip to the centred box of width x height before calling draw.
 */
public class PopupMenu implements Runnable {

	static {
		MultiME.classLoaded("ca");
	}

	/**
	 * Box size in pixels, set only by layout; draw fills exactly this area from the clip origin.
	 */
	public int width;
	public int height;

	private MainCanvas canvas;
	/**
	 * 23 is the only value layout and draw single out: it reserves 12 extra pixels and paints the
	 * progress squares, and run animates only while the canvas is in state 23.
	 */
	private int type;
	private String title;
	private int returnState;
	// each item: Integer icon, String label, Byte state, String value, Integer tag
	private Vector items = new Vector();
	/**
	 * Index of the highlighted item, or -1 while no item is selectable (only separators or
	 * disabled items).
	 */
	private int selected = -1;
	/**
	 * Index of the first visible item, or of the first visible line in text mode.
	 */
	private int top = 0;
	private int visibleRows = 0;
	private String text = null;
	/**
	 * Non-null only after setText; its presence switches move, layout and draw from menu mode to
	 * text mode.
	 */
	private Vector lines = null;
	private boolean animating = false;
	/**
	 * Frame counter; draw lights square step % 8.
	 */
	private int step = 0;

	public PopupMenu(MainCanvas canvas, int type, String title, int returnState) {
		this.canvas = canvas;
		this.type = type;
		this.title = title;
		this.returnState = returnState;
		layout();
	}

	public void addItem(int icon, String label, byte state, String value, int tag) {
		items.addElement(new Object[] { new Integer(icon), label, new Byte(state), value, new Integer(tag) });
		// The first selectable item added becomes the selection, so separators and disabled items
		// are skipped: adding a separator and then "Open" selects index 1.
		if (selected == -1 && isSelectable(items.size() - 1)) {
			selected = items.size() - 1;
		}
		layout();
	}

	public void setItem(int index, int icon, String label, byte state, String value, int tag) {
		if (index >= 0 && index < items.size()) {
			items.setElementAt(new Object[] { new Integer(icon), label, new Byte(state), value, new Integer(tag) }, index);
			layout();
		}
	}

	private Object[] item(int index) {
		return index >= 0 && index < items.size() ? (Object[]) items.elementAt(index) : null;
	}

	public String getLabel(int index) {
		return item(index) == null ? null : (String) item(index)[1];
	}

	public int getId(int index) {
		return item(index) == null ? -1 : ((Integer) item(index)[0]).intValue();
	}

	public int getTag(int index) {
		return item(index) == null ? -1 : ((Integer) item(index)[4]).intValue();
	}

	public boolean isDisabled(int index) {
		// Byte state 2 means disabled; an index outside the list counts as disabled too, which
		// makes isSelectable false.
		return item(index) == null || ((Byte) item(index)[2]).byteValue() == 2;
	}

	private boolean isSelectable(int index) {
		return getLabel(index) != null && !isDisabled(index);
	}

	public int getSelectedIndex() {
		return selected;
	}

	/**
	 * Selects the first selectable item and scrolls just far enough to show it: with visibleRows 4
	 * and the first selectable item at 5, top becomes 2.
	 */
	public void resetSelection() {
		selected = -1;
		top = 0;
		for (int i = 0; i < items.size() && selected == -1; i++) {
			if (isSelectable(i)) {
				selected = i;
			}
		}
		if (selected >= visibleRows) {
			top = selected - visibleRows + 1;
		}
	}

	// In a dialog UP and DOWN scroll the text; in a menu they move to the previous or next
	// selectable item, wrapping around.
	public void moveUp() {
		move(-1);
	}

	public void moveDown() {
		move(1);
	}

	private void move(int direction) {
		if (lines != null) {
			// Clamped to 0..lines.size()-visibleRows; layout caps visibleRows at lines.size() and
			// wrapText returns at least one line, so the upper bound is never negative.
			top = Math.max(0, Math.min(top + direction, lines.size() - visibleRows));
			return;
		}
		int count = items.size();
		for (int n = 1; n <= count; n++) {
			// With no selection, DOWN starts from -1 so n=1 tests index 0, and UP starts from 0 so
			// n=1 tests the last index; adding count*n keeps the sum non-negative before %.
			// Example, count 5, selected 1, UP: n=1 gives 0, n=2 gives (1-2+10)%5=4.
			int i = ((selected < 0 ? (direction > 0 ? -1 : 0) : selected) + direction * n + count * n) % count;
			if (isSelectable(i)) {
				selected = i;
				break;
			}
		}
		// Nothing is selectable, so there is nothing to scroll into view.
		if (selected < 0) {
			return;
		}
		if (selected < top) {
			top = selected;
		} else if (selected >= top + visibleRows) {
			top = selected - visibleRows + 1;
		}
	}

	public int size() {
		return items.size();
	}

	public int getReturnState() {
		return returnState;
	}

	public void setText(String text) {
		this.text = text == null ? "" : text;
		top = 0;
		layout();
	}

	public void setMessage(String text) {
		setText(text);
	}

	public void startAnimation() {
		if (!animating) {
			animating = true;
			new Thread(this).start();
		}
	}

	public void stopAnimation() {
		animating = false;
	}

	// Animation thread: steps the progress bar while this dialog is the one on screen.
	public void run() {
		// The loop also ends once the canvas shows another popup or leaves state 23, so a replaced
		// dialog's thread stops by itself.
		while (animating && canvas.inviteMenu == this && canvas.getActionState() == 23) {
			step++;
			canvas.repaint();
			try {
				Thread.sleep(300L);
			} catch (Exception e) {
			}
		}
		// Cleared on every exit so a later startAnimation can start a new thread.
		animating = false;
	}

	private static Font font() {
		return MainCanvas.smallFont != null ? MainCanvas.smallFont : Font.getDefaultFont();
	}

	private static Font titleFont() {
		return Font.getFont(font().getFace(), Font.STYLE_BOLD, font().getSize());
	}

	private int rowHeight() {
		// At least 12 pixels, the icon size, plus a 2-pixel gap.
		return Math.max(font().getHeight(), 12) + 2;
	}

	private int titleHeight() {
		return titleFont().getHeight() + 4;
	}

	// Works out width and height (and the wrapped text of a dialog) from the content.
	private void layout() {
		Font font = font();
		int maxWidth = MainCanvas.screenWidth - 10;
		int maxHeight = MainCanvas.contentHeight - 6;
		int row = rowHeight();
		if (text != null) {
			width = maxWidth;
			lines = wrapText(text, font, width - 10);
			int extra = type == 23 ? 12 : 0;
			// Example: maxHeight 194, title height 18, progress extra 12, font height 14 gives
			// (194-18-8-12)/14 = 11 rows at most.
			visibleRows = Math.max(1, Math.min(lines.size(), (maxHeight - titleHeight() - 8 - extra) / font.getHeight()));
			height = titleHeight() + visibleRows * font.getHeight() + 8 + extra;
			return;
		}
		// Each row needs 12 pixels of padding, 14 more when its id is non-negative, the label, and
		// the value plus an 8-pixel gap; the widest row or title wins, then it is kept between
		// half the screen and the screen width minus 10.
		width = title != null ? titleFont().stringWidth(title) + 12 : 0;
		for (int i = 0; i < items.size(); i++) {
			String label = getLabel(i);
			String value = (String) item(i)[3];
			int w = 12 + (getId(i) >= 0 ? 14 : 0) + (label != null ? font.stringWidth(label) : 0)
					+ (value != null ? font.stringWidth(value) + 8 : 0);
			width = Math.max(width, w);
		}
		width = Math.min(maxWidth, Math.max(width, MainCanvas.screenWidth / 2));
		visibleRows = Math.max(1, Math.min(items.size(), (maxHeight - titleHeight() - 4) / row));
		height = titleHeight() + visibleRows * row + 4;
	}

	public void draw(Graphics g) {
		int x = g.getClipX();
		int y = g.getClipY();
		Font font = font();
		g.setColor(242, 245, 251);
		g.fillRect(x, y, width, height);
		int th = titleHeight();
		Painter.drawGradient(g, x, x + width, y, y + th - 1, 51, 85, 153, 136, 170, 221);
		if (title != null) {
			g.setFont(titleFont());
			g.setColor(255, 255, 255);
			g.drawString(MainCanvas.truncate(title, width - 8, g), x + width / 2, y + 2, Graphics.TOP | Graphics.HCENTER);
		}
		g.setFont(font);
		int cy = y + th + 2;
		if (lines != null) {
			g.setColor(0, 0, 0);
			for (int i = top; i < lines.size() && i < top + visibleRows; i++) {
				g.drawString((String) lines.elementAt(i), x + 5, cy, Graphics.TOP | Graphics.LEFT);
				cy += font.getHeight();
			}
			if (type == 23) {
				int n = 8;
				// Eight 6-pixel squares spaced 8 pixels apart and centred in the box.
				int bx = x + (width - n * 8) / 2;
				for (int i = 0; i < n; i++) {
					if (i == step % n) {
						g.setColor(251, 202, 106);
					} else {
						g.setColor(188, 212, 246);
					}
					g.fillRect(bx + i * 8, cy + 4, 6, 6);
				}
			}
			drawArrows(g, x, y, lines.size());
		} else {
			int row = rowHeight();
			for (int i = top; i < items.size() && i < top + visibleRows; i++) {
				String label = getLabel(i);
				if (label == null) {
					g.setColor(136, 170, 221);
					g.drawLine(x + 4, cy + row / 2, x + width - 5, cy + row / 2);
				} else {
					if (i == selected) {
						g.setColor(188, 212, 246);
						g.fillRect(x + 2, cy, width - 5, row - 1);
						g.setColor(51, 85, 153);
						g.drawRect(x + 2, cy, width - 5, row - 1);
					}
					int lx = x + 5;
					int[] icon = MainCanvas.getIcon(getId(i));
					if (icon != null) {
						// Icons are 12x12 ARGB arrays drawn with alpha; the label only moves right
						// when an icon is found.
						g.drawRGB(icon, 0, 12, lx, cy + (row - 12) / 2, 12, 12, true);
						lx += 14;
					}
					String value = (String) item(i)[3];
					int vw = value != null ? font.stringWidth(value) + 8 : 0;
					if (isDisabled(i)) {
						g.setColor(150, 150, 150);
					} else {
						g.setColor(0, 0, 0);
					}
					// The label is truncated to the space left of the right-aligned value.
					g.drawString(MainCanvas.truncate(label, x + width - 5 - vw - lx, g), lx, cy + 1, Graphics.TOP | Graphics.LEFT);
					if (value != null) {
						g.drawString(value, x + width - 5, cy + 1, Graphics.TOP | Graphics.RIGHT);
					}
				}
				cy += row;
			}
			drawArrows(g, x, y, items.size());
		}
		g.setColor(51, 85, 153);
		g.drawRect(x, y, width - 1, height - 1);
	}

	private void drawArrows(Graphics g, int x, int y, int count) {
		if (top > 0) {
			MainCanvas.drawUpArrow(g, x + width - 7, y + titleHeight() + 2);
		}
		// The down arrow shows only while rows remain below the window.
		if (top + visibleRows < count) {
			MainCanvas.drawDownArrow(g, x + width - 7, y + height - 3);
		}
	}

	// Splits text into lines no wider than maxWidth, breaking at spaces where it can and at '\n' (dialogs, the
	// built-in pages, text areas and chats).
	static Vector wrapText(String text, Font font, int maxWidth) {
		// Each '\n' starts a new paragraph, and a trailing '\n' adds an empty last line ("a\n"
		// gives "a" and ""). A line that is too wide is shortened one character at a time, but
		// never below one character, so one wide character still makes progress; it then breaks at
		// the last space at or before that point when there is one. The rest is trimmed so the
		// next line does not start with a space.
		Vector result = new Vector();
		int start = 0;
		while (start <= text.length()) {
			int newline = text.indexOf('\n', start);
			String paragraph = text.substring(start, newline < 0 ? text.length() : newline);
			while (paragraph.length() > 0 && font.stringWidth(paragraph) > maxWidth) {
				int end = paragraph.length();
				while (end > 1 && font.stringWidth(paragraph.substring(0, end)) > maxWidth) {
					end--;
				}
				int space = paragraph.lastIndexOf(' ', end);
				if (space > 0) {
					end = space;
				}
				result.addElement(paragraph.substring(0, end));
				paragraph = paragraph.substring(end).trim();
			}
			result.addElement(paragraph);
			if (newline < 0) {
				break;
			}
			start = newline + 1;
		}
		return result;
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("ca");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
