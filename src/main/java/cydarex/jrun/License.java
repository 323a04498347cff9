package cydarex.jrun;

import java.util.Date;

/**
 * This defines an interface that is used for accessing license related
 * information.
 */
public interface License
{
	/**
	 * Defines the maximum concurrency used to indicate "no limit".
	 */
	public static final int UNLIMITED_CONCURRENCY = 0;

	/**
	 * Defines the number of requests that can be handled concurrently in 
	 * evaluation license mode.
	 */
	public static final int RESTRICTED_CONCURRENCY = 3;

	/**
	 * Defines the date used to indicate "no limit".
	 */
	public static final Date UNLIMITED_EXPIRATION = null;

	/**
	 * Gets the max number of requests that can be handled simultaneously by
	 * JRun.
	 * @return The max number of concurrently handled requests.
	 * @see cydarex.jrun.License#UNLIMITED_CONCURRENCY
	 */
	public int getMaxConcurrency();

	/**
	 * Checks if this is a valid license.
	 * @return Returns true if the license hasn't been tampered with. A true
	 * value for this method does not indicate that the license hasn't expired
	 * or is a different product than what expected. It indicates that a
	 * license of some product (JRun) exists and it's properties such as 
	 * max concurrency and expiration haven't been tampered with.
	 */
	public boolean isValid();

	/**
	 * Gets the major version of the product this license is for.
	 * @return The major version number.
	 */
	public int getMajorVersion();

	/**
	 * Get the date after which a restricted license will stop working. A null
	 * or {@link #UNLIMITED_EXPIRATION} value in this property means
	 * there is no expiration. Some licenses have restricted concurrency and
	 * expiration dates.
	 */
	public Date getExpirationDate();

	/**
	 * Gets number of days to keep JRun running for limited evaluation. A value
	 * of zero means there is no limit on the number of days JRun will run.
	 */
	public int getEvalDays();

	/**
	 * Gets number of days before the evaluation license will be expired. A value
	 * of -1 means there is no related expiration date.
	 */
	public long getEvalDaysLeft();
	
	/**
	 * Checks if this license has expired. This does not take any number of
	 * evaluation days calculations into effect.
	 * @return Returns true if the license has expired. Returns false if the
	 * license has not expired.
	 */
	public boolean isExpired();

	/**
	 * Gets the JRun edition name.
	 * @return Returns the JRun edition name specified in the license file.
	 */
	public String getEdition();

	/**
	 * Tells if an upgrade has been applied to this JRun installation or not.
	 * @return Returns true if an upgrade has been applied, false otherwise.
	 */
	public boolean isUpgrade();
}
