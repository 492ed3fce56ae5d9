package melvotra.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Predicate;

/** The elements of a source that pass a predicate (taken when constructed). */
public class FilteredCollection2<T> extends ArrayList<T> implements IFilteredCollection<T> {
	static final long serialVersionUID = 1;

	public FilteredCollection2(final Collection<? extends T> src, final Predicate<? super T> p) {
		for (final T t : src) {
			// Copies at construction, in source order; later changes to src are not seen.
			if (p.test(t)) add(t);
		}
	}
}
