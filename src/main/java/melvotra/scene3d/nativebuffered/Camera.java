/*
 * Client-side proxy for a camera whose state is held natively: most getters and setters send one
 * of the Methods constants through Native.manager and read any result back from the native stream.
 * Eye position, reference point and up vector travel together as a Position, so orbit, rotate and
 * the translations fetch a Position, change it in Java and send it back with setPositionInfo.
 * Setters that change position, orientation or zoom call markDirty, which notifies observers
 * registered with addObserver; the clip, fitClipping, copy-camera and custom-transform calls do
 * not. Subclasses supply the projection-specific parts, such as per-point view vectors, screen
 * depth and capture into a CameraRecord.
 */
package melvotra.scene3d.nativebuffered;

import java.util.Observer;
import java.util.function.Function;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point4d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.io.nativexfer.ANativeObject;
import melvotra.io.nativexfer.INativeStream;
import melvotra.io.nativexfer.InvokeNatively;
import melvotra.io.nativexfer.Native;
import melvotra.io.nativexfer.NativeManager;
import melvotra.util.ObservableMediator;
import melvotra.util.Pair;
import melvotra.util.theUtil;

public abstract class Camera extends ANativeObject {
   /**
    * Axis selectors accepted by vecToPointAlongLocalAxis; any other value leaves the result as the
    * zero vector.
    */
   public static final int   LOCALAXIS_FORWARD = 0;
   public static final int   LOCALAXIS_RIGHT   = 1;
   public static final int   LOCALAXIS_UP      = 2;
   
   /**
    * Holds the observers that markDirty notifies after a state change.
    */
   private final ObservableMediator d_observable = new ObservableMediator();
   
   /**
    * Ids passed to getMatrix to choose which native matrix is returned.
    */
   public static final int   MAT_TRANSFORM         = 0;
   public static final int   MAT_INV_TRANSFORM     = 1;
   public static final int   MAT_VIEW              = 2;
   public static final int   MAT_INV_VIEW          = 3;
   public static final int   MAT_PROJECTION        = 4;
   public static final int   MAT_INV_PROJECTION    = 5;
   public static final int   MAT_WORLD_TO_SCREEN   = 6;
   public static final int   MAT_SCREEN_TO_WORLD   = 7;

   
   /**
    * Each constant names the native method that the exec overloads invoke on this object.
    */
   private enum Methods {setPositionInfo, 
                         getPositionInfo, 
                         setPosition, 
                         setReference, 
                         setUp, 
                         setCustomTransform, 
                         getCustomTransform, 
                         worldToView, 
                         viewToWorld, 
                         worldToScreen, 
                         screenToWorld, 
                         viewToScreen, 
                         screenToView, 
                         worldToCamera, 
                         screenToCamera, 
                         reset,
                         getMatrix,
                         setCopyCam,
                         setClip,
                         getClip,
                         zoom,
                         zoomAboutPoint,
                         setZoom,
                         getZoom,
                         fitClipping}
   
   static{
      nb3dUtil.registerTypes();
      // The writer sends pos, ref, up in that order, and readPosition reads them back in the same
      // order, so the two must change together.
      NativeManager.registerWriter(Position.class, (m, p)->{
            nb3dUtil.write(m, p.pos);
            nb3dUtil.write(m, p.ref);
            nb3dUtil.write(m, p.up);
        });
      NativeManager.registerReader(Position.class, Camera::readPosition);
   }

   protected abstract double calcScreenZValue(double value);

   protected abstract Point3d constrainPointToView(Point3d point, Point3d from);

   public abstract double getSubjectSize();

   public abstract Vector3d getViewVector(Point3d p);

   public abstract Function<Point3d, Vector3d> getViewVectorFunction();

   private static Position readPosition(INativeStream m){
      return new Position(nb3dUtil.readP3d(m), nb3dUtil.readP3d(m), nb3dUtil.readV3d(m));
   }

   protected Camera(){
      
   }
   
   /**
    * Each call below is a separate native call, made in this order; the three position setters
    * each also notify observers.
    */
   public Camera(Point3d loc, Point3d ref, Vector3d up, double near, double far) {
      setPosition(loc);
      setReference(ref);
      setUpVector(up);
      setClip(near, far);
   }

