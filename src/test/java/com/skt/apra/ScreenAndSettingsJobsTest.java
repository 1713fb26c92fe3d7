package com.skt.apra;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.Preference;
import android.preference.TwoStatePreference;

import com.skt.device.PolicyServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Screen state, connectivity, package changes, month change, the service screen, hidden settings. */
public class ScreenAndSettingsJobsTest extends DeviceTestBase {
	/**
	 * Action of the monthly alarm; Device.alarm finds the pending alarm by this action.
	 */
	private static final String MONTH_CHANGED = "com.skt.apra.action.MONTH_CHANGED";

	private int requests(String cmd) {
		synchronized (device.server.requests) {
			// Counts recorded requests whose cmd parameter equals cmd, holding the list's monitor
			// while streaming; cmd is on the left, so a request without a cmd simply doesn't
			// match.
			return (int) device.server.requests.stream().filter(r -> cmd.equals(r.params.get("cmd"))).count();
		}
	}

	/** is_version_available and uid of the stored uid_rule rows of a package, as "uid/available" per row. */
	private String uidRules(String pkg) {
		// Gives "" when the package has no row, and comma-separated pairs such as "10052/1"
		// otherwise.
		StringBuilder s = new StringBuilder();
		try (Cursor c = device.app.getContentResolver().query(Uri.parse("content://com.skt.apra/uid_rule"),
				new String[] {"uid", "is_version_available"}, "package_name=?", new String[] {pkg}, null)) {
			while (c.moveToNext()) s.append(s.length() == 0 ? "" : ",").append(c.getInt(0)).append('/').append(c.getInt(1));
		}
		return s.toString();
	}

	private int storedPolicies() {
		// Number of rows in the policy table, read through the content provider.
		try (Cursor c = device.app.getContentResolver().query(Uri.parse("content://com.skt.apra/policy"), null, null, null, null)) {
			return c.getCount();
		}
	}

	private TwoStatePreference checkbox() {
		// The first switch in the preference list, or null; Device.preferences returns nothing
		// while a dialog is open, so this is null then too.
		for (Preference p : device.preferences()) if (p instanceof TwoStatePreference) return (TwoStatePreference) p;
		return null;
	}

	private ConnectivityManager connectivity() {
		return (ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	private String config(String key) {
		// Read through getAll so a missing key becomes "null" and a boolean becomes "true" or
		// "false".
		return String.valueOf(device.app.getSharedPreferences("config", Context.MODE_PRIVATE).getAll().get(key));
	}

	/** Screen on disables the tbase firewall once, screen off enables it. */
	@Test
	public void screenOnDisablesFirewallOnceAndScreenOffEnablesIt() throws Exception {
		registered();
		assertFalse("the service start saw the screen on", device.tbase.firewallEnabled);

		run("screen off");
		assertTrue(device.tbase.firewallEnabled);
		assertFalse(device.prefs().getBoolean("is_screen_on", true));

		run("screen on");
		assertFalse(device.tbase.firewallEnabled);
		assertTrue(device.prefs().getBoolean("is_screen_on", false));

		device.tbase.enableFirewall();
		run("screen on");
		assertTrue("a repeated screen on must not disable the firewall again", device.tbase.firewallEnabled);
	}

	/** REGISTER when mobile data connects unregistered; network flag down; GET_POLICY after a reconnect over 5 s, applied. */
	@Test
	public void connectivityRegistersMarksNetworkDownAndRefetchesAfterLongDisconnect() throws Exception {
		run("boot", "setup");
		// Boot and setup with no network leave the app unregistered (-1) and send nothing.
		assertEquals(-1, device.prefs().getInt("registration_state", 0));
		assertEquals(0, requests("register"));
		assertEquals(0, device.prefs().getInt("error_count", -1));

		run("net wifi");
		// Android's broadcast when mobile data drops while Wi-Fi stays connected.
		Intent drop = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_MOBILE)
				.putExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO, connectivity().getNetworkInfo(ConnectivityManager.TYPE_WIFI));
		device.app.sendBroadcast(drop);
		// Runs everything the broadcast started before the flags are read.
		device.settle();
		assertFalse(device.prefs().getBoolean("is_mobile_network_connected", true));
		assertEquals("registration waits for mobile data", 0, requests("register"));

		// Once mobile data connects, the one register request succeeds: state 0 and the network
		// flag up.
		run("net mobile");
		assertEquals(1, requests("register"));
		assertEquals(0, device.prefs().getInt("registration_state", -1));
		assertTrue(device.prefs().getBoolean("is_network_connected", false));

		run("net none");
		assertFalse(device.prefs().getBoolean("is_network_connected", true));
		// The clock has not moved since "net none", so this reconnect falls within 5 s.
		run("net mobile");
		assertEquals("a reconnect within 5 s asks nothing", 0, requests("getPolicyVer"));

		// "time 1" moves the device clock one minute, well over 5 s; the server's plan and usage
		// are set before the reconnect so the refetch brings them.
		run("net none", "time 1");
		device.server.dataPlan = 1;
		device.server.dataUsage = 1;
		run("net mobile");
		assertEquals(1, requests("getPolicyVer"));
		assertEquals("a registered app does not register again", 1, requests("register"));
		assertEquals("the refetched plan and usage apply the limit policy", 2, device.prefs().getInt("applied_policy", 0));
		// 10010 is the uid the Device installs the AOM agent package under.
		assertEquals(Integer.valueOf(1), device.uidPolicies.get(10010));
	}

