package melvotra.scene3d.picking;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Box3d;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Inter3D;
import melvotra.geometry.LineSegRTreeTest;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Ray3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.View;
import melvotra.util.CancelledException;
import melvotra.util.Filters;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.TaskProgress;
import melvotra.util.theTimer;
import melvotra.util.theUtil;

public class GeomPicker {
    private final static boolean PROFILE = false;
    
    private final IPickRoot d_geometry;
    private final View d_view;
    private boolean d_occlusionFilterEnabled;

    /**
     * With PROFILE false the timer is null and both hooks do nothing.
     */
    private final theTimer d_timer = PROFILE ? new theTimer() : null;
    private final Runnable profileStart = PROFILE ? () -> d_timer.reset() : () -> {};
    private final Runnable profileEnd = PROFILE ? () -> {
        double curr = d_timer.curr();
        System.out.printf("pick time = %.1f ms%n", 1000 * curr);
    } : () -> {};

    /**
     * Set false to turn off occlusion filtering.
     * 
     * @param enabled
     *            True if occlusion filtering is enabled
     */
    public void setOcclusionFilteringEnabled(boolean enabled) {
        d_occlusionFilterEnabled = enabled;
    }

    public boolean isOcclusionFilteringEnabled() {
        return d_occlusionFilterEnabled;
    }

    public IPickRoot getGeomSource() {
        return d_geometry;
    }
    
    public static enum Mode {
        SNAP, PICK
    };

    /**
     * Construct a {@code GeomPicker}
     * 
     * @param geometry
     *            The geometry source
     * @param view
     *            The camera (used for transformations between screen and world coords)
     */
    public GeomPicker(IPickRoot geometry, View view) {
        d_geometry = geometry;
        d_view = view;
        // Occlusion filtering is on unless turned off.
        d_occlusionFilterEnabled = true;
    }

    /**
     * Find the closest pick (optionally pass in filter)
     */
    @Deprecated
    public IsectInfo pickClosest(Mode searchMode, Point2d sc, double tolerance) {
        return pickClosest(searchMode, sc, tolerance, ACCEPT_ALL);
    }
    
    /**
     * Find the closest pick (optionally pass in filter).
     */
    @Deprecated
    public IsectInfo pickClosest(Mode searchMode, Point2d sc, double tolerance,
            IIsectFilter filter) {
        try {
            Collection<IsectInfo> isects = pick(new TaskProgress(), searchMode, sc, tolerance, filter);
            // The collection is already sorted, so the first element is the best hit. Any
            // exception, including cancellation, yields null.
            for (IsectInfo isect : isects) {
                return isect;
            }
            return null;
        } catch (Exception ex) {
            return null;
        }
    }
    
    public static final IIsectFilter ACCEPT_ALL = new DefaultFilter();

    /**
     * Pick at the specified {@code Point2d}. This returns pick data from the intersections.
     * Occluded points (see there specific definition at
     * {@link IPickSession#isOcclusionSource(Object)} and {@link
     * IPickSession#isOcclusionTarget(Object)}) are not returned.
     * 
     * @param searchMode
     *            The search mode
     * @param sc
     *            The screen location
     * @param tolerance
     *            The picking radius (on the screen)
     * @return The sorted isects or empty if none
     */
    public Collection<IsectInfo> pick(TaskProgress taskProgress, Mode searchMode, Point2d sc, double tolerance) {
        return pick(taskProgress, searchMode, sc, tolerance, ACCEPT_ALL);
    }

    /**
     * Tells if {@code filter} returns true when testing on {@code type} and returns false when
     * testing on any other type. This function is not perfect since the filter cannot tell us
     * about all possible cases (for example it might be used to only accept a certain pick
     * object, etc...).
     * 
     * @param filter
     *            The filter
     * @param type
     *            The GeomType
     * @return True if the filter only accepts geometry of the specified type
     */
    private static boolean acceptsOnly(IIsectFilter filter, GeomType type) {
        // A null object asks about the type alone; VisibilityFilter skips its wireframe check for
        // a null object, so only the base filter answers.
        if (!filter.acceptGeomType(null , type)) return false;
        for (GeomType t : GeomType.values()) {
            if (t != type) {
                if (filter.acceptGeomType(null, t)) return false;
            }
        }
        return true;
    }

