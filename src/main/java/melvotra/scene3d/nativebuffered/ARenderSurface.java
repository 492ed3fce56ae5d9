/*
 * Wraps a native render surface. Layout, sizing and root-panel calls go straight to
 * Native.manager, keyed by the Methods enum. Render, pause and resume calls are handed to an
 * ARenderCounter, whose callbacks come back into this class's abstract forceRender and the native
 * size. Subclasses supply forceRender, and the counter decides when it runs.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.Dimension;

import melvotra.io.nativexfer.ANativeObject;
import melvotra.io.nativexfer.InvokeNatively;
import melvotra.io.nativexfer.Native;
import melvotra.scene3d.FPSTimer;

/**
 * Java API for native IRenderSurface
 */
public abstract class ARenderSurface extends ANativeObject implements IRenderSurface {

    private FPSTimer d_fpsTimer = new FPSTimer();
    private Thread d_animatingThread = null;

    protected abstract void forceRender(Viewport viewport);


    /**
     * Anonymous counter that links back to the outer surface; its full viewport starts at (0,0)
     * and is rebuilt from the native size on every request.
     */
    private ARenderCounter d_renderCounter = new ARenderCounter() {
        @Override
        protected void forceRender(Viewport viewport) {
            ARenderSurface.this.forceRender(viewport);
        }

        @Override
        protected Viewport getFullVP() {
            // getWidth and getHeight each query getSize, so this costs two native round trips.
            return new Viewport(0, 0, getWidth(), getHeight());
        }
    };


    // remote resource management
    public ARenderSurface() {
        // Only the public constructor installs a fresh RenderPanel as the root; the invoker
        // constructor leaves the root untouched.
        setRootPanel(new RenderPanel());
    }

    protected ARenderSurface(InvokeNatively invoker) {
        super(invoker);
    }

    @Override
    public Class resolveNativeClass() {
        return ARenderSurface.class;
    }


    // helpers

    private void exec(Methods method, Object... args) {
        // Passes the Methods constant itself rather than its ordinal.
        Native.manager.execMethod(ARenderSurface.class, this, method, args);
    }

    @Override
    public void setRootPanel(RenderPanel panel) {
        exec(Methods.setRootPanel, panel);
    }

    @Override
    public RenderPanel getRootPanel() {
        return Native.manager.execGet(ARenderSurface.class, this, Methods.getRootPanel, RenderPanel.class);
    }

    @Override
    public void updateLayout() {
        exec(Methods.updateLayout);
    }

    @Override
    public void setSize(int width, int height) {
        exec(Methods.setSize, width, height);
    }

    @Override
    public int getWidth() {
        return getSize().width;
    }

    @Override
    public int getHeight() {
        return getSize().height;
    }

    public Dimension getSize() {
        // Reads the reply with nb3dUtil::readDimension; nothing is cached, so every width or
        // height lookup calls this again.
        return Native.manager.exec(ARenderSurface.class, this, Methods.getSize, nb3dUtil::readDimension);
    }

    public FPSTimer getFPSTimer() {
        return d_fpsTimer;
    }


    // renderer control

    @Override
    public void pauseRender() {
        d_renderCounter.pauseRender();
    }

    @Override
    public void render() {
        d_renderCounter.render();
    }

    @Override
    public void render(Viewport viewport) {
        d_renderCounter.render(viewport);
    }

    @Override
    public void resumeRender() {
        d_renderCounter.resumeRender();
    }

    @Override
    public void resumeRender(boolean always) {
        d_renderCounter.resumeRender(always);
    }

    private enum Methods {
        updateLayout, setRootPanel, getRootPanel, setSize, getSize
    }
}
