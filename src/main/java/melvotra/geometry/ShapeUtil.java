/*
 * Converts java.awt shapes and curves into the package's own parametric segments and points,
 * either in 2D or lifted into 3D by a Matrix4d that maps the z=0 plane into space. It also builds
 * shapes back from points and segments. Each boundary extractor walks a PathIterator from
 * getPathIterator, tracking the current point and the subpath start so that each drawing segment
 * becomes one segment object, and it reverses Area boundaries. Bezier splitting supports subcurve,
 * and bulge-based arcs feed PolyLineBuilder. writeShape and readShape must be used as a pair, in
 * the same stream order.
 */
package melvotra.geometry;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import melvotra.util.theUtil;

/**
 * All members are static helpers, apart from the nested PolyLineBuilder, which holds its own path
 * state.
 */
public class ShapeUtil
{
    /**
     * An identity affine transformation.
     */
    public static final AffineTransform IDENTITY = new AffineTransform();

    /**
     * Transforms the four corners of the shape's 2D bounding rectangle, lifted to z=0, and grows
     * an AABox around them. Under a rotation the box encloses those corners, so it can be larger
     * than a box around the transformed shape itself.
     */
    public static AABox getBounds(final Shape s, final Matrix4d xformIn)
    {
        final Rectangle2D rawBnds = s.getBounds2D();
        final AABox result = new AABox();
        result.add(
                xform(xformIn, rawBnds.getMinX(), rawBnds.getMinY()),
                xform(xformIn, rawBnds.getMinX(), rawBnds.getMaxY()),
                xform(xformIn, rawBnds.getMaxX(), rawBnds.getMinY()),
                xform(xformIn, rawBnds.getMaxX(), rawBnds.getMaxY()));
        return result;
    }

    /**
     * Sets value of z coordinate of transform, making the transform z-aligned.
     */
    public static void setZLoc(final Matrix4d xf, final double z)
    {
        // Row 2 becomes (0, 0, 1, z), so a point at z=0 maps to height z whatever its x and y;
        // this is exactly what isZAligned tests.
        xf.setRow(2, 0, 0, 1, z);
    }

    public static boolean isZAligned(final Matrix4d xf)
    {
        // These are exact floating-point comparisons. The translation m23 is not checked, so any
        // height is allowed.
        return xf.m20 == 0 && xf.m21 == 0 && xf.m22 == 1;
    }

    /**
     * Gets value of z coordinate of transform. Transform must be z-aligned.
     */
    public static double getZLoc(final Matrix4d xf)
    {
        // This is checked only when assertions are enabled; otherwise m23 is returned for any
        // matrix.
        assert isZAligned(xf);
        return xf.m23;
    }

    public static Point3d xform(final Matrix4d xform, final double x, final double y)
    {
        // The 2D point is placed on z=0, and Point3d transformation applies the translation
        // column.
        final Point3d result = new Point3d(x, y, 0);
        xform.transform(result);
        return result;
    }

    public static Point3d xform(final Matrix4d xform, final Point2d p)
    {
        final Point3d result = new Point3d(p.x, p.y, 0);
        xform.transform(result);
        return result;
    }

    public static Vector3d xform(final Matrix4d xform, final Vector2d v)
    {
        final Vector3d result = new Vector3d(v.x, v.y, 0);
        // Vecmath transforms a Vector3d with the upper 3x3 part only, so translation does not
        // affect directions.
        xform.transform(result);
        return result;
    }

    public static Vector3d invXform(final Matrix4d xform, final Vector3d p)
    {
        // Applies xform as given to a copy, so p itself is not modified.
        final Vector3d result = new Vector3d(p);
        xform.transform(result);
        return result;
    }

    public static Point3d invXform(final Matrix4d xform, final Point3d p)
    {
        // Same as the vector overload, but for a point, so the translation column is applied.
        final Point3d result = new Point3d(p);
        xform.transform(result);
        return result;
    }

    public static Point2d invXform2d(final Matrix4d xform, final Point3d p)
    {
        // The transformed z is dropped, which gives the point's coordinates in the x-y plane of
        // the matrix's target frame.
        final Point3d tmp = new Point3d(p);
        xform.transform(tmp);
        return new Point2d(tmp.x, tmp.y);
    }

