package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.INativeObject;

/** A native scene object (visibility and bounds: see {@link Object3D}). */
public interface IObject extends INativeObject {
}
