/*
 * Builds and rewrites scene-graph nodes, each holding a local transform, a local geometry,
 * per-primitive element properties and child nodes. Factory methods choose between the shared
 * empty node, a leaf and a group. Recursive walks flatten a tree into one geometry or into
 * transform/geometry pairs. They also carry picking rays, selection hulls and search tests down
 * into each node's local frame and map the hits back out. Primitive indices run through a subtree
 * depth first: a node's own primitives come first, then each child's in turn, so callbacks add a
 * running offset. Rewrites return the input node itself when nothing changed, so callers can
 * detect a change by identity.
 */
package melvotra.geometry.objs.node;

import java.awt.geom.NoninvertibleTransformException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.EmptyGeom;
import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IBoxCollector;
import melvotra.geometry.objs.IDOF;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IIsectCollector;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.TransformInfo;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.elem.ElementsBuilder;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.CachedSupplier;
import melvotra.util.CancelledException;
import melvotra.util.IPropertySet;
import melvotra.util.ListMap;
import melvotra.util.Pair;
import melvotra.util.TaskProgress;
import melvotra.util.TriConsumer;
import melvotra.util.TriFunction;

public class GeomNodeUtil {

  /**
   * The cast holds because, with no children, the general factory returns either EMPTY_NODE
   * (itself a leaf) or a new leaf.
   */
  @SuppressWarnings("unchecked")
  public static <G extends IGeom> GeomNodeLeaf<?, G> newNode(G geom) {
    return (GeomNodeLeaf<?, G>) GeomNodeUtil.newNode(TransformUtil.IDENTITY, geom, Elements.NONE, Collections.emptyList());
  }

  @SuppressWarnings("unchecked")
  public static <G extends IGeom> GeomNodeLeaf<?, G> newNode(ITransform transform, G geom) {
    return (GeomNodeLeaf<?, G>) GeomNodeUtil.newNode(transform, geom, Elements.NONE, Collections.emptyList());
  }

  @SuppressWarnings("unchecked")
  public static <G extends IGeom> GeomNodeLeaf<?, G> newNode(ITransform transform, G geom, IPropertySet elements) {
    return (GeomNodeLeaf<?, G>) GeomNodeUtil.newNode(transform, geom, elements, Collections.emptyList());
  }

  @SuppressWarnings("unchecked")
  public static <G extends IGeom> GeomNodeLeaf<?, G> newNode(G geom, IPropertySet elements) {
    return (GeomNodeLeaf<?, G>) GeomNodeUtil.newNode(TransformUtil.IDENTITY, geom, elements, Collections.emptyList());
  }

  /**
   * Children must be non-empty for the cast to hold: an empty collection makes the general factory
   * return EMPTY_NODE, which is a leaf, not a group.
   */
  @SuppressWarnings("unchecked")
  public static GeomNodeGroup<?> newNode(ITransform transform, Collection<? extends IGeomNode> children) {
    return (GeomNodeGroup<?>) GeomNodeUtil.newNode(transform, EmptyGeom.INSTANCE, Elements.NONE, children);
  }

  @SuppressWarnings("unchecked")
  public static GeomNodeGroup<?> newNode(Collection<? extends IGeomNode> children) {
    return (GeomNodeGroup<?>) GeomNodeUtil.newNode(TransformUtil.IDENTITY, EmptyGeom.INSTANCE, Elements.NONE, children);
  }

  /**
   * Children decide the node kind. Empty geometry with no children maps to the shared EMPTY_NODE,
   * dropping the given transform and elements, so identity checks against EMPTY_NODE elsewhere can
   * spot empty subtrees.
   */
  @SuppressWarnings("unchecked")
  public static IGeomNode newNode(ITransform transform, IGeom geom, IPropertySet elements,
      Collection<? extends IGeomNode> children) {
    if (children.isEmpty()) {
      if (geom == EmptyGeom.INSTANCE)
        return EMPTY_NODE;
      else
        return new GeomNodeLeaf<>(transform, geom, elements);
    } else {
      return new GeomNodeGroup<>(transform, geom, elements, children);
    }
  }

