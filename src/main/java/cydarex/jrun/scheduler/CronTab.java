package cydarex.jrun.scheduler;

import cydarex.jrun.Scheduler;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/*
    The CronTab class is a Java cron.  It reads the schedule file
    once and holds one entry per scheduled line.
*/

public class CronTab {

	private Vector v = new Vector();
	private Scheduler scheduler;
	private String logFile;

	// Build a CronTab from the named file
	public CronTab (String s, Scheduler scheduler, String logFile) throws IOException {

		FileInputStream fileInStream = new FileInputStream(s);
		BufferedReader bufReader = new BufferedReader(new InputStreamReader(fileInStream));

		int lineno = 1;

		try {
			String line;

			// Every line advances lineno so error messages name the right line.
			while((line = bufReader.readLine()) != null) {

				// allow comments
				if (line.length() < 1 || line.charAt(0) == '#') {
					lineno++;
					continue;
				}

				// allow multiple spaces to seperate tokens
				StringTokenizer st = new StringTokenizer(line); 
				int toks = st.countTokens();

				// allow blank lines
				if (toks == 0) {
					lineno++;
					continue;
				}
				// The six time fields are second, minute, hour, day, month, day-of-week; anything
				// after them is the command.
				if (toks < 6) {
					throw new IOException (s + " line " + lineno + " has < 6 fields");
				}


				String second = st.nextToken();
				String minute = st.nextToken();
				String hour = st.nextToken();
				String day = st.nextToken();
				String mon = st.nextToken();
				String dow = st.nextToken();

				String cmd = "";
				if (toks != 6) {
					// An empty delimiter set returns the rest of the line, leading whitespace
					// included; run() trims it.
					cmd = st.nextToken("");  // grab rest of line
				}
				try {
					v.addElement(new CronTabEntry (scheduler, logFile, second, minute, hour, day, mon, dow, cmd));
				}
				catch (CronTabException ec) {
					// Parse errors are rethrown with the file name and line number.
					throw new IOException (s + " line " + lineno + ": " + ec);
				}
				lineno++;
			}
		} catch (EOFException e) {
		}

	}

	// return all entries
	public Enumeration elements() {
		return v.elements();
	}
}
