package melvotra.scene3d.nativebuffered;

import static melvotra.scene3d.nativebuffered.Wire.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.nio.ByteBuffer;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class RenderSurfaceTest {

   @Test
   void pausedRequestsRenderOnceOnLastResume() {
      RenderWindow w = new RenderWindow();
      w.setSize(64, 48);
      M.lockWriteBuffer();
      try {
         M.flush();
         int flushes = M.getFlushCount();
         w.pauseRender();
         w.pauseRender();
         w.render(new Viewport(0, 0, 10, 10));
         w.render(new Viewport(5, 2, 20, 10));
         w.resumeRender();
         assertEquals(flushes, M.getFlushCount(), "nothing rendered while paused");
         w.resumeRender();
         assertEquals(flushes + 1, M.getFlushCount(), "rendered once");
         ByteBuffer b = cmd(copy(29), w, 0); // ConcreteRenderSurface render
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
      assertEquals(0f, w.getZValue(3, 4));
      // another thread (like the flush timer) must get the lock
      assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
         M.lockWriteBuffer();
         M.unlockWriteBuffer();
      });
   }

   @Test
   void surfacesPanelsAndFiles() {
      assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
         RenderComponent rc = new RenderComponent();
         RenderFile file = new RenderFile(rc);
         file.writeFile("shot.png");
         ByteBuffer b = cmd(copy(50), file, 0); // writeFile: name, then the full (here empty) viewport
         assertEquals("shot.png", string(b));
         assertArrayEquals(new int[4], new int[] { b.getInt(), b.getInt(), b.getInt(), b.getInt() });
         RenderBuffer buf = new RenderBuffer(rc);
         buf.render(new Viewport(0, 0, 8, 8));
         assertEquals(0, buf.getBuffer().capacity());
         VirtualRenderSurface virt = new VirtualRenderSurface(rc);
         virt.repaint();

         RenderPanel panel = new RenderPanel();
         OverlayLayout overlay = new OverlayLayout();
         BoxLayout box = new BoxLayout(BoxLayout.Orient.VERTICAL);
         ClearableBackground bg = new ClearableBackground(true, true);
         box.add(bg, 10, BoxLayout.FLAG_EXPAND);
         overlay.add(panel, OverlayLayout.FLAG_ANCHOR_TOP);
         b = cmd(sent(() -> panel.setLayoutManager(overlay)), panel, 0);
         assertEquals(overlay.getKey().intValue(), b.getInt());
         virt.setRootPanel(panel);
         virt.updateLayout();
      });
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
            EventQueue.invokeAndWait(() -> { });
            assertTrue(rc.getRenderSurface().getFPSTimer().getFPS() > 0);
            assertEquals(0f, rc.getZValue(1, 1));
         });
      } finally {
         EventQueue.invokeAndWait(frame::dispose);
      }
   }
}
