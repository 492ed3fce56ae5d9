package melvotra.scene3d.nativebuffered;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import melvotra.image.IImage;
import melvotra.io.FileSystem;
import melvotra.io.IOUtil;
import melvotra.io.nativexfer.ANativeObject;
import melvotra.io.nativexfer.InvokeNatively;
import melvotra.io.nativexfer.Native;
import melvotra.io.streamsrc.DecryptStreamSrc;
import melvotra.io.streamsrc.IFileSrc;
import melvotra.io.streamsrc.IStreamSrc;
import melvotra.util.Pair;

/*******************************************************************************
 * Provides native handle to an {@link IImage}. This can create a system
 * representation of it that can be used by 3d rendering operations.
 * <p>
 * Instances are created through {@link NativeImageMgr}.
 */
public class NativeImage extends ANativeObject {

   static final long serialVersionUID = 1L;

   private final IImage d_baseImage;

   /**
    * Constructor for use by {@link NativeImageMgr}. New instances should only
    * be created for a corresponding {@link IImage}, and those are handled by
    * that class.
    */
   protected NativeImage(IImage baseImage) {

      d_baseImage = baseImage;

      // Pending native calls are flushed first, so they reach the native side before the image
      // data is associated.
      Native.manager.flush();
      // setData runs through invokeAndWait, so the constructor returns only after the data has
      // been handed over. The filename call below is therefore issued after it.
      Native.invokeAndWait(new Runnable() {

         @Override
         public void run() {
            setData(baseImage);
         }
      });
      // method_setFilename identifies the native method by number, so it must stay in step with
      // the native side.
      Native.manager.execMethod(NativeImage.class, this,
         method_setFilename,
         baseImage.getFilename());
   }

   /**
    * The {@link InvokeNatively} constructor that this class must have.
    * Parameters supplied by it can be passed to {@link ANativeObject}. No other
    * action performed. The caller will perform any state handling itself.
    */
   protected NativeImage(InvokeNatively natively) {

      super(natively);

      d_baseImage = null;
   }

   @Override
   public Class resolveNativeClass() {

      return NativeImage.class;
   }

   /** @return The base image instance that this was representative of */
   public IImage getBaseImage() {

      return d_baseImage;
   }

   /**
    * Hands the image data to the native side: plain files are passed by name,
    * anything else is loaded into a buffer first.
    */
   protected void setData(IImage image) {

      IStreamSrc src = image.getSource();
      boolean bDecrypted = false;
      // A decrypting source is unwrapped so that its underlying source is handed over. bDecrypted
      // is passed along with it so the native side knows the data still needs decrypting.
      if (src instanceof DecryptStreamSrc) {
         bDecrypted = true;
         src = ((DecryptStreamSrc) src).getBaseSource();
      }
      // Only sources on a FileSystem are passed by name. Any other source, including file sources
      // on other file system types, is read into a buffer.
      if (src instanceof IFileSrc
         && ((IFileSrc) src).getFileSystem() instanceof FileSystem) {
         associateFilename(this.getKey(), ((IFileSrc) src).getFilename(), bDecrypted);
      } else {
         Pair<ByteBuffer, Boolean> bufWithDir = null;
         try {
            // The buffer is in native byte order. v2 of the pair is passed on as bDirect.
            bufWithDir = IOUtil.loadData(src, 0, true,
               ByteOrder.nativeOrder());
         } catch (IOException e) {
            // On a read failure the trace is printed and no buffer is associated, so the image
            // gets no data on the native side.
            e.printStackTrace();
         }

         if (bufWithDir != null) {
            associateBuffer(getKey(), bufWithDir.v1, bDecrypted,
               bufWithDir.v2);
         }
      }
   }

   private static final int method_setFilename = 1;

   private native void associateFilename(int key, String filename,
      boolean bDecrypted);

   private native void associateBuffer(int key, ByteBuffer buf,
      boolean bDecrypted, boolean bDirect);

}
