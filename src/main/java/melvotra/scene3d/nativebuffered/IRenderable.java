package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.INativeObject;

/** A displayable that draws itself; sent to the native side by its key. */
public interface IRenderable extends IDisplayable, INativeObject {
}
