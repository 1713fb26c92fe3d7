/*
 * Stand-in for the device's tbase native firewall service (binder name
 * com.skt.tbase.INativeService). It keeps the IP rules, uid entries, chains, chain policies and
 * firewall state it is given and prints each change. The app reaches it through
 * NativeServiceProxy, so every call crosses NativeServiceStub.onTransact.
 */
package com.skt.tbase;

import android.os.Binder;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TbaseStandIn extends NativeServiceStub {
	public final List<String> rules = new ArrayList<String>();
	public final List<String> entries = new ArrayList<String>();
	public final List<String> chains = new ArrayList<String>();
	public final Map<String, Integer> chainPolicies = new LinkedHashMap<String, Integer>();
	public boolean firewallEnabled = true;

	/** Forgets the binder the app cached, so its next call finds this service. */
	public static void forgetCachedService() {
		TbaseClient.service = null;
	}

	public static String describe(IptableRule r) {
		return "table=" + r.table + " flags=" + r.flags + " chain=" + r.chain + " position=" + r.position
				+ " protocol=" + r.protocol + " source=" + r.source + " destination=" + r.destination
				+ " in=" + r.inInterface + " out=" + r.outInterface + " action=" + r.action;
	}

	public static String describeEntry(int uid, String in, String out, int flags) {
		return "uid=" + uid + " in=" + in + " out=" + out + " flags=" + flags;
	}

	private static void print(String change) {
		System.out.println("[tbase] " + change);
	}

	@Override
	public synchronized int addRule(IptableRule rule) {
		String r = describe(rule);
		print("addRule " + r);
		if (rules.contains(r)) return -1;
		rules.add(r);
		return 0;
	}

	@Override
	public synchronized int deleteRule(IptableRule rule) {
		String r = describe(rule);
		print("deleteRule " + r);
		return rules.remove(r) ? 0 : -1;
	}

	@Override
	public synchronized int addRuleEntry(int uid, String in, String out, int flags) {
		String e = describeEntry(uid, in, out, flags);
		print("addRuleEntry " + e);
		if (entries.contains(e)) return -1;
		entries.add(e);
		return 0;
	}

	@Override
	public synchronized int removeRuleEntry(int uid, String in, String out, int flags) {
		String e = describeEntry(uid, in, out, flags);
		print("removeRuleEntry " + e);
		return entries.remove(e) ? 0 : -1;
	}

	@Override
	public synchronized void enableFirewall() {
		print("enableFirewall");
		firewallEnabled = true;
	}

	@Override
	public synchronized void disableFirewall() {
		print("disableFirewall");
		firewallEnabled = false;
	}

	@Override
	public synchronized int setChainPolicy(String chain, int policy) {
		print("setChainPolicy " + chain + " " + policy);
		chainPolicies.put(chain, policy);
		return 0;
	}

	@Override
	public synchronized int flushChain(String chain) {
		print("flushChain " + chain);
		rules.removeIf(r -> r.contains(" chain=" + chain + " "));
		return 0;
	}

	@Override
	public synchronized int createChain(String chain) {
		print("createChain " + chain);
		if (chains.contains(chain)) return -1;
		chains.add(chain);
		return 0;
	}

	@Override
	public String execCommand(String exec, String msg) {
		print("execCommand " + exec + " " + msg + " (not run)");
		return "";
	}

	@Override
	public int runCommand(String exec, String msg) {
		print("runCommand " + exec + " " + msg + " (not run)");
		return -1;
	}

	@Override
	public Parcel sendData(String exec, int msg, Parcel p) {
		print("sendData " + exec + " " + msg);
		return Parcel.obtain();
	}

	@Override
	public Binder asBinder() {
		return this;
	}
}
