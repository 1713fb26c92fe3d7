/*
 * Cancels the stored congestion policy when the phone moves to a cell outside the area saved with
 * that policy. The telephony framework delivers each new location here, and the code reduces it to
 * a numeric cell id. CellIdReceiver.getCellId turns that id into a cell-id string, using the saved
 * coverage. The result is checked against the saved cell-id string in UserState, and on a mismatch
 * the receiver cancels the policy.
 */
package com.skt.apra;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.widget.Toast;

import com.skt.apra.log.AppLog;
import com.skt.apra.log.ToastPoster;

class CellLocationListener extends PhoneStateListener {
	
	private static final String TAG = "CellIdReceiver";

	final CellIdReceiver receiver;
	
	CellLocationListener(CellIdReceiver receiver) {
		super();
		this.receiver = receiver;
	}
	
	@Override
	public void onCellLocationChanged(CellLocation location) {
	    AppLog.logVerbose("bgcontrol " + TAG, "onCellLocationChanged() location = " + location);
	    
	    if(location == null) {
	        AppLog.logError("bgcontrol " + TAG, "location == null");
	        return;
	    }
	    
	    int cellId = 0;
        try {
            // GSM is tried first. Any other location type throws ClassCastException here, and the
            // location is then read as a CDMA base station id instead.
            cellId = ((GsmCellLocation) location).getCid();
        } catch(ClassCastException e) {
            e.printStackTrace();
            cellId = ((CdmaCellLocation) location).getBaseStationId();
        }
        
	    // The values 0 and -1 are treated as "no usable id", so nothing is compared or cancelled
	    // for them.
	    if(cellId == 0 || cellId == -1) {
            AppLog.logError("bgcontrol " + TAG, "cid = " + cellId + ", is unknown");
            return;
        }
        AppLog.logVerbose("bgcontrol " + TAG, "cid = " + cellId);

        Context context = receiver.getApplicationContext();
        UserState userState = new UserState(context);
        // The saved cell id is null or empty when no congestion policy is active, for example
        // after a boot reset. In that case the method returns below without cancelling anything.
        String savedCellId = userState.getCongestionPolicyCellId();
        int coverage = userState.getCongestionPolicyCellCoverage();
        String currentCellId = CellIdReceiver.getCellId(context, cellId, coverage);
        AppLog.logVerbose("bgcontrol " + TAG, "saved CellId = " + savedCellId + ", coverage = " + coverage + ", current CellId = " + currentCellId);
        if(savedCellId == null || savedCellId.length() <= 0) {
            AppLog.logError("bgcontrol " + TAG, "saved cell id is null");
            return;
        } 
        // The match is by substring, so any saved string that contains the current id counts as
        // still being in the area. Only a non-null id that is not contained in it cancels the
        // policy.
        if(currentCellId == null || !savedCellId.contains(currentCellId)) {
            if(currentCellId == null) {
                AppLog.logError("bgcontrol " + TAG, "cell id is null");
                return;
            } else {
                AppLog.logError("bgcontrol " + TAG, "Cell ID is changed! Cancel congestion policy.");
                ToastPoster.create(context, "Cell ID is changed! Cancel congestion policy.", Toast.LENGTH_SHORT).show();
                receiver.cancelCongestionPolicy(context, userState);
            }
        } else {
            AppLog.logVerbose("bgcontrol " + TAG, "cell location is near here!");
        }
	}
}