    public static Point3d extract3d(final Matrix4d xform, final double[] coords, final int i)
    {
        // coords holds up to three x,y pairs from PathIterator.currentSegment, so i is 0, 2 or 4
        // for the first, second or third point.
        return xform(xform, coords[i], coords[i + 1]);
    }

    public static Point2d extract2d(final double[] coords, final int i)
    {
        return new Point2d(coords[i], coords[i + 1]);
    }

    public static CubicCurve2D subcurve(
            final CubicCurve2D curve, double min, double max)
    {
        // min and max are replaced by the pair returned from Util.clampTRange before one of the
        // cases below is chosen.
        final double[] t = Util.clampTRange(min, max);
        min = t[0];
        max = t[1];
        if (min == 0 && max == 1)
        {
            // The full range returns an independent copy, so callers may change the result without
            // touching the input curve.
            return (CubicCurve2D) curve.clone();
        } else if (min == 0)
        {
            final CubicCurve2D.Double result = new CubicCurve2D.Double();
            split(curve, result, null, max);
            return result;
        } else if (max == 1)
        {
            final CubicCurve2D.Double result = new CubicCurve2D.Double();
            split(curve, null, result, min);
            return result;
        } else
        {
            final CubicCurve2D.Double left = new CubicCurve2D.Double();
            split(curve, left, null, max);
            final CubicCurve2D.Double result = new CubicCurve2D.Double();
            // The left piece covers the original range [0, max] reparametrised onto [0, 1], so the
            // original parameter min sits at min / max there. For min 0.2 and max 0.8, the left
            // piece is split at 0.25 and its right part is the span from 0.2 to 0.8.
            split(left, null, result, min / max);
            return result;
        }
    }

    /**
     * De Casteljau subdivision at t; either output may be null when only one half is needed.
     */
    public static void split(
            final CubicCurve2D curve, final CubicCurve2D left,
            final CubicCurve2D right, final double t)
    {
        // A parameter at or beyond an end yields a degenerate single-point curve on one side and
        // the whole curve on the other.
        if (t <= 0)
        {
            if (left != null)
            {
                final Point2D p1 = curve.getP1();
                left.setCurve(p1, p1, p1, p1);
            }
            if (right != null)
                right.setCurve(curve);
        } else if (t >= 1)
        {
            // p2 is read before either output is written.
            final Point2D p2 = curve.getP2();
            if (left != null)
                left.setCurve(curve);
            if (right != null)
                right.setCurve(p2, p2, p2, p2);
        } else
        {
            final double x1 = curve.getX1();
            final double y1 = curve.getY1();
            final double cx1 = curve.getCtrlX1();
            final double cy1 = curve.getCtrlY1();
            final double cx2 = curve.getCtrlX2();
            final double cy2 = curve.getCtrlY2();
            final double x2 = curve.getX2();
            final double y2 = curve.getY2();

            // b lies between P1 and control 1, a between the two controls, and c between control 2
            // and P2. d and e interpolate those, and f, between d and e, is the curve point at t.
            // Example at t=0.5 for (0,0),(0,2),(2,2),(2,0): b=(0,1), a=(1,2), c=(2,1),
            // d=(0.5,1.5), e=(1.5,1.5), f=(1,1.5).
            double ax = cx1 + t * (cx2 - cx1);
            double ay = cy1 + t * (cy2 - cy1);
            double bx = x1 + t * (cx1 - x1);
            double by = y1 + t * (cy1 - y1);
            double cx = cx2 + t * (x2 - cx2);
            double cy = cy2 + t * (y2 - cy2);
            final double dx = bx + t * (ax - bx);
            final double dy = by + t * (ay - by);
            final double ex = ax + t * (cx - ax);
            final double ey = ay + t * (cy - ay);
            final double fx = dx + t * (ex - dx);
            final double fy = dy + t * (ey - dy);

            // Every input coordinate has already been read into locals, so left or right may be
            // the same object as curve here.
            if (left != null)
                left.setCurve(x1, y1, bx, by, dx, dy, fx, fy);
            if (right != null)
                right.setCurve(fx, fy, ex, ey, cx, cy, x2, y2);
        }
    }

