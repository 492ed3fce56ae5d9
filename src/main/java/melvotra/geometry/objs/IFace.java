package melvotra.geometry.objs;

import java.util.List;

import javax.vecmath.Point3d;

public interface IFace extends IPrimitive {

	@Override
	IFace transform(TransformInfo xform);


	@Override
	IFace optimize(IPointOptimizer op);


	/**
	 * Generates a triangle mesh approximating this face.
	 */
	Mesh triangulate(double tol);


	void getBoundary(List<ICurve> outList);


	/**
	 * Gets the nearest point on this face to p
	 */
	Point3d project(Point3d p);


	/**
	 * Return the {@link PointClassify} of point relative to this face's boundary.
	 */
	PointClassify classify(Point3d p, double tol);


	IFace flipOrient();


	/**
	 * Classification of a point relative to a face. {@link #INSIDE} and
	 * {@link #ON_BOUNDARY} are positive, {@link #OUTSIDE} is not.
	 */
	enum PointClassify {
		/**
		 * Callers wanting "inside or on the edge" test positive instead of comparing constants;
		 * only OUTSIDE is false.
		 */
		INSIDE(true),
		ON_BOUNDARY(true),
		OUTSIDE(false);

		public final boolean positive;

		PointClassify(boolean positive) {
			this.positive = positive;
		}

	}

}
