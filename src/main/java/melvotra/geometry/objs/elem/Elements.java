package melvotra.geometry.objs.elem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import javax.vecmath.Point2d;

import melvotra.geometry.objs.TransformInfo;
import melvotra.util.IPropertySet;

/** The per-primitive element properties of geometry nodes, and the sets holding them. */
public class Elements {
    /** Winding of a face; CW faces have their normal flipped. */
    public enum Orient {
        CCW, CW
    }

    /** A property whose value is a per-primitive element source. */
    public static class ElemProp<T> extends IPropertySet.Prop<IElemSource<T>> {
        public ElemProp(Object key, IElemSource<T> defVal) {
            super(key, defVal);
        }
    }

    /**
     * Every prim defaults to CCW, so only sets that define ORIENT change any normal.
     */
    public static final ElemProp<Orient> ORIENT = new ElemProp<>("orient", prim -> Orient.CCW);
    /** UV sources by channel name. */
    public static final IPropertySet.Prop<Map<String, IElemSource<Point2d>>> UV =
            new IPropertySet.Prop<>("uv", Collections.emptyMap());
    /**
     * Gives null for every prim; it fills the prims of sets that lack a uv channel.
     */
    public static final IElemSource<Point2d> NO_UV = prim -> null;
    /**
     * Empty and frozen, so set or remove on NONE throws.
     */
    public static final IPropertySet NONE = new ElemSet(new IdentityHashMap<>(), true);

    /** Returns a mutable copy of elems. */
    public static IPropertySet copyOf(IPropertySet elems) {
        // Only the map is copied; the sources in it are the same objects as in elems.
        if (elems instanceof ElemSet)
            return new ElemSet(new IdentityHashMap<>(((ElemSet) elems).d_vals), false);
        ElemSet out = new ElemSet(new IdentityHashMap<>(), false);
        // Other set types are copied only through the properties declared public static in
        // Elements.
        out.merge(elems, IPropertySet.getAllDeclaredPublicStaticProps(Elements.class).stream());
        return out;
    }

    /** Freezes elems (NONE when nothing is defined). */
    public static IPropertySet finalizeElements(IPropertySet elems) {
        // An ElemSet passed in is frozen itself rather than copied, so the caller's reference
        // stops accepting changes.
        ElemSet set = (ElemSet) (elems instanceof ElemSet ? elems : copyOf(elems));
        // An empty set is replaced by the shared NONE.
        if (set.d_vals.isEmpty())
            return NONE;
        set.d_frozen = true;
        return set;
    }

    /** Elements of geometry transformed by xf: a mirroring transform reverses every face's winding. */
    public static IPropertySet transform(IPropertySet elems, TransformInfo xf) {
        // Only a negative determinant mirrors; identity, positive and zero determinants return
        // elems unchanged.
        if (xf.isIdentity() || xf.getMatrix().determinant() >= 0)
            return elems;
        // Read from elems before the copy, so the new source wraps the old one instead of itself.
        IElemSource<Orient> orient = elems.get(ORIENT);
        IPropertySet out = copyOf(elems);
        out.set(ORIENT, prim -> orient.getPrimElement(prim) == Orient.CW ? Orient.CCW : Orient.CW);
        return finalizeElements(out);
    }

