package melvotra.util;

/** A property that knows its value type (so it can be read from and written to text). */
public class TypedProp<T> extends IPropertySet.Prop<T> {
	/**
	 * TextProps.getParser uses this to find the type's static valueOf(String).
	 */
	public final Class<T> type;

	public TypedProp(final Object key, final Class<T> type, final T defVal) {
		super(key, defVal);
		this.type = type;
	}
}
