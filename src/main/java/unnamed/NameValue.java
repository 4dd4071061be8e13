/*
 * A name/value pair; RequestBuilder sends the value of the pair chosen in a select menu's item
 * list.
 */
package unnamed;

import multime.MultiME;

public class NameValue
{
    public String name;
    public String value;

    static
    {
        MultiME.classLoaded("gf");
    }

    public NameValue(String pName,String pValue)
    {
        name = pName;
        value = pValue;
    }

    public static void staticSuperCleaningRoutine()
    {
        
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("gf");
    }

}
