/*
 * Holds a Vector of items and a count, both starting empty, and reports its class load to MultiME
 * under the key "fv".
 */
package unnamed;

import java.util.Vector;

import multime.MultiME;

public class ValueList
{
    public Vector items = new Vector(1);
    public int count = 0;

    static
    {
        MultiME.classLoaded("fv");
    }

    public static void staticSuperCleaningRoutine()
    {
        
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("fv");
    }

}
