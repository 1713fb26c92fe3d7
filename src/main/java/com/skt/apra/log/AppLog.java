/*
 * Sends log messages to Android's Log at four levels. A non-null tag is used only when
 * ApraApplication.isDebuggable() is true, while a null tag always logs under "bgcontrol".
 */
package com.skt.apra.log;

import android.os.Environment;
import android.util.Log;

import com.skt.apra.ApraApplication;

import java.text.SimpleDateFormat;

public class AppLog {

    private static final String appDir = Environment.getExternalStorageDirectory() + "/apra/";
    private static final String logFilePath = Environment.getExternalStorageDirectory() + "/apra/log.txt";
	private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
	
	/**
	 * The same rule holds in all four methods: a non-null tag on a non-debuggable build writes
	 * nothing, and msg is passed through unchanged.
	 */
	public static void logVerbose(String tag, String msg)
	{
		if(tag != null && ApraApplication.isDebuggable())
			Log.v(tag, msg);
		else if(tag == null)
			Log.v("bgcontrol", msg);
	}

	public static void logDebug(String tag, String msg)
	{
		if(tag != null && ApraApplication.isDebuggable())
			Log.d(tag, msg);
		else if(tag == null)
			Log.d("bgcontrol", msg);
	}

	public static void logInfo(String tag, String msg)
	{
		if(tag != null && ApraApplication.isDebuggable())
			Log.i(tag, msg);
		else if(tag == null)
			Log.i("bgcontrol", msg);
	}

	public static void logError(String tag, String msg)
	{
		if(tag != null && ApraApplication.isDebuggable())
			Log.e(tag, msg);
		else if(tag == null)
			Log.e("bgcontrol", msg);
	}
}
