/*
 * Holds a toast's context, text and duration, and in debuggable builds only posts a ToastRunnable
 * to the context's main looper to show it.
 */
package com.skt.apra.log;

import android.content.Context;
import android.os.Handler;

import com.skt.apra.ApraApplication;

/**
 * Provides toast functionality
 */

public class ToastPoster {

	Context context;
	String message;
	int duration;
	Handler handler;
	
	
	public ToastPoster(Context context, String message, int duration)
	{
		this.context = context;
		this.message = message;
		this.duration = duration;
	}
	
	public static ToastPoster create(Context context, String message, int duration)
	{
		ToastPoster toast = new ToastPoster(context, message, duration);
		
		return toast;
	}
	
	/**
	 * Posting to the main looper lets show() be called from any thread; the handler field is
	 * replaced on every call.
	 */
	public void show()
	{
		if(ApraApplication.isDebuggable())
		{
			handler = new Handler(context.getMainLooper());
			handler.post(new ToastRunnable(this, context, message, duration));
		}
	}
}
