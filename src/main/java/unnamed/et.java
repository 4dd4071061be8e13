/*
 * A piece of text that remembers the font style, size and color the graphics context had when it
 * was made, and draws with them again.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class et {

	public String text;
	public int color;
	public int fontStyle = 0;
	public int fontSize;

	static {
		MultiME.classLoaded("et");
	}

	public et(Graphics graphics, String text) {
		this.fontStyle = graphics.getFont().getStyle();

		this.text = text;
		this.color = graphics.getColor();
		this.fontSize = graphics.getFont().getSize();
	}

	/**
	 * Face 64 is proportional and anchor 20 is top-left. When selected, a filled box the size of
	 * the text, with a dotted outline, goes behind it, and the status text becomes Open link.
	 */
	public void paint(Graphics graphics, int x, int y, boolean selected) {
		graphics.setFont(Font.getFont(64, this.fontStyle, this.fontSize));

		if (selected) {
			graphics.setColor(14017530);
			graphics.fillRect(x, y, graphics.getFont().stringWidth(this.text), graphics.getFont().getHeight());
			graphics.setColor(0, 0, 0);
			graphics.setStrokeStyle(1);
			graphics.drawRect(x, y, graphics.getFont()
					.stringWidth(this.text), graphics.getFont()
					.getHeight());
			ChatSession.statusText = "Open link";

			graphics.setStrokeStyle(0);
		}

		graphics.setColor(this.color);
		graphics.drawString(this.text, x, y, 20);
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("et");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
