/*
 * A live view: iterating and size read the source directly, so two source elements that map to
 * equal outputs both appear and are both counted, even though the class is an AbstractSet.
 */
package melvotra.util;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.function.Function;

/** A live view of a source collection with each element mapped, in source order.
 * With an inverse mapper it also supports contains, add and remove through the source. */
public class MappedCollection<I, O> extends AbstractSet<O> {
	private final Collection<I> d_src;
	private final Function<I, O> d_mapper;
	private final Function<O, I> d_inverse;
	private final Class<O> d_type;

	public MappedCollection(final Collection<I> src, final Function<I, O> mapper) {
		this(src, mapper, null, null);
	}
	public MappedCollection(final Collection<I> src, final Function<I, O> mapper, final Function<O, I> inverse,
			final Class<O> type) {
		d_src = src;
		d_mapper = mapper;
		d_inverse = inverse;
		d_type = type;
	}

	@Override
	public Iterator<O> iterator() {
		return new MappedIterator<>(d_src.iterator(), d_mapper);
	}
	@Override
	public int size() {
		return d_src.size();
	}
	@Override
	public boolean contains(final Object o) {
		// Without an inverse, AbstractCollection scans the view, mapping every source element to
		// compare it.
		if (d_inverse == null) return super.contains(o);
		// The d_type check comes first, so the cast cannot fail and foreign objects answer false.
		// With mapper i -> "" + i and inverse Integer::valueOf, contains("3") asks the source
		// whether it holds 3.
		return d_type.isInstance(o) && d_src.contains(d_inverse.apply(d_type.cast(o)));
	}
	@Override
	public boolean add(final O o) {
		if (d_inverse == null) throw new UnsupportedOperationException();
		return d_src.add(d_inverse.apply(o));
	}
	@Override
	public boolean remove(final Object o) {
		// Without an inverse, AbstractCollection removes through the iterator, and MappedIterator
		// forwards that removal to the source.
		if (d_inverse == null) return super.remove(o);
		return d_type.isInstance(o) && d_src.remove(d_inverse.apply(d_type.cast(o)));
	}
}