	/** A package change gives the uid rule its uid and version check, and the applied policy applies it. */
	@Test
	public void packageChangesUpdateUidRulesAndApplyThem() throws Exception {
		registered();
		// After registration, the stored rule for this package has uid -1 and is_version_available
		// 0, as the package is not installed.
		assertEquals("-1/0", uidRules("com.example.backup"));

		// Installs version 3 under uid 10052 and broadcasts ACTION_PACKAGE_ADDED with EXTRA_UID;
		// version 3 passes the rule's version check.
		run("package added com.example.backup 10052 3");
		assertEquals("10052/1", uidRules("com.example.backup"));
		// Rule 3 of the applied common policy has a schedule: its window alarm applies it.
		ShadowAlarmManager.ScheduledAlarm append = device.alarm("com.skt.apra.actoin.APPEND_RULE");
		assertNotNull(append);
		// Fires the alarm and settles the device, so uid 10052's policy is set through netpolicy.
		device.fire(append);
		assertEquals(Integer.valueOf(1), device.uidPolicies.get(10052));

		// A replacement with version 9 keeps the uid but fails the version check.
		run("package replaced com.example.backup 10052 9");
		assertEquals("10052/0", uidRules("com.example.backup"));

		// Device sends ACTION_PACKAGE_FULLY_REMOVED; the row falls back to uid -1.
		run("package removed com.example.backup 10052");
		assertEquals("-1/0", uidRules("com.example.backup"));
	}

	/** The month alarm resets data usage, re-applies the due policy and sets next month's alarm. */
	@Test
	public void monthChangeResetsUsageReappliesPolicyAndSetsNextAlarm() throws Exception {
		registered();
		// After this push, usage state 1 and applied policy 2 are expected.
		run("push S9;0;0;3;1;1");
		assertEquals(1, device.prefs().getInt("data_usage_state", 0));
		assertEquals(2, device.prefs().getInt("applied_policy", 0));
		assertEquals("policy 2 rejects every app", Integer.valueOf(1), device.uidPolicies.get(10010));

		ShadowAlarmManager.ScheduledAlarm month = device.alarm(MONTH_CHANGED);
		assertNotNull(month);
		device.fire(month);

		// The alarm resets usage to 0 and policy 1 applies: 10050 gets policy 1 and 10010 goes
		// back to 0.
		assertEquals(0, device.prefs().getInt("data_usage_state", 1));
		assertEquals(1, device.prefs().getInt("applied_policy", 0));
		assertEquals(Integer.valueOf(1), device.uidPolicies.get(10050));
		assertEquals(Integer.valueOf(0), device.uidPolicies.get(10010));

		ShadowAlarmManager.ScheduledAlarm next = device.alarm(MONTH_CHANGED);
		assertNotNull(next);
		assertNotSame("set again after firing", month, next);
		Calendar first = Calendar.getInstance();
		// In December, MONTH + 1 is 12, which the lenient Calendar rolls over to January of the
		// next year.
		first.set(first.get(Calendar.YEAR), first.get(Calendar.MONTH) + 1, 1, 0, 0, 0);
		first.set(Calendar.MILLISECOND, 0);
		// The alarm must fall in the first second of the next month's first day at midnight, local
		// time, allowing stray milliseconds.
		assertTrue(next.getTriggerAtMs() - first.getTimeInMillis() >= 0 && next.getTriggerAtMs() - first.getTimeInMillis() < 1000);
	}

