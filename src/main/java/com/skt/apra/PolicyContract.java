/*
 * Names the columns and content URI of the policy table in the com.skt.apra provider, for code
 * that reads and writes stored policies.
 */
package com.skt.apra;

import android.net.Uri;
import android.provider.BaseColumns;

public class PolicyContract implements BaseColumns {
	static final String POLICY_ID = "policy_id";
	static final String SCHEME = "scheme";
	static final String VERSION = "version";
	static final String DATE = "date";
	static final String POLICY_TYPE = "policy_type";
	static final String MODE = "mode";
	static final String RULE_IDS = "rule_ids";
	static final String RULES = "rules";
	static final String RULE_GROUPS = "rule_groups";

	public static final Uri contentUri = Uri.parse("content://com.skt.apra/policy");
	/**
	 * Order must match the fixed indices read in Policy(Cursor), with rule_ids at 7 and rules at
	 * 8.
	 */
	static final String[] projection = {_ID, POLICY_ID, SCHEME, VERSION, DATE, POLICY_TYPE, MODE, RULE_IDS, RULES, RULE_GROUPS};
	/**
	 * Leaves out _ID, so it is 9, the number of columns a caller supplies on insert.
	 */
	public static final int columnCount = projection.length - 1;
}
