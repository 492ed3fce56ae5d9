package melvotra.scene3d.nativebuffered;

import java.io.Serializable;
import java.util.function.Function;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.io.nativexfer.ABufferedNativeStream;
import melvotra.io.nativexfer.InvokeNatively;
import melvotra.io.nativexfer.Native;
import melvotra.util.theUtil;

/**
 * Orthographic camera. Its visible extent is set by a world height instead of a field of view, and
 * the view vector is the same at every point.
 */
public class OrthoCamera extends Camera {

   /**
    * Creates a new Orthographic Camera. Will have no specific position,
    * reference point, directional vector, etc. Those would need to be set
    * post-construction.
    */
   private OrthoCamera() {
   }

   /**
    * Creates an orthographic camera with the given view and world height.
    * @param position Eye position
    * @param reference Reference point
    * @param up Up vector
    * @param nearClip Near clip distance
    * @param farClip Far clip distance
    * @param initHeight Initial world height
    */
   public OrthoCamera(Point3d position, Point3d reference, Vector3d up,
      double nearClip, double farClip, double initHeight) {

      super(position, reference, up, nearClip, farClip);
      setWorldHeight(initHeight);
   }

   /*
    * Any new objects that are created via an InvokeNatively constructor
    * variation that takes the InvokeNatively instance should first pass it
    * along as the super-class argument.
    */
   protected OrthoCamera(InvokeNatively invoker) {

      super(invoker);
   }

   @Override
   public Class resolveNativeClass() {

      return OrthoCamera.class;
   }

   @Override
   public Camera createCopyCam() {

      OrthoCamera c = new OrthoCamera();
      c.setCopyCam(this);
      return c;
   }

   private enum Methods {
      setHeight,
      getHeight;
   }

   /**
    * Sets the world height of this camera; the larger the number is, the
    * more it can see.
    * @param worldHeight New camera world height
    */
   public void setWorldHeight(double worldHeight) {

      Native.manager.execMethod(OrthoCamera.class, this,
         Methods.setHeight, worldHeight);
   }

   /**
    * The camera's world height value.
    * @return Current world height of camera
    */
   public double getWorldHeight() {

      return Native.manager.exec(OrthoCamera.class, this,
         Methods.getHeight, ABufferedNativeStream::readDouble);
   }

   @Override
   protected Point3d constrainPointToView(Point3d toConstrain,
                                          Point3d anchorPoint) {

      // Moves the anchor along the view direction to the depth of toConstrain. The view vector is
      // normalized so the dot products are distances. Eye at origin, view (0,0,-1), toConstrain
      // z=-10, anchor z=-4: 10 - 4 = 6, giving the anchor at z=-10.
      Point3d eyePos = getPosition();
      Vector3d viewVector = getViewVector();
      viewVector.normalize();
      Vector3d fromEyeToConstrain = new Vector3d();
      fromEyeToConstrain.sub(toConstrain, eyePos);
      double distToCPlane = viewVector.dot(fromEyeToConstrain);
      Vector3d eyeToAnchor = new Vector3d();
      eyeToAnchor.sub(anchorPoint, eyePos);
      double distToAPlane = viewVector.dot(eyeToAnchor);
      double planarDist = distToCPlane - distToAPlane;
      Point3d r = new Point3d(viewVector);
      r.scale(planarDist);
      r.add(anchorPoint);
      return r;
   }

   /**
    * Given a camera z value, converts that to a normalized depth value.
    * @param camZ Distance from camera, along the view vector
    * @return Normalized depth value; NDC -1 to 1 => 0 to 1
    */
   @Override
   protected double calcScreenZValue(double camZ) {

      // The mapping from camera depth is linear. Near 1, far 11: camZ 1 -> 0, 6 -> 0.5, 11 -> 1.
      // Equal near and far clip divides by zero.
      double nearToFar = getFarClip() - getNearClip();
      double oo_ftn = 1.0 / nearToFar;
      double pval = (2 * camZ - (getFarClip() + getNearClip())) * oo_ftn;
      return 0.5 * pval + 0.5;
   }

   @Override
   public double getSubjectSize() {

      return getWorldHeight();
   }

