package melvotra.scene3d.picking;

import melvotra.geometry.Plane3d;

/** Restricts snapped points to a plane. */
public class PlanarConstraint implements ISnapConstraint {
    public final Plane3d plane;

    public PlanarConstraint(Plane3d plane) {
        // The plane is stored as given, not copied.
        this.plane = plane;
    }
}
