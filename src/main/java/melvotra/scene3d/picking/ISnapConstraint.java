package melvotra.scene3d.picking;

/** Marks a restriction on where a snapped point may go. */
public interface ISnapConstraint {
}
