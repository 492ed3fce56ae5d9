package melvotra.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Predicate;

/** The elements of a source that are instances of a type and pass a predicate (taken when constructed). */
public class FilteredCollection<T> extends ArrayList<T> implements IFilteredCollection<T> {
	static final long serialVersionUID = 1;

	public FilteredCollection(final Collection<?> src, final Class<T> type, final Predicate<? super T> p) {
		for (final Object o : src) {
			// A snapshot of src at construction; p sees only elements that are instances of type.
			if (type.isInstance(o) && p.test(type.cast(o))) add(type.cast(o));
		}
	}
}
