/*
 * Holds an indexed mesh of points, line segments, triangles or quads as a vertex array plus an
 * index array read in fixed-size groups, and answers geometry queries over it. Instances are
 * treated as values: transforms, flag changes, point optimization, vertex edits and repairs build
 * a new Mesh, often sharing the unchanged arrays, or return the same one. Picking works either
 * against a convex hull (pickBox) or against a pick segment (pickPoints, which fans out to
 * separate vertex, edge and face passes). getFixes scans quads for repeated corners or non-planar
 * shape and returns a Fixer, whose one plan then rewrites the mesh's indices, related element
 * meshes and per-primitive property streams into triangles the same way.
 */
package melvotra.geometry.objs;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.IntUnaryOperator;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.IManipulatable;
import melvotra.geometry.objs.elem.ElementMesh;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.util.CancelledException;
import melvotra.util.Pair;
import melvotra.util.theUtil;

/**
 * Implements IManipulatable by exposing one drag handle per vertex slot; meshes derived from one
 * another share the public arrays, so writing into them affects every sharer.
 */
public class Mesh implements IGeom, IManipulatable {
    static final long serialVersionUID = 1L;
    /**
     * Primitive type codes; each selects how many consecutive indices form one primitive (1, 2, 3
     * or 4) through getNumVertsPerElement.
     */
    public static final byte PT_POINTS =0;
    public static final byte PT_LINESEGS=1;
    public static final byte PT_TRIANGLES=2;
    public static final byte PT_QUADS=3;
    /**
     * Bit flags combined into flags; testFlag needs every bit of its argument set, and a clear
     * FLAG_SOLID makes the mesh report itself as a shell.
     */
    public static final int FLAG_SMOOTHNORMALS = 2;
    public static final int FLAG_SOLID = 4;
    
    
    public final byte primtype;
    public final Point3d[] vertices;
    /**
     * Indices into vertices, read in groups of getNumVertsPerPrim(); isValid checks that each is
     * in range, the other methods assume it.
     */
    public final int[] indices;
    public final int flags;
    
    public Mesh(Point3d[] vertices, int[] indices, byte primtype) {
        this(vertices, indices, primtype, 0);
    }
    
    public Mesh(Point3d[] vertices, int[] indices, byte primtype, int flags) {
        // With assertions on, the index count must be a whole number of primitives, e.g. 7 indices
        // for triangles fails because 7 % 3 = 1.
        assert (indices.length % getNumVertsPerElement(primtype)) == 0;
        this.vertices = vertices;
        this.indices = indices;
        this.flags = flags;
        this.primtype = primtype;
    }
    
    
    @Override
    public IGeom optimize(IPointOptimizer pointOptimizer) {
        // Mask 7 counts faces, segments and points alike; a mesh with exactly one primitive is
        // handed to that primitive's own optimize, so the result need not be a Mesh.
        if (getNumPrims(7)==1) {
            return getPrimitive(0).optimize(pointOptimizer);
        }
        if (pointOptimizer instanceof NullOptimizer)//avoid unneccessary array copy
            return this;
        
        // The optimizer hands back a canonical instance per point; the reference comparison
        // detects any substitution, and the mesh is rebuilt only when at least one vertex was
        // swapped.
        boolean changed = false;
        Point3d[] optimizedVerts = new Point3d[vertices.length];
        for (int i=0; i<vertices.length; i++) {
            optimizedVerts[i] = pointOptimizer.getExisting(vertices[i]);
            changed |= optimizedVerts[i]!=vertices[i];//can compare points here because we expect it to have been reused if possible
        }
        
        return changed ? new Mesh(optimizedVerts, indices, primtype, flags) : this;
    }
    
    /**
     * Both this and toShell return this when the flag already matches; otherwise the new mesh
     * shares vertices and indices and differs only in FLAG_SOLID.
     */
    public Mesh toSolid() {
        if (testFlag(FLAG_SOLID))
            return this;
        return new Mesh(vertices, indices, primtype, flags | FLAG_SOLID);
    }
    
    public Mesh toShell() {
        if (!testFlag(FLAG_SOLID))
            return this;
        return new Mesh(vertices, indices, primtype, flags & (~FLAG_SOLID));
    }
    
    public boolean testFlag(int flag) {
        return (flags & flag)==flag;
    }
    
    public int getNumVertsPerPrim() {
        return getNumVertsPerElement(primtype);
    }
    
    @Override
    public AABox getBoundingBox(AABox output) {
        // Grows the caller's box in place rather than resetting it, so several geometries can
        // accumulate into one box; every vertex counts, even one no index refers to.
        output.add(vertices);
        return output;
    }
    
