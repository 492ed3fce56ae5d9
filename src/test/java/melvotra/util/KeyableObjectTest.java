/*
 * Checks that each KeyableObject gets a nonzero, distinct key that KeyableObject.get maps back to
 * the object. Clones and deserialized copies get new, registered keys of their own.
 */
package melvotra.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Object keys. */
class KeyableObjectTest {
	@Test
	void uniqueKeysFoundAgain() throws Throwable {
		final Set<Integer> keys = new HashSet<>();
		final KeyableObject[] objs = new KeyableObject[50];
		for (int i = 0; i < objs.length; i++) {
			objs[i] = new KeyableObject();
			assertNotEquals(0, objs[i].getKey());
			assertTrue(keys.add(objs[i].getKey()));
			assertSame(objs[i], KeyableObject.get(objs[i].getKey()));
		}
		assertNull(KeyableObject.get(0));
		// The clone gets a fresh key, and the original keeps its own mapping.
		final KeyableObject copy = (KeyableObject) objs[3].clone();
		assertFalse(keys.contains(copy.getKey()));
		assertSame(copy, KeyableObject.get(copy.getKey()));
		assertSame(objs[3], KeyableObject.get(objs[3].getKey()));
	}

	@Test
	void keyAfterDeserialization() throws Exception {
		final KeyableObject o = new KeyableObject();
		final KeyableObject back = theUtil.serialCopy(o);
		// theUtil.serialCopy yields an object with a different key, and that key is also
		// registered.
		assertNotEquals(o.getKey(), back.getKey());
		assertSame(back, KeyableObject.get(back.getKey()));
	}
}
