/*
 * Models a prism: a planar polygon, possibly with several loops, swept along an extrusion vector.
 * Most queries (picking, search, collecting) first explode it into three pieces: the flipped
 * bottom polygon, a top polygon shifted by the extrusion, and one quad mesh for the sides, rebuilt
 * on every call. Manipulation offers a handle for each vertex on the bottom and on the top, plus
 * two extrusion handles. Each drag step returns a new ExtrudedPoly, since both fields are final.
 */
package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.manip.AExtrudeHandle;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.IManipulatable;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.PlanarConstraint;
import melvotra.util.CancelledException;
import melvotra.util.Pair;
import melvotra.util.theUtil;

/**
 * A polygon extruded by some vector.
 */
public class ExtrudedPoly implements IGeom, IManipulatable {
	private static final long serialVersionUID = 1L;
	public final IPolygon poly;
	/**
	 * Offset from every bottom vertex to its matching top vertex; a zero vector gives a flat
	 * solid.
	 */
	public final Vector3d extrusion;

	public ExtrudedPoly(IPolygon poly, Vector3d extrusion) {
		this.poly = poly;
		this.extrusion = extrusion;
	}

	/* (non-Javadoc)
	 * @see melvotra.geometry.objs.IGeom#optimize(melvotra.geometry.objs.IPointOptimizer)
	 */
	@Override
	public ExtrudedPoly optimize(IPointOptimizer optimizer) {
		IPolygon p2 = poly.optimize(optimizer);
		return p2 == this.poly ? this : new ExtrudedPoly(p2, this.extrusion);
	}

	/* (non-Javadoc)
	 * @see melvotra.geometry.objs.IGeom#getBoundingBox(melvotra.geometry.AABox)
	 */
	@Override
	public AABox getBoundingBox(AABox out) {
		//get bounds of polygon
		this.poly.getBoundingBox(out);
		// Adding the polygon's bounds shifted by the extrusion covers the top face, and the box
		// around both faces also holds the side quads between them.
		TransformInfo xform = new TransformInfo(TransformUtil.translate(extrusion.x, extrusion.y, extrusion.z));
		//add bounds of other end and automatically grow box based on edges...
		GeomUtil.getTransformedBounds(xform, poly, out);
		return out;
	}

	/* (non-Javadoc)
	 * @see melvotra.geometry.objs.IGeom#getDOF()
	 */
	@Override
	public IDOF getDOF() {
		return IDOF.FREE;
	}

	/* (non-Javadoc)
	 * @see melvotra.geometry.objs.IGeom#transform(melvotra.geometry.objs.TransformInfo)
	 */
	@Override
	public IGeom transform(TransformInfo xform) {
		// Identity transforms keep the same object, so callers can test for no change by
		// reference.
		if(xform.isIdentity()) {
			return this;
		}
		IPolygon p2 = poly.transform(xform);
		// The extrusion is a direction, so it goes through the transform matrix separately from
		// the polygon.
		Vector3d ex2 = Util3D.xform(xform.getMatrix(), extrusion);
		return new ExtrudedPoly(p2, ex2);
	}

	/* (non-Javadoc)
	 * @see melvotra.geometry.objs.IGeom#canExplode()
	 */
	@Override
	public boolean canExplode() {
		return true;
	}

	/* (non-Javadoc)
	 * @see melvotra.geometry.objs.IGeom#getNumPrims(int)
	 */
	@Override
	public int getNumPrims(int primTypes) {
		// Bottom and top each count as many primitives as the polygon itself.
		int count = poly.getNumPrims(primTypes) * 2; //bottom and top polygon
		// When the lowest bit of primTypes is set, one extra primitive is counted per vertex
		// across all loops, matching the one side quad explode emits per vertex.
		if((primTypes & 1) != 0) {
			for(int i = 0; i < poly.getNumLoops(); ++i) {
				count += poly.getNumPoints(i);
			}
		}
		return count;
	}

