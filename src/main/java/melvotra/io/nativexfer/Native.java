package melvotra.io.nativexfer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

/**
 * Holds the native manager and loads the renderer library. Native calls run on the
 * manager's dispatch thread.
 */
public final class Native {
  private Native() { }

  static { System.loadLibrary("nb3d"); }

  /** The manager all native objects send their commands through */
  public static final NativeManager manager = new NativeManager();

  /** The thread behind manager.getDispatchExecutor() */
  private static final Thread s_dispatchThread = invokeAndWait(Thread::currentThread);

  /** Runs r on the dispatch thread and waits for it */
  public static void invokeAndWait(Runnable r) { invokeAndWait(Executors.callable(r)); }

  /** Runs c on the dispatch thread (inline when already on it) and returns its result */
  public static <T> T invokeAndWait(Callable<T> c) {
    try {
      // Runs inline on the dispatch thread, since a task submitted from there would wait behind
      // the task that is waiting for it.
      if (Thread.currentThread() == s_dispatchThread) return c.call();
      return manager.getDispatchExecutor().submit(c).get();
    } catch (ExecutionException ex) {
      // Rethrows the task's own exception rather than the ExecutionException wrapper.
      throw unchecked(ex.getCause());
    } catch (Exception ex) {
      throw unchecked(ex);
    }
  }

  private static RuntimeException unchecked(Throwable th) {
    // Errors are thrown from here directly. Anything else is returned for the caller to throw.
    if (th instanceof Error) throw (Error) th;
    return th instanceof RuntimeException ? (RuntimeException) th : new RuntimeException(th);
  }
}
