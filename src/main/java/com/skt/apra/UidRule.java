/*
 * Keeps per-app network rules in the uid_rule content provider and applies them to iptables as
 * packages are installed, updated and removed. parseRules turns a policy's JSON target list into
 * rules, and insertRules resolves each package's uid and checks its version window before storing
 * the row. appendRules and deleteRules then apply or remove the iptables entries for every row of
 * one rule id. As a receiver, the class handles package broadcasts: it rewrites the uid and
 * version flag of the stored rows and reapplies rules according to the policy recorded in
 * UserState. Rows are read back through the cursor constructor and updated by their provider row
 * id.
 */
package com.skt.apra;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;

import com.skt.apra.iptables.Iptables;
import com.skt.apra.log.AppLog;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One per-app network rule, built from policy JSON or from a uid_rule row.
 */
public class UidRule extends BroadcastReceiver {
	/**
	 * Provider row id, set only by the cursor constructor; updateRule addresses the row by it, so
	 * rules parsed from JSON keep 0 and must not be updated.
	 */
	int rowId;
	/**
	 * Groups all rows created from one policy rule; appendRules, deleteRules and the package
	 * handlers look rows up or report matches by it.
	 */
	int ruleId;
	public String packageName;
	public int action;
	/**
	 * -1 while the package is not installed or has been removed; appendRule and deleteRule act
	 * only when it falls in the application uid range.
	 */
	public int uid;
	public int processState;
	public String interfaceName;
	public int minVersion;
	public int maxVersion;
	/**
	 * True when the installed versionCode lies inside minVersion..maxVersion, where a bound of 0
	 * means no limit on that side.
	 */
	boolean versionAvailable;
	/**
	 * Set once appendRule has passed the rule to Iptables.appendPolicy, and cleared by deleteRule
	 * or package removal.
	 */
	boolean appended;
	
	/**
	 * Used by the system to create the receiver.
	 */
	public UidRule() {
	}