    /**
     * Pick at the specified {@code Point2d}. This returns pick data from all the intersections
     * along the ray limited by a box around {@code sc}. Occluded points (see there specific
     * definition at {@link IPickSession#isOcclusionSource(Object)} and {@link
     * IPickSession#isOcclusionTarget(Object)}) are not returned.
     * 
     * @param searchMode
     *            The search mode
     * @param sc
     *            The screen location
     * @param tolerance
     *            The picking radius (on the screen)
     * @return The sorted isects or empty if none
     */
    public Collection<IsectInfo> pick(TaskProgress taskProgress, Mode searchMode, Point2d sc, double tolerance,
            IIsectFilter filter) {
        profileStart.run();
        // When only faces are wanted, the tolerance is dropped to 0. The face screen distance is
        // taken as 0 anyway, so the search falls back to the exact segment test on the trimmed ray
        // instead of a tolerance frustum.
        if (tolerance > 0 && acceptsOnly(filter, GeomType.FACE)) {
            tolerance = 0;
        }
        
        // Cast the pick ray through the screen point
        Ray3d ray = getPickRay(sc);

        // Collected intersections
        List<IsectInfo> isects = new ArrayList<>();
        
        // Search the geometry
        IPickSession session = d_geometry.beginPicking();
        for (IPickConfig config : session.getPickConfigs()) {
            // Trim the pick ray to the intersection of the ray and the view/clipping frustum
            // (or null if the pick ray should be skipped)
            Ray3d trimmedRay = trim(ray, config.getClippingRegion());
            if (trimmedRay != null) {
                IRayProxDetector proxDetector;
                ITest<AABox> boxTester;
                if (tolerance > 0) {
                    Box3d sightFrustum = d_view.toFrustum(sc, tolerance);
                    ConvexHull tolFrustum = intersect(sightFrustum, config.getClippingRegion());
                    boxTester = new CHTest(tolFrustum);
                    // The detector gets the untrimmed ray origin, so distances are measured from
                    // the same point in every config. Points are tested against the tolerance
                    // frustum already cut by this config's clipping region.
                    proxDetector = new RayTolProxDetector(d_view, ray.origin, sc, tolerance, tolFrustum);
                } else {
                    boxTester = new LineSegRTreeTest(trimmedRay.p1(), trimmedRay.p2());
                    proxDetector = new RayProxDetector(ray.origin, trimmedRay);
                }
                
                // Filter picks that are not in this display
                IIsectFilter displayFilter = new VisibilityFilter(filter, session, config);
                
                // Search the display
                RaySearchResult psr = new RaySearchResult(taskProgress, d_view, session, 
                        searchMode, displayFilter, trimmedRay,
                        boxTester, proxDetector, config);
                session.find(config, boxTester, psr);
                
                // Save the isects
                isects.addAll(psr.getIsects());
            }
        }
        
        // Sort the isects
        Collections.sort(isects, new IsectSorter(searchMode, session));

        // Filter the occluded points
        Collection<IsectInfo> filteredIsects = isects;
        if (d_occlusionFilterEnabled) {
            filteredIsects = theUtil.filter(isects, Filters.cache(new OcclusionFilter(session, taskProgress, ray)));
        }

        if (filteredIsects.isEmpty())
            return Collections.emptyList();
        profileEnd.run();
        return filteredIsects;
    }
    
    /**
     * Trims {@code ray} by the specified convex hull. Other filters that don't require intersection
     * testing, like the face filter, are not applied.
     * 
     * @param ray
     *            The pick ray
     * @param clippingRegion
     *            The clipping hull
     * @return The trimmed ray or null if no hit
     */
    private static Ray3d trim(Ray3d ray, ConvexHull clippingRegion) {
        // Skip the trimming work for regions that accept everything or nothing.
        if (clippingRegion.acceptsAll()) return ray;
        if (clippingRegion.acceptsNone()) return null;
        
        double tol = 1E-9;
        
        // Trim the ray by the convex hull
        Vector3d dir = ray.dir;
        Plane3d planes[] = clippingRegion.getPlanes();
        
        // Min and max start inverted, so the first accepted t sets both. If no t is ever accepted,
        // min stays above max and trim() returns null.
        double[] tVal = new double[] {Double.MAX_VALUE, -Double.MAX_VALUE};
        DoubleConsumer updateTVal = t -> {
            if (t < tVal[0]) {
                tVal[0] = t;
            }
            if (t > tVal[1]) {
                tVal[1] = t;
            }
        };
        BooleanSupplier almostAllTime = () -> tVal[0] <= 0 && tVal[1] >= 1;
        
        // Ray end-points
        if (clippingRegion.contains(ray.p1(), tol)) {
            // An end point inside the hull puts that end of the ray into the kept interval.
            // Because the hull is convex, the points inside form a single span from the smallest
            // to the largest accepted t.
            updateTVal.accept(0);
        }
        if (clippingRegion.contains(ray.p2(), tol)) {
            updateTVal.accept(ray.length);
        }
        
        // Convex Hull plane intersections
        for (int i = 0; i < planes.length && !almostAllTime.getAsBoolean(); ++i) {
            Plane3d plane = planes[i];
            // Only plane crossings within [0, length] that lie on the hull itself count. A
            // crossing of a plane's extension outside the hull fails the contains() test.
            double t = Inter3D.linePlaneIntersectionT(ray.origin, dir, plane, tol);
            if (!Double.isNaN(t) 
                    && theUtil.ge0(t, tol) 
                    && theUtil.le(t, ray.length, tol)) {
                if (clippingRegion.contains(ray.evaluate(t), tol)) {
                    updateTVal.accept(t);
                }
            }
        }
        
        if (tVal[0] > tVal[1]) { 
            return null; 
        }
        
        // Keep only the segment of the ray inside the hull
        return new Ray3d(ray.get(tVal[0]), ray.dir, tVal[1] - tVal[0]);
    }
    
    private static ConvexHull intersect(Box3d box, ConvexHull clippingRegion) {
        return box.toConvexHull().intersect(clippingRegion, true);
    }

    /**
     * Pick in the box spanned by the specified screen points.
     */
    public Collection<Object> pickBox(Point2d sc1, Point2d sc2) {
        return pickBox(sc1, sc2, ACCEPT_ALL);
    }

