/*
 * Names the columns and content URI of the rule_group table. The projection order matches the
 * indices read by RuleGroup(Cursor), and columnCount, 4, leaves out _ID.
 */
package com.skt.apra;

import android.net.Uri;
import android.provider.BaseColumns;

public class RuleGroupContract implements BaseColumns {
	static final String POLICY_ID = "policy_id";
	static final String RULE_GROUP_ID = "rule_group_id";
	static final String RESTRICT_STATE = "restrict_state";
	static final String RULE_IDS = "rule_ids";

	public static final Uri contentUri = Uri.parse("content://com.skt.apra/rule_group");
	static final String[] projection = {_ID, POLICY_ID, RULE_GROUP_ID, RESTRICT_STATE, RULE_IDS};
	public static final int columnCount = projection.length - 1;
}
