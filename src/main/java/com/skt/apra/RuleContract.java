/*
 * Names the columns and content URI of the rule table in the com.skt.apra provider, for code that
 * stores and reads rules.
 */
package com.skt.apra;

import android.net.Uri;
import android.provider.BaseColumns;

public class RuleContract implements BaseColumns {
	static final String RULE_ID = "rule_id";
	static final String COMMAND = "command";
	static final String ACTION = "action";
	static final String PROCESS_STATE = "process_state";
	static final String NETWORK_INTERFACE = "network_interface";
	static final String TARGETS = "targets";
	static final String SCHEDULES = "schedules";

	public static final Uri contentUri = Uri.parse("content://com.skt.apra/rule");
	/**
	 * Order must match the fixed indices read in Rule(Cursor).
	 */
	static final String[] projection = {_ID, RULE_ID, COMMAND, ACTION, PROCESS_STATE, NETWORK_INTERFACE, TARGETS, SCHEDULES};
	/**
	 * Leaves out _ID, so it is 7, the number of values an insert supplies.
	 */
	public static final int columnCount = projection.length - 1;
}