    public static QuadCurve2D subcurve(
            final QuadCurve2D curve, double min, double max)
    {
        // Uses the same range handling and order of splits as the cubic subcurve, but with
        // quadratic splitting.
        final double[] t = Util.clampTRange(min, max);
        min = t[0];
        max = t[1];
        if (min == 0 && max == 1)
        {
            return (QuadCurve2D) curve.clone();
        } else if (min == 0)
        {
            final QuadCurve2D.Double result = new QuadCurve2D.Double();
            split(curve, result, null, max);
            return result;
        } else if (max == 1)
        {
            final QuadCurve2D.Double result = new QuadCurve2D.Double();
            split(curve, null, result, min);
            return result;
        } else
        {
            final QuadCurve2D.Double left = new QuadCurve2D.Double();
            split(curve, left, null, max);
            final QuadCurve2D.Double result = new QuadCurve2D.Double();
            split(left, null, result, min / max);
            return result;
        }
    }

    public static void split(
            final QuadCurve2D curve, final QuadCurve2D left,
            final QuadCurve2D right, final double t)
    {
        if (t <= 0)
        {
            if (left != null)
            {
                final Point2D p1 = curve.getP1();
                left.setCurve(p1, p1, p1);
            }
            if (right != null)
                right.setCurve(curve);
        } else if (t >= 1)
        {
            final Point2D p2 = curve.getP2();
            if (left != null)
                left.setCurve(curve);
            if (right != null)
                right.setCurve(p2, p2, p2);
        } else
        {
            final double x1 = curve.getX1();
            final double y1 = curve.getY1();
            final double ctrlx = curve.getCtrlX();
            final double ctrly = curve.getCtrlY();
            final double x2 = curve.getX2();
            final double y2 = curve.getY2();
            // a lies between P1 and the control, b between the control and P2, and m between them
            // is the curve point at t. The left half is P1, a, m and the right half is m, b, P2.
            // Example at t=0.5 with (0,0),(1,2),(2,0): a=(0.5,1), b=(1.5,1), m=(1,1).
            double ax = x1 + t * (ctrlx - x1);
            double ay = y1 + t * (ctrly - y1);
            double bx = ctrlx + t * (x2 - ctrlx);
            double by = ctrly + t * (y2 - ctrly);
            double mx = ax + t * (bx - ax);
            double my = ay + t * (by - ay);
            // As in the cubic case, all coordinates are read first, so the outputs may be the same
            // object as curve.
            if (left != null)
                left.setCurve(x1, y1, ax, ay, mx, my);
            if (right != null)
                right.setCurve(mx, my, bx, by, x2, y2);
        }
    }

    public static double getFlatness(final Shape shape, final double relAccuracy)
    {
        return getFlatness(shape.getBounds2D(), relAccuracy);
    }

    public static double getFlatness(final Rectangle2D box, final double relAccuracy)
    {
        // The tolerance scales with the smaller side of the box. A 200 by 50 box with relAccuracy
        // 0.01 gives 0.5, and a box with zero width or height gives 0.
        return Math.min(box.getWidth(), box.getHeight()) * relAccuracy;
    }

    public static PathIterator getPathIterator(
            final Shape shape, final AffineTransform transform,
            final double relAccuracy)
    {
        // A positive relAccuracy yields a flattening iterator that emits only moves, lines and
        // closes, so the extractors then build only line segments. Zero or a negative value keeps
        // the curve segments exactly.
        return relAccuracy > 0
                ? shape.getPathIterator(transform, getFlatness(shape, relAccuracy))
                : shape.getPathIterator(transform);
    }

    public static <T extends IParametric2D> Collection<T> getBoundary2D(
        final Shape shape, final AffineTransform transform,
        final double relAccuracy, final Class<T> clazz)
    {
        // The full boundary from the untyped overload is narrowed to elements of clazz by
        // theUtil.filter.
        return theUtil.filter(getBoundary2D(shape, transform, relAccuracy), clazz);
    }
    
