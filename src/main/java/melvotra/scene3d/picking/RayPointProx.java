package melvotra.scene3d.picking;

/** {@linkplain Comparable} set of w/r/t pick-vector relative to an object and the point at which it hits a relevant face
 *  w/r/t a picking ray, sorts lowest-R-dist first, then lowest-Z-dist. */
public class RayPointProx implements Comparable<RayPointProx> {
	/**
	 * Distance along the pick direction; the secondary sort key.
	 */
	private final double d_zDist;
	/** The RECTANGULAR, not angular, distance from the pick-vector (NOT a pick-line) to this point in the xy plane */
	private final double d_rDist;

	/** The floor of {@link #d_rDist}. */
	private final double d_rcomp;
	/** The floor of 1 million * {@link #d_zDist}. */
	private final double d_zcomp;

	/**
	 * Neither distance may be NaN; with assertions disabled a NaN would land in its own bucket
	 * when compared with Double.compare.
	 */
	public RayPointProx(final double zDist, final double rDist) {
		assert !Double.isNaN(zDist);
		assert !Double.isNaN(rDist);
		d_zDist = zDist;
		d_rDist = rDist;
		// Radial distances are bucketed to whole units, so 2.3 and 2.9 both give 2 and count as
		// equally close; z then decides.
		d_rcomp = Math.floor(rDist);
		// Z is bucketed at one millionth, so 0.0000014 and 0.0000019 both give 1 and compare
		// equal. Two points in the same r and z buckets compare as 0.
		d_zcomp = Math.floor(zDist * 1E06);
	}

	/** Sorts by Least {@link #d_rcomp} first, then by Least {@link #d_zcomp} second. */
	@Override
	public int compareTo(final RayPointProx o) {
		if (o == this) return 0;
		int comp;
		// Only the bucketed values take part in the ordering, never the raw distances.
		comp = Double.compare(d_rcomp, o.d_rcomp);
		if (comp != 0) return comp;
		return Double.compare(d_zcomp, o.d_zcomp);
	}

	public double getZDist() {
		return d_zDist;
	}
	/** The RECTANGULAR, not angular, distance from the pick-vector (NOT a pick-line) to this point in the xy plane */
	public double getRDist() {
		return d_rDist;
	}
}
