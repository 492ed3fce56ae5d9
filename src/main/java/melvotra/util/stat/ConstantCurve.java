package melvotra.util.stat;

import java.io.Serializable;
import java.util.Random;

import melvotra.units.UnitDouble;
import melvotra.util.Global;

/**
 * This class wraps a constant scalar value, so it works with the library.
 */
public class ConstantCurve implements ICurve, Serializable {
	static final long serialVersionUID = 1;
	
	private final UnitDouble d_c;
	
	public ConstantCurve(UnitDouble val) {
		// Only checked when assertions are enabled.
		assert(val != null);
		
		d_c = val;
	}
	
	@Override
	public int hashCode() {
		// Built only from the value, so equal curves hash equally.
		return 697154 + d_c.hashCode();
	}
	
	@Override
	public boolean equals(Object o) {
		return o == this || (o instanceof ConstantCurve && d_c.equals(((ConstantCurve)o).d_c));
	}
	
	/**
	 * This gets the constant value.
	 * @return The value that will always be returned for this curve.
	 */
	public UnitDouble getValue() {
		return d_c;
	}

	/**
	 * Draws nothing from rng, so other curves sharing it see the same sequence as if this curve
	 * were absent.
	 */
	@Override
	public UnitDouble getValue(Random rng) {
		return d_c;
	}

	@Override
	public UnitDouble getMin() {
		return d_c;
	}

	@Override
	public UnitDouble getMax() {
		return d_c;
	}
	
	@Override
	public String toString() {
		return Global.format(d_c);
	}
}
