package cydarex.jrun;

import java.util.Properties;
import java.util.Vector;

/**
 * Defines the interface used to create, update and snapshot named metrics.
 */
public interface MetricsManager
{
	/**
	 * Creates a new metric.  This will create a new metric and return it's index or
	 * some other unique id.  If a metric with the specified name already exists
	 * it's index is returned and not a new metric.
	 * @param name The name to associate with the new metric
	 * @return int Id of the new metric
	 */
	public int createMetric(String name);

        /**
         * createMetric is overloaded by adding a boolean flag to it's parameters
         * specifying whether or not the metric should be immediately reset upon
         * snapshotting.
         * @param name The name to associated with the new metric
         * @param reset if the metrics should be reset after a snapshot
         * @return int Id of the new metric
         */
	public int createMetric(String name, boolean reset);

	/**
	 * Sets the value of an existing metric.
	 * @param metric Id of the metric to set
	 * @param value The new value to set
	 */
	public void setMetric(int metric, int value);

	/**
	 * Gets the value of an existing metric.
	 * @param metric Id of the metric to get
	 * @return Value of the metric
	 */
	public int getMetric(int metric);

	/**
	 * Updates the value of an existing metric.
	 * @param metric Id of the metric to update
	 * @param delta Value to add to the current value of the metric
	 * @return Value of the metric after the update
	 */
	public int updateMetric(int metric, int delta);

	/**
	 * Finds an existing metric.
	 * @param name Name of the metric to find
	 * @return Id of the metric of -1 if the metric isn't found
	 */
	public int findMetric(String name);

	/**
	 * Deletes an existing metric.
	 * @param name Name of the metric to delete
	 */
	public void deleteMetric(String name);

	/**
	 * Exchange two sets of metrics.
	 * @param metrics The new set of metrics to set
	 * @return The previous set of metrics
	 */
	public int[] exchangeMetrics(int[] metrics);

	/**
	 * Gets a snapshot of the current metrics.
	 * @return The current metrics
	 */
	public int[] getSnapshot();

        /**
         * Gets a snapshot of the current metrics. Can either snapshot or purge.
         * The purge is set by a boolean to this method.
         * @param purge Flag to purge metrics or not
         * @return The current metrics
         */
  	public int[] getSnapshot(boolean purge);

	/**
	 * Creates a properties object based on the specified metrics and their names.
	 * @param metrics The set of metrics
	 * @return A new <code>Properties</code> object
	 */
	public Properties createProperties(int[] metrics);

	/**
	 * Checks if a metric should be reset after a snapshot
	 * @param name The metric name
	 * @return return true if the metric should be reset by getSnapshot(true)
	 */
	public boolean isReset(String name);

	/**
	 * Get the system time in milliseconds of the last requested snapshot.  Just
	 * like <code>System.currentTimeMillis()</code> but for the time up to which
	 * metrics have been gathered
	 * @return The milliseconds since the epoch for the last snapshot
	 */
	public long getSnapshotTime();

	/**
	 * Retrieve snapshot history information on the metrics.
	 * @return The history of metrics
	 */
	public Vector getSnapshotHistory();

	/**
	 * Set the number of metric snapshots stored in history.
	 * @param historySize The number of entries
	 */
	public void setSnapshotHistorySize(int historySize); 
}
