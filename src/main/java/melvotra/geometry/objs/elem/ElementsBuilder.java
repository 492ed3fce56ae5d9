/*
 * Joins the element sets of consecutive prim ranges into one set. Callers call add once per
 * geometry, in prim order, and then call finish. The builder keeps two parallel lists, the sets
 * and their prim counts. finish concatenates each defined property across those lists through
 * Elements.concat, then freezes the result.
 */
package melvotra.geometry.objs.elem;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point2d;

import melvotra.util.IPropertySet;
import melvotra.util.ListMap;

/** Joins the element sets of several geometries laid end to end over consecutive prim ranges. */
public class ElementsBuilder {
    private final List<IPropertySet> d_sets = new ArrayList<>();
    private final List<Integer> d_sizes = new ArrayList<>();

    public ElementsBuilder() {
    }

    /** Adds the elements of the next numPrims prims. */
    public void add(IPropertySet elems, int numPrims) {
        // Ranges with no prims add no part, so they cannot create a zero-length piece. If they are
        // skipped and only one set remains, concat returns that set's source unchanged.
        if (numPrims > 0) {
            d_sets.add(elems);
            d_sizes.add(numPrims);
        }
    }

    /** The joined elements; a property is set only if some added set defines it. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public IPropertySet finish() {
        // copyOf gives a mutable, empty set; NONE itself is frozen and refuses set.
        IPropertySet out = Elements.copyOf(Elements.NONE);
        for (IPropertySet.Prop<?> prop : IPropertySet.getAllDeclaredPublicStaticProps(Elements.class)) {
            // If any set defines the property, every set contributes a part. A set that lacks it
            // contributes the property's default, for example CCW for ORIENT. With sizes 3 and 5,
            // prim 4 reads part 1 at prim 1.
            if (prop instanceof Elements.ElemProp && isDefined(prop)) {
                List<IElemSource<Object>> parts = new ArrayList<>();
                for (IPropertySet set : d_sets)
                    parts.add((IElemSource<Object>) set.get(prop));
                out.set((IPropertySet.Prop) prop, Elements.concat(parts, d_sizes));
            }
        }
        // UV is a map of channels rather than an ElemProp, so each channel is joined on its own.
        if (isDefined(Elements.UV)) {
            // A LinkedHashSet keeps the channels in the order they are first seen.
            Set<String> channels = new LinkedHashSet<>();
            for (IPropertySet set : d_sets)
                channels.addAll(set.get(Elements.UV).keySet());
            Map<String, IElemSource<Point2d>> uv = new ListMap<>();
            for (String channel : channels) {
                List<IElemSource<Point2d>> parts = new ArrayList<>();
                for (IPropertySet set : d_sets)
                    parts.add(set.get(Elements.UV).getOrDefault(channel, Elements.NO_UV));
                uv.put(channel, Elements.concat(parts, d_sizes));
            }
            out.set(Elements.UV, uv);
        }
        // If no property was set, the result is NONE.
        return Elements.finalizeElements(out);
    }

    /**
     * If no set was added, this is false for every property.
     */
    private boolean isDefined(IPropertySet.Prop<?> prop) {
        for (IPropertySet set : d_sets)
            if (set.isDefined(prop))
                return true;
        return false;
    }
}
