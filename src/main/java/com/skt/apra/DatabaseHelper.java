/*
 * Creates and versions the local SQLite file "apra.sqlite". It holds policies, their rule groups,
 * rules, and the uid, IP and schedule entries attached to each rule. onCreate builds all six
 * tables, and uids, ips and schedules each point back to rules through rule_id. Any version change
 * runs onUpgrade, which drops every table and rebuilds it, so stored rows are discarded rather
 * than migrated.
 */
package com.skt.apra;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DatabaseHelper extends SQLiteOpenHelper {

	public DatabaseHelper(Context context) {
		// Schema version 10. Raising it makes onUpgrade run on devices with an older file, and
		// that wipes all stored policies.
		super(context, "apra.sqlite", null, 10);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Rule ids, rules and rule groups are kept as TEXT inside a policy row, so these lists
		// live in a single column rather than in join rows.
		db.execSQL("CREATE TABLE policies (_id INTEGER PRIMARY KEY,"
                + "policy_id INTEGER," + "scheme TEXT, version INTEGER, date TEXT, policy_type INTEGER, mode INTEGER, rule_ids TEXT, rules TEXT," + "rule_groups TEXT)");
        db.execSQL("CREATE TABLE rule_groups (_id INTEGER PRIMARY KEY,"
                + "policy_id INTEGER," + "rule_group_id INTEGER,"
                + "restrict_state INTEGER," + "rule_ids TEXT)");

        db.execSQL("CREATE TABLE rules (_id INTEGER PRIMARY KEY,"
                + "rule_id INTEGET," + " command INTEGER,"
                + " action INTEGER," + " process_state INTEGER,"
                + " network_interface INTEGET," + " targets TEXT,"
                + " schedules TEXT)");
        // Each uid row belongs to one rule through rule_id. The minimum, maximum and
        // is_version_available columns sit beside the package name and uid.
        db.execSQL("CREATE TABLE uids ("
                + "_id INTEGER PRIMARY KEY,"
                + "rule_id INTEGET,"
                + " package_name TEXT,"
                + " action INTEGER,"
                + " uid INTEGER,"
                + " process_state TEXT,"
                + " network_interface TEXT,"
                + " minimum INTEGER,"
                + " maximum INTEGER,"
                + " is_version_available INTEGER,"
                + " is_appended INTEGER," 
                + " FOREIGN KEY ("
                + "rule_id"
                + ") REFERENCES " 
                + "rules"
                + " (" 
                + "rule_id"
                + ")"
                + ")");
        // Each ips row holds the pieces of a single packet-filter entry for a rule: table, chain,
        // interface, address, mask, port, protocol and target. is_appended is stored with it.
        db.execSQL("CREATE TABLE ips ("
                + "_id INTEGER PRIMARY KEY,"
                + "rule_id INTEGET,"
                + " iptables TEXT," 
                + " chain TEXT," 
                + " network_interface TEXT," 
                + " ip_address TEXT," 
                + " mask TEXT," 
                + " port TEXT,"
                + " protocol TEXT,"
                + " target TEXT,"
                + " is_appended INTEGER," 
                + " FOREIGN KEY (" 
                + "rule_id" 
                + ") REFERENCES " 
                + "rules"
                + " (" 
                + "rule_id"
                + ")"
                + ")");
		// Each schedules row gives a rule a start and end, a cron string and a duration.
		db.execSQL("CREATE TABLE schedules ("
                + "_id INTEGER PRIMARY KEY,"
                + "rule_id INTEGET," 
                + " start INTEGER,"
                + " end INTEGER,"
                + " cron TEXT,"
                + " duration INTEGER," 
                + " FOREIGN KEY (" 
                + "rule_id" 
                + ") REFERENCES " 
                + "rules"
                + " (" 
                + "rule_id"
                + ")" 
                + ")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only a version-1 database also had the installedPackages table, so only that case drops
		// it.
		if (oldVersion == 1) {
			db.execSQL("DROP TABLE IF EXISTS installedPackages");
		}

		db.execSQL("DROP TABLE IF EXISTS policies");
        db.execSQL("DROP TABLE IF EXISTS rule_groups");
        db.execSQL("DROP TABLE IF EXISTS rules");
        db.execSQL("DROP TABLE IF EXISTS uids");
        db.execSQL("DROP TABLE IF EXISTS ips");
        db.execSQL("DROP TABLE IF EXISTS schedules");
		
		// After every table is dropped, the tables are rebuilt empty with the current schema.
		onCreate(db);
	}
}
