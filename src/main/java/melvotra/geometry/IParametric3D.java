package melvotra.geometry;

import javax.vecmath.Point3d;

/**
 * A 3D curve segment parameterised over t in [0,1].
 */
public interface IParametric3D {
    /** Point at t; get(0) is the start point. */
    Point3d get(double t);

    /** Same segment, traversed from end to start. */
    IParametric3D reverse();
}
