package melvotra.scene3d.navtools;

/** How a tool snaps picked points (the callers name no mode yet). */
public enum SnapMode {
}
