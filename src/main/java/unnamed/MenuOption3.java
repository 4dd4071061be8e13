/*
 * Plain data record for one menu entry: a check state, a selectable flag, a caption and a command
 * held both as a numeric id and as a string.
 */
package unnamed;

import multime.MultiME;

public class MenuOption3 {
    public boolean checked;
    public boolean selectable;
    public String caption;
    public int commandId;
    public String command;

    static {
        MultiME.classLoaded("fk");
    }
    
    /**
     * This form leaves selectable at its default of false; use the five-argument constructor to
     * make the entry selectable.
     */
    public MenuOption3(boolean theChecked, String theCaption, int theCommandId, String theCommand) {
        checked = theChecked;
        caption = theCaption;
        commandId = theCommandId;
        command = theCommand;
    }
    
    public MenuOption3(boolean theChecked, boolean isSelectable, String theCaption, int theCommandId, String theCommand) {
        checked = theChecked;
        caption = theCaption;
        commandId = theCommandId;
        command = theCommand;
        selectable = isSelectable;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("fk");
    }

    public static void staticSuperCleaningRoutine() {}
}
