package melvotra.scene3d.nativebuffered;

import java.awt.Color;

import javax.vecmath.Matrix4d;

import melvotra.geometry.GeomConstants;
import melvotra.io.nativexfer.InvokeNatively;
import melvotra.io.nativexfer.Native;

/**
 * Origin marker whose transform and color are held on the native side and read back from it.
 */
public class OriginDisp extends Object3D implements IRenderable {

   private enum Methods {
      setTransform,
      getTransform,
      setColor,
      getColor,
      setVisible,
      isVisible;
   }

   private void exec(Methods method, Object... args) {

      Native.manager.execMethod(OriginDisp.class, this, method, args);
   }

   private <T> T execGet(Methods method, Class<T> retClass, Object... args) {

      return Native.manager.execGet(OriginDisp.class, this, method, retClass,
         args);
   }

   static {
      // Types are registered once, when the class loads, before any instance sends its arguments
      // to the native side.
      nb3dUtil.registerTypes();
   }

   public OriginDisp() {
      this(GeomConstants.IDENTITY4d);
   }

   public OriginDisp(Matrix4d dispTransform) {

      // New displays start visible, in black, with the given transform.
      setVisible(true);
      setColor(Color.BLACK);
      setTransform(dispTransform);
   }

   /*
    * Any new objects that are created via an InvokeNatively constructor
    * variation that takes the InvokeNatively instance should first pass it
    * along as the super-class argument.
    */
   protected OriginDisp(InvokeNatively invoker) {

      super(invoker);
   }

   @Override
   public Class resolveNativeClass() {

      return OriginDisp.class;
   }

   /**
    * Sets the transform of the origin display.
    * @param xform Transform to use, or <code>null</code> for the identity
    */
   public void setTransform(Matrix4d xform) {

      // A null transform is replaced by the identity, so null is never sent.
      if (xform == null) {
         xform = GeomConstants.IDENTITY4d;
      }
      exec(Methods.setTransform, xform);
   }

   /**
    * Accessor for the transform applied by {@link #setTransform(Matrix4d)}.
    * @return The current transform
    */
   public Matrix4d getTransform() {

      // The transform is read back from the native side as a Matrix4d.
      return execGet(Methods.getTransform, Matrix4d.class);
   }

   /**
    * Sets the color of the origin display.
    * @param color Color to set
    */
   public void setColor(Color color) {

      exec(Methods.setColor, color);
   }

   /**
    * @return The current color of the origin display
    */
   public Color getColor() {

      return execGet(Methods.getColor, Color.class);
   }
}
