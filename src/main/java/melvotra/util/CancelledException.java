package melvotra.util;

/** Thrown when a task was cancelled. */
public class CancelledException extends Exception {
	static final long serialVersionUID = 1;

	public CancelledException() {
		// A checked exception, unlike the CancellationException thrown by TaskProgress.check.
		super("cancelled");
	}
}
