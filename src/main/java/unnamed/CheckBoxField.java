/*
 * Keeps a named on/off state for a form checkbox and paints it as a 12x12 icon picked by state and
 * focus; buildRequest reads name and checked when the form is sent.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class CheckBoxField {

    public CheckBoxField(String s, boolean flag) {
        checked = false;
        name = s;
        checked = flag;
    }

    /**
     * The pixels are drawn one pixel lower than j, with alpha blending on, and scanline 12 matches
     * the icon width.
     */
    public void paint(Graphics g, int i, int j, boolean flag) {
        // icons 3/4 are the focused variants of 1/2
        if (flag) g.drawRGB(MainCanvas.getIcon(checked ? 4 : 3), 0, 12, i, j + 1, 12, 12, true);
        else g.drawRGB(MainCanvas.getIcon(checked ? 2 : 1), 0, 12, i, j + 1, 12, 12, true);
    }

    public static void staticClinitSuperClone() {
        multime.MultiME.classLoaded("bc");
    }
    static {
        MultiME.classLoaded("bc");
    }
    public static void staticSuperCleaningRoutine() {
    }
    public String name;
    public boolean checked;
}
