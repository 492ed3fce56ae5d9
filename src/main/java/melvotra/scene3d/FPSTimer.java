package melvotra.scene3d;

/** Measures the frame rate from the times spent between start() and stop() of each frame. */
public class FPSTimer {

   private long d_start;
   private long d_totalNanos;
   private int d_frames;

   public FPSTimer() {
   }

   /** Marks the start of a frame */
   public synchronized void start() {

      d_start = System.nanoTime();
   }

   /** Marks the end of the frame started last */
   public synchronized void stop() {

      d_totalNanos += System.nanoTime() - d_start;
      d_frames++;
   }

   /** @return Frames per second over all timed frames; 0 before the first */
   public synchronized double getFPS() {

      // Example: 50 frames taking 2e9 ns in all give 25 FPS. Time between stop() and the next
      // start() is not counted.
      return d_totalNanos == 0 ? 0 : d_frames * 1e9 / d_totalNanos;
   }
}
