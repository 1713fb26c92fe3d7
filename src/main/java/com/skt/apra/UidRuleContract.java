package com.skt.apra;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Column names and order for the uid_rule provider. UidRule(Cursor) reads columns by these
 * positions.
 */
public class UidRuleContract implements BaseColumns {
    public static final Uri CONTENT_URI = Uri.parse("content://com.skt.apra/uid_rule");
    static final String COLUMNS[] = new String[]{
			_ID,
			"rule_id",
			"package_name",
			"action",
			"uid",
			"process_state",
			"network_interface",
			"minimum",
			"maximum",
			"is_version_available",
			"is_appended"
		};
    
    /**
     * One less than the 11 names, so 10.
     */
    public final static int COLUMN_COUNT = COLUMNS.length - 1;
}
