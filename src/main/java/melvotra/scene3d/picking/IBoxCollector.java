package melvotra.scene3d.picking;

import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.scene3d.geom.IPrimProps;
import melvotra.util.CancelledException;
import melvotra.util.Pair;

/** Receives what a box pick encloses (pick level: faces carry their props). */
public interface IBoxCollector {
    /**
     * May throw CancelledException once the current object is done; IPickSession.pickBox catches
     * it.
     */
    void addNonFace(Object obj) throws CancelledException;

    /**
     * The supplier puts off computing the face's point and normal until a collector asks.
     */
    void addFace(Object obj, Supplier<Pair<Point3d, Vector3d>> getPointAndNormal, IPrimProps props)
            throws CancelledException;
}
