package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.ANativeObject;
import melvotra.io.nativexfer.InvokeNatively;
import melvotra.io.nativexfer.Native;

/**
 * Java API for native BoxLayout
 *
 */
public class BoxLayout extends ANativeObject implements ILayoutManager {

    //widget expand/align flags
    public final static int FLAG_EXPAND_HORIZONTAL = 0x01; //expand widget to fill layout width
    public final static int FLAG_EXPAND_VERTICAL = 0x02;   //expand widget to fill layout height
    /**
     * These are bit flags, combined with OR. FLAG_EXPAND is 0x01 | 0x02. FLAG_EXPAND_HORIZONTAL |
     * FLAG_ALIGN_TOP gives 0x11.
     */
    public final static int FLAG_EXPAND = 0x03;             //expand both vertical/horizontal
    public final static int FLAG_ALIGN_LEFT = 0x04;         //align widget to left of layout
    public final static int FLAG_ALIGN_RIGHT = 0x08;        //align widget to right of layout
    public final static int FLAG_ALIGN_TOP = 0x10;         //align widget to top of layout
    public final static int FLAG_ALIGN_BOTTOM = 0x20;       //align widget to bottom of layout

    /**
     * Orientations are sent by ordinal: VERTICAL is 0 and HORIZONTAL is 1.
     */
    public static enum Orient {
        VERTICAL, HORIZONTAL
    }

    // remote resource management
    public BoxLayout() {
        // The default orientation is horizontal.
        this(Orient.HORIZONTAL);
    }

    public BoxLayout(Orient layoutDirection) {
        setOrient(layoutDirection);
    }

    protected BoxLayout(InvokeNatively invoker) {
        super(invoker);
    }

    @Override
    public Class resolveNativeClass() {
        return BoxLayout.class;
    }


    // convenience

    public void add(IRenderComponent widget) {
        // A minimum dimension of 0 with flags 0 means no expand or align bits are set.
        add(widget, 0);
    }

    public void add(IRenderComponent widget, int minimumDimension) {
        add(widget, minimumDimension, 0);
    }

    public void add(IRenderComponent widget, int minimumDimension, int expandAlignFlags) {
        Native.manager.execMethod(BoxLayout.class, this, Methods.add, widget, minimumDimension, expandAlignFlags);
    }

    public void addSpacer(int minimumDimension) {
        Native.manager.execMethod(BoxLayout.class, this, Methods.addSpacer, minimumDimension);
    }

    public void remove(IRenderComponent widget) {
        Native.manager.execMethod(BoxLayout.class, this, Methods.remove, widget);
    }

    public void clear() {
        Native.manager.execMethod(BoxLayout.class, this, Methods.clear);
    }

    /**
     * This is private, so orientation is fixed once the layout is constructed.
     */
    private void setOrient(Orient layoutDirection) {
        Native.manager.execMethod(BoxLayout.class, this, Methods.setOrient, layoutDirection.ordinal());
    }

    /**
     * Each constant selects a native method, so names and order must match the native side.
     */
    private enum Methods {
        add, addSpacer, remove, clear, setOrient
    }


}
