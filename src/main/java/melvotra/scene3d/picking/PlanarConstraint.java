package melvotra.scene3d.picking;

import javax.vecmath.Point3d;

import melvotra.geometry.Plane3d;

/** Restricts snapped points to a plane. */
public class PlanarConstraint implements ISnapConstraint {
    public final Plane3d plane;

    public PlanarConstraint(Plane3d plane) {
        this.plane = plane;
    }

    /** The point of the plane nearest to p. */
    public Point3d constrain(Point3d p) {
        return plane.projectOntoPlane(p);
    }
}