	/**
	 * "pkg", "vcmin" and "vcmax" are required, and a missing one throws JSONException. The uid
	 * stays -1, and rowId and both flags stay at their defaults.
	 */
	public UidRule(int ruleId, int processState, int localnetwork, int action, JSONObject ruleJson)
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
	public UidRule(Cursor cursor) {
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
    
    /**
     * rowId is not put, so an insert lets the provider assign it, and updateRule selects the row
     * through the URI instead. Booleans are stored as 1 or 0, which the cursor constructor reads
     * back as nonzero equals true.
     */
    private static ContentValues createContentValues(UidRule uidRule) {
        AppLog.logVerbose("bgcontrol UidRule", "createContentValues(" + uidRule.toString() + ")");
        
        ContentValues cv = new ContentValues(UidRuleContract.COLUMN_COUNT);
        
        cv.put("rule_id", uidRule.ruleId);
        cv.put("package_name", uidRule.packageName);
        cv.put("action", uidRule.action);
        cv.put("uid", uidRule.uid);
        cv.put("process_state", uidRule.processState);
        cv.put("network_interface", uidRule.interfaceName);
        cv.put("minimum", uidRule.minVersion);         
        cv.put("maximum", uidRule.maxVersion);         
        cv.put("is_version_available", uidRule.versionAvailable ? 1 : 0);         
        cv.put("is_appended", uidRule.appended ? 1 : 0);
             
        return cv;
    }        
    
    /**
     * targets must be JSON array text. Entries whose "pkg" is missing or null are skipped, but a
     * kept entry without vcmin or vcmax throws and aborts the whole parse. The list is never null
     * and holds UidRule objects with uid -1 and rowId 0, which are not yet stored.
     */
    public static ArrayList parseRules(int ruleId, int processState, int networkInterface, int action, String targets) throws JSONException {
        JSONArray ja = new JSONArray(targets);      
        
        ArrayList uidRules = new ArrayList();
        
        for (int i = 0; i < ja.length(); i++) {
            JSONObject jo = ja.getJSONObject(i);
            if (!jo.isNull("pkg")) {
                uidRules.add(new UidRule(ruleId, processState, networkInterface, action, jo));
            }
        }
        return uidRules;
    }
    
    /**
     * Returns null rather than an empty list when no row has this rule id, so callers check for
     * null before iterating.
     */
    public static ArrayList loadRulesByRuleId(Context context, int ruleId) {
        ArrayList uidRules = null;
        
        String[] selectionArgs = { String.valueOf(ruleId) };
                
        Cursor cursor = context.getContentResolver().query(
                UidRuleContract.CONTENT_URI, UidRuleContract.COLUMNS, 
                "rule_id=?", selectionArgs, null);
        
        if (cursor.moveToFirst()) {
            uidRules = new ArrayList();
            do {
                uidRules.add(new UidRule(cursor));
            } while(cursor.moveToNext());
        }
        
        cursor.close();
        
        return uidRules;
    }
    
    /**
     * Same as loadRulesByRuleId but matches on package name, returning null when the package has
     * no rows.
     */
    public static ArrayList loadRulesByPackage(Context context, String packageName) {
        ArrayList uidRules = null;
        
        String[] selectionArgs = { packageName };
                
        Cursor cursor = context.getContentResolver().query(
                UidRuleContract.CONTENT_URI, UidRuleContract.COLUMNS, 
                "package_name=?", selectionArgs, null);
        
        if (cursor.moveToFirst()) {
            uidRules = new ArrayList();
            do {
                uidRules.add(new UidRule(cursor));
            } while(cursor.moveToNext());
        }
        
        cursor.close();
        
        return uidRules;
    }
    
    private void initAomPush(Context context) {
        AomPushReceiver.initialize(context);
    }
        
    /**
     * Fills uid and versionAvailable on the passed object from the installed package before
     * inserting it. If the package is not installed, the row is still stored with uid -1 and
     * versionAvailable false, so a later install can fill it in through handlePackageAdded.
     */
    private static void insertRule(Context context, UidRule uidRule) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(uidRule.packageName, 0);
            uidRule.uid = pi.applicationInfo.uid;
            int versionCode = pi.versionCode;
            // Example: min 100 and max 0 with versionCode 150 passes, since 0 lifts the upper
            // bound; min 100 and max 120 with versionCode 150 fails, leaving the flag false.
            if (((versionCode >= uidRule.minVersion) || (uidRule.minVersion == 0))
                    && ((versionCode <= uidRule.maxVersion) || (uidRule.maxVersion == 0))) {
                uidRule.versionAvailable = true;
            }
            AppLog.logVerbose("bgcontrol UidRule", "versionCode = " + pi.versionCode);
        } catch (NameNotFoundException e) {
            AppLog.logVerbose("bgcontrol UidRule", "NameNotFoundException");
        }
        
        ContentValues cv = UidRule.createContentValues(uidRule);         
        Uri uri = context.getContentResolver().insert(UidRuleContract.CONTENT_URI, cv);
        
