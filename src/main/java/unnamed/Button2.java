/*
 * Draws a push button whose width follows its label: a frame, a fill whose color is computed row
 * by row with ContactPanel.interpolateColor, an optional focus frame that also sets the page
 * status text, and the label in a small proportional font.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Button2 {
	static {
		multime.MultiME.classLoaded("he");
	}

	public String label;
	public boolean selected = false;

	public Button2(String label)
	{
		this.label = label;
	}

	public void paint(Graphics g, int x, int y, int width, int height, boolean focused)
	{
		g.setColor(0, 0, 0);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		// The width argument is replaced, so the button is always the label's pixel width plus
		// ten, which leaves room for the six-pixel left inset of the label.
		width = g.getFont().stringWidth(label) + 10;

		HtmlUtils.drawFrame(g, x, x + width, y, height);
		for (int row = y + 2; row <= height - 2; row++) {
			int[] col = ContactPanel.interpolateColor(255, 255, 255, 188, 212, 246, row, y + 1, height - 1);
			g.setColor(col[0], col[1], col[2]);
			g.drawLine(x + 1, row, x + width - 1, row);
		}
		if (focused) {
			HtmlUtils.drawFocusFrame(g, x, x + width, y, height);
			HtmlPageView2.statusText = "Go!";
		}
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.setColor(0, 0, 0);
		g.drawString(label, x + 6, y + 1, Graphics.TOP | Graphics.LEFT);
	}
public static void staticClinitSuperClone() {
    multime.MultiME.classLoaded("he");
}
public static void staticSuperCleaningRoutine() {
}
}
