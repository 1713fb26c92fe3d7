/*
 * Decodes a cell id into a colon-separated text id and listens for cell-location changes while
 * running as a started service. getCellId is static and usable without the service; it pads the id
 * to 28 binary digits and splits it by the last two digits into an LTE or a 3G layout.
 * onStartCommand turns listening on or off from the "service_on" extra. The same listener instance
 * is registered and unregistered, so stopListening also runs from onDestroy and
 * cancelCongestionPolicy.
 */
package com.skt.apra;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.widget.Toast;

import com.skt.apra.log.AppLog;
import com.skt.apra.log.ToastPoster;

public class CellIdReceiver extends Service {

	private PhoneStateListener stateListener = new CellLocationListener(this);

	/**
	 * A given cell id of 0 or -1 falls back to the phone's current GSM cell location. Returns null when no
	 * usable id exists or it needs more than 28 bits; a negative id prints 32 bits, so it is
	 * rejected too.
	 */
	public static String getCellId(Context context, int givenCellId, int policyBand) {
		int cellid = givenCellId;

		if (cellid == 0 || cellid == -1) {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

			// The cast assumes a GSM-style location; a null location ends the lookup with null.
			GsmCellLocation location = (GsmCellLocation) telephonyManager.getCellLocation();

			if (location == null) {
				AppLog.logDebug("bgcontrol CellIdReceiver", "location -> null");
				return null;
			}

			cellid = location.getCid();

			if (cellid == 0 || cellid == -1) {
				AppLog.logDebug("bgcontrol CellIdReceiver", "cellID -> -1");
				return null;
			}
		}

		StringBuffer sbuf = new StringBuffer();
		AppLog.logVerbose("bgcontrol CellIdReceiver", "cellID(Dec):" + cellid);

		String str = Integer.toBinaryString(cellid);

		AppLog.logVerbose("bgcontrol CellIdReceiver", "str : " + str + " len :" + str.length());

		if (str.length() == 0) {
			return null;
		}

		// pad the binary cell id to 28 bits
		if (str.length() < 28) {
			// The bound is fixed because str does not change in the loop; for cellid 7, str is
			// "111" and 25 zeros are added, giving 28 digits.
			for (int i = 0; i < 28 - str.length(); i++) {
				sbuf.append("0");
			}

			sbuf.append(str);
		} else if (str.length() == 28) {
			sbuf.append(str);
		} else {
			AppLog.logDebug("bgcontrol CellIdReceiver", "Invalid value");
			return null;
		}

		String cellIdBin = new String(sbuf);
		AppLog.logVerbose("bgcontrol CellIdReceiver", "str2 : " + cellIdBin + " len :" + cellIdBin.length());

		// The last two digits pick the layout; for cellid 7 they are "11", so RAT_type is 3,
		// eNodeId is 0 and sector_id is 1.
		int RAT_type = Integer.parseInt(cellIdBin.substring(26, 28), 2);

		if (RAT_type == 3) { // LTE
			int eNodeId = Integer.parseInt(cellIdBin.substring(0, 20), 2);
			int sector_id = Integer.parseInt(cellIdBin.substring(20, 26), 2);

			// A policyBand of 0 leaves the sector out but keeps the trailing colon, so cellid 7
			// yields "0:" here and "0:1" otherwise; the toast shows the sector in both cases.
			if (policyBand == 0) {
				AppLog.logVerbose("bgcontrol CellIdReceiver", "current Cell ID(LTE) = " + eNodeId + ":" + sector_id);

				ToastPoster.create(context, "Cell ID(LTE) : " + eNodeId + ":" + sector_id, Toast.LENGTH_SHORT).show();

				return eNodeId + ":";
			} else {
				AppLog.logVerbose("bgcontrol CellIdReceiver", "current Cell ID(LTE) = " + eNodeId + ":" + sector_id);

				ToastPoster.create(context, "Cell ID(LTE) : " + eNodeId + ":" + sector_id, Toast.LENGTH_SHORT).show();

				return eNodeId + ":" + sector_id;
			}
		} else {
			// This one exact raw value is refused before any 3G decoding.
			if (cellid == 50594049) {
				AppLog.logError("bgcontrol CellIdReceiver", "3G has garbage value");
				return null;
			}

			// Digits 0–6 give rnc_id plus an offset of 201, digits 7–11 give lac_id and digits
			// 12–19 give IMSI_id.
			int rnc_id = Integer.parseInt(cellIdBin.substring(0, 7), 2) + 201;
			int lac_id = Integer.parseInt(cellIdBin.substring(7, 12), 2);
			int IMSI_id = Integer.parseInt(cellIdBin.substring(12, 20), 2);
			int sector_id = 0;

			int x_Position = 0;
			int y_Position = 0;

			if (lac_id == 0xe) { // case II -> 2G case
				// When lac_id is 14, IMSI_id is widened by three bits taken from the low three
				// bits of digits 20–23, and sector_id stays 0 in the result.
				IMSI_id = (Integer.parseInt(cellIdBin.substring(12, 20), 2) << 3) | (Integer.parseInt(cellIdBin.substring(20, 24), 2) & 0x07);
				x_Position = Integer.parseInt(cellIdBin.substring(24, 26), 2);
				y_Position = Integer.parseInt(cellIdBin.substring(26, 28), 2);
			} else { // case I
				// In this case digits 20–23 hold the sector.
				sector_id = Integer.parseInt(cellIdBin.substring(20, 24), 2);
				x_Position = Integer.parseInt(cellIdBin.substring(24, 26), 2);
				y_Position = Integer.parseInt(cellIdBin.substring(26, 28), 2);
			}

			// As with LTE, policyBand 0 drops sector_id and leaves a trailing colon, for example
			// "201:0:0:".
			if (policyBand == 0) {
				AppLog.logVerbose("bgcontrol CellIdReceiver", "current Cell ID(3G) = " + rnc_id + ":" + lac_id + ":" + IMSI_id + ":" + sector_id);

				ToastPoster.create(context, "Cell ID(3G) : " + rnc_id + ":" + lac_id + ":" + IMSI_id + ":" + sector_id, Toast.LENGTH_SHORT).show();

				return rnc_id + ":" + lac_id + ":" + IMSI_id + ":";
			} else {
				AppLog.logVerbose("bgcontrol CellIdReceiver", "current Cell ID(3G) = " + rnc_id + ":" + lac_id + ":" + IMSI_id + ":" + sector_id);

				ToastPoster.create(context, "Cell ID(3G) : " + rnc_id + ":" + lac_id + ":" + IMSI_id + ":" + sector_id, Toast.LENGTH_SHORT).show();

				return rnc_id + ":" + lac_id + ":" + IMSI_id + ":" + sector_id;
			}
		}
	}