    @Override
    public IDOF getDOF() {
        return IDOF.FREE;
    }
    
    @Override
    public IGeom transform(TransformInfo mtx) {
        // The new mesh gets transformed vertices from GeomUtil.xformVerts and keeps the same index
        // array, type and flags.
        if (mtx.isIdentity())
            return this;
        
        return new Mesh(GeomUtil.xformVerts(this.vertices, mtx.getMatrix()), indices, primtype, flags);
    }
    
    @Override
    public boolean isAxisAlignedBlock(TransformInfo mtx) {
        return false;
    }

    /**
     * TODO: make a better way to do this routine
     */
    @Override
    public boolean isShell() {
        return !testFlag(FLAG_SOLID);
    }

    /**
     * Maps a type code to its group size; any unknown code gives 0.
     */
    public static int getNumVertsPerElement(byte primtype) {
        switch (primtype) {
            case PT_POINTS:
                return 1;
            case PT_LINESEGS:
                return 2;
            case PT_TRIANGLES:
                return 3;
            case PT_QUADS:
                return 4;
            default:
                return 0;
        }
    }

    @Override
    public boolean canExplode() {
        return true;
    }
    @Override
    public int getNumPrims(int primFlags) {
        // Bit 1 asks for faces, bit 2 for line segments, bit 4 for points, and the mesh counts
        // only when its own type matches a requested bit; e.g. 12 quad indices give 3 with mask 1
        // and 0 with mask 2.
        if ((primFlags & 1)!=0 && (primtype==PT_TRIANGLES || primtype== PT_QUADS)) {
            return indices.length / getNumVertsPerElement(primtype);
        } else if ((primFlags & 2)!=0 && primtype==PT_LINESEGS) {
            return indices.length / 2;
        } else if ((primFlags & 4)!=0 && primtype==PT_POINTS) {
            return indices.length;
        } else {
            return 0;
        }  
    }

    @Override
    public Collection<IGeom> explode(Collection<IGeom> output) {
        // Builds one standalone primitive per index group, in index order, and appends it to the
        // caller's collection; an unknown primtype adds nothing.
        Point3d[] verts = this.vertices;
        switch (primtype) {
            case PT_POINTS:
                for (int ix=0; ix<indices.length; ) {
                    Point3d a = verts[indices[ix++]];
                    output.add(new Point(a));
                }
                break;
            case PT_LINESEGS:
                for (int ix=0; ix<indices.length; ) {
                    Point3d a = verts[indices[ix++]];
                    Point3d b = verts[indices[ix++]];
                    output.add(new LineSeg(a,b));
                }
                break;
            case PT_TRIANGLES:
                for (int ix=0; ix<indices.length; ) {
                    Point3d a = verts[indices[ix++]];
                    Point3d b = verts[indices[ix++]];
                    Point3d c = verts[indices[ix++]];
                    output.add(new Triangle(a,b,c));
                }
                break;
            case PT_QUADS:
                for (int ix=0; ix<indices.length;) {
                    Point3d a = verts[indices[ix++]];
                    Point3d b = verts[indices[ix++]];
                    Point3d c = verts[indices[ix++]];
                    Point3d d = verts[indices[ix++]];
                    output.add(new Quad(a,b,c,d));
                }
                break;
        }
        return output;
    }
    
    /**
     * Checks only that each index is in range; index count and degenerate primitives are not
     * checked.
     */
    public boolean isValid() {
        for (int ix : indices) {
            if (ix>=vertices.length || ix<0)
                return false;
        }
        return true;
    }
    
    public boolean isClosed() {
        return testClosed().v1 == ClosedTest.CLOSED;
    }
    
    public enum ClosedTest {
        CLOSED, WRONG_TYPE, ONE_FACE, EDGE_OPEN
    }
    
