/*
 * Native-backed render component that controls which buffers are cleared and the values used to
 * clear them, sending each setting as its own native call through Native.manager.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.Color;

import melvotra.io.nativexfer.InvokeNatively;
import melvotra.io.nativexfer.Native;

public class ClearableBackground extends ARenderComponent implements IRenderComponent{

   private enum Methods {setColorClearEnabled, setDepthClearEnabled, setStencilClearEnabled,
      setClearColor, setClearDepth, setClearStencil}
   
   /**
    * Enables or disables color and depth clearing from the flags and sets the clear color to white
    * and the clear depth to 1; stencil settings are not sent.
    */
   public ClearableBackground(boolean clearColor, boolean clearDepth){
      setColorClearEnabled(clearColor);
      setClearColor(Color.WHITE);
      setDepthClearEnabled(clearDepth);
      setClearDepth(1);
   }

   protected ClearableBackground(InvokeNatively i){
      super(i);
   }
   
   public Class resolveNativeClass(){
      return ClearableBackground.class;
   }
   
   public void setColorClearEnabled(boolean s){
      exec(Methods.setColorClearEnabled, s);
   }
   
   public void setDepthClearEnabled(boolean s){
      exec(Methods.setDepthClearEnabled, s);
   }
   
   public void setStencilClearEnabled(boolean s){
      exec(Methods.setStencilClearEnabled, s);
   }
   
   public void setColor(Color c){
      setClearColor(c);
   }
   
   public void setClearColor(Color color){
      // getComponents fills the color's own color-space components followed by alpha, so four
      // floats hold RGB plus alpha for an RGB color.
      float[] cf = new float[4];
      color.getComponents(cf);
      exec(Methods.setClearColor, cf[0], cf[1], cf[2], cf[3]);
   }
   
   public void setClearDepth(double d){
      exec(Methods.setClearDepth, d);
   }
   
   public void setClearStencil(int i){
      exec(Methods.setClearStencil, i);
   }
   
   private void exec(Methods m, Object... args){
      Native.manager.execMethod(ClearableBackground.class, this, m, args);
   }
}
