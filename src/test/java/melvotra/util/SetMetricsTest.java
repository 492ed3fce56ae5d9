/*
 * Checks SetMetrics, which holds objects and answers questions by class. Filters and counts
 * include subclasses. isExclusive holds when every object is of one of the given classes and,
 * given a predicate, passes it.
 */
package melvotra.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Objects grouped by class. */
class SetMetricsTest {
	@Test
	void groupsByClass() {
		final SetMetrics m = new SetMetrics(List.of(1, 2, "a"));
		// 1 is already held, so add reports no change; 2.5 is new.
		assertFalse(m.add(1));
		assertTrue(m.add(2.5));
		assertEquals(Set.of(1, 2), m.filter(Integer.class));
		assertEquals(Set.of(1, 2, 2.5), m.<Number> filter(Number.class));
		assertEquals(3, m.getNum(Number.class));
		assertEquals(4, m.getNum(Object.class));
		assertTrue(m.containsAny(Integer.class, i -> i > 1));
		assertFalse(m.containsAny(Integer.class, i -> i > 2));
		assertFalse(m.isExclusive(Number.class));
		assertTrue(m.isExclusive(Number.class, String.class));
		// flatten returns each held object once, four here.
		assertEquals(Set.of(1, 2, 2.5, "a"), new HashSet<>(m.flatten()));
		assertEquals(4, m.flatten().size());
		assertTrue(m.remove("a"));
		assertTrue(m.isExclusive(Number.class, n -> n.doubleValue() > 0));
		assertFalse(m.isExclusive(Number.class, n -> n.doubleValue() > 1));
		m.clear();
		assertFalse(m.isExclusive(Number.class)); // empty: contains nothing of the class
	}

	@Test
	void countsEachObjectOnceAcrossOverlappingClasses() {
		final SetMetrics m = new SetMetrics(List.of(1, 2, "a"));
		// Integers are also Numbers but are counted once, so the result is 2 rather than 4.
		assertEquals(2, m.getNum(Number.class, Integer.class));
		assertEquals(3, m.getNum(Object.class, String.class, Integer.class));
	}
}
