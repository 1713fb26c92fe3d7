/*
 * Stand-in for the platform's hidden service lookup, which the app calls under this obfuscated
 * name: it hands on to android.os.ServiceManager.
 */
package android.a;

import android.os.IBinder;
import android.os.ServiceManager;

public class e {
	public static IBinder a(String name) {
		return ServiceManager.getService(name);
	}
}
