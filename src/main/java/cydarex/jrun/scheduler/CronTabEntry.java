package cydarex.jrun.scheduler;

import cydarex.jrun.Scheduler;

import java.io.DataInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

/*
    The CronTabEntry class is the Java representation of a crontab entry.
*/
public class CronTabEntry implements Runnable {

	// validation tables
	private boolean[] seconds = new boolean[60];
	private boolean[] minutes = new boolean[60];
	private boolean[] hours = new boolean[24];
	/**
	 * Indexed by day of month 1..31, so slot 0 is never set.
	 */
	private boolean[] days = new boolean[32];
	private boolean ignoreDays;
	/**
	 * Months are 0..11, matching Calendar.MONTH.
	 */
	private boolean[] months = new boolean[12];
	/**
	 * Days of week are 0..6 from Sunday; Calendar.DAY_OF_WEEK is 1..7.
	 */
	private boolean[] daysOfWeek = new boolean[7];
	private boolean ignoreDaysOfWeek;

	// Command
	private String cmd;

	// File to write status log to
	private File logFile;

	// Scheduler
	private Scheduler scheduler;

	// Set when the cron service is destroyed; a stopped entry neither fetches nor reschedules
	private volatile boolean stop;

	private int nextYear;
	private int nextMonth;
	private int nextDay;
	private int nextDayOfWeek;
	private int nextHour;
	private int nextMinute;
	private int nextSecond;


	// all symbolic month values
	private static String[] allMonths = { "jan", "feb",
	                                      "mar", "apr", "may", "jun", "jul", "aug",
	                                      "sep", "oct", "nov", "dec" };

	// all symbolic day-of-week values
	private static String[] allDays = { "sun", "mon", "tue", "wed",
	                                    "thu", "fri", "sat" };

	// Build CronTabEntry from tokens..

	public CronTabEntry (Scheduler scheduler, String logFileName, String second, String min, String hour, String day, String mon, String dow, String cmd) 
	throws CronTabException {
		this.scheduler = scheduler;
		// no log file name means no logging
		logFile = logFileName != null ? new File(logFileName) : null;

		this.cmd = cmd;

		// A '*' seconds field would fire every second, so it is refused.
		if (second.equals("*")) {
			throw new CronTabException ("seconds field cannot contain *");
		}
		// first, read and validate all fields.
		parseNumeric(second, "seconds", 0, 59, seconds);
		parseNumeric(min, "minutes", 0, 59, minutes);
		parseNumeric(hour, "hours", 0, 23, hours);
		parseNumeric(day, "days", 1, 31, days);
		parseSymbol(mon, "months", allMonths, months);
		parseSymbol(dow, "day-of-week", allDays, daysOfWeek);

		// If exactly one of day and day-of-week is '*', that field is ignored and only the other
		// restricts the date.
		if (day.equals("*") && dow.equals("*")) {
		}
		else if (day.equals("*")) {
			ignoreDays = true;
		}
		else if (dow.equals("*")) {
			ignoreDaysOfWeek = true;
		}
	}

	public String getCommand () {
		return cmd;
	}

	/*
	    Parse a string consisting of a comma-separated list of values.
	    Each value is either a single integer or a ranged pair indicated
	    by two integers separated by '-'. Also note that a field of '*'
	    will cause all values to be enabled.
	*/

	private void parseNumeric(String str, String name, int minval, int maxval, boolean[] values) 
	throws CronTabException {
		parseField(str, name, null, minval, maxval, values);
	}

	private void parseSymbol(String str, String name, String[] sym, boolean[] values) 
	throws CronTabException {
		parseField(str, name, sym, 0, sym.length - 1, values);
	}


	private void parseField(String str, String name, String[] sym, int minval, int maxval, boolean[] values) 
	throws CronTabException {
		// '*' sets every slot from minval to maxval.
		if (str.equals("*")) {
			for (int i = minval; i <= maxval; i++) {
				values[i] = true;
			}
			return;
		}

		StringTokenizer st = new StringTokenizer(str, ",");

		if (! st.hasMoreTokens()) {
			throw new CronTabException ("syntax error in " + name + " field");
		}

		for (;;) {
			if (! st.hasMoreTokens()) {
				break;
			}
			String tok = st.nextToken();

			// scan for '-', or get single value
			String s1;
			String s2;
			int i1;
			int i2;

			int dashpos = tok.indexOf('-');

			if (dashpos < 0) {
				// X -> X
				s1 = tok;
				i1 = legalValue (s1, minval, maxval, sym, name);
				values[i1] = true;
				continue;
			}
			else {
				s1 = tok.substring(0, dashpos);

				// A dash as the last character leaves no upper bound.
				if (dashpos >= tok.length() - 1) {
					// X- error
					throw new CronTabException ("no ending range in " + name + " field");
				}
				s2 = tok.substring(tok.indexOf('-') + 1);

				i1 = legalValue (s1, minval, maxval, sym, name);
				i2 = legalValue (s2, minval, maxval, sym, name);

				// set all values between i1 and i2
				int i = i1;
				// Ranges wrap past maxval, e.g. "fri-mon" sets fri, sat, sun, mon, and "22-2" in
				// hours sets 22, 23, 0, 1, 2.
				for (;;) {
					values[i] = true;
					if (i == i2) {
						break;
					}
					// wrap around
					i++;
					if (i > maxval) {
						i = minval;
					}
				}
			}
		}
	}