  /**
   * Produces one leaf whose geometry merges the node and all its descendants, with each
   * descendant's accumulated transform baked into its geometry and elements. For root transform T
   * and child transform C, the child's geometry is transformed by T concatenated with C.
   */
  public static IGeomNode flatten(IGeomNode node, int flags) {
    // flag 1 keeps the node's own transform instead of pushing it into the geometry
    boolean pushXform = !test(flags, IGeomNode.FOPT_EXCLUDE_ROOT_XFORM);
    // A childless node needs no work when its transform is kept or is identity, so the same
    // instance is returned.
    if (node.getChildren().isEmpty() && (!pushXform || node.getLocalTransform().isIdentity()))
      return node;
    ITransform xform = pushXform ? node.getLocalTransform() : TransformUtil.IDENTITY;
    // Leaf case: only the root transform is baked in.
    if (node.getChildren().isEmpty()) {
      TransformInfo transform = new TransformInfo(xform);
      return newNode(node.getLocalGeom().transform(transform),
          Elements.transform(node.getLocalElements(), transform));
    } else {
      List<IGeom> geom = new ArrayList<>();
      ElementsBuilder elem = new ElementsBuilder();
      flatten(xform, node, geom, elem);
      IGeom retGeom = GeomUtil.group(geom);
      IPropertySet retElem = elem.finish();
      // When the root transform is excluded it stays on the result node instead of being baked
      // into the merged geometry.
      return newNode(
          pushXform ? TransformUtil.IDENTITY : node.getLocalTransform(),
          retGeom,
          retElem,
          Collections.emptyList());
    }
  }

  /**
   * parentXform is the transform accumulated from the flatten root down to this node. Geometry and
   * element blocks are appended in the same depth-first order, and each block is sized by its
   * primitive count, so element rows stay aligned with the merged primitives.
   */
  private static void flatten(ITransform parentXform, IGeomNode node, List<IGeom> geom,
      ElementsBuilder elements) {
    TransformInfo transform = new TransformInfo(parentXform);
    IGeom localGeom = node.getLocalGeom();
    if (localGeom != EmptyGeom.INSTANCE) {
      localGeom = localGeom.transform(transform);
      // Checked again after transforming, since the transformed geometry may itself be the empty
      // instance; only non-empty pieces contribute elements.
      if (localGeom != EmptyGeom.INSTANCE) {
        geom.add(localGeom);
        final int numPrims = localGeom.getNumPrims(7);
        IPropertySet localElements = Elements.transform(node.getLocalElements(), transform);
        elements.add(localElements, numPrims);
      }
    }
    for (IGeomNode child : node.getChildren()) {
      flatten(parentXform.concatenate(child.getLocalTransform()), child, geom, elements);
    }
  }

