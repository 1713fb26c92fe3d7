/*
 * Holds two process-wide settings, the debuggable flag and the server address, in static fields,
 * and persists them in the "config" preferences file. The Context overloads update both the field
 * and the file. The field-only overloads are what onCreate uses to restore saved values when the
 * process starts.
 */
package com.skt.apra;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class ApraApplication extends Application {
	public static boolean debuggable = false;
	public static String serverAddress = "https://server.example/aprs-down";

	public static void setServerAddress(Context context, String serverAddress) {
		Log.d("bgcontrol ApraApplication", "setServerAddress(context, " + serverAddress + ")");
		
		ApraApplication.serverAddress = serverAddress;
		
		// The file is opened with MODE_MULTI_PROCESS, the same mode onCreate reads with. apply()
		// writes asynchronously, so the field changes at once while the file may catch up later.
		SharedPreferences preferences = context.getSharedPreferences("config", Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("server_address", serverAddress);
		editor.apply();
	}

	public static void setDebuggable(Context context, boolean debuggable) {
		Log.d("bgcontrol ApraApplication", "setDebuggable(context, " + debuggable + ")");
	
		ApraApplication.debuggable = debuggable;
		
		SharedPreferences preferences = context.getSharedPreferences("config", Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("is_debuggable", debuggable);
		editor.apply();
	}
	
	/**
	 * Changes only this process's field, so the value is lost on restart unless a Context overload
	 * also saved it.
	 */
	public static void setServerAddress(String serverAddress) {
		Log.d("bgcontrol ApraApplication", "setServerAddress(" + serverAddress + ")");

		ApraApplication.serverAddress = serverAddress;
	}
	
	public static void setDebuggable(boolean debuggable) {
		Log.d("bgcontrol ApraApplication", "setDebuggable(" + debuggable + ")");
		
		ApraApplication.debuggable = debuggable;
	}
	
	public static boolean isDebuggable() {
		return debuggable;
	}

	public static String getServerAddress() {
		return serverAddress;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		try {
			PackageManager packageManager = getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
			Log.v("bgcontrol ApraApplication", "APRA Info versionCode = " + packageInfo.versionCode + ", versionName = " + packageInfo.versionName + ", uid = " + getApplicationInfo().uid);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// Restores saved values, falling back to false and the built-in address when nothing has
		// been saved yet.
		SharedPreferences preferences = getSharedPreferences("config", Context.MODE_MULTI_PROCESS);
		setDebuggable(preferences.getBoolean("is_debuggable", false));
		setServerAddress(preferences.getString("server_address", "https://server.example/aprs-down"));
	}
	
	@Override
	public void onTerminate() {
		Log.v("bgcontrol ApraApplication", "onTerminate()");
		super.onTerminate();
	}
}
