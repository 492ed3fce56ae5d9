package melvotra.geometry.objs.node;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IBoxCollector;
import melvotra.geometry.objs.IDOF;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IIsectCollector;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.TransformInfo;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.CancelledException;
import melvotra.util.IPropertySet;
import melvotra.util.ListMap;
import melvotra.util.MappedIterator;
import melvotra.util.Pair;
import melvotra.util.TriFunction;

/**
 * Represents a tree node in a larger geometric model.  
 * Models a parent + subchildren scenegraph where each node contains their own 
 * geometry, transform, elements, and children.
 * DOF of node is DOF intersection of children (if any) + primary. 
 */
public interface IGeomNode
{
    public ITransform getLocalTransform();
    public IGeom getLocalGeom();
    /** Map of different elements for this node, including materials, uvs, textures etc. */
    public IPropertySet getLocalElements();
    public Collection<? extends IGeomNode> getChildren();
    
    /**
     * Applies given transform * existing transform for this node and returns new node. 
     * Does NOT apply transform to geometry, 
     * or ever apply transform to children (use {@link #flatten} for that).
     */
    public default IGeomNode transform(ITransform transformIn)
    {
        ITransform t0 = this.getLocalTransform();
        // The incoming transform is concatenated onto the existing one. The check is by reference:
        // if concatenation yields the same object as t0, this node is returned instead of a copy.
        ITransform concat = transformIn.concatenate(t0);
        return concat == t0 
                ? this
                : GeomNodeUtil.newNode(concat, this.getLocalGeom(), this.getLocalElements(), this.getChildren());
    }
    
    public default IGeomNode applyLocalGeom(IGeom newGeom)
    {
        // The apply* methods compare by reference. Passing the current object returns this, but an
        // equal yet distinct object still builds a new node. Children are passed on as the same
        // collection.
        return newGeom == this.getLocalGeom() ? this
                : GeomNodeUtil.newNode(this.getLocalTransform(), newGeom, this.getLocalElements(), this.getChildren());
    }
    
    public default IGeomNode applyLocalTransform(ITransform newTransform)
    {
        return newTransform == this.getLocalTransform() ? this
                : GeomNodeUtil.newNode(newTransform, this.getLocalGeom(), this.getLocalElements(), this.getChildren());
    }

    public default IGeomNode applyLocalElements(IPropertySet newElements)
    {
        return newElements == this.getLocalElements() ? this
                : GeomNodeUtil.newNode(this.getLocalTransform(), this.getLocalGeom(), newElements, this.getChildren());
    }
    
    /** Returns resulting bounding box after merging this node's bounding box including children into given {@link AABox} */
    public default AABox getBoundingBox(AABox boxIn)
    {
        // Local geometry and children are added through a wrapper that applies this node's
        // transform. The caller's boxIn is returned, not the wrapper.
        AABox abox = GeomUtil.getBoundsTransformer(new TransformInfo(this.getLocalTransform()), boxIn);
        this.getLocalGeom().getBoundingBox(abox);
        for(IGeomNode cNode : this.getChildren())
        {
            // Each child wraps abox again with its own transform, so a grandchild is bounded by
            // parent transform times child transform.
            cNode.getBoundingBox(abox);
        }
        return boxIn;
    }
    
    /**
     * Both option values are 1 but belong to different methods: QFOPT_ for quickFlatten, FOPT_ for
     * flatten.
     */
    public static final int QFOPT_FLATTEN_GEOM_GROUPS = 1; 
    public static final int FOPT_EXCLUDE_ROOT_XFORM = 1;
    /**
     * Returns a single flattened node that merges direct geometry, elements, and xforms for all given children recursively.  
     * Root node will be identity and children will have no children. 
     * Resulting {@link IGeom} will still be in a hierarchical tree.
     */
    public default IGeomNode flatten(int options)
    {
        return GeomNodeUtil.flatten(this, options);
    }
    
