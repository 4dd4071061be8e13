package unnamed;

import multime.MultiME;

/**
 * One focus range of an HTML page: the indexes of the first and last FormContext item that take
 * focus together, and where activating it leads (href for a link, tag type and id for a tag).
 */
public class LinkRegion {
	public int startIndex;
	public int endIndex;
	public String href;
	public int tagType;
	public String tagId;

	static {
		MultiME.classLoaded("bm");
	}

	public LinkRegion(int startIndex, int endIndex) {
		this.startIndex = startIndex;
		this.endIndex = endIndex;
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("bm");
	}

	public static void staticSuperCleaningRoutine() {}
}
