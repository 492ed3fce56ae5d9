/*
 * A sphere face given by a centre and radius. It can be transformed, point-optimized, projected
 * onto and bounded, while triangulation throws and picking and boundary queries do nothing.
 */
package melvotra.geometry.objs;

import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Util3D;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.CancelledException;

public class Sphere
    extends AFace
{
  private static final long serialVersionUID = 1L;

  public final Point3d center;
  public final double radius;

  public Sphere(Point3d center, double radius)
  {
    this.center = center;
    this.radius = radius;
  }

  @Override
  public Sphere transform(TransformInfo xform)
  {
    if (xform.isIdentity())
      return this;
    // The radius is taken from the image of the point one radius along +x, so only this one
    // direction sets it. Scaling by 2 about the origin maps centre (1,0,0) with r = 1 to (2,0,0)
    // and rp to (4,0,0), giving r2 = 2.
    Matrix4d m = xform.getMatrix();
    Point3d c2 = new Point3d(center);
    Point3d rp = new Point3d(center.x + radius, center.y, center.z);
    m.transform(c2);
    m.transform(rp);
    double r2 = rp.distance(c2);
    // The existing instance is returned when the centre and radius come out exactly unchanged.
    if (c2.equals(center) && r2 == radius)
      return this;
    return new Sphere(c2, r2);
  }

  @Override
  public IFace optimize(IPointOptimizer opt)
  {
    Point3d pt = opt.getExisting(center);
    // Reference equality decides whether the optimizer substituted a shared point.
    if (pt == center)
      return this;
    return new Sphere(pt, radius);
  }

  public Mesh triangulate(double chordHeight)
  {
    throw new UnsupportedOperationException();
  }

  public void getBoundary(List<ICurve> store)
  {
    // do nothing
  }

  public Point3d project(Point3d p)
  {
    Vector3d v = Util3D.vector(center, p);
    // Scales the unit direction from the centre out to the surface. When safeNormalize reports
    // zero length, as for a point at the centre, the +x surface point is returned instead.
    if (Util3D.safeNormalize(v, 1e-9) != 0) {
      v.scale(radius);
      return Util3D.add(center, v);
    } else
      return new Point3d(center.x + radius, center.y, center.z);
  }

  public PointClassify classify(Point3d p, double tolerance)
  {
    // Every point is classified INSIDE, whatever its position.
    return PointClassify.INSIDE;
  }

  public AABox getBoundingBox(AABox box)
  {
    box.add(new AABox(center.x - radius, center.y - radius, center.z - radius, center.x + radius,
        center.y + radius, center.z + radius));
    return box;
  }

  @Override
  public IDOF getDOF()
  {
    return IDOF.FREE;
  }

  @Override
  public Sphere flipOrient()
  {
    // A sphere carries no orientation state, so flipping returns the same instance.
    return this;
  }

  @Override
  public void pickPoints(IIsectCollector result, IIsectFilter pick, Object id, Point3d start,
      Point3d end, Vector3d dir, ITest<AABox> test)
  {
  }

  @Override
  public void pickBox(Object id, IIsectFilter pick, ConvexHull pickBox,
      IBoxCollector collector)
      throws CancelledException
  {
  }
}