    /**
     * Returns one list of connected segments per subpath, in iteration order.
     */
    public static List<List<IParametric2D>> getBoundaries2D(
        final Shape shape, final AffineTransform transform,
        final double relAccuracy)
    {
        final List<List<IParametric2D>> result = new ArrayList<>();
        List<IParametric2D> curPath = new ArrayList<>();
        final double[] coords = new double[6];
        // Each subpath of a PathIterator begins with SEG_MOVETO, which sets subpathStart and p1
        // before any other case reads them.
        Point2d subpathStart = null;
        Point2d p1 = null; // current location
        // For an Area, each segment is reversed and inserted at the front of its subpath list.
        final boolean isArea = shape instanceof Area;
        for (
            final PathIterator i = getPathIterator(
                shape, transform, relAccuracy); ! i.isDone(); i.next())
        {
            // segment stays null for moves and for a close that is already at the start point, so
            // nothing is added for those.
            IParametric2D segment = null;
            switch (i.currentSegment(coords))
            {
                case PathIterator.SEG_MOVETO:
                    subpathStart = extract2d(coords, 0);
                    p1 = subpathStart;
                    // A new list is opened only when the current one has segments, so a leading
                    // move or consecutive moves never produce an empty subpath.
                    if (!curPath.isEmpty())
                    {
                        result.add(curPath);
                        curPath = new ArrayList<>();
                    }
                    break;
                case PathIterator.SEG_CLOSE:
                    // A close adds a line only when the current point differs from the subpath
                    // start under exact equality, so an outline that is already closed gets no
                    // zero-length segment.
                    if (!p1.equals(subpathStart))
                        segment = new LineSeg2D(p1, subpathStart);
                    p1 = subpathStart;
                    break;
                case PathIterator.SEG_CUBICTO:
                    {
                        final Point2d p2 = extract2d(coords, 0);
                        final Point2d p3 = extract2d(coords, 2);
                        final Point2d p4 = extract2d(coords, 4);
                        // Each curve starts at the current point p1, which then advances to the
                        // curve's end point.
                        segment = new Spline2D.Cubic(p1, p2, p3, p4);
                        p1 = p4;
                        break;
                    }
                case PathIterator.SEG_QUADTO:
                    {
                        final Point2d p2 = extract2d(coords, 0);
                        final Point2d p3 = extract2d(coords, 2);
                        segment = new Spline2D.Quadratic(p1, p2, p3);
                        p1 = p3;
                        break;
                    }
                case PathIterator.SEG_LINETO:
                    {
                        final Point2d p2 = extract2d(coords, 0);
                        segment = new LineSeg2D(p1, p2);
                        p1 = p2;
                        break;
                    }
            }
            if (segment != null)
            {
                // Tracing a triangle A, B, C closed back to A: the reversed segments BA, CB, AC
                // are each put at the front, giving AC, CB, BA, which is the outline walked
                // backwards.
                if (isArea)
                    curPath.add(0, segment.reverse());
                else
                    curPath.add(segment);
            }
        }
        // The last subpath is added only here, because no move follows it.
        if (!curPath.isEmpty())
            result.add(curPath);
        return result;
    }

    /**
     * Walks the path the same way as getBoundaries2D, but puts all subpaths into one flat list.
     */
    public static List<IParametric2D> getBoundary2D(
            final Shape shape, final AffineTransform transform,
            final double relAccuracy)
    {
        final List<IParametric2D> result = new ArrayList<>();
        final double[] coords = new double[6];
        Point2d subpathStart = null;
        Point2d p1 = null; // current location
        int subStart = 0; // index of the current subpath's first segment
        final boolean isArea = shape instanceof Area;
        for (
                final PathIterator i = getPathIterator(
                        shape, transform, relAccuracy); !i.isDone(); i.next())
        {
            IParametric2D segment = null;
            switch (i.currentSegment(coords))
            {
                case PathIterator.SEG_MOVETO:
                    subpathStart = extract2d(coords, 0);
                    p1 = subpathStart;
                    subStart = result.size();
                    break;
                case PathIterator.SEG_CLOSE:
                    if (!p1.equals(subpathStart))
                        segment = new LineSeg2D(p1, subpathStart);
                    p1 = subpathStart;
                    break;
                case PathIterator.SEG_CUBICTO:
                {
                    final Point2d p2 = extract2d(coords, 0);
                    final Point2d p3 = extract2d(coords, 2);
                    final Point2d p4 = extract2d(coords, 4);
                    segment = new Spline2D.Cubic(p1, p2, p3, p4);
                    p1 = p4;
                    break;
                }
                case PathIterator.SEG_QUADTO:
                {
                    final Point2d p2 = extract2d(coords, 0);
                    final Point2d p3 = extract2d(coords, 2);
                    segment = new Spline2D.Quadratic(p1, p2, p3);
                    p1 = p3;
                    break;
                }
                case PathIterator.SEG_LINETO:
                {
                    final Point2d p2 = extract2d(coords, 0);
                    segment = new LineSeg2D(p1, p2);
                    p1 = p2;
                    break;
                }
            }
            if (segment != null)
            {
                // Inserting at subStart rather than at 0 keeps earlier subpaths ahead of the
                // current one, while each subpath is still reversed in place.
                if (isArea)
                    result.add(subStart, segment.reverse());
                else
                    result.add(segment);
            }
        }
        return result;
    }

