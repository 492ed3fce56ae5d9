package melvotra.scene3d.geom;

/** A material. */
public interface IMaterial {

   /** @return The attributes of the material */
   public IMatAttrs getAttributes();
}
