/*
 * Declares a two-way channel that carries primitives, arrays, strings, objects and keyed objects
 * to and from native code. Reads must consume values in the same order and with the same types as
 * they were written.
 */
package melvotra.io.nativexfer;

import java.io.ObjectOutput;
import java.util.Collection;

import melvotra.util.Keyable;

/**
 * Stream of data to and from the native side. None of its members throws IOException.
 */
public interface INativeStream extends ObjectOutput {
  void write(Keyable keyable);
  void write(Keyable... keyables);
  void write(Collection<? extends Keyable> collection);
  /**
   * Redeclaring an ObjectOutput method without its throws clause narrows it, so calls through this
   * type need no IOException handling. write(int), write(byte[]), writeUTF, flush and close are
   * not redeclared and keep that clause.
   */
  @Override void writeBoolean(boolean bool);
  void writeBooleans(boolean... bools);
  /**
   * These are overloads of the DataOutput int forms, not overrides. A call with an int argument
   * resolves to the inherited method, which still declares IOException.
   */
  void writeByte(byte b);
  void writeBytes(byte... bytes);
  void writeShort(short s);
  void writeShorts(short... shorts);
  @Override void writeLong(long l);
  void writeLongs(long... longs);
  void writeChar(char c);
  void writeChars(char... chars);
  @Override void writeInt(int i);
  void writeInts(int... ints);
  @Override void writeFloat(float f);
  void writeFloats(float... floats);
  @Override void writeDouble(double d);
  void writeDoubles(double... doubles);
  void writeString(String str);
  void writeStrings(String... strings);
  @Override void writeObject(Object obj);
  void writeObjects(Object... objs);

  Keyable read();
  void read(Keyable... keyables);
  void read(int num, Collection<Keyable> collection);
  boolean readBoolean();
  /**
   * The array forms read into an array the caller supplies. readMatrix relies on readDoubles
   * filling all 16 slots of its array.
   */
  void readBooleans(boolean[] bools);
  byte readByte();
  void readBytes(byte[] bytes);
  short readShort();
  void readShorts(short[] shorts);
  long readLong();
  void readLongs(long[] longs);
  char readChar();
  void readChars(char[] chars);
  int readInt();
  void readInts(int[] ints);
  float readFloat();
  void readFloats(float[] floats);
  double readDouble();
  void readDoubles(double[] doubles);
  String readString();
  void readStrings(String[] strings);
}
