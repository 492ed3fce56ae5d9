/*
 * Tests two primitive double values without boxing them to Double.
 */
package melvotra.util;

@FunctionalInterface
public interface BiDoublePredicate {
	boolean test(double a, double b);
}
