package melvotra.scene3d.nativebuffered;

import java.awt.Color;
import java.awt.geom.Point2D;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.io.nativexfer.InvokeNatively;
import melvotra.io.nativexfer.Native;

/**
 * Mesh built by streaming primitives to a native peer. The int constants above are the native
 * method indices and must keep their values.
 */
public class GenericActor extends Object3D implements IRenderable {


	
	//method list (DO NOT ALTER)
	private static final int
			resetData = 0,
			finalizeData = 1,
			setSelectionKey = 2,
			setVisible = 3,
			setTexture = 4,
			setLineStipplePattern = 5,
			setPolygonStipplePattern = 6,
			addPoint = 7,
			addLine = 8,
			addQuad=9,
			addTriangle = 10,
			addTexturedQuad = 11,
			setTransform = 12,
			setCullFrontFace = 13,
			setWireframe = 14,
			setLineWidth = 15,
			setOpacity = 16,
			setColor = 17,
			setPointSize = 18;

	////////////////////////////////////////////////////////////////////////////////////////
	//default colors
	private static final Color DEF_LINE_COLOR = Color.GREEN;
	private static final Color DEF_POLY_COLOR = new Color(0.5f, 0.5f, 0.5f);
	private static final Color DEF_POINT_COLOR = Color.RED;
	/**
	 * Colors used by the overloads that take no color. Changing them affects only primitives added
	 * later.
	 */
	private Color d_lineColor =DEF_LINE_COLOR ,  d_polyColor=DEF_POLY_COLOR, d_pointColor = DEF_POINT_COLOR;



	
	/**
	 * Java-side state. d_visible mirrors what was last sent so setVisible can skip redundant
	 * calls. d_empty turns false on any add and true only in resetData. finalizeData leaves it
	 * unchanged.
	 */
	private boolean d_visible=true,d_empty = true;
	private int d_selectionKey;
	/**
	 * Construct empty mesh
	 */
	public GenericActor () {  }


	/////////////////////////////////////////////////////////////////////////////////////
	protected GenericActor(InvokeNatively x) { super(x); }
	@Override
	public Class resolveNativeClass() { return GenericActor.class; }
	/**
	 * reset per-mesh internal data (normals, verts) (Implementation specific)
	 */
	public void resetData() { Native.manager.execMethod(GenericActor.class,this,resetData); d_empty = true; }
	/**
	 * do any finalization operations on implementation-specific data, cull verts etc.
	 */
	public void finalizeData() { Native.manager.execMethod(GenericActor.class,this,finalizeData); }
	/**
	 * determine if we have any data in this mesh to render (ie, no vertex data in list)
	 */
	public boolean isEmpty() { return d_empty; }

	
	/**
	 * Always returns null.
	 */
	public Object getData () {
		return null;
	}

	/**
	 * Stored in Java only; no native call is made.
	 */
	public void setSelectionKey(int selectionKey) {
		d_selectionKey = selectionKey;
	}

	public int getSelectionKey() {
		return d_selectionKey;
	}

	public void setVisible(boolean disp) {
		if (disp == d_visible) return;
		d_visible = disp;
		Native.manager.execMethod(GenericActor.class,this,setVisible,disp);
	}

	public boolean isVisible() {
		return d_visible;
	}



	public void setLineStipplePattern(int factor, short pattern) {
		Native.manager.execMethod(GenericActor.class,this,setLineStipplePattern,factor,pattern);
	}



	public void setPolygonStipplePattern(byte[] pattern) {
		// The byte count is sent ahead of the pattern bytes.
		Native.manager.execMethod(GenericActor.class,this,setPolygonStipplePattern,pattern.length,pattern);
	}
	
	/**
	 * Room for four components: three color-space components plus alpha, as for sRGB.
	 * getComponents needs one slot per component plus alpha.
	 */
	private final float[] getComps (Color c) {
		float[] rgb = new float[4];
		c.getComponents(rgb);
		return rgb;
	}

	public void setFaceColor(Color faceColor) {
		d_polyColor = faceColor;
	}

	public void setEdgeColor(Color edgeColor) {
		d_lineColor = edgeColor;
	}
	/**
	 * set color for vertex pts
	 * @param ptColor
	 */
	public void setVertexColor(Color ptColor) {
		d_pointColor = ptColor;
	}
	/**
	 * Set color for all new primitives (lines, faces, points)
	 * @param c
	 */
	public void setColor(Color c) {
		// Sent straight to native. The per-kind defaults used by the color-less overloads stay
		// unchanged.
		Native.manager.execMethod(GenericActor.class,this,setColor,getComps(c));
	}