    /**
     * Pick on the specified box.
     */
    public Collection<Object> pickBox(Point2d sc1, Point2d sc2, IIsectFilter filter) {
        // Get the frustum spanned by the screen box
        Box3d frustum = d_view.toFrustum(sc1, sc2);
        IPickSession session = d_geometry.beginPicking();
        IPickConfig[] configs = session.getPickConfigs();
        // Several configs may report the same object; the identity set keeps one copy in insertion
        // order. A single config uses a plain list.
        Collection<Object> isects = (configs.length == 1 ? new ArrayList<>() : new LinkedIdentityHashSet<>());
        for (IPickConfig config : configs) {
            IIsectFilter displayFilter = new VisibilityFilter(filter, session, config);
            ConvexHull hull = intersect(frustum, config.getClippingRegion());
            BoxSearchResult bsr = new BoxSearchResult(d_view, displayFilter, hull, session);
            session.find(config, new CHTest(hull), bsr);
            isects.addAll(bsr.d_objs);
        }
        return isects;
    }

    /**
     * Get the pick ray at specified {@code Point2d}.
     * 
     * @param screenPoint
     *            The pick point on the screen
     * @return The projection from the screen
     */
    private Ray3d getPickRay(Point2d screenPoint) {
        // Screen depths 0 and 1 at the same screen point give the two points of the pick ray.
        Point3d origin = d_view.screenToWorld(new Point3d(screenPoint.x, screenPoint.y, 0));
        Point3d ptOnRay = d_view.screenToWorld(new Point3d(screenPoint.x, screenPoint.y, 1));
        return new Ray3d(origin, ptOnRay);
    }

    /**
     * Find occluder. Note that this searches using rays, which is much more efficient than using a
     * brute-force algorithm, but does not always point out the "correct" occluder for objects like
     * spheres which can occlude based on a larger portion of their surface than other geometry (for
     * example, this function might incorrectly claim that the center of a sphere isn't occluded, in
     * which case, you might allow clicking through the center of a sphere, which is sub-optimal).
     * <br/><br/>
     * 
     * Also note that sharp vertices for example do not occlude points as eye level, so you may want
     * to adjust the pick location before using this tool if your geometry is likely to have such
     * qualities.
     * 
     * @param pickPoint
     *            The pick location
     * @return The distance squared between {@code pickPoint} and the occluder or NAN if no
     *         occluders found
     */
    public double findOccluderDistSq(Point3d pickPoint) {
        IsectInfo occluder = findOccluder(new TaskProgress(), pickPoint);
        if (occluder == null) {
            return Double.NaN;
        }
        return occluder.isectPoint.distanceSquared(pickPoint);
    }
    
    /**
     * Finds the occluder of a pick point
     * 
     * @param pickPoint The clicked location
     * @return The occluding intersection (or null if none)
     */
    public IsectInfo findOccluder(TaskProgress taskProgress, Point3d pickPoint) {
        return findOccluder(taskProgress, pickPoint, false);
    }
    
    public IsectInfo findOccluder(TaskProgress taskProgress, Point3d pickPoint, boolean validateAll) {
        // Cast a ray from the pick point. First convert it to a parallel ray
        Matrix4d wsXform = d_view.getMatrix(Camera.MAT_WORLD_TO_SCREEN); 
        Matrix4d swXform = d_view.getMatrix(Camera.MAT_SCREEN_TO_WORLD);
        Point3d wsPoint = Util3D.xform(wsXform, pickPoint, true);
        wsPoint.z = 0;
        Point3d swPoint = Util3D.xform(swXform, wsPoint, true);
        Ray3d ray = new Ray3d(swPoint, pickPoint);
        return findOccluder(taskProgress, ray, validateAll);
    }
    
    /**
     * Finds the occluder intersection for an arbitrary ray. The base implementation uses only
     * geometry picking info to determine occluder but overrides can further call this method to
     * allow more advanced validation of intersections that are found, filtering out those that
     * seem valid considering the nature of the picked geometry (such as considering the
     * neighborhood of a vertex)
     * 
     * @param ray
     *            The clicked ray
     * @param validateAll
     *            Whether to keep searching all intersections instead of halting at the first
     *            occluder found
     * @return The occluding intersection info (or null if none)
     */
    protected IsectInfo findOccluder(TaskProgress taskProgress, Ray3d ray, boolean validateAll) {
        // The filter records the occluder and throws HaltException to stop the search, unless
        // validateAll is set. The catch below turns that into a normal return.
        IPickSession session = d_geometry.beginPicking();
        Point3d pt2 = ray.p2();
        // The ray end p2 is the search point; hits within 1E-6 of it are the point itself and are
        // never taken as occluders.
        OccludedPointIsectFilter filter = new OccludedPointIsectFilter(session, pt2, validateAll);
        try {
            for (IPickConfig config : session.getPickConfigs()) {
                Ray3d trimmedRay = trim(ray, config.getClippingRegion());
                if (trimmedRay != null) {
                    LineSegRTreeTest tester = new LineSegRTreeTest(trimmedRay.p1(), trimmedRay.p2());
                    RayProxDetector proxDet = new RayProxDetector(ray.origin, trimmedRay);
                    
                    IIsectFilter visFilter = new VisibilityFilter(filter, session, config);
                    RaySearchResult result = new RaySearchResult(taskProgress, d_view, session, Mode.SNAP, visFilter, trimmedRay, proxDet, config); 
                    session.find(config, tester, result);
                }
            }
        } catch (HaltException ex) {}
        return filter.occluder;
    }

