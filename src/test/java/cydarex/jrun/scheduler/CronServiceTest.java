/*
 * Starts one sample server whose default application runs a cron service over a crontab that
 * requests index.html on every even second and a missing page on every odd second. The second
 * application runs a cron service over badtab, whose only entry has the bad month value foo. The
 * tests read the cron page, the server log and cron.log, and they also call
 * CronTabEntry.nextTime() directly. All crontab URLs point back at the same server through base.
 */
package cydarex.jrun.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cydarex.jrun.SampleServer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A cron service in the sample server's default application, on the application's scheduler,
 * fetching URLs of the same server, and one in the second application whose crontab has a bad
 * line.
 */
public class CronServiceTest {
    static SampleServer server;
    /**
     * Holds the server's own address, so both crontab entries and the expected log lines name the
     * same URLs.
     */
    static String base;

    @BeforeClass
    public static void start() throws Exception {
        server = new SampleServer();
        base = "http://127.0.0.1:" + server.webPort;
        // The even list ends up as 0,2,…,58 and the odd list as 1,3,…,59: each pass appends s to
        // the even list and s+1 to the odd one, so the last pass, with s=58, adds 59.
        StringBuilder even = new StringBuilder("0");
        StringBuilder odd = new StringBuilder("1");
        for (int s = 2; s < 60; s += 2) {
            even.append(',').append(s);
            odd.append(',').append(s + 1);
        }
        // The fields are second, minute, hour, day, month and weekday, followed by the URL, as the
        // header comment line states.
        server.write("crontab", "# sec min hour day month weekday URL\n"
            + even + " * * * * * " + base + "/index.html\n"
            + odd + "  * * * * * " + base + "/missing.html\n");
        server.write("badtab", "# sec min hour day month weekday URL\n5 * * * foo * " + base + "/\n");
        // {jrun.server.rootdir} is a placeholder in the settings, so both crontabs and cron.log
        // are found in the server directory that write() filled.
        server.start("default-app.webapp.services=scheduler,session,authentication,cron",
            "second-app.webapp.services=scheduler,session,authentication,cron",
            "second-app.cron.schedfile={jrun.server.rootdir}/badtab",
            "default-app.webapp.servlet-mapping./cron=cron",
            "cron.class=cydarex.jrun.scheduler.CronService",
            "cron.schedfile={jrun.server.rootdir}/crontab",
            "cron.logfile={jrun.server.rootdir}/cron.log");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void pageListsTheGoodEntriesWithTheirNextRun() throws Exception {
        String page = server.get("/cron");
        long now = System.currentTimeMillis();
        // Captures the next-run text in the table cell that follows the index.html URL.
        Matcher m = Pattern.compile("<TD> " + Pattern.quote(base + "/index.html") + "</TD><TD>([^<]+)</TD>").matcher(page);
        assertTrue(page, m.find());
        Calendar next = Calendar.getInstance();
        // The pattern matches the Date.toString() form, read in the US locale so that day and
        // month names parse.
        next.setTime(new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(m.group(1)));
        // The index.html entry lists only even seconds, so its next run must fall on one.
        assertEquals(0, next.get(Calendar.SECOND) % 2);
        // The window allows for the page being built before now was read, and for the next even
        // second lying at most two seconds ahead.
        assertTrue(next.getTimeInMillis() > now - 2000 && next.getTimeInMillis() <= now + 3000);
        assertTrue(page, page.contains("<TD> " + base + "/missing.html</TD>"));
    }

    @Test
    public void aBadLineStopsItsApplication() throws Exception {
        // The bad line stops only the second application, whose requests then answer 500.
        SampleServer.assertStatus(500, server.get("/second/"));
        assertTrue(server.log(), server.log().contains(new File(server.dir, "badtab").getPath()
            + " line 2: bad symbolic value 'foo' in months field"));
    }

    @Test
    public void eachRunAppendsALineToTheCronLog() throws Exception {
        server.get("/");
        File log = new File(server.dir, "cron.log");
        // A successful run is logged as a bracketed prefix followed by "Requested '" and the URL.
        Pattern ok = Pattern.compile("\\[[^\\]]+\\] Requested ' " + Pattern.quote(base + "/index.html") + "'");
        String missing = "java.io.FileNotFoundException: " + base + "/missing.html";
        int fetched = 0;
        int failed = 0;
        // Polls every 100 ms for about fifteen seconds, until at least three fetches and three
        // failures have been logged.
        for (int i = 0; i < 150 && (fetched < 3 || failed < 3); i++) {
            Thread.sleep(100);
            String text = SampleServer.read(log);
            fetched = 0;
            failed = 0;
            // whole lines only: the last one may still be being written
            for (String line : text.substring(0, text.lastIndexOf('\n') + 1).split("\r\n")) {
                if (line.isEmpty()) {
                    continue;
                } else if (ok.matcher(line).matches()) {
                    fetched++;
                } else {
                    // Every logged line that is not a successful fetch must be exactly the missing
                    // page's FileNotFoundException; the whole log is the failure message.
                    assertEquals(text, missing, line);
                    failed++;
                }
            }
        }
        assertTrue(fetched >= 3 && failed >= 3);
    }

    @Test
    public void weekdayEntriesRunOnThatWeekday() throws Exception {
        String[] days = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};
        for (int d = 0; d < 7; d++) {
            Calendar next = Calendar.getInstance();
            // Second, minute and hour are all 0 and the weekday is given by name, so the next run
            // is midnight at the start of that weekday.
            next.setTimeInMillis(new CronTabEntry(null, null, "0", "0", "0", "*", "*", days[d], "x").nextTime());
            long ahead = next.getTimeInMillis() - System.currentTimeMillis();
            // Calendar.DAY_OF_WEEK counts Sunday as 1, so the name at index d must give d + 1.
            assertEquals(days[d], d + 1, next.get(Calendar.DAY_OF_WEEK));
            assertEquals(0, next.get(Calendar.HOUR_OF_DAY));
            // The run must lie in the future and no more than seven days ahead; the extra hour
            // leaves room for a daylight-saving change.
            assertTrue(days[d] + " " + next.getTime(), ahead > 0 && ahead <= 7 * 86400000L + 3600000L);
        }
    }
}
