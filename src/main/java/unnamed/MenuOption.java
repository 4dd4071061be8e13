/*
 * Holds one menu entry: a caption, an integer kind, a command string and enabled and checked
 * flags. All of these are public and set by one of two constructors.
 */
package unnamed;

import multime.MultiME;

public class MenuOption {
	public String caption;
	public int kind;
	public String command;
	public boolean enabled;
	public boolean checked;
	
	static {
		MultiME.classLoaded("bv");
	}
	
	/**
	 * checked keeps its default of false in this form.
	 */
	public MenuOption(boolean enabled, String caption, int kind, String command){
		this.enabled = enabled;
		this.caption = caption;
		this.kind = kind;
		this.command = command;
	}
	
	public MenuOption(boolean enabled, boolean checked, String caption, int kind, String command){
		this.enabled = enabled;
		this.caption = caption;
		this.kind = kind;
		this.command = command;
		this.checked = checked;
	}
	
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("bv");
	}
	
	public static void staticSuperCleaningRoutine() {}
}
