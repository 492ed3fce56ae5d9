/*
 * Java side of a native render component: setVisible and isVisible go through Native.manager as
 * ARenderComponent method indices from the private Methods enum, and isVisible reads its answer
 * back as a Boolean.
 */
package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.ANativeObject;
import melvotra.io.nativexfer.InvokeNatively;
import melvotra.io.nativexfer.Native;

/**
 * Java API for native IRenderComponent
 *
 */
public abstract class ARenderComponent extends ANativeObject implements IRenderComponent {

    public ARenderComponent() {
    }

    protected ARenderComponent(InvokeNatively invoker) {
        super(invoker);
    }

    @Override
    public Class resolveNativeClass() {
        return ARenderComponent.class;
    }

    @Override
    public void setVisible(boolean visible) {
        Native.manager.execMethod(ARenderComponent.class, this, Methods.setVisible.ordinal(), visible);
    }

    @Override
    public boolean isVisible() {
        return Native.manager.execGet(ARenderComponent.class, this, Methods.isVisible.ordinal(), Boolean.class);
    }

    /**
     * Each constant's ordinal is the index that gets sent, so reordering the constants changes
     * which call is made.
     */
    private enum Methods {
        setVisible, isVisible
    }

}
