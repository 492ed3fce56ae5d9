package melvotra.io.nativexfer;

import java.io.IOException;
import java.io.ObjectInputStream;

import melvotra.util.KeyableObject;

/**<p>Base class for Java objects with a native peer. The default constructor creates
 *  the peer; subclasses may instead call the constructor taking an <tt>InvokeNatively</tt>
 *  parameter, which skips the call to <tt>createPeer()</tt>.
 *<p>Note that <tt>clone()</tt> creates a new native peer for the copy.
 *@see #ANativeObject(InvokeNatively)
*/

public abstract class ANativeObject extends KeyableObject implements INativeObject {

  static final long serialVersionUID = 1;

  /** Set once <tt>dispose()</tt> has deleted the native peer */
  private transient boolean d_disposed;

/*
  ######## ##     ## ##    ##  ######  ######## #### ##    ##  ######  
  ##        ##   ##  ###   ## ##    ##    ##     ##  ###   ## ##    ## 
  ##         ## ##   ####  ## ##          ##     ##  ####  ## ##       
  ######      ###    ## ## ## ##          ##     ##  ## ## ## ##       
  ##         ## ##   ##  #### ##          ##     ##  ##  #### ##       
  ##        ##   ##  ##   ### ##    ##    ##     ##  ##   ### ##    ## 
  ##       ##     ## ##    ##  ######     ##    #### ##    ##  ######  
*/

  /**
   * Default constructor to set up a peer
   */
  public ANativeObject() { createPeer(); }

  /**
   * Constructor for child classes which must not create a peer here.
   * @param cheater provide this object in order to bypass 
   *    calls to <tt>createPeer()</tt>.
   */
  protected ANativeObject(InvokeNatively cheater) { }

  /**
   * Hash derived from the object's key.
   */
  @Override public int hashCode() { return 0x2ffa938f ^ getKey(); }
  /**
   * @param obj object to compare against
   * @return <tt>true</tt> if <tt>obj == this</tt> or 
   *    <tt>obj</tt> is an ANativeObject with the same key.
   */
  @Override public boolean equals(Object obj) {
    // Equality follows the key, like hashCode, so two distinct objects with the same key are
    // equal.
    return obj == this || (obj instanceof ANativeObject && ((ANativeObject)obj).getKey() == getKey());
  }

/*
   ######  ########  ######  ########  #### ########  ######## 
  ##    ## ##       ##    ##    ##      ##  ##     ## ##       
  ##       ##       ##          ##      ##  ##     ## ##       
   ######  ######   ##          ##      ##  ########  ######   
        ## ##       ##          ##      ##  ##        ##       
  ##    ## ##       ##    ##    ##      ##  ##        ##       
   ######  ########  ######     ##     #### ##        ######## 
*/

  /**
   * Calls the native manager's <tt>createPeer()</tt> method with the
   * <tt>this</tt> reference as an argument.
   */
  public void createPeer() { Native.manager.createPeer(this); }

  /**
   * Backup deletion: disposes the native peer when the object is garbage collected.
   * @throws Throwable
   */
  @Override protected void finalize() throws Throwable {
    // dispose deletes the peer only once, so finalizing an object that was already disposed does
    // not delete it again.
    dispose();
    super.finalize();
  }

  /**
   * Calls the native manager's <tt>deletePeer()</tt> method with the
   * <tt>this</tt> reference as an argument, the first time only.
   */
  public void dispose() { if (d_disposed) return; d_disposed = true; Native.manager.deletePeer(this); }

  /**
   * Recreates the native peer after deserialization.
   * @param stream serialized input stream
   * @throws IOException something went wrong parsing the serialized stream
   * @throws ClassNotFoundException is a Class does not exist in the client namespace
   */
  private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
    // d_disposed is transient, so it is false after deserialization, and the new peer below can be
    // disposed.
    stream.defaultReadObject();
    System.out.println(getClass().getName());
    createPeer();
  }

  /**
   * Shallow copies just make another call to <tt>createPeer()</tt>
   */
  @Override public Object clone() {
    // super.clone copies d_disposed, so it is reset here; otherwise the copy's new peer could
    // never be deleted.
    ANativeObject obj = (ANativeObject)super.clone();
    obj.d_disposed = false;
    obj.createPeer();
    return obj;
  }
}
