/*
 * Shows the notification layout and attaches a FinishClickListener, built with this activity, to
 * its OK button; the activity field only holds this instance.
 */
package com.skt.apra;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

public class NotificationActivity extends Activity {

	Activity activity;

	private Button okButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.notification_activity);

		activity = this;

		okButton = this.findViewById(R.id.button_ok);
		okButton.setOnClickListener(new FinishClickListener(this));
	}

}
