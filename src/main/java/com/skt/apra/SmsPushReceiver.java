/*
 * Receives the SMS push broadcast, splits the message body on vertical-tab characters and forwards
 * the fifth field to a service as extra.MESSAGE. Nothing is started when the extras or the body
 * are missing, when there are fewer than five fields, or when the fifth field is empty.
 */
package com.skt.apra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.skt.apra.log.AppLog;

public class SmsPushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if(action.equals("com.skt.push.SMS_PUSH")) {
			Bundle bundle = intent.getExtras();
			if(bundle != null) {
				String message = bundle.getString("msg_body");
				String[] arrStr = null;
				
				// fields of the push message are separated by a vertical tab
				char[] cDelimiter = { 0x000b };
				String sDelimiter = new String(cDelimiter);
				
				
				if(message != null) {
				    arrStr=message.split(sDelimiter);
				}else{
					// Set only so the log line below prints something; arrStr stays null, so no
					// service is started.
					message="";
				}

				AppLog.logError("bgcontrol SmsPushReceiver", "onReceive() " + action + ", " + message);
				
				if(arrStr != null && arrStr.length > 4 && arrStr[4].length() > 0){
					Intent i = new Intent("com.skt.apra.action.SMS_PUSH_RECEIVED");
					i.putExtra("extra.MESSAGE", arrStr[4]);
					context.startService(i);
				}
			}
		}
	}
}
