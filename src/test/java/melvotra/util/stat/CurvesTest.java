package melvotra.util.stat;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Random;

import javax.measure.unit.SI;

import org.jscience.physics.units.Unit;
import org.junit.jupiter.api.Test;

import melvotra.units.UnitDouble;

/** Job 3: random values with units. */
class CurvesTest {
	private static final Unit M = new Unit(SI.METER), CM = new Unit(SI.CENTI(SI.METER)),
			MM = new Unit(SI.MILLI(SI.METER));

	private static void checkDraws(final ICurve c, final Unit unit) {
		final Random r1 = new Random(5), r2 = new Random(5);
		for (int i = 0; i < 200; i++) {
			final UnitDouble v = c.getValue(r1);
			assertEquals(unit, v.getUnit());
			assertTrue(v.compareTo(c.getMin()) >= 0 && v.compareTo(c.getMax()) <= 0, v::toString);
			assertEquals(v, c.getValue(r2));
		}
	}

	@Test
	void drawsInRangeInTheMeansUnit() {
		final UnitDouble min = new UnitDouble(50, CM), max = new UnitDouble(2, M);
		checkDraws(new UniformCurve(min, max), M);
		checkDraws(new StdNormCurve(min, max, new UnitDouble(1, M), new UnitDouble(400, MM)), M);
		checkDraws(new LogNormCurve(min, max, new UnitDouble(100, CM), new UnitDouble(0.4, M)), CM);
		final ConstantCurve c = new ConstantCurve(new UnitDouble(1.5, M));
		checkDraws(c, M);
		assertEquals(1.5, c.getValue(new Random()).getValueNoUnit());
		assertEquals("1.5 m", c.toString());
	}

	@Test
	void fallsBackToUniformWhenDrawsMiss() {
		// the normal draws never land in this narrow range, so after 100 tries it draws uniformly
		checkDraws(new StdNormCurve(new UnitDouble(10, M), new UnitDouble(10.001, M), new UnitDouble(0, M),
				new UnitDouble(1, M)), M);
	}
}
