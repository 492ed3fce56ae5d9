package melvotra.io.nativexfer;

/**
 * Marker class passed to the restricted constructors of native objects
 * so that they skip creating a native peer.
 */

public class InvokeNatively { }
