/*
 * Tests the camera classes against the commands they send and the replies they read. Eye,
 * reference, up and other state come from faked replies queued before each query. Navigation calls
 * are checked by the doubles in the command they emit. Frustum record interpolation, screen depth
 * mapping and the frusta a View builds from a screen-to-world matrix are also covered.
 */
package melvotra.scene3d.nativebuffered;

import static melvotra.scene3d.nativebuffered.Wire.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;

import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Plane3d;

class CameraTest {

   /** faked replies must not reach other tests, which read the stand-in's zeros */
   @AfterEach
   void clearReplies() { reply(); }

   // Camera method ids
   static final int SET_POSITION_INFO = 0, SET_POSITION = 2, SET_REFERENCE = 3, SET_UP = 4,
      SET_CUSTOM_TRANSFORM = 5, SET_CLIP = 18, SET_ZOOM = 22;

   private static void assertSent(double[] expected, Runnable r, Camera cam, int method) {
      // Captures what r writes, finds cam's command with this method id, and compares its doubles
      // within 1e-9.
      ByteBuffer b = sent(r);
      assertArrayEquals(expected, doubles(cmd(b, cam, method), expected.length), 1e-9);
   }

   @Test
   void navigationResetAndRecords() {
      // Eye at (0,-5,0) looking at the origin with z up; near 1, far 100, field of view 90.
      PerspectiveCamera cam = new PerspectiveCamera(new Point3d(0, -5, 0), new Point3d(),
         new Vector3d(0, 0, 1), 1, 100, 90);
      // eye, reference, up as the renderer replies them
      reply(0, -5, 0, 0, 0, 0, 0, 0, 1);
      // The view direction (0,5,0) crossed with up (0,0,1) gives (5,0,0), which is not normalized.
      assertEquals(new Vector3d(5, 0, 0), cam.getRightVector());
      Plane3d vp = cam.getViewPlane();
      // The plane's normal is the view direction, and it passes through the eye: 1*(-5) + 5 = 0.
      assertArrayEquals(new double[] { 0, 1, 0, 5 }, new double[] { vp.x, vp.y, vp.z, vp.w });
      // This matrix swaps y and z.
      assertEquals(new Matrix3d(1, 0, 0, 0, 0, 1, 0, 1, 0), cam.getLocalTransformLHR());

      // The eye moves from (0,-5,0) to (5,0,0); reference and up are unchanged.
      assertSent(new double[] { 5, 0, 0, 0, 0, 0, 0, 0, 1 }, () -> cam.orbit(90, 0, 1, 0), cam, SET_POSITION_INFO);
      // The eye stays put; the offset (0,5,0) to the reference, turned 90 degrees about z, becomes
      // (-5,0,0), giving a reference at (-5,-5,0).
      assertSent(new double[] { 0, -5, 0, -5, -5, 0, 0, 0, 1 }, () -> cam.rotate(90, 0, 0, 1), cam, SET_POSITION_INFO);
      // With true, eye and reference both move by (1,0,0).
      assertSent(new double[] { 1, -5, 0, 1, 0, 0, 0, 0, 1 },
         () -> cam.translateEye(new Vector3d(1, 0, 0), true), cam, SET_POSITION_INFO);
      // With false, only the eye moves, by 2 along z.
      assertSent(new double[] { 0, -5, 2, 0, 0, 0, 0, 0, 1 },
         () -> cam.translateWorld(0, 0, 2, false), cam, SET_POSITION_INFO);
      // The reference is put one unit in front of the eye, along the view direction: (0,-4,0).
      assertSent(new double[] { 0, -5, 0, 0, -4, 0, 0, 0, 1 }, cam::resetRotation, cam, SET_POSITION_INFO);

      // fov 90 degrees: the box's bounding sphere (radius sqrt 3) fits at sqrt(3)/sin 45
      reply(Math.PI / 2);
      // sqrt(3)/sin 45 = sqrt(6) ≈ 2.449, sent as a position on the z axis with both angle
      // arguments 0.
      assertSent(new double[] { 0, 0, Math.sqrt(3) / Math.sin(Math.PI / 4) },
         () -> cam.reset(new AABox(new Point3d(-1, -1, -1), new Point3d(1, 1, 1)), 0, 0), cam, SET_POSITION);

      Matrix4d m = new Matrix4d();
      m.rotZ(Math.PI / 2);
      m.setTranslation(new Vector3d(1, 2, 3));
      ByteBuffer b = cmd(sent(() -> cam.setCustomTransform(m)), cam, SET_CUSTOM_TRANSFORM);
      // A flag byte of 1, then the matrix and its inverse as 16 doubles each.
      assertEquals(1, b.get());
      Matrix4d sentM = new Matrix4d(doubles(b, 16)), sentInv = new Matrix4d(doubles(b, 16));
      assertEquals(m, sentM);
      // The inverse times the matrix must give the identity within 1e-12.
      sentInv.mul(sentM);
      Matrix4d id = new Matrix4d();
      id.setIdentity();
      assertTrue(id.epsilonEquals(sentInv, 1e-12));

      reply(0, -5, 0, 0, 0, 0, 0, 0, 1);
      assertEquals(new Point3d(0, -5, 0), cam.capture().loc);
      CameraRecord rec = new CameraRecord(new Point3d(1, 2, 3), new Point3d(), new Vector3d(0, 1, 0), 2,
         new Point2d(4, 5), 0.5, 50, new PerspectiveCamera.FrustumRecord(0.75));
      // apply sends position, reference, up, zoom (2 about centre 4,5), clip (0.5, 50), then the
      // record's field of view as method 0, and nothing more.
      b = sent(() -> cam.apply(rec));
      assertArrayEquals(new double[] { 1, 2, 3 }, doubles(cmd(b, cam, SET_POSITION), 3));
      assertArrayEquals(new double[] { 0, 0, 0 }, doubles(cmd(b, cam, SET_REFERENCE), 3));
      assertArrayEquals(new double[] { 0, 1, 0 }, doubles(cmd(b, cam, SET_UP), 3));
      assertArrayEquals(new double[] { 2, 4, 5 }, doubles(cmd(b, cam, SET_ZOOM), 3));
      assertArrayEquals(new double[] { 0.5, 50 }, doubles(cmd(b, cam, SET_CLIP), 2));
      assertArrayEquals(new double[] { 0.75 }, doubles(cmd(b, cam, 0), 1)); // setFOV
      assertFalse(b.hasRemaining());
   }

