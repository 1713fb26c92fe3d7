/*
 * Parses a policy's rule groups from JSON and stores or loads them through the rule_group content
 * provider. parseRuleGroups builds unsaved RuleGroup objects tagged with the policy ID, and
 * insertRuleGroups writes them one row each. loadRuleGroup reads one back by policy and level, and
 * deleteAll clears the table.
 */
package com.skt.apra;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.skt.apra.log.AppLog;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RuleGroupDao {
	/**
	 * rowId is not written, so the provider assigns _ID; the rule IDs are stored as their JSON
	 * array text, which is null when the group had no applyRules.
	 */
	private static ContentValues toContentValues(RuleGroup ruleGroup) {
		ContentValues values = new ContentValues(RuleGroupContract.columnCount);
		values.put(RuleGroupContract.POLICY_ID, ruleGroup.policyId);
		values.put(RuleGroupContract.RULE_GROUP_ID, ruleGroup.ruleGroupId);
		values.put(RuleGroupContract.RESTRICT_STATE, ruleGroup.restrictState);
		values.put(RuleGroupContract.RULE_IDS, ruleGroup.ruleIdsJson);
		return values;
	}
	
	/**
	 * If several rows share the policy and group ID, sorting by _ID descending makes the row with
	 * the highest _ID win. Returns null when none match.
	 */
	public static RuleGroup loadRuleGroup(Context context, int policyId, int ruleGroupId) {
		String[] selectionArgs = {String.valueOf(policyId), String.valueOf(ruleGroupId)};
		Cursor cursor = context.getContentResolver().query(RuleGroupContract.contentUri, RuleGroupContract.projection, RuleGroupContract.POLICY_ID + "=? AND " + RuleGroupContract.RULE_GROUP_ID + "=?", selectionArgs, RuleGroupContract._ID + " DESC");
		RuleGroup ruleGroup = null;
		if (cursor.moveToFirst()) {
			ruleGroup = new RuleGroup(cursor);
			AppLog.logVerbose("bgcontrol RuleGroup", "getRuleGroupFromDb() " + ruleGroup.toString());
		} else {
			AppLog.logVerbose("bgcontrol RuleGroup", "getRuleGroupFromDb() policyId = " + policyId + ", ruleGroupId = " + ruleGroupId + " is NULL");
		}
		cursor.close();
		return ruleGroup;
	}
	
	/**
	 * A malformed string or group object throws JSONException, and no partial list is returned.
	 */
	public static ArrayList parseRuleGroups(int policyId, String ruleGroupJsonString) throws JSONException {
		JSONArray ruleGroupJsonArray = new JSONArray(ruleGroupJsonString);
		int len = ruleGroupJsonArray.length();
		ArrayList ruleGroupList = new ArrayList();
		for (int i = 0; i < len; i++) {
			JSONObject ruleGroupJsonObject = ruleGroupJsonArray.getJSONObject(i);
			RuleGroup parsedRuleGroup = new RuleGroup(policyId, ruleGroupJsonObject);
			ruleGroupList.add(parsedRuleGroup);
		}
		return ruleGroupList;
	}
	
	public static void deleteAll(Context context) {
		// An empty selection with no arguments gives the provider no row filter.
		int rows = context.getContentResolver().delete(RuleGroupContract.contentUri, "", null);
		AppLog.logVerbose("bgcontrol RuleGroup", "delete() rows = " + rows);
	}
	
	/**
	 * The row URI is only logged; the object's rowId is not set.
	 */
	private static void insertRuleGroup(Context context, RuleGroup ruleGroup) {
		ContentValues ruleGroupValues = toContentValues(ruleGroup);
		Uri rowUri = context.getContentResolver().insert(RuleGroupContract.contentUri, ruleGroupValues);
		AppLog.logVerbose("bgcontrol RuleGroup", "insertIntoDb() " + ruleGroup.toString() + ", uri = " + rowUri);
	}
	
	/**
	 * A null list is ignored; rows are inserted one at a time rather than in a batch.
	 */
	public static void insertRuleGroups(Context context, ArrayList ruleGroups) {
		if (ruleGroups != null) {
			Iterator ruleGroupIterator = ruleGroups.iterator();
			while (ruleGroupIterator.hasNext()) {
				RuleGroup ruleGroup = (RuleGroup) ruleGroupIterator.next();
				insertRuleGroup(context, ruleGroup);
			}
		}
	}
}
