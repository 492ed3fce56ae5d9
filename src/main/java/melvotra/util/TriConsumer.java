/*
 * Consumes three arguments of independent types and returns nothing.
 */
package melvotra.util;

@FunctionalInterface
public interface TriConsumer<A, B, C> {
	void accept(A a, B b, C c);
}
