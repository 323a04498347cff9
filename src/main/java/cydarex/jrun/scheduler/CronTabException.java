package cydarex.jrun.scheduler;

// error produced while parsing crontabs

public class CronTabException extends Exception {

	private String desc;

	public CronTabException (String s) {
		super(s);
		desc = s;
	}

	/**
	 * Returns only the message, so wrapped errors show no class name.
	 */
	public String toString() {
		return desc;
	}
}
