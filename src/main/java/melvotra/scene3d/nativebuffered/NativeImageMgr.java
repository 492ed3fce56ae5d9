package melvotra.scene3d.nativebuffered;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import melvotra.image.IImage;

/**
 * Hands out one {@link NativeImage} per {@link IImage}. Both are held weakly:
 * an image's native copy lives as long as someone uses it.
 */
public class NativeImageMgr {

   /**
    * The weak keys need IImage's equals/hashCode. Values are wrapped in WeakReference because
    * WeakHashMap holds its values strongly.
    */
   private static final Map<IImage, WeakReference<NativeImage>> s_images = new WeakHashMap<>();

   private NativeImageMgr() {
   }

   /** @return The native image of the image, created on first request */
   public static synchronized NativeImage getImage(IImage image) {

      WeakReference<NativeImage> ref = s_images.get(image);
      // The reference may be cleared while the key remains; a new native image then replaces it.
      NativeImage nimg = ref == null ? null : ref.get();
      if (nimg == null) {
         nimg = new NativeImage(image);
         s_images.put(image, new WeakReference<>(nimg));
      }
      return nimg;
   }
}
