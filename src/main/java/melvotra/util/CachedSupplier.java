package melvotra.util;

import java.util.function.Supplier;

/** Calls its source once and caches the result. */
public class CachedSupplier<T> implements Supplier<T> {
	private Supplier<T> d_src;
	private T d_val;

	public CachedSupplier(final Supplier<T> src) {
		d_src = src;
	}

	@Override
	public synchronized T get() {
		if (d_src != null) {
			d_val = d_src.get();
			// Nulling the source marks the value computed, a null result included; a source that
			// throws is tried again next call.
			d_src = null;
		}
		return d_val;
	}
}
