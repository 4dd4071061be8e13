/*
 * A checkbox with a label and a checked state that draws itself as a 12 by 12 icon.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class er {

	public String label;
	public boolean checked = false;

	static {
		MultiME.classLoaded("er");
	}

	public er(String label, boolean checked) {
		this.label = label;
		this.checked = checked;
	}

	public void paint(Graphics graphics, int x, int y, boolean selected) {
		if (selected) {
			// Selected boxes use icons 3 and 4 and others use 1 and 2, taking the higher one when
			// checked. The icon is drawn one pixel below y.
			int icon = this.checked ? 4 : 3;
			graphics.drawRGB(MainCanvas2.getIcon(icon), 0, 12, x, y + 1, 12, 12, true);
		} else {
			int icon = this.checked ? 2 : 1;
			graphics.drawRGB(MainCanvas2.getIcon(icon), 0, 12, x, y + 1, 12, 12, true);
		}
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("er");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
