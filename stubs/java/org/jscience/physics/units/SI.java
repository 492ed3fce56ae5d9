/*
 * Stand-in for org.jscience.physics.units.SI of JScience 3 (not on Maven Central): the SI units the project
 * uses, taken from javax.measure.unit.SI of jscience 4.3.1.
 */
package org.jscience.physics.units;

/** SI units. */
public final class SI {
	private SI() {}

	public static final Unit RADIAN = new Unit(javax.measure.unit.SI.RADIAN);
	public static final Unit BIT = new Unit(javax.measure.unit.SI.BIT);
	public static final Unit SECOND = new Unit(javax.measure.unit.SI.SECOND);
}
