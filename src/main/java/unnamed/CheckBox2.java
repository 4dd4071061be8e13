/*
 * Holds a check box's label and checked state, and paints it as a 12x12 tile taken from the
 * messenger canvas tile set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class CheckBox2
{

	public CheckBox2(String name, boolean state)
	{
		checked = false;
		label = name;
		checked = state;
	}

	public void paint(Graphics g2d, int i, int j, boolean focused)
	{
		// Tiles 1 and 2 are unfocused unchecked and checked, and 3 and 4 are the focused pair. The
		// tile is drawn one pixel below j, with alpha.
		if (focused)
			g2d.drawRGB(MessengerCanvas2.getTile(checked ? 4 : 3), 0, 12, i,
				j + 1, 12, 12, true);
		else
			g2d.drawRGB(MessengerCanvas2.getTile(checked ? 2 : 1), 0, 12, i,
				j + 1, 12, 12, true);
	}

	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("dm");
	}

	public static void staticSuperCleaningRoutine()
	{
	}

	static
	{
		MultiME.classLoaded("dm");
	}

	public String label;
	public boolean checked;
}
