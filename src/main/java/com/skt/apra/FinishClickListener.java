/*
 * Click handler that finishes the Activity held in the given NotificationActivity's activity
 * field.
 */
package com.skt.apra;

import android.view.View;

class FinishClickListener implements View.OnClickListener {
	final NotificationActivity activity;

	FinishClickListener(NotificationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.activity.finish();
	}
}