    @Deprecated
    protected final double findOccluderDistSq(TaskProgress taskProgress, Ray3d ray, IFace geom, 
            Ray3d sightRay) {
        // Always NaN, meaning no occluder.
        return Double.NaN;
    }

    /**
     * Test to see if occluder really occludes the ray (it may not occlude if passing through hole
     * or being adjacent). Overrides should first call this method to determine if the point is
     * blocked by face and then follow with more precise tests for oblique vertex formations.
     * 
     * Note that there are some important pitfalls with this algorithm. In particular, it is
     * deceptive when the occluder is tangent, like a sphere, or when the camera is oblique to the
     * snap point where the occluder might not really occlude even though it seems to be blocking
     * something from view. Sharp geometry tends to be safer then curved geometry in these scenarios
     * but still tangents can be dangerous.
     * 
     * @param ray
     *            The ray
     * @param geom
     *            The face which might be occluding the ray
     * @param props
     *            The properties of the face. This tells us whether we need to use the view
     *            vector to ignore hits on faces pointing away from the screen
     * @param sightRay
     *            The sight ray
     * @return The distance squared to the end of the sight ray if occluded, or NaN if there is no
     *         valid occluder
     */
    protected double findOccluderDistSq(final TaskProgress taskProgress, Ray3d ray, IFace geom,
            IPrimProps props,
            final Ray3d sightRay,
            final Function<Point3d, Vector3d> getViewVectorFunction) {
        final Point3d end = sightRay.p2();
        LineSegRTreeTest tester = new LineSegRTreeTest(sightRay.origin, end);
        final Point3d isect[] = new Point3d[] { null };
        melvotra.geometry.objs.IIsectCollector resultCollector = new melvotra.geometry.objs.IIsectCollector() {
            @Override
            public TaskProgress getProgress() {
                return taskProgress;
            }
            @Override
            public void addNonFace(Object obj, Point3d pt, GeomType type) {
                assert false;
            }
            @Override
            public void addInfinite(Object obj, Point3d pt, GeomType type, IPrimitive prim) {
                assert false;
            }
            @Override
            public void addFace(Object obj, Point3d pt, int index, 
                    Supplier<IFace> getFace, Supplier<Vector3d> getFaceNormal) {
                // Hit at the end point exactly?? Ignore (shouldn't need to do anything about this)
                if (pt.distance(end) <= 1E-6) return; // < 1E-6 distance
                
                // For things like holes, we may not want to accept hits (ignore valid pickable
                // objects that don't occlude). These may be facets of sharp edges or other markers
                if (props.testOptions(2)) {
                    Vector3d normal = getFaceNormal.get();
                    double dot = normal.dot(getViewVectorFunction.apply(pt));
                   
                    if (dot >= 0) return; // Normal is pointing away from screen (ignore the hit)
                }
                
                // Count any other strike against it
                isect[0] = new Point3d(pt);
                
                // We only need to find one valid point to know that the intersection is invalid, so
                // we terminate the search
                throw new HaltException();
            }
        };
        try {
            geom.pickPoints(resultCollector, new DefaultFilter(GeomType.FACE), null, 
                    sightRay.origin, end, sightRay.dir, tester);
        } catch (HaltException ex) {/* Means we found an intersection. Results in isect[0] is set */}
        // Returns the squared distance from the hit to the tested point, or NaN when nothing
        // blocked.
        return isect[0] == null ? Double.NaN : isect[0].distanceSquared(end);
    }
    
    /**
     * Orders intersections by search type priority, then by proximity, then by the session's
     * ordering.
     */
    private static class IsectSorter implements Comparator<IsectInfo> {
        // Define the priorities for each search type
        private static final int[] s_snapTypePriorities = new int[GeomType.values().length];
        /**
         * Any GeomType not assigned below keeps the array default 0, the top priority.
         */
        private static final int[] s_selTypePriorities;
        static {
            // Vertex snap first
            s_snapTypePriorities[GeomType.VERTEX.ordinal()] = 0;
            s_snapTypePriorities[GeomType.FACE_VERTEX.ordinal()] = 0;
            s_snapTypePriorities[GeomType.EDGE_VERTEX.ordinal()] = 0;
            // Then edge snap
            s_snapTypePriorities[GeomType.EDGE.ordinal()] = 1;
            s_snapTypePriorities[GeomType.FACE_EDGE.ordinal()] = 1;
            // Then face snap
            s_snapTypePriorities[GeomType.FACE.ordinal()] = 2;
            
            // Vertex select first
            s_selTypePriorities = new int[GeomType.values().length];
            s_selTypePriorities[GeomType.VERTEX.ordinal()] = 0;
            // Then edge select
            s_selTypePriorities[GeomType.EDGE.ordinal()] = 1;
            s_selTypePriorities[GeomType.EDGE_VERTEX.ordinal()] = 2;
            // Then face select (or edges within faces, etc)
            s_selTypePriorities[GeomType.FACE.ordinal()] = 3;
            s_selTypePriorities[GeomType.FACE_EDGE.ordinal()] = 4;
            s_selTypePriorities[GeomType.FACE_VERTEX.ordinal()] = 4;
        };
        
        private final IPickSession d_session;
        private final int[] d_searchPriorities;
        