  /**
   * Box-selects primitives in a subtree. The hull is carried into the node's local frame with the
   * inverse of the local transform. Hit points and normals are mapped back with the forward matrix
   * only when a collector calls get(). When the transform cannot be inverted, the stack trace is
   * printed and the whole subtree reports nothing.
   */
  public static <O> void pickBox(IGeomNode node, O newParent, IIsectFilter mask,
      ConvexHull box,
      IBoxCollector isects) throws CancelledException {
    //convert hull to node-local coordinates
    ITransform xform = node.getLocalTransform();
    ConvexHull childBox;
    UnaryOperator<Supplier<Pair<Point3d, Vector3d>>> convertGetPointAndNormal;
    IBoxCollector childIsects;
    if (!xform.isIdentity()) {
      try {
        childBox = box.transform(xform.invert().toMatrix(false));
      } catch (NoninvertibleTransformException e) {
        e.printStackTrace();
        return;
      }

      //convert isects back to scene/world coordinates when the subclass get() is invoked
      convertGetPointAndNormal = src -> {
        Matrix4d mat = xform.toMatrix(false);
        return () -> {
          Pair<Point3d, Vector3d> pair = src.get();
          return new Pair<>(Util3D.xform(mat, pair.v1), Util3D.xform(mat, pair.v2));
        };
      };
      // Forwards local-geometry hits to the caller after mapping them to the parent frame;
      // non-face hits carry no coordinates, so they pass through unchanged.
      childIsects = new IBoxCollector() {
        @Override
        public void addFace(Object primParent, int prim,
            Supplier<Pair<Point3d, Vector3d>> getPointAndNormal) throws CancelledException {
          isects.addFace(primParent, prim, convertGetPointAndNormal.apply(getPointAndNormal));
        }

        @Override
        public void addNonFace(Object primParent) throws CancelledException {
          isects.addNonFace(primParent);
        }
      };
    } else {
      childBox = box;
      convertGetPointAndNormal = src -> src;
      childIsects = isects;
    }

    //get the element orientation data and mix it in
    IElemSource<Elements.Orient> orients = node.getElements(Elements.ORIENT);
    IBoxCollector childIsectsFinal = childIsects;
    // Flips the normal of primitives whose ORIENT element is CW, lazily and inside the supplier.
    // It is used only for this node's own geometry, since each child applies its own orientation
    // when it recurses.
    IBoxCollector childIsects2 = new IBoxCollector() {

      @Override
      public void addFace(Object primParent, int prim,
          Supplier<Pair<Point3d, Vector3d>> getPointAndNormal) throws CancelledException {
        Supplier<Pair<Point3d, Vector3d>> pointAndNormal = () -> {
          Pair<Point3d, Vector3d> pair = getPointAndNormal.get();
          if (orients.getPrimElement(prim) == Elements.Orient.CW) {
            pair = new Pair<>(pair.v1, Util3D.negate(pair.v2));
          }
          return pair;
        };
        childIsectsFinal.addFace(primParent, prim, pointAndNormal);
      }

      @Override
      public void addNonFace(Object primParent) throws CancelledException {
        childIsectsFinal.addNonFace(primParent);
      }
    };

    //check the local geometry
    node.getLocalGeom().pickBox(newParent, mask, childBox, childIsects2);
    final Collection<? extends IGeomNode> children = node.getChildren();
    if (children.isEmpty())
      return;

    //check the children
    int childPrimOffset = node.getLocalGeom().getNumPrims(7);
    for (IGeomNode child : children) {
      final int childPrimOffsetF = childPrimOffset;
      // childBox is already in this node's frame; the child applies its own inverse transform, and
      // its hits are mapped back through this node's transform before reaching isects.
      pickBox(child, newParent, mask, childBox, new IBoxCollector() {
        @Override
        public void addFace(Object primParent, int prim,
            Supplier<Pair<Point3d, Vector3d>> getPointAndNormal) throws CancelledException {
          isects.addFace(primParent, childPrimOffsetF + prim, convertGetPointAndNormal.apply(getPointAndNormal));
        }

        @Override
        public void addNonFace(Object primParent) throws CancelledException {
          isects.addNonFace(primParent);
        }//pass thru
      });
      childPrimOffset += child.getNumPrims(7);
    }
  }

