package melvotra.scene3d.nativebuffered;

import melvotra.geometry.AABox;
import melvotra.io.nativexfer.ABufferedNativeStream;
import melvotra.io.nativexfer.ANativeObject;
import melvotra.io.nativexfer.InvokeNatively;
import melvotra.io.nativexfer.Native;

/*******************************************************************************
 * Allows the ability to transfer methods needed by back-end object classes.
 */
public class Object3D extends ANativeObject implements IObject {

   public Object3D() {
   }

   /*
    * Any new objects that are created via an InvokeNatively constructor
    * variation that takes the InvokeNatively instance should first pass it
    * along as the super-class argument.
    */
   protected Object3D(InvokeNatively natively) {

      super(natively);
   }

   @Override
   public Class resolveNativeClass() {

      return Object3D.class;
   }

   /**
    * The constants are passed to the native manager to select the native method, so they must stay
    * in step with the native side.
    */
   private enum Methods {

      getBounds,

      setVisible,

      isVisible;
   }

   /**
    * Sets the object's visibility status. If visibility is turned off, the
    * object will not be drawn.
    */
   public void setVisible(boolean visible) {

      Native.manager.execMethod(Object3D.class, this,
         Methods.setVisible, visible);
   }

   /**
    * @return Whether the object is currently visible (true) or not (false)
    */
   public boolean isVisible() {

      // The answer is read back from the native reply as a boolean.
      return Native.manager.exec(Object3D.class, this,
         Methods.isVisible, ABufferedNativeStream::readBoolean);
   }

   /**
    * @return A newly created axis-aligned bounding box representative of the
    *    object in its current state.
    */
   public AABox getBoundingBox() {

      // A fresh calculator is used so that the box holds only this object's bounds.
      return getBounds(new BoundsCalculator()).getBounds();
   }

   /**
    * Has the native side apply the bounds of this object to the
    * {@link BoundsCalculator} instance passed in. This can be used to combine
    * bounding boxes from multiple instances.
    * @param bc BoundsCalculator to use
    * @return The {@link BoundsCalculator} instance passed in, with edits
    *    applied.
    */
   public BoundsCalculator getBounds(BoundsCalculator bc) {

      // The native side edits bc in place. The same instance is returned so one calculator can be
      // passed through several objects in turn.
      Native.manager.execMethod(Object3D.class, this,
         Methods.getBounds,
            bc);
      return bc;
   }
}
