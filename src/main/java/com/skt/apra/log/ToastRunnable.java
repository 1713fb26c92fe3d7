/*
 * A Runnable posted by ToastPoster.show() that builds and shows the toast once the main thread
 * runs it.
 */
package com.skt.apra.log;

import android.content.Context;
import android.widget.Toast;

/**
 * Provides toast functionality
 */

class ToastRunnable implements Runnable {

	
	Context context;
	String message;
	int duration;
	final ToastPoster owner;
	
	public ToastRunnable(ToastPoster owner, Context context, String message, int duration)
	{
		this.owner = owner;
		this.context = context;
		this.message = message;
		this.duration = duration;
	}
	
	
	/**
	 * Toast.makeText uses the context, text and duration copied in at construction.
	 */
	@Override
	public void run() {
		Toast.makeText(context, message, duration).show();
	}

}
