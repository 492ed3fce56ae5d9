package melvotra.geometry.objs;

import javax.vecmath.Point3d;

public interface ICurve extends IPrimitive {

	@Override
	ICurve transform(TransformInfo xform);


	@Override
	ICurve optimize(IPointOptimizer optimizer);


	/**
	 * Generates line segments that approximate this curve using tolerance 'tol'.
	 */
	Mesh getSegments(double tol);


	/**
	 * @return The closest point on this curve to p
	 */
	Point3d project(Point3d p, double maxDist);


	/**
	 * Returns this curve with its direction reversed.
	 */
	ICurve reverse();


	/**
	 * Curves are reported open unless an implementation overrides this.
	 */
	default boolean isClosed() {
		return false;
	}


	enum Orient {
		POSITIVE, NEGATIVE;
	}

}
