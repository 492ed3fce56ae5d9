/*
 * Represents an axis-aligned box by two corner points plus a swizzle that records which named face
 * each mesh face slot holds after axis-aligned transforms. Transforms that keep axes aligned give
 * a new box with a recomputed swizzle; other transforms, explosion, box picking and searching all
 * work on a quad mesh built from the corners. Ray picking finds face, edge and vertex hits
 * directly and reports face hits by mesh index through the swizzle. Corner and face handles edit a
 * copy of the six coordinates through SettableBox, which clamps so a min never passes its max.
 */
package melvotra.geometry.objs;

import java.util.Arrays;
import java.util.Collection;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Util3D;
import melvotra.geometry.manip.APlaneHandle;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.IManipulatable;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.util.CancelledException;
import melvotra.util.Pair;

/**
 * Axis align box geometry
 */
public class AABoxGeom implements IGeom, IManipulatable {
	private static final long serialVersionUID = 1L;

	/**
	 * Index masks for the six box coordinates and face names: even is the min side, odd the max
	 * side, and each pair covers one axis, so oppositeIndex flips within a pair (MIN_Y 2 and MAX_Y
	 * 3).
	 */
	public static final int MIN_X = 0;
	public static final int MAX_X = 1;
	public static final int MIN_Y = 2;
	public static final int MAX_Y = 3;
	public static final int MIN_Z = 4;
	public static final int MAX_Z = 5;

	/**
	 * Identity mapping min x to 0, min y to 2, min z to 4, packed as 0 | 2<<4 | 4<<8 = 1056.
	 */
	private static final short NATURAL_SWIZZLE = encodeSwzl(0, 2, 4);
	/**
	 * Both face-order getters return this same array when the box is naturally ordered, so callers
	 * must not write into what they get back.
	 */
	private static final int[] NATURAL_ORDER = new int[] { 0, 1, 2, 3, 4, 5 };
	// minVecs, matching to AXIS_VECS from GeomUtil, aligns with min and max point coordinates. x: 0 = min x, 1 = max x, etc
	// 4 bits per, stored low bits = min x, next = min y, etc. 
	
	public final Point3d min;
	public final Point3d max;
	/**
	 * Three 4-bit face names packed by encodeSwzl; entry i is the AXIS_VECS index that the box's
	 * original min direction on axis i now points along, and it decides which named face each mesh
	 * face slot holds.
	 */
	public final short swizzle; 

	// corner indices of each face, in face name order
	private static final int[][] s_faces = new int[][] {
			{ 2, 0, 1, 3 }, { 4, 6, 7, 5 }, { 0, 4, 5, 1 },
			{ 6, 2, 3, 7 }, { 0, 2, 6, 4 }, { 5, 7, 3, 1 } };
	
	/**
	 * Passes swizzle 0, which the main constructor turns into the natural order.
	 */
	public AABoxGeom(AABox box) {
		this(box.getMin(),box.getMax(),0);
	}
	
	/**
	 * The points are stored as given; a swizzle of 0 means natural order, so encodeSwzl(0,0,0) is
	 * never stored.
	 */
	public AABoxGeom(Point3d min, Point3d max, int swizzle) {
		this.min = min;
		this.max = max;
		this.swizzle = (swizzle == 0 ? NATURAL_SWIZZLE : (short)swizzle); 
	}
	
	/**
	 * Each argument must fit in 4 bits (0..15); the face names used here are 0..5.
	 */
	private static short encodeSwzl(int minX, int minY, int minZ) {
		return (short) (minX | (minY << 4) | (minZ << 8));
	}
	
	private static int[] decodeSwzl(short swcd) {
		return new int[] { swcd & 0xF, (swcd & 0xF0) >> 4, (swcd & 0xF00) >> 8 };  
	}
	
	@Override
	public int hashCode() {
		// Includes swizzle to match equals, which treats boxes with the same corners but different
		// swizzles as different.
		return 4739 + min.hashCode() + max.hashCode() + swizzle;
	}

	@Override
	public boolean equals(Object o) {
		return (o == this) || (o instanceof AABoxGeom && ((AABoxGeom)o).min.equals(min)
				&& ((AABoxGeom)o).max.equals(max))
				&& ((AABoxGeom)o).swizzle == swizzle;	
	}
	
