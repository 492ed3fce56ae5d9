package melvotra.scene3d.navtools;

/** How a tool snaps picked points. */
public enum SnapMode {
    NONE, GRID, GEOMETRY
}
