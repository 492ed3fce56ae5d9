/*
 * Wraps a native text renderer that draws with a font face, colour, size, padding, mode and render
 * type. The default constructor pushes a full set of defaults as separate native calls. The three
 * private exec overloads choose between a fire-and-forget call, a typed get and a custom reply
 * reader, each keyed by a Methods constant. getDefaultFont resolves the font file path that the
 * constructor uses.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.Color;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.function.Function;

import javax.vecmath.Matrix4d;

import melvotra.gui.Application;
import melvotra.io.nativexfer.ABufferedNativeStream;
import melvotra.io.nativexfer.InvokeNatively;
import melvotra.io.nativexfer.Native;
import melvotra.io.nativexfer.NativeManager;

public class TextRenderer extends Object3D implements IRenderable {


	/**
	 * This one relative path is tried under the install directory and as a class resource. With no
	 * leading slash, the resource lookup resolves it against this class's package.
	 */
	private static final String DEFAULT_FACE_NAME = "lib/kochi-gothic-subst.ttf";
    static {
		// Runs once at class initialisation, so the types are registered before any native call
		// made from this class.
		nb3dUtil.registerTypes();
    }

    // looks in the install directory first, then on the classpath
    public static String getDefaultFont()
    {
    	File pf = new File(Application.getApp().getInstallDir(),DEFAULT_FACE_NAME);
    	if (pf.exists())
    	{
    		return pf.getAbsolutePath();
    	}
    	
        URL furl=TextRenderer.class.getResource(DEFAULT_FACE_NAME);
        if (furl==null)
        {
        	// When neither location has the file, the relative name is returned unchanged.
        	return DEFAULT_FACE_NAME;
        }
        else
        {
			try {
				 // Decodes URL escapes so File gets a real path; for example, a folder shown as
				 // My%20Fonts becomes My Fonts.
				 return new File(URLDecoder.decode(furl.getFile(),"UTF-8")).getPath();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return DEFAULT_FACE_NAME;
			}
        }
    }

    /**
     * Values for setMode.
     */
    public final static int MODE_2D=0;
    public final static int MODE_3D=1;
	/**
	 * Values for setRenderType; the default constructor picks RENDERTYPE_TEXTURE.
	 */
	public final static int RENDERTYPE_PIXMAP    = 0;
	public final static int RENDERTYPE_TEXTURE   = 1;
	public final static int RENDERTYPE_BITMAP    = 2;

	public TextRenderer()
	{
		// The defaults are set one native call each, in this order; the padding is four zeros and
		// the leader is off.
		setFace(getDefaultFont());
		setFontColor(Color.BLACK);
		setFontSize(12.0f);
		setPadding(new int[]{0,0,0,0});
		setLeaderEnabled(false);
		setMode(MODE_2D);
		setRenderType(RENDERTYPE_TEXTURE);
	}
	
	protected TextRenderer(InvokeNatively nat)
	{
		super(nat);
	}
	
	@Override
	public Class resolveNativeClass()
	{
		return TextRenderer.class;
	}
	
	/**
	 * Overload resolution picks the version from the second argument: a Class selects execGet, a
	 * Function selects the reader form, and anything else falls through to these varargs.
	 */
	private void exec(Methods method, Object ... args)
	{
		Native.manager.execMethod(TextRenderer.class,this, method, args);
	}
	private <T> T exec(Methods method, Class<T> type, Object ... args)
	{
		return Native.manager.execGet(TextRenderer.class,this, method, type, args);
	}
	private <T> T exec(Methods method, Function<NativeManager,T> reader, Object ... args)
	{
		return Native.manager.exec(TextRenderer.class,this, method, reader, args);
	}
	
	public void setGraphicsContext(IRenderSurface surface)
	{
		exec(Methods.setRenderSurface, surface);
	}
	
	public void setMode(int mode)
	{
		exec(Methods.setMode, mode);
	}
	
	public int getMode(int mode)
	{
		return exec(Methods.getMode, ABufferedNativeStream::readInt);
	}
	
	public void setRenderType(int type)
	{
		exec(Methods.setRenderType, type);
	}
	
	public int getRenderType()
	{
		return exec(Methods.getRenderType, ABufferedNativeStream::readInt);
	}
	
	public void setTransform(Matrix4d m)
	{
		// A null matrix sends only false; otherwise true is followed by the matrix.
		Object[] args = m==null ? new Object[]{false} : new Object[]{true, m};
		exec(Methods.setTransform, args);
	}
	
	public void setLeaderEnabled(boolean enabled)
	{
		exec(Methods.setLeaderEnabled, enabled);
	}
	
	public boolean isLeaderEnabled()
	{
		return exec(Methods.isLeaderEnabled, ABufferedNativeStream::readBoolean);
	}
	
	public void setFace(String face)
	{
		exec(Methods.setFace, face);
	}
	
	public void setFontColor(Color c)
	{
		exec(Methods.setFontColor, c);
	}
	
	public void setFontSize(float size)
	{
		exec(Methods.setFontSize, size);
	}
	
	public void setCamera(Camera camera)
	{
		exec(Methods.setCamera, camera);
	}
	
	public void setPadding(int[] padding)
	{
		// Wraps the int array in its own Object[] so it travels as a single argument.
		exec(Methods.setPadding, new Object[]{padding});
	}
	
	/**
	 * Each constant is passed to the native manager as the identifier of the method to run.
	 */
	private static enum Methods
	{
		setRenderSurface,setCamera,setFace,setFontColor,setFontSize,setLeaderEnabled,isLeaderEnabled,setMode,getMode,setPadding,setRenderType,getRenderType,setTransform
	}
}
