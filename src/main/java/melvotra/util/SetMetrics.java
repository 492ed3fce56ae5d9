package melvotra.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/** Holder object mapping classes to sets of objects of that class.
 *  <p>A very simple but useful object for storing pieces of a mix of objects, and querying / filtering them.</p>
 *
 *  <p>Configured by default to use reference-matching (not space-consuming equals()).</p> */
public class SetMetrics implements Serializable {
	public static final long serialVersionUID = 1L;

	/** The stored objects, grouped by their exact class. */
	private final Hashtable<Class<?>, Set<Object>> d_hash = new Hashtable<>();
	/**
	 * True means objects are matched by reference, so two equal but distinct objects are both
	 * kept. The no-arg and collection-only constructors choose true.
	 */
	private final boolean d_identityHashes;

	public SetMetrics() {
		this(Collections.emptySet());
	}
	public SetMetrics(final Collection<?> objs) {
		this(objs, true);
	}
	public SetMetrics(boolean identityHashes) {
		this(Collections.emptySet(), identityHashes);
	}
	public SetMetrics(final Collection<?> objs, boolean identityHashes) {
		d_identityHashes = identityHashes;
		for (final Object o : objs) {
			add(o);
		}
	}

	/** Yields the correct set type, according to {@link #d_identityHashes }.*/
	protected <T> Set<T> newSet() {
		// Both choices keep insertion order, so filter results come out in the order objects were
		// added within each class.
		return d_identityHashes ? new LinkedIdentityHashSet<>() :  new LinkedHashSet<>();
	}

	/** @param obj  -- the object to be inserted
	 * @return true if the object was inserted, false if it was already present. */
	public boolean add(final Object obj) {
		// Objects are grouped by their exact runtime class, not by superclass. A null argument
		// throws NullPointerException at getClass().
		return addEntry(obj.getClass(), obj);
	}

	/** @param obj  -- the object to seek.
	 * @return if this object has been previously added */
	public boolean contains(final Object obj) {
		final Set<Object> sub = d_hash.get(obj.getClass());
		if (sub != null) return sub.contains(obj);
		else return false;
	}

	/** @param obj  -- the object to remove.
	 * @return true if the object was present and has been removed. */
	public boolean remove(final Object obj) {
		return removeEntry(obj.getClass(), obj);
	}

	/** Removes all entries. */
	public void clear() {
		d_hash.clear();
	}

	private boolean removeEntry(final Class<?> clazz, final Object obj) {
		final Set<Object> sub = d_hash.get(clazz);
		if (sub == null) return false;
		final boolean answer = sub.remove(obj);
		// Empty groups are dropped so a class with no objects leaves no key behind.
		if (sub.isEmpty()) d_hash.remove(clazz);
		return answer;
	}

	// ******* HELPERS ********

	private boolean addEntry(final Class<?> clazz, final Object obj) {
		Set<Object> sub = d_hash.get(clazz);
		if (sub == null) {
			sub = newSet();
			d_hash.put(clazz, sub);
		}
		return sub.add(obj);
	}

	// ******* FILTERING HELPERS ********

	// ** Filtering things **

	public static interface IFilter<T> {
		/** Resets the filter. */
		public boolean reset();
		public boolean objectPasses(T obj);
		@SuppressWarnings("unchecked") public Class<? extends T>[] getClazzes();
	}

	public static abstract class AFilter<T> implements IFilter<T> {
		private final Class<? extends T>[] d_clazzes;

		@SuppressWarnings("unchecked")
		public AFilter(Class<? extends T>... clazz) {
			d_clazzes = clazz;
		}

		@Override
		public Class<? extends T>[] getClazzes() {
			return d_clazzes;
		}
	}

	/** A filter that passes everything. */
	public final static class DefFilter<T> extends AFilter<T> {
		@SuppressWarnings("unchecked")
		public DefFilter(Class<? extends T>... clazz) {
			super(clazz);
		}
		@Override
		public final boolean objectPasses(T obj) { return true; }

		@Override
		public boolean reset() {
			return false;
		}

	}

	/** Use structured filtering, checking if things pass and if necessary getting metrics, ultimately outputting a set of objects.
	 *
	 * @param <T> -- the highest (common) class to return - 1 entry only, for safety
	 * @param clazzes  -- the classes to collect
	 * @return a set of all objects of the given classes */
	@SuppressWarnings("unchecked")
	public <T> Set<T> filter(final Class<? extends T>... clazzes) {
		return filter(new DefFilter<>(clazzes));
	}

