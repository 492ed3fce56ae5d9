/*
 * Declares the renderer's option keys, each a Prop with an index and a default value, and collects
 * them into ALL_PROPS.
 */
package melvotra.scene3d.nativebuffered;

import java.util.List;

import melvotra.util.IPropertySet;

/**
 * Defines config options for 3d scene renderer
 * @see Scene
 * @see SceneRenderOptions
 *
 */
public interface ISceneRenderOptions extends IPropertySet,Cloneable {

	/**
	 * Indices run from 0 through 10, with no index repeated across these props.
	 */
	Prop<Boolean> LIGHTING_ENABLED = new Prop<>(0,true);

	Prop<Boolean> SMOOTH_LIGHTING = new Prop<>(1,false);

	Prop<Boolean> DRAW_OUTLINES = new Prop<>(2,false);

	Prop<Boolean> DRAW_WIREFRAME = new Prop<Boolean>(3,false);
	
	
	Prop<Boolean> DRAW_TEXTURES = new Prop<>(4,true),
			DRAW_MATERIALS = new Prop<>(5,true),
			DEPTHTEST_ENABLED = new Prop<>(6,true);
	
	Prop<Boolean> DRAW_SELECTED_FACES_OUTLINE = new Prop<>(7,true);
	
	Prop<Boolean> AUTO_CLIP = new Prop<>(8,true);
	
	 Prop<float[]> SOLID_POLYGON_OFFSET = new Prop<>(9,new float[] {1f,1f});
	
	 Prop<float[]> OUTLINE_POLYGON_OFFSET = new Prop<>(10,new float[] {0f,0f});

	 
	 /**
	  * Interface fields initialize in textual order, so every prop above already holds its value
	  * when this runs.
	  */
	 List<Prop<?>> ALL_PROPS = IPropertySet.getAllDeclaredPublicStaticProps(ISceneRenderOptions.class);
	 
}
