package melvotra.io.nativexfer;

import java.io.Flushable;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiConsumer;
import java.util.function.Function;

import melvotra.util.Keyable;
import melvotra.util.KeyableObject;
import melvotra.util.theUtil;

/**
 * Abstract class for a native data stream using java.nio.ByteBuffers as IO buffers
 */
public abstract class ABufferedNativeStream implements INativeStream, Flushable {

/*
  ##     ## ######## ##     ## ########  ######  
  ###   ### ##       ###   ### ##       ##    ## 
  #### #### ##       #### #### ##       ##       
  ## ### ## ######   ## ### ## ######    ######  
  ##     ## ##       ##     ## ##             ## 
  ##     ## ##       ##     ## ##       ##    ## 
  ##     ## ######## ##     ## ########  ###### 
*/

  public static final int DEFAULT_CAPACITY = 1024 * 1024; //1MB

/*
   ######  ########    ###    ######## ####  ######  
  ##    ##    ##      ## ##      ##     ##  ##    ## 
  ##          ##     ##   ##     ##     ##  ##       
   ######     ##    ##     ##    ##     ##  ##       
        ##    ##    #########    ##     ##  ##       
  ##    ##    ##    ##     ##    ##     ##  ##    ## 
   ######     ##    ##     ##    ##    ####  ######  
*/

  /**
   * TimerTask to perform a delayed flush on paused bursts of commands.
   * Holds a lock on the write buffer lock while its being run
   */
  private final class FlushTask extends TimerTask {
    /**
     * The task reads d_flushTimer when it is constructed, so scheduleFlush must assign the new
     * timer before creating the task.
     */
    private final Timer d_timer = d_flushTimer; //the timer scheduleFlush made for this task
    @Override public void run() {
      d_timer.cancel(); //this task is its timer's last: the timer's thread ends once it returns
      d_flushTimer = null; //set to null so forceFlush doesn't try to cancel the flush timer (which is currently running)
      // The flush waits here until any writer on another thread has finished its locked burst, so
      // a half-written command is never dispatched.
      lockWriteBuffer();
      try {
        // Dispatch failures reach the timer thread as a RuntimeException; the timer is already
        // cancelled, so it schedules nothing further.
        forceFlushUncaught();
      } finally {
        unlockWriteBuffer();
      }
    }
  }

/*
  ######## #### ######## ##       ########   ######  
  ##        ##  ##       ##       ##     ## ##    ## 
  ##        ##  ##       ##       ##     ## ##       
  ######    ##  ######   ##       ##     ##  ######  
  ##        ##  ##       ##       ##     ##       ## 
  ##        ##  ##       ##       ##     ## ##    ## 
  ##       #### ##       ######## ########   ######  
*/

  /**
   * Data structure for saving strong java references until a send is complete.
   * <p>Call <code>markStrongRefsFinished()</code> after the last command in
   * a batch so these references can be released on the next flush
   */
  private static class CustomList<T> extends ArrayList<T> { //a custom ArrayList which exposes the removeRange function at the top level
    /**
     * ArrayList.removeRange is protected; this override makes it public so clearFinishedStrongRefs
     * can drop a prefix of the list in one shift.
     */
    public CustomList(int capacity) { super(capacity); }
    @Override public void removeRange(int fromIndex, int toIndex) {
      super.removeRange(fromIndex, toIndex);
    }
  }

/*
  ##     ## ######## ##     ##  ######  
  ###   ### ##       ###   ### ##    ## 
  #### #### ##       #### #### ##       
  ## ### ## ######   ## ### ##  ######  
  ##     ## ##       ##     ##       ## 
  ##     ## ##       ##     ## ##    ## 
  ##     ## ######## ##     ##  ######  
*/

  /**
   * Timer task that will handle delay flushes
   */
  private Timer d_flushTimer;
  /**
   * Lock used whenever the write buffer is locked for read access (i.e flushing, and updating some object records)
   */
  private final ReentrantLock d_bufferLock = new ReentrantLock();
  /**
   * This object stores any strong object references such as Keyables.
   * This is used to prevent garbage collection while waiting for a command to finish
   * executing on the native side.
   */
  private final CustomList<Keyable> d_strongReferences;
  /**
   * Number of java references at the start of the list which are ready
   * to be freed on the next flush.
   */
  private int d_numStrongRefsFinished;
  /**
   * flag used to detect if the client accidentally tries to lock the write buffer while it is being sent.
   */
  private boolean d_isDispatching;
  /**
   * The actual buffer used to store all IO
   */
  private ByteBuffer d_writeBuffer;
  /**
   * IO buffer to recieve data from the native side
   */
  private ByteBuffer d_readBuffer;
  /**
   * List of native objects which must remain strongly referenced while the write buffer is locked
   */
  private final List<Keyable> d_strongNativeRefs;

/*
   ######  ########    ###    ######## 
  ##    ## ##         ## ##      ##    
  ##       ##        ##   ##     ##    
   ######  ######   ##     ##    ##    
        ## ##       #########    ##    
  ##    ## ##       ##     ##    ##    
   ######  ######## ##     ##    ##    
*/

