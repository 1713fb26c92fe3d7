/*
 * Drives a registered device through pushes, SMS, cell changes and alarms, then checks provider
 * rows, uid policies, tbase rules and entries, acknowledgements and alarms. Tests place policy
 * JSON on the harness server with device.server.put, then push a message naming that version and
 * path. Helpers build policy and rule JSON, read one provider column in _id order, and list the
 * recorded request paths. applied() reads the applied_policy preference, giving -1 when it is
 * unset.
 */
package com.skt.apra;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.skt.device.PolicyServer;
import com.skt.tbase.TbaseStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Policy download, apply and cancel, AOM and SMS pushes, congestion, schedules. */
public class PolicyJobsTest extends DeviceTestBase {
	private static final String VIDEO = "{\"pkg\":\"com.example.video\",\"vcmin\":0,\"vcmax\":0}";

	/**
	 * nid is 100 plus the type, and verScm and lDate are fixed, so policies differ only in type,
	 * version, mode and rules; for example, policy(1, 2, 1, ...) has nid 101.
	 */
	private static String policy(int type, int version, int mode, String... rules) {
		return "{\"nid\":" + (100 + type) + ",\"verScm\":\"3\",\"verPolicy\":" + version + ",\"lDate\":\"20261215000000\",\"type\":"
				+ type + ",\"mode\":" + mode + ",\"rules\":{\"rule\":[" + String.join(",", rules) + "]}}";
	}

	/**
	 * act, appst and net are fixed at 1, 0 and 0; targets is a comma-joined list of target
	 * objects, empty for none.
	 */
	private static String rule(int id, int cmd, String targets) {
		return "{\"id\":" + id + ",\"cmd\":" + cmd + ",\"act\":1,\"appst\":0,\"net\":0,\"trgs\":[" + targets + "]}";
	}

	private List<String> column(String table, String column, String where) {
		List<String> values = new ArrayList<String>();
		// Ordering by _id returns rows in insertion order, which the string comparisons rely on.
		Cursor c = device.app.getContentResolver().query(Uri.parse("content://com.skt.apra/" + table), new String[] {column}, where, null, "_id");
		while (c.moveToNext()) values.add(c.getString(0));
		c.close();
		return values;
	}

	private int applied() {
		return device.prefs().getInt("applied_policy", -1);
	}

	@Test
	public void policiesAreDownloadedAsDeltaThenFullOnAVersionJumpAndDeltasEditRuleIds() throws Exception {
		registered();
		assertTrue(paths().contains("/aprs-down/common/policy.json"));
		assertEquals("[[1,2,3]]", column("policy", "rule_ids", "policy_type=0").toString());
		assertEquals("[1, 2, 3, 11, 21, 31, 32]", column("rule", "rule_id", null).toString());
		assertEquals("[com.example.video, com.example.backup, com.example.messenger, com.example.messenger, com.example.video]", column("uid_rule", "package_name", null).toString());
		assertEquals("[203.0.113.10, 198.51.100.20]", column("ip_rule", "ip_address", null).toString());
		assertEquals("[3]", column("schedule", "rule_id", null).toString());
		assertEquals("[1, 2]", column("rule_group", "rule_group_id", null).toString());

		// A push naming version 2 fetches the delta path; rule 4 is added and the cmd 2 rule
		// removes 2, giving a second common row [1,3,4] beside the first.
		device.server.put("common/policy.json", policy(0, 2, 1, rule(4, 1, VIDEO), rule(2, 2, "")));
		run("push P2:0:0;0;0;3;0;0;2;common;;;;;;");
		assertEquals("[[1,2,3], [1,3,4]]", column("policy", "rule_ids", "policy_type=0").toString());

		// Version 5 jumps ahead, so the full path is fetched, and with mode 0 it replaces every
		// common row with one.
		device.server.put("common/full/policy.json", policy(0, 5, 0, rule(1, 1, VIDEO)));
		run("push P3:0:0;0;0;3;0;0;5;common;;;;;;");
		assertTrue(paths().contains("/aprs-down/common/full/policy.json"));
		assertEquals("[[1]]", column("policy", "rule_ids", "policy_type=0").toString());
		assertEquals("[5]", column("policy", "version", "policy_type=0").toString());
	}

	private List<String> paths() {
		List<String> paths = new ArrayList<String>();
		// Copying under the list's own lock keeps it from changing while the paths are read.
		synchronized (device.server.requests) {
			for (PolicyServer.Request r : device.server.requests) paths.add(r.path);
		}
		return paths;
	}

