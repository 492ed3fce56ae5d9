package melvotra.scene3d.nativebuffered;

/** Marker for anything that can be put into a {@link ModelScene}. */
public interface IDisplayable {
}
