/*
 * Represents an open polyline through an ordered vertex array, where segment i runs from verts[i]
 * to verts[i+1]. Bounds, picking, projection and the line-segment mesh all walk these consecutive
 * pairs. Reverse, optimize, transform and newCurve return a new PolyLine and leave this one alone.
 */
package melvotra.geometry.objs;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Util3D;
import melvotra.geometry.manip.IManipulatable;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.CancelledException;

public class PolyLine extends ACurve implements ILinearCurve, IManipulatable {

    private static final long serialVersionUID = 1L;
    public final Point3d[] verts;

    public PolyLine(Point3d... verts) {
        this.verts = verts;
        // Checked only when assertions are enabled and after the array is stored; with a single
        // vertex and assertions off, the segment loops do nothing and project returns null.
        assert verts.length > 1;
    }

    @Override
    public AABox getBoundingBox(AABox box) {
        box.add(verts);
        return box;
    }

    @Override
    public PolyLine reverse() {
        return new PolyLine(GeomUtil.reverse(verts, Point3d.class));
    }

    @Override
    public IDOF getDOF() {
        return IDOF.FREE;
    }

    @Override
    public int getNumVerts() {
        return verts.length;
    }

    @Override
    public Point3d getVert(int i) {
        return verts[i];
    }

    @Override
    public ILinearCurve optimize(IPointOptimizer opt) {
        // NullOptimizer shortcut: no vertex is looked up.
        if (opt instanceof NullOptimizer) {
            return this;
        }
        boolean changed = false;
        Point3d[] nverts = new Point3d[verts.length];
        for (int i = 0; i < verts.length; i++) {
            Point3d vert = verts[i];
            Point3d nvert = opt.getExisting(vert);
            // Identity comparison: if getExisting hands back every vertex itself, this object is
            // returned.
            changed |= nvert != vert;
            nverts[i] = nvert;
        }
        return changed ? new PolyLine(nverts) : this;
    }

    @Override
    public ILinearCurve transform(TransformInfo xi) {
        if (xi.isIdentity()) {
            return this;
        }
        Point3d[] nverts = GeomUtil.xformVerts(verts, xi.getMatrix());
        return new PolyLine(nverts);
    }

    @Override
    public Mesh getSegments(double tol) {
        // Two indices per segment: 4 vertices give 3 segments and indices {0,1,1,2,2,3}, all
        // pointing into the shared verts array.
        int[] indices = new int[(verts.length - 1) * 2];
        for (int i = 0, k = 0; i < verts.length - 1; ++i) {
            indices[k++] = i;
            indices[k++] = i + 1;
        }
        return new Mesh(verts, indices, Mesh.PT_LINESEGS);
    }

    @Override
    public void pickBox(Object source, IIsectFilter filter, ConvexHull hull, IBoxCollector collector)
            throws CancelledException {
        if (filter.acceptGeomType(source, GeomType.EDGE)) {
            // One addNonFace per crossed segment, so the same source can be added several times;
            // vertex testing runs only when EDGE is rejected.
            for (int i = 0; i < verts.length - 1; ++i) {
                if (hull.intersectsLineSeg(verts[i], verts[i + 1], 1e-06)) {
                    collector.addNonFace(source);
                }
            }
        } else if (filter.acceptGeomType(source, GeomType.EDGE_VERTEX)) {
            for (Point3d pt : verts) {
                if (hull.contains(pt, 1e-06)) {
                    collector.addNonFace(source);
                }
            }
        }
    }

    @Override
    public void pickPoints(IIsectCollector collector, IIsectFilter f, Object src,
            Point3d rayPnt, Point3d rayPnt2, Vector3d rayDir, ITest<AABox> test) {
        // Every vertex is passed to the collector without any distance test against the ray.
        if (f.acceptGeomType(src, GeomType.EDGE_VERTEX)) {
            for (Point3d v : verts) {
                collector.addNonFace(src, v, GeomType.EDGE_VERTEX);
            }
        }
        if (f.acceptGeomType(src, GeomType.EDGE)) {
            for (int i = 0; i < verts.length - 1; ++i) {
                Point3d p1 = verts[i];
                Point3d p2 = verts[i + 1];
                double[] nrpair = Inter3D.getNearestTLinesegLineSeg(rayPnt, rayPnt2, p1, p2, 1e-06);
                // segment end points are shared, so only the last segment reports its end
                if (nrpair != null && (nrpair[1] != 1.0 || i >= verts.length - 2)) {
                    // With 3 vertices, a hit at parameter 1.0 on segment 0 is dropped, being the
                    // same point as parameter 0 on segment 1; only segment 1 may report parameter
                    // 1.0.
                    collector.addNonFace(src, Util3D.linesegPoint(p1, p2, nrpair[1]), GeomType.EDGE);
                }
            }
        }
    }

    @Override
    public Point3d project(Point3d p, double tol) {
        Point3d ret = null;
        double best = Double.MAX_VALUE;
        // Nearest point over all segments; on a tie the earlier segment wins.
        for (int i = 0; i < verts.length - 1; ++i) {
            Point3d np = Inter3D.nearestPointOnLineSeg(verts[i], verts[i + 1], p);
            double pdist = p.distanceSquared(np);
            if (pdist < best) {
                ret = np;
                best = pdist;
            }
        }
        return ret;
    }

    @Override
    public ILinearCurve newCurve(Point3d... verts) {
        // Built only from the given vertices; nothing of this polyline is carried over.
        return new PolyLine(verts);
    }
}
