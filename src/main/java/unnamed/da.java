/*
 * Plain holder for one entry's visibility, highlight flag, label, hint and index, with no
 * behaviour of its own.
 */
package unnamed;

import multime.MultiME;

public class da
{
    public boolean visible;
    public boolean highlighted;
    public String label;
    public String hint;
    public int index;
    
    static
    {
        MultiME.classLoaded("da");
    }
    
    /**
     * This constructor leaves highlighted at its default, false.
     */
    public da(boolean visible, String label, int index, String hint)
    {
        super();
        this.visible = visible;
        this.label = label;
        this.index = index;
        this.hint = hint;
    }
    
    public da(boolean visible, boolean highlighted, String label, int index, String hint)
    {
        super();
        this.visible = visible;
        this.label = label;
        this.index = index;
        this.hint = hint;
        this.highlighted = highlighted;
    }
    
    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("da");
    }
    
    public static void staticSuperCleaningRoutine()
    {}
}
