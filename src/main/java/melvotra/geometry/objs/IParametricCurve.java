package melvotra.geometry.objs;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** A curve with a parameter t. */
public interface IParametricCurve extends ICurve {

	Point3d get(double t);


	/**
	 * Tangent at t, in the direction given by o; unit length only when normalize is true.
	 */
	Vector3d getTangent(double t, ICurve.Orient o, boolean normalize);

}
