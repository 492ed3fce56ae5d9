/*
 * Tests NativeManager's binary encoding by capturing each buffer it dispatches. Recorder copies
 * the written bytes before passing them on, and can throw a chosen JNIException instead. The tests
 * cover the layout of mixed values, a command split on overflow, recovery after a failed dispatch,
 * and flushes scheduled on a timer thread.
 */
package melvotra.io.nativexfer;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import melvotra.util.KeyableObject;

/** Binary encoding of NativeManager, seen in the buffers it dispatches. */
class NativeStreamTest {
	static { Native.manager.getFlushCount(); } // loads the renderer library

	/** A NativeManager keeping a copy of every buffer it sends on */
	static class Recorder extends NativeManager {
		final List<ByteBuffer> sent = new ArrayList<>();
		JNIException fail;

		Recorder(int size) { super(size, size); }

		@Override protected void dispatch(ByteBuffer bb, ByteBuffer rb) throws Throwable {
			// Copies bytes 0 to the position, so later writes into the manager's buffer cannot
			// change what was recorded.
			ByteBuffer copy = ByteBuffer.allocate(bb.position()).put(bb.duplicate().flip());
			sent.add(copy.flip().order(ByteOrder.nativeOrder()));
			// Throws after recording, so a failed dispatch still appears in sent.
			if (fail != null) throw fail;
			super.dispatch(bb, rb);
		}
	}

	@Test void writeObjectsLayout() {
		Recorder m = new Recorder(256);
		KeyableObject k = new KeyableObject();
		// Expected layout: int as 4 bytes, byte, boolean as one byte, double, and an int array as
		// its elements with no length. Then the string as its length 2 followed by UTF-16 chars,
		// null as 0, and the keyed object as its key.
		m.writeObjects(7, (byte) -2, true, 1.5, new int[] { 3, 4 }, "hé", null, k);
		m.flush();
		ByteBuffer b = m.sent.get(0);
		assertEquals(7, b.getInt());
		assertEquals(-2, b.get());
		assertEquals(1, b.get());
		assertEquals(1.5, b.getDouble());
		assertEquals(3, b.getInt());
		assertEquals(4, b.getInt());
		assertEquals(2, b.getInt());
		assertEquals('h', b.getChar());
		assertEquals('é', b.getChar());
		assertEquals(0, b.getInt());
		assertEquals(k.getKey(), b.getInt());
		assertFalse(b.hasRemaining());
	}

	@Test void overflowSendsBufferOnAlone() {
		Recorder m = new Recorder(16);
		KeyableObject k = new KeyableObject();
		m.execMethod(Recorder.class, new NativeStreamTest.Obj(k), 9, 1.5, 2.5);
		// The 13 header bytes leave 3 of the 16, too few for an 8-byte double, so the header goes
		// out alone.
		assertEquals(1, m.sent.size()); // command byte, class, object and method keys: 13 bytes; 1.5 does not fit
		ByteBuffer b = m.sent.get(0);
		assertEquals(3, b.get());
		b.getInt();
		assertEquals(k.getKey(), b.getInt());
		assertEquals(9, b.getInt());
		assertFalse(b.hasRemaining());
		m.flush();
		// Both doubles arrive in the second buffer, in order.
		assertEquals(1.5, m.sent.get(1).getDouble());
		assertEquals(2.5, m.sent.get(1).getDouble());
	}

	/** After a failed dispatch the buffer can be locked again (nested) and flushed */
	@Test void failedDispatchLeavesStreamUsable() {
		Recorder m = new Recorder(64);
		m.fail = new JNIException("renderer failed");
		m.writeInt(1);
		RuntimeException ex = assertThrows(RuntimeException.class, m::flush);
		// The JNIException arrives wrapped two levels deep in what flush throws.
		assertSame(m.fail, ex.getCause().getCause());
		m.fail = null;
		m.lockWriteBuffer();
		// Locks nest; the flush inside them still dispatches, and two unlocks release the buffer.
		m.lockWriteBuffer();
		m.writeInt(2);
		m.flush();
		m.unlockWriteBuffer();
		m.unlockWriteBuffer();
		// Four bytes hold only the int 2, so the int 1 from the failed dispatch was not sent
		// again.
		assertEquals(4, m.sent.get(1).remaining());
		assertEquals(2, m.sent.get(1).getInt());
	}

	/** A delayed flush ends its timer's thread, and unlocks the buffer when the dispatch fails */
	@Test void scheduledFlush() throws Exception {
		BlockingQueue<Thread> threads = new LinkedBlockingQueue<>();
		Recorder m = new Recorder(64) {
			@Override protected void dispatch(ByteBuffer bb, ByteBuffer rb) throws Throwable {
				threads.add(Thread.currentThread());
				super.dispatch(bb, rb);
			}
		};
		m.writeInt(1);
		m.scheduleFlush(1);
		// Waits up to 5 seconds for the timer thread to dispatch, then up to 5 more for it to
		// finish.
		Thread timer = threads.poll(5, TimeUnit.SECONDS);
		timer.join(5000);
		assertFalse(timer.isAlive());
		m.fail = new JNIException("renderer failed");
		m.writeInt(2);
		m.scheduleFlush(1);
		// The second scheduled flush fails inside the timer thread.
		threads.poll(5, TimeUnit.SECONDS).join(5000);
		m.fail = null;
		m.writeInt(3);
		// This would hang if the failed timed flush had left the buffer locked; index 2 is the
		// third dispatch.
		assertTimeoutPreemptively(Duration.ofSeconds(5), m::flush);
		assertEquals(3, m.sent.get(2).getInt());
	}

	/** An INativeObject borrowing the key of a KeyableObject */
	record Obj(KeyableObject k) implements INativeObject {
		/**
		 * Borrows the KeyableObject's key, so the test can compare it with k.getKey().
		 */
		@Override public Integer getKey() { return k.getKey(); }
		@Override public Class resolveNativeClass() { return Obj.class; }
	}
}
