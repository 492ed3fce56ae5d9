package melvotra.scene3d.nativebuffered;

import java.io.Serializable;
import java.util.function.Function;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Util3D;
import melvotra.io.nativexfer.ABufferedNativeStream;
import melvotra.io.nativexfer.InvokeNatively;
import melvotra.io.nativexfer.Native;
import melvotra.util.theUtil;

public class PerspectiveCamera extends Camera {

   /** Maximum field of view, in radians. */
   private static final double s_maxFOVRad = 2.9845130209103035;

   /** Minimum far clip distance. */
   private static final double s_minFarClip = 10000.0;

   /** Maximum nearClip that this object will try to set. */
   private static final double s_maxNearClip = 0.1;

   /** The FOV to set when {@link #reset} is executed. */
   private double d_resetFovRad;

   private PerspectiveCamera() {

   }

   public PerspectiveCamera(Point3d position, Point3d reference, Vector3d up,
      double nearClip, double farClip, double fovDegrees) {

      super(position, reference, up, nearClip, farClip);

      // The angle is kept in radians, both for the native side and for the next reset.
      d_resetFovRad = Math.toRadians(fovDegrees);
      setFOV(d_resetFovRad);
   }

   /*
    * Any new objects that are created via an InvokeNatively constructor
    * variation that takes the InvokeNatively instance should first pass it
    * along as the super-class argument.
    */
   protected PerspectiveCamera(InvokeNatively invoker) {

      super(invoker);
   }

   @Override
   public Class resolveNativeClass() {

      return PerspectiveCamera.class;
   }

   @Override
   public Camera createCopyCam() {

      PerspectiveCamera c = new PerspectiveCamera();
      c.setCopyCam(this);
      return c;
   }

   private enum Methods {
      setFOV,
      getFOV;
   }

   /**
    * Sets the field of view for this perspective camera, in radians. The value
    * is also used on the next {@link #reset}.
    * @param fovRad Value to set, in radians.
    */
   public void setFOV(double fovRad) {

      // This also replaces the reset FOV, so a later reset keeps the last FOV set, not the one
      // given at construction.
      d_resetFovRad = fovRad;
      Native.manager.execMethod(PerspectiveCamera.class, this,
         Methods.setFOV, fovRad);
   }

   /**
    * The Camera's field of view in radians.
    * @return FOV in radians
    */
   public double getFOV() {

      return Native.manager.exec(PerspectiveCamera.class, this,
         Methods.getFOV, ABufferedNativeStream::readDouble);
   }

   protected double getMinZoom() {

      return 0.25;
   }

   @Override
   protected Point3d constrainPointToView(Point3d toConstrain,
                                          Point3d anchorPoint) {

      // The anchor is given the view-space depth of toConstrain. This keeps it at the same z in
      // view space rather than on the eye ray through toConstrain.
      Point3d vcPoint = worldToView(toConstrain);
      Point3d vaPoint = worldToView(anchorPoint);
      vaPoint.z = vcPoint.z;
      return viewToWorld(vaPoint);
   }

   /**
    * Computes a screen depth value for a Z value in the current perspective
    * projection.
    * @param camZ Camera Z coordinate
    * @return Normalized depth value; NDC -1 to 1 => 0 to 1
    */
   @Override
   protected double calcScreenZValue(double camZ) {

      // Perspective depth with camZ as a positive distance. Near 1, far 11: camZ 1 -> 0, 2 ->
      // 0.55, 11 -> 1. Precision is spent mostly near the near clip, and camZ 0 divides by zero.
      double lf = getFarClip();
      double ln = getNearClip();
      double oo_fmn = 1.0 / (lf - ln);
      double m22 = -(lf + ln) * oo_fmn;
      double m23 = -2.0 * ln * lf * oo_fmn;
      return 0.5 * (-m22 - m23 / -camZ) + 0.5;
   }

