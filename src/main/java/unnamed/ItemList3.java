/*
 * Holds a Vector of items alongside a separate int count. Both start empty at construction.
 */
package unnamed;

import java.util.Vector;

import multime.MultiME;

public class ItemList3
{

	public ItemList3()
	{
		items = new Vector(1);
		count = 0;
	}

	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("dl");
	}

	public static void staticSuperCleaningRoutine()
	{
	}

	static
	{
		MultiME.classLoaded("dl");
	}

	public Vector items;
	public int count;
}
