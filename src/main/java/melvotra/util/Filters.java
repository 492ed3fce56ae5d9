package melvotra.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

/** Common predicates. */
public final class Filters {
	private Filters() {}

	public static <T> Predicate<T> acceptAll() {
		return t -> true;
	}
	/**
	 * type only fixes T; it is never used.
	 */
	public static <T> Predicate<T> acceptAll(final Class<T> type) {
		return acceptAll();
	}
	public static <T> Predicate<T> rejectAll(final Class<T> type) {
		return t -> false;
	}
	/** True for items not in the collection. */
	public static <T> Predicate<T> reject(final Collection<? extends T> c) {
		// Calls contains on c at each test, so later changes to c count.
		return t -> !c.contains(t);
	}
	/** Evaluates the predicate at most once per element. */
	public static <T> Predicate<T> cache(final Predicate<T> p) {
		final Map<T, Boolean> results = new HashMap<>();
		return t -> {
			synchronized (results) {
				// Results, false included, are kept for the predicate's lifetime; the lock also
				// serializes every call to p.
				return results.computeIfAbsent(t, p::test);
			}
		};
	}
}
