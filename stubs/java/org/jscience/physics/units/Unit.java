/*
 * Stand-in for org.jscience.physics.units.Unit of JScience 3 (not on Maven Central): only the members the
 * project calls, handing the work on to javax.measure.unit.Unit of jscience 4.3.1.
 */
package org.jscience.physics.units;

import java.io.Serializable;

import javax.measure.converter.UnitConverter;

/** A unit of measure (used raw, as JScience 3's Unit<Q> was). */
public class Unit implements Serializable {
	static final long serialVersionUID = 1;

	public static final Unit ONE = new Unit(javax.measure.unit.Unit.ONE);

	private final javax.measure.unit.Unit<?> d_unit;

	/** Wraps a jscience 4 unit. */
	public Unit(final javax.measure.unit.Unit<?> unit) {
		d_unit = unit;
	}

	public Unit divide(final Unit that) {
		return new Unit(d_unit.divide(that.d_unit));
	}

	/** Converter from this unit to that (throws javax.measure.converter.ConversionException if incompatible). */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public UnitConverter getConverterTo(final Unit that) {
		return ((javax.measure.unit.Unit) d_unit).getConverterTo(that.d_unit);
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof Unit && d_unit.equals(((Unit) o).d_unit);
	}
	@Override
	public int hashCode() {
		return d_unit.hashCode();
	}
	@Override
	public String toString() {
		return d_unit.toString();
	}
}