  private static Map<Class, BiConsumer<ABufferedNativeStream, ?>> s_writers = new LinkedHashMap<>();
  /**
   * Keyed by the exact element class, such as Integer.class, for read(Class).
   */
  private static Map<Class, Function<ABufferedNativeStream, ?>> s_readers = new LinkedHashMap<>();
  /**
   * Keyed by the array class, such as int[].class, for readArray; each reader fills an array the
   * caller has already sized.
   */
  private static Map<Class, BiConsumer<ABufferedNativeStream, ?>> s_arrayReaders = new LinkedHashMap<>();

/*
  ##          ###     ######  ######## 
  ##         ## ##   ##    ##    ##    
  ##        ##   ##  ##          ##    
  ##       ##     ##  ######     ##    
  ##       #########       ##    ##    
  ##       ##     ## ##    ##    ##    
  ######## ##     ##  ######     ##    
*/

  static {
    //register the built-in readers and writers for writeObject/read/readArray
    registerWriter(Byte.class, ABufferedNativeStream::writeByte);
    // Scalars are keyed by their wrapper class because writeObject receives boxed values and looks
    // up obj.getClass().
    registerReader(Byte.class, ABufferedNativeStream::readByte);
    registerWriter(byte[].class, ABufferedNativeStream::writeBytes);
    registerArrayReader(byte[].class, ABufferedNativeStream::readBytes);
    
    registerWriter(Short.class, ABufferedNativeStream::writeShort);
    registerReader(Short.class, ABufferedNativeStream::readShort);
    registerWriter(short[].class, ABufferedNativeStream::writeShorts);
    registerArrayReader(short[].class, ABufferedNativeStream::readShorts);

    registerWriter(Long.class, ABufferedNativeStream::writeLong);
    registerReader(Long.class, ABufferedNativeStream::readLong);
    registerWriter(long[].class, ABufferedNativeStream::writeLongs);
    registerArrayReader(long[].class, ABufferedNativeStream::readLongs);

    registerWriter(Boolean.class, ABufferedNativeStream::writeBoolean);
    registerReader(Boolean.class, ABufferedNativeStream::readBoolean);
    registerWriter(boolean[].class, ABufferedNativeStream::writeBooleans);
    registerArrayReader(boolean[].class, ABufferedNativeStream::readBooleans);

    registerWriter(Character.class, ABufferedNativeStream::writeChar);
    registerReader(Character.class, ABufferedNativeStream::readChar);
    registerWriter(char[].class, ABufferedNativeStream::writeChars);
    registerArrayReader(char[].class, ABufferedNativeStream::readChars);

    registerWriter(Integer.class, ABufferedNativeStream::writeInt);
    registerReader(Integer.class, ABufferedNativeStream::readInt);
    registerWriter(int[].class, ABufferedNativeStream::writeInts);
    registerArrayReader(int[].class, ABufferedNativeStream::readInts);
    
    registerWriter(Float.class, ABufferedNativeStream::writeFloat);
    registerReader(Float.class, ABufferedNativeStream::readFloat);
    registerWriter(float[].class, ABufferedNativeStream::writeFloats);
    registerArrayReader(float[].class, ABufferedNativeStream::readFloats);
    
    registerWriter(Double.class, ABufferedNativeStream::writeDouble);
    registerReader(Double.class, ABufferedNativeStream::readDouble);
    registerWriter(double[].class, ABufferedNativeStream::writeDoubles);
    registerArrayReader(double[].class, ABufferedNativeStream::readDoubles);

    // writeObject looks up the runtime class, so a concrete Keyable class reaches this entry only
    // through the array-class fallback in writeNonNull.
    registerWriter(Keyable.class, ABufferedNativeStream::write);
    registerReader(Keyable.class, ABufferedNativeStream::read);
    registerWriter(Keyable[].class, ABufferedNativeStream::write);
    registerArrayReader(Keyable[].class, ABufferedNativeStream::read);

    registerWriter(String.class, ABufferedNativeStream::writeString);
    registerReader(String.class, ABufferedNativeStream::readString);
    registerWriter(String[].class, ABufferedNativeStream::writeStrings);
    registerArrayReader(String[].class, ABufferedNativeStream::readStrings);

    // Arrays and collections are written element by element with no count in front, so the reading
    // side must already know how many elements follow.
    registerWriter(Object[].class, ABufferedNativeStream::writeObjects);
    registerWriter(Collection.class, ABufferedNativeStream::writeObjects);
  }

