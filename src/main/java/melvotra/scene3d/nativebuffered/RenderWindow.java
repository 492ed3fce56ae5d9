/*
 * Concrete native render surface that holds an optional surface to share context resources with,
 * plus static queries about the graphics hardware. Each static query locks the manager's write
 * buffer, queues a static method by index, flushes, reads the reply values in order and then
 * unlocks, so replies from other calls cannot mix in. Capability flags are bits that combine with
 * OR.
 */
package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.InvokeNatively;
import melvotra.io.nativexfer.Native;

public class RenderWindow extends ConcreteRenderSurface {
    /**
     * Capability bit flags; ALL_CAPS is their OR, 0x1F.
     */
    public static final int CAP_FAST_DEPTH_READS = 0x1;
    public static final int CAP_FAST_COLOR_READS = 0x2;
	public static final int CAP_FAST_VERTEX_BUFFERS = 0x4;
	public static final int CAP_FAST_SHADERS = 0x8;
    public static final int CAP_CONTEXT_SHARING = 0x10;
    public static final int ALL_CAPS =
			CAP_FAST_DEPTH_READS | CAP_FAST_COLOR_READS
			| CAP_FAST_VERTEX_BUFFERS | CAP_FAST_SHADERS | CAP_CONTEXT_SHARING;
    /**
     * Surface whose native context this one shares; null means none. RenderComponent reads it when
     * creating resources.
     */
    private IRenderSurface d_sharingSurface = null;

	public static class DeviceInfo {
		public final String name;
		public final String desc;
		public final String id;
		public final String key;
		public DeviceInfo(String name, String desc, String id, String key) {
			this.name = name;
			this.desc = desc;
			this.id = id;
			this.key = key;
		}
	}
	public enum Adapter {
		ATI, NVIDIA, INTEL, UNKNOWN
	}

    public RenderWindow() {
        this((IRenderSurface)null);
    }

    public RenderWindow(IRenderSurface sharingSurface) {
        super();
        d_sharingSurface = sharingSurface;
    }

    protected RenderWindow(InvokeNatively invokeNative) {
		super(invokeNative);
	}

    @Override
    public Class resolveNativeClass() { return RenderWindow.class; }

    public IRenderSurface getSharingSurface() {
        return d_sharingSurface;
    }

    public void setSharingSurface(IRenderSurface sharingSurface) {
        d_sharingSurface = sharingSurface;
    }

    /**
     * @return name of the primary graphics device (driver, etc.)
     */
	private final static int method_getPrimaryDisplayAdapterInfo = 0;
	public static DeviceInfo getPrimaryDisplayAdapterInfo() {
		Native.manager.lockWriteBuffer();
		Native.manager.execStaticMethod(RenderWindow.class, method_getPrimaryDisplayAdapterInfo);
		Native.manager.flush();
		// The four strings are read in the order name, desc, id, key; the native side must write
		// them in that order.
		DeviceInfo result = new DeviceInfo(
				Native.manager.readString(),
				Native.manager.readString(),
				Native.manager.readString(),
				Native.manager.readString());
			// Unlocked only after every reply value has been read from the buffer.
			Native.manager.unlockWriteBuffer();
			return result;
	}

    private final static int method_detectAdapter = 1;
    public static Adapter detectAdapter() {
		Native.manager.lockWriteBuffer();
		Native.manager.execStaticMethod(RenderWindow.class, method_detectAdapter);
		Native.manager.flush();
        int ord = Native.manager.readInt();
		Native.manager.unlockWriteBuffer();
		// The ordinal indexes Adapter.values(), so the native reply must be between 0 and 3, or
		// this throws ArrayIndexOutOfBoundsException.
		return Adapter.values()[ord];
	}

	/**
	 * @param caps One or more required capabilities.
	 */
	private static final int method_testCapabilities = 2;
	/**
	 * caps is a bit mask; for example CAP_FAST_SHADERS | CAP_CONTEXT_SHARING is 0x18. The native
	 * int reply is returned unchanged.
	 */
	public static int testCapabilities(int caps) {
		Native.manager.lockWriteBuffer();
		Native.manager.execStaticMethod(RenderWindow.class, method_testCapabilities, caps);
		Native.manager.flush();
        int boolResult = Native.manager.readInt();
		Native.manager.unlockWriteBuffer();
        return boolResult;
	}
}
