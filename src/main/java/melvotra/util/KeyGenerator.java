package melvotra.util;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/** Hands out unique keys (from 1; 0 means none) and finds the object of a key; holds objects weakly. */
public class KeyGenerator {
	private final Map<Integer, WeakReference<Keyable>> d_objs = new HashMap<>();
	private int d_next = 1;

	/**
	 * Skips 0 and keys still held, including keys of collected objects; past Integer.MAX_VALUE the
	 * counter wraps to negative keys.
	 */
	public synchronized Integer generateKey(final Keyable obj) {
		while (d_next == 0 || d_objs.containsKey(d_next)) d_next++;
		final Integer key = d_next++;
		d_objs.put(key, new WeakReference<>(obj));
		return key;
	}

	/** Frees a key (null is ignored). */
	public synchronized void returnKey(final Integer key) {
		if (key != null) d_objs.remove(key);
	}

	/** The object of a key; null for 0 or unknown keys. */
	public synchronized Keyable get(final int key) {
		final WeakReference<Keyable> ref = d_objs.get(key);
		// Also null once the object was collected; its key stays taken until returnKey.
		return ref == null ? null : ref.get();
	}
}
