/*
 * Checks the bytes that ModelScene and SceneRenderOptions write to the shared native stream, and
 * the values they read back from its reply buffer. Each test captures one batch with sent and
 * walks its exec headers with cmd. Replies are primed with reply before the call that reads them.
 */
package melvotra.scene3d.nativebuffered;

import static melvotra.scene3d.nativebuffered.Wire.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import melvotra.geometry.ConvexHull;
import melvotra.geometry.Plane3d;
import melvotra.util.IPropertySet;
import melvotra.util.Keyable;

class ModelSceneTest {

   /** faked replies must not reach other tests, which read the stand-in's zeros */
   @AfterEach
   void clearReplies() { reply(); }

   @Test
   void addObjectsSplitsAndChunks() {
      ModelScene scene = new ModelScene();
      List<IDisplayable> objs = new ArrayList<>();
      ISceneObject volume = new ISceneObject();
      objs.add(volume);
      // The volume goes in first, so the actors sit at list indices 1 to 10001. 10001 renderables
      // need a second chunk: 10000 keys first, then a chunk holding one key.
      for (int i = 0; i < 10001; i++) objs.add(new GenericActor());
      ByteBuffer b = sent(() -> scene.addObjects(objs));
      // renderables: 10000, then 1 (method addRenderableObjects = 0)
      for (int[] chunk : new int[][] { { 1, 10000 }, { 10001, 1 } }) {
         assertEquals(chunk[1], cmd(b, scene, 0).getInt());
         for (int i = chunk[0]; i < chunk[0] + chunk[1]; i++) {
            assertEquals(((Keyable) objs.get(i)).getKey().intValue(), b.getInt());
         }
      }
      assertEquals(1, cmd(b, scene, 2).getInt()); // addSceneObjects
      assertEquals(volume.getKey().intValue(), b.getInt());
      assertFalse(b.hasRemaining());

      ConvexHull hull = new ConvexHull(new Plane3d(1, 0, 0, -2), new Plane3d(0, 0, -1, 3));
      // Each plane goes out as its four coefficients in order, so two planes give a count of 2
      // followed by eight doubles.
      b = cmd(sent(() -> scene.addCullBox(hull)), scene, 6);
      assertEquals(2, b.getInt());
      assertArrayEquals(new double[] { 1, 0, 0, -2, 0, 0, -1, 3 }, doubles(b, 8));
   }

   @Test
   void keepsItsRenderOptionsAlive() {
      ModelScene[] scene = new ModelScene[1];
      ByteBuffer b = sent(() -> scene[0] = new ModelScene());
      int key = b.getInt(b.limit() - 4); // setRenderProps sends the options' key last
      // Three rounds of flushing and collecting give an options object that no Java code holds a
      // chance to be collected. getDrawProps then resolves the replied key and must still find the
      // options.
      for (int i = 0; i < 3; i++) {
         M.flush();
         System.gc();
         System.runFinalization();
      }
      reply().putInt(key);
      assertNotNull(scene[0].getDrawProps());
   }

   @Test
   void renderOptionsNotifyChangedProperty() {
      assertEquals(11, ISceneRenderOptions.ALL_PROPS.size());
      SceneRenderOptions sro = new SceneRenderOptions();
      List<Object> changed = new ArrayList<>();
      sro.addObserver((o, arg) -> changed.add(arg));
      // The setter sends an int, here 2, and then true as the single byte 1. The observer also
      // records which property changed.
      ByteBuffer b = cmd(sent(() -> sro.setDrawOutlines(true)), sro, 0);
      assertEquals(2, b.getInt());
      assertEquals(1, b.get());
      sro.remove(ISceneRenderOptions.AUTO_CLIP);
      assertEquals(List.<IPropertySet.Prop<?>>of(ISceneRenderOptions.DRAW_OUTLINES, ISceneRenderOptions.AUTO_CLIP),
         changed);

      reply().putFloat(0.5f).putFloat(2f);
      assertArrayEquals(new float[] { 0.5f, 2f }, sro.getPolygonOffset());
   }
}
