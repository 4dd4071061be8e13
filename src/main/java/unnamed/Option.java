/*
 * Holds one option's settings (a checked flag, a label, an integer type, an action string and a
 * multiline flag) in public fields filled by two constructors. The four-argument constructor
 * leaves multiline at its default of false.
 */
package unnamed;

import multime.MultiME;

public class Option
{
	public boolean checked;
	public String action;
	public String label;
	public int type;
	public boolean multiline;
	static
	{
		MultiME.classLoaded("ef");
	}
	public Option(boolean checked, String label, int type, String action)
	{
		this.checked=checked;
		this.label=label;
		this.type=type;
		this.action=action;
	}
	public Option(boolean checked, boolean multiline, String label, int type, String action)
	{
		this.checked=checked;
		this.label=label;
		this.type=type;
		this.action=action;
		this.multiline=multiline;
	}
	/**
	 * Makes the same MultiME.classLoaded call as the static initializer, so it can be triggered
	 * again without reloading the class.
	 */
	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("ef");
	}
	public static void staticSuperCleaningRoutine()
	{
	}
}
