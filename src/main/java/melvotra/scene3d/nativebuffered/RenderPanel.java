/*
 * Java proxy for a native panel container in the render layout tree. It keeps no state of its own:
 * each setter queues a Methods call through Native.manager, and each getter reads the reply, with
 * isVisible read as a boolean and getLayoutManager returned as an ILayoutManager object. The
 * public constructor installs a BoxLayout; the InvokeNatively constructor sets no layout manager.
 */
package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.ABufferedNativeStream;
import melvotra.io.nativexfer.ANativeObject;
import melvotra.io.nativexfer.InvokeNatively;
import melvotra.io.nativexfer.Native;

public class RenderPanel extends ANativeObject implements IRenderContainer {
    private enum Methods {
        setLayoutManager,
        getLayoutManager,
        setVisible,
        isVisible,
        setViewport,
        layoutComponents
    }

    public RenderPanel() {
        super();
        // Default layout for new panels; it can be replaced later through setLayoutManager.
        setLayoutManager(new BoxLayout());
    }
    protected RenderPanel(InvokeNatively invokeNative) {
        super(invokeNative);
    }

    @Override
    public Class resolveNativeClass() { return RenderPanel.class; }

    @Override
    public void setVisible(boolean visible) {
        Native.manager.execMethod(RenderPanel.class, this, Methods.setVisible, visible);
    }
    @Override
    public boolean isVisible() {
        return Native.manager.exec(RenderPanel.class, this, Methods.isVisible, ABufferedNativeStream::readBoolean);
    }
    @Override
    public void setLayoutManager(ILayoutManager layoutManager) {
        Native.manager.execMethod(RenderPanel.class, this, Methods.setLayoutManager, layoutManager);
    }
    @Override
    public ILayoutManager getLayoutManager() {
        return Native.manager.execGet(RenderPanel.class, this, Methods.getLayoutManager, ILayoutManager.class);
    }
    /**
     * Arguments are sent in x, y, width, height order; no flush follows here, unlike the render
     * calls in this package.
     */
    public void setViewport(int x, int y, int width, int height) {
        Native.manager.execMethod(RenderPanel.class, this, Methods.setViewport,
                x,y,width,height);
    }
    public void layoutComponents() {
        Native.manager.execMethod(RenderPanel.class, this, Methods.layoutComponents);
    }
}
