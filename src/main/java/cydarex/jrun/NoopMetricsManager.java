package cydarex.jrun;

import java.util.Properties;
import java.util.Vector;

/**
 * A MetricsManager that records nothing.
 */
public final class NoopMetricsManager implements MetricsManager
{
	/** Does nothing. */
	public void setMetric(int index, int value) { }

	/** Always returns -1. */
	public int getMetric(int metric) { return -1; }

	/** Always returns -1. */
	public int updateMetric(int metric, int delta) { return -1; }

	/**
	 * Creates no metric.
	 * @param name The name to associate with the new metric
	 * @return Always -1
	 */
	public int createMetric(String name) { return -1; }

	/**
	 * Creates no metric.
	 * @param name The name to associate with the new metric
	 * @param reset Indicates if the metric should be reset after each snapshot
	 * @return Always -1
	 */
	public int createMetric(String name, boolean reset) { return -1; }

	/**
	 * Finds no metric.
	 * @param name The name of the metric to return
	 * @return Always -1
	 */
	public int findMetric(String name) { return -1; }

	/**
	 * Does nothing.
	 */
	public void deleteMetric(String name) { }

	/**
	 * Returns the given array unchanged.
	 * @param metrics New metrics
	 * @return The same array
	 */
	public int[] exchangeMetrics(int[] metrics) { return metrics; }

	/**
	 * Callers get null instead of an empty array and must check for it.
	 */
	public int[] getSnapshot() { return null; }
	public int[] getSnapshot(boolean purge) { return null; }

	public Properties createProperties(int[] snapshot) {
		return null;
	}
	public boolean isReset(String name) { 
		return false; 
	}
	/**
	 * 0 means no snapshot has ever been taken.
	 */
	public long getSnapshotTime() {
		return 0;
	}
	public Vector getSnapshotHistory() {
		return null;
	}
/**
	 * Does nothing.
	 * @param size The size to set
	 */
	public void setSnapshotHistorySize(int size) { }
}
