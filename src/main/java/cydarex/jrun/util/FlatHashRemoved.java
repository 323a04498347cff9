/*
 * Marker type for deleted hash slots; equals matches any instance of this class, so a separate
 * copy, such as one read back by serialization, still counts as removed.
 */
package cydarex.jrun.util;

import java.io.Serializable;

//**********************************************************************
//                   FlatHashRemoved
//**********************************************************************
class FlatHashRemoved implements Serializable {
  public boolean equals( Object obj ) {
    boolean result = false;
    if( obj != null )
      result = (obj instanceof FlatHashRemoved );
    return result;
  }
}
