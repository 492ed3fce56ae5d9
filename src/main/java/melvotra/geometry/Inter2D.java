package melvotra.geometry;

import javax.vecmath.Point2d;

/**
 * 2D proximity helpers.
 */
public class Inter2D {
    /** Point of segment ab nearest to p. */
    public static Point2d nearestToLineSeg(Point2d p, Point2d a, Point2d b) {
        double dx = b.x - a.x, dy = b.y - a.y;
        double len2 = dx * dx + dy * dy;
        // Zero-length segment: t 0, a copy of a; the clamp keeps the point on the segment.
        double t = len2 == 0 ? 0 : ((p.x - a.x) * dx + (p.y - a.y) * dy) / len2;
        t = Math.max(0, Math.min(1, t));
        return new Point2d(a.x + t * dx, a.y + t * dy);
    }
}