  /**
   * Primary constructor, sets allocates IO buffers according to DEFAULT_CAPACITY
   */
  public ABufferedNativeStream() { this(DEFAULT_CAPACITY, DEFAULT_CAPACITY); }

  /**
   * Secondary constructor, sets up buffers with given capacities.
   * @param writeCapacity this will call <code>ByteBuffer.allocateDirect(writeCapacity)</code>
   * @param readCapacity this will call <code>ByteBuffer.allocateDirect(readCapacity)</code>
   */
  public ABufferedNativeStream(final int writeCapacity, final int readCapacity) { 
    // Presized for 262,144 entries (1 MB / 4), which is how many 4-byte keys fill a default-sized
    // write buffer, regardless of the capacities passed in.
    d_strongReferences = new CustomList<>(DEFAULT_CAPACITY / 4);
    d_strongNativeRefs = new ArrayList<>();
    // A direct buffer lets native code address its memory, and native byte order lets it read ints
    // and floats without swapping.
    d_writeBuffer = ByteBuffer.allocateDirect(writeCapacity).order(ByteOrder.nativeOrder());
    d_readBuffer = ByteBuffer.allocateDirect(readCapacity).order(ByteOrder.nativeOrder());
    d_isDispatching = false;
    d_flushTimer = null;
  }

  /**
   * <b>NOTE: Fails if any data has already been written to the write buffer.</b>
   * <p>Have the write buffer be reallocated with the new capacity
   * @param capacity #of bytes to allocate
   * @return true if the write buffer size has change, false if it fails
   */
  public boolean setWriteCapacity(int capacity) {
    lockWriteBuffer();
    // Refuses when bytes are pending, because swapping the buffer would discard unsent data; the
    // lock keeps a writer or flush from moving the position between this check and the swap.
    if (getWritePosition() != 0) {
      unlockWriteBuffer();
      return false;
    }
    // Only the write buffer is replaced; the read buffer keeps its capacity.
    d_writeBuffer = ByteBuffer.allocateDirect(capacity).order(ByteOrder.nativeOrder());
    unlockWriteBuffer();
    return true;
  }

  /**
   * Call this to stall flushes until you are sure you are done writing data.
   * This prevents the write buffer from being flushed while writing to
   * it is half-way completed. <b>ALWAYS</b>
   * call <code>unlockWriteBuffer()</code> when the burst is finished
   */
  public void lockWriteBuffer() {
    // ReentrantLock would let the dispatching thread lock again and write into the buffer being
    // sent, so this assertion catches it when assertions are enabled.
    assert !d_isDispatching || !d_bufferLock.isHeldByCurrentThread(); //doesn't make sense to lock this while processing a dispatch on the same thread
    d_bufferLock.lock();
  }

  /**
   * Marks the buffer as writeable again.
   */
  public void unlockWriteBuffer() {
    d_bufferLock.unlock();
    // The lock is reentrant, so the list is cleared only after the outermost unlock; if another
    // thread has already taken the lock, the references are kept for its burst.
    if (!d_bufferLock.isLocked()) //only detach if we're fully unlocked
      d_strongNativeRefs.clear();
  }

  /**
   * Register a strong ref to a native object to keep Java from GCing it
   * while the write buffer is locked.
   * @param keyable strong ref to a native object
   */
  protected void registerNativeObj(Keyable keyable) {
    // Outside a locked burst the reference is not stored at all.
    if (d_bufferLock.isLocked())
      d_strongNativeRefs.add(keyable);
  }

  /**
   * Get the write position of the primary byte buffer
   * @return current position, in bytes of the data stream
   */
  public final int getWritePosition() { return d_writeBuffer.position(); }

/*
   ######  ######## ##    ## ########  ######## ########  
  ##    ## ##       ###   ## ##     ## ##       ##     ## 
  ##       ##       ####  ## ##     ## ##       ##     ## 
   ######  ######   ## ## ## ##     ## ######   ########  
        ## ##       ##  #### ##     ## ##       ##   ##   
  ##    ## ##       ##   ### ##     ## ##       ##    ##  
   ######  ######## ##    ## ########  ######## ##     ## 
*/