    /**
     * Calls f(offset, piece) for each piece of src over [0,numPrims) (one piece unless src was concatenated,
     * defVal past its end); returns src itself when f changed nothing.
     */
    public static <T> IElemSource<T> replaceElements(int numPrims, IElemSource<T> src, IElemSource<T> defVal,
            BiFunction<Integer, IElemSource<T>, IElemSource<T>> f) {
        // A plain source gets one call at offset 0, and defVal is not used even if numPrims
        // differs.
        if (!(src instanceof Concat))
            return f.apply(0, src);
        Concat<T> c = (Concat<T>) src;
        List<Integer> starts = new ArrayList<>();
        List<IElemSource<T>> parts = new ArrayList<>();
        boolean changed = false;
        for (int i = 0; i < c.parts.length; i++) {
            // Parts starting at or past numPrims are dropped, and dropping counts as a change.
            if (c.starts[i] >= numPrims) {
                changed = true;
                break;
            }
            starts.add(c.starts[i]);
            parts.add(f.apply(c.starts[i], c.parts[i]));
            // Index i matches here because parts grows in step with i until the break.
            changed |= parts.get(i) != c.parts[i];
        }
        // Growing adds defVal over the new tail. For example, 10 prims grown to 15 add a piece
        // starting at 10 that covers prims 10 to 14.
        if (numPrims > c.numPrims) {
            starts.add(c.numPrims);
            parts.add(f.apply(c.numPrims, defVal));
            changed = true;
        }
        // Returning src itself lets callers detect "no change" by reference.
        return changed ? new Concat<>(starts, parts, numPrims) : src;
    }

    /** Joins parts of the given sizes end to end (joined parts are opened up); a single part is returned as is. */
    static <T> IElemSource<T> concat(List<IElemSource<T>> parts, List<Integer> sizes) {
        // A single part is returned without checking it against its size.
        if (parts.size() == 1)
            return parts.get(0);
        List<Integer> starts = new ArrayList<>();
        List<IElemSource<T>> all = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < parts.size(); i++) {
            // Nested Concats are flattened, with their starts shifted by the running offset, so
            // lookup stays one binary search. For example, sizes 4 and 6, where the second is a
            // Concat with starts [0,2], give starts [0,4,6].
            if (parts.get(i) instanceof Concat) {
                Concat<T> c = (Concat<T>) parts.get(i);
                for (int j = 0; j < c.parts.length; j++) {
                    starts.add(start + c.starts[j]);
                    all.add(c.parts[j]);
                }
            } else {
                starts.add(start);
                all.add(parts.get(i));
            }
            start += sizes.get(i);
        }
        return new Concat<>(starts, all, start);
    }

    /** Parts laid end to end: part i covers prims starts[i] up to the next start. */
    static final class Concat<T> implements IElemSource<T> {
        final int[] starts;
        final IElemSource<T>[] parts;
        final int numPrims;

        @SuppressWarnings("unchecked")
        Concat(List<Integer> starts, List<IElemSource<T>> parts, int numPrims) {
            this.starts = starts.stream().mapToInt(Integer::intValue).toArray();
            this.parts = parts.toArray(new IElemSource[0]);
            this.numPrims = numPrims;
        }

        @Override
        public T getPrimElement(int prim) {
            // A miss returns -(insertion point)-1, so -i-2 is the part before it. For example,
            // prim 5 in [0,4,6] gives -3, so i is 1 and the local prim is 1. starts must be
            // ascending and begin at 0.
            int i = Arrays.binarySearch(starts, prim);
            if (i < 0)
                i = -i - 2;
            return parts[i].getPrimElement(prim - starts[i]);
        }
    }

    /** Property set keyed by property identity; frozen sets refuse changes. */
    private static final class ElemSet implements IPropertySet {
        /**
         * Every ElemSet here is built on an IdentityHashMap, so props match by reference, not
         * equals.
         */
        final Map<Prop<?>, Object> d_vals;
        boolean d_frozen;

        ElemSet(Map<Prop<?>, Object> vals, boolean frozen) {
            d_vals = vals;
            d_frozen = frozen;
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T> T get(Prop<T> prop) {
            // containsKey is checked so that a stored null stays null instead of falling back to
            // defVal.
            return d_vals.containsKey(prop) ? (T) d_vals.get(prop) : prop.defVal;
        }

        @Override
        public <T> void set(Prop<T> prop, T val) {
            if (d_frozen)
                throw new UnsupportedOperationException("frozen elements");
            d_vals.put(prop, val);
        }

        @Override
        public <T> void remove(Prop<T> prop) {
            if (d_frozen)
                throw new UnsupportedOperationException("frozen elements");
            d_vals.remove(prop);
        }

        @Override
        public <T> boolean isDefined(Prop<T> prop) {
            return d_vals.containsKey(prop);
        }
    }
}
