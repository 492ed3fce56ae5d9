/*
 * Tests the commands that native peers write into Native.manager's write buffer: create, update,
 * method call and delete. Each command starts with a command byte, followed by int keys and data.
 * Each test holds the write-buffer lock for its whole body and releases it in finally. written()
 * reads the raw bytes through reflection, in native byte order.
 */
package melvotra.io.nativexfer;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.jupiter.api.Test;

import melvotra.util.Keyable;

/** Native peers: the commands ANativeObject and ANativelyMirrored write through Native.manager. */
class NativePeerTest {
	static class Peer extends ANativelyMirrored {
		int v = 5;
		/**
		 * For Peer itself this is the last constructor, so CREATE is followed by the first UPDATE;
		 * from SubPeer only CREATE is written.
		 */
		Peer() { nativeConstructed(Peer.class); }
		@Override public Class resolveNativeClass() { return Peer.class; }
		@Override public void writeNativeData(INativeStream s) { s.writeInt(v); }
	}

	static class SubPeer extends Peer { }

	/** The bytes Native.manager holds, from 0 to its write position */
	static ByteBuffer written() throws Exception {
		// The buffer field is private, so reflection reads it.
		Field f = ABufferedNativeStream.class.getDeclaredField("d_writeBuffer");
		f.setAccessible(true);
		// duplicate leaves the manager's own position untouched; flip exposes the bytes from 0 up
		// to the write position.
		return ((ByteBuffer) f.get(Native.manager)).duplicate().flip().order(ByteOrder.nativeOrder());
	}

	@Test void peerCommands() throws Exception {
		NativeManager m = Native.manager;
		m.lockWriteBuffer();
		try {
			// Starts from an empty buffer, so the first byte read belongs to the new peer.
			m.flush();
			Peer p = new Peer(); // CREATE, then the first UPDATE once constructed
			p.pauseUpdates();
			p.v = 6;
			p.markNativeDirty();
			// While updates are paused, markNativeDirty writes nothing, so this position is the
			// end of the first UPDATE.
			int paused = m.getWritePosition();
			p.resumeUpdates();
			m.execMethod(Peer.class, p, 3, "a", null);
			p.dispose();
			new SubPeer(); // Peer's constructor is not the last: CREATE only
			ByteBuffer b = written();
			int key = p.getKey();
			// Command 0 is CREATE: class key, then object key.
			assertEquals(0, b.get());
			int cls = b.getInt();
			assertEquals(key, b.getInt());
			// Command 2 is UPDATE: key, then writeNativeData's int, 5.
			assertEquals(2, b.get());
			assertEquals(key, b.getInt());
			assertEquals(5, b.getInt());
			assertEquals(paused, b.position());
			// resumeUpdates writes the pending update carrying v=6.
			assertEquals(2, b.get());
			assertEquals(key, b.getInt());
			assertEquals(6, b.getInt());
			// Command 3 is a method call: class key, object key and method id 3, then 1 and 'a'
			// for the string "a", and 0 for null.
			assertEquals(3, b.get());
			assertEquals(cls, b.getInt());
			assertEquals(key, b.getInt());
			assertEquals(3, b.getInt());
			assertEquals(1, b.getInt());
			assertEquals('a', b.getChar());
			assertEquals(0, b.getInt());
			// Command 1 deletes by key.
			assertEquals(1, b.get());
			assertEquals(key, b.getInt());
			assertEquals(0, b.get());
			assertEquals(cls, b.getInt());
			// The SubPeer gets a key of its own.
			assertNotEquals(key, b.getInt());
			assertFalse(b.hasRemaining());

			int flushes = m.getFlushCount();
			assertNull(m.execGet(Peer.class, p, 4, Keyable.class));
			assertEquals(0, m.execGet(Peer.class, p, 5, Integer.class));
			// Each execGet flushes to fetch its reply, so the count grows by 2.
			assertEquals(flushes + 2, m.getFlushCount());
		} finally {
			m.unlockWriteBuffer();
		}
	}

	/** A peer disposed and then garbage collected is deleted once */
	@Test void disposeThenFinalize() throws Throwable {
		NativeManager m = Native.manager;
		m.lockWriteBuffer();
		try {
			Peer p = new Peer();
			int key = p.getKey();
			m.flush();
			p.dispose();
			// Finalizing an already disposed peer adds nothing: only one delete is in the buffer.
			p.finalize();
			ByteBuffer b = written();
			assertEquals(1, b.get());
			assertEquals(key, b.getInt());
			assertFalse(b.hasRemaining());
		} finally {
			m.unlockWriteBuffer();
		}
	}
}