	/**
	 * True if face order from face getPrimitive(int) matches vertex order in min and max.
	 * So face 0 is min x, face 1 is max x, etc 
	 * @return true if corner points match faces
	 */
	public boolean isNaturallyOrdered() {
		return swizzle == NATURAL_SWIZZLE;
	}
	
	/**
	 * Maps mesh face index to face name: slot 2k holds the swizzled min face for axis k and slot
	 * 2k+1 its opposite; e.g. decoded {3,4,0} gives {3,2,4,5,0,1}. Assumes the three entries come
	 * from different axis pairs.
	 */
	public int[] getIndexToNameFaceOrder() {
		if(isNaturallyOrdered())
			return NATURAL_ORDER;
		int[] swcd = decodeSwzl(swizzle);
		int min0 = swcd[0];
		int max0 = oppositeIndex(min0);
		int min1 = swcd[1];
		int max1 = oppositeIndex(min1);
		int min2 = swcd[2];
		int max2 = oppositeIndex(min2);
		return new int[] { min0, max0, min1, max1, min2, max2 };
	}
	
	/**
	 * Inverse of getIndexToNameFaceOrder, mapping face name to mesh face index; for decoded
	 * {3,4,0} the forward order {3,2,4,5,0,1} inverts to {4,5,1,0,2,3}. If two entries share an
	 * axis pair, some slots keep their default 0.
	 */
	public int[] getNameToIndexFaceOrder() {
		if(isNaturallyOrdered())
			return NATURAL_ORDER;
		int[] swcd = decodeSwzl(swizzle);
		int min0 = swcd[0];
		int max0 = oppositeIndex(min0);
		int min1 = swcd[1];
		int max1 = oppositeIndex(min1);
		int min2 = swcd[2];
		int max2 = oppositeIndex(min2);
		int[] res = new int[6];
		res[min0] = 0;
		res[max0] = 1;
		res[min1] = 2;
		res[max1] = 3;
		res[min2] = 4;
		res[max2] = 5;
		return res;
	}

	
	/*************************************************
	 * Basic functions
	 ************************************************/
	
	@Override
	public AABoxGeom optimize(IPointOptimizer optimizer) {
		// Reference comparison decides reuse: when the optimizer hands back the very same points
		// the box returns itself, otherwise a new box with the returned points and the same
		// swizzle.
		Point3d optMin = optimizer.getExisting(min);
		Point3d optMax = optimizer.getExisting(max);
		return (optMin == min && optMax == max) ? this : new AABoxGeom(optMin,optMax,swizzle);
	}
	
	@Override
	public AABox getBoundingBox(AABox result) {
		result.add(new AABox(min,max));
		return result;
	}
	
	@Override
	public IDOF getDOF() {
		return IDOF.FREE;
	}

	@Override
	public IGeom transform(TransformInfo tdata) {
		if(tdata.isIdentity())
			return this;
		Matrix4d m4d = tdata.getMatrix();
		// Only transforms that the aligned degree of freedom accepts keep the box form; anything
		// else becomes a mesh.
		if(IDOF.ALIGNED.accept(tdata)) { // axis aligned -- maintain box data, swizzle results as needed
			Point3d nmin = Util3D.xform(m4d,min), nmax = Util3D.xform(m4d, max);
			// A reflection or half-turn about an axis can put the transformed min above the
			// transformed max on that axis, so the corners are reordered before use.
			Util3D.rectify(nmin, nmax); // get min and max
			// then fix swizzle
			Vector3d[] mins = getMinVecs();
			// normalize to wipe out imprecision
			for(int i = 0; i < mins.length; i++) {
				mins[i] = Util3D.xform(m4d, mins[i]);
				// A zero-length result is left unnormalized, avoiding a divide by zero that would
				// fill it with NaN; getAxis still picks its closest axis.
				if(mins[i].lengthSquared() != 0)
					mins[i].normalize();
			}
			
			// Each transformed min direction is snapped to its nearest AXIS_VECS entry, whose
			// index becomes the new face name for that slot.
			int minX = getAxis(mins[0]);
			int minY = getAxis(mins[1]);
			int minZ = getAxis(mins[2]);
			short swcd = encodeSwzl(minX, minY, minZ);
			return new AABoxGeom(nmin,nmax,swcd);
		} else {
			return toMesh(tdata);
		}
	}
	
