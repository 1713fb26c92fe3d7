/*
 * Client side of INativeService: each method call becomes one Binder transaction on the remote
 * service. Every method takes the same steps: obtain a request parcel and a reply parcel, write
 * the interface token and the arguments, call transact with a code, let readException rethrow any
 * error the service reported, read the result, and recycle both parcels in finally. The codes and
 * the argument order must match the cases in NativeServiceStub.onTransact exactly, because the
 * stub reads the arguments back in the same order.
 */
package com.skt.tbase;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class NativeServiceProxy implements INativeService {
	/**
	 * The binder passed in by NativeServiceStub.asInterface; every call goes through it, and
	 * asBinder returns it.
	 */
	private IBinder remote;
	
	NativeServiceProxy(IBinder remote_) {
		remote = remote_;
	}
	
	@Override
	public int addRuleEntry(int lineNumber, String chain, String table, int flags) throws RemoteException {

		Parcel payload = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		int result;
		
		try {
			// The stub's enforceInterface checks this token before it reads any argument, so the
			// token must be written first.
			payload.writeInterfaceToken("com.skt.tbase.INativeService");
			
			payload.writeInt(lineNumber);
			payload.writeString(chain);
			payload.writeString(table);
			payload.writeInt(flags);
		
			// Flags 0 makes a blocking two-way call; code 206 must match the stub's case for
			// addRuleEntry.
			remote.transact(206, payload, reply, 0);

			// A reply starts with an exception header from writeNoException or from a written
			// exception; readException reads it and rethrows, so the result is read only on
			// success.
			reply.readException();

			result = reply.readInt();
		} finally {

			// Runs even when transact or readException throws, so neither pooled parcel leaks.
			reply.recycle();
			payload.recycle();
		}

		return result;
	}

	@Override
	public int addRule(IptableRule rule) throws RemoteException {

		Parcel payload = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		int result;
		
		try {
			payload.writeInterfaceToken("com.skt.tbase.INativeService");
			
			// writeParcelable stores the class name before the rule's fields, which lets the
			// stub's readParcelable find IptableRule.CREATOR.
			payload.writeParcelable(rule, 0);

			remote.transact(201, payload, reply, 0);

			reply.readException();

			result = reply.readInt();
		} finally {

			reply.recycle();
			payload.recycle();
		}

		return result;
	}

	@Override
	public int flushChain(String chain) throws RemoteException {

		Parcel payload = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		int result;
		
		try {
			payload.writeInterfaceToken("com.skt.tbase.INativeService");
			
			payload.writeString(chain);

			remote.transact(9, payload, reply, 0);

			reply.readException();

			result = reply.readInt();
		} finally {

			reply.recycle();
			payload.recycle();
		}

		return result;
	}

	@Override
	public int setChainPolicy(String chain, int action) throws RemoteException {

		Parcel payload = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		int result;
		
		try {
			payload.writeInterfaceToken("com.skt.tbase.INativeService");
			
			payload.writeString(chain);
			payload.writeInt(action);

			remote.transact(7, payload, reply, 0);

			reply.readException();

			result = reply.readInt();
		} finally {

			reply.recycle();
			payload.recycle();
		}

		return result;
	}

	
	@Override
	public Parcel sendData(String op, int to, Parcel outp) throws RemoteException {

		Parcel payload = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		Parcel result = null;
		
		try {
			payload.writeInterfaceToken("com.skt.tbase.INativeService");
			
			payload.writeString(op);
			payload.writeInt(to);
			// A leading 1 or 0 tells whether a parcel follows; appendFrom copies outp's bytes from
			// offset 0 up to its full dataSize.
			if(outp != null) {
				payload.writeInt(1);
				payload.appendFrom(outp, 0, outp.dataSize());
			} else {
				payload.writeInt(0);
			}

			remote.transact(3, payload, reply, 0);

			reply.readException();

			// the reply parcel is returned to the caller, so it is recycled here only on failure
			result = reply;
		} finally {
			if (result == null) {
				reply.recycle();
			}
			payload.recycle();
		}

		// The read position of the returned reply sits just past the exception header, and the
		// caller must recycle the reply.
		return result;
	}

	@Override
	public String execCommand(String op, String msg) throws RemoteException {

		Parcel payload = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		String result;
		try {

			payload.writeInterfaceToken("com.skt.tbase.INativeService");
			
			payload.writeString(op);
			payload.writeString(msg);

			remote.transact(1, payload, reply, 0);

			reply.readException();

			// The reply carries a string here instead of an int, matching the stub's writeString
			// for code 1.
			result = reply.readString();
		} finally {

			reply.recycle();
			payload.recycle();
		}

		return result;
	}

	@Override
	public void enableFirewall() throws RemoteException {

		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		
		try 
		{
			data.writeInterfaceToken("com.skt.tbase.INativeService");
			
			// No arguments are sent and no result is read; the reply carries only the exception
			// header.
			remote.transact(204, data, reply, 0);
			reply.readException();
		} 
		finally 
		{
			reply.recycle();
			data.recycle();
		}

		return;
	}
	
	@Override
	public IBinder asBinder() {
		// Returns the wrapped remote binder, as IInterface requires.
		return remote;
	}

	@Override
	public int removeRuleEntry(int lineNumber, String chain, String table, int flags)
			throws RemoteException {

		Parcel payload = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		int result;
		
		try {
			payload.writeInterfaceToken("com.skt.tbase.INativeService");
			
			payload.writeInt(lineNumber);
			payload.writeString(chain);
			payload.writeString(table);
			payload.writeInt(flags);
		
			remote.transact(207, payload, reply, 0);

			reply.readException();

			result = reply.readInt();
		} finally {

			reply.recycle();
			payload.recycle();
		}

		return result;
	}

	@Override
	public int deleteRule(IptableRule rule) throws RemoteException {

		Parcel payload = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		int result;
		
		try {
			payload.writeInterfaceToken("com.skt.tbase.INativeService");
			
			// Encodes the rule the same way addRule does; only the transaction code differs.
			payload.writeParcelable(rule, 0);
			remote.transact(202, payload, reply, 0);

			reply.readException();

			result = reply.readInt();
		} finally {

			reply.recycle();
			payload.recycle();
		}

		return result;
	}
	
	@Override
	public int createChain(String chain) throws RemoteException {

		Parcel payload = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		int result;
		
		try {
			payload.writeInterfaceToken("com.skt.tbase.INativeService");
			
			payload.writeString(chain);

			remote.transact(8, payload, reply, 0);

			reply.readException();

			result = reply.readInt();
		} finally {

			reply.recycle();
			payload.recycle();
		}

		return result;
	}

	@Override
	public int runCommand(String op, String msg)
			throws RemoteException {

		Parcel payload = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		int result;
		
		try {
			payload.writeInterfaceToken("com.skt.tbase.INativeService");
			
			payload.writeString(op);
			payload.writeString(msg);
		
			remote.transact(2, payload, reply, 0);

			reply.readException();

			result = reply.readInt();
		} finally {

			reply.recycle();
			payload.recycle();
		}

		return result;
	}

	@Override
	public void disableFirewall() throws RemoteException {

		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		
		try 
		{
			data.writeInterfaceToken("com.skt.tbase.INativeService");
			
			remote.transact(205, data, reply, 0);
			reply.readException();
		} 
		finally 
		{
			reply.recycle();
			data.recycle();
		}

		return;
	}

}
