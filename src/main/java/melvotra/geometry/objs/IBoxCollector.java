package melvotra.geometry.objs;

import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.util.CancelledException;
import melvotra.util.Pair;

/** Receives what a box pick on geometry touches. */
public interface IBoxCollector {

	/**
	 * A non-face primitive touched; may throw to cancel the pick.
	 */
	void addNonFace(Object prim) throws CancelledException;


	/** A face touched; pointAndNormal gives a point on it and its normal. */
	void addFace(Object prim, int primIndex, Supplier<Pair<Point3d, Vector3d>> pointAndNormal)
			throws CancelledException;

}
