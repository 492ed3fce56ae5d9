/*
 * Adds file output to RenderBuffer: a filename stored on the native side and a writeFile call that
 * renders a viewport to a named file. Each operation is queued through Native.manager by a Methods
 * constant. Render and write calls flush straight away, and getFilename reads a string reply.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.Dimension;

import melvotra.io.nativexfer.ABufferedNativeStream;
import melvotra.io.nativexfer.InvokeNatively;
import melvotra.io.nativexfer.Native;

public class RenderFile extends RenderBuffer {
    static { nb3dUtil.registerTypes(); }
    public RenderFile(IConcreteRenderSurface concreteSurface) {
        super(concreteSurface);
    }
    protected RenderFile(InvokeNatively invokeNative) {
        super(invokeNative);
    }

    private enum Methods {
        writeFile,
        render,
        setFilename,
        getFilename
    }

    public void setFilename(String filename) {
        // Null is sent as an empty string, and getFilename turns an empty string back into null,
        // so the two round-trip.
        Native.manager.execMethod(RenderFile.class, this,
                Methods.setFilename, filename == null ? "" : filename);
    }
    public String getFilename() {
        String result = Native.manager.exec(RenderFile.class, this,
                Methods.getFilename, ABufferedNativeStream::readString);
        // An empty native filename is reported as null.
        return result.isEmpty() ? null : result;
    }

    @Override
    public Class resolveNativeClass() { return RenderFile.class; }

    @Override
    public void render(Viewport vp) {
        Native.manager.execMethod(RenderFile.class, this, Methods.render, vp);
        // Flushed straight away so the render happens before this method returns its control.
        Native.manager.flush();
    }

    public void writeFile(String fileName, Viewport viewport) {
        // A null viewport means the whole surface, taken from getSize; the one-argument overload
        // builds the same viewport.
        if (viewport == null) {
            Dimension size = getSize();
            viewport = new Viewport(0,0,size.width,size.height);
        }
        Native.manager.execMethod(RenderFile.class, this, Methods.writeFile, fileName, viewport);
        Native.manager.flush();
    }

    public void writeFile(String fileName) {
		Dimension size = getSize();
		writeFile(fileName, new Viewport(0,0,size.width, size.height));
	}
}
