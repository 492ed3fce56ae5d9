package melvotra.scene3d.picking;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;

/** One pick over the scene; supplied by the program using the library. */
public interface IPickSession {
    /**
     * find, isWireframe and isVisible each take one of these configs.
     */
    IPickConfig[] getPickConfigs();

    /** Marks the pickables of config whose bounds pass test. */
    void find(IPickConfig config, ITest<AABox> test, IResult<? super IPickable> result);

    /** Orders two picked objects that are otherwise equally near. */
    int compare(Object o1, Object o2);

    /**
     * Asked separately from isOcclusionTarget, so an object may be a source, a target, both or
     * neither.
     */
    boolean isOcclusionSource(Object obj);

    boolean isOcclusionTarget(Object obj);

    boolean isWireframe(IPickConfig config, Object obj);

    boolean isVisible(IPickConfig config, Object obj);

    /** Must catch the CancelledException the collector throws once an object is done. */
    void pickBox(IPickable obj, IBoxCollector collector, IIsectFilter filter, ConvexHull hull);

    void pickPoints(IPickable obj, IIsectCollector collector, IIsectFilter filter, Point3d from, Point3d to,
            Vector3d dir, ITest<AABox> test);
}
