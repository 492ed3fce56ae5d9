package melvotra.util.stat;

import java.io.Serializable;
import java.util.Random;

import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;

/**
 * This class represents a clipped log-normal curve.
 */
public class LogNormCurve implements ICurve, Serializable {
	static final long serialVersionUID = 1;
	
	private final UnitDouble d_mean;
	private final UnitDouble d_stdev;
	private final UnitDouble d_min;
	private final UnitDouble d_max;

	/**
	 * Constructs a clipped log-normal curve.
	 * Numbers are clipped to [min, max]; values outside of that range are resampled, and if no value in range is found after 100 tries, a uniform dist between [min, max] is used.
	 * @param min The minimum value on the curve.
	 * @param max The maximum value on the curve.
	 * @param mean The avg value on the curve.
	 * @param stdev The stdev of the curve.
	 */
	public LogNormCurve(UnitDouble min, UnitDouble max, UnitDouble mean, UnitDouble stdev) {
		// Only asserted. The mean must also be positive, or the logs in getLogMean and getLogStDev
		// are not finite.
		assert(stdev.getValueNoUnit() >= 0);
		
		d_min = min;
		d_max = max;
		d_mean = mean;
		d_stdev = stdev;
	}

	@Override
	public int hashCode() {
		// Uses every field that equals compares, so equal curves hash equally.
		return 261628922 + d_min.hashCode() + d_max.hashCode() + d_mean.hashCode() + d_stdev.hashCode();
	}
	
	@Override
	public boolean equals(Object o) {
		if(o == this) {
			return true;
		}
		
		if(!(o instanceof LogNormCurve)) {
			return false;
		}
		
		LogNormCurve l = (LogNormCurve)o;
		return d_min.equals(l.d_min) && d_max.equals(l.d_max) && d_mean.equals(l.d_mean) && d_stdev.equals(l.d_stdev);
	}
	
	@Override
	public String toString() {
		StringBuffer buffStr = new StringBuffer();
		buffStr.append("u=");
		buffStr.append(d_mean.toString());
		buffStr.append(" s=");
		buffStr.append(d_stdev.toString());
		buffStr.append(" [");
		buffStr.append(d_min);
		buffStr.append(", ");
		buffStr.append(d_max);
		buffStr.append("]");
		return buffStr.toString();
	}

	@Override
	public UnitDouble getValue(Random rng) {
		// Sampling is done in the mean's unit, and the stdev is converted to it.
		Unit mean_unit = d_mean.getUnit();
		double lognorm_mu = getLogMean(mean_unit);
		double lognorm_sigma = getLogStDev(mean_unit);

		// Sample the underlying normal distribution (Box-Muller) and exponentiate it,
		// resampling until the value lies within [min, max]
		
		UnitDouble num;
		int count = 0;
		do {
			// Box-Muller: sqrt(-2 ln U1)·sin(2πU2) is standard normal. It is scaled by sigma,
			// shifted by mu and exponentiated, using two draws per attempt.
			double dblNum = Math.exp(lognorm_mu + Math.sqrt(-2 * Math.log(rng.nextDouble())) * Math.sin(2 * Math.PI * rng.nextDouble()) * lognorm_sigma);
			num = new UnitDouble(dblNum, mean_unit);
			
			count++;
			// After 100 out-of-range draws, falls back to a uniform sample on [min, max].
			if(count > 100) {
				// That shouldn't happen in 100 tries, but if it does we just pick a value in the range
				return new UniformCurve(d_min, d_max).getValue(rng);
			}
		} while(num.compareTo(d_min) < 0 || num.compareTo(d_max) > 0);
		return num;
	}
	
	/**
	 * mu = ln(m) - ½·ln(1 + (s/m)²). For m = 10 and s = 10, mu ≈ 2.303 - 0.347 = 1.956 and sigma =
	 * sqrt(ln 2) ≈ 0.833, so exp(mu + sigma²/2) gives back 10.
	 */
	private double getLogMean(Unit mean_unit) {
		// Calculate the mean for the normal distribution that underlies the lognormal distribution - i.e. ln(x) is normally distributed
		double stdev_divide_mean =
				d_stdev.getValue(mean_unit) /
				d_mean.getValue(mean_unit);
		return Math.log(d_mean.getValue(mean_unit)) -
				0.5 * Math.log(1 + stdev_divide_mean * stdev_divide_mean);
	}

	private double getLogStDev(Unit mean_unit) {
		// Calculate the standard deviation for the normal distribution that underlies the lognormal distribution - i.e. ln(x) is normally distributed
		double stdev_divide_mean =
				d_stdev.getValue(mean_unit) /
				d_mean.getValue(mean_unit);
		return Math.sqrt(
				Math.log(1 + stdev_divide_mean * stdev_divide_mean));
	}
	
	@Override
	public UnitDouble getMax() {
		return d_max;
	}
	
	@Override
	public UnitDouble getMin() {
		return d_min;
	}
	
	public UnitDouble getAvg() {
		return d_mean;
	}
	
	public UnitDouble getStDev() {
		return d_stdev;
	}
}
