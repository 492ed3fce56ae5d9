package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.INativeObject;

/** A native component that can be laid out on a render surface. */
public interface IRenderComponent extends INativeObject {

   public void setVisible(boolean visible);

   public boolean isVisible();
}
