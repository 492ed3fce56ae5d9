package melvotra.util;

/** Math helpers. */
public final class theMath {
	private theMath() {}

	/** v rounded to the given number of decimal places. */
	public static double round(final double v, final int decimalPlaces) {
		final double f = Math.pow(10, decimalPlaces);
		// 3.14159 at 2 places: round(314.159) = 314, then 314 / 100 = 3.14.
		return Math.round(v * f) / f;
	}
	/** The multiple of step nearest to v. */
	public static double round(final double v, final double step) {
		// 7.3 with step 0.5: round(14.6) = 15, times 0.5 gives 7.5.
		return Math.round(v / step) * step;
	}
}
