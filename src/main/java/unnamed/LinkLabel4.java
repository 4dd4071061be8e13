/*
 * Captures a text run with the font style, font size and colour set on the Graphics when it is
 * built, and repaints it later with those settings. When focused, it first fills a light-blue
 * rectangle with a dotted outline under the text and sets the status text to "Open link".
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class LinkLabel4
{
    public String text;
    public int color;
    public int style = 0;
    public int size;

    static
    {
        MultiME.classLoaded("fy");
    }

    /**
     * Call this while g holds the link's intended font and colour, because all three are copied
     * from it here.
     */
    public LinkLabel4(Graphics g,String pText)
    {
        style = g.getFont().getStyle();
        text = pText;
        color = g.getColor();
        size = g.getFont().getSize();
    }

    public void paint(Graphics g,int x,int y,boolean focused)
    {
        g.setFont(javax.microedition.lcdui.Font.getFont(Font.FACE_PROPORTIONAL,style,size));
        if(focused)
        {
            g.setColor(0xD5E3FA);
            // The highlight uses the width and height of the text in the link's own font, which is
            // set just above.
            g.fillRect(x,y,g.getFont().stringWidth(text),g.getFont().getHeight());
            g.setColor(0,0,0);
            g.setStrokeStyle(Graphics.DOTTED);
            g.drawRect(x,y,g.getFont().stringWidth(text),g.getFont().getHeight());
            HtmlRenderer.statusText = "Open link";
            // The stroke is set back to solid so that later drawing on the same Graphics is not
            // dotted.
            g.setStrokeStyle(Graphics.SOLID);
        }
        g.setColor(color);
        g.drawString(text,x,y,20);
    }

    public static void staticSuperCleaningRoutine()
    {
        
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("fy");
    }

}