        public IsectSorter(Mode searchMode, IPickSession session) {
            // SNAP ranks all vertex kinds together, then all edges, then faces. PICK ranks plain
            // vertices and edges above the vertex and edge kinds found on faces.
            d_searchPriorities = searchMode == Mode.SNAP ? s_snapTypePriorities : s_selTypePriorities;
            d_session = session;
        }
        
        @Override
        public int compare(IsectInfo i1, IsectInfo i2) {
            // Sorted by type priority first, then by proximity, then by the session's order.
            // Identical objects compare equal without asking the session.
            int t1 = d_searchPriorities[i1.searchType.ordinal()];
            int t2 = d_searchPriorities[i2.searchType.ordinal()];
            // First sort by search type
            if (t1 == t2) {
                // Next sort by closest first
                int distCmp = i1.prox.compareTo(i2.prox);
                if (distCmp == 0) {
                    // Then by the session's ordering
                    return i1.obj == i2.obj ? 0 : d_session.compare(i1.obj, i2.obj);
                }
                return distCmp;
            }
            // Priorities are small, so subtraction cannot overflow.
            return t1 - t2;
        }
    };
    
    /**
     * Tests for isects. Note that this class assumes primitives can be operated on without pushing
     * and popping attributes.
     */
    private static class RayTolProxDetector implements IRayProxDetector {
        private final ConvexHull d_infTolFrustum;
        private final ConvexHull d_tolFrustum;
        private final Point3d d_rayOriginWorld;
        private final Point2d d_rayOriginSc;
        private final double d_tolScrSq;
        private final Matrix4d d_wsXform;
        
        public RayTolProxDetector(View view, Point3d rayWorldPt, Point2d rayOriginSc, 
                double tolerance, ConvexHull tolFrustum) {
            d_rayOriginWorld = rayWorldPt;
            d_infTolFrustum = view.toInfiniteFrustum(rayOriginSc, tolerance);
            d_tolFrustum = tolFrustum;
            d_rayOriginSc = rayOriginSc;
            d_tolScrSq = tolerance * tolerance;
            d_wsXform = view.getMatrix(Camera.MAT_WORLD_TO_SCREEN);
        }
        
        @Override
        public RayPointProx getProximity(Point3d pt, GeomType type, boolean infinite) {
            RayPointProx pprox = testTolerance(pt, type);
            if (pprox == null) return null;
            // Infinite primitives are tested against the unclipped infinite frustum; finite ones
            // against the clipped tolerance frustum.
            if ((infinite && d_infTolFrustum.contains(pt, 1E-6)) || 
                (!infinite && d_tolFrustum.contains(pt, 1E-6))) {
                return pprox;
            }
            return null;
        }

        /**
         * This tests the distance between {@code pt} and the {@code d_rayOriginSc}.
         * 
         * @param pt
         *            The potential intersection point
         * @param type
         *            The geom type
         * @return A {@code RayPointProx} if {@code pt} is within the tolerance or null if outside
         */
        private RayPointProx testTolerance(Point3d pt, GeomType type) {
            double screenDistSq;
            if (type == GeomType.FACE) {
                // Faces get screen distance 0, so they always pass the tolerance. Whether they are
                // kept rests only on the frustum test in getProximity.
                screenDistSq = 0; // Always assume face is hit
            } else {
                // Determine the screen distance to the point
                Point3d screenPt = Util3D.xform(d_wsXform, pt, true);
                double tx = screenPt.x - d_rayOriginSc.x;
                double ty = screenPt.y - d_rayOriginSc.y;
                screenDistSq = tx * tx + ty * ty;
            }
            // Compared squared to skip a square root. Example: tolerance 3 gives 9. A point offset
            // by (2, 2) pixels gives 8, so it is kept with screen distance sqrt(8), about 2.83.
            if (screenDistSq > d_tolScrSq) return null;
            double rdist = d_rayOriginWorld.distance(pt);
            if (Double.isNaN(rdist) || Double.isNaN(screenDistSq)) {
                assert false;
                return null;
            } else {
                return new RayPointProx(rdist, Math.sqrt(screenDistSq));
            }
        }
    };
    
    /**
     * Tests for isects. Note that this class assumes primitives can be operated on without pushing
     * and popping attributes.
     */
    private static class RayProxDetector implements IRayProxDetector {

        private final Ray3d d_ray;
        private final Point3d d_rayOriginWorld;
        
        public RayProxDetector(Point3d rayOriginWorld, Ray3d ray) {
            d_rayOriginWorld = rayOriginWorld;
            d_ray = ray;
        }
        
        /**
         * This tests to see if the point is on the ray. It does not test to see the view vector is
         * consistent with any normals.
         * 
         * @param pt
         *            The potential intersection point
         * @return A {@code RayPointProx} if {@code pt} is on the ray or null if off the ray or off
         *         the side of the view
         */
        @Override
        public RayPointProx getProximity(Point3d pt, GeomType type, boolean infinite) {
            double d = d_ray.distance(pt), distToPt; // Distance on the ray
            // Rejects points whose position along the ray falls before its start or past its
            // length, within 1E-9.
            if (theUtil.lt0(d, 1E-9) ||
                    theUtil.gt(d, d_ray.length, 1E-9)) {
                return null;
            }
            // Rejects points lying more than 1E-9 off the ray.
            if (d_ray.get(d).distance(pt) > 1E-9) {
                return null;
            }
            
            // Compared by identity on purpose: trim() hands back the very same ray when the clip
            // region accepts everything, so the distance along the ray can be reused. A trimmed
            // ray has a new origin, so the distance is measured again from the untrimmed origin.
            // That keeps proximities from different configs comparable.
            if (d_rayOriginWorld != d_ray.origin) { // Compute distance to the point in these cases
                distToPt = Inter3D.nearestTOnLine(d_rayOriginWorld, d_ray.dir, pt);
            } else {
                distToPt = d;
            }
            if (Double.isNaN(distToPt)) {
                assert false;
                return null;
            }
            return new RayPointProx(distToPt, 0);
        }
    };
    
