/*
 * Treats an ordered array of sub-curves as one curve by passing each operation to every member in
 * array order and combining the results. Bounds grow a single box, segment meshes are merged, and
 * projection keeps the nearest member result. Reverse, optimize and transform build a new
 * PolyCurve from the per-member results. For editing, each member's handles are wrapped in a
 * nested Handle that records the member's index, so dragging one yields a fresh PolyCurve with
 * only that slot replaced.
 */
package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.IManipulatable;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.util.CancelledException;
import melvotra.util.Pair;

public class PolyCurve extends ACurve implements ICurve, IManipulatable {

    private static final long serialVersionUID = 1L;
    /**
     * Final fixes only the reference: the constructor keeps the caller's array itself, so element
     * writes by either side are seen by both.
     */
    public final ICurve[] curves;

    public PolyCurve(ICurve... curves) {
        this.curves = curves;
    }

    @Override
    public AABox getBoundingBox(AABox box) {
        // Every member grows the same box in place; with no members the box comes back untouched.
        for (ICurve curve : curves) {
            curve.getBoundingBox(box);
        }
        return box;
    }

    @Override
    public PolyCurve reverse() {
        ICurve[] rcurves = new ICurve[curves.length];
        int last = curves.length - 1;
        for (int i = 0; i < curves.length; i++) {
            // Both order and direction flip: members A, B, C become reverse(C), reverse(B),
            // reverse(A).
            rcurves[i] = curves[last - i].reverse();
        }
        return new PolyCurve(rcurves);
    }

    @Override
    public ICurve optimize(IPointOptimizer opt) {
        ICurve[] ncurves = new ICurve[curves.length];
        boolean changed = false;
        for (int i = 0; i < curves.length; i++) {
            ICurve curve = curves[i];
            ICurve optCurve = curve.optimize(opt);
            // Identity comparison, so a member that returns itself counts as unchanged; if none
            // changed, this object is returned and no new array is used.
            changed |= curve != optCurve;
            ncurves[i] = optCurve;
        }
        return changed ? new PolyCurve(ncurves) : this;
    }

    @Override
    public IDOF getDOF() {
        return IDOF.FREE;
    }

    @Override
    public PolyCurve transform(TransformInfo xi) {
        if (xi.isIdentity()) {
            return this;
        }
        ICurve[] ncurves = new ICurve[curves.length];
        for (int i = 0; i < curves.length; ++i) {
            ncurves[i] = curves[i].transform(xi);
        }
        return new PolyCurve(ncurves);
    }

    @Override
    public Mesh getSegments(double tol) {
        Mesh[] segs = new Mesh[curves.length];
        for (int i = 0; i < curves.length; ++i) {
            segs[i] = curves[i].getSegments(tol);
        }
        return Mesh.merge(segs);
    }

    @Override
    public void pickBox(Object source, IIsectFilter filter, ConvexHull hull, IBoxCollector collector)
            throws CancelledException {
        // Members are asked only when the filter accepts EDGE for this source, and they get the
        // same filter, hull and collector.
        if (filter.acceptGeomType(source, GeomType.EDGE)) {
            for (ICurve c : curves) {
                c.pickBox(source, filter, hull, collector);
            }
        }
    }

    @Override
    public void pickPoints(IIsectCollector collector, IIsectFilter f, Object src,
            Point3d rayPnt, Point3d rayPnt2, Vector3d rayDir, ITest<AABox> test) {
        for (ICurve curve : curves) {
            collector.getProgress().check();
            curve.pickPoints(collector, f, src, rayPnt, rayPnt2, rayDir, test);
        }
    }

    @Override
    public Point3d project(Point3d p, double tol) {
        // Returns null when there are no members; the strict comparison keeps the earlier member
        // when two distances tie.
        Point3d ret = null;
        double best = Double.MAX_VALUE;
        for (ICurve c : curves) {
            Point3d np = c.project(p, tol);
            double dist = p.distanceSquared(np);
            if (dist < best) {
                ret = np;
                best = dist;
            }
        }
        return ret;
    }

    @Override
    public Collection<? extends IHandle> generateManipHandles() {
        ArrayList<IHandle> ret = new ArrayList<>();
        for (int i = 0; i < curves.length; ++i) {
            ICurve c = curves[i];
            // Members that are not IManipulatable add no handles; each wrapped handle keeps its
            // member index i so edits land in the right slot.
            if (c instanceof IManipulatable) {
                for (IHandle h : ((IManipulatable) c).generateManipHandles()) {
                    ret.add(new Handle(this, i, h));
                }
            }
        }
        return ret;
    }

    /**
     * Queries are forwarded to the member's handle, while begin snapshots the member array and
     * modify and end swap the member handle's result into slot d_curveIx.
     */
    private static class Handle implements IHandle {

        /**
         * Not final because it is moved to the newest PolyCurve after each modify and end.
         */
        private PolyCurve d_geom;
        private final int d_curveIx;
        private final IHandle d_curveHandle;

        // transient data
        private ICurve[] t_curves;

        public Handle(PolyCurve curve, int curveIx, IHandle curveHandle) {
            d_geom = curve;
            this.d_curveIx = curveIx;
            this.d_curveHandle = curveHandle;
        }

        @Override
        public boolean equals(Object o) {
            // Compares slot index and wrapped handle but not d_geom, so handles for the same slot
            // stay equal across the successive PolyCurves a drag produces.
            return o == this
                    || (o instanceof Handle && ((Handle) o).d_curveIx == d_curveIx
                    && ((Handle) o).d_curveHandle.equals(d_curveHandle));
        }

        @Override
        public IGeomNode getGeom() {
            return d_curveHandle.getGeom();
        }

        @Override
        public Pair<SnapMode, IIsectFilter> getPickFilter() {
            return d_curveHandle.getPickFilter();
        }

        @Override
        public ISnapConstraint getConstraint(Point3d origPnt) {
            return d_curveHandle.getConstraint(origPnt);
        }

        @Override
        public void begin(Point3d origPnt, ISnapConstraint constraint) {
            // The snapshot that replace copies from; begin has to run before modify or end.
            t_curves = Arrays.copyOf(d_geom.curves, d_geom.curves.length);
            d_curveHandle.begin(origPnt, constraint);
        }

        @Override
        public Object modify(Point3d pnt) throws Exception {
            // If the member's result is not an ICurve, replace keeps the current d_geom.
            d_geom = replace(d_curveHandle.modify(pnt));
            return d_geom;
        }

        @Override
        public Object end() {
            d_geom = replace(d_curveHandle.end());
            // The snapshot is released, so a later drag needs begin again.
            t_curves = null;
            return d_geom;
        }

        private PolyCurve replace(Object ret) {
            PolyCurve polyCurve = d_geom;
            if (ret instanceof ICurve) {
                // Copied before the write because PolyCurve keeps the array it is given; without
                // the copy, a later modify would change PolyCurves already returned.
                t_curves = t_curves.clone();
                t_curves[d_curveIx] = (ICurve) ret;
                polyCurve = new PolyCurve(t_curves);
            }
            return polyCurve;
        }
    }
}
