/*
 * Mirrors a native scene: it adds and removes renderable and scene objects in chunks of at most
 * MAX_ARR_SIZE, encodes convex hulls as plane lists for cull boxes, sets a transform together with
 * its inverse, and passes render options. Each call goes through Native.manager keyed by a Methods
 * constant, and only getTransform and getDrawProps read a reply.
 */
package melvotra.scene3d.nativebuffered;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import javax.vecmath.Matrix4d;

import melvotra.geometry.ConvexHull;
import melvotra.geometry.Plane3d;
import melvotra.io.nativexfer.InvokeNatively;
import melvotra.io.nativexfer.Native;
import melvotra.util.Keyable;
import melvotra.util.theUtil;

/**
 * Scene manager object to coordinate a set of render-able and scene objects
 * 
 * 
 *
 */
public class ModelScene extends Scene {

	static { nb3dUtil.registerTypes(); } //make sure native types are registered

	//max number of objects sent per native call
	private static final int MAX_ARR_SIZE = 10000;

	//the native side holds only the key: keeps the options alive while they are set
	private SceneRenderOptions d_drawProps;

	
	/**
	 * Each constant names the native method that an execMethod or exec call runs.
	 */
	private static enum Methods  {	
		addRenderableObjects,removeRenderableObjects,
		addSceneObjects, removeSceneObjects,
		removeAllObjects,
		forceImmediate,
		addCullBox,removeCullBox,removeAllCullBoxes,
		setRenderProps,getRenderProps,
		setTransform,getTransform
	}
	
	
	
//	///////////////////////////////////////////////////////////////////////////////////////////////////
	
	public ModelScene() { setDrawProps(new SceneRenderOptions()); }
	/**
	 * Unlike the public constructor, this sends no render options.
	 */
	protected ModelScene(InvokeNatively x) { super(x); }
	
	private void exec(Methods m, Object... args) {
		Native.manager.execMethod(ModelScene.class,this,m,args);
	}
	
	////////////////////////////////////////////////////////////////////////////////
	
	public void setTransform (Matrix4d m) {
		Object[] args;
		// Null clears the transform with a single false flag. Otherwise the flag is true and both
		// m and an inverse of a copy follow, so the caller's matrix is left as is; a singular m
		// makes invert throw.
		if (m == null) args = new Object[] {false};
		else  {
			Matrix4d inv = invert(m);
			args = new Object[] {true,m,inv};
		}
		exec(Methods.setTransform,args);
	}
	private static Matrix4d invert (Matrix4d m) {
		Matrix4d out = new Matrix4d(m);
		out.invert();
		return out;
	}
	
	/**
	 * returns null if no transform
	 */
	public Matrix4d getTransform () {
		
		return Native.manager.exec(ModelScene.class,this,Methods.getTransform,(r)-> {
			// A false flag means there is no transform; otherwise one matrix follows.
			if (!r.readBoolean()) return null;
			return nb3dUtil.readMatrix(r);
		});
		
	}
	
	
	///////////////////////////////////////////////////////////////////////////////////////
	public Class resolveNativeClass() { return ModelScene.class; }
	
	public void setDrawProps (SceneRenderOptions sro) {
		d_drawProps = sro;
		exec(Methods.setRenderProps,sro);
	}
	
	public SceneRenderOptions getDrawProps () {
		// Asks the native side rather than returning d_drawProps.
		return Native.manager.execGet(ModelScene.class,this,Methods.getRenderProps,SceneRenderOptions.class);
	}
	
	public void forceImmediate (boolean flag) {
		Native.manager.execMethod(ModelScene.class,this,Methods.forceImmediate,flag);
		// Flushed at once, unlike the other setters here.
		Native.manager.flush();
	}
	

	///////////////////////////////////////////////////////////////////////////////////
	
	public void addObjects(IDisplayable... objs) {
		addObjects(Arrays.asList(objs));
	}

	public void addObjects(Collection<? extends IDisplayable> objs) {
		
		// Renderables are sent before scene objects, and each group goes through its own chunked
		// calls.
		addRenderableObjects(theUtil.filter(objs,IRenderable.class));
		addSceneObjects(theUtil.filter(objs,ISceneObject.class));
	}

	public void removeObjects(IDisplayable... objs) {
		removeObjects(Arrays.asList(objs));

	}

	public void removeObjects(Collection<? extends IDisplayable> objs) {
		removeRenderableObjects(theUtil.filter(objs,IRenderable.class));
		removeSceneObjects(theUtil.filter(objs,ISceneObject.class));
	}

