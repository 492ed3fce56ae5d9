/*
 * Encodes commands for native peer objects (create, delete, update, instance and static method
 * calls) into the inherited write buffer and hands the buffered batch to a native dispatch routine
 * on a single worker thread. Each command is bracketed by beginCommand and endCommand, which track
 * the command count, the start offset of the latest command and whether it is complete; dispatch
 * passes these to the native side and then resets them. Classes get small integer keys on first
 * use, and both this side and the native side learn each mapping. Call-and-wait helpers hold the
 * write lock across writing, flushing and reading the reply.
 */
package melvotra.io.nativexfer;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Function;

public class NativeManager extends ABufferedNativeStream
{
	public NativeManager()
	{
		this(DEFAULT_CAPACITY, DEFAULT_CAPACITY);
	}
	
	public NativeManager(int writeCapacity, int readCapacity)
	{
		super(writeCapacity, readCapacity);
	}
	
	/**
	 * Handle to the native peer, kept as a raw long.
	 */
	protected long d_peerObj;
	
	/**
	 * Commands written since the last dispatch; an incomplete command left at a dispatch is
	 * counted again as 1.
	 */
	private int d_numCommands = 0;
	
	private byte d_commandStatus = COMMAND_STATUS_INCOMPLETE;
	
	/**
	 * Buffer offset of the current command's opening byte; dispatch uses it to measure the last
	 * command.
	 */
	private int d_lastCommandPosition = 0;
	
	private int d_firstCommandLengthB = 0, d_lastCommandLengthB = 0;
	
	/**
	 * Class-to-key cache; a class missing here is registered before its command is written.
	 */
	private final Map<Class<?>, Integer> d_classKeyMap = new HashMap<>();
	
	private int d_classKeyIt = 0;
	
	private int d_numFlushes = 0;
	
	private final ExecutorService d_executor = Executors.newSingleThreadExecutor();
	
	public ExecutorService getDispatchExecutor()
	{
		return d_executor;
	}

	/**
	 * Keys are handed out in order from 0, so the first class seen gets 0 and the second gets 1;
	 * the same pair is also sent to the native side.
	 */
	private int registerClass(Class<?> clazz)
	{
		int i = d_classKeyIt++;
		
		d_classKeyMap.put(clazz, i);
		registerClassKey(clazz.getCanonicalName(), i);
		
		return i;
	}
	
	private native void registerClassKey(String name, int key);
	
	/**
	 * Leaves the write lock held until endCommand, and marks the command incomplete so that a
	 * dispatch happening in between reports it as partial.
	 */
	private final void beginCommand(byte command)
	{
		lockWriteBuffer();
		writeByte(command);
		// The opening byte has just been written, so its offset is one less than the current write
		// position.
		d_lastCommandPosition = getWritePosition() - 1;
		d_commandStatus = COMMAND_STATUS_INCOMPLETE;
		d_numCommands++;
	}
	
	/**
	 * The first command's length is taken here only while it is the sole command. For example, if
	 * its opening byte is at 0 and the write position is 9 when it ends, the length is 9.
	 */
	private final void endCommand()
	{
		d_commandStatus = COMMAND_STATUS_COMPLETE;
		
		if (d_numCommands == 1)
		{
			d_firstCommandLengthB = getWritePosition() - d_lastCommandPosition;
		}
		
		markStrongRefsFinished();
		
		unlockWriteBuffer();
	}
	
	/**
	 * Layout: command byte, class key, object key. The class is registered before beginCommand, so
	 * the native side learns the key before the command that uses it.
	 */
	private final void beginCustomCommand(byte command, Class cls, int objKey)
	{
		Integer classKey = d_classKeyMap.get(cls);
		
		if (classKey == null)
		{
			classKey = registerClass(cls);
		}
		
		beginCommand(command);
		
		writeInt(classKey);
		writeInt(objKey);
	}
	
	private final void beginStaticCustomCommand(byte command, Class cls)
	{
		Integer classKey = d_classKeyMap.get(cls);
		
		if (classKey == null)
		{
			classKey = registerClass(cls);
		}
		
		beginCommand(command);
		
		writeInt(classKey);
	}
	
	private final void beginFullCommand(byte command, INativeObject obj)
	{
		beginCustomCommand(command, obj.resolveNativeClass(), obj.getKey());
	}
	
	/**
	 * Shorter layout with no class key: command byte, then object key.
	 */
	private final void beginSimpleCommand(byte command, INativeObject obj)
	{
		beginCommand(command);
		
		writeInt(obj.getKey());
	}

	public final void markPeerDirty(INativelyMirrored mirror)
	{
		updatePeer(mirror);
	}
	
	public final void createPeer(INativeObject obj)
	{
		beginFullCommand(COMMAND_CREATE_OBJECT, obj);
		endCommand();
	}
	
	public final void createPeers(Collection<? extends INativeObject> objs)
	{
		for (INativeObject obj : objs)
		{
			createPeer(obj);
		}
	}
	
