package com.skt.apra;

import android.database.Cursor;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Rule2 {
	int rowId;
	int ruleId;
	int command;
	int action;
	int processState;
	int networkInterface;
	
	String targets;
	String schedules;
	
	ArrayList targetList;
	public ArrayList scheduleIdList;
	public ArrayList scheduleList;
	
	/**
	 * Indices follow RuleContract.projection. The target and schedule lists are not filled here.
	 */
	public Rule2(Cursor cursor) {
		rowId = cursor.getInt(0);
		ruleId = cursor.getInt(1);
		command = cursor.getInt(2);
		action = cursor.getInt(3);
		processState = cursor.getInt(4);
		networkInterface = cursor.getInt(5);
		targets = cursor.getString(6);
		schedules = cursor.getString(7);
	}
	
	/**
	 * Every key except "scds" is required. "trgs" and "scds" are kept as raw strings, and rowId
	 * stays 0 for a rule built from JSON.
	 */
	public Rule2(JSONObject r) throws JSONException {
		ruleId = r.getInt("id");
		command = r.getInt("cmd");
		action = r.getInt("act");
		processState = r.getInt("appst");
		networkInterface = r.getInt("net");
		targets = r.getString("trgs");
		if (!r.isNull("scds")) {
			schedules = r.getString("scds");
		}
	}
	
	@Override
	public String toString() {
		String strMessage = "Rule id = " + rowId + ", ruleId = " + ruleId + ", command = " + command + ", action = " + action + ", state = " + processState + ", interface = " + networkInterface + ", targets = " + targets + ", scheduels = " + schedules;
		return strMessage;
	}
}