    /**
     * IIsectCollector that is used to gather hit information about the rendered objects. This class
     * assumes it is not called in parallel (or synchronized access is granted).
     * 
     * Note that this class assumes primitives can be operated on without pushing and popping
     * attributes.
     */
    public static class IsectCollector implements IIsectCollector {
        private final TaskProgress d_progress;
        private final IPickSession d_session;
        private final View d_view;
        private final IPickConfig d_config;
        private final IIsectFilter d_searchFilter;
        private final List<IsectInfo> d_points;
        private final IRayProxDetector d_proxDet;
        private final Function<Point3d,Vector3d> d_getViewVector;

        /**
         * Constructor.
         * 
         * @param session
         *            The pick session
         * @param searchFilter
         *            The accepted search types
         */
        public IsectCollector(TaskProgress taskProgress, View view, IPickSession session,
                IIsectFilter searchFilter, IRayProxDetector proxDet, IPickConfig config) {
            d_view = view;
            d_session = session;
            d_searchFilter = searchFilter;
            d_progress = taskProgress;
            d_proxDet = proxDet;
            d_points = new ArrayList<>();

            d_config = config;
            d_getViewVector = d_view.getCamera().getViewVectorFunction();
        }
        
        @Override
        public TaskProgress getProgress() {
            return d_progress;
        }

        /**
         * Get the collected points that pass the filter
         */
        public List<IsectInfo> getIsects() {
            return d_points;
        }

        @Deprecated
        public final void add(Object obj, Point3d isectWc, GeomType type) {
        }

        /**
         * Props given to non-face and infinite hits, which carry no props of their own.
         */
        private static final IPrimProps.GenericProps DEF_PROPS
                = new IPrimProps.GenericProps(
                        Color.BLACK, null, 1, /* layer */ -1, /* alpha */ 1, /* options */ 0);
        
        private void add(Object obj, Point3d isectWc, GeomType type, 
                Supplier<? extends IPrimitive> getPrim, IPrimProps props, 
                boolean isInfinite) {
            d_progress.check();
            
            // Test type/tolerance
            RayPointProx proximity = d_proxDet.getProximity(isectWc, type, isInfinite);
            if (proximity != null) {
                // If the point hit is a wireframe face <and> the object is in wireframe
                // mode, switch the primitive type to an edge
                if ((type == GeomType.FACE_EDGE || type == GeomType.FACE_VERTEX)
                        && d_session.isWireframe(d_config, obj)) {
                    if (type == GeomType.FACE_EDGE) {
                        type = GeomType.EDGE;
                    } else {
                        type = GeomType.EDGE_VERTEX;
                    }
                }
          
                IsectInfo ptInfo = new IsectInfo(type, obj, isectWc, getPrim, props, proximity);
                // The search filter runs only after the proximity test, on the fully built
                // IsectInfo.
                if (d_searchFilter.acceptIntersection(ptInfo)) {
                    d_points.add(ptInfo);
                }
            }
        }

        @Override
        public void addInfinite(Object obj, Point3d isectWc, GeomType type, IPrimitive prim) {
            // The primitive is wrapped in a supplier only when present; a null primitive leaves
            // getPrim null.
            add(obj, isectWc, type, prim != null ? () -> prim : null, DEF_PROPS, true);
        }
        
        @Override
        public void addNonFace(Object obj, Point3d isectWc, GeomType type) {
            add(obj, isectWc, type, null, DEF_PROPS, false);
        }

        @Override
        public void addFace(Object obj, Point3d isectWc, 
                Supplier<IFace> getFace, Supplier<Vector3d> getFaceNormal,
                IPrimProps props) {

            // Test to see if we should respect the face normal
            if (props.testOptions(2)) {
                // Calculate the dot product between the face normal and the view vector and
                // remove faces that don't have the correct orientation
                Vector3d normal = getFaceNormal.get();
                Vector3d viewVec = d_getViewVector.apply(isectWc);
                if (viewVec.dot(normal) >= 0) {
                    return;
                }
            }
            
            // Add the point to the list as a face hit
            add(obj, isectWc, GeomType.FACE, getFace, props, false);
        }
    };
    
    public static class BoxCollector implements IBoxCollector {
        private final BoxSearchResult d_result;
        private final Function<Point3d, Vector3d> d_getViewDir;

        public BoxCollector(View view, BoxSearchResult result) {
            d_result = result;
            d_getViewDir = view.getCamera().getViewVectorFunction();
        }
        
        @Override
        public void addNonFace(Object obj) throws CancelledException {
            addObj(obj);
        }
        @Override
        public void addFace(Object obj, Supplier<Pair<Point3d, Vector3d>> getIsectAndNormal, IPrimProps props) 
                throws CancelledException {
            addObj(obj);
        }

