/*
 * Pairs a copied metric array with the time its interval began. toString prints the time, a space,
 * then the values joined by commas, e.g. "1000 5,0,12".
 */
package cydarex.jrun.metrics;

public class MetricsSnapshot {
    long time;
    int[] metrics;

    public MetricsSnapshot(long time, int[] metrics) {
        this.time = time;
        this.metrics = metrics;
    }

    public long getSnapshotTime() { return time; }
    public int[] getSnapshot() { return metrics; }

    public String toString() {
        String s = "" + time + " ";

        for (int i = 0; i < metrics.length; i++) {
            if (i > 0) {
                s = s + ",";
            }
            s = s + metrics[i];
        }
        return s;        
    }
}
