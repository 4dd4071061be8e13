/*
 * Draws a hyperlink's text in the color, style and size that were set on the Graphics when it was
 * created, always in the proportional face.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class LinkLabel5 {
	static {
		multime.MultiME.classLoaded("hd");
	}

	public String text;
	public int color;
	public int fontStyle = Font.STYLE_PLAIN;
	public int fontSize;

	public LinkLabel5(Graphics g, String text)
	{
		fontStyle = g.getFont().getStyle();
		this.text = text;
		color = g.getColor();
		fontSize = g.getFont().getSize();
	}

	public void paint(Graphics g, int x, int y, boolean focused)
	{
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, fontStyle, fontSize));
		// Focus adds a light-blue box with a dotted outline, sized to the text. It also sets the
		// link status text and restores the solid stroke before the label is drawn.
		if (focused) {
			g.setColor(0xD5E3FA);
			g.fillRect(x, y, g.getFont().stringWidth(text), g.getFont().getHeight());
			g.setColor(0, 0, 0);
			g.setStrokeStyle(Graphics.DOTTED);
			g.drawRect(x, y, g.getFont().stringWidth(text), g.getFont().getHeight());
			HtmlPageView2.statusText = "Open link";
			g.setStrokeStyle(Graphics.SOLID);
		}			
		g.setColor(color);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}
public static void staticClinitSuperClone() {
    multime.MultiME.classLoaded("hd");
}
public static void staticSuperCleaningRoutine() {
}
}
