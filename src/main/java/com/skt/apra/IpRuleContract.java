/*
 * Names the columns and content URI of the ip_rule table in the com.skt.apra provider. The
 * projection order matches the fixed indices read by IpRule(Cursor), and columnCount, 10, leaves
 * out _ID to size the ContentValues that IpRuleDao builds.
 */
package com.skt.apra;

import android.net.Uri;
import android.provider.BaseColumns;

public class IpRuleContract implements BaseColumns {
	static final String RULE_ID = "rule_id";
	static final String TOOL = "iptables";
	static final String CHAIN = "chain";
	static final String NETWORK_INTERFACE = "network_interface";
	static final String IP_ADDRESS = "ip_address";
	static final String MASK = "mask";
	static final String PORT = "port";
	static final String PROTOCOL = "protocol";
	static final String TARGET = "target";
	static final String IS_APPENDED = "is_appended";

	public static final Uri contentUri = Uri.parse("content://com.skt.apra/ip_rule");
	static final String[] projection = {_ID, RULE_ID, TOOL, CHAIN, NETWORK_INTERFACE, IP_ADDRESS, MASK, PORT, PROTOCOL, TARGET, IS_APPENDED};
	public static final int columnCount = projection.length - 1;
}