	/**
	 * Returns the index of the AXIS_VECS entry equal to the closest axis, or 0 (MIN_X) when none
	 * is equal.
	 */
	private int getAxis(Vector3d vec) {
		Vector3d axis = GeomUtil.getClosestAxis(vec);
		for(int i = 0; i < GeomUtil.AXIS_VECS.length; i++)
			if(axis.equals(GeomUtil.AXIS_VECS[i]))
				return i;
		return 0;
	}

	/**
	 * Get unit vector for axes matching minX, minY, minZ
	 * @return array of 3 vectors
	 */
	private Vector3d[] getMinVecs() {
		int[] swcd = decodeSwzl(swizzle);
		Vector3d[] res = new Vector3d[3];
		for(int i = 0; i < 3; i++)
			res[i] = GeomUtil.AXIS_VECS[swcd[i]];
		return res;
	}

	@Override
	public boolean isAxisAlignedBlock(TransformInfo tdata) {
		// A null transform counts as identity; any other transform, even an aligned one, reports
		// false.
		return tdata == null || tdata.isIdentity();
	}

	@Override
	public boolean isShell() {
		return false;
	}
	
	/*************************************************
	 * Explode 
	 ************************************************/


	
	@Override
	public boolean canExplode() {
		return true;
	}

	@Override
	public int getNumPrims(int flags) {
		// Only bit 0 of flags asks for faces, giving the six quads; without it the count is zero.
		return (flags & 1) != 0 ? 6 : 0; 
	}


	@Override
	public Collection<IGeom> explode(Collection<IGeom> result) {
		// The untransformed mesh replaces the box as a single piece.
		result.add(toMesh(null));
		return result;
	}
	
	/**
	 * Builds eight corners with z as the lowest index bit, then lays out 24 quad indices so mesh
	 * face i is the face named getIndexToNameFaceOrder()[i]; in natural order face 0 is min x. A
	 * null tdata skips transforming.
	 */
	private Mesh toMesh(TransformInfo tdata) {
		//		(min.x, min.y, min.z), 0
		//		(min.x, min.y, max.z), 1
		//		(min.x, max.y, min.z), 2
		//		(min.x, max.y, max.z), 3
		//		(max.x, min.y, min.z), 4
		//		(max.x, min.y, max.z), 5
		//		(max.x, max.y, min.z), 6
		//		(max.x, max.y, max.z), 7
		Point3d vecs[] = new Point3d[] { min, 
				new Point3d(min.x, min.y, max.z),
				new Point3d(min.x, max.y, min.z),
				new Point3d(min.x, max.y, max.z),
				new Point3d(max.x, min.y, min.z),
				new Point3d(max.x, min.y, max.z),
				new Point3d(max.x, max.y, min.z),
				max 
						};	
		if(tdata != null) { // transform to get mesh coords
			Matrix4d mat = tdata.getMatrix();
			for(int i = 1; i < 7; i++) // 0 and 7 are the box's own min and max, so they are replaced by copies below
				mat.transform(vecs[i]);
			vecs[0] = Util3D.xform(mat, vecs[0]);
			vecs[7] = Util3D.xform(mat, vecs[7]);
		}

		int[] fromNameOrder = getIndexToNameFaceOrder();
		int[] mdInds = new int[24];
		// create final list of faces, but order them correctly based on swizzle
		for(int i = 0; i < 6; i++) {
			// Slot i takes the four corners of the face named fromNameOrder[i], so picking and
			// face handles can find a face by mesh index.
			setFaces(mdInds,i,s_faces[fromNameOrder[i]]);
		}
		return new Mesh(vecs,mdInds,Mesh.PT_QUADS,Mesh.FLAG_SOLID);
	}
	
	/**
	 * Flips between the min and max entries of an axis pair: 4 gives 5, 5 gives 4.
	 */
	private static int oppositeIndex(int i) {
		if(i % 2 == 0)
			return i+1;
		else
			return i-1;
	}

	/**
	 * Writes quad pos into indices[pos*4] through indices[pos*4+3]; pos 5 fills 20..23.
	 */
	private static void setFaces(int[] indices, int pos, int[] f) {
		int p = pos * 4;
		indices[p+0] = f[0];
		indices[p+1] = f[1];
		indices[p+2] = f[2];
		indices[p+3] = f[3];
	}

