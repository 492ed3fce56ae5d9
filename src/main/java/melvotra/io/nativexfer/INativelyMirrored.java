package melvotra.io.nativexfer;

/**
 * A native object whose data is mirrored to its peer on every update.
 */
public interface INativelyMirrored extends INativeObject {
  /** Writes the object's data for an UPDATE command */
  void writeNativeData(INativeStream stream);
  /** Marks the peer out of date */
  void markNativeDirty();
  /** Marks the peer up to date */
  void markNativeClean();
}
