package melvotra.scene3d;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectOutput;

import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.MatChannel;
import melvotra.scene3d.geom.Texture;

/**
 * Writes materials and textures to an {@link ObjectOutput}. Textures and images
 * go through {@link ObjectOutput#writeObject(Object)}, so an output may replace
 * them (the native output sends images as native image keys).
 */
public class GeomWriter {

   private GeomWriter() {
   }

   /** Writes the texture's image */
   public static void write(ObjectOutput out, Texture tex) throws IOException {

      out.writeObject(tex.image);
   }

   /**
    * Writes the number of channels, then per channel: has-color flag, the ARGB
    * color, has-texture flag, the texture.
    */
   public static void write(ObjectOutput out, IMatAttrs attrs) throws IOException {

      MatChannel[] channels = MatChannel.values();
      // The reader learns from this count how many channel records follow; with DIFFUSE alone it
      // is 1.
      out.writeInt(channels.length);
      for (MatChannel channel : channels) {
         Color c = attrs.getColor(channel);
         // Each optional value is preceded by a flag, so a null costs one boolean and nothing
         // more.
         out.writeBoolean(c != null);
         if (c != null) {
            out.writeInt(c.getRGB());
         }
         Texture tex = attrs.getTexture(channel);
         out.writeBoolean(tex != null);
         if (tex != null) {
            // The order per channel (flag, colour, flag, texture) must match whatever reads it
            // back.
            out.writeObject(tex);
         }
      }
   }
}
