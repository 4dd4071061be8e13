/*
 * Draws a label button whose width follows the text: Painter frames it, each inner row gets an
 * interpolated color, and focus adds a selected frame and sets FormContext.statusText to Go!
 * before the label is drawn on top.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class GradientLabelButton {

    public GradientLabelButton(String s) {
        active = false;
        label = s;
    }

    public void paint(Graphics g, int i, int j, int k, int l, boolean flag) {
        g.setColor(0, 0, 0);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // The frame spans from i to i plus label width plus 10, so a 30-pixel label at i=0 gives a
        // right edge of 40, while j and l bound it vertically.
        int i1 = i + g.getFont().stringWidth(label) + 10;
        Painter.drawFrame(g, i, i1, j, l);
        // vertical gradient from white to light blue, one line per row
        for (int j1 = j + 2; j1 <= l - 2; j1++) {
            int rgb[] = ColorGradient.interpolate(255, 255, 255, 188, 212, 246, j1, j + 1, l - 1);
            g.setColor(rgb[0], rgb[1], rgb[2]);
            g.drawLine(i + 1, j1, i1 - 1, j1);
        }

        if (flag) {
            Painter.drawSelectedFrame(g, i, i1, j, l);
            FormContext.statusText = "Go!";
        }
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0, 0, 0);
        g.drawString(label, i + 6, j + 1, Graphics.TOP | Graphics.LEFT);
    }

    public static void staticClinitSuperClone() {
        multime.MultiME.classLoaded("bf");
    }
    static {
        MultiME.classLoaded("bf");
    }
    public static void staticSuperCleaningRoutine() {
    }
    public String label;
    public boolean active;
}