  /**
   * Add Keyable entry to stream
   * @param keyable reference to write
   */
  @Override public final void write(Keyable keyable) { 
    // Added before checkBuffer may flush, yet a flush removes only the prefix marked earlier, so
    // this reference survives. A null Keyable is stored too and writes key 0.
    d_strongReferences.add(keyable);
    // Checking space before every put means a single value is never split across two dispatches;
    // arrays and strings, written value by value, can be split.
    checkBuffer(Integer.BYTES);
    d_writeBuffer.putInt(keyable != null ? keyable.getKey() : 0);
  }

  /**
   * Add Keyable entries to stream
   * @param keyables vararg array of Keyables
   */
  @Override public final void write(Keyable... keyables) {
    for (Keyable keyable : keyables) write(keyable);
  }

  @Override public void write(Collection<? extends Keyable> collection) {
    for (Keyable keyable : collection)
      write(keyable);
  }

  /**
   * Add boolean data to stream
   * @param bool truth value of data to be written to stream
   */
  @Override public final void writeBoolean(boolean bool) {
    checkBuffer(Byte.BYTES);
    // Stored as a single byte, 1 or 0; readBoolean treats any nonzero byte as true.
    d_writeBuffer.put(bool ? (byte)1 : (byte)0);
  }

  /**
   * Add boolean data to stream
   * @param bools array of boolean values value of data to be written to stream
   */
  @Override public final void writeBooleans(boolean... bools) {
    for (boolean data : bools) writeBoolean(data);
  }

  /**
   * Add byte data to stream
   * @param b byte data to be written to stream
   */
  @Override public final void writeByte(byte b) {
    checkBuffer(Byte.BYTES);
    d_writeBuffer.put(b);
  }

  /**
   * Add byte data to stream
   * @param bytes array byte data to be written to stream
   */
  @Override public final void writeBytes(byte... bytes) {
    for (byte data : bytes) writeByte(data);
  }

  /**
   * Add short data to stream
   * @param s short data to be written to stream
   */
  @Override public final void writeShort(short s) {
    checkBuffer(Short.BYTES);
    d_writeBuffer.putShort(s);
  }

  /**
   * Add short data to stream
   * @param shorts array short data to be written to stream
   */
  @Override public final void writeShorts(short... shorts) {
    for (short data : shorts) writeShort(data);
  }

  /**
   * Add long data to stream
   * @param l long data to be written to stream
   */
  @Override public final void writeLong(long l) {
    checkBuffer(Long.BYTES);
    d_writeBuffer.putLong(l);
  }

  /**
   * Add long data to stream
   * @param longs array long data to be written to stream
   */
  @Override public final void writeLongs(long... longs) {
    for (long data : longs) writeLong(data);
  }

  /**
   * Add char data to stream
   * @param c char data to be written to stream
   */
  @Override public void writeChar(char c) {
    checkBuffer(Character.BYTES);
    // Two bytes per UTF-16 code unit, in native byte order.
    d_writeBuffer.putChar(c);
  }

  /**
   * Add char data to stream
   * @param chars array char data to be written to stream
   */
  @Override public void writeChars(char... chars) {
    for (char data : chars) writeChar(data);
  }

  /**
   * Add int data to stream
   * @param i int data to be written to stream
   */
  @Override public final void writeInt(int i) {
    checkBuffer(Integer.BYTES);
    d_writeBuffer.putInt(i);
  }

  /**
   * Add int data to stream
   * @param ints array int data to be written to stream
   */
  @Override public final void writeInts(int... ints) {
    for (int data : ints) writeInt(data);
  }

  /**
   * Add float data to stream
   * @param f float data to be written to stream
   */
  @Override public final void writeFloat(float f) {
    checkBuffer(Float.BYTES);
    d_writeBuffer.putFloat(f);
  }

  /**
   * Add float data to stream
   * @param floats array float data to be written to stream
   */
  @Override public final void writeFloats(float... floats) {
    for (float data : floats) writeFloat(data);
  }

  /**
   * Add double data to stream
   * @param d double data to be written to stream
   */
  @Override public final void writeDouble(double d) {
    checkBuffer(Double.BYTES);
    d_writeBuffer.putDouble(d);
  }

  /**
   * Add double data to stream
   * @param doubles array double data to be written to stream
   */
  @Override public final void writeDoubles(double... doubles) {
    for (double data : doubles) writeDouble(data);
  }

