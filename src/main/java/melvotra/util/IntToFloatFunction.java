/*
 * Maps a primitive int to a primitive float without boxing either.
 */
package melvotra.util;

@FunctionalInterface
public interface IntToFloatFunction {
	float applyAsFloat(int value);
}
