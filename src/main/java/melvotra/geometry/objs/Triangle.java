/*
 * Triangle face whose three final point fields form one three-point loop. Operations that change
 * geometry (optimize, flipOrient, transform) return a new Triangle, or this when nothing changes.
 * Normal and plane lookups substitute a zero normal when the polygon helper returns null.
 */
package melvotra.geometry.objs;

import java.util.Arrays;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;

public class Triangle extends AFace implements IPolygon
{
    private static final long serialVersionUID = 1L;
    
    public final Point3d p1;
    public final Point3d p2;
    public final Point3d p3;
    
    public Triangle(Point3d p1, Point3d p2, Point3d p3)
    {
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
    }

    @Override
    public Triangle optimize(IPointOptimizer optimizer)
    {
        Point3d p1n = optimizer.getExisting(p1);
        Point3d p2n = optimizer.getExisting(p2);
        Point3d p3n = optimizer.getExisting(p3);
        
        // Identity checks on all three points let callers detect "unchanged" by reference when the
        // optimizer returns the same instances.
        return(p1n == p1 && p2n == p2 && p3n == p3) ? this : new Triangle(p1n, p2n, p3n);
    }

    @Override
    public Triangle flipOrient()
    {
        // Reversing the order to p3, p2, p1 reverses the winding, which flips the normal
        // direction.
        return new Triangle(this.p3, this.p2, this.p1);
    }

    @Override
    public AABox getBoundingBox(AABox boxIn)
    {
        // The caller's box is grown in place and returned, so bounds can be accumulated across
        // many faces.
        boxIn.add(p1);
        boxIn.add(p2);
        boxIn.add(p3);
        return boxIn;
    }
    
    @Override
    public IDOF getDOF()
    {
        return IDOF.FREE;
    }

    @Override
    public Triangle transform(TransformInfo xForm)
    {
        if(xForm.isIdentity()) return this;
        Matrix4d m = xForm.getMatrix();
        
        return new Triangle(Util3D.xform(m, this.p1), Util3D.xform(m, this.p2), Util3D.xform(m, this.p3));
    }

    @Override
    public int getNumLoops()
    {
        return 1;
    }

    @Override
    public int getNumPoints(int loopIndex)
    {
        return 3;
    }

    @Override
    public Point3d getPoint(int loopIndex, int pointIndex)
    {
        // loopIndex is not consulted because there is only one loop; any pointIndex outside 0..2
        // yields null.
        switch(pointIndex)
        {
        case 0: return this.p1;
        case 1: return this.p2;
        case 2: return this.p3;
        default: return null;
        }
    }

    @Override
    public void getBoundary(List<ICurve> outList)
    {
        PolyUtil.getBoundary(outList, this);
    }

    @Override
    public Vector3d getNormal(boolean isRightHanded)
    {
        Vector3d v = Util3D.simplePolygonNormal(Arrays.asList(this.p1, this.p2, this.p3), isRightHanded, 0.0);
        // A null result from the helper becomes the shared zero vector, so this method never
        // returns null.
        return v == null ? GeomConstants.VEC3D_ZERO : v;
    }

    @Override
    public Plane3d getPlane(boolean isRightHanded)
    {
        Plane3d v = Util3D.simplePolygonPlane(Arrays.asList(this.p1, this.p2, this.p3), isRightHanded, 0.0);
        
        // The fallback plane has a zero normal and passes through p1.
        return v != null ? v : new Plane3d(GeomConstants.VEC3D_ZERO, this.p1);
    }

    @Override
    public Mesh triangulate(double maxError)
    {
        // The face is emitted unchanged as one triangle with indices 0, 1, 2, which keeps the
        // vertex winding.
        return new Mesh(new Point3d[] {p1, p2, p3}, new int[] {0, 1, 2}, Mesh.PT_TRIANGLES);
    }
}
