/*
 * Holds two values in public mutable fields; equality is identity.
 */
package melvotra.util;

/** Two values. */
public class Pair<A, B> {
	public A v1;
	public B v2;

	public Pair(final A v1, final B v2) {
		this.v1 = v1;
		this.v2 = v2;
	}
}