   protected Camera(InvokeNatively i){
      super(i);
   }
   
   public Class resolveNativeClass(){
      return Camera.class;
   }

   /**
    * Native call with no result.
    */
   private void exec(Methods m, Object... args){
      Native.manager.execMethod(Camera.class, this, m, args);
   }

   /**
    * Native call whose result is read back as type t.
    */
   private <T> T exec(Methods m, Class<T> t, Object... args){
      return Native.manager.execGet(Camera.class, this, m, t, args);
   }

   /**
    * Native call whose result is decoded by the given reader from the native stream.
    */
   private <T> T exec(Methods m, Function<NativeManager,T> reader, Object... args){
      return Native.manager.exec(Camera.class, this, m, reader, args);
   }
   
   /**
    * Sends the transform together with its inverse; null clears the custom transform.
    */
   public void setCustomTransform(Matrix4d m){
      Object[] args;
      if(m == null){
         // A lone false flag tells the native side there is no custom transform.
         args = new Object[]{false};
      }
      else{
         // The inverse is computed here and sent with the matrix as a flag-matrix-inverse triple.
         args = new Object[]{true, m, invert(m)};
      }
      exec(Methods.setCustomTransform, args);
   }

   private static Matrix4d invert(Matrix4d m){
      // Inverts a copy so the caller's matrix is left unchanged.
      Matrix4d out = new Matrix4d(m);
      out.invert();
      return out;
   }
   
   public Matrix4d getCustomTransform(){
      return exec(Methods.getCustomTransform, (NativeManager m)->{
            // Mirrors the format sent by setCustomTransform: a boolean flag, then a matrix only
            // when the flag is true.
            if(m.readBoolean())
               return nb3dUtil.readMatrix(m);
            else
               return null;
         });
   }
   
   public Matrix4d getInverseCustomTransform(){
      Matrix4d m = getCustomTransform();
      if(m == null)
         return null;
      return invert(m);
   }
   
   /**
    * Each toView overload fetches the custom transform natively; with none set, the argument
    * itself is returned unchanged.
    */
   protected AABox toView(AABox bb){
      Matrix4d m = getCustomTransform();
      if(m == null)
         return bb;

      // The box is copied before transformEq so the caller's box is not modified.
      AABox b = new AABox(bb);
      b.transformEq(m);
      return b;
   }
   
   protected Vector3d toView(Vector3d v){
      Matrix4d m = getCustomTransform();
      if(m != null)
         return Util3D.xform(m, v);
      return v;
   }
   
   protected Point3d toView(Point3d p){
      Matrix4d m = getCustomTransform();
      if(m != null)
         return Util3D.xform(m, p);
      return p;
   }

   public void setCopyCam(Camera c){
      exec(Camera.Methods.setCopyCam, c);
   }
   
   public abstract Camera createCopyCam();

   public void addObserver(Observer o){
      d_observable.addObserver(o);
   }
   
   public void removeObserver(Observer o){
      d_observable.deleteObserver(o);
   }
   
   //restores the default orientation while keeping the eye position
   public void resetRotation(){
      // Keeps the eye where it is and rebuilds the orientation around it: for an eye at (5,2,3)
      // the result is ref (5,3,3) and up (0,0,1), so the view looks along +Y.
      Position info = getPositionInfo();
      Point3d keepCenter = new Point3d(info.pos);
      info.up.set(0, 0, 1);
      info.ref.set(0,1,0);
      info.pos.set(0,0,0);
      info.ref.add(keepCenter);
      info.pos.add(keepCenter);
      setPositionInfo(info);
   }
   
   public Position getPositionInfo(){
      return exec(Methods.getPositionInfo, Camera::readPosition);
   }

   public void setPositionInfo(Position info){
      exec(Methods.setPositionInfo, info);
      markDirty();
   }
   
   /**
    * Returns bb.ensureValidSize with the same minSize for both arguments.
    */
   public AABox ensureValidForReset(AABox bb, double minSize){
      return bb.ensureValidSize(minSize, minSize);
   }

   public void reset(AABox bb, int width, int height){
      // Default orientation: looking along -Z with +Y as up.
      reset(new Vector3d(0,0,-1), new Vector3d(0,1,0), bb, width, height);
   }