	public void addRenderableObjects(IRenderable... objs) {
		addRenderableObjects(Arrays.asList(objs));
	}

	public void addRenderableObjects(Collection<? extends IRenderable> objs) {
		execArrayMethod(Methods.addRenderableObjects,objs);
	}
	public void removeRenderableObjects(IRenderable... objs) {
		removeRenderableObjects(Arrays.asList(objs));
	}

	public void removeRenderableObjects(Collection<? extends IRenderable> objs) {
		execArrayMethod(Methods.removeRenderableObjects,objs);
	}

	public void addSceneObjects (ISceneObject... objs) {
		addSceneObjects(Arrays.asList(objs));
	}
	
	public void addSceneObjects (Collection<? extends ISceneObject> objs) {
		execArrayMethod(Methods.addSceneObjects,objs);
	}
	
	public void removeSceneObjects (ISceneObject... objs) {
		removeSceneObjects(Arrays.asList(objs));
	}
	
	public void removeSceneObjects (Collection<? extends ISceneObject> objs) {
		execArrayMethod(Methods.removeSceneObjects,objs);
	}
	

	public void removeAllObjects() {
		Native.manager.execMethod(ModelScene.class,this,Methods.removeAllObjects);
	}
	
	///////////////////////////////////////////////////////////////////////////////////
	// tools
	//sends the collection in chunks of at most MAX_ARR_SIZE elements per native call
	private final void execArrayMethod(Methods m, Collection<? extends Keyable> objs) {
		// The chunk count is the ceiling of size / MAX_ARR_SIZE: 25000 objects give 2 + 1 = 3
		// chunks of 10000, 10000 and 5000. An empty collection gives 0 chunks and no native call.
		int numP =(objs.size()/MAX_ARR_SIZE)+ ((objs.size()%MAX_ARR_SIZE != 0) ? 1 : 0);
		Iterator<? extends Keyable> iter =objs.iterator();
		int objsLeft = objs.size();
		Object[] ids = new Object[Math.min(MAX_ARR_SIZE,objsLeft)];

		for (int p = 0; p < numP; p++) {
			int maxSize = Math.min(objsLeft,MAX_ARR_SIZE);

			// Full chunks reuse one array, while a final chunk after the first gets an exactly
			// sized array. So 25000 objects end with a fresh array of 5000 that holds no entries
			// from the previous pass. A single chunk already has the exact size from the first
			// allocation.
			if (p == numP-1 && p != 0) ids= new Object[maxSize];
			for (int i = 0; i < maxSize; i++) {
				ids[i] = iter.next();
			}
			objsLeft-=maxSize;
			// Each call carries the chunk's element count followed by the array of objects.
			Native.manager.execMethod(ModelScene.class,this,m,maxSize,ids);
		}
	}
	private final Object[] getKeyableArray (Collection<?> objIn) {
		Collection<Keyable> filtered = theUtil.filter(objIn,Keyable.class);
		return filtered.toArray(new Keyable[filtered.size()]);
	}
	
//	///////////////////////////////////////////////////////////////////////////////////////////
//	// Cull box ops

	private static Object[] extractCHParams (ConvexHull hull) {
		// The layout is the plane count followed by x, y, z and w of each plane: 6 planes give 25
		// entries, and plane 2 starts at 1 + (2<<2) = 9.
		Object[] out = new Object[1+hull.getPlanes().length*4];
		out[0] = hull.getPlanes().length;
		for (int i = 0; i< hull.getPlanes().length; i++) {
			Plane3d p = hull.getPlanes()[i];
			int idx = 1+(i<<2);
			out[idx+0] = p.x;
			out[idx+1] = p.y;
			out[idx+2] = p.z;
			out[idx+3] = p.w;
		}
		return out;
	}

	public void addCullBox(final ConvexHull hull) {
		Object[]  params = extractCHParams(hull);
		Native.manager.execMethod(ModelScene.class,this,Methods.addCullBox,params);
	}

	public void removeCullBox(final ConvexHull hull) {
		// Encoded the same way as in addCullBox.
		Object[] params = extractCHParams(hull);
		Native.manager.execMethod(ModelScene.class,this,Methods.removeCullBox,params);
	}
	public void removeAllCullBoxes () {
		Native.manager.execMethod(ModelScene.class,this,Methods.removeAllCullBoxes);

	}
	
	
}