	/*************************************************
	 * Picking and selection
	 ************************************************/
	
	@Override
	public void pickBox(Object source, IIsectFilter filter, ConvexHull hull, IBoxCollector c) throws CancelledException {
		// faces take precedence over edges, edges over vertices
		if(filter.acceptGeomType(source,GeomType.FACE)) {
			// A hull test on the whole box comes first; only boxes that test positive pay for
			// building the mesh.
			if(hull.test(new AABox(min,max)).positive) {
				toMesh(null).pickBox(source, filter, hull, c);
			}
		} else if(filter.acceptGeomType(source, GeomType.FACE_EDGE)) {
			// Uses getVerts corner order, which differs from toMesh's, so s_edgeTests indexes
			// these corners, not mesh corners.
			Point3d[] vecs = getVerts();
			for(int i = 0; i < s_edgeTests.length; i++) {
				int[] edge = s_edgeTests[i];
				// Each edge that meets the hull within 1e-6 calls addNonFace, so one box can be
				// added up to twelve times.
				if(hull.intersectsLineSeg(vecs[edge[0]], vecs[edge[1]],1e-6)) {
					c.addNonFace(source);
				}						
			}
		} else if(filter.acceptGeomType(source, GeomType.FACE_VERTEX)) {
			for(Point3d pt : getVerts()) {
				// Each corner inside the hull adds the source again, up to eight times.
				if(hull.contains(pt, 1e-6)) {
					c.addNonFace(source);
				}
			}
		}
	}
	
	@Override
	public void pickPoints(IIsectCollector collector, IIsectFilter filter, Object source,
			Point3d orig, Point3d end, Vector3d dir, ITest<AABox> test) {
		boolean acceptFace = filter.acceptGeomType(source,GeomType.FACE);
		boolean acceptEdges = filter.acceptGeomType(source,GeomType.FACE_EDGE);
		boolean acceptVerts = filter.acceptGeomType(source,GeomType.FACE_VERTEX);
		if(!acceptFace && !acceptEdges && !acceptVerts)
			return;
		
		// Corners are built only when edges or vertices need them.
		Point3d[] vecs = (acceptEdges || acceptVerts) ? getVerts() : null;

		if(acceptFace)
			getFaceIsects(collector,source,orig,end,dir);

		if(acceptEdges)
			getEdgeIsects(collector,source,vecs,orig,end,dir);

		if(acceptVerts)
			getVertIsects(collector,source,vecs);
	}

	private void getVertIsects(IIsectCollector collector, Object source, Point3d[] verts) {
		// All eight corners are added with no test against the ray or segment here.
		for(Point3d v : verts)
			collector.addNonFace(source, v, GeomType.FACE_VERTEX);
	}

	/**
	 * Corners 0..3 run around the min z face and 4..7 around the max z face, each directly above
	 * the corner numbered four lower.
	 */
	private Point3d[] getVerts() {
		AABox box = new AABox(min, max);
		Point3d[] verts = new Point3d[8];
		verts[0] = box.mmm(); //          7-----------6
		verts[1] = box.Mmm(); //         /|          /|
		verts[2] = box.MMm(); //        / |         / |
		verts[3] = box.mMm(); //       3--|--------2  |   
		verts[4] = box.mmM(); //       |  |        |  |   
		verts[5] = box.MmM(); //       |  |        |  |
		verts[6] = box.MMM(); //       | 4--------|--5 
		verts[7] = box.mMM(); //       | /         | /
		return verts;         //       |/          |/
		                      //	   0-----------1
	}
	
	/**
	 * The twelve box edges over getVerts corners: the min z loop, the max z loop, then four edges
	 * joining corner i to i+4.
	 */
	private static final int[][] s_edgeTests = new int[][] { 
			{ 0, 1 }, { 1, 2 }, { 2, 3 }, { 3, 0 },
			{ 4, 5 }, { 5, 6 }, { 6, 7 }, { 7, 4 },
			{ 0, 4 }, { 1, 5 }, { 2, 6 }, { 3, 7 } };

