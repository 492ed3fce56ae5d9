/*
 * The axis and zero vectors are the same instances as the Util3D fields, so mutating one changes
 * both; IDENTITY4d is its own mutable identity matrix.
 */
package melvotra.geometry;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

/**
 * Shared geometric constants.
 */
public final class GeomConstants {
    public static final Vector3d VEC3D_XPOS = Util3D.VEC3D_XPOS;
    public static final Vector3d VEC3D_XNEG = Util3D.VEC3D_XNEG;
    public static final Vector3d VEC3D_YPOS = Util3D.VEC3D_YPOS;
    public static final Vector3d VEC3D_YNEG = Util3D.VEC3D_YNEG;
    public static final Vector3d VEC3D_ZPOS = Util3D.VEC3D_ZPOS;
    public static final Vector3d VEC3D_ZNEG = Util3D.VEC3D_ZNEG;
    public static final Vector3d VEC3D_ZERO = Util3D.VEC_ZERO;

    public static final Matrix4d IDENTITY4d = new Matrix4d(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1);

    private GeomConstants() {
    }
}
