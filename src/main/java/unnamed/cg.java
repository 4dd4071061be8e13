/*
 * Holds a vector of items and a public index into it, starting at zero; both fields are read and
 * changed directly.
 */
package unnamed;

import java.util.Vector;

import multime.MultiME;

public class cg
{
  public Vector items = new Vector(1);
  public int index = 0;

  static {
    MultiME.classLoaded("cg");
  }
  
  public cg() {}

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("cg");
  }

  public static void staticSuperCleaningRoutine() {}
}
