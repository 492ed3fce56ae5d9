package melvotra.util;

/** Measures elapsed time. */
public class theTimer {
	/**
	 * nanoTime is monotonic, so wall-clock changes do not shift the result.
	 */
	private long d_start = System.nanoTime();

	public void reset() {
		d_start = System.nanoTime();
	}
	/** Seconds since construction or the last reset. */
	public double curr() {
		return (System.nanoTime() - d_start) * 1e-9;
	}
}