	private void getEdgeIsects(IIsectCollector collector,Object source,Point3d[] vecs, Point3d orig,
			Point3d end, Vector3d dir) {
		// One scratch point serves every edge, which is why each hit is copied before being handed
		// to the collector.
		Point3d ipt = new Point3d();
		for(int i = 0; i < s_edgeTests.length; i++) {
			int[] edge = s_edgeTests[i];
			edgeIsect(collector, source, orig, dir, ipt, vecs[edge[0]], vecs[edge[1]]);
		}
	}

	private void edgeIsect(IIsectCollector collector, Object source, Point3d orig, Vector3d dir, Point3d ipt, Point3d p0,
			Point3d p1) {
		// Tests the line through orig along dir against the segment; end plays no part for edges.
		boolean success = Inter3D.lineLineSegProximity(null, ipt, orig, dir, p0, p1);
		if(success)
			collector.addNonFace(source, new Point3d(ipt), GeomType.FACE_EDGE);
	}

	private void getFaceIsects(IIsectCollector collector, Object source, Point3d orig,
			Point3d end, Vector3d dir) {
		// Squared length of the pick segment, compared with the squared hit parameter to drop hits
		// beyond end.
		double lenSq = orig.distanceSquared(end);
		// face indices are mapped through the swizzle
		double[] xes = new double[] { min.x, max.x };
		double[] yes = new double[] { min.y, max.y };
		double[] zes = new double[] { min.z, max.z };
		
		// Name-to-index order, so a hit on the min x plane is reported with the mesh face index
		// that holds that face; natural order gives 0.
		int[] fnorder = getNameToIndexFaceOrder();
		
		for(int side = 0; side < xes.length; side++) {
			// Hits on the two x planes within the box's y and z extent; NaN means no hit and a
			// negative parameter lies behind orig.
			double isect = Inter3D.lineXFaceIsect(orig, dir,min.y,max.y,min.z,max.z, xes[side],1e-6);
			if(Double.isNaN(isect) || isect < 0 || isect * isect > lenSq)
				continue;
			// Copied into finals so the lambdas can capture them, as the loop variable itself
			// changes.
			final int sideIx = side;
			final double offset = xes[side];
			// The rectangle and normal are passed as suppliers, built only if the collector calls
			// them; the min side gets the negative normal.
			collector.addFace(source, Util3D.linePoint(orig, dir, isect),
					(sideIx == 0 ? fnorder[0] : fnorder[1]),
					() -> new AARectangle(AARectangle.X,offset,min.y,min.z,max.y,max.z,(sideIx == 0)),
					() -> ((sideIx == 0) ? GeomConstants.VEC3D_XNEG : GeomConstants.VEC3D_XPOS));
		}

		// All three loops are bounded by xes.length, which is 2 like yes and zes.
		for(int side = 0; side < xes.length; side++) {
			double isect = Inter3D.lineYFaceIsect(orig, dir,min.x,max.x,min.z,max.z, yes[side],1e-6);
			if(Double.isNaN(isect) || isect < 0 || isect * isect > lenSq)
				continue;
			final int sideIx = side;
			final double offset = yes[side];			
			collector.addFace(source, Util3D.linePoint(orig, dir, isect),
					(sideIx == 0 ? fnorder[2] : fnorder[3]),
					() -> new AARectangle(AARectangle.Y,offset,min.x,min.z,max.x,max.z,(sideIx == 0)),
					() -> ((sideIx == 0) ? GeomConstants.VEC3D_YNEG : GeomConstants.VEC3D_YPOS));
		}
		
		for(int side = 0; side < xes.length; side++) {
			double isect = Inter3D.lineZFaceIsect(orig, dir,min.x,max.x,min.y,max.y, zes[side],1e-6);
			if(Double.isNaN(isect) || isect < 0 || isect * isect > lenSq)
				continue;
			final int sideIx = side;
			final double offset = zes[side];			
			collector.addFace(source, Util3D.linePoint(orig, dir, isect),
					(sideIx == 0 ? fnorder[4] : fnorder[5]),
					() -> new AARectangle(AARectangle.Z,offset,min.x,min.y,max.x,max.y,(sideIx == 0)),
					() -> ((sideIx == 0) ? GeomConstants.VEC3D_ZNEG : GeomConstants.VEC3D_ZPOS));
		}
	}

	/*************************************************
	 * Searching
	 ************************************************/

	@Override
	public void find(ITest<AABox> test, IResult<? super IPrimitive> result) {
		// Builds a fresh mesh on every call; nothing is cached.
		toMesh(null).find(test, result);
	}

