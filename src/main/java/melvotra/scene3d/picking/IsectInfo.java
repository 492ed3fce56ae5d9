/*
 * Bundles one pick hit in final fields set by the constructor, which stores the given references
 * without copying, so isectPoint stays a mutable Point3d. The primitive comes through a Supplier,
 * letting whoever builds the hit defer producing it until get is called.
 */
package melvotra.scene3d.picking;

import java.util.function.Supplier;

import javax.vecmath.Point3d;

import melvotra.geometry.objs.IPrimitive;
import melvotra.scene3d.geom.IPrimProps;

/** One pick hit: its type, object, world point, primitive (getPrim may be null), props and proximity. */
public class IsectInfo {
    public final GeomType searchType;
    public final Object obj;
    public final Point3d isectPoint;
    public final Supplier<? extends IPrimitive> getPrim;
    public final IPrimProps props;
    public final RayPointProx prox;

    public IsectInfo(GeomType searchType, Object obj, Point3d isectPoint, Supplier<? extends IPrimitive> getPrim,
            IPrimProps props, RayPointProx prox) {
        this.searchType = searchType;
        this.obj = obj;
        this.isectPoint = isectPoint;
        this.getPrim = getPrim;
        this.props = props;
        this.prox = prox;
    }
}
