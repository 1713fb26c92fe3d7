/*
 * Watches outgoing calls for one fixed dial string and, on a match, cancels the call and opens the
 * START_ACTIVITY screen, flagged as coming from this receiver.
 */
package com.skt.apra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.skt.apra.log.AppLog;

public class HiddenReceiver extends BroadcastReceiver {

	private void launchStartActivity(Context context) {
		Intent i = new Intent("com.skt.apra.action.START_ACTIVITY");
		// NEW_TASK is needed when starting an activity from a receiver's context, and
		// EXCLUDE_FROM_RECENTS keeps it out of the recents list.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		i.putExtra("extra.FROM_HIDDEN_RECEIVER", true);

		context.startActivity(i);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (!action.equals(Intent.ACTION_NEW_OUTGOING_CALL)) return;

		if (intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER).equals("#758#242668765")) {
			AppLog.logVerbose("bgcontrol HiddenReceiver", "abortBroadcast() called");

			// Null result data stops the call from being placed, and aborting keeps later
			// receivers from seeing it.
			setResult(1, null, null);
			abortBroadcast();

			launchStartActivity(context);
		}
	}

}