   public void reset(Vector3d look, Vector3d up, AABox bb, int width, int height){
      reset(look, up, bb, width, height, false);
   }
   
   public void reset(Vector3d look, Vector3d up, AABox bb){
      // With no viewport size given, doFullZoom is true; the five-argument form passes false.
      reset(look, up, bb, 0, 0, true);
   }
   
   protected void reset(Vector3d look, Vector3d up, AABox bb, int width, int height, boolean doFullZoom){
      // In this class the full reset only sets the zoom factor back to 1.0 about (0,0).
      setZoom(new Point2d(0,0), 1.0);
   }
   
   public void fillView(AABox bb){
      fillView(bb, 0, 0, true);
   }
   
   public void fillView(AABox bb, int width, int height){
      fillView(bb, width, height, false);
   }
   
   protected void fillView(AABox bb, int width, int height, boolean doFullZoom){
      // Keeps the current view and up directions, normalized, and resets around the new box.
      reset(Util3D.normalize(getViewVector()), Util3D.normalize(getUpVector()), bb, width, height, doFullZoom);
   }
   
   /**
    * Rotates the eye about the reference point by a degrees; the axis is xw, yw and zw weighted
    * onto the camera's own frame rather than world axes.
    */
   public void orbit(double a, double xw, double yw, double zw){
       Vector3d x_axis = new Vector3d();
       Vector3d y_axis = new Vector3d();
       Vector3d z_axis = new Vector3d();

       Position info = getPositionInfo();
       // z points from the reference back toward the eye and x = up × z, so x is the camera's
       // right for an up vector perpendicular to the view.
       z_axis.sub(info.pos, info.ref);
       y_axis.set(info.up);
       x_axis.cross(y_axis, z_axis);
      
       x_axis.normalize();
       y_axis.normalize();
       z_axis.normalize();
      
       x_axis.scale(xw);
       y_axis.scale(yw);
       z_axis.scale(zw);
      
       Vector3d c = new Vector3d(x_axis);
       c.add(y_axis);
       c.add(z_axis);

       // Degrees are converted to radians; a = 90 gives π/2.
       AxisAngle4d aa = new AxisAngle4d(c, a * Math.PI / 180);
       Matrix3d r = new Matrix3d();
       r.set(aa);
      
       // The eye offset from the reference is rotated, then re-added to the reference, so the
       // distance to the reference is kept.
       Vector3d d = new Vector3d();
       d.sub(info.pos, info.ref);
       r.transform(d);

       info.pos.add(info.ref, d); 
      
       // The up vector is turned by the same rotation so it stays aligned with the new view.
       r.transform(info.up);
        
       setPositionInfo(info);
   }
   
   public void orbit(double a, Vector3d rotationAxis){
      orbit(a, rotationAxis.x, rotationAxis.y, rotationAxis.z);
   }
   
   /**
    * Turns the view direction about the eye by a degrees; rotationAxis is used directly as a
    * world-space axis, and the eye position does not move.
    */
   public void rotate(double a, Vector3d rotationAxis){
       AxisAngle4d aa = new AxisAngle4d(rotationAxis, a * Math.PI / 180);
       Matrix3d r = new Matrix3d();
       r.set(aa);
       
       Position info = getPositionInfo();
       Vector3d d = new Vector3d();
       d.sub(info.ref, info.pos);
       r.transform(d);
       
       info.ref.add(info.pos, d); 
      
       r.transform(info.up);

        setPositionInfo(info);
   }
   
   public void rotate(double a, double xw, double yw, double zw){
      rotate(a, new Vector3d(xw, yw, zw));
   }

   /**
    * Moves in world coordinates; without the flag only the eye moves, which changes the view
    * direction.
    */
   public void translateWorld(Vector3d v3, boolean translateReferenceAsWell){
       Position info = getPositionInfo();
       info.pos.add(v3);
       if(translateReferenceAsWell){
          info.ref.add(v3);
       }
       setPositionInfo(info);
   }
   
   public void translateWorld(double x, double y, double z, boolean translateReferenceAsWell){
      translateWorld(new Vector3d(x,y,z), translateReferenceAsWell);
   }
   
