package melvotra.scene3d.nativebuffered;

/** A render surface with its own pixels (a window or a component). */
public interface IConcreteRenderSurface extends IRenderSurface {

   /** @return The depth value at the screen position */
   public float getZValue(int x, int y);
}
