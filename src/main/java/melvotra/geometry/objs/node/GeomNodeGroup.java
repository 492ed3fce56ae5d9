/*
 * Holds one node of a geometry tree: a transform, the node's own geometry, that geometry's element
 * properties, and its child nodes.
 */
package melvotra.geometry.objs.node;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.util.IPropertySet;

/** Immutable node with children, which sit in this node's transform after its own geometry. */
public class GeomNodeGroup<X extends ITransform> implements IGeomNode {
    private final X d_transform;
    private final IGeom d_geom;
    private final IPropertySet d_elements;
    private final List<IGeomNode> d_children;

    /**
     * The transform, geometry and elements are stored as given.
     */
    public GeomNodeGroup(X transform, IGeom geom, IPropertySet elements, Collection<? extends IGeomNode> children) {
        d_transform = transform;
        d_geom = geom;
        d_elements = elements;
        // Children are copied into an unmodifiable list. Later changes to the caller's collection
        // do not reach this node, and getChildren cannot be used to change it.
        d_children = Collections.unmodifiableList(new ArrayList<>(children));
    }

    @Override
    public X getLocalTransform() {
        return d_transform;
    }

    @Override
    public IGeom getLocalGeom() {
        return d_geom;
    }

    @Override
    public IPropertySet getLocalElements() {
        return d_elements;
    }

    @Override
    public Collection<? extends IGeomNode> getChildren() {
        return d_children;
    }
}
