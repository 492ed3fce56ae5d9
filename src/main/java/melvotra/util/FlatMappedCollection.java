/*
 * Concatenates the iterables the function gives for each source element, without copying anything.
 * Each iteration re-reads the source and re-applies the function, so later changes to either show
 * up. hasNext loops until a non-empty inner iterator is found; for a source [a, b] where a yields
 * nothing, the first element comes from b. size walks the whole view on every call.
 */
package melvotra.util;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Function;

/** A live view concatenating the iterables a function gives for each element of a source. */
public class FlatMappedCollection<I, O> extends AbstractCollection<O> {
	private final Collection<I> d_src;
	private final Function<? super I, ? extends Iterable<? extends O>> d_flattener;

	public FlatMappedCollection(final Collection<I> src, final Function<? super I, ? extends Iterable<? extends O>> flattener) {
		d_src = src;
		d_flattener = flattener;
	}

	@Override
	public Iterator<O> iterator() {
		final Iterator<I> outer = d_src.iterator();
		return new Iterator<O>() {
			private Iterator<? extends O> d_inner = Collections.emptyIterator();

			@Override
			public boolean hasNext() {
				while (!d_inner.hasNext() && outer.hasNext()) d_inner = d_flattener.apply(outer.next()).iterator();
				return d_inner.hasNext();
			}
			@Override
			public O next() {
				if (!hasNext()) throw new NoSuchElementException();
				return d_inner.next();
			}
		};
	}
	@Override
	public int size() {
		int n = 0;
		for (final Iterator<O> it = iterator(); it.hasNext(); it.next()) n++;
		return n;
	}
}
