package melvotra.scene3d.nativebuffered;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point4d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Box3d;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Plane3d;

/**
 * The mapping between world and screen of a {@link Camera}. Screen points are
 * pixels x, y with depth z: 0 on the near plane, 1 on the far plane.
 */
public class View {

   private final Camera d_camera;

   public View(Camera camera) {

      d_camera = camera;
   }

   public Camera getCamera() {

      return d_camera;
   }

   public Point3d worldToScreen(Point3d world) {

      return d_camera.worldToScreen(world);
   }

   public Point3d screenToWorld(Point3d screen) {

      return d_camera.screenToWorld(screen);
   }

   /**
    * @param id One of the Camera.MAT_ ids, e.g. {@link Camera#MAT_WORLD_TO_SCREEN} or
    *        {@link Camera#MAT_SCREEN_TO_WORLD}; apply those with a perspective divide
    */
   public Matrix4d getMatrix(int id) {

      return d_camera.getMatrix(id);
   }

   /** @return The frustum of the square of half size tolPx around a screen point */
   public Box3d toFrustum(Point2d sc, double tolPx) {

      // Example: sc (100,50) with tolPx 2 gives the rectangle from (98,48) to (102,52).
      return toFrustum(new Point2d(sc.x - tolPx, sc.y - tolPx),
         new Point2d(sc.x + tolPx, sc.y + tolPx));
   }

   /** @return The frustum of the screen rectangle spanned by a and b, near to far plane */
   public Box3d toFrustum(Point2d a, Point2d b) {

      return new Box3d(corners(a, b));
   }

   /** @return The side planes of the frustum around a screen point (no near and far plane) */
   public ConvexHull toInfiniteFrustum(Point2d sc, double tolPx) {

      Point3d[] c = corners(new Point2d(sc.x - tolPx, sc.y - tolPx),
         new Point2d(sc.x + tolPx, sc.y + tolPx));
      // The centre of the eight corners lies inside the frustum and is used to orient the planes.
      Point3d center = new Point3d();
      for (Point3d p : c) {
         center.add(p);
      }
      center.scale(1.0 / 8);
      Plane3d[] planes = new Plane3d[4];
      // Only the four side planes are built, so the hull has no bounds in depth.
      for (int i = 0; i < 4; i++) {
         Vector3d edge = new Vector3d(), depth = new Vector3d(), n = new Vector3d();
         // Side i passes through near corners i and i+1 and far corner i+4; its normal is edge
         // cross depth.
         edge.sub(c[(i + 1) % 4], c[i]);
         depth.sub(c[i + 4], c[i]);
         n.cross(edge, depth);
         planes[i] = new Plane3d(n, c[i]);
         // The plane is flipped when the centre is on its positive side, so the centre ends up on
         // the same side of all four planes.
         if (planes[i].dot(center) > 0) {
            planes[i].negateEq();
         }
      }
      return new ConvexHull(planes);
   }

   /** The world corners of a screen rectangle: near plane 0-3, then far plane 4-7 */
   private Point3d[] corners(Point2d a, Point2d b) {

      Matrix4d m = getMatrix(Camera.MAT_SCREEN_TO_WORLD);
      // The corners go round the rectangle (a.x,a.y; b.x,a.y; b.x,b.y; a.x,b.y), so consecutive
      // corners share an edge.
      double[] xs = { a.x, b.x, b.x, a.x };
      double[] ys = { a.y, a.y, b.y, b.y };
      Point3d[] out = new Point3d[8];
      for (int i = 0; i < 8; i++) {
         // Corners 0-3 are at depth 0 (near) and 4-7 at depth 1 (far); i % 4 reuses the same x, y
         // for both.
         Point4d p = new Point4d(xs[i % 4], ys[i % 4], i < 4 ? 0 : 1, 1);
         m.transform(p);
         // Divides by w because the screen-to-world matrix is projective.
         out[i] = new Point3d(p.x / p.w, p.y / p.w, p.z / p.w);
      }
      return out;
   }
}
