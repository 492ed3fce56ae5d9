/*
 * Samples a normal distribution clipped to [min, max], carrying units through UnitDouble
 * arithmetic. getValue draws from rng, scales the draw by the standard deviation, shifts it by the
 * mean and redraws until the sample lies in range; it falls back to a uniform draw if too many
 * tries fail. equals and hashCode both use all four fields.
 */
package melvotra.util.stat;

import java.io.Serializable;
import java.util.Random;

import melvotra.units.UnitDouble;

/**
 * Wraps data for standard normal curve.
 */
public class StdNormCurve implements ICurve, Serializable {
	static final long serialVersionUID = 1;
	
	private final UnitDouble d_min;
	private final UnitDouble d_max;
	private final UnitDouble d_mean;
	private final UnitDouble d_stdDev;
	
	public StdNormCurve(UnitDouble min, UnitDouble max, UnitDouble mean, UnitDouble stdDev) {
		// Only the standard deviation's sign is checked, and only when assertions are enabled; min
		// <= max is not checked.
		assert(stdDev.getValueNoUnit() >= 0);
		
		d_min = min;
		d_max = max;
		d_mean = mean;
		d_stdDev = stdDev;
	}
	
	@Override
	public int hashCode() {
		return 420575 + d_min.hashCode() + d_max.hashCode() + d_mean.hashCode() + d_stdDev.hashCode();
	}
	
	@Override
	public boolean equals(Object o) {
		if(o == this) {
			return true;
		}
		if(!(o instanceof StdNormCurve)) {
			return false;
		}
		
		StdNormCurve s = (StdNormCurve)o;
		return d_min.equals(s.d_min) && d_max.equals(s.d_max) && d_mean.equals(s.d_mean) && d_stdDev.equals(s.d_stdDev);
	}
	
	@Override
	public String toString() {
		StringBuffer buffStr = new StringBuffer();
		buffStr.append("u=");
		buffStr.append(d_mean.toString());
		buffStr.append(" s=");
		buffStr.append(d_stdDev.toString());
		buffStr.append(" [");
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
	
	public UnitDouble getAvg() {
		return d_mean;
	}
	
	public UnitDouble getStdDev() {
		return d_stdDev;
	}

	@Override
	public UnitDouble getValue(Random rng) {
		// Sample a normal value, resampling until it lies within [min, max]

		UnitDouble sample;
		int count = 0;
		do {
			double val = rng.nextGaussian();
			// For example, mean 10, stdDev 2 and a draw of -1.5 give 7; if min is 8, the loop
			// draws again.
			sample = d_stdDev.scale(val).add(d_mean);
			
			count++;
			// The 101st draw is dropped untested, and a uniform value in [min, max] is returned
			// instead.
			if(count > 100) {
				// That shouldn't happen in 100 tries, but if it does we just pick a value in the range
				return new UniformCurve(d_min, d_max).getValue(rng);
			}
		} while(sample.compareTo(d_min) < 0 || sample.compareTo(d_max) > 0);
		// Expresses the accepted sample in the mean's unit, whatever unit the arithmetic produced.
		return sample.convert(d_mean.getUnit());
	}
}