	@Test
	public void commonAndLimitPoliciesAreAppliedAndCancelled() throws Exception {
		registered();
		assertEquals(1, applied());
		assertEquals(Integer.valueOf(1), device.uidPolicies.get(10050));
		assertEquals(2, device.tbase.rules.size());
		assertTrue(device.tbase.rules.get(0).startsWith("table=203.0.113.10 flags=32 "));
		assertEquals("S1", device.server.last("ackUpdatePolicy").params.get("sid"));

		// Plan 2 switches to policy 2, which changes the uid policies and replaces the firewall
		// rules; the ack carries this push's session id.
		run("push L1:0:0;0;0;3;2;0;;;;;;;;");
		assertEquals(2, applied());
		assertEquals(Integer.valueOf(1), device.uidPolicies.get(10010));
		assertEquals(Integer.valueOf(1), device.uidPolicies.get(10050));
		assertEquals(Integer.valueOf(0), device.uidPolicies.get(10051));
		assertEquals(2, device.tbase.rules.size());
		assertTrue(device.tbase.rules.get(0).startsWith("table=198.51.100.20 flags=24 ") && device.tbase.rules.get(0).endsWith("action=0"));
		assertEquals("L1:0:0", device.server.last("ackUpdatePolicy").params.get("sid"));

		// Plan 0 returns to policy 1: uid 10010 is cleared and the common IP rule is first again,
		// still two rules in all.
		run("push L2:0:0;0;0;3;0;0;;;;;;;;");
		assertEquals(1, applied());
		assertEquals(Integer.valueOf(0), device.uidPolicies.get(10010));
		assertEquals(Integer.valueOf(1), device.uidPolicies.get(10050));
		assertTrue(device.tbase.rules.get(0).startsWith("table=203.0.113.10 "));
		assertEquals(2, device.tbase.rules.size());
	}

	@Test
	public void withoutTheNetpolicyServiceIpRulesAreStillApplied() throws Exception {
		// Without the netpolicy service no uid policy is set, yet the IP rules and the ack still
		// go through.
		ShadowServiceManager.setServiceAvailability("netpolicy", false);
		registered();
		assertEquals(1, applied());
		assertTrue(device.uidPolicies.isEmpty());
		assertEquals(2, device.tbase.rules.size());
		assertEquals("S1", device.server.last("ackUpdatePolicy").params.get("sid"));
	}

	@Test
	public void aomPushChangesStateIsAcknowledgedAndNotifiesExhaustedData() throws Exception {
		registered();
		device.server.put("commonLimited/policy.json", policy(1, 2, 1, rule(12, 1, VIDEO)));
		// Plan 1 with usage 1 and a commonLimited version 2 downloads that delta and applies
		// policy 2, adding a limited row [11,12].
		run("push A1:0:0;0;0;3;1;1;;;2;commonLimited;;;;");
		assertEquals(1, device.prefs().getInt("data_plan", 0));
		assertEquals(1, device.prefs().getInt("data_usage_state", 0));
		assertEquals(2, applied());
		assertEquals("[[11], [11,12]]", column("policy", "rule_ids", "policy_type=1").toString());
		assertEquals(1, device.agent.acks.size());

		NotificationManager notifications = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The data notification is posted once; opening it shows NotificationActivity, and tapping
		// OK finishes it.
		assertEquals(1, shadowOf(notifications).size());
		run("notification");
		Activity shown = device.activity();
		assertTrue(shown instanceof NotificationActivity);
		run("tap OK");
		assertTrue(shown.isFinishing());

		// A bare session id fetches the server's versions, here usage back to 0.
		run("push SID77");
		assertEquals("SID77", device.server.last("getPolicyVer").params.get("sid"));
		assertEquals(1, applied());

		// Block 1 sets service state 1 and leaves no policy applied (0), and this push and the
		// bare one each add an ack.
		run("push A2:0:0;0;0;1;1;1;;;;;;;;");
		assertEquals(1, device.prefs().getInt("bg_traffic_service_state", 0));
		assertEquals(0, applied());
		assertEquals(3, device.agent.acks.size());
	}

	@Test
	public void smsPushAppliesFullMessagesAndFetchesForABareSessionId() throws Exception {
		registered();
		// An SMS carries the same message text as an AOM push, so plan 2 applies policy 2.
		run("sms M1:0:0;0;0;3;2;0;;;;;;;;");
		assertEquals(2, applied());

		// Server dataPlan 0 makes the fetched versions bring policy 1 back.
		device.server.dataPlan = 0;
		run("sms SID42");
		assertEquals("SID42", device.server.last("getPolicyVer").params.get("sid"));
		assertEquals(1, applied());

		// An unreachable server makes the fetch schedule a GET_POLICY alarm with retry count 1;
		// firing it after the address is restored repeats the request with the same sid and leaves
		// no alarm.
		ApraApplication.setServerAddress("https://127.0.0.1:1/aprs-down");
		run("sms SID43");
		ShadowAlarmManager.ScheduledAlarm retry = device.alarm("com.skt.apra.action.GET_POLICY");
		assertEquals(1, shadowOf(retry.operation).getSavedIntent().getIntExtra("extra.RETRY_COUNT", 0));
		ApraApplication.setServerAddress(PolicyServer.ADDRESS);
		device.fire(retry);
		assertEquals("SID43", device.server.last("getPolicyVer").params.get("sid"));
		assertNull(device.alarm("com.skt.apra.action.GET_POLICY"));
	}

