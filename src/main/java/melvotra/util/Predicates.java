package melvotra.util;

import java.util.function.Predicate;

/** Common predicates. */
public final class Predicates {
	private Predicates() {}

	/** Same as {@link Filters#acceptAll()}. */
	public static <T> Predicate<T> alwaysTrue() {
		// True for every input, null included.
		return Filters.acceptAll();
	}
}