	/** The service screen: registration failed while unregistered; confirm, OK, back turns the service off. */
	@Test
	public void serviceScreenConfirmsAndTurnsTheServiceOff() throws Exception {
		// Boot and setup without a network leave registration failed, so the switch is shown
		// disabled and back sends no setService.
		run("boot", "setup");
		String screen = run("open");
		assertTrue(screen, screen.contains("Registration with the policy server failed."));
		assertFalse(checkbox().isEnabled());
		run("back");
		assertEquals(0, requests("setService"));

		// Mobile data makes the app register; the reopened screen shows the switch enabled and on.
		run("net mobile");
		run("open");
		assertTrue(checkbox().isEnabled());
		assertTrue(checkbox().isChecked());

		// Tapping the switch first asks for confirmation; OK closes the dialog, turns the switch
		// off and sets state 3.
		run("tap Background");
		assertNotNull("a confirmation dialog", device.dialog());
		run("tap OK");
		assertNull(device.dialog());
		assertFalse(checkbox().isChecked());
		assertEquals(3, device.prefs().getInt("bg_traffic_service_state", -1));

		// Leaving the screen completes the change: state 6, no policy applied, 10050 back to 0,
		// and setService sent with service "0".
		run("back");
		assertEquals(6, device.prefs().getInt("bg_traffic_service_state", -1));
		assertEquals(0, device.prefs().getInt("applied_policy", -1));
		assertEquals(Integer.valueOf(0), device.uidPolicies.get(10050));
		PolicyServer.Request set = device.server.last("setService");
		assertNotNull(set);
		assertEquals("0", set.params.get("service"));

		// A device without a mobile radio: Wi-Fi alone enables the switch.
		run("net wifi");
		// Comes after "net wifi" because setNetwork rewrites the mobile info too; with it null,
		// the device has no mobile network info at all.
		shadowOf(connectivity()).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		run("open");
		assertTrue(checkbox().isEnabled());
	}

	/** The hidden number opens the settings; debug switch and server address are saved, RESET drops the policies. */
	@Test
	public void hiddenNumberOpensSettingsThatSaveDebugAndServerAddress() throws Exception {
		registered();
		// Device.dial reports "calling" when the ordered broadcast's result data is still set at
		// the end.
		assertTrue(run("dial 01099998888").contains("calling 01099998888"));
		// For this number the app clears the result data, so the call is not placed, and the
		// screen it opens shows a Settings menu item.
		String screen = run("dial #758#242668765");
		assertTrue(screen, screen.contains("call cancelled"));
		assertTrue(screen, screen.contains("menu: Settings"));

		run("tap Settings");
		// Each tap flips is_debuggable in the "config" preferences: true, then false.
		run("tap Debug");
		assertEquals("true", config("is_debuggable"));
		run("tap Debug");
		assertEquals("false", config("is_debuggable"));

		// Four policies are stored after registration.
		assertEquals(4, storedPolicies());
		run("tap Server", "tap OK");
		assertEquals("an empty entry saves nothing", PolicyServer.ADDRESS, config("server_address"));
		assertEquals(4, storedPolicies());

		String other = "https://127.0.0.1/aprs-other";
		// "type" fills the first text field of the open dialog.
		run("tap Server", "type " + other);
		screen = run("tap OK");
		assertEquals(other, config("server_address"));
		assertEquals(other, ApraApplication.getServerAddress());
		assertTrue(screen, screen.contains(other));
		// Saving a new address also drops the stored policies and the applied policy.
		assertEquals("RESET drops the stored policies", 0, storedPolicies());
		assertEquals(0, device.prefs().getInt("applied_policy", -1));
	}
}
