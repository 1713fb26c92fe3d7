/*
 * A static entry point that looks up the native service by name, caches its INativeService and
 * forwards rule and firewall calls to it. Each call gets the interface through getService, so a
 * lookup happens on first use and again after ServiceDeathRecipient clears the cache. The int
 * methods return -256 when no service is found or the call throws RemoteException.
 */
package com.skt.tbase;

import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

public class TbaseClient {
	/**
	 * Package-visible so that ServiceDeathRecipient can reset it to null.
	 */
	static INativeService service = null;

	/**
	 * One shared recipient is linked to each binder that is obtained.
	 */
	private static IBinder.DeathRecipient deathRecipient
		= new ServiceDeathRecipient();

	
	public static int addRuleEntry(int lineNumber, String chain, String table, int flags) {
		INativeService svc = getService();
		
		if(svc != null) {
			try {
				return svc.addRuleEntry(lineNumber, chain, table, flags);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		return -256;
	}
	
	public static int addRule(IptableRule rule) {
		INativeService svc = getService();

		if(svc != null) {
			try {
				return svc.addRule(rule);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		return -256;
	}
	
	public static void enableFirewall() {
		INativeService svc = getService();

		if(svc != null) {
			try {
				svc.enableFirewall();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	public static int removeRuleEntry(int lineNumber, String chain, String table, int flags) {
		INativeService svc = getService();

		if(svc != null) {
			try {
				return svc.removeRuleEntry(lineNumber, chain, table, flags);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		return -256;
	}
	
	public static int deleteRule(IptableRule rule) {
		INativeService svc = getService();

		if(svc != null) {
			try {
				return svc.deleteRule(rule);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		return -256;
	}
	
	public static void disableFirewall() {
		INativeService svc = getService();

		if(svc != null) {
			try {
				svc.disableFirewall();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	private static INativeService getService() {
		if(service == null) {
			// ServiceManager.getService returns null when no service is registered under this
			// name; then nothing is cached and null is returned, so callers fall back to their
			// default result.
			IBinder binder = ServiceManager.getService("com.skt.tbase.INativeService");
			if(binder != null) {
		        service = NativeServiceStub.asInterface(binder);

				try {
					binder.linkToDeath(deathRecipient, 0);
				} catch (RemoteException e) {
					e.printStackTrace();
					// Already dead: no death notice will clear it, so it is not kept.
					service = null;
				}
		        
			} else {
				Log.e("TbApi", "binder == null");
			}
		}
		
		return service;
	}
}