	@Override
	public void getAll(IResult<? super IPrimitive> result) {
		toMesh(null).getAll(result);
	}
	
	/*************************************************
	 * Manipulation 
	 ************************************************/
	
	@Override
	public Collection<? extends IHandle> generateManipHandles() {
		// Eight corner handles, min z ring then max z ring, then six face handles whose face masks
		// are used as mesh face indices.
		return Arrays.asList(
				new Handle(this,MIN_X,MIN_Y,MIN_Z),
				new Handle(this,MAX_X,MIN_Y,MIN_Z),
				new Handle(this,MAX_X,MAX_Y,MIN_Z),
				new Handle(this,MIN_X,MAX_Y,MIN_Z),
				new Handle(this,MIN_X,MIN_Y,MAX_Z),
				new Handle(this,MAX_X,MIN_Y,MAX_Z),
				new Handle(this,MAX_X,MAX_Y,MAX_Z),
				new Handle(this,MIN_X,MAX_Y,MAX_Z),
				
				new FaceHandle(this,MIN_X),
				new FaceHandle(this,MAX_X),
				new FaceHandle(this,MIN_Y),
				new FaceHandle(this,MAX_Y),
				new FaceHandle(this,MIN_Z),
				new FaceHandle(this,MAX_Z)
				);
	}
	
	/**
	 * Work class for manipulating box.
	 * Unlike the general geometry, basic value in box is not a point, but 6 doubles for min and max. 
	 */
	private static class SettableBox {
		private final AABoxGeom d_original;
		/**
		 * Six coordinates indexed by MIN_X through MAX_Z, changed in place by set.
		 */
		private double[] d_coords;
		
		public SettableBox(AABoxGeom original) {
			d_original = original;
			d_coords = getCoords(original.min,original.max);
		}
		
		/**
		 * Convert points to array of coordinates
		 * @param min - min of box
		 * @param max - max of box
		 * @return coordinates in order minX,maxX,minY,maxY,minZ,maxZ (index masks: 0,1,2,3,4,5)
		 */
		protected static double[] getCoords(Point3d min, Point3d max) {
			double[] res = new double[6];
			res[MIN_X] = min.x; 
			res[MIN_Y] = min.y;
			res[MIN_Z] = min.z;
			res[MAX_X] = max.x;
			res[MAX_Y] = max.y;
			res[MAX_Z] = max.z;
			return res;
		}
		
		/**
		 * Set coordinate value, using index mask.
		 * @param pos - index mask for axis to modify
		 * @param d - new value for that axis position
		 * Note that any change that would make this box inside out is clamped to the opposite end.
		 */
		public void set(int pos, double d) {
			// Min entries are clamped only from above by their max, max entries only from below by
			// their min; the unused bound stays at an extreme and never clamps. With x from 0 to
			// 10, set(MIN_X, 12) stores 10 and set(MAX_X, -3) stores 0, a zero-width box.
			double opp = -Double.MAX_VALUE, nopp = Double.MAX_VALUE;
			switch(pos) {
			case MIN_X:
				nopp = d_coords[MAX_X];
				break;
			case MAX_X:
				opp = d_coords[MIN_X];
				break;
			case MIN_Y:
				nopp = d_coords[MAX_Y];
				break;
			case MAX_Y:
				opp = d_coords[MIN_Y];
				break;
			case MIN_Z:
				nopp = d_coords[MAX_Z];
				break;
			case MAX_Z:
				opp = d_coords[MIN_Z];
				break;
			}
			if(d < opp)
				d = opp;
			else if(d > nopp)
				d = nopp;
			// A pos outside 0..5 skips the switch and fails here on the array bound.
			d_coords[pos] = d;
		}
		
		/**
		 * Get coordinate value using index mask.
		 * @param pos - position mask of coordinate to get value for
		 * @return coordinate value at that position
		 */
		public double get(int pos) {
			return d_coords[pos];
		}
		
		public AABoxGeom toBox() {
			Point3d min = new Point3d(d_coords[MIN_X],d_coords[MIN_Y],d_coords[MIN_Z]);
			Point3d max = new Point3d(d_coords[MAX_X],d_coords[MAX_Y],d_coords[MAX_Z]);
			// The swizzle is carried over, so face names keep matching mesh faces after the edit.
			return new AABoxGeom(min,max,d_original.swizzle);
		}
	}
	