  /**
   * Add string data to stream
   * @param str string data to be written to stream
   */
  @Override public void writeString(String str) {
    // Null and "" both write a length of 0, so both read back as "". The length counts chars, not
    // bytes: "abc" takes 4 + 3*2 = 10 bytes.
    if (str == null) writeInt(0);
    else {
      writeInt(str.length());
      for (int i = 0; i < str.length(); i++) writeChar(str.charAt(i));
    }
  }

  /**
   * Add string data to stream
   * @param strings array of string data to be written to stream
   */
  @Override public void writeStrings(String... strings) {
    for (String str : strings) writeString(str);
  }

  /**
   * Makes it so we can take advantage of easily registered writer functions.
   * Use <code>registerWriter(TypeClass.class, writerFunction)</code> to enable
   * <code>writeObject()</code> for objects of that type
   * @param typeId The object type's class (<code>obj.getClass()</code>)
   * @param consumer reference to the object you want to handle your object types
   */
  public static <T> void registerWriter(Class<T> typeId, BiConsumer<ABufferedNativeStream, T> consumer) {
    // The registries are static and shared by every stream; registering the same class again
    // replaces the earlier function.
    s_writers.put(typeId, consumer);
  }

  /**
   * Similar to the writer function except for reading into arrays.<p>
   * Use <code>registerArrayReader(TypeClass[].class, readerFunction)</code> to 
   * enable <code>readArray(TypeClass[].class, ...)</code>.
   * @param typeId The array Type class (i.e <code>int[].class</code>)
   * @param func reference to the array reader function, parameter's are (<code>ABufferedNativeStream stream</code>, but most importantly <code>T[] array</code>)
   */
  public static <T> void registerArrayReader(Class<T> typeId, BiConsumer<ABufferedNativeStream, T> func) {
    s_arrayReaders.put(typeId, func);
  }

  /**
   * Make it so we can take advantage of easily registered reader functions.
   * Use <code>registerReader(TypeClass.class, readerFunction)</code> to enable
   * <code>read(TypeClass.class)</code>
   * @param typeId The object type's class (<code>obj.getClass()</code>)
   * @param func reader to the singular object reader function
   */
  public static <T> void registerReader(Class<T> typeId, Function<ABufferedNativeStream, T> func) {
    s_readers.put(typeId, func);
  }
  
  /**
   * Write an object to the stream in a way which can be read by the native side.
   * <p><code>Object[].class</code>, <code>Collections.class</code> are acceptable data types, and just write out their contents
   * @param obj object data to write
   */
  @Override public void writeObject(Object obj) {
    // Null becomes four zero bytes whatever its declared type, the same bytes as a null Keyable or
    // an empty string.
    if (obj == null) 
      writeInt(0);
    else
      writeNonNull(obj);
  }

  private void writeNonNull(Object obj) {
    Class objType = obj.getClass();
    // Only the exact runtime class matches here; subclasses and implementations, such as an
    // ArrayList for Collection, fall through to the lookup below.
    BiConsumer func = s_writers.get(objType);
    if (func == null) { //no such type in registry, see if it maybe corresponds to an array type        
      func = theUtil.findObjectForArrayClass(false, s_writers, objType);
      // With assertions disabled an unrecognized type writes nothing, so the stream carries no
      // bytes for it.
      if (func == null) { assert false : "ABufferedNativeStream.writeObject failed: didn't recognize object type, " + obj.getClass(); return; }
      // Caching under the exact class makes the next lookup a single map hit.
      s_writers.put(objType, func); //alias since next time you'll need this immediately
    }
    
    func.accept(this, obj);
  }

  /**
   * Write multiple Objects to output stream, see <code>writeObject()</code> for more information
   * @param objs data to write
   */
  @Override public void writeObjects(Object... objs) {
    for (Object obj : objs) writeObject(obj);
  }

  public void writeObjects(Collection<?> coll) {
    for (Object obj : coll) writeObject(obj);
  }

/*
  ########  ########    ###    ########  
  ##     ## ##         ## ##   ##     ## 
  ##     ## ##        ##   ##  ##     ## 
  ########  ######   ##     ## ##     ## 
  ##   ##   ##       ######### ##     ## 
  ##    ##  ##       ##     ## ##     ## 
  ##     ## ######## ##     ## ########  
*/

  /**
   * Read Keyable entry from stream
   * @return Keyable Object
   */
  @Override public Keyable read() {
    // Reads start wherever the previous read stopped; only a flush rewinds the read buffer to 0.
    int key = d_readBuffer.getInt();
    return KeyableObject.KEY_GENERATOR.get(key);
  }

