package melvotra.util;

/** A readable property: key and value type. */
public class RProp<T> {
	public final Object key;
	public final Class<T> type;

	/**
	 * Holds no value; it names a property and the class of its value.
	 */
	public RProp(final Object key, final Class<T> type) {
		this.key = key;
		this.type = type;
	}
}
