/*
 * One laid-out element of a rendered page: its type, position, size and flags, plus the widget for
 * that type. RequestBuilder reads type 4 from input, 6 from select, 3 from checkBox and 8 from
 * textInput.
 */
package unnamed;

import javax.microedition.lcdui.Image;

import multime.MultiME;

public class PageItem
{
    public int type;
    public int x;
    public int y;
    public int width;
    public int height;
    public int flags;
    public Image icon;
    public LinkLabel4 text;
    public TextFieldRenderer input;
    public ActionButton button;
    public ListMenu2 select;
    public TextAreaField textInput;
    public CheckBox4 checkBox;

    static
    {
        MultiME.classLoaded("ge");
    }

    public static void staticSuperCleaningRoutine()
    {
        
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("ge");
    }

}
