/*
 * Forwards hasNext and remove to the source iterator and applies the function lazily in next, once
 * per call, so remove deletes the source element last returned.
 */
package melvotra.util;

import java.util.Iterator;
import java.util.function.Function;

/** Iterator whose elements are mapped from a source iterator. */
public class MappedIterator<A, B> implements Iterator<B> {
	private final Iterator<A> d_src;
	private final Function<A, B> d_map;

	public MappedIterator(final Iterator<A> src, final Function<A, B> map) {
		d_src = src;
		d_map = map;
	}

	@Override
	public boolean hasNext() {
		return d_src.hasNext();
	}
	@Override
	public B next() {
		return d_map.apply(d_src.next());
	}
	@Override
	public void remove() {
		d_src.remove();
	}
}
