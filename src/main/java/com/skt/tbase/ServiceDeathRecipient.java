/*
 * Clears TbaseClient's cached service when the service process dies, so the next call makes a
 * fresh lookup.
 */
package com.skt.tbase;

import android.os.IBinder;
import android.util.Log;

class ServiceDeathRecipient implements IBinder.DeathRecipient {

	@Override
	public void binderDied() {
		Log.e("TbApi", "binderDied()");
		TbaseClient.service = null;
	}
}
