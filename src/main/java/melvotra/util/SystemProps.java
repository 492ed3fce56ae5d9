/*
 * Stores typed properties as JVM system properties, keyed by the property's key text and formatted
 * or parsed by TextProps; the instance methods cast each general Prop to TypedProp and delegate to
 * the static methods.
 */
package melvotra.util;

public class SystemProps implements IPropertySet {
	public static final SystemProps INSTANCE = new SystemProps();

	public static <T> void set(final TypedProp<T> prop, final T val) {
		System.setProperty(prop.key.toString(), TextProps.getFormatter(prop).apply(val));
	}
	public static <T> boolean isDefined(final TypedProp<T> prop) {
		return System.getProperty(prop.key.toString()) != null;
	}
	public static <T> void remove(final TypedProp<T> prop) {
		System.clearProperty(prop.key.toString());
	}
	public static <T> T get(final TypedProp<T> prop) {
		final String val = System.getProperty(prop.key.toString());
		// An unset or empty value yields the property's default, and so does any parse failure,
		// after printing its stack trace.
		if ((val == null) || val.isEmpty()) return prop.defVal;
		try {
			return TextProps.getParser(prop).parse(val);
		} catch (final Throwable e) {
			e.printStackTrace();
			return prop.defVal;
		}
	}

	@Override
	public <T> T get(final Prop<T> prop) {
		// A Prop that is not a TypedProp fails here with a ClassCastException.
		return get((TypedProp<T>) prop);
	}
	@Override
	public <T> boolean isDefined(final Prop<T> prop) {
		return isDefined((TypedProp<T>) prop);
	}
	@Override
	public <T> void remove(final Prop<T> prop) {
		remove((TypedProp<T>) prop);
	}
	@Override
	public <T> void set(final Prop<T> prop, final T val) {
		set((TypedProp<T>) prop, val);
	}
}