        private void addObj(Object obj) throws CancelledException {
            d_result.d_objs.add(obj);
            // The object is recorded before the throw, so the signal never loses it.
            throw new CancelledException(); // Signal that this object is finished
        }
    }
    
    /**
     * An {@code IResult} that collects the objects found by a box search.
     */
    private static class BoxSearchResult implements IResult<IPickable> {
        public final List<Object> d_objs;
        private final ConvexHull d_hull;
        private final IIsectFilter d_searchFilter;
        private final IPickSession d_display;
        private final BoxCollector d_collector;
        
        public BoxSearchResult(View view, IIsectFilter searchFilter, ConvexHull hull, IPickSession display) {
            d_hull = hull;
            d_objs = new ArrayList<>();
            d_searchFilter = searchFilter;
            d_display = display;
            
            d_collector = new BoxCollector(view, this);
        }
        
        @Override
        public void mark(IPickable obj, Containment res) {
            switch (res) {
            // A pickable fully inside the hull yields all its filtered objects without per-object
            // tests. Every other containment result goes through the session's box pick.
            case INSIDE:
                obj.getAll(d_objs::add, d_searchFilter);
                break;
            default:
                d_display.pickBox(obj, d_collector, d_searchFilter, d_hull);
                break;
            }
        }
    };
    
    /**
     * Search result that picks the intersection points of each found pickable along the ray.
     */
    private static class RaySearchResult implements IResult<IPickable> {
        private final IPickSession d_session;
        private final TaskProgress d_progress;
        private final ITest<AABox> d_tester;
        private final Ray3d d_ray;
        private final IsectCollector d_isectCollector;
        private final Point3d d_p2;
        
        public RaySearchResult(TaskProgress taskProgress, View view, IPickSession session, Mode searchMode, 
                IIsectFilter searchFilter,
                Ray3d ray, IRayProxDetector proxDet, IPickConfig config) {
            // Builds a segment test from the ray's own end points.
            this(taskProgress, view, session, searchMode, searchFilter, ray, new LineSegRTreeTest(ray.p1(), ray.p2()), proxDet, config);
        }
        
        public RaySearchResult(TaskProgress taskProgress, View view, IPickSession session, Mode searchMode, 
                IIsectFilter searchFilter,
                Ray3d ray, ITest<AABox> tester, IRayProxDetector proxDet, IPickConfig config) {
            d_session = session;
            d_progress = taskProgress;
            d_tester = tester;
            d_ray = ray;
            // Cached so every pickPoints call gets the same end point without recomputing it.
            d_p2 = d_ray.p2();
            d_isectCollector = new IsectCollector(taskProgress, view, d_session, searchFilter, proxDet, config);
        }
        
        public IsectCollector getResult() { 
            return d_isectCollector; 
        }
        
        public List<IsectInfo> getIsects() {
            return d_isectCollector.getIsects();
        }
        
        @Override
        public void mark(IPickable obj, Containment res) {
            d_progress.check();
            d_session.pickPoints(obj, d_isectCollector, d_isectCollector.d_searchFilter, 
                    d_ray.origin, d_p2, d_ray.dir, d_tester);
        }
    };
    
    private static class VisibilityFilter implements IIsectFilter {
        private final IPickSession d_display;
        private final IIsectFilter d_baseFilter;
        private final IPickConfig d_config;
        
        public VisibilityFilter(IIsectFilter baseFilter, IPickSession display, IPickConfig config) {
            d_display = display;
            d_baseFilter = baseFilter;
            d_config = config;
        }
        
        @Override
        public boolean acceptIntersection(IsectInfo isect) {
            return d_baseFilter.acceptIntersection(isect);
        }
        @Override
        public boolean acceptGeomType(Object obj, GeomType type) {
            // Don't pick faces if the object is in wireframe mode
            if (obj != null && type == GeomType.FACE && d_display.isWireframe(d_config, obj)) {
                return false;
            }
            return d_baseFilter.acceptGeomType(obj, type);
        }
        @Override
        public boolean acceptPickObjType(Class c) {
            return d_baseFilter.acceptPickObjType(c);
        }
        @Override
        public boolean acceptPickObject(Object obj) {
            return d_baseFilter.acceptPickObject(obj) 
                    // Pick vertices from objects that are "visible"
                    && d_display.isVisible(d_config, obj);
        }
    };
    
    /**
     * Filter that tells whether an isect occludes the target by projecting a ray forward to see
     * what that point hits. The occluding source must be the first intersection in the ray in order
     * to qualify as an occlusion.
     */
    private class OcclusionFilter implements Predicate<IsectInfo> {
        private final TaskProgress d_progress;
        private final IPickSession d_session;
        private final Ray3d d_originalRay;
        private IsectInfo d_firstFaceIsect = null;
        private Map<Point3d, Boolean> d_occludedCache;
        private List<IsectInfo> d_foundOccluders;
        private final Matrix4d d_wsXform;
        private final Matrix4d d_swXform;
        private final Function<Point3d, Vector3d> d_getViewVector;
        
