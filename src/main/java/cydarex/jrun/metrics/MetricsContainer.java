/*
 * Holds named integer counters in a growable int array, while the name-to-Metric map comes from
 * the HashtableNS superclass. createMetric assigns an index, reusing ones freed by deleteMetric,
 * and callers then read or update values by that index. getSnapshot copies the array; with reset
 * it also stores the copy in a bounded, newest-first history and subtracts the copied values from
 * reset-flagged metrics. After the first getCCBuckets call, positive updates to jcp.handledRq and
 * jcp.handledMs also accumulate in ccBucket, which each later call drains.
 */
package cydarex.jrun.metrics;

import cydarex.jrun.MetricsManager;
import cydarex.jrun.util.HashtableNS;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Stack;
import java.util.Vector;

public class MetricsContainer extends HashtableNS implements MetricsManager {
  private int nextMetric;
  int[] metrics;
  private Stack free;
  long lastSnapshotTime;
  Vector history = new Vector();
  int maxHistorySize = 10;

  int[] ccBucket = new int[2]; // handled requests / handled ms accumulated since the last getCCBuckets call
  public Thread ccThread = null;
  int rqIndex = 0; // cached indices of the handled requests/handled ms metrics
  int msIndex = 0;
  public boolean ccFlag = false; // set once getCCBuckets has been called
  
  private Runtime rt = Runtime.getRuntime();
  
  private int freeMemoryMetric;
  private int totalMemoryMetric;
  
  public MetricsContainer() {
    // The array starts with 100 slots. When no freed index is available and all slots are used,
    // createMetric doubles it, e.g. the 101st metric grows it to 200.
    metrics = new int[100];
    free = new Stack();
    nextMetric = 0;
    lastSnapshotTime = System.currentTimeMillis();
        
        // These are the first two metrics created, so freeMemory always has index 0. That is why
        // getCCBuckets can use an rqIndex of 0 to mean "not looked up yet".
        freeMemoryMetric = createMetric("freeMemory");
        totalMemoryMetric = createMetric("totalMemory");
    }

  /**
   * Returns the request and millisecond totals added since the previous call, then zeroes them.
   * Updates made before the first call are not counted. If jcp.handledRq is not registered,
   * findMetric returns -1, so the lookup is not repeated and nothing accumulates.
   */
  public int[] getCCBuckets() {
    ccFlag  = true;
    if ( rqIndex==0 ) {
      rqIndex = findMetric("jcp.handledRq");
      msIndex = findMetric("jcp.handledMs");
    }
    int[] data = new int[2];
    data[0] = ccBucket[0];
    data[1] = ccBucket[1];
    ccBucket[0]=0;
    ccBucket[1]=0;
    return data;
  }

  public int createMetric(String name) {
    return createMetric(name, false);
  }

  /**
   * A name that is already registered returns its existing index, and the doReset argument is
   * ignored in that case.
   */
  public synchronized int createMetric(String name, boolean doReset) {
    Metric m = (Metric)get(name);

    if (m == null) {
      int index;

      synchronized (this) {
        if (free.isEmpty()) {
          if (nextMetric >= metrics.length) {
            int[] newMetrics = new int[metrics.length << 1];
            System.arraycopy(metrics, 0, newMetrics, 0, metrics.length);
            metrics = newMetrics;
          }
          index = nextMetric++;
        } else {
          // An index freed by deleteMetric is reused, and its old value is cleared to zero.
          index = ((Integer)free.pop()).intValue();
          metrics[index] = 0;
        }
                
        m = new Metric(this, name, index, doReset);
        put(name, m);
      }
    }    

    return m.getIndex();
  }

  /**
   * Returns -1 when no Metric resolves for the name.
   */
  public int findMetric(String name) {
    Metric m = (Metric)resolveName(name);
    if (m != null) {
      return m.getIndex();
    } else {
      return -1;
    }
  }
  
  public void setMetric(int index, int val) { metrics[index] = val; }
  public int getMetric(int index) { return metrics[index]; }

