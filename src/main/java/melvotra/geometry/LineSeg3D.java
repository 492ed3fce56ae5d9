/*
 * A straight 3D segment exposed as a parametric curve. get delegates to Util3D.linesegPoint, and
 * reverse swaps the ends while sharing the same point objects.
 */
package melvotra.geometry;

import javax.vecmath.Point3d;

/**
 * Straight 3D segment p1 to p2.
 */
public class LineSeg3D implements IParametric3D {
    public final Point3d p1, p2;

    public LineSeg3D(Point3d p1, Point3d p2) {
        this.p1 = p1;
        this.p2 = p2;
    }

    @Override
    public Point3d get(double t) {
        return Util3D.linesegPoint(p1, p2, t);
    }

    @Override
    public LineSeg3D reverse() {
        return new LineSeg3D(p2, p1);
    }
}
