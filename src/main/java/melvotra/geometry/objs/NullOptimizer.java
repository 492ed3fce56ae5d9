/*
 * A point optimizer that returns every point unchanged, so nothing is shared.
 */
package melvotra.geometry.objs;

import javax.vecmath.Point3d;

/** Optimizer that shares nothing. */
public class NullOptimizer implements IPointOptimizer {

	@Override
	public Point3d getExisting(Point3d p) {
		return p;
	}
}