    /**
     * Treats a face mesh as closed when every undirected edge is shared by at least two faces; an
     * edge used three or more times still passes.
     */
    public Pair<ClosedTest,Object> testClosed() { /* Be weary of non-simple faces like a figure 8 */
        if (primtype!=PT_TRIANGLES && primtype!=PT_QUADS)
            return new Pair<>(ClosedTest.WRONG_TYPE,null);
        
        // A single face can never be closed, so it is reported apart from an open edge.
        int vertsPerElement = primtype==PT_TRIANGLES ? 3 : 4;
        if (indices.length==vertsPerElement)
            return new Pair<>(ClosedTest.ONE_FACE,null);
        
        Map<EdgeHash,Integer> edges = new LinkedHashMap<>();//so that when it fails it's somewhat predictable
        
        // Walks each face's boundary cyclically: for a quad a,b,c,d the edges are ab, bc, cd and
        // da, the last via (j+1)%vertsPerElement.
        for (int i=0; i<indices.length; i+=vertsPerElement){
            for (int j=0; j<vertsPerElement; j++) {
                int v1 = indices[i+j];
                int v2 = indices[i+(j+1)%vertsPerElement];

                // EdgeHash ignores direction, so edge 3-5 from one face and 5-3 from its neighbour
                // add to the same count.
                EdgeHash edge = new EdgeHash(v1, v2);
                Integer prev = edges.get(edge);
                edges.put(edge, prev==null ? 1 : prev+1);
            }
        }
        
        // Reports the first edge, in insertion order, seen only once, with its two end points as
        // the detail object.
        for (Map.Entry<EdgeHash, Integer> edge : edges.entrySet()) {
            if (edge.getValue()<=1 ) {
                Point3d p1 = vertices[edge.getKey().e1], p2 = vertices[edge.getKey().e2];
                return new Pair<>(ClosedTest.EDGE_OPEN,new Point3d[]{p1, p2});
            }
        }
        
        return new Pair<>(ClosedTest.CLOSED,null);
    }
    
    /**
     * Concatenates meshes of one primitive type, folding vertices equal by Point3d.equals into one
     * slot; the inputs' flags are not carried over, the result uses 0.
     */
    public static Mesh merge(Mesh ... meshes) {
        if (meshes.length == 0)
            return new Mesh(new Point3d[0], new int[0], PT_POINTS);
        
        // The first mesh sets the type; the others are expected to match, checked only by
        // assertion.
        byte primtype = meshes[0].primtype;
        
        Map<Point3d,Integer> newVertsMap = new LinkedHashMap<>();
        List<Integer> newIxes = new ArrayList<>();
        
        for (Mesh m : meshes) {
            assert m.primtype==primtype;
            // remap[i] is the merged slot of this mesh's vertex i; e.g. if the second mesh's
            // vertex 0 equals the first mesh's vertex 4, remap[0] = 4 and no slot is added.
            int[] remap = new int[m.vertices.length];
            for (int i=0; i<m.vertices.length; i++) {
                Point3d v = m.vertices[i];
                
                Integer ix = newVertsMap.get(v);
                if (ix==null) {
                    // New slots are numbered by the map's size, and LinkedHashMap keeps insertion
                    // order, so keySet order matches these numbers.
                    ix = newVertsMap.size();
                    newVertsMap.put(v,ix);
                }
                remap[i] = ix;
            }
            
            for (int mix : m.indices) {
                newIxes.add(remap[mix]);
            }
        }
        
        return new Mesh(newVertsMap.keySet().toArray(new Point3d[newVertsMap.size()]), theUtil.toIntArray(newIxes), primtype);
    }
    
    /**
     * A lazy view: each get builds a new primitive from the mesh's arrays.
     */
    public List<IPrimitive> getPrimitives() {
        return new PrimList(this);
    }

