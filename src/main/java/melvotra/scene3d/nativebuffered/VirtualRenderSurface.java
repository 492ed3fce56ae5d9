/*
 * A render surface with no window of its own: it renders through a backing IConcreteRenderSurface
 * held on the native side. The public constructor sets that backing surface straight away.
 * forceRender sends the viewport to the native render and then flushes. repaint goes through the
 * inherited render().
 */
package melvotra.scene3d.nativebuffered;

import java.awt.Dimension;

import melvotra.io.nativexfer.InvokeNatively;
import melvotra.io.nativexfer.Native;

public class VirtualRenderSurface extends ARenderSurface {

	static
	{
		// Registers the types at class initialisation, before any native call from this class.
		nb3dUtil.registerTypes();
	}

	private static enum Methods
	{
		render,getMaximumSize,setBackingSurface,getBackingSurface
	}
	
	public VirtualRenderSurface(IConcreteRenderSurface backingSurface)
	{
		this.setBackingSurface(backingSurface);
	}
	
	protected VirtualRenderSurface(InvokeNatively nat)
	{
		super(nat);
	}
	
	@Override
	public Class resolveNativeClass()
	{
		return VirtualRenderSurface.class;
	}
	
	public IConcreteRenderSurface getBackingSurface()
	{
		return Native.manager.execGet(VirtualRenderSurface.class,this,Methods.getBackingSurface,IConcreteRenderSurface.class);
	}
	
	public void setBackingSurface(IConcreteRenderSurface s)
	{
		Native.manager.execMethod(VirtualRenderSurface.class,this,Methods.setBackingSurface,s);
		
	}
	
	@Override
	protected void forceRender(Viewport vp)
	{
		Native.manager.execMethod(VirtualRenderSurface.class,this,Methods.render,vp);
		// Flushing the native manager makes sure the render request is not left pending.
		Native.manager.flush();
	}

	public Dimension getMaximumSize() {
		// The reply is decoded by nb3dUtil.readDimension.
		return Native.manager.exec(VirtualRenderSurface.class,this,Methods.getMaximumSize,nb3dUtil::readDimension);
	}


	@Override
	public void repaint() {
		this.render();
	}
}