   /**
    * Ensures that the box has at least the given size before a reset.
    */
   @Override
   public AABox ensureValidForReset(AABox toExtend, double minSize) {

      return toExtend.ensureValidSize(minSize, 1e-6);
   }

   @Override
   public double getSubjectSize() {

      // The angle times the distance approximates the width seen at the camera's distance. For
      // example, 1 rad at distance 10 gives 10.
      return getFOV() * getDistance();
   }

   /**
    * Places the camera so that the bounding sphere of the given box fits the
    * reset field of view, looking along the given view vector.
    */
   @Override
   protected void reset(Vector3d view, Vector3d up, AABox bounds, int vwidth,
      int vheight, boolean doFullZoom) {

      super.reset(view, up, bounds, vwidth, vheight, doFullZoom);

      // view and up must be perpendicular, to within 1e-4 rad.
      assert (Math.abs(view.angle(up) - Math.PI * 0.5) <= 1E-4);

      // The stored reset FOV is restored before the eye distance is computed from it.
      setFOV(d_resetFovRad);

      Point3d min = bounds.getMin();
      Point3d max = bounds.getMax();
      double radius = min.distance(max) * 0.5;
      Point3d center = new Point3d();
      center.add(min, max);
      center.scale(0.5);

      // The distance is chosen so the bounding sphere spans half the FOV from the center. A radius
      // of 1 with a 90 degree FOV gives 1 / sin(45 degrees), about 1.414.
      double newEyeDist = radius / Math.sin(getFOV() * 0.5);
      Vector3d nview = new Vector3d(view);
      nview.normalize();
      nview.scale(newEyeDist);
      Point3d r = new Point3d();
      // eye = center - normalized view * distance.
      r.sub(center, nview);
      setPosition(r);
      setReference(center);
      setUpVector(up);
      fitClipping(bounds);
      markDirty();
   }

   @Override
   public Vector3d getViewVector(Point3d atPoint) {

      Vector3d ret = new Vector3d();
      ret.sub(atPoint, getPosition());
      return ret;
   }

   @Override
   public Function<Point3d, Vector3d> getViewVectorFunction() {

      final Point3d pos = this.getPosition();
      // The position is captured once; later camera moves are not reflected.
      return atPoint -> Util3D.vector(pos, atPoint);
   }

   /**
    * A frustum record class for tweaking the FOV
    */
   public static class FrustumRecord implements CameraRecord.IFrustumRecord, Serializable {

      private static final long serialVersionUID = 1L;

      /** Our field of view */
      public final double fov;

      public FrustumRecord(double f) {

         fov = f;
      }

      @Override
      public boolean equals(Object o) {

         return o == this
            || o instanceof FrustumRecord && ((FrustumRecord) o).fov == fov;
      }

      @Override
      public boolean tolEquals(CameraRecord.IFrustumRecord o, double tol) {

         return o == this
            || o instanceof FrustumRecord && theUtil.eq(fov,
               ((FrustumRecord) o).fov, tol);
      }

      @Override
      public CameraRecord.IFrustumRecord slerp(CameraRecord.IFrustumRecord end, double frac) {

         // A record of another camera type is returned unchanged. Otherwise the FOV is
         // interpolated linearly.
         if (!(end instanceof FrustumRecord)) {
            return this;
         }
         FrustumRecord endRecord = (FrustumRecord) end;
         return new FrustumRecord(theUtil.lerp(fov, endRecord.fov, frac));
      }
   }

   @Override
   public CameraRecord capture() {

      return new CameraRecord(getPosition(), getReference(), getUpVector(),
         getZoom(), getZoomLoc(), getNearClip(), getFarClip(),
         new FrustumRecord(getFOV()));
   }

   @Override
   public void apply(CameraRecord record) {

      super.apply(record);
      // Records from other camera types restore only the base camera state.
      if (record.frustum instanceof FrustumRecord) {
         setFOV(((FrustumRecord) record.frustum).fov);
      }
   }

}
