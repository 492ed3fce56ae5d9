package melvotra.scene3d.geom;

import melvotra.image.IImage;

/** A texture of a material channel. */
public class Texture {

   /** The image of the texture */
   public IImage image;
}
