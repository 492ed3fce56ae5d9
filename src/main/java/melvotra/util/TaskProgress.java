package melvotra.util;

import java.util.concurrent.CancellationException;

/** Progress and cancellation token of a running task; thread-safe. */
public class TaskProgress {
	private volatile boolean d_running = true;
	/**
	 * Each update stores a new array, so readers never pair one update's value with another
	 * update's max.
	 */
	private volatile int[] d_progress;
	private volatile String d_message = "";

	/** Throws an (unchecked) CancellationException once the task was cancelled. */
	public void check() {
		// Unchecked, unlike CancelledException, so it passes through methods without throws
		// clauses.
		if (!d_running) throw new CancellationException();
	}
	public void cancel() {
		// One-way: nothing sets d_running back to true.
		d_running = false;
	}
	public boolean isRunning() {
		return d_running;
	}
	/** null = indeterminate, else {value, max}. */
	public int[] getProgress() {
		return d_progress;
	}
	public void setProgress(final int value, final int max) {
		d_progress = new int[] {value, max};
	}
	public String getMessage() {
		return d_message;
	}
	public void setMessage(final String message) {
		d_message = message;
	}
}