	/*
	    Compute the numeric equivalent of a string, given minval and
	    maxval. Does either an integer parse, or a symbol parse,
	    depending on whether sym is set or not.
	*/

	private int legalValue (String str, int minval, int maxval, String[] sym, String name)
	throws CronTabException {

		if (sym == null) {
			try {
				Integer i = Integer.valueOf (str);
				if (i.intValue() < minval || i.intValue() > maxval) {
					throw new CronTabException ("numeric value " + i + " out of range in " + name + " field");
				}
				else {
					return i.intValue();
				}
			}
			catch (NumberFormatException NFE) {
				throw new CronTabException ("numeric value '" + str + "' badly formatted in " + name + " field");
			}
		}
		else {
			// Symbols match case-insensitively and resolve to their index, e.g. "Mar" gives 2.
			for (int i = minval; i <= maxval; i++) {
				if (sym[i].equalsIgnoreCase(str)) {
					return i;
				}
			}
			throw new CronTabException ("bad symbolic value '" + str + "' in " + name + " field");
		}
	}

	/*
	    Return the first index at or after start whose value is true,
	    wrapping around past maxval to minval.
	*/
	private int cycle(int start, boolean[] values) {
		return cycle(start, values, 0, values.length - 1);
	}

	private int cycleInc(int start, boolean[] values) {
		return cycleInc(start, values, 0, values.length - 1);
	}

	/**
	 * Throws if no slot is set, which parsing prevents because every field sets at least one slot.
	 */
	private int cycle(int start, boolean[] values, int minval, int maxval) {
		int i = start;
		do {
			// wrap around
			if (i > maxval) {
				i = minval;
			}
			if (values[i]) {
				return i;
			}
			i++;
		}
		while (i != start);
		throw new RuntimeException ("infinite loop");
	}

	// returns number of iterations
	private int cycleInc(int start, boolean[] values, int minval, int maxval) {
		int iterations = 0;
		int i = start;
		do {
			// wrap around
			if (i > maxval) {
				i = minval;
			}
			if (values[i]) {
				return iterations;
			}
			i++;
			iterations++;
		}
		while (i != start);
		throw new RuntimeException ("infinite loop");
	}



	// Return the next matching time, starting one second from now.
	public synchronized long nextTime() {
		// Starting one second ahead keeps a just-run entry from matching the same second again.
		Calendar cal = new GregorianCalendar();
		cal.add(Calendar.SECOND, 1);

		nextYear = cal.get(Calendar.YEAR);
		nextMonth = cal.get(Calendar.MONTH);
		nextDay = cal.get(Calendar.DAY_OF_MONTH);
		nextDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		nextHour = cal.get(Calendar.HOUR_OF_DAY);
		nextMinute = cal.get(Calendar.MINUTE);
		nextSecond = cal.get(Calendar.SECOND);

		// Fields are settled from largest to smallest; a wrap in a smaller field pushes the next
		// larger one forward.
		cycleMonth(nextMonth);
		cycleDay(nextDay);
		cycleHour(nextHour);
		cycleMinute(nextMinute);
		cycleSecond(nextSecond);

		cal.set(nextYear, nextMonth, nextDay, nextHour, nextMinute, nextSecond);
		return cal.getTime().getTime();
	}

	private void cycleMonth (int startMonth) {
		int monthVal = cycle(startMonth, months);
		// A match earlier in the year than the start means next year.
		if (monthVal < startMonth) {
			nextYear++;
		}
		if (monthVal != startMonth || monthVal != nextMonth) {
			nextMonth = monthVal;
			// Moving to a later month restarts the search at its first day, midnight.
			nextDay = 1;
			GregorianCalendar gc = new GregorianCalendar(nextYear, nextMonth, nextDay);
			nextDayOfWeek = gc.get(Calendar.DAY_OF_WEEK);
			nextSecond = 0;
			nextMinute = 0;
			nextHour = 0;
		}
	}

