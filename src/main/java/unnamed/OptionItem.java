/*
 * Holds one option entry's visibility, checked state, caption, style code and tooltip in public
 * fields filled by the constructors.
 */
package unnamed;

import multime.MultiME;

public class OptionItem {
    public boolean visible;
    public boolean checked;
    public String caption;
    public String tooltip;
    public int style;

    static {
        // Reports the load to MultiME with the same tag that staticClinitSuperClone sends again.
        MultiME.classLoaded("hu");
    }

    public OptionItem(boolean visible, boolean checked,String caption, int style, String tooltip){
        this.visible=visible;this.caption=caption;this.style=style; this.tooltip=tooltip;this.checked=checked;
    }
    /**
     * This constructor leaves checked at its default of false.
     */
    public OptionItem(boolean visible,String caption, int style, String tooltip){
        this.visible=visible;this.caption=caption;this.style=style; this.tooltip=tooltip;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("hu");
    }

    public static void staticSuperCleaningRoutine() {}
}
