package melvotra.util;

import java.util.function.Predicate;

/** Common predicates. */
public final class Predicates {
	private Predicates() {}

	public static <T> Predicate<T> alwaysTrue() {
		return t -> true;
	}
}
