/*
 * Checks that SystemProps stores TypedProp values in JVM system properties. Reads return the typed
 * default when the property is unset or its text does not parse.
 */
package melvotra.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Typed settings in system properties. */
class SystemPropsTest {
	@Test
	void setGetAndRemove() {
		final TypedProp<Integer> size = new TypedProp<>("melvotra.test.size", Integer.class, 7);
		assertEquals(7, SystemProps.get(size));
		assertFalse(SystemProps.isDefined(size));
		SystemProps.set(size, 42);
		assertTrue(SystemProps.isDefined(size));
		// The value is stored as its text form.
		assertEquals("42", System.getProperty("melvotra.test.size"));
		assertEquals(42, SystemProps.get(size));
		SystemProps.remove(size);
		assertFalse(SystemProps.isDefined(size));
		assertEquals(7, SystemProps.get(size));
	}

	@Test
	void enumsAndUnparsableText() {
		final TypedProp<TimeUnit> unit = new TypedProp<>("melvotra.test.unit", TimeUnit.class, TimeUnit.SECONDS);
		SystemProps.INSTANCE.set(unit, TimeUnit.DAYS);
		assertEquals(TimeUnit.DAYS, SystemProps.get(unit));
		System.setProperty("melvotra.test.unit", "fortnight");
		assertEquals(TimeUnit.SECONDS, SystemProps.get(unit)); // falls back to the default
		// Removing the property keeps this setting out of other tests in the same JVM.
		SystemProps.INSTANCE.remove(unit);
	}
}
