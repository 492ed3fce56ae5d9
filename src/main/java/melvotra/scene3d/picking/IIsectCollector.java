package melvotra.scene3d.picking;

import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IPrimitive;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.util.TaskProgress;

/** Receives the intersections of a ray pick (pick level: faces carry their props). */
public interface IIsectCollector {
    TaskProgress getProgress();

    /** prim may be null. */
    void addInfinite(Object obj, Point3d isect, GeomType type, IPrimitive prim);

    void addNonFace(Object obj, Point3d isect, GeomType type);

    /**
     * getFace and getNormal are suppliers, so the face and its normal are built only when asked.
     */
    void addFace(Object obj, Point3d isect, Supplier<IFace> getFace, Supplier<Vector3d> getNormal, IPrimProps props);
}