	@Test
	public void congestionPolicyHoldsOnlyInItsCellUntilItsTimeout() throws Exception {
		registered();
		// This push names cell 99999:0, which is not the device's cell, so policy 1 stays.
		run("push C0:0:1;1;103:1;600;2;99999:0;1");
		assertEquals(1, applied());

		// The matching cell applies policy 3 and sets a DISABLE_CONGESTION_POLICY alarm 600
		// seconds out; firing it returns to policy 1.
		run("push C1:0:1;1;103:1;600;2;74565:0;1");
		assertEquals(3, applied());
		assertEquals(Integer.valueOf(1), device.uidPolicies.get(10051));
		ShadowAlarmManager.ScheduledAlarm timeout = device.alarm("com.skt.apra.action.DISABLE_CONGESTION_POLICY");
		long delay = timeout.getTriggerAtMs() - System.currentTimeMillis();
		assertTrue(delay > 590000 && delay <= 600000);
		device.fire(timeout);
		assertEquals(1, applied());
		assertEquals(Integer.valueOf(0), device.uidPolicies.get(10051));

		// Rule group 2 installs tbase entries instead: 10010 on rmnet+, 10050 with no interface,
		// and none for 10051.
		run("push C2:0:1;1;103:2;600;2;74565:0;1");
		assertEquals(3, applied());
		assertTrue(device.tbase.entries.contains(TbaseStandIn.describeEntry(10010, "rmnet+", null, 1)));
		assertTrue(device.tbase.entries.contains(TbaseStandIn.describeEntry(10050, null, null, 1)));
		assertFalse(device.tbase.entries.contains(TbaseStandIn.describeEntry(10051, "rmnet+", null, 1)));
		// Moving to another cell drops the congestion policy and removes every entry.
		run("cell 1234");
		assertEquals(1, applied());
		assertTrue(device.tbase.entries.isEmpty());
	}

	@Test
	public void scheduledRuleHoldsInItsWindowAndTheNextWindowIsSet() throws Exception {
		registered();
		Calendar started = Calendar.getInstance();
		started.add(Calendar.MINUTE, -10);
		// The cron names a time ten minutes ago and drt is 60 minutes, so now lies inside today's
		// window.
		String cron = "0 " + started.get(Calendar.MINUTE) + " " + started.get(Calendar.HOUR_OF_DAY) + " * * *";
		String scheduled = "{\"id\":5,\"cmd\":1,\"act\":1,\"appst\":0,\"net\":0,\"trgs\":[" + VIDEO + "],\"scds\":[{\"from\":\"20260101000000\",\"to\":\"20301231235959\",\"cron\":\"" + cron + "\",\"drt\":60}]}";
		device.server.put("common/full/policy.json", policy(0, 3, 0, scheduled));
		run("push S1:0:0;0;0;3;0;0;3;common;;;;;;");
		assertEquals(Integer.valueOf(0), device.uidPolicies.get(10050));
		ShadowAlarmManager.ScheduledAlarm append = device.alarm("com.skt.apra.actoin.APPEND_RULE");
		ShadowAlarmManager.ScheduledAlarm delete = device.alarm("com.skt.apra.actoin.DELETE_RULE");
		// The APPEND_RULE and DELETE_RULE alarms are exactly 60 minutes apart, and the start is
		// already past; uid 10050 stays 0 until APPEND_RULE fires.
		assertEquals(60 * 60000L, delete.getTriggerAtMs() - append.getTriggerAtMs());
		assertTrue(append.getTriggerAtMs() <= System.currentTimeMillis());

		device.fire(append);
		assertEquals(Integer.valueOf(1), device.uidPolicies.get(10050));
		device.fire(delete);
		assertEquals(Integer.valueOf(0), device.uidPolicies.get(10050));
		// Once the window closes, the next APPEND_RULE is set one day later, following the daily
		// cron.
		assertEquals(append.getTriggerAtMs() + 24 * 3600000L, device.alarm("com.skt.apra.actoin.APPEND_RULE").getTriggerAtMs());
	}
}
