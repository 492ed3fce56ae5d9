package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.InvokeNatively;

/**
 * marker for objects that must be put into the scene that arent renderable themselves
 * (ie, volumes)
 *
 */
public class ISceneObject extends Object3D implements IDisplayable {


	/**
	 * Placed in a scene through addSceneObjects, not the renderable list.
	 */
	public ISceneObject() {}
	protected ISceneObject(InvokeNatively x) { super(x); }
	
}