    public default IGeomNode flatten()
    {
        // 0 selects no options.
        return this.flatten(0);
    }
    
    /**
     * A more efficient flatten that returns a flat list of geometry and accumulated absolute transform.
     * See options {@link #QFOPT_FLATTEN_GEOM_GROUPS} for instance. 
     */
    public default List<Pair<TransformInfo, IGeom>> quickFlatten(int options)
    {
        return GeomNodeUtil.quickFlatten(this, options);
    }
    
    public default List<Pair<TransformInfo, IGeom>> quickFlatten()
    {
        return this.quickFlatten(0);
    }
    
    /** Returns elements of given type from this node's local elements. */
    public default <T> IElemSource<T> getElements(Elements.ElemProp<T> elementType)
    {
        return this.getLocalElements().get(elementType);  
    }

    /** Returns total number of primitives in this node and all children of given type. */
    public default int getNumPrims(int primMask)
    {
        // The same mask is passed unchanged to every level of the recursion.
        int numPrims = this.getLocalGeom().getNumPrims(primMask);
        for(IGeomNode cNode : this.getChildren())
        {
            numPrims += cNode.getNumPrims(primMask);
        }
        return numPrims;
    }
    
    /** intersection of all child DOF which are essentially equivalent to recursive DOF flatten.*/
    public default IDOF getDOF()
    {
        return GeomNodeUtil.getDOF(this);
    }
    
    public default boolean isLeaf()
    {
        // A leaf has no child nodes but may still hold local geometry and elements.
        return this.getChildren().isEmpty();
        
        
    }
    /**
     * Collects intersection points for this node and all children that match given test.
     */
    public default void pickPoints(IIsectCollector result, IIsectFilter filter, Object context, Point3d from, Point3d to, Vector3d dir, ITest<AABox> test)
    {
        GeomNodeUtil.pickPoints(this, result, filter, context, from, to, dir, test);
    }
    
    /** Not implemented; always returns false. */
    @Deprecated
    public default boolean intersectsBox(@SuppressWarnings("unused") Object context, @SuppressWarnings("unused") IIsectFilter filter, @SuppressWarnings("unused") ConvexHull bounds)
    {
        // Always false, whatever the arguments.
        return false;
    }
    
    public default void pickBox(
            Object context, IIsectFilter filter, ConvexHull hull, IBoxCollector collector) throws CancelledException
    {
        GeomNodeUtil.pickBox(this, context, filter, hull, collector);
    }
    
    public default <T> IGeomNode applyElements(Elements.ElemProp<T> elemType, BiFunction<Integer, IElemSource<T>, IElemSource<T>> func)
    {
        return GeomNodeUtil.applyElements(elemType, this, func);
    }
    
    public default IGeomNode applyUVElements(String channel, BiFunction<Integer, IElemSource<Point2d>, IElemSource<Point2d>> func)
    {
        return GeomNodeUtil.applyUVElements(channel, this, func);
    }
    
    public default IGeomNode initUVElements(IElemSource<Point2d> uvElems)
    {
        // The UV map set here has exactly one entry, under the same channel key that
        // applyDefaultUVElements fills.
        return this.applyUniformProp(Elements.UV, Collections.singletonMap("teciuv0x193fa", uvElems));
    }
    
    public default IGeomNode applyDefaultUVElements(IElemSource<Point2d> uvElemsIfNone)
    {
        // The fixed source is wrapped in a supplier, so every node that needs it gets this same
        // instance.
        return this.applyDefaultUVElements(() -> uvElemsIfNone);
    }
    