        AppLog.logVerbose("bgcontrol UidRule", "insertIntoDb() uidRule = " + uidRule.toString() + ", uri = " + uri);
    }
    
    /**
     * Rewrites every stored row for the newly installed package with its uid and a fresh version
     * check, collecting the rule ids whose window matches. Then, depending on the applied policy
     * in UserState, it reapplies the first matching rule through Rule.setRule or falls back to
     * blocking the uid in iptables.
     */
    public static void handlePackageAdded(Context context, String packageName, int uid) {
        AppLog.logVerbose("bgcontrol UidRule", "handlePackageAdded() packageName = "
                    + packageName + ", uid = " + uid);

        UserState us = new UserState(context);

        PackageManager pm = context.getPackageManager();
        
        ArrayList availableRuleIds = new ArrayList();
        ArrayList uidRules = loadRulesByPackage(context, packageName);
        if (uidRules != null) {
            Iterator iter = uidRules.iterator();
            while (iter.hasNext()) {
                UidRule uidRule = (UidRule)iter.next();
                try {
                    // The uid comes from the broadcast, not from the PackageManager lookup.
                    uidRule.uid = uid;                    
                    // If the lookup throws, the row is left unchanged, because updateRule is
                    // inside the same try block.
                    int versionCode = pm.getPackageInfo(packageName, 0).versionCode;
                    if (((versionCode >= uidRule.minVersion) || (uidRule.minVersion == 0))
                                && ((versionCode <= uidRule.maxVersion) || (uidRule.maxVersion == 0))) {
                        uidRule.versionAvailable = true;
                        availableRuleIds.add(uidRule.ruleId);
                        
                    } else {
                    	// Cleared explicitly so that a flag left true in an older row is not
                    	// carried over to a version outside the window.
                    	uidRule.versionAvailable = false;
                    }
                    updateRule(context, uidRule);
                } catch (NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        
        switch (us.getAppliedPolicy()) {
            // Policy 1: only the first available rule id that is also among policy 0's rules is
            // passed to Rule.setRule, and no iptables fallback applies when none matches.
            case 1:
                ArrayList onRuleIds0 = Policy.getPolicyRules(context, 0);
                
                Iterator iter1 = availableRuleIds.iterator();
                while (iter1.hasNext()) {
                    Integer ruleId = (Integer)iter1.next();         
                    if (onRuleIds0.contains(ruleId)) {
                        Rule.setRule(context, ruleId, false);
                        break;
                    }
                }
                break;

            // Policy 2: the first rule id found in policy 1's or policy 2's rules wins; otherwise
            // all traffic for the uid is rejected.
            case 2:
                ArrayList onRuleIds1 = Policy.getPolicyRules(context, 1);
                ArrayList onRuleIds2 = Policy.getPolicyRules(context, 2);
                
                int ruleId = 0;
                iter1 = availableRuleIds.iterator();
                while (iter1.hasNext()) {
                    Integer i = (Integer)iter1.next();
                    if ((onRuleIds1.contains(i)) || (onRuleIds2.contains(i))) {
                        ruleId = i.intValue();
                        break;
                    }
                }
                
                // 0 stands for "no match", so a rule whose id is 0 would take the reject branch.
                if (ruleId != 0) {
                    Rule.setRule(context, ruleId, false);
                } else {
                    Iptables.rejectUid(uid);
                }
                
                break;

            // Policy 3 uses the current congestion rule group from UserState; when no group loads,
            // nothing is done.
            case 3:
                RuleGroup ruleGroup = RuleGroupDao.loadRuleGroup(context, 
                        us.getCongestionPolicyId(), us.getCongestionPolicyRuleGroupId());
                if (ruleGroup != null) {

                    ruleId = 0;                    
                    iter1 = availableRuleIds.iterator();
                    while (iter1.hasNext()) {
                        Integer i = (Integer)iter1.next();
                        if (ruleGroup.ruleIds.contains(i)) {
                            ruleId = i.intValue();
                            break;
                        }
                    }

                    if (ruleId != 0) {
                        Rule.setRule(context, ruleId, false);
                    } else {
                        // With no matching rule, restrictState 1 rejects all traffic for the uid,
                        // 2 rejects only foreground traffic on rmnet+, and any other value leaves
                        // the uid alone.
                        if (ruleGroup.restrictState == 1) {
                            Iptables.rejectUid(uid);
                        } else if (ruleGroup.restrictState == 2) {
                            Iptables.rejectForegroundUid("rmnet+", uid);
                        }
                    }
                }
                break;

            default:
                break;
        }
    }
    
    /**
     * Accepts null. Each rule is inserted on its own with its own package lookup, so a missing
     * package affects only that row.
     */
    public static void insertRules(Context context, ArrayList uidRules) {
        if (uidRules != null) {
            Iterator iter = uidRules.iterator();
            while (iter.hasNext()) {
                UidRule uidRule = (UidRule)iter.next();
                insertRule(context, uidRule);
            }
        }
    }
    
    /**
     * Sets the stored AOM token to an empty string; onReceive calls this when that one package is
     * fully removed.
     */
    private void resetAomToken(Context context) {
        UserState us = new UserState(context);
        us.setAomToken("");
    }

    /**
     * Deletes the provider rows only and leaves iptables as is; deleteRules loads these same rows,
     * so it has to run before this.
     */
    public static void deleteRulesByRuleId(Context context, int ruleId) {
        ContentResolver cr = context.getContentResolver();
        
        String[] selectionArgs = { String.valueOf(ruleId) };
        
        int rows = cr.delete(UidRuleContract.CONTENT_URI, "rule_id=?", selectionArgs);
                
        AppLog.logVerbose("bgcontrol UidRule", "delete() rows = " + rows);
    }
    
    /**
     * The row is chosen only by rowId appended to the content URI, and every column is overwritten
     * from the object.
     */
    private static void updateRule(Context context, UidRule uidRule) {
        AppLog.logVerbose("bgcontrol UidRule", "update(" + uidRule.toString() + ")");
        
        ContentValues cv = createContentValues(uidRule);

        Uri uri = ContentUris.withAppendedId(UidRuleContract.CONTENT_URI, uidRule.rowId);
        context.getContentResolver().update(uri, cv, null, null);
    }

    /**
     * Like handlePackageAdded, but only rule ids whose versionAvailable flag flips are collected.
     * For example, with window 100..200, an update from 150 to 180 changes nothing, while an
     * update to 250 flips the flag to false and records the rule id. All rows are still saved with
     * the new uid either way.
     */
    public static void handlePackageReplaced(Context context, String packageName, int uid) {
        AppLog.logVerbose("bgcontrol UidRule", "handlePackageReplaced() packageName = "
                + packageName + ", uid = " + uid);
        
        PackageManager pm = context.getPackageManager();

        UserState us = new UserState(context);
        
        ArrayList changedUidRules = new ArrayList();
        ArrayList uidRules = loadRulesByPackage(context, packageName);
        if (uidRules != null) {
            Iterator iter = uidRules.iterator();
            while (iter.hasNext()) {
                UidRule uidRule = (UidRule)iter.next();
                try {
                    uidRule.uid = uid;
                    int versionCode = pm.getPackageInfo(packageName, 0).versionCode;
                    if (((versionCode >= uidRule.minVersion) || (uidRule.minVersion == 0))
                                && ((versionCode <= uidRule.maxVersion) || (uidRule.maxVersion == 0))) {
                        if (!uidRule.versionAvailable) {
                            uidRule.versionAvailable = true;
                            changedUidRules.add(uidRule.ruleId);
                        }
                    } else {
                        if (uidRule.versionAvailable) {
                            uidRule.versionAvailable = false;
                            changedUidRules.add(uidRule.ruleId);
                        }
                    }
                    UidRule.updateRule(context, uidRule);
                } catch (NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        
        // No flip means the iptables and policy state stay as they were, so the policy switch is
        // skipped.
        if (changedUidRules.isEmpty()) {
            AppLog.logError("bgcontrol UidRule", "changedUidRules.isEmpty() return");
            return;
        }
        
        switch (us.getAppliedPolicy()) {
            case 1:
                ArrayList onRuleIds0 = Policy.getPolicyRules(context, 0);
                
                Iterator iter1 = changedUidRules.iterator();
                while (iter1.hasNext()) {
                    Integer ruleId = (Integer)iter1.next();         
                    if (onRuleIds0.contains(ruleId)) {
                        Rule.setRule(context, ruleId, false);
                        break;
                    }
                }
                break;

            // The ids tested here include rules that just became unavailable, and when none is in
            // policy 1 or 2 the uid is rejected.
            case 2:
                ArrayList onRuleIds1 = Policy.getPolicyRules(context, 1);
                ArrayList onRuleIds2 = Policy.getPolicyRules(context, 2);
                
                int ruleId = 0;
                iter1 = changedUidRules.iterator();
                while (iter1.hasNext()) {
                    Integer i = (Integer)iter1.next();
                    if ((onRuleIds1.contains(i)) || (onRuleIds2.contains(i))) {
                        ruleId = i.intValue();
                        break;
                    }
                }
                
                if (ruleId != 0) {
                    Rule.setRule(context, ruleId, false);
                } else {
                    Iptables.rejectUid(uid);
                }
                
                break;

            case 3:
                RuleGroup ruleGroup = RuleGroupDao.loadRuleGroup(context, 
                        us.getCongestionPolicyId(), us.getCongestionPolicyRuleGroupId());
                if (ruleGroup != null) {

                    ruleId = 0;                    
                    iter1 = changedUidRules.iterator();
                    while (iter1.hasNext()) {
                        Integer i = (Integer)iter1.next();
                        if (ruleGroup.ruleIds.contains(i)) {
                            ruleId = i.intValue();
                            break;
                        }
                    }

                    if (ruleId != 0) {
                        Rule.setRule(context, ruleId, false);
                    } else {
                        if (ruleGroup.restrictState == 1) {
                            Iptables.rejectUid(uid);
                        } else if (ruleGroup.restrictState == 2) {
                            Iptables.rejectForegroundUid("rmnet+", uid);
                        }
                    }
                }
                break;

            default:
                break;
        }
    }
    
    /**
     * Applies every stored row of one rule id through appendRule; nothing happens when the rule
     * has no rows.
     */
    public static void appendRules(Context context, int ruleId) {
        AppLog.logVerbose("bgcontrol UidRule", "appendRule(" + ruleId + ")");
        
        ArrayList uidRules = loadRulesByRuleId(context, ruleId);
        if (uidRules != null) {
            Iterator iter = uidRules.iterator();
            while (iter.hasNext()) {
                appendRule(context, (UidRule)iter.next());
            }
        }
    }
    
    /**
     * Rows with uid -1 or a version outside the window are skipped, so they do not reach iptables.
     * The appended flag is saved so the row records that it was applied.
     */
    private static void appendRule(Context context, UidRule uidRule) {
        
        if (((uidRule.uid >= Process.FIRST_APPLICATION_UID) && (uidRule.uid <= Process.LAST_APPLICATION_UID)) 
                && uidRule.versionAvailable) {
            Iptables.appendPolicy(uidRule);
            uidRule.appended = true;
            UidRule.updateRule(context, uidRule);
        }        
    }

    /**
     * Resets each row of the removed package to uid -1 with both flags false. Iptables is touched
     * only under policy 3 when the group's restrictState is 2, where the foreground reject on
     * rmnet+ for the old uid is removed.
     */
    public static void handlePackageRemoved(Context context, String packageName, int uid) {
        AppLog.logVerbose("bgcontrol UidRule", "handlePackageRemoved() packageName = "
                + packageName + ", uid = " + uid);
        
        UserState us = new UserState(context);
        
        ArrayList uidRules = loadRulesByPackage(context, packageName);
        if (uidRules != null) {
            Iterator iter = uidRules.iterator();
            while (iter.hasNext()) {
                UidRule uidRule = (UidRule)iter.next();
                uidRule.uid = -1;
                uidRule.versionAvailable = false;
                uidRule.appended = false;
                updateRule(context, uidRule);
            }
        }
        
        switch (us.getAppliedPolicy()) {
            case 3:
                RuleGroup ruleGroup = RuleGroupDao.loadRuleGroup(context, 
                        us.getCongestionPolicyId(), us.getCongestionPolicyRuleGroupId());
                if (ruleGroup != null) {
                    if (ruleGroup.restrictState == 2) {
                        Iptables.unrejectForegroundUid("rmnet+", uid);
                    }
                }
                break;

            default:
                break;
        }

    }

    /**
     * Counterpart of appendRules: loads the rows of one rule id and passes each to deleteRule.
     */
    public static void deleteRules(Context context, int ruleId) {
        AppLog.logVerbose("bgcontrol UidRule", "deleteRule(" + ruleId + ")");
        
        ArrayList uidRules = loadRulesByRuleId(context, ruleId);
        if (uidRules != null) {
            Iterator iter = uidRules.iterator();
            while (iter.hasNext()) {
                deleteRule(context, (UidRule)iter.next());
            }
        }
    }
            
    /**
     * Uses the same uid and version test as appendRule. Iptables.removePolicy is called only for
     * action 1, but the appended flag is cleared and saved for any action.
     */
    private static void deleteRule(Context context, UidRule uidRule) {
        
        if (((uidRule.uid >= Process.FIRST_APPLICATION_UID) && (uidRule.uid <= Process.LAST_APPLICATION_UID)) 
                && uidRule.versionAvailable) {
            if (uidRule.action == 1) {
                Iptables.removePolicy(uidRule);
            }
            uidRule.appended = false;                
            UidRule.updateRule(context, uidRule);
        }
    }

    @Override
	public void onReceive(Context context, Intent intent) {

    	String action = intent.getAction();
    	AppLog.logVerbose("bgcontrol UidRule", "onReceive() " + action);
		if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
			// A missing EXTRA_UID gives 0, which is outside the application range, so the handler
			// below is skipped.
			int uid = intent.getIntExtra(Intent.EXTRA_UID, 0);
			boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
			Uri data = intent.getData();
			// The data URI of a package broadcast is "package:<name>", so the scheme-specific part
			// is the package name.
			String name = data.getEncodedSchemeSpecificPart();
					
			// An update also delivers an added broadcast with EXTRA_REPLACING true; it is ignored
			// here because ACTION_PACKAGE_REPLACED is handled below.
			if (!replacing) {
                if ((uid >= Process.FIRST_APPLICATION_UID) && (uid <= Process.LAST_APPLICATION_UID)) {
                    AppLog.logDebug("bgcontrol UidRule", "PACKAGE_ADDED :  EXTRA_UID = "
                            + uid + ", EXTRA_REPLACING = " + replacing + ", name = "
                            + name);

                    handlePackageAdded(context, name, uid);
                }
                
                // Checked apart from the uid range, so this package triggers initAomPush even when
                // the handler above is skipped.
                if ("com.skt.skaf.OA00199800".equals(name)) {
                    initAomPush(context);
                }
            }
		} else if (action.equals(Intent.ACTION_PACKAGE_FULLY_REMOVED)) {
			Uri data = intent.getData();
			String name = data.getEncodedSchemeSpecificPart();
			int uid = intent.getIntExtra(Intent.EXTRA_UID, 0);
                        
            if ((uid >= Process.FIRST_APPLICATION_UID) && (uid <= Process.LAST_APPLICATION_UID)) {
                AppLog.logVerbose("bgcontrol UidRule", "ACTION_PACKAGE_FULLY_REMOVED EXTRA_UID = "
                        + uid + ", name = " + name);

                handlePackageRemoved(context, name, uid);
            }
            
            if ("com.skt.skaf.OA00199800".equals(name)) {
                resetAomToken(context);
            }
        } else if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
            Uri data = intent.getData();
            String name = data.getEncodedSchemeSpecificPart();
            int uid = intent.getIntExtra(Intent.EXTRA_UID, 0);

            if ((uid >= Process.FIRST_APPLICATION_UID) && (uid <= Process.LAST_APPLICATION_UID)) {
                AppLog.logVerbose("bgcontrol UidRule", "ACTION_PACKAGE_REPLACED EXTRA_UID = "
                        + uid + ", name = " + name);

                handlePackageReplaced(context, name, uid);
            }
        }
    }
    
}
