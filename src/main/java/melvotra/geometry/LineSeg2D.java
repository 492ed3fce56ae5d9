/*
 * A straight 2D segment exposed as a parametric curve. get blends linearly from p1 at t=0 to p2 at
 * t=1 and extrapolates outside that range, reverse swaps the ends, and append adds only the far
 * end to a path.
 */
package melvotra.geometry;

import java.awt.geom.Path2D;

import javax.vecmath.Point2d;

/**
 * Straight 2D segment p1 to p2.
 */
public class LineSeg2D implements IParametric2D {
    public final Point2d p1, p2;

    public LineSeg2D(Point2d p1, Point2d p2) {
        this.p1 = p1;
        this.p2 = p2;
    }

    @Override
    public Point2d get(double t) {
        return new Point2d(p1.x + t * (p2.x - p1.x), p1.y + t * (p2.y - p1.y));
    }

    @Override
    public LineSeg2D reverse() {
        return new LineSeg2D(p2, p1);
    }

    @Override
    public void append(Path2D path) {
        // Only p2 is emitted, because lineTo draws from the path's current point, so the path must
        // already stand at p1.
        path.lineTo(p2.x, p2.y);
    }
}
