package melvotra.scene3d.geom;

import java.awt.Color;

/** The attributes of a material, per channel. Used as a key: implementations need equals/hashCode. */
public interface IMatAttrs {

   /** @return The texture of the channel, or null */
   public Texture getTexture(MatChannel channel);

   /** @return The color of the channel, or null */
   public Color getColor(MatChannel channel);
}