    public static <T extends IParametric3D> Collection<T>
                    getBoundary3D(
                        final Shape shape, final Matrix4d xformIn,
                        final double relAccuracy, final Class<T> clazz)
    {
        return theUtil.filter(getBoundary3D(shape, xformIn, relAccuracy), clazz);
    }

    public static List<IParametric3D> getBoundary3D(
            final Shape shape, final Matrix4d xformIn,
            final double relAccuracy)
    {
        final List<IParametric3D> result = new ArrayList<>();
        final double[] coords = new double[6];
        Point3d subpathStart = null;
        Point3d p1 = null; // current location
        int subStart = 0; // index of the current subpath's first segment
        final boolean isArea = shape instanceof Area;
        // The iterator runs on untransformed coordinates, so the flattening tolerance comes from
        // the 2D bounds. Each point is lifted to z=0 and mapped through xformIn as it is read.
        for (
                final PathIterator i = getPathIterator(
                        shape, null, relAccuracy); !i.isDone(); i.next())
        {
            IParametric3D segment = null;
            switch (i.currentSegment(coords))
            {
                case PathIterator.SEG_MOVETO:
                    subpathStart = extract3d(xformIn, coords, 0);
                    p1 = subpathStart;
                    subStart = result.size();
                    break;
                case PathIterator.SEG_CLOSE:
                    if (!p1.equals(subpathStart))
                        segment = new LineSeg3D(p1, subpathStart);
                    p1 = subpathStart;
                    break;
                case PathIterator.SEG_CUBICTO:
                    {
                        final Point3d p2 = extract3d(xformIn, coords, 0);
                        final Point3d p3 = extract3d(xformIn, coords, 2);
                        final Point3d p4 = extract3d(xformIn, coords, 4);
                        segment = new Spline3D.Cubic(p1, p2, p3, p4);
                        p1 = p4;
                        break;
                    }
                case PathIterator.SEG_QUADTO:
                    {
                        final Point3d p2 = extract3d(xformIn, coords, 0);
                        final Point3d p3 = extract3d(xformIn, coords, 2);
                        segment = new Spline3D.Quadratic(p1, p2, p3);
                        p1 = p3;
                        break;
                    }
                case PathIterator.SEG_LINETO:
                    {
                        final Point3d p2 = extract3d(xformIn, coords, 0);
                        segment = new LineSeg3D(p1, p2);
                        p1 = p2;
                        break;
                    }
            }
            if (segment != null)
            {
                if (isArea)
                    result.add(subStart, segment.reverse());
                else
                    result.add(segment);
            }
        }
        return result;
    }

