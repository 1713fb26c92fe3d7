/*
 * Parses a cron string into one BitSet per field, where bit v is set when value v is allowed. It
 * then walks a Calendar forward to find the next matching second. The constructor fills the six
 * sets once, and nextTimeAfter only reads them, so one parsed instance serves any number of
 * searches. The search checks fields from month down to second. On a miss it advances that field
 * by one and zeroes the smaller ones, so each step skips a whole month, day, hour or minute rather
 * than single seconds.
 */
package com.skt.apra.log;

import java.text.ParseException;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;

/**
 * Cron expression of six fields: second, minute, hour, day of month, month and day of week (0 is
 * Sunday). Five fields mean second 0. Each field is "*", a number, a range "a-b", a list "a,b",
 * or a step of n over "*" or "a-b" (written with "/n"); a time matches when every field does.
 */
public class CronExpression {
	/**
	 * Bounds per field, indexed like fields: second, minute, hour, day of month, month, day of
	 * week.
	 */
	private static final int[] MIN = {0, 0, 0, 1, 1, 0};
	private static final int[] MAX = {59, 59, 23, 31, 12, 6};
	// No match within this many years gives null.
	private static final int SEARCH_YEARS = 5;

	private final BitSet[] fields = new BitSet[6];

	public CronExpression(String expression) throws ParseException {
		String[] parts = expression.trim().split("\\s+");
		// A five-field expression is shifted right by one with second "0" in front, so "30 2 * *
		// *" becomes "0 30 2 * * *".
		if (parts.length == 5) {
			String[] withSecond = new String[6];
			withSecond[0] = "0";
			System.arraycopy(parts, 0, withSecond, 1, 5);
			parts = withSecond;
		}
		if (parts.length != 6) {
			throw new ParseException("cron needs 5 or 6 fields: " + expression, 0);
		}
		for (int i = 0; i < 6; i++) {
			fields[i] = parseField(parts[i], MIN[i], MAX[i], expression);
		}
	}

	private static BitSet parseField(String field, int min, int max, String expression) throws ParseException {
		BitSet bits = new BitSet();
		try {
			// The -1 limit keeps empty items, so "1,,2" or a trailing comma reaches parseInt("")
			// and ends as a ParseException.
			for (String item : field.split(",", -1)) {
				int step = 1;
				int slash = item.indexOf('/');
				if (slash >= 0) {
					step = Integer.parseInt(item.substring(slash + 1));
					item = item.substring(0, slash);
				}
				int from;
				int to;
				int dash = item.indexOf('-');
				if (item.equals("*")) {
					from = min;
					to = max;
				} else if (dash > 0) {
					from = Integer.parseInt(item.substring(0, dash));
					to = Integer.parseInt(item.substring(dash + 1));
				} else {
					from = Integer.parseInt(item);
					// A bare start with a step runs to the field's maximum: minute "5/20" gives 5,
					// 25 and 45.
					to = slash >= 0 ? max : from;
				}
				// A step of 0 would never advance the loop below, so it is refused here along with
				// out-of-range and reversed bounds.
				if (step < 1 || from < min || to > max || from > to) {
					throw new ParseException("bad cron field " + field + ": " + expression, 0);
				}
				for (int v = from; v <= to; v += step) {
					bits.set(v);
				}
			}
		} catch (NumberFormatException e) {
			// Every parseInt failure leaves as a ParseException, so callers handle a single
			// exception type.
			throw new ParseException("bad cron field " + field + ": " + expression, 0);
		}
		return bits;
	}

	/**
	 * The first whole second strictly after the given time that matches, or null when none does.
	 */
	public Date nextTimeAfter(Date after) {
		Calendar c = Calendar.getInstance();
		c.setTime(after);
		// Milliseconds are dropped before adding a second, so 10:00:00.500 starts the search at
		// 10:00:01, strictly after the input.
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.SECOND, 1);
		int lastYear = c.get(Calendar.YEAR) + SEARCH_YEARS;
		while (c.get(Calendar.YEAR) <= lastYear) {
			// Calendar.MONTH is zero-based, hence +1 to match bits 1 to 12.
			if (!fields[4].get(c.get(Calendar.MONTH) + 1)) {
				c.add(Calendar.MONTH, 1);
				c.set(Calendar.DAY_OF_MONTH, 1);
				clear(c, Calendar.HOUR_OF_DAY);
			} else if (!fields[3].get(c.get(Calendar.DAY_OF_MONTH)) || !fields[5].get(c.get(Calendar.DAY_OF_WEEK) - 1)) {
				c.add(Calendar.DAY_OF_MONTH, 1);
				clear(c, Calendar.HOUR_OF_DAY);
			} else if (!fields[2].get(c.get(Calendar.HOUR_OF_DAY))) {
				c.add(Calendar.HOUR_OF_DAY, 1);
				clear(c, Calendar.MINUTE);
			} else if (!fields[1].get(c.get(Calendar.MINUTE))) {
				c.add(Calendar.MINUTE, 1);
				clear(c, Calendar.SECOND);
			} else if (!fields[0].get(c.get(Calendar.SECOND))) {
				c.add(Calendar.SECOND, 1);
			} else {
				return c.getTime();
			}
		}
		return null;
	}

	// Zeroes the given field and every smaller one down to the second.
	private static void clear(Calendar c, int from) {
		// Called with HOUR_OF_DAY after a month or day step and with MINUTE after an hour step.
		if (from == Calendar.HOUR_OF_DAY) {
			c.set(Calendar.HOUR_OF_DAY, 0);
		}
		if (from != Calendar.SECOND) {
			c.set(Calendar.MINUTE, 0);
		}
		c.set(Calendar.SECOND, 0);
	}
}
