package com.skt.apra;

import android.database.Cursor;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Policy2 {
	int policyId;
	int serverId;
	String scheme;
	int version;
	String date;
	int policyType;
	int mode;
	public ArrayList<Integer> ruleIds;
	String rules;
	String rulePolicy;
	ArrayList cachedRuleIds;
	ArrayList<Rule2> cachedRules;
	
	/**
	 * "nid", "verScm", "verPolicy", "lDate", "type" and "mode" are required and throw when absent.
	 * rules and rulePolicy stay null when missing.
	 */
	public Policy2(String responseBody) throws JSONException {
		JSONObject p = new JSONObject(responseBody);
		serverId = p.getInt("nid");
		scheme = p.getString("verScm");
		version = p.getInt("verPolicy");
		date = p.getString("lDate");
		policyType = p.getInt("type");
		mode = p.getInt("mode");
		
		if (!p.isNull("rules")) {
			JSONObject r = p.getJSONObject("rules");
			if (!r.isNull("rule")) {
				rules = r.getString("rule");
			}
		}
		
		if (!p.isNull("rulePolicy")) {
			rulePolicy = p.getString("rulePolicy");
		}
	}
	
	/**
	 * serverId and rulePolicy are not read back. Index 7 holds the rule id array as JSON text.
	 */
	public Policy2(Cursor cursor) {
		policyId = cursor.getInt(0);
		scheme = cursor.getString(2);
		version = cursor.getInt(3);
		date = cursor.getString(4);
		policyType = cursor.getInt(5);
		mode = cursor.getInt(6);
		
		ruleIds = new ArrayList();
		String rules = cursor.getString(7);
		
		// A malformed stored value is logged and leaves ruleIds empty.
		try {
			JSONArray ruleArray = new JSONArray(rules);
			if (ruleArray != null) {
				int len = ruleArray.length();
				for (int i = 0; i < len; i++) {
					ruleIds.add(Integer.valueOf(ruleArray.getInt(i)));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		this.rules = cursor.getString(8);
	}
	
	@Override
	public String toString() {
		return "Policy id = " + this.policyId + ", scheme = " + this.scheme + ", version = " + this.version + ", date = " + this.date + ", type = " + this.policyType + ", mode = " + this.mode + ", ruleIds = " + this.ruleIds + ", rules = " + this.rules;
	}
}
