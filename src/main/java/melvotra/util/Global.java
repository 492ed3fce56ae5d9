package melvotra.util;

import java.text.DecimalFormat;

import melvotra.units.UnitDouble;

/** Display formatting. */
public final class Global {
	private Global() {}

	/** A value with its unit, e.g. "2.5 m". */
	public static String format(final UnitDouble v) {
		// Up to four decimals, with the default locale's separator: 1.234567 gives 1.2346.
		return new DecimalFormat("0.####").format(v.getValueNoUnit()) + " " + v.getUnit();
	}
}