        public OcclusionFilter(IPickSession session, TaskProgress taskProgress, Ray3d originalRay) {
            d_occludedCache = new HashMap<Point3d, Boolean>();
            d_foundOccluders = new ArrayList<IsectInfo>();
            
            d_session = session;
            d_progress = taskProgress;
            d_wsXform = d_view.getMatrix(Camera.MAT_WORLD_TO_SCREEN);
            d_swXform = d_view.getMatrix(Camera.MAT_SCREEN_TO_WORLD);
            d_originalRay = originalRay;
            d_getViewVector = d_view.getCamera().getViewVectorFunction();
        }

        @Override
        public boolean test(IsectInfo isect) {
            // Once the task stops running, every remaining hit is dropped.
            if (!d_progress.isRunning()) return false;
            
            // Targets must be marked as occludable-- if we are not one of them, we cannot be occluded
            if (!d_session.isOcclusionTarget(isect.obj)) return true;

            // Check the cache for this intersection
            Boolean occluded = d_occludedCache.get(isect.isectPoint);

            // Not found in the cache?? See if there is an occluder
            if (occluded == null) {
                Ray3d viewRay;
                // When getRDist is 0, the original pick ray is reused, cut at the hit's distance
                // along it. Otherwise a ray parallel to the view direction is built that ends at
                // the hit.
                if (isect.prox.getRDist() == 0) {
                    viewRay = new Ray3d(d_originalRay.origin, d_originalRay.dir, 
                            d_originalRay.distance(isect.isectPoint));
                } else {
                    // Convert it to a parallel ray. First project onto reference plane (parallel to
                    // viewing plane)
                    Point3d wsPoint = Util3D.xform(d_wsXform, isect.isectPoint, true);
                    wsPoint.z = 0; // Project into reference plane

                    // Then transform back to world space
                    Point3d swPoint = Util3D.xform(d_swXform, wsPoint, true);
                    viewRay = new Ray3d(swPoint, isect.isectPoint);
                }
                try {
                    // Iterate through all occluders and test against each one, returning as soon as
                    // it proves to be blocked
                    for (IsectInfo occluder : d_foundOccluders) {
                        double distSq = findOccluderDistSq(d_progress, d_originalRay, (IFace) occluder.getPrim.get(), 
                                occluder.props, viewRay, d_getViewVector);
                        if (!Double.isNaN(distSq)) {
                            occluded = true; // Occluded by a confirmed occluder
                            break;
                        }
                    }
                    // No occluders found? Look for one...
                    if (occluded == null) {
                        IsectInfo foundOcc = findOccluder(d_progress, viewRay, false);
                        // Only occluders with a primitive can be reused by the loop above. The
                        // cast to IFace holds because OccludedPointIsectFilter accepts only FACE
                        // hits.
                        if (foundOcc != null && foundOcc.getPrim != null) {
                            d_foundOccluders.add(foundOcc);
                        }
                        // Any occluder found marks the point occluded, even one without a
                        // primitive that cannot be reused.
                        occluded = (foundOcc != null);
                    }

                    // Update the cache map
                    d_occludedCache.put(isect.isectPoint, occluded);
                } catch (HaltException ex) {
                    // An occluder found while unwinding counts as a block. The result is not
                    // cached on this path.
                    occluded = true; // Break whenever finding an occluder
                }
            }

            // If it is occluded, return false to filter it out
            return !occluded;
        }
    }
    
    private static class CHTest implements ITest<AABox> {
        public final ConvexHull ch;
        public final double tol;

        /**
         * The default tolerance for hull containment is 1E-9.
         */
        public CHTest(ConvexHull ch) { this(ch, 1E-9); }
        public CHTest(ConvexHull ch, double tol) { 
            this.ch = ch;
            this.tol = tol;
        }

        @Override
        public Containment test(AABox obj) {
            return ch.test(obj, tol);
        }
    }
    
    private interface IRayProxDetector {
        RayPointProx getProximity(Point3d pt, GeomType type, boolean isInfinite);
    }
    
    /**
     * Filter used to find an intersection occluding the search point.
     */
    private static class OccludedPointIsectFilter extends DefaultFilter {
        private final IPickSession d_session;
        private final Point3d d_searchPoint;
        private final boolean d_findClosest;
        public IsectInfo occluder = null;

        public OccludedPointIsectFilter(IPickSession session, Point3d searchPoint, boolean findClosest) {
            // Only face hits can occlude.
            super(GeomType.FACE);
            d_session = session;
            d_searchPoint = searchPoint;
            d_findClosest = findClosest;
        }

        @Override
        public boolean acceptPickObject(Object obj) {
            return d_session.isOcclusionSource(obj);
        }

        /**
         * Records intersections that are not at d_searchPoint as the occluder and, unless
         * d_findClosest is true, terminates the isect search (by throwing HaltException). The
         * intersection itself is never accepted.
         */
        @Override
        public boolean acceptIntersection(IsectInfo isect) {
            double dist;
            // Hits within 1E-6 of the search point are the point itself and are ignored.
            if ((dist = isect.isectPoint.distance(d_searchPoint)) > 1E-6) {
                
                // Keep the intersection farthest from the search point
                if (occluder == null || dist > occluder.isectPoint.distance(d_searchPoint)) {
                    occluder = isect;
                }
                
                // Break if we need to
                if (!d_findClosest) {
                    throw new HaltException();
                }
            }
            // Never accepted, so the collector stores nothing. The result is read only through the
            // occluder field.
            return false;
        }
    };
    
    /**
     * Exception used to halt a search early.
     */
    private static class HaltException extends RuntimeException {
    };
}
