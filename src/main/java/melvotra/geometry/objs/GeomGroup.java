/*
 * Treats a list of child geometries as one merged object by forwarding each operation to every
 * child and combining the results: bounding boxes accumulate into one box, primitive counts add
 * up, and degrees of freedom merge through GeomUtil.groupDOFs. Both picking methods renumber a
 * child's face primitive indices by adding the primitive count of the children before it, so
 * indices are unique across the group. optimize and transform return a new group only when a child
 * actually changed. Manipulation handles exist only for groups with at most one child, and each
 * Handle wraps a child handle, rebuilding the group with the edited child from begin through end.
 */
package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.IManipulatable;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.util.CancelledException;
import melvotra.util.Pair;
import melvotra.util.TaskProgress;

/** A group is a list of IGeom objects.  The primitives of the group are flattened out, so from the
 * object point of view the members of the group appear to be merged.
 */
public class GeomGroup implements IGeom, IManipulatable {
   private static final long serialVersionUID = 1L;
   public final List<IGeom> children;

   public GeomGroup(Collection<? extends IGeom> children) {
      // Copies the given collection, so later changes to it do not reach this group.
      this.children = new ArrayList<>(children);
   }

   @Override
   public GeomGroup optimize(IPointOptimizer optimizer_) {
      boolean anyChanged = false;
      final List<IGeom> optimized = new ArrayList<>(children.size());
      for (int i = 0; i < children.size(); ++i) {
         final IGeom vx = children.get(i), vxopt = vx.optimize(optimizer_);
         optimized.add(vxopt);
         // Reference comparison; when every child optimizes to itself the group returns itself.
         anyChanged |= vx != vxopt;
      }
      return anyChanged ? new GeomGroup(optimized) : this;
   }

   @Override
   public AABox getBoundingBox(AABox ret_) {
      for (int i = 0; i < children.size(); ++i)
         children.get(i).getBoundingBox(ret_);
      return ret_;
   }

   @Override
   public IDOF getDOF() {
      // Duplicate DOF values collapse in the set while first-seen order is kept.
      Set<IDOF> dofs = new LinkedHashSet<>();
      for (IGeom child : children)
         dofs.add(child.getDOF());
      return GeomUtil.groupDOFs(dofs);
   }

   @Override
   public IGeom transform(TransformInfo info_) {
      if (info_.isIdentity())
         return this;
      final List<IGeom> txGeom = new ArrayList<>(children.size());
      for (IGeom child : children)
         txGeom.add(child.transform(info_));
      return new GeomGroup(txGeom);
   }

   @Override
   public boolean canExplode() {
      return !children.isEmpty();
   }

   @Override
   public int getNumPrims(int mask_) {
      int ret = 0;
      for (int i = 0; i < children.size(); ++i)
         ret += children.get(i).getNumPrims(mask_);
      return ret;
   }

   @Override
   public Collection<IGeom> explode(Collection<IGeom> ret_) {
      ret_.addAll(children);
      return ret_;
   }

   @Override
   public boolean isAxisAlignedBlock(TransformInfo info_) {
      // Always false, whatever the children are.
      return false;
   }

   @Override
   public boolean isShell() {
      // An empty group counts as a shell; otherwise one shell child is enough.
      if (children.isEmpty())
         return true;
      for (int i = 0; i < children.size(); ++i)
         if (children.get(i).isShell())
            return true;
      return false;
   }

   @Override
   public void pickBox(final Object parentObj, final IIsectFilter filter, final ConvexHull hull,
         final IBoxCollector isects) throws CancelledException {
      int primOffset = 0;
      for (final IGeom child : children) {
         // Final copy of the running offset so the anonymous collector can capture it.
         final int primOffset1 = primOffset;
         child.pickBox(parentObj, filter, hull, new IBoxCollector() {
            @Override
            public void addNonFace(Object prim) throws CancelledException {
               isects.addNonFace(prim);
            }

            @Override
            public void addFace(Object prim, int relPrimIndex, Supplier<Pair<Point3d, Vector3d>> pointAndNormal)
                  throws CancelledException {
               // Example: with children of 5 and 3 primitives, a face hit at relative index 2 in
               // the second child is reported as 5 + 2 = 7.
               isects.addFace(prim, primOffset1 + relPrimIndex, pointAndNormal);
            }
         });
         // Advances by the child's count for mask 7, the same as in pickPoints, so both picks
         // number primitives alike.
         primOffset += child.getNumPrims(7);
      }
   }

