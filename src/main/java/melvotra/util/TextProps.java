package melvotra.util;

import java.util.function.Function;

/** Text form of typed property values. */
public final class TextProps {
	private TextProps() {}

	/** Reads a value from text. */
	@FunctionalInterface
	public interface Parser<T> {
		T parse(String s) throws Exception;
	}

	public static <T> Function<? super T, String> getFormatter(final TypedProp<T> prop) {
		// Enums by name(), which valueOf reads back even where toString is overridden.
		return v -> v instanceof Enum ? ((Enum<?>) v).name() : String.valueOf(v);
	}

	/** String as is; other types through their static valueOf(String) (boxed primitives, enums). */
	public static <T> Parser<T> getParser(final TypedProp<T> prop) {
		// String needs no conversion; the cast returns s itself.
		if (prop.type == String.class) return prop.type::cast;
		// valueOf is looked up on every parse; a type without a public static valueOf(String)
		// fails with NoSuchMethodException.
		return s -> prop.type.cast(prop.type.getMethod("valueOf", String.class).invoke(null, s));
	}
}