    /**
     * For points and edges the collector's addNonFace is called once per hit element, so one mesh
     * may be reported many times in one pick.
     */
    @Override
    public void pickBox(Object resultObj, IIsectFilter filter, ConvexHull hull, IBoxCollector collector) throws CancelledException {
        switch (primtype){
            case Mesh.PT_POINTS:
                if (filter.acceptGeomType(resultObj, GeomType.VERTEX)) {
                    for (int i=0; i<indices.length; i++) {
                        if (hull.contains(vertices[indices[i]]))
                            collector.addNonFace(resultObj);
                    }
                }
                break;
            case Mesh.PT_LINESEGS:
                if (filter.acceptGeomType(resultObj, GeomType.EDGE)) {
                    for (int i=0; i<indices.length; ) {
                        Point3d p1 = vertices[indices[i++]], p2 = vertices[indices[i++]];
                        
                        if (hull.intersectsLineSeg(p1, p2, 1e-6))
                            collector.addNonFace(resultObj);
                    }
                } else if (filter.acceptGeomType(resultObj, GeomType.EDGE_VERTEX)) {
                    // Edge vertices are tried only when whole edges are not accepted, and every
                    // vertex in the array is tested, indexed or not.
                    for (Point3d p : vertices) {
                        if (hull.contains(p, 1e-6))
                            collector.addNonFace(resultObj);
                    }
                }
                break;
            case Mesh.PT_TRIANGLES:      
            case Mesh.PT_QUADS:
                if (filter.acceptGeomType(resultObj, GeomType.FACE)) {
                    // One corner buffer is reused for every face, so an accepted face copies it
                    // before handing a lazy centroid and normal supplier to the collector.
                    Point3d[] verts = new Point3d[getNumVertsPerElement(primtype)];
                    int ix=0;
                    Plane3d tempPlane = new Plane3d();
                    // ix counts faces while i advances through the indices inside the inner loop.
                    for (int i=0; i<indices.length; ix++) {
                        for (int j=0; j<verts.length; j++) {
                            verts[j] = vertices[indices[i++]];
                        }

                        // Faces whose corners give no valid plane, such as collinear ones, are
                        // skipped.
                        tempPlane.set(true, verts);
                        if (tempPlane.isValid() && hull.intersectsConvexPoly(1e-6, tempPlane, verts)) {
                            Point3d[] vertsCopy = Arrays.copyOf(verts, verts.length);
                            Vector3d faceNormalCopy = tempPlane.getNormal();
                            collector.addFace(resultObj, ix, ()-> {
                                return new Pair<>(Util3D.simplePolygonCentroid(vertsCopy), faceNormalCopy);
                            });
                        }
                    }
                } else if (filter.acceptGeomType(resultObj, GeomType.FACE_EDGE)) {
                    // Face edges, then face vertices, are tried only when faces themselves are not
                    // accepted.
                    int numVerts = getNumVertsPerElement(primtype);
                    for (int i=0; i<indices.length; i+=numVerts) {
                        for (int j=0; j<numVerts; j++) {
                            // Edges are tested once per face, so an edge shared by two faces can
                            // be reported twice.
                            Point3d p1 = vertices[indices[i+j]], p2 = vertices[indices[i+(j+1)%numVerts]];
                            if (hull.intersectsLineSeg(p1, p2, 1e-6))
                                collector.addNonFace(resultObj);
                        }
                    }
                } else if (filter.acceptGeomType(resultObj, GeomType.FACE_VERTEX)) {
                    for (Point3d p : vertices) {
                        if (hull.contains(p))
                            collector.addNonFace(resultObj);
                    }
                }
                break;
        }
    }
    
    /**
     * Drag handle for one vertex index: each modify builds a new Mesh with that vertex replaced,
     * keeping indices, type and flags, and d_geom holds the latest mesh.
     */
    private static class VertHandle implements IHandle {
        private Mesh d_geom;
        private final int d_vertIx;
        private Point3d[] t_verts;
        
        public VertHandle(Mesh geom, int vertIx) {
            this.d_geom = geom;
            this.d_vertIx = vertIx;
        }

        @Override
        public boolean equals(Object o) {
            // Equality looks only at the vertex index, not at which mesh the handle belongs to.
            return o == this || o instanceof VertHandle && ((VertHandle)o).d_vertIx == d_vertIx;
        }
        
        
        @Override
        public IGeomNode getGeom() {
            return GeomNodeUtil.newNode(new Point(d_geom.vertices[d_vertIx]));
        }

        @Override
        public Pair<SnapMode, IIsectFilter> getPickFilter() {
            return null;
        }

        @Override
        public ISnapConstraint getConstraint(Point3d from) {
            return null;
        }

        @Override
        public void begin(Point3d point, ISnapConstraint constraint) {
            // begin must run before modify, since it creates the working copy of the vertex array
            // that modify writes into.
            this.t_verts = Arrays.copyOf(d_geom.vertices, d_geom.vertices.length);
        }

        @Override
        public Object modify(Point3d point) throws Exception {
            // The given point is stored by reference in the working array.
            t_verts[d_vertIx] = point;
            d_geom = new Mesh(t_verts, d_geom.indices, d_geom.primtype, d_geom.flags);
            return d_geom;
        }

        @Override
        public Object end() {
            // Drops the working array and returns the last mesh built, or the starting mesh if
            // modify never ran.
            t_verts = null;
            return d_geom;
        }
        
    }
    
    @Override
    public Collection<? extends IHandle> generateManipHandles() {
        // One handle per vertex slot, in array order.
        ArrayList<IHandle> outputs = new ArrayList<>(vertices.length);
        
        for (int i=0; i<vertices.length; i++) {
            outputs.add(new VertHandle(this, i));
        }
        
        return outputs;
    }
    
