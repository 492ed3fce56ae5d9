package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.ABufferedNativeStream;
import melvotra.io.nativexfer.InvokeNatively;
import melvotra.io.nativexfer.Native;

/**
 * A {@link RenderPanel} layer whose color and depth buffers can be saved and
 * restored.
 */
public class QuickSaveRestoreLayer extends RenderPanel {

   /**
    * The constants are passed to the native manager to select the native method, so they must stay
    * in step with the native side.
    */
   private enum Methods {
      setColorEnabled,
      isColorEnabled,
      setDepthEnabled,
      isDepthEnabled;
   }

   public QuickSaveRestoreLayer() {

      super();
   }

   /*
    * Any new objects that are created via an InvokeNatively constructor
    * variation that takes the InvokeNatively instance should first pass it
    * along as the super-class argument.
    */
   protected QuickSaveRestoreLayer(InvokeNatively invoker) {

      super(invoker);
   }

   @Override
   public Class resolveNativeClass() {

      return QuickSaveRestoreLayer.class;
   }

   /**
    * If enabled, saves and restores the color buffer in this layer.
    * @param enabledState The new enabled or disabled state
    */
   public void setColorEnabled(boolean enabledState) {

      // The flag is held on the native side. isColorEnabled reads it back from there, not from a
      // Java field.
      Native.manager.execMethod(QuickSaveRestoreLayer.class, this,
         Methods.setColorEnabled, enabledState);
   }

   /**
    * @return Whether the color buffer is in use by this layer.
    */
   public boolean isColorEnabled() {

      return Native.manager.exec(QuickSaveRestoreLayer.class, this,
         Methods.isColorEnabled, ABufferedNativeStream::readBoolean);
   }

   /**
    * If enabled, saves and restores the depth buffer in this layer.
    * @param enabledState The new enabled or disabled state
    */
   public void setDepthEnabled(boolean enabledState) {

      // The flag is held on the native side. It is independent of the color flag, so either buffer
      // can be saved alone.
      Native.manager.execMethod(QuickSaveRestoreLayer.class, this,
         Methods.setDepthEnabled, enabledState);
   }

   /**
    * @return Whether the depth buffer is in use by this layer.
    */
   public boolean isDepthEnabled() {

      return Native.manager.exec(QuickSaveRestoreLayer.class, this,
         Methods.isDepthEnabled, ABufferedNativeStream::readBoolean);
   }

}