    /**
     * Collects one vertex per move and per segment end point. Closes add none, so a closed outline
     * lists its start only once unless the path itself repeats it.
     */
    public static Point3d[] getBoundaryVerts(
            final Shape shape, final Matrix4d xform, final double relAccuracy)
    {
        final List<Point3d> result = new ArrayList<>();
        final double[] coords = new double[6];

        final boolean isArea = shape instanceof Area;
        for (
                final PathIterator i = getPathIterator(
                        shape, null, relAccuracy); !i.isDone(); i.next())
        {
            switch (i.currentSegment(coords))
            {
                case PathIterator.SEG_MOVETO:
                    result.add(extract3d(xform, coords, 0));
                    break;
                case PathIterator.SEG_CUBICTO:
                    result.add(extract3d(xform, coords, 4));
                    break;
                case PathIterator.SEG_QUADTO:
                    result.add(extract3d(xform, coords, 2));
                    break;
                case PathIterator.SEG_LINETO:
                    result.add(extract3d(xform, coords, 0));
                    break;
            }
        }
        final Point3d[] pts = new Point3d[result.size()];
        // For an Area the whole list is reversed, subpath order included, so vertices A, B, C
        // become C, B, A.
        if (isArea)
        {
            for (int i = result.size() - 1; i >= 0; --i)
                pts[result.size() - 1 - i] = result.get(i);
        } else
            result.toArray(pts);
        return pts;
    }

    public static Path2D.Double toPolygon(final boolean swapXY, final Point3d... points)
    {
        assert points.length >= 3;
        // The points are projected into the local frame of a Plane3d built from them, using
        // Util.getWorldToLocalXform, before the polygon is built. swapXY is passed to the Plane3d
        // constructor unchanged.
        return toPolygon(Util.getWorldToLocalXform(new Plane3d(swapXY, points)), points);
    }

    public static Path2D.Double toPolygon(final Matrix4d xform, final Point3d... points)
    {
        assert points.length >= 3;
        // Each point is mapped by xform with its z dropped, and closePath then joins the last
        // point back to the first.
        final Path2D.Double result = toPath(xform, points);
        result.closePath();
        return result;
    }

    public static Path2D.Double toPolygon(final Point2d... points)
    {
        assert points.length >= 3;
        final Path2D.Double result = toPath(points);
        result.closePath();
        return result;
    }

    /**
     * Appends a sub path consisting of a boundary of connected
     * {@link IParametric2D}s to a {@link Path2D}.
     * @param path the {@link Path2D}
     * @param path2d the list of {@link IParametric2D}s
     */
    public static void appendAsSubPath(
        final Path2D.Double path,
        final List<? extends IParametric2D> path2d)
    {
        // An empty list leaves path unchanged. Otherwise the subpath starts at the first segment's
        // point at parameter 0, and each segment's append is then called in list order.
        if (!path2d.isEmpty())
        {
            final IParametric2D seg1 = path2d.get(0);
            final Point2d startPt = seg1.get(0.0);
            path.moveTo(startPt.x, startPt.y);
            for (IParametric2D seg : path2d)
                seg.append(path);
        }
    }

    /**
     * Returns a {@link Path2D} with a single sub path consisting of a
     * boundary of connected {@link IParametric2D}.
     */
    public static Path2D.Double toPath(final List<? extends IParametric2D> path2d)
    {
        final Path2D.Double result = new Path2D.Double();
        appendAsSubPath(result, path2d);
        return result;
    }

    /**
     * Returns a path consisting of multiple sub paths. Each sub path must
     * consist of a list of connected {@link IParametric2D}s.
     * @param path2d list of sub paths, where each sub path is a list of
     * connected {@link IParametric2D}s.
     * @return a {@link Path2D} which encodes all boundaries. If EVENODD
     * winding rule is used, this may be used to represent an area.
     */
    public static Path2D.Double toPaths(final List<List<? extends IParametric2D>> path2d)
    {
        // Subpaths are appended in list order, and empty sublists add nothing.
        final Path2D.Double result = new Path2D.Double();
        for (List<? extends IParametric2D> subPath : path2d)
            appendAsSubPath(result, subPath);
        return result;
    }
    
    public static Area reverseBoundary(final Area area)
    {
        // The cast holds because the Shape overload builds a new Area whenever its input is an
        // Area.
        return (Area) reverseBoundary((Shape) area);
    }