	private static class Handle implements IHandle {
		private AABoxGeom d_geom;
		/**
		 * Coordinate masks for the x, y and z of this corner, e.g. {MAX_X, MIN_Y, MIN_Z}.
		 */
		private final int[] d_coords;
		/**
		 * Working copy created by begin and kept across modify calls, so clamping sees the earlier
		 * drag steps.
		 */
		private SettableBox t_box;
		
		public Handle(AABoxGeom geom, int minMax0, int minMax1, int minMax2) {
			d_geom = geom;
			d_coords = new int[] { minMax0, minMax1, minMax2 };
		}
		
		@Override
		public boolean equals(Object o) { 
			// Compares only the corner masks, not the box, so handles for the same corner of
			// different boxes are equal.
			return (o == this) || (o instanceof Handle) &&
					Arrays.equals(((Handle)o).d_coords,d_coords);
		}
		
		@Override 
		public IGeomNode getGeom() {
			SettableBox box = new SettableBox(d_geom);
			// Reads the corner from the current d_geom, which modify replaces, so the point
			// follows the drag.
			Point3d pt = new Point3d(box.get(d_coords[0]),box.get(d_coords[1]),box.get(d_coords[2]));
			return GeomNodeUtil.newNode(new Point(pt));
		}


		@Override
		public Pair<SnapMode, IIsectFilter> getPickFilter() {
			return null;
		}


		@Override
		public ISnapConstraint getConstraint(Point3d anchor) {
			return null;
		}


		@Override
		public void begin(Point3d anchor, ISnapConstraint constraint) {
			t_box = new SettableBox(d_geom);
		}


		@Override
		public Object modify(Point3d pt) throws Exception {
			// begin must run first; each axis clamps only against its own opposite coordinate, so
			// the order of these three calls does not matter.
			t_box.set(d_coords[0], pt.x);
			t_box.set(d_coords[1], pt.y);
			t_box.set(d_coords[2], pt.z);
			// Replaces the handle's box, so end and later getGeom calls see the edited box.
			d_geom = t_box.toBox();
			return d_geom;
		}


		@Override
		public Object end() {
			return d_geom;
		}
	}
	
	
	
	private static class FaceHandle extends APlaneHandle<AABoxGeom> {
		/**
		 * A mesh face index, turned into a face name through the box's swizzle before any
		 * coordinate is touched.
		 */
		private final int d_faceIx;
		
		public FaceHandle(AABoxGeom geom, int faceIx) {
			super(geom);
			d_faceIx = faceIx;
		}
		
		@Override
		public boolean equals(Object o) { 
			// Compares only the face index, not the box.
			return (o == this) || (o instanceof FaceHandle) &&
					((FaceHandle)o).d_faceIx == d_faceIx;
		}

		@Override
		public IGeomNode getGeom() {
			// Uses d_faceIx directly as the mesh primitive index, which toMesh lays out by
			// swizzle.
			return GeomNodeUtil.newNode(getManipGeom().toMesh(null).getPrimitive(d_faceIx));
		}

		@Override
		protected Vector3d getPlaneNormal(AABoxGeom geom) {
			// Both faces of an axis give the positive axis, so a positive dist always moves toward
			// larger coordinates.
			switch(geom.getIndexToNameFaceOrder()[d_faceIx]) {
			case MIN_X:
			case MAX_X:
				return GeomConstants.VEC3D_XPOS;
			case MIN_Y:
			case MAX_Y:
				return GeomConstants.VEC3D_YPOS;
			case MIN_Z:
			case MAX_Z:
				return GeomConstants.VEC3D_ZPOS;
			}
			return null;
		}

		@Override
		protected AABoxGeom modify(AABoxGeom geom, double dist) {
			// work in box space, rather than actual geom space
			SettableBox box = new SettableBox(geom);
			int fi = geom.getIndexToNameFaceOrder()[d_faceIx];
			// Moves the named coordinate by dist with clamping; in natural order with y from 0 to
			// 5, face MAX_Y and dist 2 give max y 7, while face MIN_Y and dist 8 clamp at 5.
			box.set(fi, box.get(fi) + dist);
			return box.toBox();
		}
	}		
}
