/*
 * A scene object whose text, placement, colour, offset and justification live only on the native
 * side. Each setter forwards its arguments through Native.manager.execMethod with one of the fixed
 * integer method ids below, and no state is kept in Java. getBounds works the other way: it asks
 * the native side to fill a caller-supplied BoundsCalculator.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.Color;

import javax.vecmath.Point3d;

import melvotra.geometry.AABox;
import melvotra.io.nativexfer.InvokeNatively;
import melvotra.io.nativexfer.Native;

public class StringRenderer extends Object3D implements IRenderable {

	/**
	 * setOffset sends the ordinal, so MIN is 0, MAX is 1 and CENTER is 2; reordering the constants
	 * changes the values the native side receives.
	 */
	public static enum Offset
	{
		MIN,MAX,CENTER
	}
	
	// ids of the native methods
	private static final int method_setRenderer = 0;
	private static final int method_setString = 1;
	private static final int method_setLocation = 2;
	private static final int method_getBounds = 3;
	private static final int method_setColor = 4;
	private static final int method_setOffset = 5;
	private static final int method_setJustification = 6;
	
	/**
	 * Sent as an ordinal by setJustification, so LEFT is 0, CENTER is 1 and RIGHT is 2.
	 */
	public static enum Justification
	{
		LEFT,CENTER,RIGHT
	};
	
	public StringRenderer()
	{
		super();
	}
	
	protected StringRenderer(InvokeNatively nat)
	{
		super(nat);
	}
	
	@Override
	public Class resolveNativeClass()
	{
		return StringRenderer.class;
	}
	
	/**
	 * Builds a fresh BoundsCalculator, lets the native side fill it, and returns its AABox.
	 */
	public AABox getBounds(boolean toWorld)
	{
		return getBounds( new BoundsCalculator(), toWorld).getBounds();
	}
	
	public BoundsCalculator getBounds(BoundsCalculator calc, boolean toWorld)
	{
		// The native side writes into calc in place, and the same instance is returned, so a
		// caller can reuse one calculator.
		Native.manager.execMethod(StringRenderer.class,this,method_getBounds, calc,toWorld);
		return calc;
		
	}
	
    
    public void setColor(Color c)
    {	
    	// A null colour sends only a false flag; otherwise true is followed by four channel bytes.
    	if (c==null)
    	{
    		Native.manager.execMethod(StringRenderer.class,this,method_setColor, false);
    	}
    	else
    	{
	    	// Channels in 0..255 keep their bit pattern but read as signed bytes in Java, so 200
	    	// becomes -56.
	    	Native.manager.execMethod(StringRenderer.class,this,method_setColor, true,
	    		(byte)c.getRed(),
	    		(byte)c.getGreen(),
	    		(byte)c.getBlue(),
	    		(byte)c.getAlpha()
	    	);
    	}
    }
    
	public void setRenderer(TextRenderer rend)
	{
		Native.manager.execMethod(StringRenderer.class,this,method_setRenderer,rend);
	}
	public void setLocation(Point3d xyz, Object3D relTo )
	{
		// xyz must be non-null; its three coordinates go out as separate doubles, followed by the
		// reference object.
		Native.manager.execMethod(StringRenderer.class,this,method_setLocation, xyz.x,xyz.y,xyz.z,relTo);
	}
	public void setOffset(Offset os)
	{
		Native.manager.execMethod(StringRenderer.class,this,method_setOffset,os.ordinal());
	}
	
	public void setString(String str)
	{
		Native.manager.execMethod(StringRenderer.class,this,method_setString, str);
	}
	
	public void setJustification(Justification jus)
	{
		Native.manager.execMethod(StringRenderer.class,this,method_setJustification,jus.ordinal());
	}
}
