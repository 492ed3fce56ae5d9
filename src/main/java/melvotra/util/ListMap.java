package melvotra.util;

import java.util.LinkedHashMap;
import java.util.Map;

/** A map that keeps its insertion order. */
public class ListMap<K, V> extends LinkedHashMap<K, V> {
	static final long serialVersionUID = 1;

	/**
	 * LinkedHashMap insertion order; putting an existing key again does not move it.
	 */
	public ListMap() {}
	public ListMap(final Map<? extends K, ? extends V> m) {
		super(m);
	}
}
