/*
 * Backs the set with a LinkedIdentityHashMap whose values are all Boolean.TRUE, so membership uses
 * == and iteration follows first insertion. add returns true only when put found no earlier value,
 * and removal through the iterator reaches the map through its keySet.
 */
package melvotra.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Iterator;

/** A set with identity membership that keeps its insertion order. */
public class LinkedIdentityHashSet<E> extends AbstractSet<E> implements Serializable {
	static final long serialVersionUID = 1;
	private final LinkedIdentityHashMap<E, Boolean> d_map = new LinkedIdentityHashMap<>();

	@Override
	public boolean add(final E e) {
		return d_map.put(e, Boolean.TRUE) == null;
	}
	@Override
	public boolean remove(final Object o) {
		return d_map.remove(o) != null;
	}
	@Override
	public boolean contains(final Object o) {
		return d_map.containsKey(o);
	}
	@Override
	public void clear() {
		d_map.clear();
	}
	@Override
	public Iterator<E> iterator() {
		return d_map.keySet().iterator();
	}
	@Override
	public int size() {
		return d_map.size();
	}
}
