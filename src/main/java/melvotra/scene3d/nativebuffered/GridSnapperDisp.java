/*
 * Mirrors a native grid display: each setter forwards its arguments through exec to the native
 * method named by a Methods constant, and getSpacing reads the native spacing back as a double.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.Color;

import melvotra.io.nativexfer.ABufferedNativeStream;
import melvotra.io.nativexfer.InvokeNatively;
import melvotra.io.nativexfer.Native;

/**
 * Grid display drawn on a render surface
 * 
 *
 */
public class GridSnapperDisp extends Object3D implements IRenderable {

	
	/**
	 * Sends the spacing, then black as the fine color and white as the gross color, then makes
	 * both levels visible.
	 */
	public GridSnapperDisp (double spacing) {
		super();
		setSpacing(spacing);
		setColors(Color.BLACK,Color.WHITE);
		setVisibility(true,true);
	}
	
	
	static { nb3dUtil.registerTypes(); } //make sure native types are registered
	protected GridSnapperDisp(InvokeNatively x) { super(x); }
	public Class resolveNativeClass() { return GridSnapperDisp.class; }
	
	private static enum Methods  {	setColors,setVisibility,setSpacing,getSpacing}

	private void exec(Methods m, Object... args) {
		Native.manager.execMethod(GridSnapperDisp.class,this,m,args);
	}
	
	public void setColors (Color fine, Color gross) { exec(Methods.setColors,fine,gross);  }
	
	public void setVisibility (boolean fine, boolean gross) { exec(Methods.setVisibility,fine,gross); }
	
	public void setSpacing (double spacing) { exec(Methods.setSpacing,spacing); }
	
	/**
	 * Unlike the setters, this passes a reader, so the native reply is parsed with readDouble and
	 * returned.
	 */
	public double getSpacing()  { return Native.manager.exec(GridSnapperDisp.class,this,Methods.getSpacing,ABufferedNativeStream::readDouble); }
	
	
}
