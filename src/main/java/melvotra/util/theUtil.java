package melvotra.util;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.vecmath.Point3d;
import javax.vecmath.Point4d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;

public class theUtil
{
	public static interface DoubleComparator
	{
		int compare(double a, double b);
	}
	private static final float[] R = new float[]{0.4f, 0.6f}, G = new float[]{0.4f, 0.6f}, B = new float[]{0.5f, 0.8f};
	private static final Random DEF_RAND = new Random();

	public static boolean equal(Object l, Object r)
	{
		return l == null ? r == null : l == r || l.equals(r);
	}
	public static int hashCode(Object obj)
	{
		return obj == null ? 0 : obj.hashCode();
	}
	public static int hashCode(double val)
	{
		long bits = Double.doubleToLongBits(val);
		return (int)(bits ^ (bits >>> 32));
	}
	public static int hashCode(boolean val)
	{
		return val ? Boolean.TRUE.hashCode() : Boolean.FALSE.hashCode();
	}
	/**
	 * Cast collection elements to type and put them in another collection.
	 * @param src
	 * @param dest
	 * @param clazz
	 * @return
	 */
	public static <T> Collection<T> cast(Collection<?> src, Collection<T> dest, Class<T> clazz)
	{
	    for(Object obj : src)
	        dest.add(clazz.cast(obj));
	    return dest;
	}
	public static Vector3d projectToPlane(Vector3d n, Vector3d u)
	{
		Vector3d ans = new Vector3d(u);
		double dot = n.dot(ans);
		Vector3d tmp = new Vector3d(n);
		tmp.scale(-dot);
		ans.add(tmp);
		return ans;
	}
	/**
	 * Obtains the angle between v1 and v2 in the range (-PI, +PI].
	 * @param n n is the plane normal of reference (u, v, n) which defines the sign of the angle.
	 * @param v1
	 * @param v2
	 * @return
	 */
	public static double angleBetweenNPIToPPI(Vector3d n, Vector3d v1, Vector3d v2)
	{
		double ang = v1.angle(v2);
		//v1 x v2
		Vector3d w = new Vector3d();
		w.cross(v1, v2);
		double dot = w.dot(n);
		return dot >= 0 ? ang : -ang;
	}
	/**
	 * Obtains the angle between v1 and v2 in the range [0, +2PI).
	 * @param n n is the plane normal of reference (u, v, n) which defines the sign of the angle.
	 * @param v1
	 * @param v2
	 * @return
	 */
	public static double angleBetween0To2PI(final Vector3d n, final Vector3d v1, final Vector3d v2)
	{
		final double ans = angleBetweenNPIToPPI(n, v1, v2);
		return ans >= 0 ? ans : 2*Math.PI+ans;
	}
	/**
	 * Rounds theta to the nearest multiple of step (modulo a full turn, keeping the sign of theta)
	 * and returns it in angleUnit.
	 * @param theta the angle to round
	 * @param step the step angle
	 * @param angleUnit the unit of the result
	 * @return the rounded angle
	 */
	public static UnitDouble roundAngle(final UnitDouble theta, final UnitDouble step, final Unit angleUnit)
	{
		final double fullTurn = 2d*Math.PI;

		final double angT = theta.getValue(SI.RADIAN);
		final double angA = step.getValue(SI.RADIAN);

		// number of steps in a full turn, and the step count of |theta| wrapped to one turn
		final long stepsPerTurn =    Math.round(fullTurn/angA);
		long k = Math.round(Math.abs(angT)/angA);
		k = k%stepsPerTurn;

		if(angT < 0)
			k = -k;

		final double newAng = UnitDouble.convert(k * step.getValueNoUnit(),
				step.getUnit(), angleUnit);

		return new UnitDouble(newAng, angleUnit);
	}
	/**
	 * Convert point4d to 3d.
	 * @param p
	 * @return
	 */
	public static Point3d p4dTo3d(Point4d p)
	{
		double w1 = 1d/p.w;
		return new Point3d(p.x*w1, p.y*w1, p.z*w1);
	}
	/**
	 * Null-safe. Simply calls {@link Disposable#acquire()}.
	 * @param disposable
	 */
	public static void acquire(Disposable disposable)
	{
		if(disposable != null)
			disposable.acquire();
	}
	/**
	 * Null-safe. Simply calls {@link Disposable#acquire()} for each element in the array.
	 * @param disposables
	 */
	public static void acquire(Disposable[] disposables)
	{
		if(disposables != null)
		{
			for(int i = 0; i < disposables.length; i++)
				if(disposables[i] != null)
					disposables[i].acquire();
		}
	}
	/**
	 * Null-safe. Simply calls {@link Disposable#acquire()} for each element in the collection.
	 * @param collection
	 */
	public static <T> void acquire(Collection<T> collection)
	{
		if(collection != null)
		{
			for(T element : collection)
				acquire(element);
		}
	}
	/**
	 * Null-safe. Simply calls {@link Disposable#acquire()} if obj is a {@link Disposable}.
	 * @param obj
	 */
	public static void acquire(Object obj)
	{
		if(obj instanceof Disposable)
			((Disposable) obj).acquire();
	}
	/**
	 * Null-safe. Simply calls {@link Disposable#acquire()} for each element in the array
	 * if said element instanceof {@link Disposable}.
	 * @param objs
	 */
	public static void acquire(Object[] objs)
	{
		if(objs != null)
		{
			for(int i = 0; i < objs.length; i++)
				if(objs[i] instanceof Disposable)
					((Disposable) objs[i]).acquire();
		}
	}
	/**
	 * Null-safe. Simply calls {@link Disposable#release()}.
	 * @param disposable
	 */
	public static void release(Disposable disposable)
	{
		if(disposable != null)
			disposable.release();
	}
	/**
	 * Null-safe. Simply calls {@link Disposable#release()} for each element in the array.
	 * @param disposables
	 */
	public static void release(Disposable[] disposables)
	{
		if(disposables != null)
		{
			for(int i = 0; i < disposables.length; i++)
				if(disposables[i] != null)
					disposables[i].release();
		}
	}
	/**
	 * Null-safe. Simply calls {@link Disposable#release()} for each element in the collection.
	 * @param collection
	 */
	public static <T> void release(Collection<T> collection)
	{
		if(collection != null)
		{
			for(T element : collection)
				release(element);
		}
	}
	/**
	 * Null-safe. Simply calls {@link Disposable#release()} if obj is a {@link Disposable}.
	 * @param obj
	 */
	public static void release(Object obj)
	{
		if(obj instanceof Disposable)
			((Disposable) obj).release();
	}
	/**
	 * Null-safe. Simply calls {@link Disposable#release()} for each element in the array
	 * if said element instanceof {@link Disposable}.
	 * @param objs
	 */
	public static void release(Object[] objs)
	{
		if(objs != null)
		{
			for(int i = 0; i < objs.length; i++)
				if(objs[i] instanceof Disposable)
					((Disposable) objs[i]).release();
		}
	}
	public static String getFileExtension(File file)
	{
		String name = file.getName();
		int i = name.lastIndexOf(".");
		if(i < 0 || i >= name.length()-1) return "";
		return name.substring(i+1);
	}
	/**
	 * Binary search on a sorted array of doubles using a custom comparator,
	 * e.g. one that compares with a tolerance.
	 * @param a the array
	 * @param key the key
	 * @param comp the comparator for doubles
	 * @return the index of the key, or -(insertion point)-1 if not found
	 */
	public static int binarySearch(double[] a, double key, DoubleComparator comp)
	{
		return binarySearch(a, key, 0, a.length-1, comp);
	}
	private static int binarySearch(double[] a, double key, int low, int high, DoubleComparator comp)
	{
		while(low <= high)
		{
			int mid = (low+high)>>1, comparison = comp.compare(a[mid], key);
			if(comparison < 0) low = mid+1; else if(comparison > 0) high = mid-1; else return mid;
		}
		return -(low+1);
	}
	public static <T> int binarySearch(List<? extends T> list, T key, Comparator<? super T> comp)
	{
		return binarySearch(list, key, 0, list.size()-1, comp);
	}
	public static <T> int binarySearch(List<? extends T> list, T key, int low, int high, Comparator<? super T> comp)
	{
		while(low <= high)
		{
			int mid = (low+high)>>1, comparison = comp.compare(list.get(mid), key);
			if(comparison < 0) low = mid+1; else if(comparison > 0) high = mid-1; else return mid;
		}
		return -(low+1);
	}
	public static <T extends Number> int[] toIntArray(Collection<T> c)
	{
		if(c == null) return new int[0];
		int[] ii = new int[c.size()];
		int index = 0;
		for(Number tt : c) ii[index++] = tt.intValue();
		return ii;
	}
	public static Integer[] toIntArray(int...ii)
	{
		Integer[] boxed = new Integer[ii.length];
		for(int i = 0; i < ii.length; i++) boxed[i] = ii[i];
		return boxed;
	}
	public static <T extends Number> double[] toDoubleArray(Collection<T> c)
	{
		if(c == null) return new double[0];
		double[] dd = new double[c.size()];
		int index = 0;
		for(Number tt : c) dd[index++] = tt.doubleValue();
		return dd;
	}
	public static double[] toDoubleArray(Double[] dd)
	{
		return toDoubleArray(Arrays.asList(dd));
	}
	public static <T> T[] toArray(Collection<? extends T> c, Class<T> clazz)
	{
		assert clazz != null;
		return c == null ? (T[])Array.newInstance(clazz, 0) : c.toArray((T[])Array.newInstance(clazz, c.size()));
	}
	/**
	 * Deep copies an object by serializing it to a byte array and reading it back.
	 * Fails if root or fields are non serializable.
	 * @param src
	 * @return a deep copy of src.
	 * @throws NotSerializableException
	 */
	public static <T> T serialCopy(T src) throws IOException, NotSerializableException
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(src);
			oos.close();
			byte[] b = baos.toByteArray();
			ByteArrayInputStream bais = new ByteArrayInputStream(b);
			return (T)new ObjectInputStream(bais).readObject();
		}
		catch(ClassNotFoundException e)
		{
			assert false; //shouldn't happen since we are reading the objects we just wrote to a byte array of ourselves
			throw new IOException(e.getLocalizedMessage());
		}
	}
	public static double doubleResolution(double val)
	{
		long longBits = Double.doubleToLongBits(val);
		return Double.longBitsToDouble(longBits+1)-val;
	}
	public static float floatResolution(float val)
	{
		int intBits = Float.floatToIntBits(val);
		return Float.intBitsToFloat(intBits+1)-val;
	}
	/**
	 * Returns a shuffled list of integers from range [from, to].
	 * @param from
	 * @param to
	 * @return
	 */
	public static int[] randomList(int from, int to)
	{
		return randomList(from, to, new Random());
	}
	/**
	 * Returns a shuffled list of integers from range [from, to].
	 * @param from
	 * @param to
	 * @return
	 */
	public static int[] randomList(int from, int to, Random rand)
	{
		List<Integer> l = new ArrayList<>(to-from+1);
		for(int i = from; i <= to; i++) l.add(i);
		Collections.shuffle(l, rand);
		return toIntArray(l);
	}
	public static <T> List<T> randomize(Collection<? extends T> items)
	{
		return randomize(items, new Random());
	}
	public static <T> List<T> randomize(Collection<? extends T> items, Random rand)
	{
		List<T> list = new ArrayList<>(items);
		Collections.shuffle(list, rand);
		return list;
	}
	public static <T> Collection<T> sort(Comparator<T> comp, T...items)
	{
		return sort(comp, Arrays.asList(items));
	}
	public static <T> Collection<T> sort(Comparator<T> comp, Collection<? extends T> c)
	{
		List<T> out = new ArrayList<>(c);
		out.sort(comp);
		return out;
	}
	/**
	 * 'Upward' class search through map. Searches supertypes too.
	 * @param c
	 * @return
	 */
	public static <T> T findObjectForClass(Map<Class, T> map, Class c)
	{
		if(c == null) return null;
		T t = map.get(c);
		if(t != null) return t;
		t = findObjectForClass(map, c.getSuperclass());
		if(t != null) return t;
		Class[] interfaces = c.getInterfaces();
		for(Class testClazz : interfaces)
		{
			t = findObjectForClass(map, testClazz);
			if(t != null) return t;
		}
		return null;
	}
	/**
	 * 'Upward' class search through map. Collects the values of all keys that are c or a supertype of c.
	 * @param c
	 * @return
	 */
	public static <T> Collection<T> findObjectsForClass(Map<Class, T> map, Class c, Collection<T> result)
	{
		for(Map.Entry<Class, T> ent : map.entrySet())
			if(ent.getKey().isAssignableFrom(c))
				result.add(ent.getValue());
		return result;
	}
	/**
	 * 'Upward' search through map. With searchSuperFirst == true it'll first search the superclass subtree before looking in interfaces.
	 * @param searchSuperFirst If true then it searches the superclass hierachy before looking in interfaces.
	 * @param c
	 * @return
	 */
	public static <T> T findObjectForArrayClass(boolean searchSuperFirst, Map<Class, T> map, Class c)
	{
		if(c == null) return null;
		final T t = map.get(c);
		if(t != null) return t;
		final Pair<Class, Integer> root = getComponentRoot(c);
		if(searchSuperFirst)
		{
			final T found = searchSuperArray(searchSuperFirst, map, root.v1, root.v2);
			return found != null ? found : searchInterfacesArray(searchSuperFirst, map, root.v1, root.v2);
		}
		else
		{
			final T found = searchInterfacesArray(searchSuperFirst, map, root.v1, root.v2);
			return found != null ? found : searchSuperArray(searchSuperFirst, map, root.v1, root.v2);
		}
	}
	private static <T> T searchSuperArray(boolean searchSuperFirst, Map<Class, T> map, Class c, final int comps)
	{
		return findObjectForArrayClass(searchSuperFirst, map, getArrayClass(c.getSuperclass(), comps));
	}
	private static <T> T searchInterfacesArray(boolean searchSuperFirst, Map<Class, T> map, Class c, final int comps)
	{
		final Class[] interfaces = c.getInterfaces();
		for(Class testClazz : interfaces)
		{
			T found = findObjectForArrayClass(searchSuperFirst, map, getArrayClass(testClazz, comps));
			if(found != null)
				return found;
		}
		return null;
	}
	public static Class getSuperArrayClass(Class clazz)
	{
		int comps = 0;
		while(clazz.isArray())
		{
			comps++;
			clazz = clazz.getComponentType();
		}
		clazz = clazz.getSuperclass();
		for(int i = 0; i < comps; i++)
			clazz = getArrayClass(clazz);
		return clazz;
	}
	public static Pair<Class, Integer> getComponentRoot(Class clazz)
	{
		int comps = 0;
		while(clazz.isArray())
		{
			comps++;
			clazz = clazz.getComponentType();
		}
		return new Pair<Class, Integer>(clazz, comps);
	}
	public static void processComponentRoot(Class clazz, BiConsumer<Class, Integer> consumer)
	{
		int comps = 0;
		while(clazz.isArray())
		{
			comps++;
			clazz = clazz.getComponentType();
		}
		consumer.accept(clazz, comps);
	}
	public static Class getArrayClass(Class clazz, int comps)
	{
		for(int i = 0; i < comps; i++)
			clazz = getArrayClass(clazz);
		return clazz;
	}
	public static <T> Class<? extends T[]> getArrayClass(Class<T> clazz)
	{
		if(clazz == null) return null;
		return (Class<? extends T[]>)Array.newInstance(clazz, 0).getClass();
	}
	/**
	 * 'Downward' class search through map. Search subtypes too.
	 * @param c
	 * @return
	 */
	public static <T> Collection<T> findObjectsForLowerClass(Map<Class, T> map, Class c, Collection<T> result)
	{
		for(Map.Entry<Class, T> ent : map.entrySet())
		 	if(c.isAssignableFrom(ent.getKey()))
		 		result.add(ent.getValue());
		return result;
	}
	public static <T> T[] append(Class<T> comp, T[] head, T...tail)
	{
		T[] all = (T[])Array.newInstance(comp, head.length+tail.length);
		int i;
		for(i = 0; i < head.length; i++)
			all[i] = head[i];
		for(; i < all.length; i++)
			all[i] = tail[i-head.length];
		return all;
	}
	public static int[] append(int[] head, int...tail)
	{
		int[] all = new int[head.length+tail.length];
		int i;
		for(i = 0; i < head.length; i++)
			all[i] = head[i];
		for(; i < all.length; i++)
			all[i] = tail[i-head.length];
		return all;
	}
	public static Color newRandomColor()
	{
		return newRandomColor(DEF_RAND, R[0], R[1], G[0], G[1], B[0], B[1]);
	}
	public static Color newRandomColor(float rmin, float rmax, float gmin, float gmax, float bmin, float bmax)
	{
		return newRandomColor(DEF_RAND, rmin, rmax, gmin, gmax, bmin, bmax);
	}
	public static Color newRandomColor(Random rand, float rmin, float rmax, float gmin, float gmax, float bmin, float bmax)
	{
		return new Color(randomFloat(rand, rmin, rmax), randomFloat(rand, gmin, gmax), randomFloat(rand, bmin, bmax));
	}
	private static float randomFloat(Random rand, float min, float max)
	{
		return rand.nextFloat()*(max-min)+min;
	}
	/**
	 * Test whether a is smaller or equal than b with a tolerance value tol.
	 * For tol = 0.01 the values 0.03 and 0.04 are treated as equal.
	 * @param a
	 * @param b
	 * @param tol
	 * @return true if a <= b
	 */
	public static final boolean le(double a, double b, double tol)
	{
		return a-b <= tol;
	}
	/**
	 * Test whether a is smaller or equal than 0 with a tolerance value b.
	 * @param a
	 * @param b
	 * @return true if a <= 0
	 */
	public static final boolean le0(double a, double b)
	{
		return a <= b;
	}
	/**
	 * Test whether a is greater or equal than b with a tolerance value tol.
	 * For tol = 0.01 the values 0.04 and 0.03 are treated as equal.
	 * @param a
	 * @param b
	 * @param tol
	 * @return true if a >= b
	 */
	public static final boolean ge(double a, double b, double tol)
	{
		return a-b >= -tol;
	}
	/**
	 * Test whether a is greater or equal than 0 with a tolerance value b.
	 * @param a
	 * @param b
	 * @return true if a >= 0
	 */
	public static final boolean ge0(double a, double b)
	{
		return a >= -b;
	}
	/**
	 * Test whether a is smaller than b with a tolerance value tol.
	 * The inverse of {@link #ge(double, double, double)}.
	 * That is, for the same inputs lt and ge should return opposites.<br/>
	 * @param a
	 * @param b
	 * @param tol
	 * @return true if a < b
	 */
	public static final boolean lt(double a, double b, double tol)
	{
		return a-b < -tol;
	}
	/**
	 * Test whether a is smaller than 0 with a tolerance value b.
	 * The inverse of {@link #ge0(double, double)}. That is, for the same inputs lt0 and ge0 should return opposites.<br/>
	 * @param a
	 * @param b
	 * @return true if a < 0
	 */
	public static final boolean lt0(double a, double b)
	{
		return a < -b;
	}
	/**
	 * Test whether a is greater than b with a tolerance value tol.
	 * The inverse of {@link #le(double, double, double)}.
	 * For the same inputs gt and le should return opposites.<br/>
	 * @param a
	 * @param b
	 * @param tol
	 * @return true if a > b
	 */
	public static final boolean gt(double a, double b, double tol)
	{
		return a-b > tol;
	}
	/**
	 * Test whether a is greater than 0 with a tolerance value b.
	 * The inverse of {@link #le0(double, double)}. That is, for the same inputs gt0 and le0 should return opposites.<br/>
	 * @param a
	 * @param b
	 * @return true if a > 0
	 */
	public static final boolean gt0(double a, double b)
	{
		return a > b;
	}
	/**
	 * Test whether a == b within a tolerance value tol.
	 * @param a
	 * @param b
	 * @param tol
	 * @return
	 */
	public static final boolean eq(double a, double b, double tol)
	{
		return Math.abs(a-b) <= tol;
	}
	/**
	 * Test whether a == 0 within a tolerance value b.
	 * @param a
	 * @param b
	 * @return
	 */
	public static final boolean eq0(double a, double b)
	{
		return Math.abs(a) <= b;
	}
	/**
	 * Test whether a == b within a tolerance relative to the larger magnitude of a and b.
	 * N.B. tolerance is a relative value!
	 * For a=1.03 and b=1.04 with relative tol=0.01 they are considered eq.
	 * For a=1.5 and b=1.6 with relative tol=0.1 they are considered eq.
	 * @param a
	 * @param b
	 * @param relTol
	 * @return
	 */
	public static final boolean releq(double a, double b, double relTol)
	{
		final double maxTol = Math.max(Math.abs(a), Math.abs(b))*relTol;
		return Math.abs(a-b) <= maxTol;
	}
	public static int compare(double a, double b, double tol)
	{
		if(Math.abs(a-b) <= tol) return 0;
		else return a > b ? 1 : -1;
	}
	public static <T> boolean containsEquiv(T obj, T...objs)
	{
		for(Object test : objs)
			if(test.equals(obj))
				return true;
		return false;
	}
	/**
	 * References only, no equals call.
	 * @param obj
	 * @param objs
	 * @return
	 */
	public static <T> boolean contains(T obj, T...objs)
	{
		for(Object test : objs)
			if(test == obj)
				return true;
		return false;
	}
	public static byte toCCb(float v)
	{
		return (byte)(v*255);
	}
	public static float toCCf(byte v)
	{
		return (0xFF & v)/255f;
	}
	/**
	 * Random seed over the full long range.
	 * @param source
	 * @return
	 */
	public static long randomSeed(Random source)
	{
		final long min = Long.MIN_VALUE, max = Long.MAX_VALUE;
		return (long)(min + source.nextDouble()*((double)max-min));
	}
	public static <T> List<? extends T> toList(Iterable<? extends T> iterable)
	{
		return iterable instanceof List ? (List<? extends T>)iterable : (List<? extends T>)toCollection(new ArrayList<T>(), iterable);
	}
	public static <T> Set<? extends T> toSet(Iterable<? extends T> iterable)
	{
		return iterable instanceof Set ? (Set<? extends T>)iterable : (Set<? extends T>)toCollection(new HashSet<T>(), iterable);
	}
	public static <T> Collection<? extends T> toCollection(Iterable<? extends T> iterable)
	{
		return iterable instanceof Collection ? (Collection<? extends T>)iterable : toCollection(new ArrayList<T>(), iterable);
	}
	private static <T> Collection<? extends T> toCollection(Collection<T> c, Iterable<? extends T> iterable)
	{
		for(T t : iterable)
			c.add(t);
		return c;
	}
	public static double lerp(double min, double max, double alpha)
	{
		return (max-min)*alpha+min;
	}
	public static void assignFinalField(Object host, String fieldName, Object val)
			throws SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException
	{
		assignFinalField(host, host.getClass(), fieldName, val);
	}
	public static void assignFinalField(Object host, Class<?> clazz, String fieldName, Object val)
			throws SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException
	{
		final Field field = clazz.getDeclaredField(fieldName);
		final boolean acc = field.isAccessible();
		field.setAccessible(true);
		field.set(host, val);
		if(!acc)
			field.setAccessible(false);
	}
	public static <T> IFilteredCollection<T> filter(Collection<?> srcCollection, Class<T> type)
	{
		return new TypeFilteredCollection<>(srcCollection, type);
	}
	public static <T> IFilteredCollection<T> filter(Collection<? extends T> srcCollection, Predicate<? super T> predicate)
	{
		return new FilteredCollection2<>(srcCollection, predicate);
	}
	public static <T> IFilteredCollection<T> filter(Collection<?> srcCollection, Class<T> type, Predicate<? super T> predicate)
	{
		return new FilteredCollection<>(srcCollection, type, predicate);
	}
	public static <InT, OutT> Collection<OutT> flatMap(Collection<InT> srcCollection, Function<? super InT, ? extends Iterable<? extends OutT>> flattener)
	{
		return new FlatMappedCollection<>(srcCollection, flattener);
	}
	public static <InT, OutT> Collection<OutT> map(Collection<InT> srcCollection, Function<InT, OutT> mapper)
	{
		return new MappedCollection<InT, OutT>(srcCollection, mapper);
	}
	public static <InT, OutT> Set<OutT> map(Set<InT> srcSet, Function<InT, OutT> mapper)
	{
		return (Set<OutT>)map((Collection<InT>)srcSet, mapper);
	}
	public static <InT, OutT> Collection<OutT> map(Collection<InT> srcCollection, Function<InT, OutT> mapper, Function<OutT, InT> inverseMapper, Class<OutT> type)
	{
		return new MappedCollection<>(srcCollection, mapper, inverseMapper, type);
	}
	public static <InT, OutT> Set<OutT> map(Set<InT> srcSet, Function<InT, OutT> mapper, Function<OutT, InT> inverseMapper, Class<OutT> type)
	{
		return (Set<OutT>)map((Collection<InT>)srcSet, mapper, inverseMapper, type);
	}
	/**
	 * Alias for {@link #map(Collection, Function, Function, Class)}.
	 * @param srcCollection
	 * @param mapper
	 * @param inverseMapper
	 * @param type
	 * @return
	 */
	public static <InT, OutT> Collection<OutT> transform(Collection<InT> srcCollection, Function<InT, OutT> mapper, Function<OutT, InT> inverseMapper, Class<OutT> type)
	{
		return map(srcCollection, mapper, inverseMapper, type);
	}
	/**
	 * Alias for {@link #map(Set, Function, Function, Class)}.
	 * @param srcSet
	 * @param mapper
	 * @param inverseMapper
	 * @param type
	 * @return
	 */
	public static <InT, OutT> Set<OutT> transform(Set<InT> srcSet, Function<InT, OutT> mapper, Function<OutT, InT> inverseMapper, Class<OutT> type)
	{
		return map(srcSet, mapper, inverseMapper, type);
	}
	/**
	 * Alias for {@link #map(Set, Function)}.
	 * @param srcSet
	 * @param mapper
	 * @return
	 */
	public static <InT, OutT> Set<OutT> transform(Set<InT> srcSet, Function<InT, OutT> mapper)
	{
		return map(srcSet, mapper);
	}
	/**
	 * Alias for {@link #map(Collection, Function)}.
	 * @param srcCollection
	 * @param mapper
	 * @return
	 */
	public static <InT, OutT> Collection<OutT> transform(Collection<InT> srcCollection, Function<InT, OutT> mapper)
	{
		return map(srcCollection, mapper);
	}
	/**
	 * Wraps a finite iterator in a sequential stream.
	 * @param it
	 * @return
	 */
	public static <T> Stream<T> iteratorToFiniteStream(Iterator<T> it)
	{
		return StreamSupport.stream(((Iterable<T>)()->it).spliterator(), false);
	}
	public static <T> Stream<T> iteratorToFiniteStream(Iterable<T> it)
	{
		return StreamSupport.stream(it.spliterator(), false);
	}
	public static <T> Stream<T> iteratorToInfiniteStream(Iterator<T> it)
	{
		return Stream.generate(it::next);
	}
	public static <T> Iterator<T> iterate(T t, int count)
	{
		return new Iterator<T>()
		{
			private int i = 0;

			@Override
			public boolean hasNext()
			{
				return i < count;
			}
			@Override
			public T next()
			{
				i++;
				return t;
			}
		};
	}
	public static <T> Iterator<T> infiniteIterator(T t)
	{
		return new Iterator<T>()
		{
			@Override
			public boolean hasNext()
			{
				return true;
			}
			@Override
			public T next()
			{
				return t;
			}
		};
	}
	public static <T> Iterator<T> iterator(T[] array)
	{
		return iterator(array, 0, array.length);
	}
	public static <T> Iterator<T> iterator(T[] array, int offset, int length)
	{
		int end = offset+length;
		assert end <= array.length;
		return new Iterator<T>()
		{
			private int i = offset;

			@Override
			public boolean hasNext()
			{
				return i < end;
			}
			@Override
			public T next()
			{
				T t = array[i];
				i++;
				return t;
			}
		};
	}
	public static int[] sequentialList(int offset, int length)
	{
		int to = offset+length;
		int[] out = new int[length];
		for(int i = offset, j = 0; i < to; i++, j++)
			out[j] = i;
		return out;
	}
	public static <T> void copyInto(T[] dest, T[] src, int offset, int beginIndex, int numElems) throws IndexOutOfBoundsException
	{
		if(numElems <= 0)
			return;
		for(int i = 0; i < numElems; i++)
			dest[i+beginIndex] = src[i+offset];
	}
	public static <ElemT> ElemT[] lazyTransform(ElemT[] srcArray, Class<ElemT> elemType, UnaryOperator<ElemT> transform)
	{
		ElemT[] results = null;
		for(int i = 0; i < srcArray.length; i++)
		{
			ElemT srcElem = srcArray[i], transformed = transform.apply(srcElem);
			if(results == null)
			{
				if(srcElem == transformed)
					continue;
				//init results array
				results = // New array of elemType with the length of srcArray
						(ElemT[])Array.newInstance(elemType, srcArray.length);
				//copy over what's been traversed so far
				copyInto(results, srcArray, 0, 0, i);
			}
			results[i] = transformed;
		}
		return results == null ? srcArray : results;
	}
	/**
	 * Returns whether values are sequential i values are i, i+1, i+2, ...
	 * @param values
	 * @param offset
	 * @param length
	 * @return {@code getSequentialCount(values, offset, length) == length}
	 */
	public static boolean isSequential(int[] values, int offset, int length)
	{
		return getSequentialCount(values, offset, length) == length;
	}
	/**
	 * Find how many values following eachother are arranged following i, i+1, i+2, ...
	 * @param values
	 * @param offset Start index
	 * @param length Length which will also be the upper-bound of the returned value
	 * @return Count of the highest amount of sequential values starting from offset.
	 * In other words values[offset]+i == values[offset+i] from 0-{@code result}.
	 * In any case the returned value {@code <=length}.  
	 */
	public static int getSequentialCount(int[] values, int offset, int length)
	{
		if(length < 2) //length less than 2 is always sequential
			return length;
		final int end = offset+length;
		//Starting value
		int prev = values[offset];
		for(int i = offset+1; i < end; i++)
		{
			int value = values[i];
			if(value != prev+1)
				return i-offset; //the index relative to offset
			prev = value;
		}
		return length;
	}
	/**
	 * Get the number of leading items that match the requirement
	 * @param <T>
	 * @param iterable
	 * @param predicate
	 * @return
	 */
	public static <T> int getMatchCount(Collection<T> iterable, Predicate<T> predicate)
	{
		int match = 0;
		for(T element : iterable)
		{
			if(predicate.test(element))
				match++;
			else
				return match;
		}
		return match;
	}
	public static <T> boolean isUniform(T[] values)
	{
		return isUniform(values, Objects::equals);
	}
	public static <T> boolean isUniform(T[] values, BiPredicate<T, T> predicate)
	{
		return getUniformCount(values, 0, values.length, predicate) == values.length;
	}
	public static <T> int getUniformCount(T[] values, int offset, int length, BiPredicate<T, T> predicate)
	{
		if(length <= 1)
			return length;
		T start = values[offset]; //N.B. first value of the range
		final int end = offset+length;
		for(int i = offset; i < end; i++)
		{
			T value = values[i];
			if(!predicate.test(start, value))
				return i-offset; //the index relative to offset
		}
		return length;
	}
	/**
	 * Get the number of leading items that equal the first element
	 * @param <T>
	 * @param iterable
	 * @return
	 */
	public static <T> int getUniformCount(Collection<T> iterable)
	{
		return getUniformCount(iterable, Objects::equals);
	}
	public static <T> int getUniformCount(Collection<T> collection, BiPredicate<T, T> predicate)
	{
		if(collection.isEmpty())
			return 0;
		final Iterator<T> it = collection.iterator();
		T first = it.next();
		int count = 1;
		while(it.hasNext())
		{
			if(!predicate.test(first, it.next()))
				return count;
			++count;
		}
		assert count == collection.size();
		return count;
	}
	public static <T> boolean isUniform(final Collection<? extends T> collection)
	{
		return isUniform(collection, Objects::equals);
	}
	public static <T> boolean isUniform(final Collection<? extends T> collection, final BiPredicate<T, T> predicate)
	{
		if(collection.isEmpty())
			return true;
		final Iterator<? extends T> it = collection.iterator();
		T first = it.next();
		while(it.hasNext())
		{
			if(!predicate.test(first, it.next()))
				return false;
		}
		return true;
	}
	public static boolean isUniform(final double...value)
	{
		return isUniform(value, (a, b) -> a == b);
	}
	public static boolean isUniform(final double[] value, final BiDoublePredicate predicate)
	{
		if(value.length == 0)
			return true;
		double startValue = value[0];
		for(int i = 1; i < value.length; i++)
		{
			if(!predicate.test(startValue, value[i]))
				return false;
		}
		return true;
	}
	public static boolean isUniform(final int...value)
	{
		return isUniform(value, (a, b) -> a == b);
	}
	public static boolean isUniform(final int[] value, final BiIntPredicate predicate)
	{
		if(value.length == 0)
			return true;
		int startValue = value[0];
		for(int i = 1; i < value.length; i++)
		{
			if(!predicate.test(startValue, value[i]))
				return false;
		}
		return true;
	}
	public static <T> Supplier<T> cached(Supplier<T> supplier)
	{
		return new CachedSupplier<>(supplier);
	}
	public static <T> void reverse(T[] array)
	{
		final int len = array.length, mid = len >> 1, lim = len-1;
		for(int i = 0; i < mid; i++)
		{
			final T temp = array[i];
			array[i] = array[lim-i];
			array[lim-i] = temp;
		}
	}
	/**
	 * Utility for grouping contiguous elements that share a trait (retrieved using traitFunction) together.
	 * 
	 * @param <ItemT> The item in the list
	 * @param <TraitT> The trait shared by list elements
	 * @param list List of items
	 * @param traitFunction Function to get the trait from an item
	 * @param indexedTraitConsumer Consumer taking a sub-list in which all traits match, together with a starting offset index and the trait
	 */
	public static <ItemT, TraitT> void groupSequentialMatches(List<ItemT> list, Function<ItemT, TraitT> traitFunction, TriConsumer<List<ItemT>, Integer, TraitT> indexedTraitConsumer)
	{
		for(int offset = 0; offset < list.size();)
		{
			// Count the number of contiguous items sharing the same trait
			final int length = getUniformCount(map(list.subList(offset, list.size()), traitFunction));
			final TraitT trait = traitFunction.apply(list.get(offset));
			indexedTraitConsumer.accept(list.subList(offset, offset+length), offset, trait);
			offset += length;
		}
	}
	public static void sort(int[] a, IntComparator comparator)
	{
		System.arraycopy(
			Arrays.stream(a).boxed().sorted((i, j) -> comparator.compare(i, j)).mapToInt(i -> i).toArray(), 0, a, 0, a.length);
	}
	public static void parallelSetAll(float[] array, IntToFloatFunction generator)
	{
		Objects.requireNonNull(generator);
		IntStream.range(0, array.length).parallel().forEach(i -> { array[i] = generator.applyAsFloat(i); });
	}
	public static float parallelGetMin(float[] array, float init)
	{
		return (float)IntStream.range(0, array.length).parallel().mapToDouble(i -> array[i]).min().orElse(init);
	}
	public static float parallelGetMax(float[] array, float init)
	{
		return (float)IntStream.range(0, array.length).parallel().mapToDouble(i -> array[i]).max().orElse(init);
	}
	public static void main(String[] args)
	{
		int n = 400_000_000;
		float[] a = new float[n];
		Random rand = new Random(0);
		for(int i = 0; i < n; i++)
			a[i] = rand.nextFloat();
		theTimer timer = new theTimer();
		float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
		for(int i = 0; i < a.length; i++)
		{
			float ai = a[i];
			if(ai < min) min = ai;
			if(ai > max) max = ai;
		}
		System.out.println(timer.curr());
	}
}
