package com.skt.apra;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.skt.apra.iptables.Iptables;
import com.skt.apra.log.AppLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the rule manager of this app.
 * This manager can insert rules into database from downloading.
 * Also delete target rule from database.
 * Schedule rules according to time using Alarm Manager.
 */
public class Rule extends BroadcastReceiver {
	int rowId;
	int ruleId;
	int command;
	int action;
	int processState;
	int networkInterface;
	
	String targets;
	String schedules;
	
	ArrayList ipRuleList;
	public ArrayList scheduleList;
	public ArrayList uidRuleList;
	
	/**
	 * Used by the system to create the receiver.
	 */
	public Rule() {
	}

	/**
	 * Indices follow RuleContract.projection. The uid rule, IP rule and schedule lists are not
	 * filled here.
	 */
	public Rule(Cursor cursor) {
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
	public Rule(JSONObject r) throws JSONException {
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

    /**
     * make content value to insert rule into database
     */
    private static ContentValues toContentValues(Rule rule) {
    	AppLog.logVerbose("bgcontrol Rule", "createContentValues(" + rule.toString() + ")");
    	ContentValues values = new ContentValues(RuleContract.columnCount);
		values.put("rule_id", rule.ruleId);
		values.put("command", rule.command);
		values.put("action", rule.action);
		values.put("process_state", rule.processState);
		values.put("network_interface", rule.networkInterface);
		values.put("targets", rule.targets);
		values.put("schedules", rule.schedules);
		return values;
    }

    /**
     * Find rule from database
     */
	public static Rule findRule(Context context, int ruleId) {
		// Also loads the three child lists stored under the same rule_id. Returns null when no row
		// matches.
		Rule rule = null;
		
		Uri u = RuleContract.contentUri;
		String[] p = RuleContract.projection;
		String s = "rule_id=?";
		String[] args = {String.valueOf(ruleId)};
		Cursor c = context.getContentResolver().query(u, p, s, args, null);
		if (c.moveToFirst()) {
			rule = new Rule(c);
			rule.uidRuleList = UidRule.loadRulesByRuleId(context, ruleId);
			rule.ipRuleList = IpRuleDao.loadByRuleId(context, ruleId);
			rule.scheduleList = ScheduleDao.loadSchedules(context, ruleId);
		}
		c.close();
		return rule;
	}

	/**
	 * parsed rule objects from json string 
	 */
	public static ArrayList<Rule> parseRules(String jsonString) throws JSONException {
		// Each array element becomes a Rule with its child lists derived from its own fields. A
		// malformed element throws and loses the whole list.
		JSONArray ruleArray = new JSONArray(jsonString);
		ArrayList<Rule> ruleList = new ArrayList<Rule>();
		for (int i = 0; i < ruleArray.length(); i++) {
			JSONObject ruleObject = ruleArray.getJSONObject(i);
			Rule rule = new Rule(ruleObject);
			rule.uidRuleList = UidRule.parseRules(rule.ruleId, rule.processState, rule.networkInterface, rule.action, rule.targets);
			rule.ipRuleList = IpRuleDao.parseIpRules(rule.ruleId, rule.processState, rule.networkInterface, rule.action, rule.targets);
			rule.scheduleList = ScheduleDao.parseSchedules(rule.ruleId, rule.schedules);
			ruleList.add(rule);
		}
		return ruleList;
	}
	
	/**
	 * When Android screen state is changed to ON,
	 * insert IPTables rule "RETURN".
	 */
	public static void appendReturnRule(Context context) {
		// for screen on, return rule must be inserted
    	UserState userState = new UserState(context);
    	// The saved screen-on flag lets flushRules run once per off-to-on change, however many
    	// times this is called.
    	if (!userState.isScreenOn()) {
    		Iptables.flushRules();
    		userState.setScreenOn(true);
    	} else {
    		AppLog.logVerbose("bgcontrol Rule", "RETURN rule is already inserted");
    	}
	}

	/**
	 * Applies the rule at once when it has no schedule,
	 * otherwise sets alarms for its schedule.
	 */
	public static void setRule(Context context, int ruleId, boolean bySchedule) {
		// An unknown ruleId does nothing. A null schedule list applies the rule at once. A
		// non-null list, even an empty one, goes to the schedule path.
		AppLog.logVerbose("bgcontrol Rule", "setRule() ruleId = " + ruleId + ", bySchedule = " + bySchedule);
		Rule rule = findRule(context, ruleId);
		if (rule == null) {
			return;
		}
		if (rule.scheduleList == null) {
			// always apply need one time
			appendRule(context, ruleId);
		} else {
			// schedule rule
			scheduleRuleAlarms(context, rule, bySchedule);
		}
	}

	private static void insertRule(Context context, Rule rule) {
		// A row with the same id is deleted with its child rows before the insert, so rule_id
		// stays unique. Overwrite commands replace rules this way.
		if (Rule.findRule(context, rule.ruleId) != null) {
			AppLog.logError("bgcontrol Rule", "insert ruleId:" + rule.ruleId + " is exist!!!");
			deleteRuleFromDb(context, rule.ruleId); // exception handling
		}
		
		ContentValues values = toContentValues(rule);
		context.getContentResolver().insert(RuleContract.contentUri, values);

		UidRule.insertRules(context, rule.uidRuleList);
		IpRuleDao.insertRules(context, rule.ipRuleList);
		ScheduleDao.insertSchedules(context, rule.scheduleList);
		
		AppLog.logVerbose("bgcontrol Rule", "insert rule into DB " + rule.ruleId);
	}
	
	private static void scheduleRuleAlarms(Context context, Rule rule, boolean bySchedule) {
		// start and end time of the next schedule window
		long[] window = ScheduleDao.nextWindow(rule.scheduleList, bySchedule);
		// No next window means no alarms are set.
		if (window == null) return;
		
		// The row id as request code keeps each rule's alarms apart. APPEND and DELETE differ by
		// action, so both coexist under one code. FLAG_CANCEL_CURRENT replaces the rule's earlier
		// alarm for the same action.
		int request_code = rule.rowId;
		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		Intent alarmintent = new Intent("com.skt.apra.actoin.APPEND_RULE");
		alarmintent.putExtra("extra.RULE_ID", rule.ruleId);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, request_code, alarmintent, PendingIntent.FLAG_CANCEL_CURRENT);
		alarmMgr.set(AlarmManager.RTC_WAKEUP, window[0], pendingIntent);

		alarmintent = new Intent("com.skt.apra.actoin.DELETE_RULE");
		alarmintent.putExtra("extra.RULE_ID", rule.ruleId);
		pendingIntent = PendingIntent.getBroadcast(context, request_code, alarmintent, PendingIntent.FLAG_CANCEL_CURRENT);
		alarmMgr.set(AlarmManager.RTC_WAKEUP, window[1], pendingIntent);
	}

	public static void insertRules(Context context, ArrayList<Rule> ruleList) {
		if (ruleList != null ) {
			for (Rule rule : ruleList) {
				insertRule(context, rule);
			}
		}
	}
	
	/**
	 * Uninstall RETURN rule from iptables currently installed.
	 */
	public static void clearReturnRule(Context context) {
		// Clearing the flag lets the next screen-on run appendReturnRule again.
		Iptables.resetRules();
		UserState userState = new UserState(context);
		userState.setScreenOn(false);
	}

	/**
	 * Uninstall rule from iptables or cancel appending alarm.
	 */
	public static void cancelRule(Context context, int ruleId) {
		// Alarms are cancelled before the entries are removed, so a pending APPEND alarm cannot
		// add them back. The rule row stays in the database. An unknown id does nothing.
		AppLog.logVerbose("bgcontrol Rule", "cancelRule(" + ruleId + ")");
		Rule rule = findRule(context, ruleId);
		if (rule == null) return;
		cancelRuleAlarms(context, rule);		
		deleteRule(context, ruleId);
	}
	
	private static void cancelRuleAlarms(Context context, Rule rule) {
		int request_code = rule.rowId;
		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Must use the same action and request code as scheduleRuleAlarms to match. Extras are not
		// compared.
		PendingIntent sender = PendingIntent.getBroadcast(context, request_code, new Intent("com.skt.apra.actoin.APPEND_RULE"), PendingIntent.FLAG_CANCEL_CURRENT);
		alarmMgr.cancel(sender);
		sender = PendingIntent.getBroadcast(context, request_code, new Intent("com.skt.apra.actoin.DELETE_RULE"), PendingIntent.FLAG_CANCEL_CURRENT);
		alarmMgr.cancel(sender);
	}
	
	/**
	 * Delete Rule from Database
	 */
	private static void deleteRuleFromDb(Context context, int ruleId) {
		ContentResolver resolver = context.getContentResolver();
		String s = "rule_id=?";
		String[] args = {String.valueOf(ruleId)};
		int rows = resolver.delete(RuleContract.contentUri, s, args);
		AppLog.logVerbose("bgcontrol Rule", "delete() rows = " + rows);
		UidRule.deleteRulesByRuleId(context, ruleId);
		IpRuleDao.deleteByRuleId(context, ruleId);
		ScheduleDao.deleteByRuleId(context, ruleId);
	}
	
	private static void appendRule(Context context, int ruleId) {
		AppLog.logVerbose("bgcontrol Rule", "appendRule(" + ruleId + ")");
		UidRule.appendRules(context, ruleId);
		IpRuleDao.appendRules(context, ruleId);
	}
	
	private static void deleteRule(Context context, int ruleId) {
		AppLog.logVerbose("bgcontrol Rule", "deleteRule(" + ruleId + ")");
		UidRule.deleteRules(context, ruleId);
		IpRuleDao.removeRules(context, ruleId);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		AppLog.logVerbose("bgcontrol Rule", "onReceive(" + intent.toString() + ")");
		
		UserState userState = new UserState(context);
    	// APPEND applies only in service state 3. DELETE always removes the entries, then
    	// schedules the next window with bySchedule true only in state 3. A missing extra gives
    	// rule id 0.
    	int serviceState = userState.getServiceState();

		if (action.equals("com.skt.apra.actoin.APPEND_RULE")) {
			int ruleId = intent.getIntExtra("extra.RULE_ID", 0);
			AppLog.logVerbose("bgcontrol Rule", "ACTION_APPEND_RULE ruleId = " + ruleId);
			if (serviceState == 3) {
				// append rule to target time at rule object
				appendRule(context, ruleId);
			}
		} else if (action.equals("com.skt.apra.actoin.DELETE_RULE")) {
			int ruleId = intent.getIntExtra("extra.RULE_ID", 0);
			AppLog.logVerbose("bgcontrol Rule", "ACTION_DELETE_RULE ruleId = " + ruleId);
			deleteRule(context, ruleId);
			// to next schedule
			if (serviceState == 3) {
				setRule(context, ruleId, true);
			}
		}
	}
}
