/*
 * Tests that a serialized legacy TransformedGeom comes back as an IGeomNode. The object, holding a
 * translation matrix and a point, is written and read with Java serialization. The result must be
 * a leaf node whose MatrixXform holds the same matrix and whose geometry equals the point.
 */
package melvotra.legacy.v13.geometry.objs;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;

import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.MatrixXform;

class TransformedGeomTest {
    @Test
    void readsOldDataAsNode() throws Exception {
        Matrix4d m = new Matrix4d();
        // set(Vector3d) gives the identity rotation with translation (1, 2, 3).
        m.set(new Vector3d(1, 2, 3));
        TransformedGeom old = new TransformedGeom();
        // The matrix field is private, so reflection sets it.
        Field xform = TransformedGeom.class.getDeclaredField("xform");
        xform.setAccessible(true);
        xform.set(old, m);
        old.geom = new Point(new Point3d(0, 0, 0));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(old);
        }
        // readObject is expected to return a type other than the one written, which the checks
        // below depend on.
        Object read = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

        IGeomNode node = assertInstanceOf(IGeomNode.class, read);
        assertInstanceOf(MatrixXform.class, node.getLocalTransform());
        assertEquals(m, node.getLocalTransform().toMatrix(false));
        assertEquals(new Point(new Point3d(0, 0, 0)), node.getLocalGeom());
        assertTrue(node.isLeaf());
    }
}