    @Override
    public void pickPoints(IIsectCollector result, IIsectFilter filter, Object resultObj,
            Point3d lineA, Point3d lineB, Vector3d dir, ITest<AABox> test) {
        // Chooses the vertex, edge and face categories for the mesh type, then runs each accepted
        // pass independently, so one pick can report vertices, edges and faces together.
        GeomType point = null, edge = null, face =null;
        
        switch (primtype) {
            case PT_POINTS:
                point = GeomType.VERTEX;
                break;
            case PT_LINESEGS:
                point = GeomType.EDGE_VERTEX;
                edge = GeomType.EDGE;
                break;
            case PT_TRIANGLES:
            case PT_QUADS:
                point = GeomType.FACE_VERTEX;
                edge = GeomType.FACE_EDGE;
                face = GeomType.FACE;
                break;
        }
        
        
        
        if (point!=null && filter.acceptGeomType(resultObj, point)) {
            pickVerts(result, resultObj, point);
        }
        
        if (edge!=null && filter.acceptGeomType(resultObj, edge)) {
            pickEdges(result, resultObj, lineA, lineB, dir, test);
        }
        
        if (face!=null && filter.acceptGeomType(resultObj, face)) {
            pickFaces(result, resultObj, lineA, lineB, dir, test);
        }
    }
    
    
    /**
     * Reports every vertex in the array as a candidate without testing its distance to the pick
     * line.
     */
    private void pickVerts(IIsectCollector result, Object resultObj, GeomType type) {
        Point3d[] verts = this.vertices;
        for (Point3d pt : verts) {
            result.addNonFace(resultObj, pt, type);
        }
    }
    
    private void pickEdges(IIsectCollector result, Object resultObj,
            Point3d lineA, Point3d lineB, Vector3d dir, ITest<AABox> test) {
        
        // One box is reset and reused to prefilter each edge by its bounds before the
        // nearest-point test.
        AABox boxTemp = new AABox();
        if (primtype==PT_LINESEGS) {
            for (int i=0; i<indices.length;) {
                Point3d p1 = vertices[indices[i++]], p2 = vertices[indices[i++]];

                
                boxTemp.reset();
                boxTemp.add(p1,p2);
                
                if (!test.test(boxTemp).positive)
                    continue;
            
                // res[1] is passed with p1 and p2 to Util3D.linesegPoint to get the reported point
                // on the edge.
                double[] res = Inter3D.getNearestTLinesegLineSeg(lineA, lineB, p1, p2, 1e-6);
                if (res!=null) {
                    result.addNonFace(resultObj, Util3D.linesegPoint(p1, p2, res[1]), GeomType.EDGE);
                } else {
                    // Misses poll result.getProgress().check(), so a long scan keeps reaching the
                    // progress object.
                    result.getProgress().check();
                }
            }
        } else {
            int numVerts = getNumVertsPerPrim();
            // Edge j of a face joins corner j to corner (j+1)%numVerts, so an edge shared by two
            // faces is tested once for each.
            for (int i=0; i<indices.length; i+=numVerts) {
                for (int j=0; j<numVerts; j++) {
                    
                    int ixA = indices[i+j];
                    int ixB = indices[i+(j+1)%numVerts];
                    Point3d p1 = vertices[ixA], p2 = vertices[ixB];
                    boxTemp.reset();
                    boxTemp.add(p1,p2);
                    if (!test.test(boxTemp).positive)
                        continue;

                    double[] res = Inter3D.getNearestTLinesegLineSeg(lineA, lineB, p1, p2, 1e-6);
                    if (res!=null) {
                        result.addNonFace(resultObj, Util3D.linesegPoint(p1, p2, res[1]), GeomType.FACE_EDGE);
                    } else {
                        result.getProgress().check();
                    }
                }
            }
        }
    }
    
    private void pickFaces(IIsectCollector result, Object resultObj,
            Point3d lineA, Point3d lineB, Vector3d dir, ITest<AABox> test) {
            
        
        // The plane and corner buffer are reused for every face; ix numbers the faces for the
        // collector.
        Plane3d tempPlane = new Plane3d();
        
        int numVerts = getNumVertsPerPrim();
        Point3d[] verts = new Point3d[numVerts];
        
        for (int i=0,ix=0; i<indices.length; ix++) {
            for (int j=0; j<numVerts; j++) {
                verts[j] = vertices[indices[i+j]];
            }

            // A face with no valid plane is skipped without polling progress.
            tempPlane.set(0d, true, verts);
            if (tempPlane.isValid()) {
                // A hit needs the pick segment to cross the face plane within tolerance and that
                // crossing point to lie inside the face polygon.
                Point3d pt = Inter3D.lineSegPlaneIntersection(lineA, lineB, tempPlane, 1e-6);
                if (pt != null && Inter3D.pointInPoly(1e-6, pt, verts)) {
                    Vector3d vec = tempPlane.getNormal();
                    // Corners are copied because verts is overwritten by the next face; polygon
                    // and normal go to the collector as lazy suppliers.
                    Point3d[] vertCopy = Arrays.copyOf(verts, verts.length);
                    
                    result.addFace(resultObj, pt, ix, ()->PolyUtil.newPoly(vertCopy), ()->vec);
                } else {
                    result.getProgress().check();
                }
            }
            
            i+=numVerts;
        }
    }

