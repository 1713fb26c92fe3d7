/*
 * Reacts to broadcasts from the AOM push service and drives this app's push registration.
 * onReceive maps each incoming action to a handler. Handlers either start this app's own services
 * with com.skt.apra.action intents, or send requests back to the AOM service, but only after
 * queryIntentServices finds a service that handles the request. UserState carries the state shared
 * between calls: the hex token, a registered flag that register() sets, and an initialized flag
 * set by initialize().
 */
package com.skt.apra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

import com.skt.apra.log.AppLog;

public class AomPushReceiver extends BroadcastReceiver {
	/**
	 * Forwards the payload to this app's service as a trimmed string, skipping empty payloads.
	 * When the sender asked for an ack, it sends one back with the same transactionId, or -1 when
	 * onReceive found none. The ack is dropped silently when no installed service resolves its
	 * action.
	 */
	private void handleMessage(Context context, char type, byte[] message, boolean needAck, int transactionId) {
		AppLog.logError("bgcontrol AomPushReceiver", "handleMessage() type = " + (int) type + ", message = " + new String(message) + ", needAck = " + needAck + ", transactionId = " + transactionId);
		
		if(message.length > 0) {
			Intent received = new Intent("com.skt.apra.action.AOM_PUSH_RECEIVED");
			received.putExtra("extra.MESSAGE", new String(message).trim());
			context.startService(received);
		}
		
		if(needAck) {
			Intent ack = new Intent("com.skt.aom.intent.send.ACK");
			ack.putExtra("appId", "YOUR_AOM_APP_ID");
			ack.putExtra("transactionId", transactionId);
			
			PackageManager packageManager = context.getPackageManager();
			List<ResolveInfo> info = packageManager.queryIntentServices(ack, 0);
			if(info.size() > 0) {
				AppLog.logVerbose("bgcontrol AomPushReceiver", "handleMessage() info.size() > 0 ACK");
				context.startService(ack);
			}
		}
	}

	/**
	 * Status 1 asks the AOM service for its status if a service handles that request; otherwise it
	 * starts this app's REGISTER service with IS_AOM_CONNECTED false. Any other status, including
	 * 0 when the extra is missing, starts REGISTER with no extra.
	 */
	private void handleServiceAvailability(Context context, int status) {
		AppLog.logVerbose("bgcontrol AomPushReceiver", "handleServiceActivility() status = " + status);
		
		if(status == 1) {
			Intent check = new Intent("com.skt.aom.intent.send.CHECK_STATUS_OF_SERVICE");
			check.putExtra("package", context.getPackageName());
			
			PackageManager packageManager = context.getPackageManager();
			List<ResolveInfo> info = packageManager.queryIntentServices(check, 0);
			if(info.size() > 0) {
				AppLog.logVerbose("bgcontrol AomPushReceiver", "handleServiceActivility() info.size() > 0");
				context.startService(check);
			}
			else {
				AppLog.logError("bgcontrol AomPushReceiver", "handleServiceActivility(), startService(ACTION_REGISTER)");
				Intent register = new Intent("com.skt.apra.action.REGISTER");
				register.putExtra("extra.IS_AOM_CONNECTED", false);
				context.startService(register);
			}
		}
		else {
			AppLog.logError("bgcontrol AomPushReceiver", "handleServiceActivility() status == STATUS_DISABLED, startService(ACTION_REGISTER)");
			Intent register = new Intent("com.skt.apra.action.REGISTER");
			context.startService(register);
		}
	}
	
	private void handleServiceAvailable(Context context, String reason) {
		AppLog.logError("bgcontrol AomPushReceiver", "handleServiceAvailable() reason = " + reason);
		
		UserState userState = new UserState(context);
		String aomToken = userState.getAomToken();
		// A stored token counts as valid only at exactly 60 characters, the length
		// handleRegistration produces from 30 raw bytes; any other length triggers register().
		if(aomToken.length() != 60) {
			AppLog.logVerbose("bgcontrol AomPushReceiver", "no token!");
			register(context);
		}
	}

	/**
	 * Hands the token to this app's REGISTER service only when the hex string is 60 characters
	 * long. A null token, a token of any other length, and the error string are only logged.
	 */
	private void handleRegistration(Context context, byte[] rawToken, String error) {
		String token = "";
		if(rawToken != null) {
			// Hex-encode the raw token bytes
			for(byte b : rawToken) {
				// The 0xff mask keeps negative bytes to two digits: byte -1 becomes 255 and prints
				// as FF, while the unmasked int -1 would print as FFFFFFFF.
				String s = String.format("%02X", (int)b & 0xff);
				token += s;
			}
			if(token.length() == 60) {
				AppLog.logError("bgcontrol AomPushReceiver", "handleRegistration() strToken = " + token + ", startService(ACTION_REGISTER)");
				Intent intent = new Intent("com.skt.apra.action.REGISTER");
				intent.putExtra("extra.AOM_TOKEN", token);
				context.startService(intent);
			}
		}
		AppLog.logVerbose("bgcontrol AomPushReceiver", "handleRegistration() token = " + token + ", error = " + error);
	}
	
