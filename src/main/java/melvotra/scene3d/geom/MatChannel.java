package melvotra.scene3d.geom;

/** The channels of a material that can have a color and a texture. */
public enum MatChannel {
   /**
    * Adding a channel changes GeomWriter's output, which loops over values().
    */
   DIFFUSE
}
