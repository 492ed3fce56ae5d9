/*
 * Wraps a native render surface whose pixel data can be read or replaced as a ByteBuffer. Buffer
 * access first flushes queued native calls, then runs the private native accessor through
 * Native.invokeAndWait and waits for it to finish, so calls queued earlier take effect first.
 * render queues a call by method index and flushes straight away.
 */
package melvotra.scene3d.nativebuffered;

import java.nio.ByteBuffer;
import java.util.concurrent.Callable;

import melvotra.io.nativexfer.InvokeNatively;
import melvotra.io.nativexfer.Native;

public class RenderBuffer extends VirtualRenderSurface {
    static { nb3dUtil.registerTypes(); }
    public RenderBuffer(IConcreteRenderSurface concreteSurface) {
        super(concreteSurface);
    }
    protected RenderBuffer(InvokeNatively invokeNative) {
        super(invokeNative);
    }

    @Override
    public Class resolveNativeClass() { return RenderBuffer.class; }

    /**
     * Native accessor keyed by the surface key; only called from inside the invokeAndWait callable
     * below.
     */
    private native ByteBuffer getBuffer(int key);
    public ByteBuffer getBuffer() {
        Native.manager.flush();
        return Native.invokeAndWait(new Callable<ByteBuffer>() {
            public ByteBuffer call() throws Exception {
                return getBuffer(getKey());
            }
        });
    }
    /**
     * The mode argument is passed through to the native side unchanged.
     */
    private native void setBuffer(int key, ByteBuffer buffer, int mode);
    public void setBuffer(ByteBuffer buffer, int mode) {
        Native.manager.flush();
        Native.invokeAndWait(new Runnable() {
            public void run() {
                setBuffer(getKey(), buffer, mode);
            }
        });
    }

    /**
     * Index that names render in this class's native method dispatch.
     */
    private static final int method_render = 0;
    @Override
    public void render(Viewport vp) {
        Native.manager.execMethod(RenderBuffer.class, this, method_render, vp);
        // The flush makes the queued render run now rather than with a later batch.
        Native.manager.flush();
    }
}