	/* (non-Javadoc)
	 * @see melvotra.geometry.objs.IGeom#explode(java.util.Collection)
	 */
	@Override
	public Collection<IGeom> explode(Collection<IGeom> results) {
		IPolygon p = poly;
		// The bottom is added with flipped orientation; the top polygon below keeps the original
		// orientation.
		results.add(p.flipOrient());
		int[] loopOffsets = PolyUtil.getLoopOffsets(p, false);
		int nVerts = 0;
		for(int i = 0; i < p.getNumLoops(); ++i) {
			nVerts += p.getNumPoints(i);
		}

		int idx = 0;
		// The first nVerts entries hold the bottom vertices in loop order, and the next nVerts
		// hold the same vertices shifted by the extrusion, so top vertex k sits at k + nVerts.
		Point3d[] verts = new Point3d[nVerts * 2];
		for(int i = 0; i < p.getNumLoops(); ++i) {
			for(int j = 0; j < p.getNumPoints(i); ++j) {
				verts[idx++] = p.getPoint(i, j);
			}
		}
		Vector3d ext = this.extrusion;
		Point3d[] pt2s = new Point3d[nVerts];
		// Each top point is shared between the top polygon and the side mesh.
		for(int i = nVerts; i < verts.length; ++i) {
			Point3d pt2 = new Point3d();
			pt2.add(verts[i-nVerts], ext);
			verts[i] = pt2;
			pt2s[i-nVerts] = pt2;
		}

		//generate top of poly
		results.add(PolyUtil.newPoly(pt2s, loopOffsets));

		//generate sides
		int[] sidePrims = new int[nVerts * 4]; //one side quad of 4 vertex indices per vert
		idx = 0;
		// Treats loopOffsets[i] as the flat index where loop i starts in the order filled above.
		for(int i = 0; i < loopOffsets.length; ++i) {
			int loopStart = loopOffsets[i];
			int loopCount = p.getNumPoints(i);
			for(int j = 0; j < loopCount; ++j) {
				int v1 = loopStart + j;
				// The modulo wraps the last vertex of a loop back to its first; for a 4-vertex
				// loop at offset 0, j = 3 gives the quad 3, 0, 4, 7.
				int v2 = loopStart + (j+1)%loopCount;
				sidePrims[idx++] = v1;
				sidePrims[idx++] = v2;
				sidePrims[idx++] = v2 + nVerts;
				sidePrims[idx++] = v1 + nVerts;
			}
		}

		// All side quads share one mesh whose first half of vertices is the bottom and second half
		// the top.
		results.add(new Mesh(verts, sidePrims, Mesh.PT_QUADS));

		return results;
	}

	/**
	 * Returns the three pieces in order: flipped bottom, top, side mesh.
	 */
	private List<IGeom> explode() {
		List<IGeom> out = new ArrayList<IGeom>(3);
		explode(out);
		return out;
	}


	/* (non-Javadoc)
	 * @see melvotra.geometry.objs.IGeom#isAxisAlignedBlock(melvotra.geometry.objs.TransformInfo)
	 */
	@Override
	public boolean isAxisAlignedBlock(TransformInfo xform) {
		return false;
	}

	/* (non-Javadoc)
	 * @see melvotra.geometry.objs.IGeom#isShell()
	 */
	@Override
	public boolean isShell() {
		return false;
	}

	/* (non-Javadoc)
	 * @see melvotra.geometry.objs.IGeom#pickBox(java.lang.Object, melvotra.scene3d.picking.IIsectFilter, melvotra.geometry.ConvexHull, melvotra.geometry.objs.IBoxCollector)
	 */
	@Override
	public void pickBox(Object source, IIsectFilter filter, ConvexHull hull, IBoxCollector collector) throws CancelledException {
		//explode then pick boxes
		GeomGroup geoms = new GeomGroup(explode());
		// The pieces are rebuilt on each call, so picking and searching cost a full explode every
		// time.
		geoms.pickBox(source, filter, hull, collector);
	}

	/* (non-Javadoc)
	 * @see melvotra.geometry.objs.IPrimitive#pickPoints(melvotra.scene3d.picking.IIsectCollector, melvotra.scene3d.picking.IIsectFilter, java.lang.Object, javax.vecmath.Point3d, javax.vecmath.Point3d, javax.vecmath.Vector3d, melvotra.geometry.search.ITest)
	 */
	@Override
	public void pickPoints(IIsectCollector collector, IIsectFilter filter,
			Object source, Point3d start, Point3d end,
			Vector3d dir, ITest<AABox> boundTest) {
		GeomGroup group = new GeomGroup(explode());
		group.pickPoints(collector, filter, source, start, end, dir, boundTest);
	}

