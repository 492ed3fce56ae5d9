package melvotra.io.nativexfer;

import melvotra.util.Keyable;

/**
 * A Java object with a native peer, known to the native side by its key.
 */
public interface INativeObject extends Keyable {
  /** @return the class whose native counterpart the peer is created from */
  Class resolveNativeClass();
}