  /**
   * Read multiple Keyable entries from stream
   * @param keyables array of Keyables to fill
   */
  @Override public void read(Keyable... keyables) {
    for (int i = 0; i < keyables.length; i++) keyables[i] = read();
  }

  /**
   * Read multiple Keyable entries from stream
   * @param num #of references to read, and add to collection
   * @param collection collection to add to
   */
  @Override public void read(int num, Collection<Keyable> collection) {
    for (int i = 0; i < num; i++) collection.add(read());
  }

  /**
   * Read boolean entry from stream
   * @return read boolean value
   */
  @Override public boolean readBoolean() { return d_readBuffer.get() != 0; }

  /**
   * Read multiple boolean entries from stream
   * @param bools array of boolean data that will be modified
   */
  @Override public void readBooleans(boolean[] bools) {
    for (int i = 0; i < bools.length; i++) bools[i] = d_readBuffer.get() != 0;
  }

  /**
   * Read byte entry from stream
   * @return read byte value
   */
  @Override public byte readByte() { return d_readBuffer.get(); }

  /**
   * Read multiple byte entries from stream
   * @param bytes array of byte data that will be modified
   */
  @Override public void readBytes(byte[] bytes) { d_readBuffer.get(bytes, 0, bytes.length); }

  /**
   * Read short entry from stream
   * @return read short value
   */
  @Override public short readShort() { return d_readBuffer.getShort(); }

  /**
   * Read multiple short entries from stream
   * @param shorts array of short data that will be modified
   */
  @Override public void readShorts(short[] shorts) {
    for (int i = 0; i < shorts.length; i++) shorts[i] = d_readBuffer.getShort();
  }

  /**
   * Read long entry from stream
   * @return read long value
   */
  @Override public long readLong() { return d_readBuffer.getLong(); }

  /**
   * Read multiple long entries from stream
   * @param longs array of long data that will be modified
   */
  @Override public void readLongs(long[] longs) {
    for (int i = 0; i < longs.length; i++) longs[i] = d_readBuffer.getLong();
  }

  /**
   * Read char entry from stream
   * @return read char value
   */
  @Override public char readChar() { return d_readBuffer.getChar(); }

  /**
   * Read multiple char entries from stream
   * @param chars array of char data that will be modified
   */
  @Override public void readChars(char[] chars) {
    for (int i = 0; i < chars.length; i++) chars[i] = d_readBuffer.getChar();
  }
  
  /**
   * Read int entry from stream
   * @return read int value
   */
  @Override public int readInt() { return d_readBuffer.getInt(); }

  /**
   * Read multiple int entries from stream
   * @param ints array of int data that will be modified
   */
  @Override public void readInts(int[] ints) {
    for (int i = 0; i < ints.length; i++) ints[i] = d_readBuffer.getInt();
  }

  /**
   * Read float entry from stream
   * @return read float value
   */
  @Override public float readFloat() { return d_readBuffer.getFloat(); }

  /**
   * Read multiple float entries from stream
   * @param floats array of float data that will be modified
   */
  @Override public void readFloats(float[] floats) {
    for (int i = 0; i < floats.length; i++) floats[i] = d_readBuffer.getFloat();
  }

  @Override public double readDouble() {
    return d_readBuffer.getDouble();
  }

  @Override public void readDoubles(double[] doubles) {
    for (int i = 0; i < doubles.length; i++) doubles[i] = d_readBuffer.getDouble();
  }

  public double[] readDoubles(int len) { double[] doubles = new double[len]; readDoubles(doubles); return doubles; }

  @Override public String readString() {
    // The length prefix written by writeString decides the allocation; a negative value throws
    // NegativeArraySizeException.
    int len = readInt();
    char[] chars = new char[len];
    for (int i = 0; i < len; i++) chars[i] = readChar();
    return new String(chars);
  }

  @Override public void readStrings(String[] strings) {
    for (int i = 0; i < strings.length; i++) strings[i] = readString();
  }

  /**
   * Read object from stream
   * <p>To enable <code>read(TypeClass.class)</code> for a type, use <code>registerReader</code>
   * @param objType type of the object to be read
   */
  @SuppressWarnings("unchecked")
  public <T> T read(Class<T> objType) {
    Function<ABufferedNativeStream, T> func = (Function<ABufferedNativeStream, T>) getReader(s_readers, objType);
    // An unregistered type yields null when assertions are disabled.
    if (func == null) return null;
    return func.apply(this);
  }

