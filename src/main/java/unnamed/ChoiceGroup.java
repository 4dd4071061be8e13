/*
 * A growable list of items and a selected position that starts at 0, created with capacity 1;
 * nothing here keeps the position within the list's bounds.
 */
package unnamed;

import java.util.Vector;

import multime.MultiME;

public class ChoiceGroup {

    public ChoiceGroup() {
        items = new Vector(1);
        selectedIndex = 0;
    }

    public static void staticClinitSuperClone() {
        multime.MultiME.classLoaded("bb");
    }
    static {
        MultiME.classLoaded("bb");
    }
    public static void staticSuperCleaningRoutine() {
    }
    public Vector items;
    public int selectedIndex;
}
