package melvotra.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/** implements a base {@link Keyable} which allows for recall-by ID. */
public class KeyableObject implements Serializable, Keyable, Cloneable {
	static final long serialVersionUID = 1;

	/**
	 * One shared generator serves all instances; get(int) looks keys up through it.
	 */
	public static KeyGenerator KEY_GENERATOR = new KeyGenerator();
	/**
	 * Transient, so a deserialized object never brings its old key; readObject assigns a fresh
	 * one.
	 */
	private transient Integer d_key = null;

	public KeyableObject() {
		ensureKeyed();
	}
	protected void ensureKeyed() {
		if (d_key != null) return;
		d_key = KEY_GENERATOR.generateKey(this);
	}

	private void readObject(ObjectInputStream in) throws IOException,
		ClassNotFoundException {
		in.defaultReadObject();
		// Runs after default field reading, because the key field is always null at this point.
		ensureKeyed();
	}
	@Override protected void finalize() throws Throwable {
		// Hands the key back to the generator when the object is collected, so it can be reused.
		KEY_GENERATOR.returnKey(d_key);
		d_key = null;
	}

	public static Keyable get(final int key) {
		return KEY_GENERATOR.get(key);
	}

	@Override
	public Integer getKey() {
		return d_key;
	}

	/** <b>NOT</b> a deep clone!  Memory location of contents must be enforced by implementor. */
	@Override
	public Object clone() {
		KeyableObject o = null;
		try {
			o = (KeyableObject) super.clone();
			// The shallow copy would share the source's key. Clearing it first makes ensureKeyed
			// issue the clone its own key.
			o.d_key = null;
			o.ensureKeyed();
		} catch (final CloneNotSupportedException e) {}
		return o;
	}
}
