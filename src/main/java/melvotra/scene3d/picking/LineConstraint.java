package melvotra.scene3d.picking;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** Restricts snapped points to the line through origin along dir. */
public class LineConstraint implements ISnapConstraint {
    public final Point3d origin;
    public final Vector3d dir;

    public LineConstraint(Point3d origin, Vector3d dir) {
        // Both are copied, so later changes to the caller's objects do not move the line; dir is
        // not normalized.
        this.origin = new Point3d(origin);
        this.dir = new Vector3d(dir);
    }
}