    /**
     * Reverse all components of a shape's boundary to point in
     * opposite direction from before.
     * @return an {@link Area} if the shape is an {@link Area}, otherwise a
     * path, with each boundary component reversed.
     */
    public static Shape reverseBoundary(final Shape shape)
    {
        // The identity transform and zero accuracy read the boundary without moving or flattening
        // it, so curves stay curves.
        final List<List<IParametric2D>> paths = getBoundaries2D(shape, IDENTITY, 0);
        final List<List<? extends IParametric2D>> reversedPaths =
                new ArrayList<>(paths.size());
        for (List<IParametric2D> path : paths)
        {
            final List<IParametric2D> reversedPath = new ArrayList<>(path.size());
            // Walking the segments backwards and reversing each one gives the same outline
            // traversed the other way, starting where it used to end.
            for (int i = path.size() - 1; i >= 0; --i)
            {
                final IParametric2D seg = path.get(i);
                reversedPath.add(seg.reverse());
            }
            reversedPaths.add(reversedPath);
        }
        final Path2D.Double resultPath = toPaths(reversedPaths); // no transform
        // An Area input is rebuilt from the reversed path; any other shape returns the path
        // itself.
        return shape instanceof Area ? new Area(resultPath) : resultPath;
    }

    public static Path2D.Double toPath(final Matrix4d xform, final Point3d... points)
    {
        // Each point is mapped by xform and its z is discarded before the 2D path is built.
        final Point2d[] copy = new Point2d[points.length];
        for (int i = 0; i < points.length; ++i)
            copy[i] = invXform2d(xform, points[i]);
        return toPath(copy);
    }

    public static Path2D.Double toPath(final Point2d... points)
    {
        final Path2D.Double result = new Path2D.Double();
        // At least one point is needed, since an empty array fails here. Successive points are
        // joined by straight lines, and the path is left open.
        result.moveTo(points[0].x, points[0].y);
        for (int i = 1; i < points.length; ++i)
            result.lineTo(points[i].x, points[i].y);
        return result;
    }

    public static void writeShape(final ObjectOutputStream out, final Shape s) throws IOException
    {
        // readShape expects the object written here, so the two calls must be paired in the same
        // stream order.
        out.writeObject(new SerShape(s));
    }

    public static Shape readShape(final ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        // Any other object at this stream position causes a ClassCastException.
        return ((SerShape) in.readObject()).getShape();
    }

    /**
     * bulge2d is the ratio of the arc's height (sagitta) to half the chord from p0 to p1. Its sign
     * picks the side the arc lies on and its drawing direction.
     */
    public static Arc2D.Double newCircularArc(
            final Point2d p0, final Point2d p1, final double bulge2d)
    {
        final double absBulge = Math.abs(bulge2d);
        final double cx0 = (p1.x - p0.x) * 0.5;
        final double cy0 = (p1.y - p0.y) * 0.5;
        final double sx, sy;
        // (sx, sy) is the chord half-vector turned by a quarter turn, pointing toward the side the
        // arc bulges to. The centre lies on this line through the midpoint.
        if (bulge2d > 0)
        {
            sx = cy0;
            sy = -cx0;
        } else
        {
            sx = -cy0;
            sy = cx0;
        }
        final double midx = p0.x + cx0;
        final double midy = p0.y + cy0;
        final double radLin = Math.sqrt(cx0 * cx0 + cy0 * cy0);  // half chord length
        final double radArc =  absBulge * radLin;                // height of segment
        // For half chord c and height s, the circle radius is (s + c²/s)/2; the code writes c²/s
        // as c divided by the bulge. A zero bulge gives radius 0.
        final double radius = absBulge == 0 ? 0 : Math.abs(
                0.5 * (radArc + radLin / absBulge));
        // h = s - r is negative for less than a half circle, which places the centre on the far
        // side. From (0,0) to (2,0), bulge 0.5 gives radius 1.25, h=-0.75 and centre (1,0.75).
        // Bulge 1 gives radius 1 and centre (1,0), a half circle.
        final double h = radArc - radius;  // offset of centre from chord midpoint
        final Vector2d trans = new Vector2d(sx, sy);
        trans.normalize();
        trans.scale(h);
        final double cx = midx + trans.x;
        final double cy = midy + trans.y;
        // The start and end angles are the directions of p0 and p1 from the centre, from
        // Util2D.sAngle. A zero or positive bulge draws counter-clockwise.
        return newCircularArc(
                cx, cy, radius,
                Util2D.sAngle(1, 0, p0.x - cx, p0.y - cy),
                Util2D.sAngle(1, 0, p1.x - cx, p1.y - cy),
                bulge2d >= 0);
    }

