package melvotra.scene3d.nativebuffered;

import java.io.IOException;
import java.util.Map;
import java.util.function.Function;

import melvotra.image.IImage;
import melvotra.io.nativexfer.ANativelyMirrored;
import melvotra.io.nativexfer.INativeStream;
import melvotra.io.nativexfer.InvokeNatively;
import melvotra.scene3d.GeomWriter;
import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.MatChannel;
import melvotra.scene3d.geom.Texture;
import melvotra.util.ListMap;

/*******************************************************************************
 * Native mirror of an {@link IMatAttrs} material. Maintains the
 * {@link NativeImage} representations of the {@link IImage} instances used by
 * the material, and rebuilds them on request.
 */
public class NativeMaterial extends ANativelyMirrored {

   private IMatAttrs d_material;
   private Map<IImage, NativeImage> d_nimageMap;

   public NativeMaterial(IMatAttrs material) {

      d_material = material;
      // Keys are the IImage instances of the material's textures, and values are the shared native
      // images.
      d_nimageMap = new ListMap<>();

      // The image map is filled before nativeConstructed, so a write of the material data can
      // resolve every image.
      updateNativeImages();
      this.nativeConstructed(NativeMaterial.class);
   }

   /*
    * Any new objects that are created via an InvokeNatively constructor
    * variation that takes the InvokeNatively instance should first pass it
    * along as the super-class argument.
    */
   protected NativeMaterial(InvokeNatively invoker) {

      super(invoker);
   }

   @Override
   public Class resolveNativeClass() {

      return NativeMaterial.class;
   }

   public IMatAttrs getObject() {

      return d_material;
   }

   @Override
   public boolean equals(Object obj) {

      if (obj == this) {
         return true;
      }
      if (obj instanceof NativeMaterial) {
         NativeMaterial nmat = (NativeMaterial) obj;
         // Equality and hashCode depend only on the wrapped material, so mirrors of equal
         // materials are equal whatever their image maps hold.
         return nmat.d_material.equals(d_material);
      }
      return false;
   }

   @Override
   public int hashCode() {

      return 0x33f8ffa ^ d_material.hashCode();
   }

   /**
    * Returns null when the channel has no texture or the texture has no image. It also returns
    * null for an image added to the material since the last update().
    */
   public NativeImage getNativeImage(MatChannel channel) {

      Texture tex = d_material.getTexture(channel);
      if (tex == null || tex.image == null) {
         return null;
      }
      return d_nimageMap.get(tex.image);
   }

   /**
    * Writes the data associated with the material to the specified
    * {@link INativeStream}. All images are replaced with the appropriate
    * respective {@link NativeImage} instances, using
    * {@link NativeGeomWriterOutput#writeObject(Object)}.
    */
   @Override
   public void writeNativeData(INativeStream stream) {

      NativeGeomWriterOutput out = new NativeGeomWriterOutput(stream) {

         @Override
         public void writeObject(Object obj) throws IOException {

            // Textures go back through GeomWriter with this same output, so the images inside them
            // also come through writeObject and get replaced.
            if (obj instanceof Texture) {
               GeomWriter.write(this, (Texture) obj);
            } else {
               if (obj instanceof IImage) {
                  // An image with no mapping is written as null.
                  obj = d_nimageMap.get(obj);
               }
               super.writeObject(obj);
            }
         }
      };
      try {
         GeomWriter.write(out, d_material);
      } catch (IOException e) {
         e.printStackTrace();
         // With assertions enabled a write failure stops here; otherwise only the trace is
         // printed.
         assert false;
      }
   }

   /**
    * Rebuilds the mappings from the images used by the material to their
    * native representations, obtained through {@link NativeImageMgr}.
    */
   private void updateNativeImages() {

      // Always start out by clearing existing mappings and rebuilding them.
      d_nimageMap.clear();

      // NativeImageMgr supplies the NativeImage for each image, rather than a new one being
      // constructed here.
      Function<IImage, NativeImage> factory = (image) -> {
         return NativeImageMgr.getImage(image);
      };

      // Every channel is scanned. computeIfAbsent fetches an image used by several channels only
      // once.
      for (MatChannel channel : MatChannel.values()) {
         final Texture tex = d_material.getTexture(channel);
         if (tex != null && tex.image != null) {
            // Each distinct image is mapped only once.
            d_nimageMap.computeIfAbsent(tex.image, factory);
         }
      }
   }

   /**
    * Can be called to reflect a new state of the underlying {@link IMatAttrs}
    * that this instance represents. The image mappings are rebuilt and the
    * material is marked for updating on the native side.
    */
   public void update() {

      updateNativeImages();
      // The material is marked dirty after remapping, so the next native write uses the new
      // images.
      markNativeDirty();
   }
}
