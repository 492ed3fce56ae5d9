package melvotra.scene3d.nativebuffered;

/** A rectangle of a render surface in OpenGL convention: (0,0) is bottom left. */
public class Viewport {

   /**
    * (x, y) is the bottom-left corner. The rectangle spans x to x+width and y to y+height.
    */
   public final int x, y, width, height;

   public Viewport(int x, int y, int width, int height) {

      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
   }
}