    @Override
    public void find(ITest<AABox> test, IResult<? super IPrimitive> results) {
        // Explodes into standalone primitives and marks those whose bounding box the test accepts,
        // passing on the test's containment result.
        AABox box = new AABox();
        for (IGeom pf : this.explode(new ArrayList<IGeom>(this.getNumPrims(7))) ) {
            box.reset();
            pf.getBoundingBox(box);
            Containment cont = test.test(box);
            if (cont.positive)
                results.mark((IPrimitive)pf, cont);
        }
    }

    @Override
    public void getAll(IResult<? super IPrimitive> results) {
        // Marks every primitive as INSIDE without any test.
        for (IGeom pf : this.explode(new ArrayList<IGeom>(this.getNumPrims(7))) ) {
            results.mark((IPrimitive)pf, Containment.INSIDE);
        }
    }
    
    /**
     * Plan for turning a quad mesh into triangles, one d_mergePrims entry per quad: 0 to 3 means
     * that quad becomes one triangle, -1 means two. The array stays null until the first entry,
     * and null means nothing changes.
     */
    public static class Fixer {
        private final int d_numIxes;
        private int[] d_mergePrims;
        private int d_numMerges;
        
        /**
         * Empty plan, used for non-quad meshes: every fix method returns its input unchanged.
         */
        private Fixer() {
            this(0);
        }
        
        private Fixer(int numIxes) {
            d_mergePrims=null;
            d_numMerges=0;
            d_numIxes = numIxes;
        }
        
        private void addMerge(int primIx, int mergeIx) {
            if (d_mergePrims==null) {
                // The first entry fills every quad with -1, so once any quad needs work all quads
                // are converted, untouched ones as two triangles.
                d_mergePrims = new int[d_numIxes/4];
                Arrays.fill(d_mergePrims, -1);
            }
            d_mergePrims[primIx] = mergeIx;
            // d_numMerges counts only one-triangle quads; a split is the default value.
            if (mergeIx!=-1)
                d_numMerges++;
        }
        
        private void addSplit(int primIx) {
            addMerge(primIx, -1);//-1 means split quad into 2 tris
        }
        
        /**
         * PER_PRIM_VERTEX gives three indices per triangle; orig itself comes back when the plan
         * is empty.
         */
        public Mesh fix(Mesh orig) {
            int[] newIxes = fixMeshIndices(ElementMesh.Mapping.PER_PRIM_VERTEX, orig.indices, null);
            
            if (newIxes==orig.indices)
                return orig;
            else 
                return new Mesh(orig.vertices, newIxes, Mesh.PT_TRIANGLES, orig.flags);
        }

        public <T> ElementMesh<T> fixVertElements(ElementMesh<T> orig) {
            return this.<T>fixElements(orig,null);
        }
        
        public <T> ElementMesh<T> fixEdgeElements(ElementMesh<T> orig, IntUnaryOperator prevVertProvider) {
            return this.<T>fixElements(orig,prevVertProvider);
        }
        
        /**
         * A changed index array is always given group size 3, and the elements list is reused as
         * it is.
         */
        private <T> ElementMesh<T> fixElements(ElementMesh<T> elemMesh, IntUnaryOperator prevVertProvider) {
            int[] newIxes = fixMeshIndices(elemMesh.mapping, elemMesh.indices, prevVertProvider);
            
            if (newIxes==elemMesh.indices)
                return elemMesh;
            else 
                return new ElementMesh<>(elemMesh.mapping, elemMesh.elements, newIxes, 3);
        }
        
        public boolean needsMeshCorrection() {
            return d_mergePrims != null;
        }
        