  /**
   * Ray-picks a subtree. Origin, end and direction are moved into the local frame with the inverse
   * matrix. Hits are mapped back with the forward matrix: points immediately, normals and other
   * faces only when their suppliers run. When the transform cannot be inverted, the subtree is
   * skipped after printing the stack trace.
   */
  public static <O> void pickPoints(IGeomNode node, IIsectCollector isects, IIsectFilter filter,
      O newParent, Point3d rayOrigin, Point3d rayEnd, Vector3d rayDir, ITest<AABox> clip) {
    //convert ray to node-local coordinates
    ITransform xform = node.getLocalTransform();
    if (!xform.isIdentity()) {
      Matrix4d mat;
      try {
        mat = xform.invert().toMatrix(false);
      } catch (NoninvertibleTransformException e) {
        e.printStackTrace();
        return;
      }

      rayOrigin = Util3D.xform(mat, rayOrigin);
      rayEnd = Util3D.xform(mat, rayEnd);
      rayDir = Util3D.xform(mat, rayDir);
      // The inverse may scale, so the direction is renormalized to unit length.
      rayDir.normalize();

      final TransformInfo xform2 = new TransformInfo(node.getLocalTransform());
      final Matrix4d mat2 = xform2.getMatrix();
      final IIsectCollector parentIsects = isects;
      isects = new IIsectCollector() {

        @Override
        public void addFace(Object primParent, Point3d point, int prim, Supplier<IFace> getOtherFace,
            Supplier<Vector3d> getFlatNormal) {
          Point3d pointConv = Util3D.xform(mat2, point);
          Supplier<Vector3d> getFlatNormalConv = () -> Util3D.xform(mat2, getFlatNormal.get());
          // A null other-face supplier stays null rather than being wrapped.
          Supplier<IFace> getOtherFaceConv = getOtherFace == null ? null : () -> getOtherFace.get().transform(xform2);
          parentIsects.addFace(primParent, pointConv, prim, getOtherFaceConv, getFlatNormalConv);
        }

        @Override
        public void addNonFace(Object primParent, Point3d point, GeomType primType) {
          Point3d pointConv = Util3D.xform(mat2, point);
          parentIsects.addNonFace(primParent, pointConv, primType);
        }

        @Override
        public void addInfinite(Object primParent, Point3d point, GeomType primType, IPrimitive prim) {
          Point3d pointConv = Util3D.xform(mat2, point);
          IPrimitive primConv = prim.transform(xform2);
          parentIsects.addInfinite(primParent, pointConv, primType, primConv);
        }

        @Override
        public TaskProgress getProgress() {
          return parentIsects.getProgress();
        }
      };
      // Clip boxes arrive in local coordinates, so they are transformed back to the parent frame
      // before the caller's test judges them.
      clip = new XformTester(clip, xform2);
    }

    //get the element orientation data and mix it in
    IElemSource<Elements.Orient> orients = node.getElements(Elements.ORIENT);
    final IIsectCollector baseIsects = isects;
    // For CW-oriented primitives, both the flat normal and the other face are flipped; the face
    // supplier is additionally wrapped in a CachedSupplier.
    IIsectCollector childIsects = new IIsectCollector() {

      @Override
      public void addFace(Object primParent, Point3d point, int prim, Supplier<IFace> getOtherFace,
          Supplier<Vector3d> getFlatNormal) {
        Supplier<Vector3d> getFlatNormal2 = () -> {
          Vector3d normal = getFlatNormal.get();
          if (orients.getPrimElement(prim) == Elements.Orient.CW) {
            normal = Util3D.negate(normal);
          }
          return normal;
        };
        Supplier<IFace> getOtherFace2F = getOtherFace == null ? null : () -> {
          IFace face = getOtherFace.get();
          if (orients.getPrimElement(prim) == Elements.Orient.CW) {
            face = face.flipOrient();
          }
          return face;
        };
        baseIsects.addFace(primParent, point, prim,
            getOtherFace2F == null ? null : new CachedSupplier<>(getOtherFace2F), getFlatNormal2);
      }

      @Override
      public void addNonFace(Object primParent, Point3d point, GeomType primType) {
        baseIsects.addNonFace(primParent, point, primType);
      }

      @Override
      public void addInfinite(Object primParent, Point3d point, GeomType primType, IPrimitive prim) {
        baseIsects.addInfinite(primParent, point, primType, prim);
      }

      @Override
      public TaskProgress getProgress() {
        return baseIsects.getProgress();
      }
    };

    //check the local geometry
    node.getLocalGeom().pickPoints(childIsects, filter, newParent, rayOrigin, rayEnd, rayDir, clip);

    //check the children
    final Collection<? extends IGeomNode> children = node.getChildren();
    if (children.isEmpty())
      return;

    // Same offset scheme as pickBox. Child hits go to baseIsects, so they skip this node's
    // orientation flip but still pass through this node's transform mapping.
    int childPrimOffset = node.getLocalGeom().getNumPrims(7);
    for (IGeomNode child : children) {
      final int childPrimOffsetF = childPrimOffset;
      // The ray and clip handed down are already in this node's frame; the child converts them
      // further into its own.
      pickPoints(child, new IIsectCollector() {
        @Override
        public void addFace(Object primParent, Point3d point, int prim, Supplier<IFace> getOtherFace,
            Supplier<Vector3d> getFlatNormal) {
          baseIsects.addFace(primParent, point, childPrimOffsetF + prim, getOtherFace, getFlatNormal);
        }

        @Override
        public void addNonFace(Object primParent, Point3d point, GeomType primType) {
          baseIsects.addNonFace(primParent, point, primType);
        }

        @Override
        public void addInfinite(Object primParent, Point3d point, GeomType primType, IPrimitive isectPrim) {
          baseIsects.addInfinite(primParent, point, primType, isectPrim);
        }

        @Override
        public melvotra.util.TaskProgress getProgress() {
          return baseIsects.getProgress();
        }//pass-thru
      }, filter, newParent, rayOrigin, rayEnd, rayDir, clip);
      childPrimOffset += child.getNumPrims(7);
    }
  }

