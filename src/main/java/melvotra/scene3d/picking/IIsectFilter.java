package melvotra.scene3d.picking;

/** Decides which objects, geometry types and intersections a pick accepts. */
public interface IIsectFilter {
    /** src may be null when only the type is asked about. */
    boolean acceptGeomType(Object src, GeomType type);

    boolean acceptIntersection(IsectInfo isect);

    /**
     * The raw Class parameter is why implementations repeat this suppression.
     */
    @SuppressWarnings("rawtypes")
    boolean acceptPickObjType(Class c);

    boolean acceptPickObject(Object obj);
}
