package melvotra.util;

import java.util.Collection;

/** The elements of a source that are instances of a type (taken when constructed). */
public class TypeFilteredCollection<T> extends FilteredCollection<T> {
	static final long serialVersionUID = 1;

	public TypeFilteredCollection(final Collection<?> src, final Class<T> type) {
		// The predicate accepts all, so only the instance check filters.
		super(src, type, t -> true);
	}
}