	/* (non-Javadoc)
	 * @see melvotra.geometry.search.IFindable#find(melvotra.geometry.search.ITest, melvotra.geometry.search.IResult)
	 */
	@Override
	public void find(ITest<AABox> test, IResult<? super IPrimitive> result) {
		for(IGeom g : explode()) {
			g.find(test, result);
		}
	}

	@Override
	public void getAll(IResult<? super IPrimitive> result) {
		for(IGeom g : explode()) {
			g.getAll(result);
		}
	}

	@Override
	public Collection<? extends IHandle> generateManipHandles() {
		// Returns 2 × total vertices + 2 handles: every bottom vertex, then every top vertex, then
		// the top and bottom extrusion handles.
		List<IHandle> result = new ArrayList<IHandle>();
		//generate gripper handles
		for(int t = 0; t < 2; t++) {
			boolean bottom = t == 0;
			for(int i = 0, count = poly.getNumLoops(); i < count; ++i) {
				int nPts = poly.getNumPoints(i);
				for(int j = 0; j < nPts; j++) {
					result.add(new VertHandle(this, i, j, bottom));
				}
			}
		}

		//and also extrusion handles
		result.add(new ExtrusionHandle(this, true));
		result.add(new ExtrusionHandle(this, false));

		return result;
	}

	private static class VertHandle implements IHandle {
		/**
		 * Not final because each modify replaces it with the newly built prism, which end then
		 * returns.
		 */
		private ExtrudedPoly geom;
		private final int loop;
		private final int vert;
		private final boolean bottom;

		public VertHandle(ExtrudedPoly geom, int loop, int vert,
				boolean bottom) {
			super();
			this.geom = geom;
			this.loop = loop;
			this.vert = vert;
			this.bottom = bottom;
		}

		/** {@inheritDoc} */
		@Override
		public boolean equals(Object obj) {
			if(obj == this) {
				return true;
			}
			if(!(obj instanceof VertHandle)) {
				return false;
			}
			VertHandle that = (VertHandle) obj;
			// Equality uses only loop, vertex and side, so handles for the same corner of
			// different prism instances compare equal.
			return that.loop == this.loop && that.vert == this.vert && that.bottom == this.bottom;
		}

		/* (non-Javadoc)
		 * @see melvotra.geometry.manip.IHandle#getPickFilter()
		 */
		@Override
		public Pair<SnapMode, IIsectFilter> getPickFilter() {
			return null;
		}

		/* (non-Javadoc)
		 * @see melvotra.geometry.manip.IHandle#getGeom()
		 */
		@Override
		public IGeomNode getGeom() {
			// Shows the handle as a point node at the current vertex position.
			Point manipPt = new Point(getLocation());
			return GeomNodeUtil.newNode(manipPt);
		}

		/**
		 * @return the handled vertex, on the bottom or the extruded top
		 */
		protected Point3d getLocation() {
			Point3d out = geom.poly.getPoint(loop, vert);
			// Top handles sit at the bottom vertex plus the extrusion.
			if(!bottom) {
				out = Util3D.add(out, geom.extrusion);
			}
			return out;
		}

		/* (non-Javadoc)
		 * @see melvotra.geometry.manip.IHandle#getConstraint(javax.vecmath.Point3d)
		 */
		@Override
		public ISnapConstraint getConstraint(Point3d start) {
			Plane3d p;
			// Bottom drags stay in the polygon's plane; top drags stay in a parallel plane with
			// the same normal through the top vertex.
			if(bottom) {
				p = geom.poly.getPlane(true);
			} else {
				Vector3d n = geom.poly.getNormal(true);
				Point3d c = Util3D.add(geom.poly.getPoint(loop, vert), geom.extrusion);
				p = new Plane3d(n, c);
			}
			return new PlanarConstraint(p);
		}

