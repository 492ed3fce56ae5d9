/*
 * Exercises render surfaces: how paused render requests are merged and sent, how a blocking read
 * of a native reply treats the write lock, and what files and layouts send. The after-each hook
 * zeroes the reply buffer so primed replies cannot leak between tests. The two frame tests need a
 * display and do their AWT work on the event thread.
 */
package melvotra.scene3d.nativebuffered;

import static melvotra.scene3d.nativebuffered.Wire.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.nio.ByteBuffer;
import java.time.Duration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RenderSurfaceTest {

   @AfterEach
   void clearReplies() { reply(); } // faked replies must not reach other tests

   @Test
   void pausedRequestsRenderOnceOnLastResume() {
      RenderWindow w = new RenderWindow();
      w.setSize(64, 48);
      // Holding the write lock for the whole test keeps other threads that take it, such as a
      // flush timer, from flushing. The flush count then moves only through these calls.
      M.lockWriteBuffer();
      try {
         M.flush();
         int flushes = M.getFlushCount();
         w.pauseRender();
         w.pauseRender();
         w.render(new Viewport(0, 0, 10, 10));
         w.render(new Viewport(5, 2, 20, 10));
         // Pauses nest: two pauses need two resumes before anything is sent.
         w.resumeRender();
         assertEquals(flushes, M.getFlushCount(), "nothing rendered while paused");
         w.resumeRender();
         assertEquals(flushes + 1, M.getFlushCount(), "rendered once");
         ByteBuffer b = cmd(copy(29), w, 0); // ConcreteRenderSurface render
         // The two requested viewports merge into their bounding rectangle: x from 0 to max(10,
         // 5+20)=25 and y from 0 to max(10, 2+10)=12. The 29 copied bytes are the 13-byte exec
         // header plus four ints.
         assertArrayEquals(new int[] { 0, 0, 25, 12 }, new int[] { b.getInt(), b.getInt(), b.getInt(), b.getInt() });
         w.pauseRender();
         w.resumeRender();
         assertEquals(flushes + 1, M.getFlushCount(), "no request, no render");
      } finally {
         M.unlockWriteBuffer();
      }
   }

   @Test
   void depthReadReleasesWriteLock() {
      RenderWindow w = new RenderWindow();
      reply().putFloat(0.25f);
      assertEquals(0.25f, w.getZValue(3, 4), "the reply is read");
      // another thread (like the flush timer) must get the lock
      assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
         // If getZValue kept the lock, this other thread would block until the 5-second timeout
         // failed the test.
         M.lockWriteBuffer();
         M.unlockWriteBuffer();
      });
   }

   @Test
   void virtualSurfaceIsBackedByAWindow() {
      RenderWindow w = new RenderWindow();
      VirtualRenderSurface virt = new VirtualRenderSurface(w);
      // The backing surface is resolved from the key in the reply, so assertSame proves that the
      // lookup yields the window object itself.
      reply().putInt(w.getKey());
      assertSame(w, virt.getBackingSurface());
   }

   @Test
   void filesAndLayoutsSendTheirArguments() {
      RenderFile file = new RenderFile(new RenderComponent());
      reply().putInt(64).putInt(48); // the surface size
      file.writeFile("shot.png");
      // writeFile is not wrapped in sent, so copy reads the start of the last dispatched batch.
      // That batch holds the 13-byte header, a 4-byte length and 16 bytes of chars for the name,
      // and 16 bytes of viewport: 49 bytes in all.
      ByteBuffer b = cmd(copy(49), file, 0); // writeFile: name, whole-surface viewport
      assertEquals("shot.png", string(b));
      assertArrayEquals(new int[] { 0, 0, 64, 48 }, new int[] { b.getInt(), b.getInt(), b.getInt(), b.getInt() });

      RenderPanel panel = new RenderPanel();
      OverlayLayout overlay = new OverlayLayout();
      BoxLayout box = new BoxLayout(BoxLayout.Orient.VERTICAL);
      ClearableBackground bg = new ClearableBackground(true, true);
      b = cmd(sent(() -> box.add(bg, 10, BoxLayout.FLAG_EXPAND)), box, 0);
      assertArrayEquals(new int[] { bg.getKey(), 10, BoxLayout.FLAG_EXPAND }, new int[] { b.getInt(), b.getInt(), b.getInt() });
      b = cmd(sent(() -> overlay.add(panel, OverlayLayout.FLAG_ANCHOR_TOP, 0.25f, 2f)), overlay, 0);
      assertArrayEquals(new int[] { panel.getKey(), OverlayLayout.FLAG_ANCHOR_TOP }, new int[] { b.getInt(), b.getInt() });
      assertArrayEquals(new float[] { 0.25f, 2f }, new float[] { b.getFloat(), b.getFloat() });
      b = cmd(sent(() -> panel.setLayoutManager(overlay)), panel, 0);
      assertEquals(overlay.getKey().intValue(), b.getInt());
   }

   @Test
   void componentRendersInFrame() throws Exception {
      assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
      Frame frame = new Frame("render");
      try {
         assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
            RenderComponent rc = new RenderComponent();
            EventQueue.invokeAndWait(() -> {
               frame.add(rc);
               frame.setSize(160, 120);
               frame.setVisible(true);
            });
            rc.setSize(100, 80);
            rc.pauseRender();
            rc.render();
            rc.resumeRender(true);
            while (!rc.isInitialized()) {
               Thread.sleep(20);
            }
            // An empty task on the event queue makes events queued before it run before the frame
            // rate is read.
            EventQueue.invokeAndWait(() -> { });
            assertTrue(rc.getRenderSurface().getFPSTimer().getFPS() > 0);
         });
      } finally {
         EventQueue.invokeAndWait(frame::dispose);
      }
   }

   @Test
   void componentRendersAgainAfterRendererThrows() throws Exception {
      assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
      Frame frame = new Frame("render");
      try {
         RenderComponent rc = new RenderComponent();
         int[] renders = { 0, 0 };
         EventQueue.invokeAndWait(() -> {
            frame.add(rc);
            frame.pack(); // the component gets its peer and may render
            rc.setRenderer((w, vp) -> { throw new IllegalStateException("renderer failed"); });
            assertThrows(IllegalStateException.class, rc::render);
            rc.setRenderer((w, vp) -> renders[0]++);
            rc.render();
            // The count is taken inside the same event-thread task, so later renders of the shown
            // frame cannot raise it past 1.
            renders[1] = renders[0];
         });
         assertEquals(1, renders[1], "rendered after the failure");
      } finally {
         EventQueue.invokeAndWait(frame::dispose);
      }
   }
}