  /**
   * Shared by read(Class) and readArray; a match found through the fallback is cached under the
   * requested class, as writeNonNull does.
   */
  private static <T> T getReader(Map<Class, T> readerMap, Class objType) {
    T func = readerMap.get(objType);
    if (func == null) {
      func = theUtil.findObjectForArrayClass(false, readerMap, objType);
      if (func == null) { assert false : "ABufferedNativeStream.getReader failed: didn't recognize object type, " + objType.getName(); return null; }
      readerMap.put(objType, func); //alias since next time you'll need this immediately
    }

    return func;
  }

  /**
   * Read object array from buffer stream using passed buffer
   * @param arrType type of the object to be read
   * @param buffer referenced array must be big enough to save all written elements
   */
  @SuppressWarnings("unchecked")
  public <ArrayT> void readArray(Class<ArrayT> arrType, Object buffer) {
    assert arrType.isArray();
    BiConsumer<ABufferedNativeStream, Object> func = (BiConsumer<ABufferedNativeStream, Object>) getReader(s_arrayReaders, arrType);
    if (func == null) return;
    func.accept(this, buffer);
  }

  /**
   * Read object array from buffer stream
   * @param arrType type of the array to be read in
   * @param length # of elements to read in
   */
  @SuppressWarnings("unchecked")
  public <ArrayT> ArrayT readArray(Class<ArrayT> arrType, int length) {
    assert arrType.isArray();
    // Array.newInstance builds primitive arrays such as int[] as well; a length of 0 reads
    // nothing.
    ArrayT obj = (ArrayT) Array.newInstance(arrType.getComponentType(), length);
    readArray(arrType, obj);
    return obj;
  }

/*
  ##     ## ######## ##       ########  ######## ########   ######  
  ##     ## ##       ##       ##     ## ##       ##     ## ##    ## 
  ##     ## ##       ##       ##     ## ##       ##     ## ##       
  ##     ## ######   ##       ########  ######   ########   ######  
   ##   ##  ##       ##       ##        ##       ##   ##         ## 
    ## ##   ##       ##       ##        ##       ##    ##  ##    ## 
     ###    ######## ######## ##        ######## ##     ##  ######  
*/

  private final void checkBuffer(int numBytes) { //quick function to ensure there's numBytes amount of free space at the write position of the stream
    // The largest single value written here is 8 bytes, so only a buffer smaller than that could
    // fail this.
    assert numBytes <= d_writeBuffer.capacity();
    // This flush happens without taking the lock, in the writer's own thread, even in the middle
    // of a locked burst.
    if (numBytes > d_writeBuffer.remaining())
      forceFlushUncaught();
  }
  /**
   * Puts a mark as to where all accumulated strong references can be freed by the next gc
   */
  protected void markStrongRefsFinished() {
    // Everything stored up to now may be released by the next flush.
    d_numStrongRefsFinished = d_strongReferences.size();
  }

  /**
   * Clear strong references up the last point marked by markStrongRefsFinished()
   */
  private void clearFinishedStrongRefs() {
    // With 10 references and a mark at 6, a flush removes 6, and the 4 left become the finished
    // count, so the next flush removes them even without a new mark. Every reference therefore
    // lives through one or two flushes.
    int lastSize = d_strongReferences.size() - d_numStrongRefsFinished;
    if (lastSize == 0) d_strongReferences.clear();
    else d_strongReferences.removeRange(0, d_numStrongRefsFinished);
    d_numStrongRefsFinished = lastSize;
  }

  /**
   * Locks the write buffer and dispatches its contents.
   * <p>Any Throwable other than an IOException thrown while dispatching is wrapped in an IOException
   */
  @Override public void flush() throws IOException {
    // Taking the lock makes an explicit flush wait for a burst running on another thread.
    lockWriteBuffer();
    try {
      forceFlush();
    } catch (IOException ex) {
      throw ex;
    } catch (Throwable ex) {
      throw new IOException(ex);
    } finally {
      unlockWriteBuffer();
    }
  }

