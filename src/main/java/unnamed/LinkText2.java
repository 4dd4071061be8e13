/*
 * Paints one piece of link text using the font style, size and colour captured at creation. When
 * focused, it first draws a highlight box sized to the text and sets the shared status text.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class LinkText2
{

	/**
	 * Takes a snapshot of the font style, size and colour in effect on the Graphics, so the link
	 * keeps that look even after the caller changes them.
	 */
	public LinkText2(Graphics g2d, String s)
	{
		style = 0;
		style = g2d.getFont().getStyle();
		text = s;
		color = g2d.getColor();
		size = g2d.getFont().getSize();
	}

	public void paint(Graphics g2d, int i, int j, boolean focused)
	{
		g2d.setFont(Font.getFont(64, style, size));
		if (focused)
		{
			g2d.setColor(14017530);
			g2d.fillRect(i, j, g2d.getFont().stringWidth(text), g2d.getFont()
				.getHeight());
			g2d.setColor(0, 0, 0);
			g2d.setStrokeStyle(1);
			g2d.drawRect(i, j, g2d.getFont().stringWidth(text), g2d.getFont()
				.getHeight());
			HtmlPageView.statusText = "Open link";
			// Stroke style goes back to solid after the outline so that later drawing on this
			// Graphics is not dotted.
			g2d.setStrokeStyle(0);
		}
		g2d.setColor(color);
		g2d.drawString(text, i, j, 20);
	}

	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("do");
	}

	public static void staticSuperCleaningRoutine()
	{
	}

	static
	{
		MultiME.classLoaded("do");
	}

	public int style;
	public String text;
	public int color;
	public int size;
}
