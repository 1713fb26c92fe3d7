package com.skt.apra;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One per-app network rule, built from policy JSON or from a uid_rule row.
 */
public class UidRule2 {    
	
	int rowId;
	int ruleId;
	public String packageName;
	public int action;
	public int uid;
	public int processState;
	public String interfaceName;
	public int minVersion;
	public int maxVersion;
	boolean versionAvailable;
	boolean appended;
	
	/**
	 * "pkg", "vcmin" and "vcmax" are required, and a missing one throws JSONException. The uid
	 * stays -1, and rowId and both flags stay at their defaults.
	 */
	public UidRule2(int ruleId, int processState, int localnetwork, int action, JSONObject ruleJson)
			throws JSONException {
		this.ruleId = ruleId;
		this.packageName = ruleJson.getString("pkg");
		this.action = action;
		this.uid = -1;
		this.processState = processState;
		// Process state 0 always uses rmnet+. Otherwise localnetwork 0 gives rmnet+, 1 gives wlan0
		// and anything else gives "all". For example, state 1 with localnetwork 1 gives wlan0.
		if (processState == 0) {
			interfaceName = "rmnet+";
		} else {
			if (localnetwork == 0) {
				interfaceName = "rmnet+";
			} else if (localnetwork == 1) {
				interfaceName = "wlan0";
			} else {
				interfaceName = "all";
			}
		}
		minVersion = ruleJson.getInt("vcmin");
		maxVersion = ruleJson.getInt("vcmax");
	}

	/**
	 * Reads by index, so the cursor must follow UidRuleContract.COLUMNS order, from _ID at 0 to
	 * is_appended at 10. Flags stored as ints count any nonzero value as true.
	 */
	public UidRule2(Cursor cursor) {
		rowId = cursor.getInt(0);
		ruleId = cursor.getInt(1);
		packageName = cursor.getString(2);
		action = cursor.getInt(3);
		uid = cursor.getInt(4);
		processState = cursor.getInt(5);
		interfaceName = cursor.getString(6);
		minVersion = cursor.getInt(7);
		maxVersion = cursor.getInt(8);
		versionAvailable = cursor.getInt(9) != 0;
		appended = cursor.getInt(10) != 0;
	}

	@Override
	public String toString() {
		return "ruleId : " + ruleId + ", package name : " + packageName + ", action : " + action
						+ ", uid : " + uid + ", min : " + minVersion + ", max : " + maxVersion
						+ ", is appliy version : " + versionAvailable + ", is appended : " + appended;
	}
}
