/*
 * Exercises theUtil helpers: comparisons with a tolerance, signed angles between vectors, rounding
 * angles to a step, class-keyed lookup through supertypes, filtering and mapping collections
 * (including a live two-way set view), binary search with a tolerance, file extensions and
 * sorting.
 */
package melvotra.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.measure.unit.NonSI;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import org.junit.jupiter.api.Test;

import melvotra.units.UnitDouble;

/** theUtil helpers. */
class theUtilTest {
	private static final Unit DEG = new Unit(NonSI.DEGREE_ANGLE);

	@Test
	void tolerancesAnglesLookupViewsAndSearch() {
		// |1.0 − 1.05| = 0.05 lies within 0.1, while 0.2 does not.
		assertTrue(theUtil.eq(1.0, 1.05, 0.1) && !theUtil.eq(1.0, 1.2, 0.1));
		// A value within tolerance counts as equal, so le and ge hold while lt and gt fail; 0.8 is
		// more than 0.1 below 1.0.
		assertTrue(theUtil.le(1.05, 1.0, 0.1) && !theUtil.lt(1.05, 1.0, 0.1) && theUtil.lt(0.8, 1.0, 0.1));
		assertTrue(theUtil.ge(0.95, 1.0, 0.1) && !theUtil.gt(1.05, 1.0, 0.1) && theUtil.gt(1.2, 1.0, 0.1));
		assertEquals(0, theUtil.compare(1.0, 1.05, 0.1));
		assertEquals(-1, theUtil.compare(1.0, 1.2, 0.1));

		final Vector3d z = new Vector3d(0, 0, 1), x = new Vector3d(1, 0, 0), y = new Vector3d(0, 1, 0);
		assertEquals(Math.PI / 2, theUtil.angleBetweenNPIToPPI(z, x, y), 1e-12);
		// Swapping the last two vectors flips the sign, and the 0-to-2π form maps −π/2 to 1.5π.
		assertEquals(-Math.PI / 2, theUtil.angleBetweenNPIToPPI(z, y, x), 1e-12);
		assertEquals(1.5 * Math.PI, theUtil.angleBetween0To2PI(z, y, x), 1e-12);

		UnitDouble r = theUtil.roundAngle(new UnitDouble(37, DEG), new UnitDouble(15, DEG), DEG);
		assertEquals(DEG, r.getUnit());
		// 37/15 ≈ 2.47 rounds to 2, so the result is 2 × 15 = 30°, in the requested unit.
		assertEquals(30, r.getValueNoUnit(), 1e-9);
		r = theUtil.roundAngle(new UnitDouble(-370, DEG), new UnitDouble(15, DEG), SI.RADIAN);
		// −370° comes out as −15° (one turn plus 5° away from −375°), converted to radians as
		// asked.
		assertEquals(Math.toRadians(-15), r.getValueNoUnit(), 1e-9);

		final Map<Class, String> byClass = new HashMap<>(Map.of(Number.class, "num", CharSequence.class, "chars"));
		assertEquals("num", theUtil.findObjectForClass(byClass, Integer.class));
		// StringBuilder matches through its CharSequence interface; Thread has no key and yields
		// null.
		assertEquals("chars", theUtil.findObjectForClass(byClass, StringBuilder.class));
		assertNull(theUtil.findObjectForClass(byClass, Thread.class));

		final List<Object> src = new ArrayList<>(List.of(1, "a", 2.5, 3));
		final List<Integer> ints = theUtil.filter(src, Integer.class);
		// The Double 2.5 and the String are dropped, and order is kept.
		assertEquals(List.of(1, 3), ints);
		assertEquals(List.of(3), theUtil.filter(src, Integer.class, i -> i > 1));
		assertEquals(List.of("a"), theUtil.filter(src, o -> o instanceof String));
		final Set<String> names = theUtil.map(new LinkedHashSet<>(List.of(1, 2, 3)), i -> "n" + i);
		assertEquals(List.of("n1", "n2", "n3"), new ArrayList<>(names));
		final Set<Integer> back = new LinkedHashSet<>(List.of(1, 2));
		// Given an inverse and the element class, map returns a view: contains and add parse the
		// string back, so adding n7 puts 7 into the backing set.
		final Set<String> view = theUtil.map(back, i -> "n" + i, s -> Integer.valueOf(s.substring(1)), String.class);
		assertTrue(view.contains("n2") && !view.contains("n5"));
		view.add("n7");
		assertEquals(Set.of(1, 2, 7), back);

		final double[] sorted = {1.0, 2.0, 3.0, 4.0};
		assertEquals(2, theUtil.binarySearch(sorted, 3.05, (a, b) -> theUtil.compare(a, b, 0.1)));
		// 2.5 is absent; its insertion point is 2, so −(2) − 1 = −3 comes back.
		assertEquals(-3, theUtil.binarySearch(sorted, 2.5, (a, b) -> theUtil.compare(a, b, 0.1)));
	}

	@Test
	void fileExtensionLooksAtTheNameOnly() {
		// Only the file name is read, so the dot in my.dir is ignored; the text after the last dot
		// is used, and a trailing dot gives empty.
		assertEquals("", theUtil.getFileExtension(new File("/data/my.dir/README")));
		assertEquals("gz", theUtil.getFileExtension(new File("/data/my.dir/a.tar.gz")));
		assertEquals("", theUtil.getFileExtension(new File("/data/name.")));
	}

	@Test
	void sortKeepsComparatorEqualElements() {
		// Both 3s are kept; under the length comparator, a and c tie and keep their input order.
		assertEquals(List.of(1, 3, 3), new ArrayList<>(theUtil.sort(Comparator.<Integer> naturalOrder(), 3, 1, 3)));
		assertEquals(List.of("bb", "a", "c"),
				new ArrayList<>(theUtil.sort(Comparator.comparing(String::length).reversed(), List.of("a", "bb", "c"))));
	}
}
