/*
 * Keeps a labelled on/off state and draws it as a 12x12 icon from IconData, picked by whether it
 * is checked and whether it has focus.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class ToggleIcon {

    public ToggleIcon(String s, boolean flag) {
        checked = false;
        label = s;
        checked = flag;
    }

    /**
     * Draws one pixel below j with alpha processing on; scanline 12 matches the icon width.
     */
    public void paint(Graphics g, int i, int j, boolean flag) {
        // icons 3/4 are the focused variants of 1/2
        if (flag) g.drawRGB(IconData.getIconPixels(checked ? 4 : 3), 0, 12, i, j + 1, 12, 12, true);
        else g.drawRGB(IconData.getIconPixels(checked ? 2 : 1), 0, 12, i, j + 1, 12, 12, true);
    }

    public static void staticClinitSuperClone() {
        multime.MultiME.classLoaded("ab");
    }
    static {
        MultiME.classLoaded("ab");
    }
    public static void staticSuperCleaningRoutine() {
    }
    public String label;
    public boolean checked;
}