  //
  // Once getCCBuckets has been called, positive updates to the handled
  // requests/milliseconds metrics are also accumulated into ccBucket.
  //
  public synchronized int updateMetric(int index, int delta) {
    // Only positive deltas count. The negative deltas that getSnapshot applies when it resets
    // counters therefore never reduce the buckets.
    if ( ccFlag && delta>0 && (index==rqIndex || index==msIndex) ) {
        if ( index==rqIndex ) {
            ccBucket[0] += delta;
        } else {
            ccBucket[1] += delta;
        }
    }
    return (metrics[index] += delta);
  }

  public synchronized void deleteMetric(String name) {
    Metric m = (Metric)remove(name);

    if (m != null) {
      // The slot keeps its old value until createMetric hands the index out again and zeroes it.
      free.push(Integer.valueOf(m.getIndex()));              // free the index for recycling
    }
  }

  /**
   * Copies the current values into newMetrics and makes that array the live one. A null or shorter
   * argument is replaced by a fresh array of the current length. The caller gets back the array
   * that was live before the swap.
   */
  public int[] exchangeMetrics(int[] newMetrics) {
    int[] oldMetrics;

    if (newMetrics == null || newMetrics.length < metrics.length) {
      newMetrics = new int[metrics.length];
    }

    synchronized (this) {
      System.arraycopy(metrics, 0, newMetrics, 0, metrics.length);
      oldMetrics = metrics;
      metrics = newMetrics;
    }

    return oldMetrics;
  }

  public int[] getSnapshot() {
    return getSnapshot(false);
  }
    
  public int[] getSnapshot(boolean doReset) {
      
    // Memory is stored in kilobytes: shifting right by 10 turns 1,048,576 bytes into 1024.
    setMetric(freeMemoryMetric,  (int)(rt.freeMemory() >> 10));
    setMetric(totalMemoryMetric, (int)(rt.totalMemory() >> 10));

    int mLen = metrics.length;
    int[] snapshot = new int[mLen];

    synchronized (this) {
      System.arraycopy(metrics, 0, snapshot, 0, mLen);      
    }

    if (doReset) {
      synchronized (history) {
        // Each history entry is stamped with the start time of the interval it covers, and the
        // newest entry goes in at position 0.
        MetricsSnapshot s = new MetricsSnapshot(lastSnapshotTime, snapshot);
        history.insertElementAt(s, 0);
        trimHistory();
      }

      lastSnapshotTime = System.currentTimeMillis();

      // reset the appropriate counters
      Enumeration e = keys();

      while (e.hasMoreElements()) {
        Metric m = (Metric)get((String)e.nextElement());

        if (m != null && m.isReset()) {
          int index = m.getIndex();
          // Subtracting the captured value, rather than setting zero, keeps updates made after the
          // copy. For example, a counter copied at 40 that has since reached 43 is left at 3.
          updateMetric(index, -snapshot[index]);
        }
      }
    }

    return snapshot;
  }

  public Vector getSnapshotHistory() {
    synchronized (history) {
      return (Vector)history.clone();
    }
  }

  public long getSnapshotTime() { return lastSnapshotTime; }

  /**
   * Maps each registered name to its value as a string. A metric whose index lies beyond the
   * snapshot's length, because it was created after the copy, is given "0". A null snapshot yields
   * empty Properties.
   */
  public Properties createProperties(int[] snapshot) {
    Properties p = new Properties();
        
    if (snapshot != null) {
      Enumeration e = keys();

      while (e.hasMoreElements()) {
        Metric m = (Metric)get((String)e.nextElement());
            
        if (m != null) {
          int value = 0;
          int metricId = m.getIndex();

          if (metricId < snapshot.length) {
            value = snapshot[metricId];
          }
      
          p.put(m.getName(), String.valueOf(value));
        }
      }
          
      return p;
    }

    return p;
  }

    public boolean isReset(String name) {
        boolean b = false;
        Metric m = (Metric)get(name);
        if (m != null) {
            b = m.isReset();
        }
        return b;
    }
    
    public void setSnapshotHistorySize(int size) {
        if (size >= 0) {
            synchronized(history) {
                maxHistorySize = size;
                trimHistory();
            }
        }
    }
    
    
    /**
     * Removes entries from the end, which holds the oldest ones. A size of 0 empties the history.
     * Callers hold the history lock while this runs.
     */
    protected void trimHistory() {
        while (history.size() > maxHistorySize) {
            history.removeElementAt(history.size() - 1);
        }
    }
    
}