	public final void createPeer(Class clazz, int key)
	{
		beginCustomCommand(COMMAND_CREATE_OBJECT, clazz, key);
		endCommand();
	}

	private final void updatePeer(INativelyMirrored mirror)
	{
		beginSimpleCommand(COMMAND_UPDATE_OBJECT, mirror);
		mirror.writeNativeData(this);
		endCommand();
		// The mirror is marked clean only after its data has been written and the command closed.
		mirror.markNativeClean();
	}
	
	private final void updatePeers(Collection<? extends INativelyMirrored> objs)
	{
		for (INativelyMirrored obj : objs)
		{
			updatePeer(obj);
		}
	}
	
	/**
	 * Sends the enum ordinal, so reordering the enum's constants changes the method keys the
	 * native side receives.
	 */
	public final void execMethod(Class clazz, INativeObject obj, Enum ekey, Object... params)
	{
		execMethod(clazz, obj, ekey.ordinal(), params);
	}
	
	/**
	 * Layout: class and object header, method key, then the parameters.
	 */
	public final void execMethod(Class clazz, INativeObject obj, int key, Object... params)
	{
		beginCustomCommand(COMMAND_EXEC_METHOD, clazz, obj.getKey());
		
		writeInt(key);
		
		writeObjects(params);
		
		endCommand();
	}
	
	public final void execThrowable(Class cls, INativeObject obj, Enum ekey, Object... args) throws Throwable
	{
		execThrowable(cls, obj, ekey.ordinal(), args);
	}
	
	public final void execThrowable(Class cls, INativeObject obj, int key, Object... args) throws Throwable
	{
		// The lock is held across both the write and the flush, so the command and its flush stay
		// together.
		lockWriteBuffer();
		
		try
		{
			execMethod(cls, obj, key, args);
			flushThrowable();
		}
		finally
		{
			unlockWriteBuffer();
		}
	}
	
	public final void execStaticMethod(Class cls, Enum ekey, Object... params)
	{
		execStaticMethod(cls, ekey.ordinal(), params);
	}
	
	public final void execStaticMethod(Class cls, int key, Object... params)
	{
		beginStaticCustomCommand(COMMAND_EXEC_STATIC_METHOD, cls);
		
		writeInt(key);
		
		writeObjects(params);
		
		endCommand();
	}
	
	public <T> T exec(Class clazz, INativeObject obj, Enum ekey, Function<NativeManager, T> func, Object... params)
	{
		return exec(clazz, obj, ekey.ordinal(), func, params);
	}
	
	public <T> T exec(Class clazz, INativeObject obj, int key, Function<NativeManager, T> func, Object... params)
	{
		lockWriteBuffer();
		
		try
		{
			execMethod(clazz, obj, key, params);
			flush();
			
			// Runs while the lock is still held, so func can read the reply before another command
			// is written.
			return func.apply(this);
		}
		finally
		{
			unlockWriteBuffer();
		}
	}
	
	public <T> T execGet(Class clazz, INativeObject obj, Enum ekey, Class<T> retClz, Object... params)
	{
		return execGet(clazz, obj, ekey.ordinal(), retClz, params);
	}
	
	public <T> T execGet(Class clazz, INativeObject obj, int key, Class<T> retClz, Object... params)
	{
		lockWriteBuffer();
		
		try
		{
			execMethod(clazz, obj, key, params);
			flush();
			
			// The reply is read straight after the flush, as a value of retClz.
			return read(retClz);
		}
		finally
		{
			unlockWriteBuffer();
		}
	}
	
	public void exec(Class clazz, INativeObject obj, Enum ekey, Consumer<NativeManager> func,
			Object... params)
	{
		exec(clazz, obj, ekey.ordinal(), func, params);
	}
	
	public void exec(Class clazz, INativeObject obj, int key, Consumer<NativeManager> func,
			Object... params)
	{
		lockWriteBuffer();
		
		try
		{
			execMethod(clazz, obj, key, params);
			flush();
			
			func.accept(this);
		}
		finally
		{
			unlockWriteBuffer();
		}
	}
	
	public void execThrowable(Class clazz, INativeObject obj, Enum ekey, Consumer<NativeManager> func,
			Object... params) throws Throwable
	{
		execThrowable(clazz, obj, ekey.ordinal(), func, params);
	}
	
	public void execThrowable(Class clazz, INativeObject obj, int key, Consumer<NativeManager> func,
			Object... params) throws Throwable
	{
		lockWriteBuffer();
		
		try
		{
			execThrowable(clazz, obj, key, params);
			func.accept(this);
		}
		finally
		{
			unlockWriteBuffer();
		}
	}
	
	public <T> T execThrowable(Class clazz, INativeObject obj, Enum ekey, Function<NativeManager, T> func,
			Object... params) throws Throwable
	{
		return execThrowable(clazz, obj, ekey.ordinal(), func, params);
	}
	