  /**
   * Gathers the DOF of every node's local geometry in the subtree; the set collapses equal entries
   * before they are grouped into one result.
   */
  public static IDOF getDOF(IGeomNode node) {
    Set<IDOF> set = new HashSet<>();
    getDOF(node, set);
    return GeomUtil.groupDOFs(set);
  }

  private static void getDOF(IGeomNode node, Set<IDOF> set) {
    set.add(node.getLocalGeom().getDOF());
    for (IGeomNode child : node.getChildren()) {
      getDOF(child, set);
    }
  }

  /**
   * Every node with non-empty geometry gets the same value, whatever it held before.
   */
  public static <T> IGeomNode applyUniformProp(IPropertySet.Prop<T> prop, IGeomNode in, T val) {
    return applyProp(prop, in, (node, old) -> val);
  }

  /**
   * Copy-on-write, visiting a node before its children. Nodes with empty geometry keep their
   * elements, and valFunc is not called for them. When the value equals the old one and no child
   * changed, the input instance is returned.
   */
  public static <T> IGeomNode applyProp(IPropertySet.Prop<T> prop, IGeomNode in, BiFunction<IGeomNode, T, T> valFunc) {
    IPropertySet localElements = in.getLocalElements();
    IPropertySet mappedElements = localElements;
    if (in.getLocalGeom() != EmptyGeom.INSTANCE) {
      T old = mappedElements.get(prop);
      T val = valFunc.apply(in, old);
      if (!Objects.equals(val, old)) {
        // The node's own set is copied before editing, so the input node is left unmodified.
        IPropertySet editelements = Elements.copyOf(in.getLocalElements());
        editelements.setIfNotDefault(prop, val);
        mappedElements = Elements.finalizeElements(editelements);
      }
    }
    boolean localChange = mappedElements != localElements;

    IPropertySet localElementsFinal = mappedElements;
    Collection<? extends IGeomNode> mappedChildren = in.getChildren();
    List<IGeomNode> editChildren = null;
    int childIdx = 0;
    for (IGeomNode child : in.getChildren()) {
      IGeomNode mappedChild = applyProp(prop, child, valFunc);
      if (mappedChild != child) {
        if (editChildren == null)
          editChildren = new ArrayList<>(mappedChildren);
        editChildren.set(childIdx, mappedChild);
      }
      childIdx++;
    }
    boolean childChange = editChildren != null;
    if (childChange) {
      mappedChildren = editChildren;
    }

    if (localChange || childChange) {
      return newNode(in.getLocalTransform(), in.getLocalGeom(), localElementsFinal, mappedChildren);
    }

    return in;
  }

  public static <T> IGeomNode applyElements(Elements.ElemProp<T> prop, IGeomNode in,
      BiFunction<Integer, IElemSource<T>, IElemSource<T>> valFunc) {
    return applyElements(prop.defVal,
        n -> n.getLocalElements().get(prop),
        (n, ls, vls) -> ls.setIfNotDefault(prop, vls),
        in, valFunc);
  }

  public static IGeomNode applyUVElements(IGeomNode in,
      TriFunction<String, Integer, IElemSource<Point2d>, IElemSource<Point2d>> valFunc) {
    // A one-element array serves as a mutable counter the lambda can update. Because applyProp
    // visits each node before its children, in order, the counter equals the global index of the
    // node's first primitive. Example: a node with 5 primitives followed by a child puts the
    // child's primitive 2 at index 7.
    int[] offset = new int[] { 0 };
    return applyProp(Elements.UV, in, (n, uv) -> {
      ListMap<String, IElemSource<Point2d>> out = null;
      int numPrims = n.getLocalGeom().getNumPrims(7);
      for (Map.Entry<String, IElemSource<Point2d>> entry : uv.entrySet()) {
        String channel = entry.getKey();
        IElemSource<Point2d> uvSrc = entry.getValue();
        IElemSource<Point2d> uvSrc2 = Elements.replaceElements(numPrims, uvSrc, Elements.NO_UV,
            (i, l) -> valFunc.apply(channel, offset[0] + i, l));
        // A channel counts as changed only when replaceElements returns a different instance; the
        // UV map is copied lazily on the first such channel.
        if (uvSrc2 != entry.getValue()) {
          if (out == null) {
            out = new ListMap<>(uv);
          }
          out.put(channel, uvSrc2);
        }
      }
      offset[0] += numPrims;
      return out == null ? uv : out;
    });
  }

