package melvotra.io.nativexfer;

/**
 * Thrown by the native side (JNI ThrowNew) when a dispatched command fails.
 */
public class JNIException extends RuntimeException {
  /**
   * Unchecked, so Native.invokeAndWait passes it on as it is instead of wrapping it.
   */
  static final long serialVersionUID = 1;

  public JNIException(String message) { super(message); }
}
