/*
 * Holds a titled text value and draws it as one row of a form. Each paint draws a frame; a
 * selected row also gets a focus highlight and puts its help text in the status line. The value is
 * then drawn in small black text, truncated to fit the row and masked with one asterisk per
 * character when password is set.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class TextInputItem {
    public String title;
    public String value;
    public boolean password;
    public String helpText;

    static {
        MultiME.classLoaded("fj");
    }
    
    public TextInputItem(String theTitle, String theValue, String theHelpText, boolean thePassword) {
        title = theTitle;
        value = theValue;
        // A null help text falls back to the title, so a selected row still shows status text
        // whenever the title is set.
        if (theHelpText != null) {
            helpText = theHelpText;
        } else {
            helpText = title;
        }
        password = thePassword;
    }
    
    
    public void paint(Graphics g, int x, int y, int width, int height, boolean selected) {
        CameraSupport.drawItemFrame(g, x, width, y, height);
        
        if (selected) {
            CameraSupport.drawTextFocus(g, x, width, y, height);
            
            if (helpText != null) {
                MenuStyle.statusText = helpText;
            }
        }

        g.setColor(0, 0, 0);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        
        String s = "";
        
        // Builds the mask one asterisk per character, so value must be non-null here or length()
        // throws.
        if (password) {
            for (int i = 0; i < value.length(); i++) {
                s += "*";
            }
        } else {
            s = value;
        }
        
        // Clip
        g.setColor(0, 0, 0);
        g.drawString(MainCanvas2.truncateText(s, width - x - 10, g), x + 2, y + 1, Graphics.LEFT | Graphics.TOP);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("fj");
    }

    public static void staticSuperCleaningRoutine() {}
}
