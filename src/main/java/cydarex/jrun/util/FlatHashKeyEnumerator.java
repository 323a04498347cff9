/*
 * Walks a key array slot by slot and yields only live keys, passing over empty slots and
 * removed-entry markers; it holds the array it was given, so a later rehash that swaps in new
 * arrays does not change an enumeration already started.
 */
package cydarex.jrun.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

//**********************************************************************
//                   FlatHashKeyEnumerator
//**********************************************************************
class FlatHashKeyEnumerator implements Enumeration {
  protected int enumPos;
  protected Object[] keys;
  
  FlatHashKeyEnumerator( Object[] keys ) {
    this.keys = keys;
    enumPos = 0;
  }
  
  /**
   * Parks enumPos on the next live slot, so repeated calls without nextElement return the same
   * answer.
   */
  public boolean hasMoreElements() {
    while( enumPos<keys.length &&
          (keys[enumPos]==null ||
          keys[enumPos].equals(FlatHashtable.REMOVED) ) )
      enumPos++;
    return enumPos<keys.length;
  }
  
  public Object nextElement() {
    if( hasMoreElements() )
      return keys[enumPos++];
    else
      throw new NoSuchElementException( Integer.toString( enumPos ) );
  }
}
