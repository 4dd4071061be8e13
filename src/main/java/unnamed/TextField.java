package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/**
 * An HTML textarea. cols holds the pixel width of the box (FormContext maps the cols attribute
 * 5, 7 and 10 to it); the box is rows lines of FormContext.lineSpacing high.
 */
public class TextField {
	public String name;
	public String text;
	public String label;
	public int rows;
	public int cols;

	static {
		MultiME.classLoaded("bo");
	}

	public TextField() {
		rows = 2;
		cols = FormContext.pageWidth - 2 * 2;
	}

	// Same look as TextInput.paint, with the text wrapped over the lines of the box.
	public void paint(Graphics g, int left, int top, int right, int bottom, boolean focused) {
		Painter.drawFrame(g, left, right, top, bottom);
		if (focused) {
			Painter.drawFocus(g, left, right, top, bottom);
			if (label != null) {
				FormContext.statusText = label;
			}
		}
		g.setColor(0, 0, 0);
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g.setFont(font);
		if (text == null) {
			return;
		}
		int lineHeight = font.getHeight() + 2;
		int maxLines = (bottom - top) / lineHeight;
		if (maxLines < 1) {
			maxLines = 1;
		}
		int width = right - left - 6;
		Vector lines = PopupMenu.wrapText(Painter.replaceText(text, "\r", ""), font, width);
		for (int i = 0; i < lines.size() && i < maxLines; i++) {
			String line = (String) lines.elementAt(i);
			// The last visible line shows that more text follows.
			if (i == maxLines - 1 && i < lines.size() - 1) {
				line = MainCanvas.truncate(line + "...", width, g);
			}
			g.drawString(line, left + 2, top + 1 + i * lineHeight, Graphics.LEFT | Graphics.TOP);
		}
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("bo");
	}

	public static void staticSuperCleaningRoutine() {}
}