	public <T> T execThrowable(Class clazz, INativeObject obj, int key, Function<NativeManager, T> func,
			Object... params) throws Throwable
	{
		lockWriteBuffer();
		
		try
		{
			execThrowable(clazz, obj, key, params);
			
			return func.apply(this);
		}
		finally
		{
			unlockWriteBuffer();
		}
	}
	
	public final void deletePeer(INativeObject obj)
	{
		// Requests a scheduled flush with a 5000 argument before the delete command is queued.
		scheduleFlush(5000);
		
		beginSimpleCommand(COMMAND_DELETE_OBJECT, obj);
		endCommand();
	}
	
	public final void deletePeers(Collection<? extends INativeObject> objs)
	{
		for (INativeObject obj : objs)
		{
			deletePeer(obj);
		}
	}
	
	/**
	 * Lets RuntimeExceptions pass unchanged and wraps any other failure, so callers need not
	 * handle checked exceptions.
	 */
	@Override
	public final void flush()
	{
		try
		{
			super.flush();
		}
		catch (RuntimeException ex)
		{
			throw ex;
		}
		catch (Throwable th)
		{
			throw new RuntimeException(th);
		}
	}
	
	/**
	 * Same flush, but an IOException reaches the caller.
	 */
	public final void flushThrowable() throws IOException
	{
		super.flush();
	}
	
	@Override
	protected void dispatch(final ByteBuffer writeBuffer, final ByteBuffer readBuffer) throws Throwable
	{
		//Calculate command lengths
		d_lastCommandLengthB = getWritePosition() - d_lastCommandPosition;
		// With a single command, the first and last command are the same one.
		if (d_numCommands == 1)
		{
			d_firstCommandLengthB = d_lastCommandLengthB;
		}
		
		//Actually do real work, in another thread
		Throwable th = null;
		try
		{
			// Blocks until the worker thread finishes the native dispatch; an ExecutionException
			// is unwrapped so the caller sees the original cause.
			d_executor.submit(() -> dispatch(writeBuffer, readBuffer, d_numCommands, d_commandStatus, d_firstCommandLengthB, d_lastCommandLengthB))
			.get();
		}
		catch (ExecutionException ex)
		{
			th = ex.getCause();
		}
		catch (Throwable e)
		{
			th = e;
		}
		
		//An incomplete command stays pending for the next dispatch
		if (d_commandStatus == COMMAND_STATUS_INCOMPLETE)
		{
			// Counters are reset before any failure is rethrown, so the next batch starts from a
			// clean count.
			d_numCommands = 1;
		}
		else
		{
			d_numCommands = 0;
		}
		
		d_lastCommandPosition = 0;
		d_numFlushes++;
		
		if (th != null)
		{
			throw th;
		}
	}
	
	private final native void dispatch(ByteBuffer writeBuffer, ByteBuffer readBuffer, int numCommands, byte commandStatus,
			int firstCommandLengthB, int lastCommandLengthB) throws JNIException;
	
	public void resetFlushCount()
	{
		lockWriteBuffer();
		
		d_numFlushes = 0;
		
		unlockWriteBuffer();
	}
	
	public int getFlushCount()
	{
		return d_numFlushes;
	}
	
	/**
	 * computeIfAbsent stores nothing when the lambda returns null, so a type without the expected
	 * constructor is looked up again on every call.
	 */
	private static Map<Class<? extends INativeObject>, Constructor<? extends INativeObject>> s_nativeConstructors
		= new HashMap<>();
	
	/**
	 * Builds an instance through its constructor taking an InvokeNatively, passing null, registers
	 * it and returns its key. Returns 0 if the constructor is missing or construction fails.
	 */
	private static int createNativeObject(Class<? extends INativeObject> type)
	{
		Constructor<? extends INativeObject> cons = s_nativeConstructors.computeIfAbsent(type, (cls) -> {
			try
			{
				return type.getDeclaredConstructor(InvokeNatively.class);
			}
			catch (NoSuchMethodException e)
			{
				e.printStackTrace();
				
				return null;
			}
		});
		
		if (cons == null)
		{
			return 0;
		}
		
		try
		{
			boolean isAccess = cons.isAccessible();
			// Access is opened only for this call and restored afterward.
			cons.setAccessible(true);
			INativeObject ret = cons.newInstance((InvokeNatively)null);
			cons.setAccessible(isAccess);
			
			Native.manager.registerNativeObj(ret);
			
			return ret.getKey();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			return 0;
		}
	}
	
	private static final byte COMMAND_CREATE_OBJECT = 0,
			COMMAND_DELETE_OBJECT = 1,
			COMMAND_UPDATE_OBJECT = 2,
			COMMAND_EXEC_METHOD = 3,
			COMMAND_EXEC_STATIC_METHOD = 4;
	
	private static final byte COMMAND_STATUS_COMPLETE = 0,
			COMMAND_STATUS_INCOMPLETE = 1;
}
