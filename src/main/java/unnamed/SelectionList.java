/*
 * Holds a Vector of items and an int index that starts at 0.
 */
package unnamed;

import java.util.Vector;

public class SelectionList
{
	static {
		multime.MultiME.classLoaded("ha");
	}

	public Vector items = new Vector(1);
	public int index = 0;
public static void staticClinitSuperClone() {
    multime.MultiME.classLoaded("ha");
}
public static void staticSuperCleaningRoutine() {
}
}
