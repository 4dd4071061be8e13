/*
 * Holds a list of items and the index of the selected one, which starts at the first item.
 */
package unnamed;

import java.util.Vector;

import multime.MultiME;

public class eq {

	public Vector items = new Vector(1);
	public int selectedIndex = 0;

	static {
		MultiME.classLoaded("eq");
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("eq");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
