package melvotra.geometry.objs.node;

import java.util.Collection;
import java.util.Collections;

import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.util.IPropertySet;

/** Immutable node without children: a transform, its geometry and the geometry's elements. */
public class GeomNodeLeaf<X extends ITransform, G extends IGeom> implements IGeomNode {
    private final X d_transform;
    private final G d_geom;
    private final IPropertySet d_elements;

    public GeomNodeLeaf(X transform, G geom, IPropertySet elements) {
        d_transform = transform;
        d_geom = geom;
        d_elements = elements;
    }

    @Override
    public X getLocalTransform() {
        return d_transform;
    }

    @Override
    public G getLocalGeom() {
        return d_geom;
    }

    @Override
    public IPropertySet getLocalElements() {
        return d_elements;
    }

    @Override
    public Collection<? extends IGeomNode> getChildren() {
        return Collections.emptyList();
    }
}