        /**
         * Rewrites an index array laid out by mapping m: PER_PRIM holds one entry per quad,
         * PER_PRIM_VERTEX four; an empty array stands for identity, so q or i is used directly.
         */
        private int[] fixMeshIndices(ElementMesh.Mapping m, int[] ixes, IntUnaryOperator prevVertProvider) {
            if (d_mergePrims==null || m==ElementMesh.Mapping.ALL_SAME)
                return ixes;
            
            // Triangle count is d_numMerges + 2 * numTris. E.g. 3 quads (d_numIxes 12) with one
            // repeated corner: d_numMerges 1, numTris 2, 5 triangles, giving 5 entries for
            // PER_PRIM or 15 for PER_PRIM_VERTEX.
            int numQuads = d_numIxes/4;
            int numTris = numQuads - d_numMerges;
            // With no two-triangle quads a per-primitive array maps one to one onto the triangles,
            // so it is returned as is.
            if (numTris == 0 && m!=ElementMesh.Mapping.PER_PRIM_VERTEX)
                return ixes;

            assert ixes.length==d_numIxes || ixes.length==0 || ixes.length==numQuads;
            
            int numTriIndices = d_numMerges + numTris*2;
            int[] newIxes =  new int[m==ElementMesh.Mapping.PER_PRIM ? numTriIndices : numTriIndices*3];
            int newIx = 0;
            int quadVert = 0;
            
            for (int i=0, q=0; i<d_numIxes; q++) {
                int a,b,c,d;
                switch (m) {
                    case PER_PRIM:
                        a = ixes.length==0 ? q : ixes[q];
                        i += 4;
                        
                        // A per-quad value is written once for a one-triangle quad and twice for a
                        // split quad, matching the triangle order of the vertex case below.
                        switch (d_mergePrims[q]) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                                newIx = addTri(newIxes, newIx, a);//if it's an already degenerate quad
                                break;
                            default:
                                newIx = addTri(newIxes, newIx, a);
                                newIx = addTri(newIxes, newIx, a);
                                break;
                        }
                        break;
                    case PER_PRIM_VERTEX:
                        switch (ixes.length) {
                            case 0:
                                a = i++;
                                b = i++;
                                c = i++;
                                d = i++;
                                break;
                            default:
                                a = ixes[i++];
                                b = ixes[i++];
                                c = ixes[i++];
                                d = ixes[i++];
                        }
                        
                        // One triangle per degenerate quad: 0 keeps a,c,d, 1 keeps a,b,d, and 2 or
                        // 3 keep a,b,c.
                        switch (d_mergePrims[q]) {
                            case 0:
                                newIx = addTri(newIxes, newIx, a, c, d);
                                break;
                            case 1:
                                newIx = addTri(newIxes, newIx, a, b, d);
                                break;
                            case 2://acd is 0 area
                            case 3://abd is 0 area
                                newIx  = addTri(newIxes, newIx, a, b, c);
                                break;
                            default:
                                // For edge elements the provider maps corner positions quadVert+2
                                // and quadVert to the values placed on the new diagonal, replacing
                                // c in the first triangle and a in the second.
                                if (prevVertProvider!=null) {
                                    int mappedC = prevVertProvider.applyAsInt(quadVert+2);
                                    int mappedA = prevVertProvider.applyAsInt(quadVert);
                                    newIx  = addTri(newIxes, newIx, a, b, mappedC);
                                    newIx  = addTri(newIxes, newIx, mappedA, c, d);
                                } else {
                                    // Splits along the a-c diagonal into abc and acd.
                                    newIx  = addTri(newIxes, newIx, a, b, c);//complex
                                    newIx  = addTri(newIxes, newIx, a, c, d);
                                }
                        }
                        break;
                }
                

                // quadVert is the position of the quad's first corner in the original layout,
                // advancing by 4 per quad.
                quadVert+=4;
            }
            assert newIx == newIxes.length;
            
            return newIxes;
        }

        /**
         * True when some quad becomes two triangles, which is when per-quad property lists need
         * extra entries; one-triangle quads keep a single entry.
         */
        public boolean needsPropFix() {
            if (d_mergePrims==null)
                return false;
            
            int numQuads = d_numIxes/4;
            int numTris = numQuads - d_numMerges;
            return numTris > 0;
        }
        