   @Test
   void frustumRecordsInterpolate() {
      CameraRecord.IFrustumRecord p = new PerspectiveCamera.FrustumRecord(1)
         .slerp(new PerspectiveCamera.FrustumRecord(3), 0.25);
      // Linear: 1 + 0.25*(3 - 1) = 1.5, and 1.6 lies outside the 0.05 tolerance.
      assertTrue(p.tolEquals(new PerspectiveCamera.FrustumRecord(1.5), 1e-12));
      assertFalse(p.tolEquals(new PerspectiveCamera.FrustumRecord(1.6), 0.05));
      OrthoCamera.FrustumRecord o = new OrthoCamera.FrustumRecord(2);
      // 2 + 0.5*(6 - 2) = 4.
      assertEquals(new OrthoCamera.FrustumRecord(4), o.slerp(new OrthoCamera.FrustumRecord(6), 0.5));
      // records of another projection are not interpolated
      assertSame(o, o.slerp(p, 0.5));
   }

   @Test
   void screenDepthSpansNearToFar() {
      OrthoCamera cam = new OrthoCamera(new Point3d(0, 0, 10), new Point3d(), new Vector3d(0, 1, 0), 1, 11, 5);
      PerspectiveCamera persp = new PerspectiveCamera(new Point3d(0, 0, 10), new Point3d(), new Vector3d(0, 1, 0), 1, 11, 60);
      reply(1, 11); // near and far clip
      assertEquals(0, cam.calcScreenZValue(1), 1e-12);
      // Orthographic depth is linear: (6 - 1)/(11 - 1) = 0.5.
      assertEquals(0.5, cam.calcScreenZValue(6), 1e-12);
      assertEquals(1, cam.calcScreenZValue(11), 1e-12);
      assertEquals(0, persp.calcScreenZValue(1), 1e-12);
      // The perspective values fit (1/near - 1/z)/(1/near - 1/far): (1 - 0.5)/(1 - 1/11) = 0.55.
      assertEquals(0.55, persp.calcScreenZValue(2), 1e-12);
      assertEquals(1, persp.calcScreenZValue(11), 1e-12);
   }

   @Test
   void viewFrustaFollowScreenToWorldMatrix() {
      View view = new View(new OrthoCamera(new Point3d(0, 0, 10), new Point3d(), new Vector3d(0, 1, 0), 1, 11, 5));
      // screen to world: x, y kept, depth 0..1 to z 0..-10, w = 1
      reply(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, -10, 0, 0, 0, 0, 1);
      // The rectangle from (0,0) to (2,2) spans x and y 0..2 and z 0..-10, so x=3 and z=-11 fall
      // outside.
      ConvexHull box = view.toFrustum(new Point2d(0, 0), new Point2d(2, 2)).toConvexHull();
      assertTrue(box.contains(new Point3d(1, 1, -5), 1e-9));
      assertFalse(box.contains(new Point3d(3, 1, -5), 1e-9));
      assertFalse(box.contains(new Point3d(1, 1, -11), 1e-9));
      ConvexHull point = view.toFrustum(new Point2d(5, 5), 1).toConvexHull();
      // A frustum of size 1 about (5,5) reaches one unit each way: 5.9 and 4.1 are inside, 6.1 is
      // outside.
      assertTrue(point.contains(new Point3d(5.9, 4.1, -1), 1e-9));
      assertFalse(point.contains(new Point3d(6.1, 5, -1), 1e-9));
      ConvexHull inf = view.toInfiniteFrustum(new Point2d(5, 5), 1);
      // The infinite frustum has only its four side planes, so depth -1000 is inside while y=6.5
      // is not.
      assertEquals(4, inf.getPlanes().length);
      assertTrue(inf.contains(new Point3d(5, 5, -1000), 1e-9));
      assertFalse(inf.contains(new Point3d(5, 6.5, -5), 1e-9));
   }
}
