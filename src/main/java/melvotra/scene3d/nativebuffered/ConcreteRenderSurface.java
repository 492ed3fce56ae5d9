package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.InvokeNatively;
import melvotra.io.nativexfer.Native;

/**
 * Infrastructure code for bridging native scene functionality to Java
 *
 */
public class ConcreteRenderSurface extends ARenderSurface implements IConcreteRenderSurface {

	/**
	 * Indices passed to execMethod to pick the native method. The native side maps them by number,
	 * so keep them stable.
	 */
	private static final int method_render=0;
	private static final int method_getZValue = 1;
	
	////////////////////////////////////////////////////////////////////////////////////////
	static { nb3dUtil.registerTypes(); } //make sure native types are registered

	public ConcreteRenderSurface() {}
	
	///////////////////////////////////////////////////////////////////////////////
	protected ConcreteRenderSurface(InvokeNatively x) { super(x); }
	public Class resolveNativeClass() { return ConcreteRenderSurface.class; }
	
	protected void forceRender(Viewport v) {
		Native.manager.execMethod(ConcreteRenderSurface.class,this,method_render,v);
		// Flush so the render runs now, not whenever the buffer next drains.
		Native.manager.flush();
	}

	public void repaint() {render(); }
	
	/** Returns float value @ screen pos from viewport
	 * @param sx
	 * @param sy
	 */
	public float getZValue (int sx, int sy) {
		
		// The write buffer stays locked from the call until the reply is read, so no other call
		// can slip in and its reply be read as this float.
		Native.manager.lockWriteBuffer();
		
		Native.manager.execMethod(ConcreteRenderSurface.class,this,method_getZValue,sx,sy);
		Native.manager.flush();
		float z = Native.manager.readFloat();
		Native.manager.unlockWriteBuffer();
		
		return z;
	}
	
}
