/*
 * Checks that NameGenerator builds names from a prefix and a zero-padded counter, skipping
 * registered names, and that NamesDB finds a generator for a class or object through its
 * supertypes.
 */
package melvotra.util.names;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Unique names. */
class NameGeneratorTest {
	@Test
	void generatesUnusedNames() {
		final NameGenerator g = new NameGenerator("Box");
		// The default pads to two digits and starts at 01.
		assertEquals("Box01", g.generateName());
		g.registerNames(List.of("Box01", "Box02", "Box03"));
		// generateName does not register its result: Box04 is handed out again on the next line.
		assertEquals("Box04", g.generateName());
		assertEquals(List.of("Box04", "Box05"), g.generateNames(2));
		g.unregisterName("Box02");
		assertEquals("Box02", g.generateValidName("Box02"));
		// Box03 is taken, so the next free number is used; Box04 is still free.
		assertEquals("Box04", g.generateValidName("Box03"));
		assertEquals("Box0001", new NameGenerator("Box", 4, false).generateName());
		// With duplicates allowed, registering is ignored and the same name may be returned
		// repeatedly.
		final NameGenerator dup = new NameGenerator("Box", 3, true);
		dup.registerName("Box");
		assertFalse(dup.isRegistered("Box"));
		assertEquals(List.of("Box", "Box"), dup.generateValidNames(2, "Box", s -> false));
	}

	@Test
	void skipsANameRegisteredAheadOfTheSequence() {
		final NameGenerator g = new NameGenerator("Box");
		g.registerNames(List.of("Box03", "Box01", "Box02"));
		// Registration order does not matter; the counter skips to the first number after the
		// taken 01 to 03.
		assertEquals("Box04", g.generateName());
		assertEquals(List.of("Box03", "Box04"), g.generateNames(2, "Box03"::equals));
	}

	@Test
	void findsGeneratorsThroughSupertypes() {
		final NamesDB db = new NamesDB();
		final NameGenerator nums = new NameGenerator("Num");
		assertTrue(db.getNames(Integer.class).getAllowsDuplicates()); // the shared default
		db.registerType(Number.class, nums);
		// Registering Number after the Integer lookup must replace the default result from that
		// lookup.
		assertSame(nums, db.getNames(Integer.class)); // not the default cached before
		assertSame(nums, db.getNames(3.5));
		final NameGenerator comp = new NameGenerator("Cmp");
		db.registerType(Comparable.class, comp);
		// String matches through its Comparable interface.
		assertSame(comp, db.getNames("s"));
		// The clone keeps the Number registration.
		assertSame(nums, db.clone().getNames(7));
	}
}
