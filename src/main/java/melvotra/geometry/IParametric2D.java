package melvotra.geometry;

import java.awt.geom.Path2D;

import javax.vecmath.Point2d;

/**
 * A 2D curve segment parameterised over t in [0,1].
 */
public interface IParametric2D {
    /** Point at t; get(0) is the start point. */
    Point2d get(double t);

    /** Same segment, traversed from end to start. */
    IParametric2D reverse();

    /** Appends this segment to path, whose current point is the segment start. */
    void append(Path2D path);
}
