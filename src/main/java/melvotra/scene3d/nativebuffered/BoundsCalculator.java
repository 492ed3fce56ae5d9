/*
 * Accumulates bounds natively: points, boxes and Object3D instances are streamed in with add, and
 * getMin or getMax run a request-reply exchange that returns three doubles. Method indices are
 * fixed int constants rather than enum ordinals.
 */
package melvotra.scene3d.nativebuffered;

import javax.vecmath.Point3d;

import melvotra.geometry.AABox;
import melvotra.io.nativexfer.ANativeObject;
import melvotra.io.nativexfer.InvokeNatively;
import melvotra.io.nativexfer.Native;

/**
 * Java API for native BoundsCalculator
 */
public class BoundsCalculator extends ANativeObject {

    private static final int method_getMin = 0;
    private static final int method_getMax = 1;
    private static final int method_reset = 2;
    private static final int method_addPoint3d = 3;
    private static final int method_addBoundingAABox = 4;
    private static final int method_addObject3D = 5;


    // remote resource management

    public BoundsCalculator() {
    }

    protected BoundsCalculator(InvokeNatively invoker) {
        super(invoker);
    }

    @Override
    public Class resolveNativeClass() {
        return BoundsCalculator.class;
    }


    public Point3d getMin() {


        // The write lock spans sending, flushing and reading, so no other call is written before
        // the three coordinates come back; flush sends the request before the read.
        Native.manager.lockWriteBuffer();
        Native.manager.execMethod(BoundsCalculator.class, this, method_getMin);
        Native.manager.flush();
        double[] min = Native.manager.readDoubles(3);
        Native.manager.unlockWriteBuffer();
        return new Point3d(min[0], min[1], min[2]);
    }

    public Point3d getMax() {


        Native.manager.lockWriteBuffer();
        Native.manager.execMethod(BoundsCalculator.class, this, method_getMax);
        Native.manager.flush();
        double[] max = Native.manager.readDoubles(3);
        Native.manager.unlockWriteBuffer();
        return new Point3d(max[0], max[1], max[2]);
    }

    public AABox getBounds() {
        // Two separate native round trips, min first, then max.
        return new AABox(getMin(), getMax());
    }

    @Override
    public String toString() {
        // Queries native code, so printing costs two round trips.
        return getBounds().toString();
    }

    public void add(Point3d point) {
        // Sent as three separate doubles.
        Native.manager.execMethod(BoundsCalculator.class, this, method_addPoint3d, point.x, point.y, point.z);
    }

    public void add(AABox bounds) {
        Point3d min = bounds.getMin();
        Point3d max = bounds.getMax();
        // Flattened to six doubles, the min corner then the max corner.
        Native.manager.execMethod(BoundsCalculator.class, this, method_addBoundingAABox, min.x, min.y, min.z, max.x, max.y, max.z);
    }

    public void add(Object3D... objects) {
        // The count is sent ahead of the array.
        Native.manager.execMethod(BoundsCalculator.class, this, method_addObject3D, objects.length, objects);
    }
}
