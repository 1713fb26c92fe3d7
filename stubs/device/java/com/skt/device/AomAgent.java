/*
 * Stand-in for the operator's AOM push agent, another app on the phone. It answers the app's
 * com.skt.aom.intent.send.* service intents with the com.skt.aom.intent.receive.* broadcasts, makes
 * a 30-byte registration token for each package that asks, delivers push messages, sends its own
 * service events and prints the ACKs it gets from a registered app id.
 */
package com.skt.device;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class AomAgent {
	public static final String PACKAGE = "com.skt.skaf.OA00199800";
	static final String[] ACTIONS = {"CHECK_SERVICE_AVAILABILITY", "CHECK_STATUS_OF_SERVICE", "REGISTER", "ACK"};

	private final Context context;
	private final Map<String, byte[]> tokens = new HashMap<String, byte[]>();
	/** The app ids the apps registered under; an ACK is matched to its message by app id. */
	private final List<String> appIds = new ArrayList<String>();
	private final SecureRandom random = new SecureRandom();
	private int transactionId = 0;
	public final List<Integer> acks = new ArrayList<Integer>();

	AomAgent(Context context) {
		this.context = context;
		for (String action : ACTIONS) {
			ResolveInfo info = new ResolveInfo();
			info.serviceInfo = new ServiceInfo();
			info.serviceInfo.packageName = PACKAGE;
			info.serviceInfo.name = PACKAGE + ".AomService";
			shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent("com.skt.aom.intent.send." + action), info);
		}
	}

	/** Answers one service intent sent to the agent. */
	void handle(Intent intent) {
		String action = intent.getAction().substring("com.skt.aom.intent.send.".length());
		if (!action.equals("ACK")) System.out.println("[aom] " + action + " from " + intent.getStringExtra("package"));
		if (action.equals("CHECK_SERVICE_AVAILABILITY")) {
			send(new Intent("com.skt.aom.intent.receive.SERVICE_AVAILABILITY").putExtra("status", 1));
		} else if (action.equals("CHECK_STATUS_OF_SERVICE")) {
			send(new Intent("com.skt.aom.intent.receive.STATUS_OF_SERVICE").putExtra("status", 1));
		} else if (action.equals("REGISTER")) {
			String pkg = intent.getStringExtra("package");
			appIds.add(intent.getStringExtra("appId"));
			byte[] token = tokens.get(pkg);
			if (token == null) {
				token = new byte[30];
				random.nextBytes(token);
				tokens.put(pkg, token);
			}
			send(new Intent("com.skt.aom.intent.receive.REGISTRATION").putExtra("token", token));
		} else if (action.equals("ACK")) {
			int id = intent.getIntExtra("transactionId", -1);
			String appId = intent.getStringExtra("appId");
			if (!appIds.contains(appId)) {
				System.out.println("[aom] ACK for unregistered app id " + appId + " dropped");
				return;
			}
			acks.add(id);
			System.out.println("[aom] ACK transactionId=" + id);
		}
	}

	/** Delivers a push message to the app and returns its transaction id. */
	int push(char type, String message) {
		transactionId++;
		send(new Intent("com.skt.aom.intent.receive.MESSAGE").putExtra("type", type)
				.putExtra("message", message.getBytes()).putExtra("needAck", true)
				.putExtra("transactionId", transactionId));
		return transactionId;
	}

	/** Sends one of the agent's own events: available, unavailable or reregister. */
	void event(String kind) {
		System.out.println("[aom] " + kind);
		if (kind.equals("available")) {
			send(new Intent("com.skt.aom.intent.receive.SERVICE_AVAILABLE").putExtra("reason", "console"));
		} else if (kind.equals("unavailable")) {
			send(new Intent("com.skt.aom.intent.receive.SERVICE_UNAVAILABLE").putExtra("reason", "console"));
		} else if (kind.equals("reregister")) {
			tokens.remove(context.getPackageName());
			send(new Intent("com.skt.aom.intent.receive.RE_REGISTER"));
		} else {
			System.out.println("[aom] unknown event: " + kind);
		}
	}

	private void send(Intent intent) {
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}
}
