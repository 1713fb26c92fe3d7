/*
 * Stand-in for the support library's notification builder, under the obfuscated name the app
 * calls; no registry serves it. It hands on to android.app.Notification.Builder.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class af {
	private final Notification.Builder builder;

	public af(Context context) {
		builder = new Notification.Builder(context);
	}

	public af a(int icon) {
		builder.setSmallIcon(icon);
		return this;
	}

	public af a(CharSequence title) {
		builder.setContentTitle(title);
		return this;
	}

	public af b(CharSequence text) {
		builder.setContentText(text);
		return this;
	}

	public af a(boolean autoCancel) {
		builder.setAutoCancel(autoCancel);
		return this;
	}

	public af a(PendingIntent intent) {
		builder.setContentIntent(intent);
		return this;
	}

	public Notification a() {
		return builder.build();
	}
}
