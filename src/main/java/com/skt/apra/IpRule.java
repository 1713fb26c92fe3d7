/*
 * Holds one iptables rule entry, built either from a server JSON object or from a row of the
 * ip_rule provider table. It carries the chain, interface, address, port and target that IpRuleDao
 * stores and hands to Iptables. The JSON path maps numeric codes to strings, while the cursor path
 * reads columns by fixed index in IpRuleContract.projection order.
 */
package com.skt.apra;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class IpRule {
	/**
	 * Provider _ID; set only from a cursor and used by IpRuleDao.updateRule to address the row.
	 */
	int rowId;
	public int ruleId;
	public boolean appended;
	public int foreground;
	
	/**
	 * Not stored in the provider; IpRuleDao sets " -A" or " -D" on it just before calling
	 * Iptables.
	 */
	public String command;
	public String tool;
	public String chain;
	public String networkInterface;
	public String ipAddress;
	public String mask;
	public String port;
	public String protocol;
	public String target;
	
	/**
	 * networkInterface 0 maps to "rmnet+", 1 to "wlan0" and anything else to "all".
	 * action 0 means ACCEPT and 1 means DROP. Other values leave target and chain
	 * null.
	 */
	public IpRule(int ruleId, int processState, int networkInterface, int action, JSONObject json) throws JSONException {
		this.ruleId = ruleId;
		
		if (networkInterface == 0) {
			this.networkInterface = "rmnet+";
		} else if (networkInterface == 1) {
			this.networkInterface = "wlan0";
		} else {
			this.networkInterface = "all";
		}
		
		if (processState == 0) {
			foreground = 0; // background
		} else {
			foreground = 1; // foreground
		}
		
		ipAddress = json.getString("ip");
		tool = "iptables";
		if (!json.isNull("sm")) {
			mask = json.getString("sm");
		}
		// A port makes the rule TCP; without one, protocol stays null.
		if (!json.isNull("port")) {
			port = json.getString("port");
			protocol = "TCP";
		}
		
		if (action == 0) {
			target = "ACCEPT";
			chain = "apra_accept";
		} else if (action == 1) {
			target = "DROP";
			if (processState == 0) {
				chain = "apra_drop_background";
			} else {
				chain = "apra_drop_foreground";
			}
		}
	}
	
	/**
	 * Column indices follow IpRuleContract.projection; foreground and command are not read and
	 * keep their defaults.
	 */
	public IpRule(Cursor cursor) {
		rowId = cursor.getInt(0);
		ruleId = cursor.getInt(1);
		tool = cursor.getString(2);
		chain = cursor.getString(3);
		networkInterface = cursor.getString(4);
		ipAddress = cursor.getString(5);
		mask = cursor.getString(6);
		port = cursor.getString(7);
		protocol = cursor.getString(8);
		target = cursor.getString(9);
		appended = (cursor.getInt(10) == 1);
	}
	
	@Override
	public String toString() {
		return "iptables " + "ipAddress:" + ipAddress + ", port:" + port + ", target:" + target;
	}
}
