/*
 * A Binder interface for a native service that runs commands, exchanges raw parcels and manages
 * iptables chains, rules and the firewall. NativeServiceProxy implements it for callers in other
 * processes, and NativeServiceStub dispatches incoming calls to a server-side implementation.
 */
package com.skt.tbase;

import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface INativeService extends IInterface {
	public String execCommand(String exec, String msg) throws RemoteException;
	public int runCommand(String exec, String msg) throws RemoteException;
	/**
	 * The returned Parcel belongs to the caller, who must recycle it.
	 */
	public Parcel sendData(String exec, int msg, Parcel p) throws RemoteException;
	public int addRuleEntry(int lineNumber, String chain, String table, int flags) throws RemoteException;
	public int addRule(IptableRule rule) throws RemoteException;
	public int deleteRule(IptableRule rule) throws RemoteException;

	public void enableFirewall() throws RemoteException;
	public void disableFirewall() throws RemoteException;

	public int setChainPolicy(String chain, int policy) throws RemoteException;
	
	public int flushChain(String chain) throws RemoteException;

	public int createChain(String chain) throws RemoteException;
	public int removeRuleEntry(int lineNumber, String chain, String table, int flags) throws RemoteException;
}
