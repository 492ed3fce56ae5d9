/*
 * Checks the commands that renderers, backgrounds, display helpers, actors and string renderers
 * put on the native stream, and where the default font is found. Most assertions capture one call
 * with sent, step over the exec header with cmd, and decode the arguments as ints, floats, doubles
 * or length-prefixed chars.
 */
package melvotra.scene3d.nativebuffered;

import static melvotra.scene3d.nativebuffered.Wire.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import melvotra.gui.Application;

class RenderLayersTest {

   @Test
   void layersAndPrimitivesSendTheirState() {
      Scene scene = new Scene();
      PerspectiveCamera cam = new PerspectiveCamera(new Point3d(0, 0, 5), new Point3d(), new Vector3d(0, 1, 0), 1, 10, 60);
      BasicRenderer[] r = new BasicRenderer[1];
      // The constructor writes a create-peer record (the byte 0, an int, then the new key),
      // followed by setCamera, setMode and add as separate exec commands.
      ByteBuffer b = sent(() -> r[0] = new BasicRenderer(cam, scene));
      assertEquals(0, b.get()); // create peer
      b.getInt();
      assertEquals(r[0].getKey().intValue(), b.getInt());
      assertEquals(cam.getKey().intValue(), cmd(b, r[0], 4).getInt()); // setCamera
      assertEquals(0, cmd(b, r[0], 5).getInt()); // setMode RENDER
      assertEquals(scene.getKey().intValue(), cmd(b, r[0], 0).getInt()); // add
      assertFalse(b.hasRemaining());

      ClearableBackground bg = new ClearableBackground(true, false);
      // Color keeps its components as 8-bit values, so 0.5f comes back as 128/255, about 0.502.
      // That is why the assertion allows a tolerance of 0.003.
      b = cmd(sent(() -> bg.setClearColor(new Color(1f, 0.5f, 0f, 0.25f))), bg, 3);
      assertArrayEquals(new float[] { 1f, 0.5f, 0f, 0.25f },
         new float[] { b.getFloat(), b.getFloat(), b.getFloat(), b.getFloat() }, 0.003f);

      float[] c2 = GradientBG.getColor2(new Color(0.8f, 0.5f, 0.2f, 1f), 0.3f).getComponents(null);
      assertArrayEquals(new float[] { 0.5f, 0.2f, 0.1f, 1f }, c2, 0.003f);
      GradientBG[] grey = new GradientBG[1];
      // The create-peer record is one byte and two ints, so the setColors command starts at byte
      // 9. A value of 0.25 gives white first and then 0.75 grey.
      b = cmd(sent(() -> grey[0] = new GradientBG(0.25f)).position(9), grey[0], 0); // setColors, after create-peer
      for (float f : new float[] { 1, 1, 1, 1, 0.75f, 0.75f, 0.75f, 1 }) assertEquals(f, b.getFloat(), 0.003f);

      // registered formats: Color as 4 floats, Matrix4d as 16 doubles
      OriginDisp origin = new OriginDisp();
      b = cmd(sent(() -> origin.setColor(Color.BLUE)), origin, 2);
      assertArrayEquals(new float[] { 0, 0, 1, 1 }, new float[] { b.getFloat(), b.getFloat(), b.getFloat(), b.getFloat() });
      b = cmd(sent(() -> origin.setTransform(null)), origin, 0);
      assertArrayEquals(new double[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 }, doubles(b, 16));

      GenericActor actor = new GenericActor();
      assertTrue(actor.isEmpty());
      b = cmd(sent(() -> actor.addTriangle(new Point3d(0, 0, 1), new Point3d(0, 2, 1), new Point3d(2, 0, 1), Color.RED)),
         actor, 10);
      assertArrayEquals(new float[] { 1, 0, 0, 1 }, new float[] { b.getFloat(), b.getFloat(), b.getFloat(), b.getFloat() });
      // The first three doubles are the unit normal of (b-a)×(c-a). Here (0,2,0)×(2,0,0) =
      // (0,0,-4), which normalises to (0,0,-1). The three vertices follow.
      assertArrayEquals(new double[] { 0, 0, -1, 0, 0, 1, 0, 2, 1, 2, 0, 1 }, doubles(b, 12));
      assertFalse(actor.isEmpty());
      assertEquals(0, sent(() -> actor.setVisible(true)).limit()); // unchanged: nothing sent

      StringRenderer str = new StringRenderer();
      b = cmd(sent(() -> str.setColor(new Color(10, 20, 30, 40))), str, 4);
      // The colour goes out as a leading byte 1, followed by red, green, blue and alpha as single
      // 0–255 bytes.
      assertArrayEquals(new byte[] { 1, 10, 20, 30, 40 }, new byte[] { b.get(), b.get(), b.get(), b.get(), b.get() });
      b = cmd(sent(() -> str.setString("ab")), str, 1);
      assertEquals("ab", string(b));
   }

   @Test
   void defaultFontIsFoundUnderInstallDir(@TempDir Path dir) throws Exception {
      File font = dir.resolve("lib/kochi-gothic-subst.ttf").toFile();
      new Application(dir.toFile());
      // The relative path comes back while the file is missing, and the absolute path once the
      // file exists under the install directory. So the lookup runs on each call.
      assertEquals("lib/kochi-gothic-subst.ttf", TextRenderer.getDefaultFont());
      Files.createDirectories(font.toPath().getParent());
      Files.write(font.toPath(), new byte[1]);
      assertEquals(font.getAbsolutePath(), TextRenderer.getDefaultFont());
   }
}