  /**
   * Remaps a single UV channel. An absent channel reads as NO_UV. Writing NO_UV back removes the
   * channel from a copy of the map instead of storing it.
   */
  public static IGeomNode applyUVElements(String channel, IGeomNode in,
      BiFunction<Integer, IElemSource<Point2d>, IElemSource<Point2d>> valFunc) {
    return applyElements(Elements.NO_UV,
        n -> {
          IElemSource<Point2d> src = n.getLocalElements().get(Elements.UV).get(channel);
          return src != null ? src : Elements.NO_UV;
        },
        (n, ls, vls) -> {
          Map<String, IElemSource<Point2d>> map = new ListMap<>(n.getLocalElements().get(Elements.UV));
          if (vls != Elements.NO_UV) {
            map.put(channel, vls);
          } else {
            map.remove(channel);
          }
          ls.setIfNotDefault(Elements.UV, map);
        },
        in, valFunc);
  }

  /**
   * Generic per-primitive element remap. getVal reads a node's element source and setVal stores a
   * new one into an editable set. valFunc receives global primitive indices: this node's
   * primitives start at 0, and each child's start after this node's and all earlier siblings'.
   */
  private static <T> IGeomNode applyElements(IElemSource<T> defVal,
      Function<IGeomNode, IElemSource<T>> getVal,
      TriConsumer<IGeomNode, IPropertySet, IElemSource<T>> setVal, IGeomNode in,
      BiFunction<Integer, IElemSource<T>, IElemSource<T>> valFunc) {
    IPropertySet elements = in.getLocalElements();
    IPropertySet mappedElements = elements;
    boolean localChange = false;
    int numPrims = in.getLocalGeom().getNumPrims(7);
    // Nodes with no primitives keep their elements and are not passed to valFunc, though their
    // children are still visited.
    if (numPrims > 0) {
      IElemSource<T> mappedElemLocal = getVal.apply(in);
      IElemSource<T> mappedElemRemapped = Elements.replaceElements(numPrims, mappedElemLocal, defVal,
          (i, l) -> valFunc.apply(i, l));
      if (mappedElemRemapped != mappedElemLocal) {
        // A change is detected by instance identity of the returned source.
        mappedElements = applyElementsVal(setVal, in, mappedElements, mappedElemRemapped);
        localChange = true;
      }
    }

    int childOffset = numPrims;
    List<IGeomNode> children = null;
    int childIdx = 0;
    Collection<? extends IGeomNode> origChildren = in.getChildren();
    Collection<? extends IGeomNode> mappedChildren = origChildren;
    for (IGeomNode child : origChildren) {
      final int childOffset2 = childOffset;
      IGeomNode mappedChild = applyElements(defVal, getVal, setVal, child,
          (i, l) -> valFunc.apply(childOffset2 + i, l));
      // Once a changed child is found, the unchanged earlier children are copied in, and every
      // later child is appended whether changed or not, so the list keeps the original order and
      // length.
      if (mappedChild != child || children != null) {
        if (children == null) {
          children = new ArrayList<>(origChildren.size());
          Iterator<? extends IGeomNode> iter = origChildren.iterator();
          for (int prevChild = 0; prevChild < childIdx; prevChild++) {
            children.add(iter.next());
          }
        }
        children.add(mappedChild);
      }
      childOffset += child.getNumPrims(7);
      childIdx++;
    }
    boolean childChange = children != null;
    if (!localChange && !childChange)
      return in;
    else {
      if (childChange) {
        mappedChildren = children;
      }
      return newNode(in.getLocalTransform(), in.getLocalGeom(), mappedElements, mappedChildren);
    }
  }

  /**
   * Edits a copy of the set and finalizes it, leaving the node's own set untouched.
   */
  private static <T> IPropertySet applyElementsVal(TriConsumer<IGeomNode, IPropertySet, T> setVal, IGeomNode n,
      IPropertySet ls, T mappedElemRemapped) {
    IPropertySet elements = Elements.copyOf(ls);
    setVal.accept(n, elements, mappedElemRemapped);
    return Elements.finalizeElements(elements);
  }

