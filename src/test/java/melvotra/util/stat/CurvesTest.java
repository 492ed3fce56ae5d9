package melvotra.util.stat;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Random;

import javax.measure.unit.SI;

import org.jscience.physics.units.Unit;
import org.junit.jupiter.api.Test;

import melvotra.units.UnitDouble;

/** Random values with units. */
class CurvesTest {
	private static final Unit M = new Unit(SI.METER), CM = new Unit(SI.CENTI(SI.METER)),
			MM = new Unit(SI.MILLI(SI.METER));

	/** The curve's draw from new Random(7) is expected, in unit */
	private static void assertDraw(final double expected, final Unit unit, final ICurve c) {
		// A fresh Random(7) each time, so the expected value can replay the same first draws.
		final UnitDouble v = c.getValue(new Random(7));
		assertEquals(unit, v.getUnit());
		assertEquals(expected, v.getValueNoUnit(), 1e-9);
	}

	@Test
	void drawsFollowTheirFormulas() {
		final UnitDouble min = new UnitDouble(50, CM), max = new UnitDouble(2, M);
		// The result is in metres: 50 cm enters as 0.5, and the span is 1.5.
		assertDraw(0.5 + new Random(7).nextDouble() * 1.5, M, new UniformCurve(min, max));
		// first draws of seed 7 lie in [min, max], so nothing is drawn again
		assertDraw(1 + 0.4 * new Random(7).nextGaussian(), M,
				new StdNormCurve(min, max, new UnitDouble(1, M), new UnitDouble(400, MM)));
		final Random r = new Random(7);
		// A 0.4 m spread on a 100 cm mean is a ratio of 0.4, so s2 = ln 1.16 ≈ 0.148.
		final double s2 = Math.log(1 + 0.4 * 0.4); // ln x of the curve is normal: mean ln 100 - s2 / 2, variance s2
		// The curve builds its normal draw from two nextDouble calls (Box–Muller with sine), not
		// from nextGaussian.
		assertDraw(Math.exp(Math.log(100) - s2 / 2
				+ Math.sqrt(-2 * Math.log(r.nextDouble())) * Math.sin(2 * Math.PI * r.nextDouble()) * Math.sqrt(s2)),
				CM, new LogNormCurve(min, max, new UnitDouble(100, CM), new UnitDouble(0.4, M)));
		final ConstantCurve c = new ConstantCurve(new UnitDouble(1.5, M));
		assertDraw(1.5, M, c);
		assertEquals("1.5 m", c.toString());
	}

	@Test
	void fallsBackToUniformWhenDrawsMiss() {
		// no normal draw lands in this narrow range: after 101 of them it draws uniformly
		final Random r = new Random(7);
		// Replays the 101 failed normal draws, so the next value is the uniform one.
		for (int i = 0; i < 101; i++) r.nextGaussian();
		assertDraw(10 + r.nextDouble() * (10.001 - 10), M, new StdNormCurve(new UnitDouble(10, M),
				new UnitDouble(10.001, M), new UnitDouble(0, M), new UnitDouble(1, M)));
	}
}
