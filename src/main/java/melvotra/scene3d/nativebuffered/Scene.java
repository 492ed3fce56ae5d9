/*
 * Native-backed scene node that can be rendered and holds a camera. Getting and setting the camera
 * are forwarded to the native object through Methods calls, and getCamera returns the native reply
 * as a Camera.
 */
package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.InvokeNatively;
import melvotra.io.nativexfer.Native;

public class Scene extends Object3D implements IRenderable {
    private enum Methods {
        setCamera,
        getCamera
    }

    public Scene() {
        super();
    }
    protected Scene(InvokeNatively invokeNative) {
        super(invokeNative);
    }

    @Override
    public Class resolveNativeClass() { return Scene.class; }

    public Camera getCamera() {
        return Native.manager.execGet(Scene.class, this, Methods.getCamera, Camera.class);
    }
    public void setCamera(Camera camera) {
        Native.manager.execMethod(Scene.class, this, Methods.setCamera, camera);
    }
}