        /**
         * Passes one value per quad to add, repeating it for each quad marked -1 so the output
         * lines up with the triangles; stops at the iterator's end or after d_numIxes/4 values.
         */
        public <T> void fixProps(Iterator<T> it, Consumer<T> add) {
            int numQuads = d_numIxes/4;
            for (int i=0; it.hasNext() && i<numQuads; i++) {
                T val = it.next();
                add.accept(val);
                if (d_mergePrims!=null && d_mergePrims[i]==-1)
                    add.accept(val);
            }
        }
    }
    
    
    /**
     * Only quad meshes get a plan: a quad with a corner equal to the one GeomUtil.PLUS1MOD4 pairs
     * it with is marked as a merge, otherwise one whose corners are not coplanar within 1e-6 is
     * marked as a split.
     */
    public Fixer getFixes() {
        if (primtype != PT_QUADS)
            return new Fixer();
        else {
            Point3d[] quad = new Point3d[4];
            
            Fixer fixer = new Fixer(indices.length);
            
            for (int ix=0, i=0; i<indices.length; ix++) {
                for (int j=0; j<4; j++) {
                    quad[j] = vertices[indices[i++]];
                }
                
                boolean deg = false;
                
                // The loop stops at the first repeated pair, so a quad with several is recorded by
                // its lowest j.
                for (int j=0; j<4; j++) {
                    if (quad[j].equals(quad[GeomUtil.PLUS1MOD4[j]])) {
                        fixer.addMerge(ix, j);
                        deg = true;
                        break;
                    }
                }
                
                // A flat quad with no repeat gets no entry, yet still becomes two triangles when
                // any other quad creates the plan.
                if (!deg && !Util3D.areCoplanar(1e-6, quad)) {
                    fixer.addSplit(ix);
                }
            }

            return fixer;
        }
    }

    /**
     * Returns this unless some quad needs work, in which case every quad becomes triangles.
     */
    public Mesh fix() {
            return getFixes().fix(this);
    }
    
    /**
     * Both overloads write at newIx and return the next free position, so callers chain writes.
     */
    private static int addTri(int[] tris, int newIx, int a) {
        tris[newIx++] = a;
        return newIx;
    }
    private static int addTri(int[] tris, int newIx, int a, int b, int c) {
        tris[newIx++] = a;
        tris[newIx++] = b;
        tris[newIx++] = c;
        return newIx;
    }
    

    /**
     * Primitive ixPrim starts at index groupSize * ixPrim, e.g. quad 2 reads indices 8 to 11; an
     * unknown type code gives null.
     */
    public IPrimitive getPrimitive(int ixPrim) {
        int ix = Mesh.getNumVertsPerElement(this.primtype) * ixPrim;
        switch (primtype) {
            case Mesh.PT_POINTS: {
                    Point3d p1 = vertices[this.indices[ix]];
                    return new Point(p1);
                }
            case Mesh.PT_LINESEGS: {
                    Point3d p1 = vertices[this.indices[ix++]];
                    Point3d p2 = vertices[this.indices[ix++]];
                    return new LineSeg(p1, p2);
                }
            case Mesh.PT_TRIANGLES: {
                    Point3d p1 = vertices[this.indices[ix++]];
                    Point3d p2 = vertices[this.indices[ix++]];
                    Point3d p3 = vertices[this.indices[ix++]];
                    return new Triangle(p1, p2, p3);
                }
            case Mesh.PT_QUADS:
                {
                    Point3d p1 = vertices[this.indices[ix++]];
                    Point3d p2 = vertices[this.indices[ix++]];
                    Point3d p3 = vertices[this.indices[ix++]];
                    Point3d p4 = vertices[this.indices[ix++]];
                    return new Quad(p1, p2, p3, p4);
                }
        }
        return null;
    }
    

    
    /**
     * Size is fixed from getNumPrims(7) when the view is created.
     */
    private static class PrimList extends AbstractList<IPrimitive> {
        public final Mesh mesh;
        public final int primCount;

        public PrimList(Mesh mesh) {
            this.mesh = mesh;
            this.primCount = mesh.getNumPrims(7);
        }
        
        @Override
        public int size() {
            return primCount;
        }

        @Override
        public IPrimitive get(int index) {
            return mesh.getPrimitive(index);
        }
    }
    
    /**
     * Undirected edge key for testClosed: hash e1+e2 and the two-way equals make (3,5) and (5,3)
     * the same key.
     */
    private static class EdgeHash {
        private int e1,e2;

        public EdgeHash() {
        }

        public EdgeHash(int e1, int e2) {
            this.e1 = e1;
            this.e2 = e2;
        }
        
        public void set(int e1, int e2) {
            this.e1 = e1;
            this.e2 = e2;
        }

        @Override
        public int hashCode() {
            return e1+e2;
        }

        public boolean equals(Object o) {
            if (!(o instanceof EdgeHash)) 
                return false;
            EdgeHash o2 = (EdgeHash)o;
            return (o2.e1==e1 && o2.e2 == e2) || (o2.e1==e2 && o2.e2 == e1);
        }
    }
}
