/*
 * Maps three arguments of independent types to a result R.
 */
package melvotra.util;

@FunctionalInterface
public interface TriFunction<A, B, C, R> {
	R apply(A a, B b, C c);
}
