/*
 * Paints a button sized to its label: an outer frame, a white to light-blue fill, a selection
 * frame that also sets the shared status to Go! when focused, and the label in small plain
 * proportional type.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class GradientButton {

    public GradientButton(String s) {
        active = false;
        text = s;
    }

    public void paint(Graphics g, int i, int j, int k, int l, boolean flag) {
        g.setColor(0, 0, 0);
        g.setFont(Font.getFont(64, 0, 8));
        // The right edge is label width plus 10, e.g. a 40-pixel label at i=5 ends at 55, leaving
        // 6 pixels of padding before the text.
        int i1 = i + g.getFont().stringWidth(text) + 10;
        Borders.drawFrame(g, i, i1, j, l);
        // vertical gradient from white to light blue, one line per row
        for (int j1 = j + 2; j1 <= l - 2; j1++) {
            int rgb[] = GradientColors.interpolate(255, 255, 255, 188, 212, 246, j1, j + 1, l - 1);
            g.setColor(rgb[0], rgb[1], rgb[2]);
            g.drawLine(i + 1, j1, i1 - 1, j1);
        }

        if (flag) {
            Borders.drawSelectedFrame(g, i, i1, j, l);
            StatusMessages.status = "Go!";
        }
        g.setFont(Font.getFont(64, 0, 8));
        g.setColor(0, 0, 0);
        // Anchor 20 is TOP|LEFT.
        g.drawString(text, i + 6, j + 1, 20);
    }

    public static void staticClinitSuperClone() {
        multime.MultiME.classLoaded("ae");
    }
    static {
        MultiME.classLoaded("ae");
    }
    public static void staticSuperCleaningRoutine() {
    }
    public String text;
    public boolean active;
}
