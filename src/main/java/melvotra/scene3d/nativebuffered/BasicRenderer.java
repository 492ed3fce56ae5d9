/*
 * Configures a native renderer by forwarding a camera, a mode, an auto z-fit flag and a set of
 * renderables to it; the public constructors set the camera and mode first, then add the models
 * one by one.
 */
package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.InvokeNatively;
import melvotra.io.nativexfer.Native;

/**
 * Basic RenderComponent that translates a Camera and collection of IRenderable to rendering.
 *
 */
public class BasicRenderer extends ARenderComponent implements IRenderComponent {

    public static enum Mode {
        RENDER, Z_FIT_ONLY
    }

    public BasicRenderer() {
        // The cast picks the Camera-and-varargs constructor; a bare null would resolve to the
        // Scene constructor and fail when it is dereferenced.
        this((Camera) null);
    }

    public BasicRenderer(Scene scene) {
        // Besides supplying the camera, the scene itself is added as the single renderable.
        this(scene.getCamera(), scene);
    }

    public BasicRenderer(Camera camera, IRenderable... models) {
        setCamera(camera);
        setMode(Mode.RENDER);

        for (IRenderable model : models) add(model);
    }

    protected BasicRenderer(InvokeNatively invoker) {
        // Skips setting the camera and mode.
        super(invoker);
    }

    @Override
    public Class resolveNativeClass() {
        return BasicRenderer.class;
    }


    // convenience

    public void add(IRenderable object) {
        Native.manager.execMethod(BasicRenderer.class, this, Methods.add.ordinal(), object);
    }

    public void remove(IRenderable object) {
        Native.manager.execMethod(BasicRenderer.class, this, Methods.remove.ordinal(), object);
    }

    public void clear() {
        Native.manager.execMethod(BasicRenderer.class, this, Methods.clear.ordinal());
    }

    public void setAutoZFit(boolean autoZFit) {
        Native.manager.execMethod(BasicRenderer.class, this, Methods.setAutoZFit.ordinal(), autoZFit);
    }

    public void setCamera(Camera camera) {
        Native.manager.execMethod(BasicRenderer.class, this, Methods.setCamera.ordinal(), camera);
    }

    public void setMode(Mode mode) {
        // Sends the Mode ordinal, so RENDER is 0 and Z_FIT_ONLY is 1.
        Native.manager.execMethod(BasicRenderer.class, this, Methods.setMode.ordinal(), mode.ordinal());
    }

    private enum Methods {
        add, remove, clear, setAutoZFit, setCamera, setMode
    }




}
