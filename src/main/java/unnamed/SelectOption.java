/*
 * Holds an option's name and the value that buildRequest sends when this option is at the selected
 * index of an ItemList.
 */
package unnamed;

import multime.MultiME;

public class SelectOption {

    public SelectOption(String s, String s1) {
        name = s;
        value = s1;
    }

    public static void staticClinitSuperClone() {
        multime.MultiME.classLoaded("bl");
    }
    static {
        MultiME.classLoaded("bl");
    }
    public static void staticSuperCleaningRoutine() {
    }
    public String name;
    public String value;
}
