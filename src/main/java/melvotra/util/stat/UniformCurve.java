package melvotra.util.stat;

import java.io.Serializable;
import java.util.Random;

import melvotra.units.UnitDouble;

/**
 * This class represents a uniform curve.
 */
public class UniformCurve implements ICurve, Serializable {
	static final long serialVersionUID = 1;
	private final UnitDouble d_min;
	private final UnitDouble d_max;
	
	/**
	 * Constructs a curve in the range [min, max] with uniform probability.
	 * @param min The minimum value on the curve.
	 * @param max The maximum value on the curve.
	 */
	public UniformCurve(UnitDouble min, UnitDouble max) {
		d_min = min;
		d_max = max;
	}
	
	@Override
	public int hashCode() {
		// Uses both bounds, matching equals.
		return 944781 + d_min.hashCode() + d_max.hashCode();
	}
	
	@Override
	public boolean equals(Object o) {
		if(o == this) {
			return true;
		}
		if(!(o instanceof UniformCurve)) {
			return false;
		}
		
		UniformCurve c = (UniformCurve)o;
		return d_min.equals(c.d_min) && d_max.equals(c.d_max);
	}
	
	@Override
	public String toString() {
		StringBuffer buffStr = new StringBuffer();
		buffStr.append("[");
		buffStr.append(d_min.toString());
		buffStr.append(", ");
		buffStr.append(d_max.toString());
		buffStr.append("]");
		return buffStr.toString();
	}
	
	@Override
	public UnitDouble getMin() {
		return d_min;
	}
	
	@Override
	public UnitDouble getMax() {
		return d_max;
	}

	@Override
	public UnitDouble getValue(Random rng) {
		// One draw per sample, with u in [0, 1).
		double val = rng.nextDouble();
		// min + (max - min)·u lies in [min, max). For min 2, max 6 and u 0.25 the result is 3. If
		// max is below min, the result lies in (max, min].
		UnitDouble max_adj = d_max.sub(d_min);
		UnitDouble adj = max_adj.scale(val);
		return adj.add(d_min);
	}
}
