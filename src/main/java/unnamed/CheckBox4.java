/*
 * Holds a checkbox's label and checked state, and paints it as a 12x12 icon from IconCanvas,
 * picking one of four pixel sets by focus and state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class CheckBox4
{
    public String label;
    public boolean checked = false;

    static
    {
        MultiME.classLoaded("fw");
    }
    
    public CheckBox4(String pLabel,boolean pChecked)
    {
        label = pLabel;
        checked = pChecked;
    }

    public void paint(Graphics g,int x,int y,boolean focused)
    {
        // Icon index: 1 is unchecked and 2 is checked when unfocused; 3 and 4 are the same pair
        // when focused.
        if(focused)
            g.drawRGB(IconCanvas.getSmileyPixels(checked?4:3),0,12,x,y+1,12,12,true);
        else
            g.drawRGB(IconCanvas.getSmileyPixels(checked?2:1),0,12,x,y+1,12,12,true);
    }

    public static void staticSuperCleaningRoutine()
    {
        
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("fw");
    }

}
