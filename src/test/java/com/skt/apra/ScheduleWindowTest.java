/*
 * Checks the window that ScheduleDao.nextWindow picks from a list of BackgroundSchedule: a
 * schedule without a cron is its own from–to window, and a cron schedule gives windows that start
 * at a cron fire time, last drt minutes and end no later than the schedule's to. The result is a
 * {start, end} pair, or null when no window is found. Every time here is derived from the real
 * clock when the test runs, either relative to now or to the next New Year, so the expected
 * windows lie ahead of or around now whenever the tests run.
 */
package com.skt.apra;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

/** The windows that scheduled rules rest on: ScheduleDao.nextWindow with CronExpression. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleWindowTest {
	/**
	 * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000.
	 */
	private static final long HOUR = 3600000L;

	/**
	 * Builds the JSON that BackgroundSchedule reads, with id 1 and from/to written through
	 * ScheduleDao.dateFormat. A null cron goes in as JSONObject.NULL because org.json's put with a
	 * null value removes the key instead of storing it.
	 */
	private static BackgroundSchedule schedule(long from, long to, String cron, int minutes) throws Exception {
		JSONObject json = new JSONObject();
		json.put("from", ScheduleDao.dateFormat.format(new Date(from)));
		json.put("to", ScheduleDao.dateFormat.format(new Date(to)));
		json.put("cron", cron == null ? JSONObject.NULL : cron);
		json.put("drt", minutes);
		return new BackgroundSchedule(1, json);
	}

	private static ArrayList<BackgroundSchedule> list(BackgroundSchedule... schedules) {
		ArrayList<BackgroundSchedule> list = new ArrayList<BackgroundSchedule>();
		for (BackgroundSchedule s : schedules) list.add(s);
		return list;
	}

	/** The next 1st of January at the given hour and minute. */
	private static long nextNewYear(int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.set(c.get(Calendar.YEAR), Calendar.JANUARY, 1, hour, minute, 0);
		// Calendar.set with year to second leaves the milliseconds that getInstance took from the
		// clock, so they are cleared separately.
		c.set(Calendar.MILLISECOND, 0);
		// If this year's date is already past (or is exactly now), the next year is used, so the
		// cron window always lies ahead.
		if (c.getTimeInMillis() <= System.currentTimeMillis()) c.add(Calendar.YEAR, 1);
		return c.getTimeInMillis();
	}

	private static long wholeSecond(long time) {
		// Drops the milliseconds, e.g. 1,234,567 becomes 1,234,000, so an expected bound compared
		// with one read back from the formatted from and to carries no milliseconds.
		return time / 1000 * 1000;
	}

	@Test
	public void oneOffWindowIsTheScheduleItself() throws Exception {
		// Starts an hour ahead so the schedule is not in the past; with no cron and drt 0, the
		// window is from..to unchanged.
		long from = wholeSecond(System.currentTimeMillis() + HOUR);
		long to = from + HOUR;
		assertArrayEquals(new long[] {from, to}, ScheduleDao.nextWindow(list(schedule(from, to, null, 0)), false));
	}

	@Test
	public void cronWindowsStartAtTheCronAndLastTheDuration() throws Exception {
		long now = System.currentTimeMillis();
		long start = nextNewYear(2, 30);
		// The schedule began an hour ago and runs 400 days past the fire time, so the cron's 02:30
		// on 1 January falls inside it; drt 60 makes the window start..start+1h.
		BackgroundSchedule s = schedule(now - HOUR, start + 400 * 24 * HOUR, "0 30 2 1 1 *", 60);
		assertArrayEquals(new long[] {start, start + HOUR}, ScheduleDao.nextWindow(list(s), true));
	}

	@Test
	public void windowStartedWithinOneDurationIsStillCaught() throws Exception {
		// A window that began 10 minutes ago on a whole minute; the cron fires daily at that hour
		// and minute.
		Calendar started = Calendar.getInstance();
		started.add(Calendar.MINUTE, -10);
		started.set(Calendar.SECOND, 0);
		started.set(Calendar.MILLISECOND, 0);
		String cron = "0 " + started.get(Calendar.MINUTE) + " " + started.get(Calendar.HOUR_OF_DAY) + " * * *";
		long start = started.getTimeInMillis();
		BackgroundSchedule s = schedule(start - 24 * HOUR, start + 30 * 24 * HOUR, cron, 60);
		// With false, the window still under way is returned, since it started 10 minutes ago and
		// lasts 60.
		assertArrayEquals(new long[] {start, start + HOUR}, ScheduleDao.nextWindow(list(s), false));
		// Searched from now (at a window's end), the next day's window comes.
		assertArrayEquals(new long[] {start + 24 * HOUR, start + 25 * HOUR}, ScheduleDao.nextWindow(list(s), true));
	}

	@Test
	public void windowGrowsWhileTheCronFiresAgainAtItsEndAndStopsAtTheScheduleEnd() throws Exception {
		long now = System.currentTimeMillis();
		long start = nextNewYear(1, 0);
		// Fires at 01:00, 02:00 and 03:00, each firing landing on the previous window's end, so
		// the window grows from 01:00 to 04:00, i.e. start + 3h.
		BackgroundSchedule s = schedule(now - HOUR, start + 400 * 24 * HOUR, "0 0 1,2,3 1 1 *", 60);
		assertArrayEquals(new long[] {start, start + 3 * HOUR}, ScheduleDao.nextWindow(list(s), true));
		// The schedule ends half an hour after the first firing, so the window is cut to start +
		// 30 min.
		BackgroundSchedule cut = schedule(now - HOUR, start + HOUR / 2, "0 0 1,2,3 1 1 *", 60);
		assertArrayEquals(new long[] {start, start + HOUR / 2}, ScheduleDao.nextWindow(list(cut), true));
	}

	@Test
	public void pastSchedulesAreIgnoredAndTheEarliestWindowWins() throws Exception {
		long now = wholeSecond(System.currentTimeMillis());
		BackgroundSchedule past = schedule(now - 3 * HOUR, now - 2 * HOUR, null, 0);
		// A schedule that ended two hours ago yields no window.
		assertNull(ScheduleDao.nextWindow(list(past), false));
		BackgroundSchedule later = schedule(now + 5 * HOUR, now + 6 * HOUR, null, 0);
		BackgroundSchedule sooner = schedule(now + HOUR, now + 2 * HOUR, null, 0);
		// The list order is past, later, sooner; the sooner window is returned, so list order does
		// not decide.
		assertArrayEquals(new long[] {now + HOUR, now + 2 * HOUR}, ScheduleDao.nextWindow(list(past, later, sooner), false));
	}

	@Test
	public void malformedCronEndsTheScan() throws Exception {
		long now = wholeSecond(System.currentTimeMillis());
		// A minute of 61 and a cron of only three fields both give null.
		assertNull(ScheduleDao.nextWindow(list(schedule(now - HOUR, now + HOUR, "0 61 * * *", 10)), false));
		assertNull(ScheduleDao.nextWindow(list(schedule(now - HOUR, now + HOUR, "* * *", 10)), false));
		BackgroundSchedule found = schedule(now + HOUR, now + 2 * HOUR, null, 0);
		BackgroundSchedule bad = schedule(now - HOUR, now + HOUR, "a b c d e f", 10);
		// The valid window found first is still returned when a malformed cron follows it in the
		// list.
		assertArrayEquals(new long[] {now + HOUR, now + 2 * HOUR}, ScheduleDao.nextWindow(list(found, bad), false));
	}
}
