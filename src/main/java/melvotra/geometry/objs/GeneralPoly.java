/*
 * Represents a planar face made of one or more point loops stored back to back in one flat array,
 * where each entry of loopOffsets marks where a loop starts and the last loop runs to the array
 * end. getNumPoints derives each loop's length from consecutive offsets, and flipOrient, optimize
 * and transform build new polygons that reuse the same offsets array. getNormal looks only at the
 * first loop, while triangulate projects all points into the polygon's plane, hands every loop's
 * closed edges to a Delaunay mesh builder, fills by the even-odd rule and lifts the triangles back
 * to 3D.
 */
package melvotra.geometry.objs;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.delaunay.MeshBuilder;
import melvotra.delaunay.TriangulatorInfo;
import melvotra.geometry.AABox;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;

/** General polygonal face.  Points hold all loops back to back, loopOffsets gives the start of each loop.
 */
public class GeneralPoly extends AFace implements IPolygon {
   final static long serialVersionUID = 1L;

   public final Point3d[] points;
   /** Start index of each loop in points */
   public final int[] loopOffsets;

   /**
    * Converts the collection to an array and delegates; the loop offsets are passed through
    * unchanged.
    */
   public GeneralPoly(Collection<Point3d> points, final int ... loopOffsets) {
      this(points.toArray(new Point3d[points.size()]), loopOffsets);
   }

   /**
    * Both arrays are kept as given rather than copied, so callers must not change them afterwards;
    * the assertions only run when assertions are enabled.
    */
   public GeneralPoly(final Point3d[] points, final int ... loopOffsets) {
      assert points.length >= 3;
      assert checkLoopOffsets(points, loopOffsets);
      this.points = points;
      this.loopOffsets = loopOffsets;
   }

   /**
    * Builds the flat layout from separate loops, for example loops of 4 and 3 points give a
    * 7-point array with offsets {0, 4}.
    */
   public GeneralPoly(final Point3d[][] loops) {
      int total = 0;
      for (int i = 0; i < loops.length; ++i)
         total += loops[i].length;
      points = new Point3d[total];

      int offset = 0;
      loopOffsets = new int[loops.length];
      for (int i = 0; i < loops.length; ++i) {
         loopOffsets[i] = offset;
         final Point3d[] loop = loops[i];
         for (int j = 0; j < loop.length; ++j)
            points[offset + j] = loop[j];
         offset += loops[i].length;
      }
   }

   @Override
   public GeneralPoly flipOrient() {
      final Point3d flipped[] = new Point3d[points.length];
      final int finalloop = loopOffsets.length - 1;
      for (int i = 0; i < loopOffsets.length; ++i) {
         // The last loop ends at points.length because no offset follows it; each loop is reversed
         // within its own range, so the existing offsets stay valid for the result.
         final int from = loopOffsets[i], to = i == finalloop ? points.length : loopOffsets[i + 1], len = to - from;
         GeomUtil.reverse(points, from, flipped, from, len);
      }
      return new GeneralPoly(flipped, loopOffsets);
   }

   @Override
   public Plane3d getPlane(final boolean isRightHanded) {
      // An empty polygon gets a fixed plane facing +Z through the origin.
      if (points.length == 0)
         return new Plane3d(0d, 0d, 1d, 0d);

      final Vector3d vec = getNormal(isRightHanded);
      return new Plane3d(vec, points[0]);
   }

   /**
    * Only checks that each offset is inside the points array; ordering and a leading zero are not
    * checked.
    */
   public static boolean checkLoopOffsets(final Point3d[] points, final int ... loopOffsets) {
      for (int offset : loopOffsets) {
         if (offset < 0 || offset >= points.length)
            return false;
      }
      return true;
   }

   @Override
   public GeneralPoly optimize(final IPointOptimizer optimizer) {
      if (optimizer instanceof NullOptimizer)
         return this;

      boolean anyChanged = false;
      final Point3d voptd[] = new Point3d[points.length];
      for (int i = 0; i < points.length; ++i) {
         voptd[i] = optimizer.getExisting(points[i]);
         // Compares references, so when the optimizer returns every point itself the method
         // returns this instead of a copy.
         anyChanged |= voptd[i] != points[i];
      }

      return anyChanged ? new GeneralPoly(voptd, loopOffsets) : this;
   }

   @Override
   public AABox getBoundingBox(final AABox ret) {
      ret.add(points);
      return ret;
   }

   @Override
   public IDOF getDOF() {
      return IDOF.FREE;
   }

   @Override
   public GeneralPoly transform(TransformInfo xf) {
      if (xf.isIdentity())
         return this;

      final Point3d[] trverts = GeomUtil.xformVerts(points, xf.getMatrix());
      return new GeneralPoly(trverts, loopOffsets);
   }