  /**
   * Removes descendants that reduce to EMPTY_NODE. A node whose geometry is empty and whose pruned
   * children number exactly one is replaced by that child, with the node's transform applied to
   * it. When geometry is empty and no children survive, newNode yields EMPTY_NODE, so parents
   * prune that node too.
   */
  public static IGeomNode prune(IGeomNode in) {
    if (in == EMPTY_NODE)
      return in;

    boolean change = false;
    List<IGeomNode> newChildren = new ArrayList<>(in.getChildren().size());
    for (IGeomNode child : in.getChildren()) {
      IGeomNode newChild = prune(child);
      if (newChild == EMPTY_NODE) {
        change = true;
      } else {
        // A child that pruned to a different instance also counts as a change, so the rebuilt list
        // is used.
        change |= newChild != child;
        newChildren.add(newChild);
      }
    }

    if (!change)
      return in;
    else if (in.getLocalGeom() == EmptyGeom.INSTANCE && newChildren.size() == 1) {
      return newChildren.get(0).transform(in.getLocalTransform());
    } else {
      return newNode(in.getLocalTransform(), in.getLocalGeom(), in.getLocalElements(), newChildren);
    }
  }

  /**
   * Searches the subtree. When the transform is not identity, the tester is wrapped so local boxes
   * are tested in the parent frame, and the result is wrapped so primitives are reported in the
   * parent frame. Wrappers nest down the tree, so a grandchild's boxes pass through every ancestor
   * transform.
   */
  public static void find(IGeomNode n, ITest<AABox> tester, IResult<? super IPrimitive> result) {
    if (!n.getLocalTransform().isIdentity()) {
      TransformInfo xint = new TransformInfo(n.getLocalTransform());
      tester = new XformTester(tester, xint);
      result = new XformResult(result, xint);
    }
    n.getLocalGeom().find(tester, result);
    for (IGeomNode node : n.getChildren()) {
      node.find(tester, result);
    }
  }

  /**
   * Lists the primitives of the node returned by flatten() rather than walking the tree itself.
   */
  public static void getAll(IGeomNode n, IResult<? super IPrimitive> result) {
    n.flatten().getLocalGeom().getAll(result);
  }

  /**
   * Applies geomFunc and elementsFunc to each node's local data, rebuilding only where an identity
   * check shows a change. With empty geometry and no children, the rebuilt node becomes
   * EMPTY_NODE.
   */
  public static IGeomNode modify(IGeomNode n, Function<IGeom, IGeom> geomFunc,
      Function<IPropertySet, IPropertySet> elementsFunc) {
    IGeom oldGeom = n.getLocalGeom();
    IPropertySet oldElements = n.getLocalElements();
    IGeom newGeom = geomFunc.apply(oldGeom);
    IPropertySet newElements = elementsFunc.apply(oldElements);

    Collection<? extends IGeomNode> origChildren = n.getChildren();
    Collection<? extends IGeomNode> newChildren = origChildren;
    List<IGeomNode> changedChildren = null;

    int childIdx = 0;
    for (IGeomNode child : origChildren) {
      IGeomNode modified = child.modify(geomFunc, elementsFunc);
      // As in applyElements, the list is started at the first changed child and then receives
      // every later child.
      if (child != modified || changedChildren != null) {
        if (changedChildren == null) {
          changedChildren = new ArrayList<>(origChildren.size());
          Iterator<? extends IGeomNode> iter = origChildren.iterator();
          for (int prevChild = 0; prevChild < childIdx; prevChild++) {
            changedChildren.add(iter.next());
          }
        }
        changedChildren.add(modified);
      }
      childIdx++;
    }

    if ((oldGeom == newGeom) && (oldElements == newElements) && changedChildren == null) {
      return n;
    } else {
      if (changedChildren != null) {
        newChildren = changedChildren;
      }
      return GeomNodeUtil.newNode(n.getLocalTransform(), newGeom, newElements, newChildren);
    }
  }

  /**
   * Returns one pair per node, or per group member when the option is set, in depth-first order.
   * Each pair holds the transform accumulated from the given node down, including that node's own
   * transform. No geometry is transformed, and nodes with empty geometry still contribute a pair.
   */
  public static List<Pair<TransformInfo, IGeom>> quickFlatten(IGeomNode n, int options) {
    ArrayList<Pair<TransformInfo, IGeom>> list = new ArrayList<>();
    quickFlatten(n, options, list);
    return list;
  }

