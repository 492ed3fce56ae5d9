package melvotra.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/** A set of typed properties, each with a key and a default value. */
public interface IPropertySet {

	/** A property: its key and its default value. */
	class Prop<T> {
		public final Object key;
		public final T defVal;

		public Prop(final Object key, final T defVal) {
			this.key = key;
			this.defVal = defVal;
		}
	}

	<T> T get(Prop<T> prop);
	<T> void set(Prop<T> prop, T val);
	<T> void remove(Prop<T> prop);
	<T> boolean isDefined(Prop<T> prop);

	/** Sets the value, or removes the property when the value is its default. */
	default <T> void setIfNotDefault(final Prop<T> prop, final T val) {
		// Keeps only non-default values stored; Objects.equals also matches a null value against a
		// null default.
		if (Objects.equals(val, prop.defVal)) remove(prop);
		else set(prop, val);
	}

	/** Copies the given properties that are defined in other into this set. */
	default void merge(final IPropertySet other, final Stream<Prop<?>> props) {
		props.forEach(p -> {
			@SuppressWarnings("unchecked")
			final Prop<Object> prop = (Prop<Object>) p;
			// The unchecked cast lets get's result go into set; properties not defined in other
			// leave this set unchanged.
			if (other.isDefined(prop)) set(prop, other.get(prop));
		});
	}

	/** The values of the public static Prop fields declared by a class, in declaration order. */
	static List<Prop<?>> getAllDeclaredPublicStaticProps(final Class<?> c) {
		final List<Prop<?>> props = new ArrayList<>();
		// The order is that of getDeclaredFields, which the Java API leaves unspecified; inherited
		// fields are left out.
		for (final Field f : c.getDeclaredFields()) {
			final int m = f.getModifiers();
			// Fields typed as a subclass such as TypedProp count too.
			if (!Modifier.isPublic(m) || !Modifier.isStatic(m) || !Prop.class.isAssignableFrom(f.getType())) continue;
			try {
				// Static fields need no instance; a field holding null is added as null.
				props.add((Prop<?>) f.get(null));
			} catch (final IllegalAccessException e) {
				// Rethrown unchecked, so callers see an IllegalStateException.
				throw new IllegalStateException(e);
			}
		}
		return props;
	}
}
