package unnamed;

import multime.MultiME;

/**
 * A hidden form input: HttpRequest.buildRequest appends it as name=value.
 */
public class QueryPair {
	public String name;
	public String value;

	static {
		MultiME.classLoaded("bn");
	}

	public QueryPair(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("bn");
	}

	public static void staticSuperCleaningRoutine() {}
}