	private void cycleDay (int startDay) {
		int dayVal = cycle(startDay, days, 1, 31);
		// A day past the end of this month cannot match in it.
		if (dayVal > new GregorianCalendar(nextYear, nextMonth, 1).getActualMaximum(Calendar.DAY_OF_MONTH)) {
			dayVal = 0;
		}

		// The day-of-week match is turned into a day of month by adding the steps to the current
		// date. Calendar counts days of week 1..7 and the table 0..6, hence the - 1.
		int cycleResult = cycleInc(nextDayOfWeek - 1, daysOfWeek);

		// convert dayOfWeek into date-of-month, counted from startDay, the day of nextDayOfWeek
		// (nextDay lags one behind when called from cycleHour).
		GregorianCalendar gc = new GregorianCalendar(nextYear, nextMonth, startDay + cycleResult);

		int dayOfWeekVal = gc.get(Calendar.DAY_OF_MONTH);


		// When neither day rule matches on or after the start day this month, the search moves on
		// to the next month.
		if ((!ignoreDays && dayVal >= startDay) || (!ignoreDaysOfWeek && dayOfWeekVal >= startDay)) {
		}
		else {
			cycleMonth(nextMonth + 1);
			cycleDay (nextDay);
			return;
		}

		if ((ignoreDays || (dayVal != startDay || dayVal != nextDay)) 
		&& 
		    (ignoreDaysOfWeek || (dayOfWeekVal != startDay || dayOfWeekVal != nextDay))) {

			// if both days and daysOfWeek apply, choose lower of two
			if (! ignoreDays && !ignoreDaysOfWeek && dayVal > nextDay && dayOfWeekVal > nextDay) {
				nextDay = Math.min(dayVal, dayOfWeekVal);
			}
			else if (! ignoreDays && dayVal > nextDay) {
				nextDay = dayVal;
			}
			else {
				nextDay = dayOfWeekVal;
			}

			GregorianCalendar gc2 = new GregorianCalendar(nextYear, nextMonth, nextDay);
			nextDayOfWeek = gc2.get(Calendar.DAY_OF_WEEK);

			nextSecond = 0;
			nextMinute = 0;
			nextHour = 0;
		}
	}

	private void cycleHour (int startHour) {
		int hourVal = cycle(startHour, hours);
		// An earlier hour means the match is on a later day.
		if (hourVal < startHour) {
			nextDayOfWeek++;
			cycleDay(nextDay + 1);
			cycleHour(nextHour);
		}
		else {
			if (hourVal != startHour || hourVal != nextHour) {
				nextHour = hourVal;
				nextSecond = 0;
				nextMinute = 0;
			}
		}
	}

	private void cycleMinute (int startMinute) {
		int minuteVal = cycle(startMinute, minutes);
		// An earlier minute means the next hour; the minute is then searched again from the reset
		// value.
		if (minuteVal < startMinute) {
			cycleHour(nextHour+1);
			cycleMinute(nextMinute);
		}
		else {
			if (minuteVal != startMinute || minuteVal != nextMinute) {
				nextMinute = minuteVal;
				nextSecond = 0;
			}
		}
	}

	private void cycleSecond (int startSecond) {
		int secondVal = cycle(startSecond, seconds);
		// An earlier second rolls into the next minute.
		if (secondVal < startSecond) {
			cycleMinute(nextMinute+1);
			cycleSecond(nextSecond);
		}
		else {
			nextSecond = secondVal;
		}
	}

	/**
	 * The command is fetched as a URL; the body is read and discarded and only the request is
	 * logged.
	 */
	public void run () {
		if (stop) {
			return;
		}
		String url = getCommand();
		DataInputStream dataInStream = null;
		try {
			URL u = new URL (url.trim());
			URLConnection urlConn = u.openConnection();
			urlConn.setUseCaches(false);
			// Get input stream and wrap it in a data input stream
			dataInStream = new DataInputStream(urlConn.getInputStream());

			String s;
			StringBuffer sb = new StringBuffer();
			do {
				s = dataInStream.readLine();
				if (s == null) {
					break;
				}
				sb.append(s + "\r\n");
			} while (s != null);

			// log result
			logAction("[" + new Date() + "] Requested '" + url + "'\r\n");

		}
		catch (Exception E) {
			// The line is ended, as after the success message.
			logAction(E.toString() + "\r\n");
		}
		finally {
			if (dataInStream != null) {
				try {
					dataInStream.close();
				}
				catch (Exception E) {
				}
			}
			// Rescheduling is in finally so a failed fetch still runs again at its next match.
			scheduler.schedule(this, nextTime());
		}
	}

	public void stop () {
		stop = true;
	}

	private void logAction (String msg) {
		if (logFile == null) {
			return;
		}
		try {
			// Each message is appended to the end of the log file; logging errors are ignored.
			RandomAccessFile o = new RandomAccessFile(logFile, "rw");
			o.seek(o.length());
			o.write(msg.getBytes());
			o.close();
		}
		catch (Exception E) {
		}
	}
}
