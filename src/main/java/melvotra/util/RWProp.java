package melvotra.util;

/** A readable and writable property. */
public class RWProp<T> extends RProp<T> {
	/**
	 * Adds no members; the type alone lets IVideoCompressor.set accept it.
	 */
	public RWProp(final Object key, final Class<T> type) {
		super(key, type);
	}
}