   /**
    * Adds the camera-frame translation to loc in place and does not change the camera itself.
    */
   public void translateEye(Point3d loc, Vector3d translation){
      Vector3d x_axis = new Vector3d();
       Vector3d y_axis = new Vector3d();
       Vector3d z_axis = new Vector3d();

       Position info = getPositionInfo();
       // Same frame as orbit: x right, y up, z from the reference back toward the eye, so a
       // positive translation.z moves away from the reference.
       z_axis.sub(info.pos, info.ref);
       y_axis.set(info.up);
       x_axis.cross(y_axis, z_axis);
      
       x_axis.normalize();
       y_axis.normalize();
       z_axis.normalize();
      
       x_axis.scale(translation.x);
       y_axis.scale(translation.y);
       z_axis.scale(translation.z);
      
       Vector3d a = new Vector3d(0,0,0);
       a.add(x_axis);
       a.add(y_axis);
       a.add(z_axis);

       loc.add(a);
   }
   
   /**
    * Moves the eye along the camera's own axes; with the flag the reference moves by the same
    * amount, keeping the view direction.
    */
   public void translateEye(Vector3d translation, boolean translateReferenceAsWell){
      Vector3d x_axis = new Vector3d();
       Vector3d y_axis = new Vector3d();
       Vector3d z_axis = new Vector3d();

       Position info = getPositionInfo();
       z_axis.sub(info.pos, info.ref);
       y_axis.set(info.up);
       x_axis.cross(y_axis, z_axis);
      
       x_axis.normalize();
       y_axis.normalize();
       z_axis.normalize();
      
       x_axis.scale(translation.x);
       y_axis.scale(translation.y);
       z_axis.scale(translation.z);
      
       Vector3d a = new Vector3d(0,0,0);
       a.add(x_axis);
       a.add(y_axis);
       a.add(z_axis);

       info.pos.add(a);
       if(translateReferenceAsWell){
          info.ref.add(a);
       }
       setPositionInfo(info);
   }
   
   public void translateEye(double x, double y, double z, boolean translateReferenceAsWell){
      translateEye(new Vector3d(x,y,z), translateReferenceAsWell);
   }
   
   public void zoomAboutPoint(double zf, Point2d point){
      exec(Methods.zoomAboutPoint, zf, point);
      markDirty();
   }
   
   public void zoom(double zf, Point2d point){
      exec(Methods.zoom, zf, point);
      markDirty();
   }
   
   public void setZoom(Point2d loc, double amt){
      // The native call takes the amount before the location, the reverse of this method's
      // parameter order.
      exec(Methods.setZoom, amt, loc);
      markDirty();
   }
   
   protected Pair<Double, Point2d> getFullZoom(){
      // The native result is the zoom factor followed by the zoom location.
      return exec(Methods.getZoom, m1->{
            double zf = m1.readDouble();
            Point2d p = nb3dUtil.readP2d(m1);
            return new Pair<>(zf, p);
         });
   }
   
   /**
    * getZoom and getZoomLoc each make a separate native call for the full pair.
    */
   public double getZoom(){
      return getFullZoom().v1;
   }
   
   public Point2d getZoomLoc(){
      return getFullZoom().v2;
   }

   public void setPosition(Point3d loc){
      exec(Methods.setPosition, loc);
      markDirty();
   }
   
   public void setPosition(double x, double y, double z){
      exec(Methods.setPosition, x, y, z);
      markDirty();
   }
   
   /**
    * Each of these component getters fetches the whole Position natively and returns one part of
    * it.
    */
   public Point3d getPosition(){
      return getPositionInfo().pos;
   }
   
   public void setReference(Point3d ref){
      exec(Methods.setReference, ref);
      markDirty();
   }
   
   public void setReference(double x, double y, double z){
      exec(Methods.setReference, x, y, z);
      markDirty();
   }
   
   public Point3d getReference(){
      return getPositionInfo().ref;
   }
   
   public void setUpVector(Vector3d v){
      exec(Methods.setUp, v);
      markDirty();
   }
   
   public void setUpVector(double x, double y, double z){
      exec(Methods.setUp, x, y, z);
      markDirty();
   }
   
   public Vector3d getUpVector(){
      return getPositionInfo().up;
   }
   
   /**
    * Sets camera clipping planes.
    * @param near The near clipping plane.
    * @param far The far clipping plane.
    */
   public void setClip(double near, double far){
      exec(Methods.setClip, near, far);
   }
   