	/** Use structured filtering, checking if things pass and if necessary getting metrics, ultimately outputting a set of objects.
	 *
	 * @param <T> -- the highest (common) class to return - 1 entry only, for safety
	 * @param filter
	 * @return a set of all objects passing a filter */
	public <T> Set<T> filter(final IFilter<T> filter) {
		final Set<T> ref = newSet();

		for (final Map.Entry<Class<?>, Set<Object>> entry : d_hash.entrySet()) {
			for (final Class<? extends T> clazz : filter.getClazzes()) {

				// A requested class matches every stored exact class that is it or a subclass of
				// it.
				if (!clazz.isAssignableFrom(entry.getKey())) continue;
				for (final Object toTest : entry.getValue()) {
					final T t = clazz.cast(toTest);
					// If two requested classes both match one stored class, its objects are
					// visited twice, but the result set keeps each object only once.
					if (filter.objectPasses(t)) ref.add(t);
				}
			}
		}
		return ref;
	}

	/** @param filter  -- to filter this by
	 * @return true if nothing passes the filter. */
	public <T> boolean isEmpty(final IFilter<T> filter) {
		for (final Map.Entry<Class<?>, Set<Object>> entry : d_hash.entrySet()) {
			for (final Class<? extends T> clazz : filter.getClazzes()) {
				if (!clazz.isAssignableFrom(entry.getKey())) continue;

				for (final Object toTest : entry.getValue()) {
					final T t = clazz.cast(toTest);
					if (filter.objectPasses(t)) return false;
				}
			}
		}
		return true;
	}

	/** @param filter  -- to filter this by
	 * @return # of objects that pass the filter */
	public <T> int count(final IFilter<T> filter) {

		int ret = 0;

		for (final Map.Entry<Class<?>, Set<Object>> entry : d_hash.entrySet()) {
			for (final Class<? extends T> clazz : filter.getClazzes()) {
				if (!clazz.isAssignableFrom(entry.getKey())) continue;

				for (final Object toTest : entry.getValue()) {
					final T t = clazz.cast(toTest);
					if (filter.objectPasses(t)) ret++;
				}
				// Stops after the first matching requested class, so each stored object is counted
				// at most once even when several requested classes overlap.
				break;
			}
		}
		return ret;
	}

	/** @param clazzes  -- to filter this by
	 * @return # of objects that pass the filter */
	public int getNum(final Class<?>... clazzes) {
		return count(new SetMetrics.DefFilter<>(clazzes));
	}

	/** @return true if there are no objects loaded into the set. */
	public boolean isEmpty() {
		for (final Set<Object> vals : d_hash.values()) {
			if (!vals.isEmpty()) return false;
		}
		return true;
	}

	/**
	 * @param clazz  -- to test
	 * @return true if the set only contains instances of {@code clazz}, and exactly one of them. */
	public boolean isExclusiveSingle(final Class<?> clazz) {
		// Both checks use the same class, so a set holding one instance of a subclass of clazz
		// also qualifies.
		return isExclusive(clazz) && getNum(clazz) == 1;
	}

	/** @return true if this set contains any of the given class and predicate */
	public <T> boolean containsAny(final Class<T> clazz, final Predicate<? super T> pred) {
		for (final Map.Entry<Class<?>, Set<Object>> entry : d_hash.entrySet()) {
			if (!clazz.isAssignableFrom(entry.getKey())) continue;
			if (entry.getValue().stream().map(clazz::cast).filter(pred).findAny().isPresent()) return true;
		}
		return false;
	}

	/** @return true if the set contains ONLY the given class and predicate */
	public <T> boolean isExclusive(final Class<T> clazz, final Predicate<? super T> pred) {
		return isExclusive(clazz, Predicates.alwaysTrue(), pred);
	}

	/** @return true if the set contains ONLY the given class and predicate */
	public boolean isExclusive(final Class<?>... clazzes) {
		final Predicate<Class<?>> pred = clazz -> {
			for (final Class<?> allowedClazz : clazzes) {
				if (allowedClazz.isAssignableFrom(clazz)) return true;
			}
			return false;
		};
		// Key-level test only: every stored exact class must be assignable to one of the given
		// classes; values are not filtered.
		return isExclusive(Object.class, pred, Predicates.alwaysTrue());
	}

	/** @return true if the set contains ONLY the given class and predicate */
	public <T> boolean isExclusive(final Class<T> clazz, final Predicate<Class<? extends T>> keyPred, final Predicate<? super T> valPred) {

		boolean contains = false;

		for (final Map.Entry<Class<?>, Set<Object>> entry : d_hash.entrySet()) {
			// Empty groups neither count as a match nor disqualify the set.
			if (entry.getValue().isEmpty()) continue;
			final Class<?> keyClazz = entry.getKey();

			// Any non-empty group whose class fails the type or key test, or any value failing
			// valPred, makes the answer false at once.
			if (clazz.isAssignableFrom(keyClazz) && keyPred.test((Class<? extends T>) keyClazz)) {
				if (entry.getValue().stream().map(clazz::cast).allMatch(valPred)) {
					contains = true;
				} else return false;
			} else return false;
		}
		// False for an empty set, since nothing was found to match.
		return contains;
	}


	/** Flattens this Metrics into a simple, single collection. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Collection<?> flatten() {
		// Concatenates all groups; objects of the same class stay together.
		return theUtil.flatMap(d_hash.values(), e -> e);
	}
}
