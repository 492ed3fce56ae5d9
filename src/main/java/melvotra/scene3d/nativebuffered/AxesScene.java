/*
 * Native axes scene: the public constructor sets the font to the default face, and each setter
 * sends a color, the font or the base camera to native code as a method index from the Methods
 * enum.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.Color;

import melvotra.io.nativexfer.InvokeNatively;
import melvotra.io.nativexfer.Native;

public class AxesScene extends ARenderComponent {
    /**
     * Evaluated once, when the class is initialized.
     */
    public final static String DEFAULT_FACE = TextRenderer.getDefaultFont();

    public AxesScene() {
        setFontFace(DEFAULT_FACE);
    }

    protected AxesScene(InvokeNatively invoker) {
        super(invoker);
    }

    @Override
    public Class resolveNativeClass() {
        return AxesScene.class;
    }

    public void setAxisColor(Color color) {
        // getComponents fills the four-element array with normalized color components plus alpha,
        // so Color.RED gives {1, 0, 0, 1}; a null color throws before anything is sent.
        Native.manager.execMethod(AxesScene.class, this, Methods.setAxesAxisColor.ordinal(), color.getComponents(new float[4]));
    }

    public void setBoxColor(Color color) {
        Native.manager.execMethod(AxesScene.class, this, Methods.setAxesBoxColor.ordinal(), color.getComponents(new float[4]));
    }

    public void setTextColor(Color color) {
        Native.manager.execMethod(AxesScene.class, this, Methods.setAxesTextColor.ordinal(), color.getComponents(new float[4]));
    }

    public void setBackgroundColor(Color color) {
        Native.manager.execMethod(AxesScene.class, this, Methods.setAxesBackgroundColor.ordinal(), color.getComponents(new float[4]));
    }

    public void setFontFace(String fontFace) {
        Native.manager.execMethod(AxesScene.class, this, Methods.setFontFace.ordinal(), fontFace);
    }

    public void setBaseCamera(Camera baseCamera) {
        Native.manager.execMethod(AxesScene.class, this, Methods.setBaseCamera.ordinal(), baseCamera);
    }

    /**
     * Ordinals serve as the indices that get sent, so the order of the constants matters.
     */
    private enum Methods {
        setAxesAxisColor, setAxesBoxColor, setAxesTextColor, setAxesBackgroundColor, setFontFace, setBaseCamera
    }
}
