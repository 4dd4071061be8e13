/*
 * Draws a form submit button: a box as wide as the label's text plus ten pixels, filled row by row
 * with a gradient from white to a light blue, then a focus box and the "Go!" status text when
 * focused, and finally the label. The static block and staticClinitSuperClone both report the
 * class load to MultiME under the same key.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class ActionButton
{
    public String label;
    public boolean focused = false;

    static
    {
        MultiME.classLoaded("fz");
    }
    
    public ActionButton(String pLabel)
    {
        label = pLabel;
    }

    // h is the bottom edge of the button, not its height
    public void paint(Graphics g,int x,int y,int w,int h,boolean focused)
    {
        g.setColor(0,0,0);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL));
        // Ten pixels of padding; with the label drawn at x+6, this leaves four pixels to the right
        // of the text.
        int width = g.getFont().stringWidth(label)+10;
        BoxPainter.drawBox(g,x,(x+width),y,h);
        // Each row between the box edges gets its own colour from GradientUtil.interpolate,
        // measured between y+1 and h-1.
        for(int i=y+2;i<=h-2;i++)
        {
            int[] c1 = GradientUtil.interpolate(0xFF,0xFF,0xFF,0xBC,0xD4,0xF6,i,y+1,(h-1));
            g.setColor(c1[0],c1[1],c1[2]);
            g.drawLine(x+1,i,x+width-1,i);
        }
        if(focused)
        {
            BoxPainter.drawFocusBox(g,x,(x+width),y,h);
            HtmlRenderer.statusText = "Go!";
        }
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL));
        g.setColor(0,0,0);
        // Anchor 20 is Graphics.TOP|Graphics.LEFT, so the text's top-left corner sits six pixels
        // in and one pixel down.
        g.drawString(label,x+3+3,y+1,20);
    }

    public static void staticSuperCleaningRoutine()
    {
        
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("fz");
    }

}
