package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.ANativeObject;
import melvotra.io.nativexfer.InvokeNatively;
import melvotra.io.nativexfer.Native;

/**
 * Manages a set of {@link IRenderComponent} instances, laying them all out
 * on top of each other. Placement is controlled by the <code>FLAG_</code>
 * options passed when adding a component.
 */
public class OverlayLayout extends ANativeObject implements ILayoutManager {

   /**
    * Flags are bit values combined with |. For example, FLAG_ANCHOR_TOP | FLAG_ANCHOR_LEFT = 10.
    */
   public static final int FLAG_FIXED_RATIO = 1;
   public static final int FLAG_ANCHOR_TOP = 2;
   public static final int FLAG_ANCHOR_BOTTOM = 4;
   public static final int FLAG_ANCHOR_LEFT = 8;
   public static final int FLAG_ANCHOR_RIGHT = 16;

   public OverlayLayout() {

   }

   /*
    * Any new objects that are created via an InvokeNatively constructor
    * variation that takes the InvokeNatively instance should first pass it
    * along as the super-class argument.
    */
   protected OverlayLayout(InvokeNatively invoker) {

      super(invoker);
   }

   @Override
   public Class resolveNativeClass() {

      return OverlayLayout.class;
   }

   public void add(IRenderComponent c) {

      // 0 selects no placement flags.
      this.add(c, 0);
   }

   public void add(IRenderComponent c, int placementOpts) {

      // Both weights default to 1.
      this.add(c, placementOpts, 1, 1);
   }

   public void add(IRenderComponent c, int placementOpts, float hWeight,
      float vWeight) {

      // Methods are sent by ordinal, so the order of the Methods constants must not change.
      Native.manager.execMethod(OverlayLayout.class, this,
         Methods.add.ordinal(),
            c,
            placementOpts,
            hWeight,
            vWeight);
   }

   public void remove(IRenderComponent c) {

      Native.manager.execMethod(OverlayLayout.class, this,
         Methods.remove.ordinal(), c);
   }

   public void clear() {

      Native.manager.execMethod(OverlayLayout.class, this,
         Methods.clear.ordinal());
   }

   private enum Methods {
      add,
      remove,
      clear;
   }
}