   //returns array of {near, far}
   public double[] getClip(){
      // Reads exactly two doubles from the native result.
      return exec(Methods.getClip, m->m.readDoubles(2));
   }
   
   public double getNearClip(){
      return getClip()[0];
   }

   public double getFarClip(){
      return getClip()[1];
   }
   
   public void fitClipping(AABox bb){
      // Uses 0.005 as the default percentage.
      fitClipping(bb, .005);
   }
   
   public void fitClipping(AABox bb, double percentage){
      // The box is sent as six scalars, minimum corner then maximum corner, followed by the
      // percentage.
      exec(Methods.fitClipping, bb.getMinX(), bb.getMinY(), bb.getMinZ(),
           bb.getMaxX(), bb.getMaxY(), bb.getMaxZ(), percentage);
   }

   /**
    * Points from the eye to the reference and is not normalized, so its length is the
    * eye-to-reference distance.
    */
   public Vector3d getViewVector(){
      Position info = getPositionInfo();
      Vector3d view = new Vector3d();
      view.sub(info.ref, info.pos);
      return view;
   }
   
   /**
    * view × up; its length is the product of both lengths and the sine of their angle, so callers
    * normalize it when they need a unit vector.
    */
   public Vector3d getRightVector(){
      Vector3d up = getUpVector();
      Vector3d view = getViewVector();
      Vector3d right = new Vector3d();
      right.cross(view, up);
      return right;
   }
   
   public double getDistance(){
      return getViewVector().length();
   }
   
   /**
    * Plane through the eye position, with the normalized view vector as normal.
    */
   public Plane3d getViewPlane(){
      Vector3d dir = getViewVector();
      dir.normalize();
      Point3d p = getPosition();
      // d = -(p · n) places the eye on the plane n·x + d = 0; an eye at (0,0,5) looking at the
      // origin gives n = (0,0,-1), d = 5, the plane z = 5.
      double d = -(p.x * dir.x +
                   p.y * dir.y + 
                   p.z * dir.z);
      return new Plane3d(dir.x, dir.y, dir.z, d);
   }
   
   /**
    * Plane through the reference point, with the normalized view vector as normal.
    * */
   public Plane3d getRefPlane(){
      Vector3d dir = getViewVector();
      dir.normalize();
      Point3d p = getReference();
      return new Plane3d(dir, p);
   }
   
   /**project point onto axis and collapse perpendicular distances, resulting in vector in world space from position.
    * For example, LOCALAXIS_UP can be used to project an object along the up axis determining
    * it's up-position relative to the view/eye position.*/
   public Vector3d vecToPointAlongLocalAxis(Point3d p, int axis){
      // For a point (3,4,7), an eye at the origin and up (0,0,1), LOCALAXIS_UP returns (0,0,7).
      Vector3d dir = new Vector3d();
      switch(axis){
         case LOCALAXIS_FORWARD:{
            dir.normalize(getViewVector());
            break;
         }
         case LOCALAXIS_RIGHT:{
            dir.normalize(getRightVector());
            break;
         }
         case LOCALAXIS_UP:{
            dir.normalize(getUpVector());
            break;
         }
         default: assert(false); break;
      }
      
      Vector3d c = new Vector3d();
      c.sub(p, getPosition());
      
      // The signed length of the projection scales the unit axis, so points behind the eye on that
      // axis yield a reversed vector.
      double a = c.dot(dir);
      dir.scale(a);

      return dir;
   }
   
   /**
    * @return A matrix whose rows are the normalized right, up and view vectors.
    */
   public Matrix3d getLocalTransformLHR(){
      Vector3d y = getUpVector();
      y.normalize();
      Vector3d x = getRightVector();
      x.normalize();
      Vector3d z = getViewVector();
      z.normalize();
      
      return new Matrix3d(x.x, x.y, x.z, y.x, y.y, y.z, z.x, z.y, z.z);
   }
   
   /**
    * Negating the third row turns it from the view vector into its opposite.
    */
   public Matrix3d getLocalTransformRHR(){
      Matrix3d out = getLocalTransformLHR();
      out.m20 = -out.m20;
      out.m21 = -out.m21;
      out.m22 = -out.m22;
      return out;
   }
   
