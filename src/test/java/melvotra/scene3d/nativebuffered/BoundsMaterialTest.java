/*
 * Tests the commands that BoundsCalculator, NativeMaterial and NativeImageMgr send to the native
 * side. Wire's helpers capture the bytes written while a lambda runs and queue faked replies. The
 * bounds test checks the coordinates and keys sent for points, boxes and objects, and reads a box
 * back from a reply. The material tests check that two materials using the same IImage share one
 * NativeImage, and that encrypted image data is passed on undecrypted.
 */
package melvotra.scene3d.nativebuffered;

import static melvotra.scene3d.nativebuffered.Wire.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import melvotra.geometry.AABox;
import melvotra.image.IImage;
import melvotra.io.FileSystem;
import melvotra.io.streamsrc.DecryptStreamSrc;
import melvotra.io.streamsrc.IFileSrc;
import melvotra.io.streamsrc.IStreamSrc;
import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.MatChannel;
import melvotra.scene3d.geom.Texture;

class BoundsMaterialTest {

   /** faked replies must not reach other tests, which read the stand-in's zeros */
   @AfterEach
   void clearReplies() { reply(); }

   @Test
   void boundsSendCoordinates() {
      BoundsCalculator bc = new BoundsCalculator();
      // Method 3 on the calculator carries a point's three doubles, method 4 a box's min and max,
      // and method 5 a count followed by object keys.
      ByteBuffer b = sent(() -> bc.add(new Point3d(1, 2, 3)));
      assertArrayEquals(new double[] { 1, 2, 3 }, doubles(cmd(b, bc, 3), 3));
      b = sent(() -> bc.add(new AABox(new Point3d(-1, -2, -3), new Point3d(4, 5, 6))));
      assertArrayEquals(new double[] { -1, -2, -3, 4, 5, 6 }, doubles(cmd(b, bc, 4), 6));
      Object3D o1 = new Object3D(), o2 = new Object3D();
      b = cmd(sent(() -> bc.add(o1, o2)), bc, 5);
      assertArrayEquals(new int[] { 2, o1.getKey(), o2.getKey() }, new int[] { b.getInt(), b.getInt(), b.getInt() });

      // getBounds sends method 0 on the object, with the calculator's key as its argument.
      assertEquals(bc.getKey().intValue(), cmd(sent(() -> o1.getBounds(bc)), o1, 0).getInt());
      // The faked values become the box read back; only its minimum is checked.
      reply(-1, -2, -3);
      AABox box = o1.getBoundingBox();
      assertEquals(new Point3d(-1, -2, -3), box.getMin());
   }

   static IImage image(String name) {
      IFileSrc src = new IFileSrc() {
         // Fails the test if the loader opens the stream instead of going by the filename.
         public InputStream openStream() { throw new AssertionError("a plain file goes by name"); }
         public String getFilename() { return name; }
         public Object getFileSystem() { return new FileSystem(); }
      };
      return new IImage() {
         public BufferedImage toBufferedImage() { return null; }
         public String getFilename() { return name; }
         public IStreamSrc getSource() { return src; }
      };
   }

   @Test
   void encryptedImageDataIsHandedOnUndecrypted() {
      // flagged for decryption, so the native side gets the encrypted bytes, not the cipher's output
      int[] opened = { 0 };
      // The cipher is null; opened counts reads of the raw source, and openStream is overridden to
      // fail, so only undecrypted bytes can be read.
      IStreamSrc src = new DecryptStreamSrc(() -> { opened[0]++; return new ByteArrayInputStream(new byte[4]); }, null) {
         public InputStream openStream() { throw new AssertionError("the native side decrypts"); }
      };
      NativeImageMgr.getImage(new IImage() {
         public BufferedImage toBufferedImage() { return null; }
         public String getFilename() { return "tex/secret.png"; }
         public IStreamSrc getSource() { return src; }
      });
      // The raw source was opened exactly once.
      assertEquals(1, opened[0]);
   }

   static IMatAttrs attrs(Color c, IImage img) {
      Texture tex = new Texture();
      tex.image = img;
      return new IMatAttrs() {
         // Only DIFFUSE has a texture and a colour; every other channel returns null.
         public Texture getTexture(MatChannel ch) { return ch == MatChannel.DIFFUSE ? tex : null; }
         public Color getColor(MatChannel ch) { return ch == MatChannel.DIFFUSE ? c : null; }
      };
   }

   /** Checks the material update command: channels, then color and texture (image key) per channel */
   static void assertUpdate(ByteBuffer b, NativeMaterial mat, Color c, NativeImage img) {
      // Command 2 is the update.
      assertEquals(2, b.get());
      assertEquals(mat.getKey().intValue(), b.getInt());
      assertEquals(MatChannel.values().length, b.getInt());
      for (MatChannel ch : MatChannel.values()) {
         boolean diffuse = ch == MatChannel.DIFFUSE;
         // Per channel: a flag byte and, if set, the colour; then a flag byte and, if set, the
         // image key. Only DIFFUSE has its flags at 1.
         assertEquals(diffuse ? 1 : 0, b.get());
         if (diffuse) assertEquals(c.getRGB(), b.getInt());
         assertEquals(diffuse ? 1 : 0, b.get());
         if (diffuse) assertEquals(img.getKey().intValue(), b.getInt());
      }
      assertFalse(b.hasRemaining());
   }

   @Test
   void materialsShareOneNativeImagePerImage() {
      IImage img = image("tex/brick.png");
      NativeMaterial[] m = new NativeMaterial[2];
      ByteBuffer b = sent(() -> m[0] = new NativeMaterial(attrs(Color.RED, img)));
      NativeImage nimg = m[0].getNativeImage(MatChannel.DIFFUSE);
      assertSame(img, nimg.getBaseImage());
      // The first material creates the NativeImage, which sends its filename as method 1.
      assertEquals("tex/brick.png", string(cmd(b, nimg, 1))); // setFilename
      assertUpdate(b, m[0], Color.RED, nimg);

      b = sent(() -> m[1] = new NativeMaterial(attrs(Color.GREEN, img)));
      assertSame(nimg, m[1].getNativeImage(MatChannel.DIFFUSE));
      // The second material sends no image commands, only its own CREATE (command 0, class key
      // skipped, then its key), followed by its update.
      assertEquals(0, b.get()); // only the material's peer is created
      b.getInt();
      assertEquals(m[1].getKey().intValue(), b.getInt());
      assertUpdate(b, m[1], Color.GREEN, nimg);
   }
}