   @Override
   public void pickPoints(final IIsectCollector isects, final IIsectFilter filter, final Object parent, Point3d ro,
         Point3d rp, Vector3d rd, ITest<AABox> clip) {
      int primOffset = 0;
      final AABox bbox = new AABox();
      for (final IGeom child : children) {
         // Checks the shared progress once per child, which lets a long pick be cancelled between
         // children.
         isects.getProgress().check();
         final int primOffset1 = primOffset;
         final IIsectCollector faceIsects = new IIsectCollector() {

            @Override
            public void addNonFace(Object prim, Point3d hitPoint_, GeomType ftype_) {
               isects.addNonFace(prim, hitPoint_, ftype_);
            }

            @Override
            public void addFace(Object prim, Point3d hitPoint_, int relPrimIndex, Supplier<IFace> face,
                  Supplier<Vector3d> normal) {
               isects.addFace(prim, hitPoint_, primOffset1 + relPrimIndex, face, normal);
            }

            @Override
            public void addInfinite(Object prim, Point3d hitPoint, GeomType geomType, IPrimitive geom) {
               isects.addInfinite(prim, hitPoint, geomType, geom);
            }

            @Override
            public TaskProgress getProgress() {
               return isects.getProgress();
            }
         };
         // The box is reused, and getBoundingBox adds to it, so it must be reset for each child.
         bbox.reset();
         child.getBoundingBox(bbox);
         // Children whose box fails the clip test are skipped, but their primitives still count
         // toward the offset below.
         if (clip.test(bbox).positive)
            child.pickPoints(faceIsects, filter, parent, ro, rp, rd, clip);

         primOffset += child.getNumPrims(7);
      }
   }

   @Override
   public void find(ITest<AABox> clip_, IResult<? super IPrimitive> ret_) {
      final AABox bbox = new AABox();
      for (final IGeom child : children) {
         bbox.reset();
         child.getBoundingBox(bbox);
         // Same box pruning as in pickPoints; no index offset is needed since primitives are
         // reported directly.
         if (clip_.test(bbox).positive)
            child.find(clip_, ret_);
      }
   }

   @Override
   public void getAll(IResult<? super IPrimitive> ret_) {
      for (final IGeom child : children)
         child.getAll(ret_);
   }

   @Override
   public Collection<? extends IHandle> generateManipHandles() {
      // only defined for atomic child objects
      if (children.size() > 1)
         return Collections.emptyList();

      // Reached with zero or one child; with none the list stays empty, with one each of its
      // handles is wrapped together with its index.
      final ArrayList<IHandle> ret = new ArrayList<>();
      for (int i = 0; i < children.size(); ++i) {
         final IGeom child = children.get(i);
         if (child instanceof IManipulatable) {
            for (IHandle cx : ((IManipulatable)child).generateManipHandles()) {
               ret.add(new Handle(this, i, cx));
            }
         }
      }
      return ret;
   }

   /**
    * Wraps one child's handle and holds the current group in d_geom, which each modify and end
    * replace with a group holding the edited child.
    */
   private static class Handle implements IHandle {
      private GeomGroup d_geom;
      private final int d_ix;
      private final IHandle d_handle;
      /**
       * Working copy of the children, created in begin and cleared in end; modify and end write
       * into it, so begin must run first.
       */
      private List<IGeom> t_children;

      public Handle(final GeomGroup geom, final int ix, final IHandle handle) {
         this.d_geom = geom;
         this.d_ix = ix;
         this.d_handle = handle;
      }

      @Override
      public boolean equals(Object rhs) {
         // Equality depends only on the child index and the wrapped handle, not on which group is
         // held.
         return rhs == this || (rhs instanceof Handle && ((Handle)rhs).d_ix == d_ix
               && ((Handle)rhs).d_handle.equals(d_handle));
      }

      @Override
      public IGeomNode getGeom() {
         return d_handle.getGeom();
      }

      @Override
      public Pair<SnapMode, IIsectFilter> getPickFilter() {
         return d_handle.getPickFilter();
      }

      @Override
      public ISnapConstraint getConstraint(Point3d anchor) {
         return d_handle.getConstraint(anchor);
      }

      @Override
      public void begin(Point3d click, ISnapConstraint constraint) {
         // Copies the group's children so edits never change the list of the group being
         // manipulated.
         t_children = new ArrayList<>(d_geom.children);
         d_handle.begin(click, constraint);
      }

      @Override
      public Object modify(Point3d pos) throws Exception {
         // The child handle's result replaces the child at d_ix; a result that is not an IGeom
         // leaves the current group as it was.
         d_geom = modify(d_handle.modify(pos));
         return d_geom;
      }

      @Override
      public Object end() {
         d_geom = modify(d_handle.end());
         // Drops the working list once the final group has been built.
         t_children = null;
         return d_geom;
      }

      private GeomGroup modify(final Object value) {
         if (value instanceof IGeom) {
            t_children.set(d_ix, (IGeom)value);
            // The new group copies t_children, so later edits to the working list do not change
            // groups already returned.
            return new GeomGroup(t_children);
         }
         return d_geom;
      }
   }
}