  /**
   * forceFlush caught with a RuntimeException when it throws up a Throwable exception
   */
  private final void forceFlushUncaught() {
    try {
      forceFlush();
    } catch (RuntimeException ex) {
      // IOException and other checked throwables are wrapped, so write methods without a throws
      // clause can still flush.
      throw ex;
    } catch (Throwable ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Flush the sendStream to dispatch commands
   * @throws Throwable anything thrown by <code>dispatch()</code>
   */
  private final void forceFlush() throws Throwable {
    // Runs even when nothing is pending, so a flush always clears any scheduled timer.
    cancelScheduledFlush(); //stop any scheduled flushes
    // An empty buffer skips dispatch, so strong references are not released and the read position
    // is not rewound.
    if (d_writeBuffer.position() == 0) return;
    try {
      // Enables the assertion in lockWriteBuffer for this thread while dispatch runs.
      d_isDispatching = true;
      dispatch(d_writeBuffer, d_readBuffer);
    } finally {
      d_isDispatching = false;
      // Runs even when dispatch throws, so the failed burst is discarded rather than retried, and
      // its finished references are released.
      clearFinishedStrongRefs();
      // The buffer is not flipped: dispatch receives it with the position equal to the byte count
      // and the limit unchanged, and only the position is reset here.
      d_writeBuffer.position(0);
      // Rewinding lets reads after a flush start at the first byte of the read buffer.
      d_readBuffer.position(0);
    }
  }
  /**
   * Dispatch the data burst, via overwriteable method.
   * @param writeBuffer Java -> Native buffer
   * @param readBuffer Native -> Java Buffer
   */
  protected abstract void dispatch(final ByteBuffer writeBuffer, final ByteBuffer readBuffer) throws Throwable;

  /**
   * Puts a delayed task to flush the data burst at some point in the future. Does nothing
   * if a flush is already scheduled
   * @param millis timeout in milliseconds before the flush occurs
   */
  public final synchronized void scheduleFlush(long millis) {
    // Only one flush can be pending; a later call with a shorter delay does not bring it forward.
    if (d_flushTimer == null) {
      // Each Timer starts its own non-daemon thread, which keeps the JVM running until the task
      // fires or the timer is cancelled.
      d_flushTimer = new Timer();
      d_flushTimer.schedule(new FlushTask(), millis);
    }
  }

  /**
   * Makes sure no pending delayed flushes will occur.
   */
  public final synchronized void cancelScheduledFlush() {
    if (d_flushTimer != null) {
      d_flushTimer.cancel();
      d_flushTimer = null;
    }
  }

/*
  ######## ##       ##     ## ######## ##    ##  ######  ##    ## 
  ##       ##       ##     ## ##       ###   ## ##    ## ##   ##  
  ##       ##       ##     ## ##       ####  ## ##       ##  ##   
  ######   ##       ##     ## ######   ## ## ## ##       #####    
  ##       ##       ##     ## ##       ##  #### ##       ##  ##   
  ##       ##       ##     ## ##       ##   ### ##    ## ##   ##  
  ##        #######  #######  ######## ##    ##  ######  ##    ## 
*/

  /**
   * {@inheritDoc}
   */
  @Override public void write(int b) throws IOException {
    // Only the low 8 bits are kept, as DataOutput specifies.
    writeByte((byte)b);
  }

  /**
   * {@inheritDoc}
   */
  @Override public void write(byte[] bytes) throws IOException {
    writeBytes(bytes);
  }

  /**
   * {@inheritDoc}
   */
  @Override public void write(byte[] bytes, int offset, int len) throws IOException {
    for (int i = offset, lim = offset + len; i < lim; i++)
      writeByte(bytes[i]);
  }

  /**
   * {@inheritDoc}
   */
  @Override public void writeByte(int v) throws IOException {
    writeByte((byte)v);
  }

  /**
   * {@inheritDoc}
   */
  @Override public void writeShort(int v) throws IOException {
    writeShort((short)v);
  }

  /**
   * {@inheritDoc}
   */
  @Override public void writeChar(int v) throws IOException {
    writeChar((char)v);
  }

  /**
   * {@inheritDoc}
   */
  @Override public void writeBytes(String s) throws IOException {
    // Each char keeps only its low byte, and no length is written.
    for (int i = 0, len = s.length(); i < len; i++)
      writeByte((byte)(0xFF & s.charAt(i)));
  }

  /**
   * {@inheritDoc}
   */
  @Override public void writeChars(String s) throws IOException {
    // Unlike writeString, no length prefix is written.
    for (int i = 0, len = s.length(); i < len; i++)
      writeChar(s.charAt(i));
  }

  /**
   * {@inheritDoc}
   */
  @Override public void writeUTF(String s) throws IOException {
    //writes a short length prefix followed by the standard UTF-8 bytes of the string
    byte[] buf = s.getBytes("UTF-8");
    // The length must fit in the 16-bit prefix, so at most 65,535 bytes; a string that encodes to
    // 70,000 bytes throws.
    if (buf.length > 64 * 1024 - 1) throw new UTFDataFormatException();
    // 65,535 is stored as the short -1, in native byte order, so the reader must treat the prefix
    // as unsigned.
    writeShort(buf.length);
    write(buf);
  }

  /**
   * Closing does not flush; pending bytes stay in the buffer.
   */
  @Override public void close() throws IOException {}
}
