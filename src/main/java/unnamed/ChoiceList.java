/*
 * Pairs a Vector of items, created with room for one, with a selected index set to 0; the index is
 * not checked against the item count here.
 */
package unnamed;

import java.util.Vector;

import multime.MultiME;

public class ChoiceList {

    public ChoiceList() {
        items = new Vector(1);
        selectedIndex = 0;
    }

    public static void staticClinitSuperClone() {
        multime.MultiME.classLoaded("aa");
    }
    static {
        MultiME.classLoaded("aa");
    }
    public static void staticSuperCleaningRoutine() {
    }
    public Vector items;
    public int selectedIndex;
}
