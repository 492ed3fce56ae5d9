/*
 * Set of render options stored on the native side and keyed by each Prop's integer key. set and
 * remove forward to the native object and then notify observers with the affected Prop; get reads
 * a value back, with the type taken from the Prop's default value. Observers are held by a private
 * Observable subclass, and clone gives each copy its own observer list. The typed accessors at the
 * end are shortcuts for get and set with fixed Props.
 */
package melvotra.scene3d.nativebuffered;

import java.lang.reflect.Array;
import java.util.Observable;
import java.util.Observer;

import melvotra.io.nativexfer.ABufferedNativeStream;
import melvotra.io.nativexfer.ANativeObject;
import melvotra.io.nativexfer.InvokeNatively;
import melvotra.io.nativexfer.Native;
import melvotra.io.nativexfer.NativeManager;
import melvotra.util.IPropertySet;

public final class SceneRenderOptions extends ANativeObject implements ISceneRenderOptions {
	/**
	 * Each instance has its own helper, and clone replaces it so observers are not shared between
	 * copies.
	 */
	private ObservableHelper observableHelper = new ObservableHelper();

	public SceneRenderOptions() {
		super();
	}
	protected SceneRenderOptions(InvokeNatively invokeNative) {
		super(invokeNative);
	}

	@Override
	public Class resolveNativeClass() { return SceneRenderOptions.class; }

	public void addObserver(Observer o) {
		observableHelper.addObserver(o);
	}

	public void deleteObserver(Observer o) {
		observableHelper.deleteObserver(o);
	}

	public void deleteObservers() {
		observableHelper.deleteObservers();
	}

	@Override
	public SceneRenderOptions clone() {
		// super.clone is a shallow copy. Each Prop in ALL_PROPS is then copied through set, which
		// also notifies the clone's new, empty observer list.
		SceneRenderOptions clone = (SceneRenderOptions) super.clone();
		clone.observableHelper = new ObservableHelper();
		for (IPropertySet.Prop prop : ALL_PROPS) {
			clone.set(prop, get(prop));
		}
		return clone;
	}

	/**
	 * Notifies the observers that the given property has changed.
	 */
	protected void markDirty(IPropertySet.Prop<?> affectedProp) {
		observableHelper.setChanged();
		observableHelper.notifyObservers(affectedProp);
	}

	/**
	 * Observable.setChanged is protected, and markDirty cannot call it from another package, so
	 * this subclass makes it public.
	 */
	private static class ObservableHelper extends Observable {
		@Override
		public void setChanged() {
			super.setChanged();
		}
	}

	// Native methods
	private enum Methods {
		setProp, getProp, removeProp, isDefined
	}

	/**
	 * Prop keys must be Integers; any other key type throws ClassCastException here.
	 */
	private static Integer key(IPropertySet.Prop<?> prop) {
		return (Integer) prop.key;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T get(IPropertySet.Prop<T> prop) {
		// The value type comes from defVal, so a Prop with a null default throws
		// NullPointerException. An array default also fixes how many elements are read back: a
		// default of length 2 reads exactly two.
		if (prop.defVal.getClass().isArray()) {
			int length = Array.getLength(prop.defVal);
			return Native.manager.exec(SceneRenderOptions.class, this, Methods.getProp,
					(NativeManager m) ->
							m.readArray((Class<T>)prop.defVal.getClass(), length),
					key(prop));
		} else {
			return Native.manager.execGet(
					SceneRenderOptions.class,
					this, Methods.getProp, (Class<T>) prop.defVal.getClass(), key(prop)
			);
		}
	}
	@Override
	public <T> void set(IPropertySet.Prop<T> prop, T value) {
		// Nulls are rejected only when assertions are enabled.
		assert value != null;
        Native.manager.execMethod(SceneRenderOptions.class, this, Methods.setProp, key(prop), value);
		// Observers are notified after the native call is queued, with the changed Prop as the
		// argument.
		markDirty(prop);
	}
	@Override
	public <T> void remove(IPropertySet.Prop<T> prop) {
        Native.manager.execMethod(SceneRenderOptions.class, this, Methods.removeProp, key(prop));
		markDirty(prop);
	}
	@Override
	public <T> boolean isDefined(IPropertySet.Prop<T> prop) {
		return Native.manager.exec(SceneRenderOptions.class, this, Methods.isDefined,
				ABufferedNativeStream::readBoolean, key(prop));
	}

	/**
	 * Merge contents of another set with this set's contents.
	 * @param other The set to merge with this set.
	 */
	public void merge(SceneRenderOptions other) {
		// Merges over every Prop in ALL_PROPS.
		merge(other, ALL_PROPS.stream());
	}

	public void setDepthTestEnabled(boolean enable) {
		set(DEPTHTEST_ENABLED, enable);
	}
	public boolean isDepthTestEnabled() {
		// The Boolean from get is unboxed, so an unexpected null reply would throw
		// NullPointerException.
		return get(DEPTHTEST_ENABLED);
	}
	public void setPolygonOffset(float factor, float units) {
		set(SOLID_POLYGON_OFFSET, new float[]{factor, units});
	}
	public float[] getPolygonOffset() {
		return get(SOLID_POLYGON_OFFSET);
	}
	public void setLightingEnabled(boolean enable) {
		set(LIGHTING_ENABLED, enable);
	}
	public boolean isLightingEnabled() {
		return get(LIGHTING_ENABLED);
	}
	public void setSmoothLightingEnabled(boolean enable) {
		set(SMOOTH_LIGHTING, enable);
	}
	public boolean useSmoothLighting() {
		return get(SMOOTH_LIGHTING);
	}
	public void setDrawOutlines(boolean enable) {
		set(DRAW_OUTLINES, enable);
	}
	public boolean drawOutlines() {
		return get(DRAW_OUTLINES);
	}
	public void setShowTextures(boolean enable) {
		set(DRAW_TEXTURES, enable);
	}
	public boolean showTextures() {
		return get(DRAW_TEXTURES);
	}
	public void setShowMaterials(boolean enable) {
		set(DRAW_MATERIALS, enable);
	}
	public boolean showMaterials() {
		return get(DRAW_MATERIALS);
	}
	public void setDrawWireframe(boolean enable) {
		set(DRAW_WIREFRAME, enable);
	}
	public boolean drawWireframe() {
		return get(DRAW_WIREFRAME);
	}
	public boolean drawSelectedFaceOutlines() {
		return get(DRAW_SELECTED_FACES_OUTLINE);
	}
	public void setDrawSelectedFaceOutlines(boolean enable) {
		set(DRAW_SELECTED_FACES_OUTLINE, enable);
	}
	public boolean getAutoClip() { return get(AUTO_CLIP); }
	public void setAutoClip(boolean enable) { set(AUTO_CLIP, enable); }


}
