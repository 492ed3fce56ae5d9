package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.INativeObject;

/** Marker for the native layout managers of an {@link IRenderContainer}. */
public interface ILayoutManager extends INativeObject {
}
