/*
 * Keeps a link's text with the color, font style and font size active on the given Graphics at
 * creation; paint restores them in a proportional face, and when focused first fills and outlines
 * the text box and sets FormContext.statusText to Open link.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class LinkText {

    public LinkText(Graphics g, String s) {
        fontStyle = 0;
        fontStyle = g.getFont().getStyle();
        text = s;
        color = g.getColor();
        fontSize = g.getFont().getSize();
    }

    public void paint(Graphics g, int i, int j, boolean flag) {
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, fontStyle, fontSize));
        if (flag) {
            g.setColor(0xd5e3fa);
            // The box is exactly the text width and font height with its top-left at (i, j),
            // matching the TOP|LEFT anchor of the drawn text.
            g.fillRect(i, j, g.getFont().stringWidth(text), g.getFont().getHeight());
            g.setColor(0, 0, 0);
            g.setStrokeStyle(Graphics.DOTTED);
            g.drawRect(i, j, g.getFont().stringWidth(text), g.getFont().getHeight());
            FormContext.statusText = "Open link";
            g.setStrokeStyle(Graphics.SOLID);
        }
        g.setColor(color);
        g.drawString(text, i, j, Graphics.TOP | Graphics.LEFT);
    }

    public static void staticClinitSuperClone() {
        multime.MultiME.classLoaded("be");
    }
    static {
        MultiME.classLoaded("be");
    }
    public static void staticSuperCleaningRoutine() {
    }
    public String text;
    public int color;
    public int fontSize;
    public int fontStyle;
}