	public void addPoint(Point3d p) { addPoint(p,d_pointColor); }
	
	/**
	 * add a simple point
	 * @param p
	 * @param c
	 */
	public void addPoint (Point3d p, Color c) {
		
		// Argument order (RGBA, then x, y, z) must match what the native method reads.
		Native.manager.execMethod(GenericActor.class,this,addPoint,getComps(c),p.x,p.y,p.z);
		
		d_empty  = false;
	}
	
	/**
	 * Add a line
	 * @param p1
	 * @param p2
	 */
	public void addLine (Point3d p1, Point3d p2) { addLine(p1,p2,d_lineColor); }
	public void addLine (Point3d p1, Point3d p2,Color copt) {
		Native.manager.execMethod(GenericActor.class,this,addLine,getComps(copt),p1.x,p1.y,p1.z,p2.x,p2.y,p2.z);
		
		d_empty  = false;	}
	
	/**
	 * Add a solid triangle to mesh; transfers vertex ordering
	 * @param p1
	 * @param p2
	 * @param p3
	 */
	public void addTriangle (Point3d p1, Point3d p2, Point3d p3) { addTriangle(p1,p2,p3,d_polyColor); }
	public void addTriangle(Point3d p1, Point3d p2, Point3d p3, Color copt) {
		
		// Normal follows the right-hand rule over p1→p2→p3. For example, (0,0,0), (1,0,0), (0,1,0)
		// give (0,0,1), so winding order decides facing.
		Vector3d normal = calcNormal(p1,p2,p3);
		
		Native.manager.execMethod(GenericActor.class,this,addTriangle,getComps(copt),normal.x,normal.y,normal.z,p1.x,p1.y,p1.z,p2.x,p2.y,p2.z,p3.x,p3.y,p3.z); 
		
		d_empty  = false;
	}

	/**
	 * create solid quad
	 * @param p1
	 * @param p2
	 * @param p3
	 * @param p4
	 */
	public void addQuad (Point3d p1, Point3d p2, Point3d p3, Point3d p4) { addQuad(p1,p2,p3,p4,d_polyColor); }
	/**
	 * create filled colored quad
	 * @param p1 
	 * @param p2
	 * @param p3
	 * @param p4
	 * @param copt
	 */
	public void addQuad(Point3d p1, Point3d p2, Point3d p3, Point3d p4, Color copt) {
		//create normal
		Vector3d normal = calcNormal(p1,p2,p3);
		
		// Normal comes from the first three vertices only, so the quad is treated as planar.
		Native.manager.execMethod(GenericActor.class,this,addQuad,getComps(copt),normal.x,normal.y,normal.z,p1.x,p1.y,p1.z,p2.x,p2.y,p2.z,p3.x,p3.y,p3.z,p4.x,p4.y,p4.z);
		
		d_empty  = false;
	}
	
	// not supported; does nothing
	public void addTexturedQuad (Point3d p1, Point3d p2, Point3d p3, Point3d p4, Point2D t1, Point2D t2, Point2D t3, Point2D t4) {
		
	}

	/**
	 * Collinear or coincident points give a zero cross product. Normalizing that yields NaN
	 * components.
	 */
	private static Vector3d calcNormal(Point3d p1, Point3d p2, Point3d p3) {
		Vector3d v0 = new Vector3d(); v0.sub(p2, p1);
		Vector3d v1 = new Vector3d(); v1.sub(p3, p1);
		Vector3d normal = new Vector3d(); normal.cross(v0,v1); normal.normalize();
		return normal;
	}

	// not supported; does nothing
	public void addTriangleStrip (Point3d[] points, Color copt) {

	}
	
	// not supported; does nothing
	public void setTransform(Matrix4d transform) {

	}
	
	public void setCullFrontFace (boolean f) {
		Native.manager.execMethod(GenericActor.class,this,setCullFrontFace,f);
	}
	public void setWireframe (boolean f) {
		Native.manager.execMethod(GenericActor.class,this,setWireframe,f);
	}
	public void setPointSize (double size) {
		Native.manager.execMethod(GenericActor.class,this,setPointSize,size);
	}
	public void setLineWidth (double size) {
		Native.manager.execMethod(GenericActor.class,this,setLineWidth,size);
	}
	public void setOpacity (double v) {
		Native.manager.execMethod(GenericActor.class,this,setOpacity,v);
	}

}
