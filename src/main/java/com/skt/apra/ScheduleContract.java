/*
 * Names the columns and content URI of the schedule table: row ID, owning rule ID, start, end,
 * cron text and duration.
 */
package com.skt.apra;

import android.net.Uri;
import android.provider.BaseColumns;

public class ScheduleContract implements BaseColumns {
	static final String RULE_ID = "rule_id";
	static final String START = "start";
	static final String END = "end";
	static final String CRON = "cron";
	static final String DURATION = "duration";

	public static final Uri contentUri = Uri.parse("content://com.skt.apra/schedule");
	static final String[] projection = {_ID, RULE_ID, START, END, CRON, DURATION};
}
