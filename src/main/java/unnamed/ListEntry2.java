/*
 * Holds one list row's display data (visibility, highlight, title, subtitle and a priority number)
 * as public fields with no behaviour of its own.
 */
package unnamed;

import multime.MultiME;

public class ListEntry2 {
	public boolean visible;
	public boolean highlighted;
	public String title;
	public String subtitle;
	public int priority;

	static {
		MultiME.classLoaded("gp");
	}

	/**
	 * With this constructor, highlighted keeps its default of false.
	 */
	public ListEntry2(boolean visible, String title, int priority, String subtitle) {
		this.visible = visible;
		this.title = title;
		this.priority = priority;
		this.subtitle = subtitle;
	}

	public ListEntry2(boolean visible, boolean highlighted, String title, int priority, String subtitle) {
		this.visible = visible;
		this.title = title;
		this.priority = priority;
		this.subtitle = subtitle;
		this.highlighted = highlighted;
	}

	// Runs the static initialisation again.
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("gp");
	}

	/**
	 * There is no static state to clear.
	 */
	public static void staticSuperCleaningRoutine() {}
}
