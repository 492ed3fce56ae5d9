/*
 * Filters picks by geometry type alone: the EnumSet fixed at construction decides acceptGeomType,
 * and every object class, object and intersection passes. The no-argument constructor allows all
 * types; the varargs one allows exactly those given, so an explicitly empty array rejects every
 * type.
 */
package melvotra.scene3d.picking;

import java.util.EnumSet;

/** Accepts every object and intersection, and the given geometry types (all when none are given). */
public class DefaultFilter implements IIsectFilter {
    private final EnumSet<GeomType> d_types;

    public DefaultFilter() {
        d_types = EnumSet.allOf(GeomType.class);
    }

    public DefaultFilter(GeomType... types) {
        d_types = EnumSet.noneOf(GeomType.class);
        for (GeomType t : types) d_types.add(t);
    }

    @Override
    public boolean acceptGeomType(Object src, GeomType type) {
        return d_types.contains(type);
    }

    @Override
    public boolean acceptIntersection(IsectInfo isect) {
        return true;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public boolean acceptPickObjType(Class c) {
        return true;
    }

    @Override
    public boolean acceptPickObject(Object obj) {
        return true;
    }
}
