package melvotra.util;

import java.util.List;

/** The elements of a source collection that pass a filter, in source order. */
public interface IFilteredCollection<T> extends List<T> {
}
