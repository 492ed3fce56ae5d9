package melvotra.io.nativexfer;

/**
 * <p>This class provides default dirty tracking and auto-update functionality.
 *   It is recommend to have specific set functions in the class which mark the
 *   current object dirty and updates it.
 *<p>Subclasses can skip peer creation via a constructor with a single <tt>InvokeNatively</tt> parameter.
 */

public abstract class ANativelyMirrored extends ANativeObject implements INativelyMirrored {
  static final long serialVersionUID = 1;

/*
  ##     ## ######## ##     ## ########  ######  
  ###   ### ##       ###   ### ##       ##    ## 
  #### #### ##       #### #### ##       ##       
  ## ### ## ######   ## ### ## ######    ######  
  ##     ## ##       ##     ## ##             ## 
  ##     ## ##       ##     ## ##       ##    ## 
  ##     ## ######## ##     ## ########  ###### 
*/

  private boolean d_nativeDirty;
  /**
   * Nesting depth of pauseUpdates calls; updates are pushed only at 0.
   */
  private int d_pauseCounter;

/*
  ##     ## ######## ######## ##     ##  #######  ########   ######  
  ###   ### ##          ##    ##     ## ##     ## ##     ## ##    ## 
  #### #### ##          ##    ##     ## ##     ## ##     ## ##       
  ## ### ## ######      ##    ######### ##     ## ########   ######  
  ##     ## ##          ##    ##     ## ##     ## ##     ##       ## 
  ##     ## ##          ##    ##     ## ##     ## ##     ## ##    ## 
  ##     ## ########    ##    ##     ##  #######  ########   ######  
*/

  /**
   * Default Constructor
   */
  public ANativelyMirrored() { super(); d_nativeDirty = false; d_pauseCounter = 0; }
  /**
   * Constructor for child classes which must not create a peer here.
   * @param cheater provide this object in order to bypass 
   *    calls to <tt>createPeer()</tt>.
   * @see ANativeObject#ANativeObject(InvokeNatively) ANativeObject superclass constructor
   */
  protected ANativelyMirrored(InvokeNatively cheater) { super(cheater); d_nativeDirty = false; d_pauseCounter = 0; }

  /**
   * Pause updating the native side, even if the data is marked dirty. This
   * action stacks with the <tt>resumeUpdates()</tt> method, so you can pause
   * as many times as you want.
   */
  public void pauseUpdates() { d_pauseCounter++; }

  /**
   * Resume native updates from pauses. This action stacks with the 
   * <tt>pauseUpdates()</tt> method so it has to match on the number
   * of times <tt>pauseUpdates()</tt> was called.
   */
  public void resumeUpdates() { 
    // Pausing twice and resuming once leaves 1 and pushes nothing. An extra resume drives the
    // count below 0, which also blocks updates, since tryUpdate needs exactly 0.
    d_pauseCounter--; 
    assert d_pauseCounter >= 0;
    // Changes marked dirty while paused are pushed here once the last pause is released.
    tryUpdate(); 
  }

/*
   ######  ######## ######## 
  ##    ##    ##       ##    
  ##          ##       ##    
   ######     ##       ##    
        ##    ##       ##    
  ##    ##    ##       ##    
   ######     ##       ##    
*/

  /**
   * Called whenever someone calls either <tt>resumeUpdates()</tt> or <tt>markNativeDirty()</tt>.
   * This will call <tt>forceUpdate</tt> if the data is in fact dirty and
   * no pause requests are occuring.
   */
  protected void tryUpdate() { if (d_pauseCounter == 0 && isNativeDirty()) forceUpdate(); }
  /**
   * Tells the native manager that this object's peer is dirty. This does not
   * reset the dirty flag.
   */
  protected void forceUpdate() { Native.manager.markPeerDirty(this); }
  /**
   * You should call <tt>markNativeDirty</tt> after setting a value on your object. This will
   * make sure the data actually gets updated.
   */
  @Override public void markNativeDirty() { d_nativeDirty = true; tryUpdate(); }
  /**
   * Clean the dirty object. This should only be called natively
   * as a response to a dirty signal.
   */
  @Override public void markNativeClean() { d_nativeDirty = false; }
  /**
   * Check to see if one of your properties is dirty and needs updating
   * @return The object's dirty state
   */
  public final boolean isNativeDirty() { return d_nativeDirty; }
  /**
   * Call at the end of the constructor of class <tt>c</tt>: pushes the first update
   * once the concrete class has finished constructing.
   * @param c the class whose constructor is calling
   */
  protected void nativeConstructed(Class<?> c) { if (getClass() == c) markNativeDirty(); }
}