	/**
	 * Returns false and leaves the initialized flag untouched when no service resolves the
	 * availability request; otherwise it sends the request, marks UserState initialized and
	 * returns true.
	 */
	protected static boolean initialize(Context context) {
		AppLog.logError("bgcontrol AomPushReceiver", "initialize()");
		boolean isInitialized = true;
		
		Intent check = new Intent("com.skt.aom.intent.send.CHECK_SERVICE_AVAILABILITY");
		check.putExtra("package", context.getPackageName());
		
		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> info = packageManager.queryIntentServices(check, 0);
		if(info.size() > 0) {
			AppLog.logVerbose("bgcontrol AomPushReceiver", "initialize() info.size() > 0");
			context.startService(check);
			
			UserState userState = new UserState(context);
			userState.setAomInitialized(true);
		}
		else {
			isInitialized = false;
		}
		
		return isInitialized;
	}

	private void handleReregister(Context context) {
		AppLog.logError("bgcontrol AomPushReceiver", "handleReregister()");
		
		UserState userState = new UserState(context);
		// Clearing the token first makes later 60-character checks treat the app as having no
		// token.
		userState.setAomToken("");

		register(context);
	}
	
	/**
	 * Status 1 re-registers only when the stored token is not 60 characters long. Any other
	 * status, including a missing extra read as 0, starts REGISTER with IS_AOM_CONNECTED false.
	 */
	private void handleStatusOfService(Context context, int status) {
		AppLog.logError("bgcontrol AomPushReceiver", "handleStatusOfService() status = " + status);

		if(status == 1) {
			UserState userState = new UserState(context);
			String aomToken = userState.getAomToken();
			if(aomToken.length() != 60) {
				register(context);
			}
		}
		else {
			AppLog.logError("bgcontrol AomPushReceiver", "handleStatusOfService() status == STATUS_DISABLED, startService(ACTION_REGISTER)");
			Intent intent = new Intent("com.skt.apra.action.REGISTER");
			intent.putExtra("extra.IS_AOM_CONNECTED", false);
			context.startService(intent);
		}
	}
	
	private void handleServiceUnavailable(Context context, String reason) {
		AppLog.logError("bgcontrol AomPushReceiver", "handleServiceUnavailable() reason = " + reason);
	}

	/**
	 * Returns at once when UserState already records a registration. The flag is set only after
	 * the request is actually started, so an unresolved intent leaves it false and a later call
	 * can try again.
	 */
	private void register(Context context) {
		AppLog.logError("bgcontrol AomPushReceiver", "register()");
		
		UserState userState = new UserState(context);
		if(userState.hasAomRegistered()) {
			AppLog.logError("bgcontrol AomPushReceiver", "register() hasAomRegistered == true, return");
			return;
		}
		
		Intent register = new Intent("com.skt.aom.intent.send.REGISTER");
		register.putExtra("appId", "YOUR_AOM_APP_ID");
		register.putExtra("package", context.getPackageName());
		register.putExtra("hide", 1);
		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> info = packageManager.queryIntentServices(register, 0);
		if(info.size() > 0) {
			AppLog.logVerbose("bgcontrol AomPushReceiver", "register() info.size() > 0");
			context.startService(register);
			userState.setAomRegistered(true);
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		AppLog.logVerbose("bgcontrol AomPushReceiver", "onReceive() action = " + action);
		
		// Actions matching no branch are ignored; missing extras fall back to the defaults given
		// in each getter call.
		if(action.equals("com.skt.aom.intent.receive.SERVICE_AVAILABILITY")) {
			int status = intent.getIntExtra("status", 0);
			handleServiceAvailability(context, status);
		}
		else if(action.equals("com.skt.aom.intent.receive.STATUS_OF_SERVICE")) {
			int status = intent.getIntExtra("status", 0);
			handleStatusOfService(context, status);
		}
		else if(action.equals("com.skt.aom.intent.receive.REGISTRATION")) {
			byte[] rawToken = intent.getByteArrayExtra("token");
			String error = intent.getStringExtra("error");
			handleRegistration(context, rawToken, error);
		}
		else if(action.equals("com.skt.aom.intent.receive.MESSAGE")) {
			char type = intent.getCharExtra("type", '\0');
			byte[] message = intent.getByteArrayExtra("message");
			boolean needAck = intent.getBooleanExtra("needAck", false);
			int transactionId = intent.getIntExtra("transactionId", -1);
			handleMessage(context, type, message, needAck, transactionId);
		}
		else if(action.equals("com.skt.aom.intent.receive.SERVICE_AVAILABLE")) {
			String reason = intent.getStringExtra("reason");
			handleServiceAvailable(context, reason);
		}
		else if(action.equals("com.skt.aom.intent.receive.SERVICE_UNAVAILABLE")) {
			String reason = intent.getStringExtra("reason");
			handleServiceUnavailable(context, reason);
		}
		else if(action.equals("com.skt.aom.intent.receive.RE_REGISTER")){
			handleReregister(context);
		}
	}
}
