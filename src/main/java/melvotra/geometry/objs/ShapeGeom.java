/*
 * Places a 2D java.awt Shape in 3D through a local-to-world matrix and answers bounding, counting,
 * search and picking queries by exploding it into primitives. An Area becomes one AreaFace, and
 * any other shape becomes one ShapeCurve per subpath that has at least one drawing segment.
 * Picking and search rebuild these primitives on every call and delegate to them, directly or
 * through a GeomGroup. Each primitive holds both matrices: world pick rays are mapped into the
 * shape's local frame, intersected with the z = 0 plane there, and hits are mapped back out
 * through the local-to-world matrix.
 */
package melvotra.geometry.objs;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.AreaUtil;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.Inter2D;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.ShapeUtil;
import melvotra.geometry.Spline2D;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.CancelledException;
import melvotra.util.theUtil;

public class ShapeGeom
    implements IGeom
{
  static final long serialVersionUID = 1L;

  /**
   * Transient because the shape is written by hand in writeObject; being final, readObject can
   * only restore it through the reflective helper.
   */
  public final transient Shape shape;
  /**
   * Maps the shape's local x/y plane, taken at z = 0, into world coordinates.
   */
  public final Matrix4d lwXform;
  /**
   * Lazily computed inverse of lwXform, held softly so memory pressure can drop it; it is null
   * after deserialization and recomputed on demand.
   */
  private transient SoftReference<Matrix4d> wlXformRef;

  public ShapeGeom(Shape shape, Matrix4d xform)
  {
    this.shape = shape;
    lwXform = xform;
  }

  /**
   * Puts the shape in the local frame that Util.getLocalToWorldXform derives from the plane.
   */
  public ShapeGeom(Shape shape, Plane3d coplanarWith)
  {
    this(shape, Util.getLocalToWorldXform(coplanarWith));
  }

  /**
   * Default fields (the matrix) are written first and the shape after them; readObject must read
   * them back in this same order.
   */
  private void writeObject(ObjectOutputStream out)
      throws IOException
  {
    out.defaultWriteObject();
    ShapeUtil.writeShape(out, shape);
  }

  private void readObject(ObjectInputStream in)
      throws IOException, ClassNotFoundException
  {
    in.defaultReadObject();
    Shape shape = ShapeUtil.readShape(in);
    try {
      // A final field cannot be assigned outside a constructor, so it is set reflectively, and any
      // failure there surfaces as an IOException.
      theUtil.assignFinalField(this, ShapeGeom.class, "shape", shape);
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  private static Matrix4d invert(Matrix4d xform)
  {
    // Works on a copy so the caller's matrix is left untouched.
    Matrix4d r = new Matrix4d(xform);
    r.invert();
    return r;
  }

  /**
   * Recomputes the inverse when it was never built, was cleared by the collector, or was lost to
   * deserialization. The returned matrix is the cached instance and is handed to primitives, so
   * mutating it would corrupt later lookups.
   */
  public Matrix4d getWLXform()
  {
    Matrix4d r = wlXformRef != null ? wlXformRef.get() : null;
    if (r == null) {
      r = invert(lwXform);
      wlXformRef = new SoftReference<Matrix4d>(r);
    }
    return r;
  }

  public boolean isAxisAlignedBlock(TransformInfo xform)
  {
    return false;
  }

  @Override
  public boolean isShell()
  {
    return true;
  }

  @Override
  public IGeom optimize(IPointOptimizer opt)
  {
    return this;
  }

  public AABox getBoundingBox(AABox box)
  {
    // The world bounds of the transformed shape are merged into the caller's box, which is mutated
    // and returned.
    box.add(ShapeUtil.getBounds(shape, lwXform));
    return box;
  }

  @Override
  public IDOF getDOF()
  {
    return IDOF.FREE;
  }

  @Override
  public IGeom transform(TransformInfo xform)
  {
    if (xform.isIdentity())
      return this;
    Matrix4d m = new Matrix4d(xform.getMatrix());
    // Composes as xform × lwXform, so the new transform is applied after local-to-world; the shape
    // object itself is shared with the result.
    m.mul(lwXform);
    return new ShapeGeom(shape, m);
  }

  /**
   * @param flags
   *          bitmask of what type(s) of primitives to count. Faces should be counted as primitives, not
   *          the number of constituent curves. Outline curves should count as curve primitives.
   * @return number of primitives
   */
  public int getNumPrims(int flags)
  {
    // Flag bit 1 selects faces and bit 2 curves; an Area counts as a single face however many
    // regions it has. For other shapes, the path M L L M L gives l = 2 at the second MOVETO (r =
    // 1), then l = 1 at the end (r = 2).
    if (shape instanceof Area) {
      return (flags & 1) != 0 ? 1 : 0;
    } else if ((flags & 2) != 0) {
      int r = 0;
      int l = 0;
      double[] d = new double[6];
      PathIterator pi = shape.getPathIterator(null);
      while (!pi.isDone()) {
        int type = pi.currentSegment(d);
        switch (type) {
          case PathIterator.SEG_LINETO:
          case PathIterator.SEG_QUADTO:
          case PathIterator.SEG_CUBICTO:
          case PathIterator.SEG_CLOSE:
            l++;
            break;
          case PathIterator.SEG_MOVETO:
            // A subpath counts only if it drew something, so a lone MOVETO adds nothing; this
            // matches the grouping in getCurves.
            if (l > 0)
              r++;
            l = 0;
            break;
        }
        pi.next();
      }
      // The last subpath has no following MOVETO to trigger its count.
      if (l > 0)
        r++;
      return r;
    } else
      return 0;
  }

  public boolean canExplode()
  {
    return true;
  }

  public Collection<IGeom> explode(Collection<IGeom> prims)
  {
    if (shape instanceof Area) {
      // The whole Area becomes one unflipped face that shares this geometry's matrices.
      prims.add(new AreaFace((Area) shape, lwXform, getWLXform(), false));
    } else {
      getCurves(prims, shape, lwXform, getWLXform());
    }
    return prims;
  }

  /**
   * Copies each subpath into its own Path2D and emits a ShapeCurve for it. The six-element buffer
   * is enough for a cubic segment's three points.
   */
  private static void getCurves(Collection<? super ICurve> c, Shape shape, Matrix4d lw, Matrix4d wl)
  {
    int l = 0;
    double[] d = new double[6];
    Path2D.Double curPath = new Path2D.Double();
    PathIterator pi = shape.getPathIterator(null);
    while (!pi.isDone()) {
      int type = pi.currentSegment(d);
      // The pending subpath is flushed before the new MOVETO is appended, so that MOVETO starts
      // the fresh path.
      if (type == PathIterator.SEG_MOVETO) {
        if (l > 0) {
          c.add(new ShapeCurve(curPath, lw, wl));
          curPath = new Path2D.Double();
        }
        l = 0;
      } else {
        l++;
      }
      switch (type) {
        case PathIterator.SEG_MOVETO:
          curPath.moveTo(d[0], d[1]);
          break;
        case PathIterator.SEG_LINETO:
          curPath.lineTo(d[0], d[1]);
          break;
        case PathIterator.SEG_QUADTO:
          curPath.quadTo(d[0], d[1], d[2], d[3]);
          break;
        case PathIterator.SEG_CUBICTO:
          curPath.curveTo(d[0], d[1], d[2], d[3], d[4], d[5]);
          break;
        case PathIterator.SEG_CLOSE:
          curPath.closePath();
          break;
      }
      pi.next();
    }
    // Flushes the final subpath, which has no MOVETO after it.
    if (l > 0)
      c.add(new ShapeCurve(curPath, lw, wl));
  }

  private static Point3d xform(Matrix4d xform, Point2d p)
  {
    Point3d r = new Point3d(p.x, p.y, 0);
    xform.transform(r);
    return r;
  }

  public void pickBox(Object id, IIsectFilter pick, ConvexHull pickBox,
                      IBoxCollector collector)
      throws CancelledException
  {
    // Primitives are rebuilt on each call; nothing is cached between picks.
    GeomGroup g = new GeomGroup(explode(new ArrayList<IGeom>()));
    g.pickBox(id, pick, pickBox, collector);
  }

  public void find(ITest<AABox> test, IResult<? super IPrimitive> result)
  {
    for (IGeom g : explode(new ArrayList<IGeom>()))
      g.find(test, result);
  }

  public void getAll(IResult<? super IPrimitive> result)
  {
    for (IGeom g : explode(new ArrayList<IGeom>()))
      g.getAll(result);
  }

  public void pickPoints(IIsectCollector result, IIsectFilter pick, Object id, Point3d start,
                         Point3d end, Vector3d dir, ITest<AABox> test)
  {
    GeomGroup g = new GeomGroup(explode(new ArrayList<IGeom>()));
    g.pickPoints(result, pick, id, start, end, dir, test);
  }

  /**
   * Shared by ShapeCurve and AreaFace. Areas report face vertices, face edges and faces, while
   * other shapes report edge vertices and edges but never faces; the filter is asked once per
   * category and the method exits early when none is wanted.
   */
  private static void pickPoints(IPrimitive prim, IIsectCollector result, IIsectFilter pick,
                                 Object id, Point3d start, Point3d end, Vector3d dir,
                                 ITest<AABox> test, Shape shape, Matrix4d lw, Matrix4d wl)
  {
    GeomType vert, edge, face;
    if (shape instanceof Area) {
      vert = GeomType.FACE_VERTEX;
      edge = GeomType.FACE_EDGE;
      face = GeomType.FACE;
    } else {
      vert = GeomType.EDGE_VERTEX;
      edge = GeomType.EDGE;
      face = null;
    }
    boolean doVerts = pick.acceptGeomType(id, vert);
    boolean doEdges = pick.acceptGeomType(id, edge);
    boolean doFaces = face != null && pick.acceptGeomType(id, face);
    if (!doVerts && !doEdges && !doFaces)
      return;

    // Only edge and face tests use the ray, so it is moved into local space just for them; dir is
    // renormalized because wl may scale.
    if (doEdges || doFaces) {
      start = Util3D.xform(wl, start);
      end = Util3D.xform(wl, end);
      dir = Util3D.xform(wl, dir);
      dir.normalize();
    }
    if (doVerts)
      getVerts(prim, result, id, vert, shape, lw);
    if (doEdges)
      getClosestToEdges(prim, result, id, start, end, dir, edge, shape, lw);
    if (doFaces)
      getFaceIsect((IFace) prim, result, id, start, end, dir, shape, lw);
  }

  /**
   * Reports every MOVETO and LINETO endpoint mapped to world space, independent of the ray;
   * endpoints of quadratic and cubic segments are not reported.
   */
  private static void getVerts(IPrimitive prim, IIsectCollector result, Object id, GeomType type,
                               Shape shape, Matrix4d lw)
  {
    PathIterator pi = shape.getPathIterator(null);
    double[] d = new double[6];
    while (!pi.isDone()) {
      int t = pi.currentSegment(d);
      switch (t) {
        case PathIterator.SEG_MOVETO:
        case PathIterator.SEG_LINETO:
          result.addNonFace(id, ShapeUtil.extract3d(lw, d, 0), type);
      }
      pi.next();
    }
  }

  private static void getClosestToEdges(IPrimitive prim, IIsectCollector result, Object id,
                                        Point3d start, Point3d end, Vector3d dir, GeomType type,
                                        Shape shape, Matrix4d lw)
  {
    Point3d zPlaneIsect = new Point3d();
    // A ray that does not meet the local z = 0 plane, within 1e-9, yields no edge candidates.
    if (!Inter3D.lineZPlaneIntersection(zPlaneIsect, start, dir, 0, 1e-9))
      return;
    Point2d isect = new Point2d(zPlaneIsect.x, zPlaneIsect.y);

    double[] d = new double[6];
    Point2d start2 = null;
    // last is the current pen position and start2 the subpath start that SEG_CLOSE returns to.
    Point2d last = null;
    PathIterator pi = shape.getPathIterator(null);
    while (!pi.isDone()) {
      int t = pi.currentSegment(d);
      switch (t) {
        case PathIterator.SEG_MOVETO:
          start2 = ShapeUtil.extract2d(d, 0);
          last = start2;
          break;
        case PathIterator.SEG_LINETO: {
          Point2d p = ShapeUtil.extract2d(d, 0);
          Point2d closest = Inter2D.nearestToLineSeg(isect, last, p);
          // One candidate per segment: its nearest point to the plane hit, lifted back to world
          // space.
          result.addNonFace(id, ShapeUtil.xform(lw, closest.x, closest.y), type);
          last = p;
          break;
        }
        case PathIterator.SEG_QUADTO: {
          Point2d p1 = ShapeUtil.extract2d(d, 0);
          Point2d p2 = ShapeUtil.extract2d(d, 2);
          Point2d closest = nearestToQuadraticSpline(isect, last, p1, p2);
          result.addNonFace(id, ShapeUtil.xform(lw, closest.x, closest.y), type);
          last = p2;
          break;
        }
        case PathIterator.SEG_CUBICTO: {
          Point2d p1 = ShapeUtil.extract2d(d, 0);
          Point2d p2 = ShapeUtil.extract2d(d, 2);
          Point2d p3 = ShapeUtil.extract2d(d, 4);
          Point2d closest = nearestToCubicSpline(isect, last, p1, p2, p3);
          result.addNonFace(id, ShapeUtil.xform(lw, closest.x, closest.y), type);
          last = p3;
          break;
        }
        case PathIterator.SEG_CLOSE: {
          // The closing edge is skipped when it has zero length; equals compares the coordinates
          // exactly.
          if (!last.equals(start2)) {
            Point2d closest = Inter2D.nearestToLineSeg(isect, last, start2);
            result.addNonFace(id, ShapeUtil.xform(lw, closest.x, closest.y), type);
          }
          break;
        }
      }
      pi.next();
    }
  }

  private static Point2d nearestToQuadraticSpline(Point2d p, Point2d p1, Point2d p2, Point2d p3)
  {
    // p is the query point and p1..p3 are the segment's control points; the closest parameter is
    // evaluated back into a point.
    Spline2D.Quadratic q = new Spline2D.Quadratic(p1, p2, p3);
    return q.get(q.getClosestT(p));
  }

  private static Point2d nearestToCubicSpline(Point2d p, Point2d p1, Point2d p2, Point2d p3,
                                              Point2d p4)
  {
    Spline2D.Cubic c = new Spline2D.Cubic(p1, p2, p3, p4);
    return c.get(c.getClosestT(p));
  }

  private static void getFaceIsect(IFace face, IIsectCollector result, Object id, Point3d start,
                                   Point3d end, Vector3d dir, Shape shape, Matrix4d lw)
  {
    Point3d zPlaneIsect = new Point3d();
    // A hit needs the ray to cross z = 0 and the crossing to lie inside the shape. It is reported
    // with distance argument 0, and the face and normal are supplied lazily; the normal is local
    // −z for a flipped AreaFace and +z otherwise, mapped through lw.
    if (Inter3D.lineZPlaneIntersection(zPlaneIsect, start, dir, 0, 1e-9)
        && shape.contains(new Point2D.Double(zPlaneIsect.x, zPlaneIsect.y)))
      result.addFace(id, ShapeUtil.xform(lw, zPlaneIsect.x, zPlaneIsect.y), 0, () -> face,
          () -> Util3D.xform(lw, face instanceof AreaFace && ((AreaFace) face).flipped
              ? GeomConstants.VEC3D_ZNEG : GeomConstants.VEC3D_ZPOS));
  }

  /**
   * A single-subpath curve primitive; primitive type 2 matches the curve bit that getNumPrims
   * tests.
   */
  public static class ShapeCurve
      extends ShapePrimitive<Shape>
      implements ICurve
  {
    private static final long serialVersionUID = -7694351870829991193L;

    public ShapeCurve(Shape shape, Matrix4d lw, Matrix4d wl)
    {
      super(shape, lw, wl);
    }

    protected int getPrimType()
    {
      return 2;
    }

    public Point3d project(Point3d p, double tol)
    {
      // Projection onto a shape curve is not supported and always throws.
      throw new UnsupportedOperationException();
    }

    public ICurve optimize(IPointOptimizer opt)
    {
      return this;
    }

    public ShapeCurve reverse()
    {
      // Only the boundary direction is reversed; both matrices are reused as they are.
      return new ShapeCurve(ShapeUtil.reverseBoundary(shape), lwXform, wlXform);
    }

    public ICurve transform(TransformInfo xform)
    {
      if (xform.isIdentity())
        return this;

      Matrix4d m = new Matrix4d(xform.getMatrix());
      m.mul(lwXform);
      // Primitives store the inverse directly, so it is computed eagerly here rather than cached.
      return new ShapeCurve(shape, m, invert(m));
    }

    @Override
    public void pickBox(Object id, IIsectFilter pick, ConvexHull pickBox,
                        IBoxCollector collector)
        throws CancelledException
    {
      // Picking works on a polyline with a fixed chord height of 0.001 and is done only when edges
      // or edge vertices are accepted.
      if (pick.acceptGeomType(id, GeomType.EDGE)
          || pick.acceptGeomType(id, GeomType.EDGE_VERTEX))
        getSegments(0.001).pickBox(id, pick, pickBox, collector);
    }

    /**
     * Builds world-space line segments joining consecutive vertices. For M(0,0) L(1,0) L(1,1) Z,
     * pts holds A, B, C, A, so segs = 3 and idx = 0,1, 1,2, 2,3. The assert expects a single
     * subpath, because a second one would be joined onto the first.
     */
    public Mesh getSegments(double chordHeight)
    {
      double[] d = new double[6];
      Point3d prev = null;
      List<Point3d> pts = new ArrayList<Point3d>();

      PathIterator pi = ShapeUtil.getPathIterator(shape, null, chordHeight);
      while (!pi.isDone()) {
        int t = pi.currentSegment(d);
        switch (t) {
          case PathIterator.SEG_MOVETO:
            assert pts.isEmpty();
            prev = ShapeUtil.extract3d(lwXform, d, 0);
            pts.add(prev);
            break;
          case PathIterator.SEG_LINETO: {
            Point3d p = ShapeUtil.extract3d(lwXform, d, 0);
            pts.add(p);
            break;
          }
          case PathIterator.SEG_CLOSE:
            // close back to the subpath's first point
            pts.add(prev);
            break;
          // Curved segments are ignored here, so curves are followed only if
          // ShapeUtil.getPathIterator yields line segments for them.
          default:
            break;
        }
        pi.next();
      }
      Point3d[] vertArr = pts.toArray(new Point3d[pts.size()]);
      int segs = vertArr.length - 1;
      int[] idx = new int[segs * 2];
      int i = 0;
      for (int x = 0; x < segs; ++x) {
        idx[i++] = x;
        idx[i++] = x + 1;
      }
      return new Mesh(vertArr, idx, Mesh.PT_LINESEGS);
    }
  }

  /**
   * A planar region in the local z = 0 plane; flipped records whether its front faces local −z
   * rather than +z.
   */
  public static class AreaFace
      extends ShapePrimitive<Area>
      implements IPlanarFace
  {
    private static final long serialVersionUID = 1L;

    public final boolean flipped;

    public AreaFace(Area shape, Matrix4d lw, Matrix4d wl, boolean flipped)
    {
      super(shape, lw, wl);
      this.flipped = flipped;
    }

    @Override
    public IFace optimize(IPointOptimizer opt)
    {
      return this;
    }

    public IFace flipOrient()
    {
      // Reverses the boundary and toggles the flag, so toPoly, getPlane and pick normals all
      // follow the new side.
      Area a = ShapeUtil.reverseBoundary(shape);
      return new AreaFace(a, lwXform, wlXform, !flipped);
    }

    public IPolygon toPoly(double chordHeight)
    {
      // The polygon is built from the area as stored and reversed afterwards when the face is
      // flipped.
      IPolygon p = AreaUtil.toPoly(shape, lwXform, chordHeight);
      if (flipped)
        p = p.flipOrient();
      return p;
    }

    public Plane3d getPlane(boolean front)
    {
      Plane3d p = Util.getPlane(lwXform);
      // Negated when flipped equals front: unflipped with front = false, or flipped with front =
      // true, both return the opposite side of the base plane.
      if (flipped == front)
        p = p.negate();
      return p;
    }

    protected int getPrimType()
    {
      return 1;
    }

    @Override
    public Point3d project(Point3d p)
    {
      // Projects onto the whole plane, so points outside the area still get a projection.
      return Util.getPlane(lwXform).projectOntoPlane(p);
    }

    @Override
    public PointClassify classify(Point3d p, double tolerance)
    {
      // Only the local x and y are tested; z and the tolerance are ignored, and only INSIDE or
      // OUTSIDE is ever returned.
      Point3d p2 = Util3D.xform(wlXform, p);
      return shape.contains(p2.x, p2.y) ? PointClassify.INSIDE : PointClassify.OUTSIDE;
    }

    @Override
    public void getBoundary(List<ICurve> store)
    {
      getCurves(store, shape, lwXform, wlXform);
    }

    public IFace transform(TransformInfo xform)
    {
      if (xform.isIdentity())
        return this;
      Matrix4d m = new Matrix4d(xform.getMatrix());
      m.mul(lwXform);
      return new AreaFace(shape, m, invert(m), flipped);
    }

    public void pickBox(Object id, IIsectFilter pick, ConvexHull pickBox,
                        IBoxCollector collector)
        throws CancelledException
    {
      // Any of the three face-related types triggers picking against a polygon approximation with
      // chord height 0.001.
      if (pick.acceptGeomType(id, GeomType.FACE) || pick.acceptGeomType(id, GeomType.FACE_EDGE)
          || pick.acceptGeomType(id, GeomType.FACE_VERTEX))
        AreaUtil.toPoly(shape, lwXform, 0.001).pickBox(id, pick, pickBox, collector);
    }

    public Mesh triangulate(double chordHeight)
    {
      IPolygon poly = AreaUtil.toPoly(shape, lwXform, chordHeight);
      return poly.triangulate(chordHeight);
    }
  }

  /**
   * Holds a shape with a local-to-world matrix and its inverse; callers must pass a matching pair,
   * because neither is checked or recomputed here.
   */
  public static abstract class ShapePrimitive<T extends Shape>
      extends APrimitive
  {
    private static final long serialVersionUID = 7214927285832809884L;

    public final T shape;
    public final Matrix4d lwXform; // transform shape's local coords to world coords
    public final Matrix4d wlXform; // transform world coords to shape's local coords

    public ShapePrimitive(T shape, Matrix4d lwXform, Matrix4d wlXform)
    {
      this.shape = shape;
      this.lwXform = lwXform;
      this.wlXform = wlXform;
    }

    public AABox getBoundingBox(AABox box)
    {
      box.add(ShapeUtil.getBounds(shape, lwXform));
      return box;
    }

    @Override
    public IDOF getDOF()
    {
      return IDOF.FREE;
    }

    public void pickPoints(IIsectCollector result, IIsectFilter pick, Object id, Point3d start,
                           Point3d end, Vector3d dir, ITest<AABox> test)
    {
      // Routes to the shared picking code, passing both matrices so the ray can be mapped in and
      // hits mapped out.
      ShapeGeom.pickPoints(this, result, pick, id, start, end, dir, test, shape, lwXform, wlXform);
    }
  }
}