   @Override
   protected void reset(Vector3d view, Vector3d up, AABox bounds, int vwidth,
      int vheight, boolean doFullZoom) {

      super.reset(view, up, bounds, vwidth, vheight, doFullZoom);

      Point3d min = bounds.getMin();
      Point3d max = bounds.getMax();
      Point3d center = Util3D.getMidPoint(min, max);

      final Vector3d nview = Util3D.normalize(view);

      final Vector3d diagVec = Util3D.vector(min, max);
      double newHeight;
      // Without a usable viewport size, or on a full zoom, the height is the whole box diagonal
      // plus 5%. So it fits from any direction.
      if (vwidth == 0 || vheight == 0 || doFullZoom) {
         // No usable viewport size: fit to the box diagonal.
         newHeight = diagVec.length() * 1.05;
      } else {
         // The box corners are moved into a frame on a plane through the center, normal to the
         // view. Their x/y extent is then fitted to the viewport's aspect. Example: extent 4 x 2
         // in an 800x600 viewport gives ratio 0.5 < 0.75, so dim = 4 * 0.75 = 3 and the height is
         // 3.3.
         Matrix4d mat =
            Util.getWorldToLocalXform(new Plane3d(nview, center));
         Point3d[] boundsVerts = bounds.getVerts(false);
         for (Point3d v : boundsVerts) {
            // transform changes each corner in place, which is why the corners are rebuilt into a
            // new box.
            mat.transform(v);
         }
         AABox newBounds = new AABox(boundsVerts);
         Vector3d nDiag = Util3D.vector(newBounds.getMin(), newBounds.getMax());
         double rhvPRatio = nDiag.y / nDiag.x;
         double rhvDRatio = vheight / (double) vwidth;
         double dim;
         if (rhvPRatio >= rhvDRatio) {
            dim = nDiag.y;
         } else {
            dim = nDiag.x * rhvDRatio;
         }
         newHeight = dim * 1.1; // Pad it a bit
      }

      double centerDist = diagVec.length() * 0.5 * 1.1;
      // Pad it by 10% so the object isn't perfectly spanning the fitted area.

      Point3d eyePos = new Point3d();
      // eye = center - nview * centerDist. A box diagonal of 10 puts the eye 5.5 back from the
      // center.
      eyePos.scale(centerDist, nview);
      eyePos.sub(center, eyePos);
      setWorldHeight(newHeight);
      setPosition(eyePos);

      setUpVector(up);
      setReference(center);
      fitClipping(bounds);
      markDirty();
   }

   @Override
   public Vector3d getViewVector(Point3d atPoint) {

      return getViewVector();
   }

   @Override
   public Function<Point3d, Vector3d> getViewVectorFunction() {

      // The view vector is taken once, and the same instance is returned for every point. Later
      // camera changes are not reflected, and changing the vector affects every caller.
      final Vector3d staticView = getViewVector();
      return x -> staticView;
   }

   /**
    * A frustum record for an orthographic camera, keeping track of its world
    * height.
    */
   public static class FrustumRecord implements CameraRecord.IFrustumRecord, Serializable {

      private static final long serialVersionUID = 1L;

      /** Our world height */
      public final double worldHeight;

      public FrustumRecord(double h) {

         worldHeight = h;
      }

      @Override
      public boolean equals(Object o) {

         // Exact comparison of heights; tolEquals gives the tolerant form.
         return o == this || o instanceof FrustumRecord
            && ((FrustumRecord) o).worldHeight == worldHeight;
      }

      @Override
      public boolean tolEquals(CameraRecord.IFrustumRecord o, double tol) {

         return o == this || o instanceof FrustumRecord
            && theUtil.eq(worldHeight, ((FrustumRecord) o).worldHeight, tol);
      }

      @Override
      public CameraRecord.IFrustumRecord slerp(CameraRecord.IFrustumRecord end, double frac) {

         // A record of another camera type is returned unchanged. Otherwise the height is
         // interpolated linearly, so frac 0.5 between 2 and 6 gives 4.
         if (!(end instanceof FrustumRecord)) {
            return this;
         }
         FrustumRecord endRecord = (FrustumRecord) end;
         return new FrustumRecord(
            theUtil.lerp(worldHeight, endRecord.worldHeight, frac));
      }
   }

   @Override
   public CameraRecord capture() {

      // The world height goes into the frustum record so apply can restore it.
      return new CameraRecord(getPosition(), getReference(), getUpVector(),
         getZoom(), getZoomLoc(), getNearClip(), getFarClip(),
         new FrustumRecord(getWorldHeight()));
   }

   @Override
   public void apply(CameraRecord record) {

      super.apply(record);
      // Records from other camera types restore only the base camera state.
      if (record.frustum instanceof FrustumRecord) {
         setWorldHeight(((FrustumRecord) record.frustum).worldHeight);
      }
   }

}
