/*
 * Paints a checkbox as one of four 12x12 pixel images, chosen by focus and checked state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Checkbox {
	static {
		multime.MultiME.classLoaded("hb");
	}

	public String label;
	public boolean checked = false;

	public Checkbox(String label, boolean checked)
	{
		this.label = label;
		this.checked = checked;
	}

	public void paint(Graphics g, int x, int y, boolean focused)
	{
		if (focused) {
			// Image index 4 is focused and checked, 3 focused and unchecked, 2 checked and 1
			// unchecked; each is drawn with alpha, one pixel below y.
			g.drawRGB(MainCanvas3.getEmoticonPixels(checked ? 4 : 3), 0, 12, x, y + 1, 12, 12, true);
		} else {
			g.drawRGB(MainCanvas3.getEmoticonPixels(checked ? 2 : 1), 0, 12, x, y + 1, 12, 12, true);
		}
	}
public static void staticClinitSuperClone() {
    multime.MultiME.classLoaded("hb");
}
public static void staticSuperCleaningRoutine() {
}
}