    /**
     * Creates arc from center, radius, start angle and end angle.
     * @param cx x coord of centre
     * @param cy y coord of centre
     * @param rad radius
     * @param startAngle starting angle, measured in radians
     * @param endAngle end angle, measured in radians
     * @param ccw whether to draw arc in counter-clockwise direction
     * @return circular arc
     */
    public static Arc2D.Double newCircularArc(
            final double cx, final double cy, final double rad,
            final double startAngle, final double endAngle,
            final boolean ccw)
    {
        // The diameter is passed as both frame width and height, so the arc is circular.
        return newArc(cx, cy, rad + rad, rad + rad, startAngle, endAngle, ccw);
    }

    public static Arc2D.Double newArc(
            final double x, final double y,
            final double w, final double h,
            final double startAngleRad, final double endAngleRad,
            final boolean ccw)
    {
        // (x, y) is the centre, so the frame corner is offset by half the size. Angles are
        // converted from radians to degrees with the sign flipped, because Arc2D angles increase
        // toward negative y.
        final double angEnd = adjustEndAngle(startAngleRad, endAngleRad, ccw);
        final double startDeg = -Math.toDegrees(startAngleRad);
        final double endDeg = -Math.toDegrees(angEnd);
        return new Arc2D.Double(
                x - w * 0.5, y - h * 0.5, w, h,
                startDeg,
                endDeg - startDeg, // delta angle (deg)
                Arc2D.OPEN);
    }

    private static double adjustEndAngle(
            final double angStartRad, final double angEndRad, final boolean ccw)
    {
        // Shifts the sweep by one full turn when its sign disagrees with ccw. Start 0 and end π/2
        // clockwise give end -3π/2, a 270-degree clockwise sweep; start π and end 0
        // counter-clockwise give end 2π. Equal angles give a zero sweep either way.
        double rangeRad = angEndRad - angStartRad;
        if (angStartRad < angEndRad && !ccw)
            rangeRad -= 2 * Math.PI;
        else if (angStartRad > angEndRad && ccw)
            rangeRad += 2 * Math.PI;
        return angStartRad + rangeRad;
    }

    public static Ellipse2D.Double newCircle(final double radius)
    {
        // Width and height are both the diameter.
        return newEllipse(radius + radius, radius + radius);
    }

    /**
     * Returns new ellipse centred at the origin with width, w, and height, h.
     *
     * @param w width
     * @param h height
     * @return new ellipse
     */
    public static Ellipse2D.Double newEllipse(final double w, final double h)
    {
        return new Ellipse2D.Double(-w * 0.5, -h * 0.5, w, h);
    }

    /**
     * Accumulates one Path2D from moves, straight lines and bulged arcs. getPath returns the live
     * path, not a copy, so later builder calls keep changing what it returned.
     */
    public static class PolyLineBuilder
    {
        private final Path2D.Double path = new Path2D.Double();

        public Path2D.Double getPath()
        {
            return path;
        }

        public void moveTo(final Point2d p)
        {
            getPath().moveTo(p.x, p.y);
        }

        public void lineTo(final Point2d p)
        {
            getPath().lineTo(p.x, p.y);
        }

        public void bulgeTo(final Point2d p, final double bulge)
        {
            // A zero bulge is drawn as a straight line, since newCircularArc would give a
            // zero-radius arc.
            if (bulge == 0) { lineTo(p); return; }
            final Path2D.Double path = getPath();
            // Path2D returns null here when nothing has been drawn yet, so a moveTo must come
            // first.
            final Point2D p0 = path.getCurrentPoint();
            // Appending with connect set to true turns the arc's opening move into a line from the
            // current point, keeping one continuous subpath.
            path.append(
                    newCircularArc(new Point2d(p0.getX(), p0.getY()), p, bulge), true);
        }

        public void close()
        {
            getPath().closePath();
        }

        public void clear()
        {
            // reset empties the path, so the builder, and the path object it hands out, can be
            // reused.
            getPath().reset();
        }
    }
}