		/* (non-Javadoc)
		 * @see melvotra.geometry.manip.IHandle#begin(javax.vecmath.Point3d, melvotra.scene3d.picking.ISnapConstraint)
		 */
		@Override
		public void begin(Point3d start, ISnapConstraint constraint) {
		}

		/* (non-Javadoc)
		 * @see melvotra.geometry.manip.IHandle#modify(javax.vecmath.Point3d)
		 */
		@Override
		public ExtrudedPoly modify(Point3d mouseLocation) throws Exception {
			// Top positions are moved back by the extrusion so the edit lands on the polygon,
			// which holds the only stored vertices. With extrusion (0,0,2), dragging a top vertex
			// to (1,1,2) sets its bottom vertex to (1,1,0).
			if(!bottom) {
				mouseLocation = Util3D.sub(mouseLocation, geom.extrusion);
			}
			Point3d[][] pts = PolyUtil.getLoops(geom.poly, true);
			// Replacing one vertex and keeping the extrusion moves the matching bottom and top
			// corners together.
			pts[loop][vert] = mouseLocation;
			geom = new ExtrudedPoly(PolyUtil.newPoly(pts), geom.extrusion);
			return geom;
		}

		/* (non-Javadoc)
		 * @see melvotra.geometry.manip.IHandle#end()
		 */
		@Override
		public Object end() {
			// Returns the last prism built by modify, or the starting one if there was no drag.
			return geom;
		}
	}

	private static class ExtrusionHandle extends AExtrudeHandle<ExtrudedPoly> {
		private final boolean d_top;

		public ExtrusionHandle(ExtrudedPoly geom, boolean atTop) {
			super(geom);
			d_top = atTop;
		}

		/* (non-Javadoc)
		 * @see melvotra.geometry.manip.IHandle#getGeom()
		 */
		@Override
		public IGeomNode getGeom() {
			// The top handle shows the polygon shifted by the extrusion; the bottom handle shows
			// the polygon itself.
			ExtrudedPoly ep = getManipGeom();
			IPolygon p;
			if(d_top) {
				ITransform xform = TransformUtil.translate(ep.extrusion.x, ep.extrusion.y, ep.extrusion.z);
				TransformInfo xformInfo = new TransformInfo(xform);
				p = ep.poly.transform(xformInfo);
			} else {
				p = ep.poly;
			}
			return GeomNodeUtil.newNode(p);
		}

		/* (non-Javadoc)
		 * @see melvotra.geometry.manip.AExtrudeHandle#getExtrudeDir(melvotra.geometry.IGeom)
		 */
		@Override
		protected Vector3d getExtrudeDir(ExtrudedPoly cylinder) {
			// A near-zero extrusion (length within 1e-6 of zero) has no usable direction, so the
			// polygon normal is used instead of normalizing.
			if(theUtil.eq0(cylinder.extrusion.length(), 1.0e-6)) {
				return cylinder.poly.getNormal(true);
			} else {
				return Util3D.normalize(cylinder.extrusion);
			}
		}

		/* (non-Javadoc)
		 * @see melvotra.geometry.manip.AExtrudeHandle#extrude(melvotra.geometry.IGeom, javax.vecmath.Vector3d, double)
		 */
		@Override
		protected ExtrudedPoly extrude(ExtrudedPoly cylinder, Vector3d extrudeDir,
				double val) {
			Vector3d ext = Util3D.scale(extrudeDir, val);
			// The top handle only lengthens the extrusion, so the bottom face stays where it is.
			if(d_top) {
				Vector3d newExt = Util3D.add(cylinder.extrusion, ext);
				return new ExtrudedPoly(cylinder.poly, newExt);
			} else { //on bottom. move entire poly with extrude
				// The bottom handle moves the polygon by the offset and shortens the extrusion by
				// the same amount, so the top face stays fixed. With extrusion (0,0,3), direction
				// (0,0,1) and val 1, the polygon rises 1 and the extrusion becomes (0,0,2).
				ITransform xform = TransformUtil.translate(ext.x, ext.y, ext.z);
				IPolygon p = cylinder.poly.transform(new TransformInfo(xform));
				Vector3d newExt = Util3D.sub(cylinder.extrusion, ext);
				return new ExtrudedPoly(p, newExt);
			}
		}
	}
}
