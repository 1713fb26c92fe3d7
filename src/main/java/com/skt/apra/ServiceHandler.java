/*
 * Runs queued service work on the given looper. Each message carries an Intent in obj, which the
 * service dispatches before stopSelf(arg1) is called with the message's start id.
 */
package com.skt.apra;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class ServiceHandler extends Handler {
	final ApraService service;

	public ServiceHandler(ApraService service, Looper looper) {
		super(looper);

		this.service = service;
	}

	@Override
	public void handleMessage(Message msg) {
		Intent intent = (Intent) msg.obj;
		this.service.dispatchIntent(intent);
		this.service.stopSelf(msg.arg1);
	}
}