  public static void quickFlatten(IGeomNode n, int options, List<Pair<TransformInfo, IGeom>> result) {
    quickFlatten(TransformUtil.IDENTITY, n, options, result);
  }

  private static void quickFlatten(ITransform xform, IGeomNode n, int options,
      List<Pair<TransformInfo, IGeom>> result) {
    xform = xform.concatenate(n.getLocalTransform());
    TransformInfo xinfo = new TransformInfo(xform);
    // flag 1 breaks geometry groups up into their members
    if (test(options, IGeomNode.QFOPT_FLATTEN_GEOM_GROUPS) && n.getLocalGeom() instanceof GeomGroup) {
      for (IGeom g : GeomUtil.flatten(n.getLocalGeom())) {
        result.add(new Pair<>(xinfo, g));
      }
    } else {
      result.add(new Pair<>(xinfo, n.getLocalGeom()));
    }
    for (IGeomNode child : n.getChildren()) {
      quickFlatten(xform, child, options, result);
    }
  }

  /**
   * True only when every bit of flag is set in options. Example: options 5 passes flag 4 but not
   * flag 6; flag 0 always passes.
   */
  private static boolean test(int options, int flag) {
    return (options & flag) == flag;
  }

  /**
   * Iterates a subtree depth first: the node itself comes first, then the full flat iteration of
   * each child in order. The first next() returns the node and sets up the child iterator; until
   * then, hasNext is true.
   */
  protected static class FlatIterator implements Iterator<IGeomNode> {
    private final IGeomNode node;
    private Iterator<? extends IGeomNode> childIt;
    private Iterator<? extends IGeomNode> childItemIt;

    public FlatIterator(IGeomNode node) {
      this.node = node;
      childIt = null;
      childItemIt = null;
    }

    @Override
    public boolean hasNext() {
      return childItemIt == null || childItemIt.hasNext();
    }

    @SuppressWarnings("unchecked")
    @Override
    public IGeomNode next() {
      if (childIt == null) {
        IGeomNode out = node;
        childIt = node.getChildren().iterator();
        if (childIt.hasNext()) {
          childItemIt = childIt.next().flatIterator();
          // Relies on each child's iterator yielding at least its own node, so hasNext stays
          // accurate.
          assert (childItemIt.hasNext());
        } else {
          childItemIt = Collections.emptyIterator();
        }
        return out;
      } else {
        IGeomNode out = childItemIt.next();
        // Moving to the next child's iterator as soon as the current one runs out keeps hasNext
        // correct without looking ahead further.
        if (!childItemIt.hasNext() && childIt.hasNext()) {
          childItemIt = childIt.next().flatIterator();
          assert (childItemIt.hasNext());
        }
        return out;
      }
    }
  }

  /**
   * Adapts a parent-frame box test to boxes given in a child's local frame, by transforming a copy
   * of each box with the forward matrix, so the caller's box is not changed.
   */
  private static class XformTester implements ITest<AABox> {
    private final ITest<AABox> base;
    private final TransformInfo xint;

    public XformTester(ITest<AABox> base, TransformInfo xint) {
      this.base = base;
      this.xint = xint;
    }

    @Override
    public Containment test(AABox a) {
      AABox box = new AABox(a);
      box.transformEq(xint.getMatrix());
      return base.test(box);
    }
  }

  /**
   * Transforms each found primitive with the forward transform before handing it to the wrapped
   * result, so results appear in the parent frame.
   */
  private static class XformResult implements IResult<IPrimitive> {
    private final TransformInfo xform;
    private final IResult<? super IPrimitive> base;

    public XformResult(IResult<? super IPrimitive> base, TransformInfo xform) {
      this.xform = xform;
      this.base = base;
    }

    @Override
    public void mark(IPrimitive i, Containment c) {
      i = i.transform(xform);
      base.mark(i, c);
    }
  }

  /**
   * Shared empty sentinel. newNode, prune and the other rewrites compare against this exact
   * instance, so empty nodes must be created through newNode to be recognized.
   */
  public static final IGeomNode EMPTY_NODE = new GeomNodeLeaf<>(TransformUtil.IDENTITY, EmptyGeom.INSTANCE, Elements.NONE);

}
