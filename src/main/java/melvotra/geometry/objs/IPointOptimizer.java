package melvotra.geometry.objs;

import javax.vecmath.Point3d;

/** Shares equal points between geoms. */
@FunctionalInterface
public interface IPointOptimizer {

	/** @return A shared point equal to p, or p itself */
	Point3d getExisting(Point3d p);

}
