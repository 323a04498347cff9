/*
 * Open-addressing hash table that subclasses Hashtable but keeps its entries in its own parallel
 * keys and values arrays, leaving the inherited storage at minimum size. find locates a key's
 * slot, or the first empty slot on its probe path, and put, get, remove and containsKey all go
 * through it. Deleted keys are overwritten with the shared REMOVED marker rather than null, so
 * later probes keep walking past them. rehash rebuilds the arrays once live plus removed slots
 * pass three quarters of the capacity.
 */
package cydarex.jrun.util;

import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

//**********************************************************************
//                   FlatHashtable
//**********************************************************************
public class FlatHashtable extends Hashtable {
  protected Object[] keys;
  protected Object[] values;
  protected static final Object REMOVED = new FlatHashRemoved();
  /**
   * The threshold is (loadFactor * length) >> 4, that is 12/16 or 75%; with 11 slots, 132 >> 4
   * gives 8, so filling a ninth slot triggers a rehash.
   */
  protected static final int loadFactor = 12; // constant = n/16
  protected int size;
  /**
   * Counts REMOVED markers still in keys; they occupy slots until a rehash or clear, so they count
   * toward the load threshold.
   */
  protected int removed;
  
  public FlatHashtable() {
    this( 11 );
  }
  
  public FlatHashtable( int initialCapacity ) {
    super( 1 );
    values = new Object[initialCapacity];
    keys = new Object[initialCapacity];
    size = 0;
    removed = 0;
  }
  
  protected synchronized int find( Object key ) {
    int hash = key.hashCode();
    int index = (hash & 0x7FFFFFFF) % keys.length;
    int incr = 0;
    
    while( incr++<keys.length ) {
      Object k = keys[index];
      // A REMOVED slot is neither a match nor a stopping point, so deleted slots are skipped
      // rather than reused, and put lands either on a truly empty slot or on the existing key.
      if( k==null || ((!k.equals( REMOVED )) && (k==key || k.equals( key ))) )
        return index;
      
      hash = (hash ^ (incr ^ (index<<1)) );
      index = ( (hash&0x7FFFFFFF) ) % keys.length;
    }
    // fall back to a linear probe from the last position
    while( incr-- > 0 ) {
      Object k = keys[index];
      if( k==null || ((!k.equals( REMOVED )) && (k==key || k.equals( key ))) )
        return index;
      index = ( index + 1 ) % keys.length;
    }
    // Reached when neither probe pass finds an empty or matching slot.
    throw new IllegalStateException();
  }
  
  public synchronized Object get( Object key ) {
    if( size==0 )
      return null;
    int index = find( key );
    if( keys[index]!=null )
      return values[index];
    return null;
  }
  
  protected synchronized void rehash() {
    Object[] oldKeys = keys;
    Object[] oldValues = values;
    // When live entries are under the threshold, rebuilding at the same length just purges REMOVED
    // markers; otherwise capacity grows to 2n+1, e.g. 11 to 23.
    if( size < ( loadFactor * values.length ) >> 4 ) {
      keys = new Object[keys.length];
      values = new Object[keys.length];
    } else {
      keys = new Object[oldKeys.length*2+1];
      values = new Object[oldKeys.length*2+1];
    }
    int index;
    removed = 0;
    for( int i=0 ; i<oldKeys.length ; i++ ) {
      if( oldKeys[i]!=null && !oldKeys[i].equals( REMOVED ) ) {
        // find runs against the new, still-empty arrays, so each live key lands on its slot for
        // the new length.
        index = find( oldKeys[i] );
        keys[index] = oldKeys[i];
        values[index] = oldValues[i];
      }
    }
  }
  
  public synchronized Object put( Object key, Object value ) {
    int index = find( key );
    Object oldValue = values[index];
    if( keys[index]==null ) {
      keys[index] = key;
      values[index] = value;
      size++;
      // Checked after the insert, so the new key is carried into the rebuilt arrays.
      if( (size+removed) > ( loadFactor * keys.length ) >> 4 )
        rehash();
    } else
      values[index] = value;
    return oldValue;
  }
  
  public synchronized Object remove( Object key ) {
    int index = find( key );
    Object oldValue = null;
    if( keys[index]!=null ) {
      oldValue = values[index];
      keys[index] = REMOVED;
      values[index] = null;
      size--;
      removed++;
      if( size==0 ) {
        // With no live keys and a single marker, that marker is the only occupied slot, so nulling
        // it restores an empty table without a scan; otherwise clear wipes every slot.
        if( removed==1 ) {
          keys[index] = null;
          removed = 0;
        } else
          clear();
      }
    }
    return oldValue;
  }
  
  public synchronized boolean containsKey( Object key ) {
    if( size>0 ) {
      int index = find( key );
      return ( values[index]!=null ) && (! values[index].equals( REMOVED ));
    }
    return false;
  }
  
  public synchronized boolean contains( Object value ) {
    if( size>0 ) {
      for( int i=0 ; i<keys.length ; i++ ) {
        if( keys[i]!=null &&
          !keys[i].equals( REMOVED ) &&
          value.equals( values[i] ) )
          return true;
      }
      return false;
    }
    return false;
  }
  
  public synchronized void clear() {
    if( (size+removed)>0 ) {
      for( int i=0 ; i<keys.length ; i++ ) {
        keys[i] = null;
        values[i] = null;
      }
      size = 0;
      removed = 0;
    }
  }
  
  public int size() {
    return size;
  }
  
  public boolean isEmpty() {
    return size==0;
  }
  
  public Enumeration keys() {
    return new FlatHashKeyEnumerator( keys );
  }
  
  public Enumeration elements() {
    return new FlatHashValuesEnumerator( keys, values );
  }
  
  /**
   * The collection views, and so equals and copying into another map, read a copy of the live
   * entries taken at the call; they cannot change this table.
   */
  public Set entrySet() {
    return copy().entrySet();
  }

  public Set keySet() {
    return copy().keySet();
  }

  public Collection values() {
    return copy().values();
  }

  protected synchronized Map copy() {
    Map map = new HashMap();
    for( int i=0 ; i<keys.length ; i++ ) {
      if( keys[i]!=null && !keys[i].equals( REMOVED ) )
        map.put( keys[i], values[i] );
    }
    return Collections.unmodifiableMap( map );
  }

  public synchronized String toString() {
    StringBuffer sbuf = new StringBuffer();
    sbuf.append( '{' );
    for( int i=0 ; i<keys.length ; i++ ) {
      if( keys[i]!=null && !keys[i].equals( REMOVED ) ) {
        sbuf.append( keys[i].toString() );
        sbuf.append( "={" );
        sbuf.append( String.valueOf( values[i] ) );
        sbuf.append( '}' );
        if( i<keys.length )
          sbuf.append( ',' );
      }
    }
    sbuf.append( '}' );
    return sbuf.toString();
  }
}
