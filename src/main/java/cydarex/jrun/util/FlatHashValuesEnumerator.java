/*
 * Yields the values paired with live keys: the inherited hasMoreElements skips null and removed
 * slots in the key array, and nextElement returns the value at that same index.
 */
package cydarex.jrun.util;

import java.util.NoSuchElementException;

//**********************************************************************
//                   FlatHashValuesEnumerator
//**********************************************************************
class FlatHashValuesEnumerator extends FlatHashKeyEnumerator {
  protected Object[] values;
  
  FlatHashValuesEnumerator( Object[] keys, Object[] values ) {
    super( keys );
    this.values = values;
  }
  
  public Object nextElement() {
    if( hasMoreElements() )
      return values[enumPos++];
    else
      throw new NoSuchElementException( Integer.toString( enumPos ) );
  }
}
