package unnamed;

import multime.MultiME;

public class MenuEntry
{
  public boolean enabled;
  public boolean checked;
  public String label;
  public String hint;
  public int id;

  static {
    MultiME.classLoaded("q");
  }

  /**
   * checked is not set by this constructor, so it keeps the Java default of false.
   */
  public MenuEntry(boolean enabled, String aLabel, int id, String hint)
  {
    this.enabled = enabled;
    label = aLabel;
    this.id = id;
    this.hint = hint;
  }

  public MenuEntry(boolean enabled, boolean checked, String aLabel, int id, String hint)
  {
    this.enabled = enabled;
    label = aLabel;
    this.id = id;
    this.hint = hint;
    this.checked = checked;
  }

  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("q");
  }

  public static void staticSuperCleaningRoutine()
  {
  }
}
