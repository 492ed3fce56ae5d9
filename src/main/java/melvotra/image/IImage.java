package melvotra.image;

import java.awt.image.BufferedImage;

import melvotra.io.streamsrc.IStreamSrc;

/** An image, by its data source. Used as a map key: implementations need equals/hashCode. */
public interface IImage {

   /** @return The image decoded into a BufferedImage */
   public BufferedImage toBufferedImage();

   /** @return The image file name (for display) */
   public String getFilename();

   /** @return The source the image data is read from */
   public IStreamSrc getSource();
}
