package melvotra.units;

import java.io.Serializable;

import org.jscience.physics.units.Unit;

/** An immutable value with a unit. */
public class UnitDouble implements Comparable<UnitDouble>, Serializable {
	static final long serialVersionUID = 1;

	private final double d_value;
	private final Unit d_unit;

	public UnitDouble(final double value, final Unit unit) {
		d_value = value;
		d_unit = unit;
	}

	/** v converted from one unit to another. */
	public static double convert(final double v, final Unit from, final Unit to) {
		// Equal units skip the converter, so v comes back exactly, with no conversion rounding.
		return from.equals(to) ? v : from.getConverterTo(to).convert(v);
	}

	/** The value in the given unit. */
	public double getValue(final Unit unit) {
		return convert(d_value, d_unit, unit);
	}
	/** Same as {@link #getValue(Unit)}. */
	public double get(final Unit unit) {
		return getValue(unit);
	}
	/** The number in this value's own unit. */
	public double getValueNoUnit() {
		return d_value;
	}
	public Unit getUnit() {
		return d_unit;
	}

	public UnitDouble convert(final Unit unit) {
		return new UnitDouble(getValue(unit), unit);
	}
	public UnitDouble scale(final double f) {
		return new UnitDouble(d_value * f, d_unit);
	}
	/** this + v, in this value's unit. */
	public UnitDouble add(final UnitDouble v) {
		// v is converted into this unit first, so 1 m plus 50 cm gives 1.5 m.
		return new UnitDouble(d_value + v.getValue(d_unit), d_unit);
	}
	/** this - v, in this value's unit. */
	public UnitDouble sub(final UnitDouble v) {
		return new UnitDouble(d_value - v.getValue(d_unit), d_unit);
	}

	@Override
	public int compareTo(final UnitDouble v) {
		// v is converted to this unit, so values of the same size in different units compare as 0
		// even though equals is false.
		return Double.compare(d_value, v.getValue(d_unit));
	}
	@Override
	public boolean equals(final Object o) {
		if (!(o instanceof UnitDouble)) return false;
		final UnitDouble v = (UnitDouble) o;
		// Double.compare makes NaN equal NaN and 0.0 differ from -0.0; units must match exactly,
		// so 100 cm never equals 1 m.
		return Double.compare(d_value, v.d_value) == 0 && d_unit.equals(v.d_unit);
	}
	@Override
	public int hashCode() {
		// Uses the same number and unit as equals, so equal values hash alike.
		return 31 * Double.hashCode(d_value) + d_unit.hashCode();
	}
	@Override
	public String toString() {
		return d_value + " " + d_unit;
	}
}
