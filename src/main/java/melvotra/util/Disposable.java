package melvotra.util;

/** A reference-counted resource. */
public interface Disposable {
	void acquire();
	/**
	 * Each release pairs with an earlier acquire on the count.
	 */
	void release();
}
