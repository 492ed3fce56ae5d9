package melvotra.util.stat;

import java.util.Random;

/** A value drawn from a distribution. */
public interface IDistributedVal<T> {
	/**
	 * The caller supplies and seeds the Random that each draw uses.
	 */
	T getValue(Random rng);
}