   @Override
   public int getNumLoops() {
      return loopOffsets.length;
   }

   @Override
   public int getNumPoints(final int loop) {
      assert loop >= 0 && loop < loopOffsets.length;
      // With 7 points and offsets {0, 4}, loop 0 has 4 - 0 = 4 points and the last loop has 7 - 4
      // = 3.
      if (loop == loopOffsets.length - 1)
         return points.length - loopOffsets[loop];
      return loopOffsets[loop + 1] - loopOffsets[loop];
   }

   @Override
   public Point3d getPoint(final int loop, final int point) {
      assert loop >= 0 && loop < loopOffsets.length;
      // The point index is not checked against the loop's length.
      return points[loopOffsets[loop] + point];
   }

   @Override
   public Vector3d getNormal(final boolean isRightHanded) {
      List<Point3d> outLoop = Arrays.asList(points);
      // Only the first loop is used for the normal; later loops do not affect it.
      if (loopOffsets.length > 1)
         outLoop = outLoop.subList(0, loopOffsets[1]);

      final Vector3d tnorm = Util3D.simplePolygonNormal(outLoop, isRightHanded, 0.);
      // A zero vector stands in when no normal can be computed, for example for collinear points.
      return tnorm == null ? GeomConstants.VEC3D_ZERO : tnorm;
   }

   @Override
   public Mesh triangulate(final double unweldTolerance) {
      // Maps each projected point back to its source point so the output reuses the exact input
      // points instead of round-tripped copies.
      final Map<Point2d, Point3d> pt2to3 = new HashMap<>();

      final Plane3d plane = Util3D.simplePolygonPlane(Arrays.asList(points), true, 0.);
      // A degenerate point set with no plane yields an empty mesh.
      if (plane == null)
         return new Mesh(new Point3d[0], new int[0], Mesh.PT_TRIANGLES, 0);

      final Matrix4d localToWorld = Util.getLocalToWorldXform(plane);
      final Matrix4d worldToLocal = Util.getWorldToLocalXform(plane);
      final Point2d[] delverts = new Point2d[points.length];

      final MeshBuilder builder = new MeshBuilder(1e-6);
      for (int i = 0; i < points.length; ++i) {
         final Point2d pt2d = Util3D.xform2d(worldToLocal, points[i]);
         pt2to3.put(pt2d, points[i]);
         delverts[i] = pt2d;
      }

      for (int loop = 0; loop < loopOffsets.length; ++loop) {
         final int pointsInLoop = getNumPoints(loop);
         final int loopBase = loopOffsets[loop];
         for (int i = 0; i < pointsInLoop; ++i) {
            // The modulo closes each loop, so the last point connects back to the point at
            // loopBase.
            builder.addEdge(delverts[loopBase + i], delverts[loopBase + (i + 1) % pointsInLoop]);
         }
      }

      final melvotra.delaunay.Mesh inMesh = builder.build();
      // Even-odd filling leaves regions inside an even number of loops empty, so inner loops
      // become holes; a failed triangulation gives an empty mesh.
      if (!inMesh.triangulateEvenOdd(0 /*indexOffset*/, 0 /*snapTolerance*/))
         return new Mesh(new Point3d[0], new int[0], Mesh.PT_TRIANGLES, 0);

      final Map<Point3d, Integer> vmap = new LinkedHashMap<>();

      final TriangulatorInfo delout = inMesh.getOutput();
      final int[] idmap = new int[delout.points.length];
      for (int i = 0; i < delout.points.length; ++i) {
         final Point2d pt2d = delout.points[i];
         Point3d pt3d = pt2to3.get(pt2d);
         // Points the triangulator added, which were never in the input, are lifted back into 3D
         // through the plane's local-to-world transform.
         if (pt3d == null)
            pt3d = Util3D.xform(localToWorld, new Point3d(pt2d.x, pt2d.y, 0d));

         // Equal 3D points share one index, assigned in order of first appearance, which the
         // LinkedHashMap key order keeps in step with the index values.
         Integer pi = vmap.get(pt3d);
         if (pi == null) {
            pi = vmap.size();
            vmap.put(pt3d, pi);
         }
         idmap[i] = pi;
      }

      // Rewrites triangle indices in place from triangulator point numbers to vmap indices.
      for (int i = 0; i < delout.triangles.length; ++i)
         delout.triangles[i] = idmap[delout.triangles[i]];

      return new Mesh(vmap.keySet().toArray(new Point3d[vmap.size()]), delout.triangles, Mesh.PT_TRIANGLES);
   }
}
