/*
 * Drives a native gradient background by forwarding a color pair and orientation/location codes
 * through execMethod, tagged with a Methods constant. The grayscale constructors start from white
 * and derive the second color by shifting each RGB channel by a variation. d_variation keeps that
 * variation so setColor can derive its partner color the same way.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.Color;

import melvotra.io.nativexfer.InvokeNatively;
import melvotra.io.nativexfer.Native;

public class GradientBG extends ARenderComponent {

	
	
	static { nb3dUtil.registerTypes(); } //make sure native types are registered

	public static final int
								GBORIENT_HORIZONTAL = 0, 
								GBORIENT_VERTICAL = 1;
	public static final int	GBLOC_SIDE = 0, GBLOC_MIDDLE = 1;

	private float d_variation;
	/**
	 * quick ctor for simple grayscale gradient
	 * @param variation
	 */
	public GradientBG(float variation) {
		this(GBORIENT_VERTICAL,GBLOC_MIDDLE,variation);
	}
	/** quick ctor for simple grayscale gradient
	 * 
	 * @param orient
	 * @param loc
	 * @param variation
	 */
	public GradientBG(int orient, int loc, float variation) {
		this (Color.WHITE,getColor2(Color.WHITE,variation),orient,loc);
		// Assigned after delegation, since the four-argument constructor resets d_variation to 0.
		d_variation = variation;
	}
	/**
	 * Constructs gradient background
	 * 
	 */
	public GradientBG ( Color c1, Color c2, int orient,int loc) {
		d_variation =0;
		setColors(c1,c2);
		setParams(orient, loc);
	}
	protected GradientBG(InvokeNatively x) { super(x); }
	@Override
	public Class resolveNativeClass() { return GradientBG.class; }
	//toolz
	private static float getBGComp (float f, float var) { return Math.abs(f-var); }
	public static Color getColor2 (Color c, float variation) {
		// Each RGB channel becomes |c - variation| and alpha is kept: white with 0.3 gives (0.7,
		// 0.7, 0.7). The float Color constructor rejects channels above 1, so starting from white
		// a variation above 2 throws.
		float[] comps = new float[4]; c.getComponents(comps);
		return new Color(
				getBGComp(comps[0],variation),
				getBGComp(comps[1],variation),
				getBGComp(comps[2],variation),
				comps[3]
				);
	}

	/**
	 * 
	 * @param c
	 */
	public void setColor (Color c) {
		this.setColors(c,getColor2(c,d_variation));
	}

	public void setColors (Color c1, Color c2) {
		Native.manager.execMethod(GradientBG.class,this,Methods.setColors,c1,c2);
	}

	public void setParams (final int orient,final  int loc) {
		Native.manager.execMethod(GradientBG.class,this,Methods.setParams,orient,loc);
	}	
	
	private static enum Methods  { setColors,setParams}
	
	
	
	

	
}
