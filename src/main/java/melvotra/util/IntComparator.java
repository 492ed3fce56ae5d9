/*
 * Compares two primitive int values without boxing them to Integer.
 */
package melvotra.util;

@FunctionalInterface
public interface IntComparator {
	int compare(int a, int b);
}
