package melvotra.scene3d.nativebuffered;

import java.io.Serializable;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** A snapshot of a camera's state, as taken by {@link Camera#capture()}. */
public class CameraRecord implements Serializable {

   /**
    * To serialize a record, the frustum implementation must also be Serializable, since
    * IFrustumRecord does not require it.
    */
   private static final long serialVersionUID = 1L;

   /** The projection-specific part of a camera's state */
   public interface IFrustumRecord {

      /** @return Whether both records are equal within the tolerance */
      public boolean tolEquals(IFrustumRecord other, double tol);

      /** @return The record a fraction of the way from this one to end */
      public IFrustumRecord slerp(IFrustumRecord end, double frac);
   }

   /**
    * The constructor keeps the given points and vectors themselves, so later changes to those
    * objects show in the record.
    */
   public final Point3d loc;
   public final Point3d ref;
   public final Vector3d up;
   public final double zoom;
   public final Point2d zoomLoc;
   public final double near;
   public final double far;
   public final IFrustumRecord frustum;

   public CameraRecord(Point3d loc, Point3d ref, Vector3d up, double zoom,
      Point2d zoomLoc, double near, double far, IFrustumRecord frustum) {

      this.loc = loc;
      this.ref = ref;
      this.up = up;
      this.zoom = zoom;
      this.zoomLoc = zoomLoc;
      this.near = near;
      this.far = far;
      this.frustum = frustum;
   }
}
