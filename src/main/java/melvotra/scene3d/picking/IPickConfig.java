package melvotra.scene3d.picking;

import melvotra.geometry.ConvexHull;

/** One display (view configuration) of a pick session; supplied by the program using the library. */
public interface IPickConfig {
    /**
     * A ConvexHull, so boxes can be tested against it and it can be intersected with other hulls.
     */
    ConvexHull getClippingRegion();
}
