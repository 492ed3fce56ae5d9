package melvotra.geometry.objs.node;

import java.util.Collections;

import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.util.IPropertySet;

/** Immutable node without children: a transform, its geometry and the geometry's elements. */
public class GeomNodeLeaf<X extends ITransform, G extends IGeom> extends GeomNodeGroup<X> {

    public GeomNodeLeaf(X transform, G geom, IPropertySet elements) {
        super(transform, geom, elements, Collections.emptyList());
    }

    @SuppressWarnings("unchecked")
    @Override
    public G getLocalGeom() {
        // This cast holds because the only constructor takes a G.
        return (G) super.getLocalGeom();
    }
}