	/**
	 * Registers the listener for cell-location changes only; stopListening unregisters the same
	 * instance with LISTEN_NONE.
	 */
	private void startListening() {
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(stateListener, PhoneStateListener.LISTEN_CELL_LOCATION);
	}

	final void cancelCongestionPolicy(Context context, UserState state) {
		AppLog.logVerbose("bgcontrol CellIdReceiver", "cancelCongestionPolicy()");
		int policyId = state.getCongestionPolicyId();
		int ruleGroupId = state.getCongestionPolicyRuleGroupId();

		Intent notiIntent = new Intent("com.skt.apra.action.AOM_PUSH_RECEIVED");
		// For policyId 5 and ruleGroupId 2 the message is "0:0:1;0;5:2;0".
		String msg = "0:0:1" + ";" + 0 + ";" + policyId + ":" + ruleGroupId + ";" + 0;
		AppLog.logVerbose("bgcontrol CellIdReceiver", "message = " + msg);
		notiIntent.putExtra("extra.MESSAGE", msg.trim());

		context.startService(notiIntent);

		// After the message is handed on, listening stops and the stored congestion cell id is set
		// to null.
		stopListening();
		state.setCongestionPolicyCellId(null);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, not bound.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		AppLog.logVerbose("bgcontrol CellIdReceiver", "onCreate()");
	}

	@Override
	public void onDestroy() {
		AppLog.logVerbose("bgcontrol CellIdReceiver", "onDestroy()");
		stopListening();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AppLog.logVerbose("bgcontrol CellIdReceiver", "onStartCommand() " + intent + ", " + flags + ", " + startId);

		// A null intent leaves listening as it was; a missing "service_on" extra counts as false,
		// which stops listening and the service.
		if (intent != null) {
			boolean service = intent.getBooleanExtra("service_on", false);

			if (service) {
				startListening();
			} else {
				stopListening();
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private void stopListening() {
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(stateListener, PhoneStateListener.LISTEN_NONE);
	}

}
