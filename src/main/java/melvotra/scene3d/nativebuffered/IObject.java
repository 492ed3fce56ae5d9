package melvotra.scene3d.nativebuffered;

import melvotra.geometry.AABox;
import melvotra.io.nativexfer.INativeObject;

/** A native scene object with visibility and bounds. */
public interface IObject extends INativeObject {

   public void setVisible(boolean visible);

   public boolean isVisible();

   /** @return The object's current axis-aligned bounds */
   public AABox getBoundingBox();
}