    public default IGeomNode applyDefaultUVElements(Supplier<IElemSource<Point2d>> uvElemsIfNone)
    {
        // The supplier is called only when the callback finds the default channel missing, so the
        // source is built only on demand.
        return this.applyProp(Elements.UV, (node, oldProp) -> 
        {
            // With no UV channels at all, a single-entry map is enough.
            if(oldProp.isEmpty())
                return Collections.singletonMap("teciuv0x193fa", uvElemsIfNone.get());
            else if(oldProp.containsKey("teciuv0x193fa")) return oldProp;
            else
            {
                // The map is copied before adding. The old map may be immutable, such as a
                // singletonMap from an earlier call, where put would throw. Copying also leaves
                // other holders of the map untouched.
                Map<String, IElemSource<Point2d>> newProp = new ListMap<>(oldProp);
                newProp.put("teciuv0x193fa", uvElemsIfNone.get());
                return newProp;
            }
        });
    }
    
    public default IGeomNode applyUVElements(TriFunction<String, Integer, IElemSource<Point2d>, IElemSource<Point2d>> func)
    {
        return GeomNodeUtil.applyUVElements(this, func);
    }
    
    public default <T> IGeomNode applyProp(IPropertySet.Prop<T> propType, BiFunction<IGeomNode, T, T> func)
    {
        return GeomNodeUtil.applyProp(propType, this, func);
    }
    
    public default <T> IGeomNode applyUniformProp(IPropertySet.Prop<T> propType, T propValue)
    {
        return GeomNodeUtil.applyUniformProp(propType, this, propValue);
    }
    
    public default IGeomNode prune()
    {
        return GeomNodeUtil.prune(this);
    }
    
    public default void find(ITest<AABox> queryBox, IResult<? super IPrimitive> result)
    {
        GeomNodeUtil.find(this, queryBox, result);
    }
    
    public default void getAll(
            IResult<? super IPrimitive> result)
    {
        GeomNodeUtil.getAll(this, result);
    }
    
    public default IGeomNode modify(Function<IGeom, IGeom> geomFunc, Function<IPropertySet, IPropertySet> elemsFunc)
    {
        return GeomNodeUtil.modify(this, geomFunc, elemsFunc);
    }
    
    /** Flat iterator over this node and all descendant nodes. 
     * See {@link #flatten(int)} to get quick result. */
    public default Iterator<IGeomNode> flatIterator()
    {
        // Covers this node and every descendant. Each call builds a new iterator.
        return new GeomNodeUtil.FlatIterator(this);
    }
    
    /** See {@link #flatIterator()}.  Provides non-transformed geometry. */
    public default Iterator<IGeom> flatGeomIterator()
    {
        // Geometry is given in local coordinates; no transform is applied.
        return new MappedIterator<>(flatIterator(), IGeomNode::getLocalGeom);
    }
    
    /** See {@link #flatIterator()}.  Provides non-transformed elements. */
    public default Iterator<IPropertySet> flatElemIterator()
    {
        return new MappedIterator<>(flatIterator(), IGeomNode::getLocalElements);
    }
    
    /** See {@link #flatIterator()}.  Provides non-transformed elements. */
    public default <T> Iterator<IElemSource<T>> flatElemIterator(Elements.ElemProp<T> propType)
    {
        return new MappedIterator<>(flatIterator(), n -> n.getElements(propType));
    }
    
    /** See {@link #flatIterator()}.  Provides non-transformed elements. */
    public default Iterator<Map<String, IElemSource<Point2d>>> flatUVIterator()
    {
        return new MappedIterator<>(flatIterator(), n -> n.getLocalElements().get(Elements.UV));
    }
    
    /** See {@link #flatIterator()}.  Provides non-transformed elements. */
    public default Iterator<IElemSource<Point2d>> flatUVIterator(String channel)
    {
        // A node without the requested channel yields Elements.NO_UV rather than null.
        return new MappedIterator<>(flatIterator(), n -> n.getLocalElements().get(Elements.UV).getOrDefault(channel, Elements.NO_UV));
    }
    
    public default Iterator<ITransform> flatTransformIterator()
    {
        return new MappedIterator<>(flatIterator(), IGeomNode::getLocalTransform);
    }
}
