package melvotra.util;

/** An object that can be recalled by an integer key (0 = none). */
public interface Keyable {
	/**
	 * KeyGenerator never hands out 0, so 0 cannot clash with a real key.
	 */
	Integer getKey();
}
