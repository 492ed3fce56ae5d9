/*
 * Wraps each key in an Id whose equals uses == and whose hash is System.identityHashCode, and
 * stores the wrappers in a LinkedHashMap. Two equal but distinct keys therefore stay separate
 * entries, and iteration follows first insertion, because putting an existing key again keeps its
 * place. Every lookup allocates a fresh wrapper as the probe.
 */
package melvotra.util;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** A map whose keys are compared by identity and kept in insertion order. */
public class LinkedIdentityHashMap<K, V> extends AbstractMap<K, V> implements Serializable {
	static final long serialVersionUID = 1;
	private final LinkedHashMap<Id<K>, V> d_map = new LinkedHashMap<>();

	/** Key wrapper comparing by identity. */
	private static final class Id<K> implements Serializable {
		static final long serialVersionUID = 1;
		final K k;
		Id(final K k) { this.k = k; }
		/**
		 * Null works as a key: two wrappers of null compare equal, and both hash to
		 * identityHashCode(null), which is 0.
		 */
		@Override public boolean equals(final Object o) { return o instanceof Id && ((Id<?>) o).k == k; }
		@Override public int hashCode() { return System.identityHashCode(k); }
	}

	@Override
	public V get(final Object key) {
		return d_map.get(new Id<>(key));
	}
	@Override
	public boolean containsKey(final Object key) {
		return d_map.containsKey(new Id<>(key));
	}
	@Override
	public V put(final K key, final V value) {
		return d_map.put(new Id<>(key), value);
	}
	@Override
	public V remove(final Object key) {
		return d_map.remove(new Id<>(key));
	}
	@Override
	public void clear() {
		d_map.clear();
	}
	@Override
	public int size() {
		return d_map.size();
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return new AbstractSet<Map.Entry<K, V>>() {
			@Override
			public Iterator<Map.Entry<K, V>> iterator() {
				final Iterator<Map.Entry<Id<K>, V>> it = d_map.entrySet().iterator();
				return new Iterator<Map.Entry<K, V>>() {
					@Override public boolean hasNext() { return it.hasNext(); }
					// Removal reaches the backing map, so removal through keySet and values, which
					// AbstractMap routes through this iterator, also works.
					@Override public void remove() { it.remove(); }
					@Override public Map.Entry<K, V> next() {
						final Map.Entry<Id<K>, V> e = it.next();
						// Each entry is a fresh copy, so setValue updates both the copy and the
						// backing entry; without the second write a change would be lost.
						return new AbstractMap.SimpleEntry<K, V>(e.getKey().k, e.getValue()) {
							static final long serialVersionUID = 1;
							@Override public V setValue(final V v) {
								super.setValue(v);
								return e.setValue(v);
							}
						};
					}
				};
			}
			@Override
			public int size() {
				return d_map.size();
			}
		};
	}
}
