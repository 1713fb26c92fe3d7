/*
 * Moves IpRule entries between server JSON, the ip_rule content provider and the kernel firewall.
 * parseIpRules turns a JSON array into unsaved rules and insertRules stores them. Later,
 * appendRules or removeRules loads one rule ID's rows, calls Iptables to add or delete each row,
 * and writes the is_appended flag back, so a repeated call skips rows already in that state.
 * clearAppendedFlags resets the stored flags without calling Iptables, and the load methods return
 * null rather than an empty list when nothing matches.
 */
package com.skt.apra;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.skt.apra.iptables.Iptables;
import com.skt.apra.log.AppLog;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IpRuleDao {
	/**
	 * Copies every column except _ID, which the provider assigns; command and foreground are not
	 * saved. appended becomes 1 or 0 to match the "1" or "0" selection argument used by
	 * loadByAppended.
	 */
	private static ContentValues toContentValues(IpRule ipRule) {
		ContentValues values = new ContentValues(IpRuleContract.columnCount);
		values.put(IpRuleContract.RULE_ID, ipRule.ruleId);
		values.put(IpRuleContract.TOOL, ipRule.tool);
		values.put(IpRuleContract.CHAIN, ipRule.chain);
		values.put(IpRuleContract.NETWORK_INTERFACE, ipRule.networkInterface);
		values.put(IpRuleContract.IP_ADDRESS, ipRule.ipAddress);
		values.put(IpRuleContract.MASK, ipRule.mask);
		values.put(IpRuleContract.PORT, ipRule.port);
		values.put(IpRuleContract.PROTOCOL, ipRule.protocol);
		values.put(IpRuleContract.TARGET, ipRule.target);
		if (ipRule.appended) {
			values.put(IpRuleContract.IS_APPENDED, 1);
		} else {
			values.put(IpRuleContract.IS_APPENDED, 0);
		}
		return values;
	}
	
	/**
	 * Objects whose ip is absent or JSON null are skipped, so an array of three objects where one
	 * lacks ip yields two rules. All of them share the given ruleId, state, interface and action,
	 * and a malformed string throws JSONException.
	 */
	public static ArrayList parseIpRules(int ruleId, int processState, int networkInterface, int action, String ipRules) throws JSONException {
		JSONArray ruleJsonArray = new JSONArray(ipRules);
		ArrayList ipRuleList = new ArrayList();
		for (int j = 0; j < ruleJsonArray.length(); j++) {
			JSONObject ipRuleJson = ruleJsonArray.getJSONObject(j);
			if (!ipRuleJson.isNull("ip")) {
				IpRule ipRule = new IpRule(ruleId, processState, networkInterface, action, ipRuleJson);
				ipRuleList.add(ipRule);
			}
		}
		return ipRuleList;
	}
	
	/**
	 * Returns null, not an empty list, when no row matches, so callers check for null before
	 * iterating; rows come back with rowId and appended set from the stored columns.
	 */
	public static ArrayList loadByRuleId(Context context, int ruleId) {
		ArrayList ipRuleList = null;
		String[] selectionArgs = {String.valueOf(ruleId)};
		Cursor cursor = context.getContentResolver().query(IpRuleContract.contentUri, IpRuleContract.projection, IpRuleContract.RULE_ID + "=?", selectionArgs, null);
		if (cursor.moveToFirst()) {
			ipRuleList = new ArrayList();
			do {
				IpRule ipRule = new IpRule(cursor);
				ipRuleList.add(ipRule);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return ipRuleList;
	}
	
	/**
	 * Same null-when-empty contract as loadByRuleId, filtered on the stored 1 or 0 flag.
	 */
	public static ArrayList loadByAppended(Context context, boolean isAppended) {
		ArrayList ipRuleList = null;
		String[] selectionArgs = {(isAppended ? "1" : "0")};
		Cursor cursor = context.getContentResolver().query(IpRuleContract.contentUri, IpRuleContract.projection, IpRuleContract.IS_APPENDED + "=?", selectionArgs, null);
		if (cursor.moveToFirst()) {
			ipRuleList = new ArrayList();
			do {
				IpRule ipRule = new IpRule(cursor);
				ipRuleList.add(ipRule);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return ipRuleList;
	}
	
	/**
	 * Rewrites each appended row with the flag cleared through updateRule; no iptables command is
	 * issued, so the firewall itself is left as it is.
	 */
	public static void clearAppendedFlags(Context context) {
		ArrayList ipRules = loadByAppended(context, true);
		if (ipRules != null) {
			Iterator ipRuleIterator = ipRules.iterator();
			while (ipRuleIterator.hasNext()) {
				IpRule ipRule = (IpRule) ipRuleIterator.next();
				ipRule.appended = false;
				updateRule(context, ipRule);
			}
		}
	}
	
	/**
	 * The returned row URI is only logged and the object's rowId stays unset, so a rule has to be
	 * reloaded before updateRule can address its row.
	 */
	private static void insertRule(Context context, IpRule ipRule) {
		ContentValues ipRuleValues = toContentValues(ipRule);
		Uri rowUri = context.getContentResolver().insert(IpRuleContract.contentUri, ipRuleValues);
		AppLog.logVerbose("bgcontrol IpRule", "insert() ipRule = " + ipRule.toString() + ", uri = " + rowUri);
	}
	
	public static void insertRules(Context context, ArrayList ipRules) {
		if (ipRules != null) {
			Iterator ipRuleIterator = ipRules.iterator();
			while (ipRuleIterator.hasNext()) {
				IpRule ipRule = (IpRule) ipRuleIterator.next();
				insertRule(context, ipRule);
			}
		}
	}
	
	/**
	 * Deletes the stored rows only; rules still appended in iptables stay there unless removeRules
	 * has run for this ID first.
	 */
	public static void deleteByRuleId(Context context, int ruleId) {
		ContentResolver contentResolver = context.getContentResolver();
		String[] selectionArgs = {String.valueOf(ruleId)};
		int rows = contentResolver.delete(IpRuleContract.contentUri, IpRuleContract.RULE_ID + "=?", selectionArgs);
		AppLog.logVerbose("bgcontrol IpRule", "delete() rows = " + rows);
	}
	
	/**
	 * Targets the single row by appending rowId to the content URI and rewrites all columns from
	 * the object, so rowId must come from a loaded rule.
	 */
	private static void updateRule(Context context, IpRule ipRule) {
		ContentValues ipRuleValues = toContentValues(ipRule);
		Uri itemUri = ContentUris.withAppendedId(IpRuleContract.contentUri, ipRule.rowId);
		context.getContentResolver().update(itemUri, ipRuleValues, null, null);
	}
	
	/**
	 * Each unapplied row gets the -A command and is flagged only after Iptables.appendIpRule
	 * returns, so if that call throws, the row stays unflagged and a later call tries it again.
	 */
	public static void appendRules(Context context, int ruleId) {
		ArrayList ipRules = IpRuleDao.loadByRuleId(context, ruleId);
		if (ipRules != null) {
			Iterator ipRuleIterator = ipRules.iterator();
			while (ipRuleIterator.hasNext()) {
				IpRule ipRule = (IpRule) ipRuleIterator.next();
				if (!ipRule.appended) {
					ipRule.command = " -A";
					Iptables.appendIpRule(ipRule);
					
					ipRule.appended = true;
					IpRuleDao.updateRule(context, ipRule);
				} else {
					AppLog.logVerbose("bgcontrol IpRule", "is appended already" + ipRule.toString());
				}
			}
		}
	}
	
	/**
	 * Mirror of appendRules: only rows flagged as appended are deleted with -D, then stored as not
	 * appended.
	 */
	public static void removeRules(Context context, int ruleId) {
		ArrayList appliedIpRules = IpRuleDao.loadByRuleId(context, ruleId);
		if (appliedIpRules != null) {
			Iterator ipRuleIterator = appliedIpRules.iterator();
			while (ipRuleIterator.hasNext()) {
				IpRule ipRule = (IpRule) ipRuleIterator.next();
				if (ipRule.appended) {
					ipRule.command = " -D";
					Iptables.deleteIpRule(ipRule);
					
					ipRule.appended = false;
					IpRuleDao.updateRule(context, ipRule);
				} else {
					AppLog.logVerbose("bgcontrol IpRule", "is deleted already" + ipRule.toString());
				}
			}
		}
	}
}
