/*
 * Handles BackgroundSchedule entries: parsing them from JSON, storing and loading them through the
 * schedule content provider, and computing the next window in which a rule's schedules are active.
 * nextWindow takes the lists from parseSchedules or loadSchedules. It returns a start and end in
 * epoch milliseconds, or null when no schedule lies ahead.
 */
package com.skt.apra;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.skt.apra.log.AppLog;
import com.skt.apra.log.CronExpression;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleDao {
	static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	
	/**
	 * Returns null for a null or empty string, and otherwise a list, possibly empty. A schedule
	 * whose constructor throws ParseException is dropped with a stack trace while the rest are
	 * kept; malformed JSON still throws.
	 */
	public static ArrayList parseSchedules(int ruleId, String scheduleJsonString) throws JSONException {
		if (scheduleJsonString == null || scheduleJsonString.length() == 0) {
			return null;
		} else {
			JSONArray scheduleJsonArray = new JSONArray(scheduleJsonString);
			int len = scheduleJsonArray.length();
			ArrayList scheduleList = new ArrayList();
			for (int i = 0; i < len; i++) {
				JSONObject scheduleJsonObject = scheduleJsonArray.getJSONObject(i);
				try {
					BackgroundSchedule schedule = new BackgroundSchedule(ruleId, scheduleJsonObject);
					scheduleList.add(schedule);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			return scheduleList;
		}
	}
	
	/**
	 * Null when the rule has no stored schedules, the same contract as the other loaders.
	 */
	public static ArrayList loadSchedules(Context context, int ruleId) {
		ArrayList scheduleList = null;
		AppLog.logVerbose("bgcontrol Schedule", "getSchedulesFromDb(" + ruleId + ")");
		String[] selectionArgs = {String.valueOf(ruleId)};
		Cursor cursor = context.getContentResolver().query(ScheduleContract.contentUri, ScheduleContract.projection, ScheduleContract.RULE_ID + "=?", selectionArgs, null);
		if (cursor.moveToFirst()) {
			scheduleList = new ArrayList();
			do {
				BackgroundSchedule schedule = new BackgroundSchedule(cursor);
				scheduleList.add(schedule);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return scheduleList;
	}
	
	/**
	 * Unlike the other DAOs, records the provider-assigned row ID back on the schedule by parsing
	 * it from the returned URI.
	 */
	private static void insertSchedule(Context context, BackgroundSchedule schedule) {
		ContentValues values = new ContentValues(5);
		values.put(ScheduleContract.RULE_ID, schedule.ruleId);
		values.put(ScheduleContract.START, schedule.fromTime);
		values.put(ScheduleContract.END, schedule.toTime);
		values.put(ScheduleContract.CRON, schedule.cron);
		values.put(ScheduleContract.DURATION, schedule.duration);
		Uri rowUri = context.getContentResolver().insert(ScheduleContract.contentUri, values);
		schedule.rowId = (int) ContentUris.parseId(rowUri);
	}
	
	public static void insertSchedules(Context context, ArrayList schedules) {
		if (schedules != null) {
			Iterator scheduleIterator = schedules.iterator();
			while (scheduleIterator.hasNext()) {
				BackgroundSchedule schedule = (BackgroundSchedule) scheduleIterator.next();
				insertSchedule(context, schedule);
			}
		}
	}
	
	/**
	 * Among schedules whose end is not yet past, picks the earliest window. A schedule without
	 * cron (null or the text "null") offers its whole range. A cron schedule offers its next
	 * firing plus duration, clipped to the schedule end and lengthened while the cron fires again
	 * exactly where the window ends. A ParseException from any cron string stops the scan and
	 * keeps what was found so far.
	 */
	public static long[] nextWindow(ArrayList schedules, boolean bySchedule) {
		Date currentDate = new Date();
		long nextStart = 0;
		long nextEnd = 0;
		long windowSize = 0;
		Date start = null;
		Date end = null;
		Iterator scheduleIterator = null;
		BackgroundSchedule schedule = null;
		Date nextTime = null;
		try {
			scheduleIterator = schedules.iterator();
			while (scheduleIterator.hasNext()) {
				schedule = (BackgroundSchedule) scheduleIterator.next();
				
				AppLog.logVerbose("bgcontrol Schedule", "schedule = " + schedule.toString());
				
				long scheduleStart = schedule.fromTime;
				long scheduleEnd = schedule.toTime;
				long now = currentDate.getTime();
				// Schedules that have already ended are skipped entirely.
				if (now <= scheduleEnd) {
					if (schedule.cron == null || schedule.cron.equals("null")) {
						// nextStart 0 means nothing is chosen yet; a schedule starting earlier
						// replaces it, for example starts 1000 and 500 yield 500 with its own end.
						if (nextStart == 0) {
							nextStart = scheduleStart;
							nextEnd = scheduleEnd;
						} else if (scheduleStart < nextStart) {
							nextStart = scheduleStart;
							nextEnd = scheduleEnd;
						}
					} else {
						CronExpression cron = new CronExpression(schedule.cron);
						// duration is in minutes, so 30 gives a window of 1,800,000 ms.
						windowSize = schedule.duration * 60000L;
						long nextTimeAfter = 0;
						// A call from a schedule alarm, or a moment outside the schedule range, searches
						// forward from now only.
						if (bySchedule || now < scheduleStart || now >= scheduleEnd) {
							nextTimeAfter = now;
						} else {
							// Inside the schedule: also catch a window that started up to one duration ago
							nextTimeAfter = Math.max(scheduleStart, now - windowSize);
						}
						// Example: now 10:10, duration 30, schedule begun earlier, bySchedule
						// false. The search starts at 09:40, and if the cron next fires at 10:00,
						// the running window 10:00 to 10:30 is returned.
						nextTime = cron.nextTimeAfter(new Date(nextTimeAfter));
						if (nextTime != null) {
							// Only a cron start earlier than the current best replaces it, and the
							// end is then recomputed from that start.
							if (nextStart == 0 || nextTime.getTime() < nextStart) {
								nextStart = nextTime.getTime();
								nextEnd = nextStart + windowSize;
								if (nextEnd >= scheduleEnd) {
									nextEnd = scheduleEnd;
								} else {
									// Extend the window while the cron fires again exactly at its end
									while (true) {
										// Probing from half a second before the window end finds a
										// firing at exactly that end. Example: hourly cron,
										// 60-minute duration, window 10:00 to 11:00; 11:00 fires,
										// so the end grows to 12:00 and on until the schedule end.
										Date nextTimeNextEnd = cron.nextTimeAfter(new Date(nextEnd - 500));
										if (nextTimeNextEnd != null && nextEnd == nextTimeNextEnd.getTime()) {
											nextEnd += windowSize;
											if (nextEnd >= scheduleEnd) {
												nextEnd = scheduleEnd;
												break;
											}
										} else {
											break;
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		if (nextStart != 0) {
			start = new Date(nextStart);
			end = new Date(nextEnd);
			AppLog.logVerbose("bgcontrol Schedule", "start = " + start + ", end = " + end);
			// Two elements: the window start, then its end.
			long timesNow[] = {nextStart, nextEnd};
			return timesNow;
		}
		return null;
	}
	
	/**
	 * Removes every stored schedule of the rule; the row count is only logged.
	 */
	public static void deleteByRuleId(Context context, int ruleId) {
		ContentResolver contentResolver = context.getContentResolver();
		String[] selectionArgs = {String.valueOf(ruleId)};
		int rows = contentResolver.delete(ScheduleContract.contentUri, ScheduleContract.RULE_ID + "=?", selectionArgs);
		AppLog.logVerbose("bgcontrol Schedule", "delete() rows = " + rows);
	}
}
