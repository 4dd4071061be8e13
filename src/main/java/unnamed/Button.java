/*
 * Paints a push button whose width follows its label: a black outline, a white-to-light-blue
 * gradient inside, a frame when focused, then the label. Painting it focused also sets the shared
 * HTML view status text. The static initializer and staticClinitSuperClone both make the same
 * classLoaded call.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class Button
{

	public Button(String s)
	{
		pressed = false;
		label = s;
	}

	public void paint(Graphics g2d, int i, int j, int k, int l, boolean focused)
	{
		g2d.setColor(0, 0, 0);
		g2d.setFont(Font.getFont(64, 0, 8));
		// The right edge is the left edge plus the label width plus 10, which leaves 6 pixels
		// before the text (drawn at i + 6) and 4 after it.
		int i1 = i + g2d.getFont().stringWidth(label) + 10;
		Painter2.drawFill(g2d, i, i1, j, l);
		// Vertical gradient from white to light blue
		for (int j1 = j + 2; j1 <= l - 2; j1++)
		{
			// Each row gets its colour from its position between j + 1 and l - 1, so the top row
			// is nearest white and the bottom row nearest the light blue.
			int ai[] = ContactListView.computeGradient(255, 255, 255, 188, 212, 246,
				j1, j + 1, l - 1);
			g2d.setColor(ai[0], ai[1], ai[2]);
			g2d.drawLine(i + 1, j1, i1 - 1, j1);
		}

		if (focused)
		{
			Painter2.drawFrame(g2d, i, i1, j, l);
			HtmlPageView.statusText = "Go!";
		}
		g2d.setFont(Font.getFont(64, 0, 8));
		g2d.setColor(0, 0, 0);
		g2d.drawString(label, i + 6, j + 1, 20);
	}

	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("dp");
	}

	public static void staticSuperCleaningRoutine()
	{
	}

	static
	{
		MultiME.classLoaded("dp");
	}

	public String label;
	public boolean pressed;
}
