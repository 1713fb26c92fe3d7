/*
 * Builds policies from downloaded JSON or from a database row, keeps them in a content provider
 * keyed by policy type, and turns the stored rule IDs into active rules. downloadPolicy loops over
 * the pushed version and URL for each type, skips any type that has no URL or no newer version,
 * and fetches a full or delta document. It then parses the document and merges it into a new row
 * through insertPolicy. applyPolicy and cancelPolicy map applied policy 1 to type 0, applied
 * policy 2 to types 1 and 2, and applied policy 3 to a congestion rule group held in UserState.
 * They call Rule.setRule or Rule.cancelRule for each rule ID, add or remove iptables REJECT
 * entries, and record the applied policy in UserState. As a receiver, the class handles the
 * one-shot month-change alarm, which resets usage and reschedules, and the congestion disable
 * alarm, which forwards its message to a service.
 */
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
import android.widget.Toast;

import com.skt.apra.iptables.Iptables;
import com.skt.apra.log.AppLog;
import com.skt.apra.log.ToastPoster;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Policy extends BroadcastReceiver {
	/**
	 * Local row ID, read from cursor column 0; only the cursor constructor sets it.
	 */
	int policyId;
	/**
	 * Server policy ID from JSON "nid". toContentValues writes this value, not policyId, into the
	 * policy_id column.
	 */
	int serverId;
	String scheme;
	int version;
	String date;
	int policyType;
	int mode;
	/**
	 * Filled by the cursor constructor, or by insertPolicy after merging; stays null on a
	 * JSON-built policy until insertPolicy runs.
	 */
	public ArrayList<Integer> ruleIds;
	/**
	 * Raw JSON text of the rule array, kept as a string and parsed separately by Rule.parseRules.
	 */
	String rules;
	/**
	 * Raw rule-group text, stored in the rule_groups column; the cursor constructor never reads it
	 * back.
	 */
	String rulePolicy;
	/**
	 * Parsed only in parsePolicy and consumed by insertPolicy, which persists the parsed rules and
	 * groups.
	 */
	ArrayList cachedRuleGroups;
	ArrayList<Rule> cachedRules;
	
	/**
	 * Used by the system to create the receiver.
	 */
	public Policy() {
	}

	/**
	 * Missing required keys throw JSONException. "rules.rule" and "rulePolicy" are optional and
	 * stay null when absent or JSON null.
	 */
	public Policy(String responseBody) throws JSONException {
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
	 * Column 1 is skipped, so serverId stays 0 on a loaded policy. Column 7 holds the rule IDs as
	 * JSON array text.
	 */
	public Policy(Cursor cursor) {
		policyId = cursor.getInt(0);
		scheme = cursor.getString(2);
		version = cursor.getInt(3);
		date = cursor.getString(4);
		policyType = cursor.getInt(5);
		mode = cursor.getInt(6);
		
		ruleIds = new ArrayList();
		String rules = cursor.getString(7);
		
		// Text such as "[3,5]" gives ruleIds [3, 5]; if the text is not a JSON array, the
		// exception is printed and ruleIds stays empty.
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
		
		// Column 8 holds the raw rule text that toContentValues wrote.
		this.rules = cursor.getString(8);
	}
	
	@Override
	public String toString() {
		return "Policy id = " + this.policyId + ", scheme = " + this.scheme + ", version = " + this.version + ", date = " + this.date + ", type = " + this.policyType + ", mode = " + this.mode + ", ruleIds = " + this.ruleIds + ", rules = " + this.rules;
	}
	
	/**
	 * ruleIds is written as JSON array text, the same format the cursor constructor parses back.
	 * If serialization throws, rule_ids is stored as null.
	 */
	private static ContentValues toContentValues(Policy policy) {
		ContentValues values = new ContentValues(PolicyContract.columnCount);
		values.put("policy_id", policy.serverId);
		values.put("scheme", policy.scheme);
		values.put("version", policy.version);
		values.put("date", policy.date);
		values.put("policy_type", policy.policyType);
		values.put("mode", policy.mode);
		
		String ruleIds = null;
		try {
			ruleIds = new JSONArray(policy.ruleIds).toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		values.put("rule_ids", ruleIds);
		values.put("rules", policy.rules);
		values.put("rule_groups", policy.rulePolicy);
		return values;
	}

	/**
	 * find latest policy from DB
	 */
	public static Policy findLatestPolicy(Context context, int policyType) {
		Policy policy = null;
		
		Uri u = PolicyContract.contentUri;
		String[] p = PolicyContract.projection;
		String s = "policy_type=?";
		String[] args = {String.valueOf(policyType)};
		String o = "version DESC"; // latest version is first place
		Cursor c = context.getContentResolver().query(u, p, s, args, o);
		if (c.moveToFirst()) {
			policy = new Policy(c);
		}
		c.close();
		return policy;
	}
	
	/**
	 * Parses the rules and groups before anything is written, so a malformed rule or group throws
	 * here and no row is stored.
	 */
	private static Policy parsePolicy(Context context, String jsonString) throws JSONException {
		Policy policy = new Policy(jsonString);
		if (policy.rules != null) {
			policy.cachedRules = Rule.parseRules(policy.rules);
		}
		if (policy.rulePolicy != null) {
			policy.cachedRuleGroups = RuleGroupDao.parseRuleGroups(policy.serverId, policy.rulePolicy);
		}
		return policy;
	}

	/**
	 * The empty selection matches every policy row of every type; rule groups are then cleared
	 * through RuleGroupDao.
	 */
	public static void resetPolicies(Context context) {
		context.getContentResolver().delete(PolicyContract.contentUri, "", null);
		// RuleGroup delete
		RuleGroupDao.deleteAll(context);
	}

	/**
	 * Builds the merged rule ID list first, so the stored rule_ids already reflects it. Example:
	 * stored [1,2,3] with a delta of add 4, remove 2, overwrite 3 gives [1,3,4].
	 */
	private static void insertPolicy(Context context, Policy policy) {
		ArrayList<Integer> ruleIds = getPolicyRules(context, policy.policyType);
		// Mode 0 deletes every stored version of this type and starts from an empty list. Any
		// other mode keeps the old row and adds a higher-version row, which findLatestPolicy then
		// returns.
		if (policy.mode == 0) { // full download
			// remove current policy
			deleteByPolicyType(context, policy.policyType);
			ruleIds.clear();
			AppLog.logDebug(null, "full download");
		} else {
			AppLog.logDebug(null, "delta download");
		}
		
		for (Rule rule : policy.cachedRules) {
			if (rule.command == 1) { // add
				// Add appends even when the ID is already listed, so a duplicate add leaves the ID
				// there twice.
				ruleIds.add(rule.ruleId);
				if (policy.mode == 1) {
					AppLog.logDebug(null, "delta add");
				}
			} else if (rule.command == 2) { // remove
				// delete target object which has ruleId from list
				ruleIds.remove(Integer.valueOf(rule.ruleId));
				if (policy.mode == 1) {
					AppLog.logDebug(null, "delta remove");
				}
			} else if (rule.command == 3) { // overwrite
				if (policy.mode == 1) {
					AppLog.logDebug(null, "delta overwrite");
				}
			}
		}
		policy.ruleIds = ruleIds;
		
		ContentValues values = toContentValues(policy);
		Uri uri = context.getContentResolver().insert(PolicyContract.contentUri, values);
		AppLog.logVerbose("bgcontrol Policy", "insertIntoDb() " + policy.toString() + ", uri = " + uri.toString());

		// Rule insert
		Rule.insertRules(context, policy.cachedRules); 

		// RuleGroup insert
		RuleGroupDao.insertRuleGroups(context, policy.cachedRuleGroups);
	}

	/**
	 * Check the policy version and then Download Policy
	 */
	public static boolean downloadPolicy(Context context, AomPushMessage pushMessage) {
		// Index i is the policy type: 0 common, 1 common limit, 2 group limit, 3 congestion. urls
		// must be at least as long as versions.
		AppLog.logVerbose("bgcontrol Policy", "downloadPolicy() " + (pushMessage.test == 1 ? "test mode" : "normal mode"));
		boolean isDownloaded = false;
		for (int i = 0; i < pushMessage.versions.length; i++) {
			if (pushMessage.urls[i] == null) {
				if (i == 0) {
					AppLog.logVerbose(null, "common policy url is null");
				} else if (i == 1) {
					AppLog.logVerbose(null, "common limit policy url is null");
				} else if (i == 2) {
					AppLog.logVerbose(null, "group limit policy url is null");
				} else if (i == 3) {
					AppLog.logVerbose(null, "congestion policy url is null");
				}
				continue;
			}
			int newVersion = pushMessage.versions[i];
			int oldVersion = Policy.getPolicyVersion(context, i);
			// Outside test mode, a version that is not newer is skipped. Example: stored 5 and
			// pushed 5 skips, while pushed 6 downloads.
			if (pushMessage.test != 1 && newVersion <= oldVersion) {
				if (i == 0) {
					AppLog.logDebug(null, "common policy newVersion = " + newVersion + ", oldVersion = " + oldVersion + " don't download!");
				} else if (i == 1) {
					AppLog.logDebug(null, "common limit policy newVersion = " + newVersion + ", oldVersion = " + oldVersion + " don't download!");
				} else if (i == 2) {
					AppLog.logDebug(null, "group limit policy newVersion = " + newVersion + ", oldVersion = " + oldVersion + " don't download!");
				} else if (i == 3) {
					AppLog.logDebug(null, "congestion policy newVersion = " + newVersion + ", oldVersion = " + oldVersion + " don't download!");
				}
				continue;
			}
			// A delta request is made only for a step of exactly one version. Stored 5 and pushed
			// 6 gives a delta, pushed 8 gives a full download, and test mode always gives a full
			// download.
			boolean isDelta = true;
			
			if (pushMessage.test != 1) {
				int currentVersion = Policy.getPolicyVersion(context, i);
				if (pushMessage.versions[i] - currentVersion > 1) {
					isDelta = false;
				}
			} else {
				isDelta = false; // test mode
			}

			HttpsHelper downloader = new HttpsHelper(context);
			String jsonString = null;
			// Type 2 is always requested in full. Whether the response replaces or merges is
			// decided by its own mode field in insertPolicy, not by isDelta.
			if (i != 2) {
				jsonString = downloader.downloadPolicy(pushMessage.urls[i], isDelta);
			} else {
				jsonString = downloader.downloadPolicy(pushMessage.urls[i], false);
			}
			
			// A null or empty body, or a JSON error, only skips this type. isDownloaded becomes
			// true once any type is stored.
			if (jsonString != null && jsonString.length() > 0) {
				try {
					Policy policy = parsePolicy(context, jsonString);
					insertPolicy(context, policy);
					isDownloaded = true;
					if (i == 0) {
						AppLog.logDebug(null, "download common policy");
					} else if (i == 1) {
						AppLog.logDebug(null, "download common limit policy");
					} else if (i == 2) {
						AppLog.logDebug(null, "download group limit policy");
					} else {
						AppLog.logDebug(null, "download congestion policy");	
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				AppLog.logError("bgcontrol Policy", "httpHelper.downloadPolicy() == null, type = " + i);
			}
		}
		
		return isDownloaded;
	}
	
	/**
	 * find latest policy version
	 */
	public static int getPolicyVersion(Context context, int policyType) {
		Policy policy = null;

		Uri u = PolicyContract.contentUri;
		String[] p = PolicyContract.projection;
		String s = "policy_type=?";
		String[] args = {String.valueOf(policyType)};
		String o = "version DESC"; // latest version is first place
		
		Cursor c = context.getContentResolver().query(u, p, s, args, o);
		if (c.moveToFirst()) {
			policy = new Policy(c);
		}
		c.close();
		return policy == null ? 0 : policy.version;
	}

	/**
	 * Set Next Month Alarm on the first day of next month
	 */
	public static void scheduleNextMonthAlarm(Context context) {
		AppLog.logVerbose("bgcontrol Policy", "setNextMonthAlarm()");

		// get saved year, month
		UserState prefState = new UserState(context);
		int saved_year = prefState.getYear();
		int saved_month = prefState.getMonth();
		
		// get current year, month (month is zero-based)
		Calendar today = Calendar.getInstance();
		int current_year = today.get(Calendar.YEAR);
		int current_month = today.get(Calendar.MONTH);

		// reset monthly usage using some conditions
		if (saved_year * 12 + saved_month < current_year * 12 + current_month) {
			AppLog.logVerbose("bgcontrol Policy", "saved < current resetState() year = " + current_year + ", month = " + current_month);
			Policy.resetMonthlyUsage(context);
    	} else if (saved_year * 12 + saved_month == current_year * 12 + current_month) {
    		AppLog.logVerbose("bgcontrol Policy", "saved == current year = " + current_year + ", month = " + current_month);
    	} else if (saved_year * 12 + saved_month > current_year * 12 + current_month) {
    		AppLog.logVerbose("bgcontrol Policy", "saved > current savedYear = " + saved_year
    				+ ", savedMonth = " + saved_month
    				+ ", year = " + current_year
    				+ ", month = " + current_month);
    	}
		
		// save current year, month
		prefState.setYear(current_year);
		prefState.setMonth(current_month);

		// set alarm for next month
		current_month++;
		// Calendar months are zero-based, so month 11 rolls over to month 0 of the next year.
		if (current_month > 11) {
			current_year = current_year + 1;
			current_month = 0;
		}

		// Sets midnight on day 1 in the local time zone; milliseconds keep the value read from
		// getInstance.
		today.set(current_year, current_month, 1, 0, 0, 0);
		long time = today.getTimeInMillis();

		AppLog.logVerbose("bgcontrol Policy", "Next month trigger at " + new Date(time).toString());

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending month intent, so
		// only one month alarm stays pending. onMonthChanged reschedules it after it fires.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, new Intent("com.skt.apra.action.MONTH_CHANGED"), PendingIntent.FLAG_CANCEL_CURRENT);
		
		// One shot alarm
		am.set(AlarmManager.RTC_WAKEUP, time, sender);// Wakeup Alarm
	}

	/**
	 * Never returns null: a loaded policy always has a list, and otherwise a new empty list is
	 * returned. insertPolicy modifies the returned list in place.
	 */
	public static ArrayList<Integer> getPolicyRules(Context context, int policyType) {
		Policy policy = findLatestPolicy(context, policyType);
		if (policy != null) {
			return policy.ruleIds;
		} else {
			ArrayList<Integer> ruleIds = new ArrayList<Integer>();
			return ruleIds;
		}
	}
	
	private void onMonthChanged(Context context) {
		resetMonthlyUsage(context);
		Policy.scheduleNextMonthAlarm(context);
	}
	
	// call when monthly charging is happened
	private static void resetMonthlyUsage(Context context) {
		UserState prefState = new UserState(context);
		prefState.setDataUsageState(0);
    	if (prefState.getAppliedPolicy() != prefState.getUpdateState()) {
			Intent intent = new Intent("com.skt.apra.action.DATA_USAGE_STATE_CHARGED");
			context.startService(intent);
			AppLog.logDebug(null, "data monthly charged");
    	}
	}
	
	/**
	 * set Rule using Policy rule IDs
	 */
	public static void applyPolicy(Context context, int applyingPolicy) {
		AppLog.logError("bgcontrol Policy", "applyPolicy() applyingPolicy = " + applyingPolicy);
		UserState prefState = new UserState(context);
		ArrayList<Integer> appliedRules = new ArrayList<Integer>();
		
		switch (applyingPolicy) {
		case 1: // common policy
			Policy commonPolicy = Policy.findLatestPolicy(context, 0);
			if (commonPolicy != null && commonPolicy.ruleIds != null) {
				for (int ruleId : commonPolicy.ruleIds) {
					Rule.setRule(context, ruleId, false);
					appliedRules.add(ruleId);
				}
			}
			AppLog.logDebug(null, "set common policy");
			
			break;
		case 2: // limit policy
			// insert REJECT rule
			Iptables.rejectBackgroundAllUids(context);
			Policy limitedPolicy = Policy.findLatestPolicy(context, 1);
			if (limitedPolicy != null && limitedPolicy.ruleIds != null) {
				for (int ruleId : limitedPolicy.ruleIds) {
					Rule.setRule(context, ruleId, false);
					appliedRules.add(ruleId);
				}
			}
			
			Policy groupLimitPolicy = Policy.findLatestPolicy(context, 2);
			if (groupLimitPolicy != null && groupLimitPolicy.ruleIds != null) {
				for (int ruleId : groupLimitPolicy.ruleIds) {
					Rule.setRule(context, ruleId, false);
					appliedRules.add(ruleId);
				}
			}
			
			AppLog.logDebug(null, "set limit policy");
			break;
        case 3: // congestion policy
    		int policyId = prefState.getCongestionPolicyId();
    		int ruleGroupId = prefState.getCongestionPolicyRuleGroupId();
    		int duration = prefState.getCongestionPolicyDuration();
    		
    		// A duration below 1 records no policy (0) and returns before anything is set, so
    		// applied policy 3 is never recorded in this case.
    		if (duration < 1) {
    			AppLog.logError("bgcontrol Policy", "duration < 1, setAppliedPolicy(NO_POLICY)");
    			prefState.setAppliedPolicy(0);
    			return;
    		}

    		String cellId = prefState.getCongestionPolicyCellId();
    		// Started with service_on true; cancelPolicy sends false to the same component to
    		// stop it.
    		if (cellId != null) {
    			Intent startIntent = new Intent(context, CellIdReceiver.class);
    			// use 'start service'
    			startIntent.putExtra("service_on", true);
    			context.startService(startIntent);
    			AppLog.logVerbose("bgcontrol Policy", "startService() CellIdReceiver");
    		} else {
    			AppLog.logError("bgcontrol Policy", "Cell ID is null. CellIdReceiver is not started");
    		}
			
    		// The group is looked up by the policy ID and rule group ID saved in UserState. When
    		// it is missing, only an error is logged, but applied policy 3 is still recorded
    		// below.
    		RuleGroup ruleGroup = RuleGroupDao.loadRuleGroup(context, policyId, ruleGroupId);
    		if (ruleGroup != null) {
    			// restrictState 1 rejects background traffic for all UIDs and 2 rejects foreground
    			// traffic; other values insert no REJECT entry.
    			switch (ruleGroup.restrictState) {
    			case 1: // Restrict
        			// insert REJECT rule
        			Iptables.rejectBackgroundAllUids(context);	
    				break;
    			case 2: // Suspend
        			// insert REJECT rule
        			Iptables.rejectForegroundAllUids(context);
    				break;
    			default:
                    break;
    			}
    			
    			// set rules
    			for (int ruleId : ruleGroup.ruleIds) {
        			Rule.setRule(context, ruleId, false);
        			appliedRules.add(ruleId);
    			}
    			AppLog.logDebug(null, "set congestion policy");

    			// start congestion policy disable alarm
    			setCongestionDisableAlarm(context, duration);

    			ToastPoster.create(context, "Set congestion policy.", Toast.LENGTH_SHORT).show();
    		} else {
    			AppLog.logError("bgcontrol Policy", "ruleGroup == null");
    		}
			break;
		default:
			break;
		}

		prefState.setAppliedPolicy(applyingPolicy);

		// log
		String sAppliedRules = "";
		for (int appliedRule : appliedRules) {
			sAppliedRules = sAppliedRules + String.valueOf(appliedRule) + ", ";
		}
		AppLog.logVerbose("bgcontrol Policy", "appliedRules = " + sAppliedRules);
	}
	
    /**
     * Cancellation matches the alarm set in setCongestionDisableAlarm by its action and request
     * code 0; the extra is not part of that match.
     */
    private static void cancelCongestionDisableAlarm(Context context) {
		AppLog.logVerbose("bgcontrol Policy", "cancelCongestionPolicyDisableAlarm()");
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, new Intent("com.skt.apra.action.DISABLE_CONGESTION_POLICY"), PendingIntent.FLAG_CANCEL_CURRENT);
		am.cancel(sender);
    }
	
	/**
	 * cancel Rule using Policy rule IDs
	 */
	public static void cancelPolicy(Context context, int appliedPolicy) {
		AppLog.logError("bgcontrol Policy", "cancelPolicy() appliedPolicy = " + appliedPolicy);

    	cancelCongestionDisableAlarm(context);
		
		switch (appliedPolicy) {
		case 1: // common policy
			Policy commonPolicy = Policy.findLatestPolicy(context, 0);
			if (commonPolicy != null && commonPolicy.ruleIds != null) {
				for (int ruleId : commonPolicy.ruleIds) {
					Rule.cancelRule(context, ruleId);
				}
			}
			break;
		case 2: // limit policy
    		Policy limitedPolicy = Policy.findLatestPolicy(context, 1);
			if (limitedPolicy != null && limitedPolicy.ruleIds != null) {
				for (int ruleId : limitedPolicy.ruleIds) {
					Rule.cancelRule(context, ruleId);
				}
			}

			Policy groupLimitPolicy = Policy.findLatestPolicy(context, 2);
			if (groupLimitPolicy != null && groupLimitPolicy.ruleIds != null) {
				for (int ruleId : groupLimitPolicy.ruleIds) {
					Rule.cancelRule(context, ruleId);
				}
			}

			// delete REJECT rule
			Iptables.unrejectBackgroundAllUids(context);
			break;
        case 3: // congestion policy
			// Delete using policy information...
    		UserState pref = new UserState(context);
    		int policyId = pref.getCongestionPolicyId();
    		int ruleGroupId = pref.getCongestionPolicyRuleGroupId();
    		// cellId is read before the settings are cleared below, so the code can still tell
    		// whether CellIdReceiver needs stopping.
    		String cellId = pref.getCongestionPolicyCellId();

    		RuleGroup ruleGroup = RuleGroupDao.loadRuleGroup(context, policyId, ruleGroupId);
    		if (ruleGroup != null) {
				for (int ruleId : ruleGroup.ruleIds) {
					Rule.cancelRule(context, ruleId);
				}

    			switch (ruleGroup.restrictState) {
    			case 1: // Restrict
        			// delete REJECT rule
        			Iptables.unrejectBackgroundAllUids(context);
    				break;
    			case 2: // Suspend
        			// delete REJECT rule
        			Iptables.unrejectForegroundAllUids(context);
    				break;
				default:
					break;
    			}

    		} else {
    			AppLog.logError("bgcontrol Policy", "ruleGroup == null");
    		}
    		
    		// reset setting value
			pref.setCongestionPolicyId(0);
			pref.setCongestionPolicyRuleGroupId(0);
			pref.setCongestionPolicyDuration(0);
			pref.setCongestionPolicyCellId(null);
			pref.setCongestionPolicyCellCoverage(0);
			
			if (cellId != null) {
    			Intent startIntent = new Intent(context, CellIdReceiver.class);
    			// use 'stop service'
    			startIntent.putExtra("service_on", false);
    			context.startService(startIntent);
    			AppLog.logError("bgcontrol Policy", "stopService() CellIdReceiver");
    		}
			break;
		default:
			break;
		}
		
		// Every path records no policy (0), including unknown values.
		UserState prefState = new UserState(context);
		prefState.setAppliedPolicy(0);
	}
	
	/**
	 * Delete policy from database
	 */
	private static void deleteByPolicyType(Context context, int policyType){
		ContentResolver resolver = context.getContentResolver();
		String s = "policy_type=?";
		String[] args = {String.valueOf(policyType)};
		int rows = resolver.delete(PolicyContract.contentUri, s, args);
		AppLog.logVerbose("bgcontrol Policy", "deleteByPolicyType() rows = " + rows);
	}

	/**
	 * Set Congestion Policy Disable Alarm
	 */
	private static void setCongestionDisableAlarm(Context context, int duration) {
		AppLog.logVerbose("bgcontrol Policy", "setCongestionPolicyDisableAlarm()");

		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Example: a duration of 600 sets the trigger 600000 ms from now.
		long triggerTime = System.currentTimeMillis() + (duration * 1000L);
		UserState userState = new UserState(context);
		String sessionId = userState.getSessionId();
		int messageId = 0;
		int congestionPolicyId = userState.getCongestionPolicyId();
		int ruleGroupId = userState.getCongestionPolicyRuleGroupId();
		
		// Format is session;message;policy:group;0. Example: session s1, policy 7, group 2 gives
		// "s1;0;7:2;0".
		String message = sessionId + ";" + messageId + ";" + congestionPolicyId + ":" + ruleGroupId + ";" + 0;
		Intent alarmintent = new Intent("com.skt.apra.action.DISABLE_CONGESTION_POLICY");
		alarmintent.putExtra("extra.MESSAGE", message.trim());
		PendingIntent disablePendingIntent = PendingIntent.getBroadcast(context, 0, alarmintent, PendingIntent.FLAG_CANCEL_CURRENT);
		alarmMgr.set(AlarmManager.RTC_WAKEUP, triggerTime, disablePendingIntent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		AppLog.logVerbose("bgcontrol Policy", "onReceive() " + action);

		if (action.equals("com.skt.apra.action.DISABLE_CONGESTION_POLICY")) {
			// disable congestion policy
			UserState userState = new UserState(context);
			if (userState.getAppliedPolicy() == 3) {
				Intent startServiceIntent = new Intent("com.skt.apra.action.AOM_PUSH_RECEIVED");
				String message = intent.getStringExtra("extra.MESSAGE");
				startServiceIntent.putExtra("extra.MESSAGE", message);
				context.startService(startServiceIntent);
				ToastPoster.create(context, "Time out! Cancel congestion policy.", Toast.LENGTH_SHORT).show();
			}
		} else if (action.equals("com.skt.apra.action.MONTH_CHANGED")) {
			onMonthChanged(context);
		}
	}
}
