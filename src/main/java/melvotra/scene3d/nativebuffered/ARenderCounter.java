package melvotra.scene3d.nativebuffered;

/**
 * Counts nested pauses of rendering. Render requests made while paused are
 * remembered and rendered once, when the last pause is resumed.
 */
public abstract class ARenderCounter {

   /**
    * Nesting depth of pauseRender calls; rendering happens only while it is 0.
    */
   private int d_pauseCount = 0;
   /** Union of the viewports requested while paused, or null */
   private Viewport d_pending = null;
   /** Whether the whole surface was requested while paused */
   private boolean d_pendingFull = false;

   /** Renders the viewport now */
   protected abstract void forceRender(Viewport vp);

   /** @return The viewport of the whole surface */
   protected abstract Viewport getFullVP();

   public synchronized void pauseRender() {

      d_pauseCount++;
   }

   /** Renders the whole surface, or remembers the request while paused */
   public void render() {

      // Only the check is locked. forceRender runs outside the lock, so a slow render does not
      // block pauses or other requests.
      synchronized (this) {
         if (d_pauseCount > 0) {
            d_pendingFull = true;
            return;
         }
      }
      forceRender(getFullVP());
   }

   /** Renders the viewport, or remembers the request while paused */
   public void render(Viewport vp) {

      synchronized (this) {
         if (d_pauseCount > 0) {
            // Requests merge into their bounding box. Example: (0,0,10,10) and (20,5,10,10) give
            // (0,0,30,15).
            d_pending = d_pending == null ? vp : union(d_pending, vp);
            return;
         }
      }
      forceRender(vp);
   }

   public void resumeRender() {

      resumeRender(false);
   }

   /**
    * Ends one pause; on the last, renders what was requested meanwhile.
    * @param always Render the whole surface on the last resume even when
    *        nothing was requested
    */
   public void resumeRender(boolean always) {

      boolean full;
      Viewport vp;
      synchronized (this) {
         assert d_pauseCount > 0;
         // Inner resumes only count down; the pending requests are taken only on the last one.
         if (--d_pauseCount > 0) {
            return;
         }
         full = d_pendingFull || always;
         // The pending state is taken and cleared under the lock, so requests arriving during the
         // render below start a fresh set.
         vp = d_pending;
         d_pending = null;
         d_pendingFull = false;
      }
      // A full render covers any pending viewport, so the viewport is dropped in that case.
      if (full) {
         forceRender(getFullVP());
      } else if (vp != null) {
         forceRender(vp);
      }
   }

   private static Viewport union(Viewport a, Viewport b) {

      int x = Math.min(a.x, b.x), y = Math.min(a.y, b.y);
      int x2 = Math.max(a.x + a.width, b.x + b.width);
      int y2 = Math.max(a.y + a.height, b.y + b.height);
      return new Viewport(x, y, x2 - x, y2 - y);
   }
}
