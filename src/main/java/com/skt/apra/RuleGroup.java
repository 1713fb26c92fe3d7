/*
 * Holds one rule group of a policy: a level number, a restriction type and the IDs of the rules it
 * applies, built from server JSON or from a rule_group provider row. The IDs are kept twice, as a
 * parsed list for callers and as the JSON array text that RuleGroupDao stores and the cursor
 * constructor parses back.
 */
package com.skt.apra;

import android.database.Cursor;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RuleGroup {
	private int rowId;
	public int policyId;
	public int ruleGroupId;
	public int restrictState;
	public ArrayList<Integer> ruleIds;
	String ruleIdsJson;
	
	public RuleGroup(int policyId, JSONObject ruleGroupJsonObject) throws JSONException {
		this.policyId = policyId;
		// The JSON keys level and cmnType are required; a missing one throws JSONException.
		ruleGroupId = ruleGroupJsonObject.getInt("level");
		restrictState = ruleGroupJsonObject.getInt("cmnType");
		
		// Without applyRules, both ruleIds and ruleIdsJson stay null.
		if (!ruleGroupJsonObject.isNull("applyRules")) {
			JSONArray ruleJsonArray = ruleGroupJsonObject.getJSONArray("applyRules");
			if (ruleJsonArray != null) {
				int len = ruleJsonArray.length();
				ruleIds = new ArrayList();
				for (int i = 0; i < len; i++) {
					ruleIds.add(Integer.valueOf(ruleJsonArray.getInt(i)));
				}
			}
			ruleIdsJson = ruleJsonArray.toString();
		}
	}
	
	public RuleGroup(Cursor cursor) {
		rowId = cursor.getInt(0);
		policyId = cursor.getInt(1);
		ruleGroupId = cursor.getInt(2);
		restrictState = cursor.getInt(3);
		ruleIdsJson = cursor.getString(4);
		
		// From a cursor, ruleIds is never null: text that fails to parse leaves it empty and only
		// prints the stack trace.
		ruleIds = new ArrayList();
		try {
			JSONArray ruleArray = new JSONArray(ruleIdsJson);
			if (ruleArray != null) {
				int len = ruleArray.length();
				for (int i = 0; i < len; i++) {
					ruleIds.add(Integer.valueOf(ruleArray.getInt(i)));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public String toString() {
		return "Policy ID = " + policyId + ", Rule Group ID = " + ruleGroupId + ", Restrict State = " + restrictState + ", Rule IDs = " + ruleIdsJson;
	}
}