   protected void markDirty(){
      // The change flag is set before notifying.
      d_observable.setChanged();
      d_observable.notifyObservers();
   }
   
   protected Point3d worldToLocal(Point3d worldSpace){
      // Applies only the rotation; the eye position is not subtracted first.
      Matrix3d localTransform = getLocalTransformRHR();
      Point3d localSpace = new Point3d(worldSpace);
      localTransform.transform(localSpace);
      return localSpace;
   }
   
   protected Point3d worldToView(Point3d p){
      return theUtil.p4dTo3d(worldToView(new Point4d(p.x, p.y, p.z, 1)));
   }
   
   protected Point4d worldToView(Point4d p){
      return exec(Methods.worldToView, nb3dUtil::readP4d, p.x, p.y, p.z, p.w);
   }
   
   protected Point3d viewToWorld(Point3d p){
      return theUtil.p4dTo3d(viewToWorld(new Point4d(p.x, p.y, p.z, 1)));
   }
   
   protected Point4d viewToWorld(Point4d p){
      return exec(Methods.viewToWorld, nb3dUtil::readP4d, p);
   }

   protected Point3d worldToScreen(Point3d ws){
      return worldToScreen(new Point4d(ws.x, ws.y, ws.z, 1));
   }

   protected Point3d worldToScreen(Point4d ws){
      return exec(Methods.worldToScreen, nb3dUtil::readP3d, ws);
   }
   
   protected Point3d screenToWorld(Point3d ss){
      return exec(Methods.screenToWorld, nb3dUtil::readP3d, ss);
   }
   
   protected double screenToWorld(double d, Point3d worldPoint){
      // Finds the screen depth of worldPoint, then measures at that depth.
      return screenToWorld(d, worldToScreen(worldPoint).z);
   }
   
   protected double screenToWorld(double d, double z){
      // World length spanned by d screen units at screen depth z: the distance between the
      // unprojections of (d,0,z) and (0,0,z).
      return screenToWorld(new Point3d(d, 0, z)).distance(screenToWorld(new Point3d(0, 0, z)));
   }
   
   protected Point3d viewToScreen(Point4d p){
      return exec(Methods.viewToScreen, nb3dUtil::readP3d, p);
   }
   
   protected Point3d viewToScreen(Point3d vs){
      return viewToScreen(new Point4d(vs.x, vs.y, vs.z, 1));
   }
   
   protected Point3d screenToView(Point3d screenPos){
      return exec(Methods.screenToView, nb3dUtil::readP3d, screenPos);
   }
   
   protected double screenToView(double xd){
      // View-space length spanned by xd screen units, measured from the screen origin at depth 0.
      return screenToView(new Point3d(xd, 0, 0)).distance(screenToView(new Point3d(0, 0, 0)));
   }
   
   protected Point3d worldToCamera(Point3d worldSpace){
      return theUtil.p4dTo3d(worldToCamera(new Point4d(worldSpace.x, worldSpace.y, worldSpace.z, 1)));
   }
   
   protected Point4d worldToCamera(Point4d worldSpace){
      return exec(Methods.worldToCamera, nb3dUtil::readP4d, worldSpace);
   }
   
   protected Point3d screenToCamera(Point3d p){
      return exec(Methods.screenToCamera, nb3dUtil::readP3d, p);
   }
   
   public Matrix4d getMatrix(int id){
      return exec(Methods.getMatrix, nb3dUtil::readMatrix, id);
   }
   
   public abstract CameraRecord capture();
   
   /**
    * setPosition, setReference, setUpVector and setZoom each notify observers, so one apply sends
    * four notifications; setClip sends none.
    */
   public void apply(CameraRecord r){
      setPosition(r.loc);
      setReference(r.ref);
      setUpVector(r.up);
      setZoom(r.zoomLoc, r.zoom);
      setClip(r.near, r.far);
   }
   
   
   /**Eye position, reference point and up vector of the camera.*/
   public static class Position{
      public final Point3d pos;
      public final Point3d ref;
      public final Vector3d up;
      public Position(Point3d pos, Point3d ref, Vector3d up){
         this.pos = pos;
         this.ref = ref;
         this.up = up;
      }
   }
}
