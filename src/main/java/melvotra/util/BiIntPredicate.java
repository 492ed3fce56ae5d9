/*
 * Tests two primitive int values without boxing them to Integer.
 */
package melvotra.util;

@FunctionalInterface
public interface BiIntPredicate {
	boolean test(int a, int b);
}
