package cydarex.jrun.session;

/**
 * Keeps keys (session ids) in least-recently-used order. Each key gets an integer slot id that
 * stays valid until it is removed, so holders can touch or remove their entry without a lookup.
 * The id -1 stands for "not in the table" and is ignored by touch and remove. The table starts
 * with the given capacity and grows when it is full.
 */
class LRUTable
{
  private Object[] keys;
  private int[] prev;
  private int[] next;
  /** Least recently used slot, or -1 when empty. */
  private int head;
  /** Most recently used slot, or -1 when empty. */
  private int tail;
  /** First free slot, chained through next[], or -1. */
  private int free;
  private int size;

  LRUTable(int capacity)
  {
    // At least one slot, so removeAll can end the free list at a valid index and grow always has a
    // nonzero length to double.
    keys = new Object[Math.max(capacity, 1)];
    prev = new int[keys.length];
    next = new int[keys.length];
    removeAll();
  }

  /**
   * Adds a key as the most recently used entry and returns its slot id.
   */
  synchronized int add(Object key)
  {
    if ( free == -1 )
    {
      grow();
    }
    int id = free;
    free = next[id];
    keys[id] = key;
    link(id);
    size++;
    return id;
  }

  /**
   * Marks the entry as the most recently used.
   */
  synchronized void touch(int id)
  {
    // The newest entry is already at the tail, so relinking it would change nothing.
    if ( inUse(id) && id != tail )
    {
      unlink(id);
      link(id);
    }
  }

  synchronized void remove(int id)
  {
    if ( inUse(id) )
    {
      unlink(id);
      keys[id] = null;
      // Freed slots go to the front of the free list, so the next add reuses this id.
      next[id] = free;
      free = id;
      size--;
    }
  }

  /**
   * Returns the slot id of the least recently used entry, or -1 when the table is empty.
   */
  synchronized int getLRU()
  {
    // This is the oldest entry, as touch and add move entries to the tail.
    return head;
  }

  synchronized Object getKey(int id)
  {
    return inUse(id) ? keys[id] : null;
  }

  synchronized int size()
  {
    return size;
  }

  synchronized void removeAll()
  {
    for ( int i = 0; i < keys.length; i++ )
    {
      keys[i] = null;
      next[i] = i + 1;
    }
    next[keys.length - 1] = -1;
    free = 0;
    head = tail = -1;
    size = 0;
  }

  private boolean inUse(int id)
  {
    return id >= 0 && id < keys.length && keys[id] != null;
  }

  // append the slot at the most recently used end
  private void link(int id)
  {
    prev[id] = tail;
    next[id] = -1;
    if ( tail == -1 )
    {
      head = id;
    }
    else
    {
      next[tail] = id;
    }
    tail = id;
  }

  private void unlink(int id)
  {
    if ( prev[id] == -1 )
    {
      head = next[id];
    }
    else
    {
      next[prev[id]] = next[id];
    }
    if ( next[id] == -1 )
    {
      tail = prev[id];
    }
    else
    {
      prev[next[id]] = prev[id];
    }
  }

  // double the slots; the new ones form the free list
  private void grow()
  {
    int old = keys.length;
    Object[] k = new Object[old * 2];
    int[] p = new int[old * 2];
    int[] n = new int[old * 2];
    System.arraycopy(keys, 0, k, 0, old);
    System.arraycopy(prev, 0, p, 0, old);
    System.arraycopy(next, 0, n, 0, old);
    for ( int i = old; i < k.length; i++ )
    {
      n[i] = i + 1;
    }
    n[k.length - 1] = -1;
    keys = k;
    prev = p;
    next = n;
    // grow runs only when free is -1, so every old slot is in use and the free list is just the
    // new half. For example, 4 slots grow to 8, with free 4 chained 4, 5, 6, 7.
    free = old;
  }
}
