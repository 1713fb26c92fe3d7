/*
 * Server-side base for INativeService, built as a Binder subclass. onTransact decodes each
 * transaction code and reads the arguments in the order NativeServiceProxy wrote them. It then
 * calls the matching abstract method, which a subclass implements, and writes an exception header
 * followed by the result. asInterface gives callers an INativeService for any binder.
 */
package com.skt.tbase;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class NativeServiceStub extends Binder implements INativeService {

	/**
	 * A null binder yields null. A binder in this process returns its own object through
	 * queryLocalInterface, so calls skip parceling. Any other binder is wrapped in a
	 * NativeServiceProxy.
	 */
	public static INativeService asInterface(IBinder binder) {
		INativeService iface;
		
		if (binder == null) {
			iface = null;
		} else {
			IInterface lif = binder.queryLocalInterface("com.skt.tbase.INativeService");
			if (lif != null && lif instanceof INativeService) {
				iface = (INativeService) lif;
			} else {
				iface = new NativeServiceProxy(binder);
			}
		}

		return iface;
	}
	
	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		switch(code) {
		// Answers the descriptor query with the same string the proxy writes as its token.
		case IBinder.INTERFACE_TRANSACTION:
			reply.writeString("com.skt.tbase.INativeService");
			return true;
		case 1: {
			// enforceInterface reads the token the proxy wrote and throws if it differs, so no
			// argument is read from a mismatched parcel.
			data.enforceInterface("com.skt.tbase.INativeService");
			
			String _str0 = data.readString();
			String _str1 = data.readString();

			String _res = execCommand(_str0, _str1);

			// writeNoException writes the header that the proxy's readException consumes before it
			// reads the result.
			reply.writeNoException();
			reply.writeString(_res);
			
			return true;
		}
		case 2: {
			data.enforceInterface("com.skt.tbase.INativeService");

			String arg1 = data.readString();
			String arg2 = data.readString();
			
			int _res = runCommand(arg1, arg2);
			
			reply.writeNoException();
			reply.writeInt(_res);

			return true;
		}
		case 3: {
			data.enforceInterface("com.skt.tbase.INativeService");

			String arg1 = data.readString();
			int arg2 = data.readInt();
			// the rest of the incoming parcel is handed over as the payload
			Parcel payload = data;

			// data's read position here is just after arg2, at the 1 or 0 presence flag that the
			// proxy wrote before its appended bytes.
			Parcel _res = sendData(arg1, arg2, payload);

			reply.writeNoException();
			// Copies the whole returned parcel, from offset 0 to dataSize, after the exception
			// header; the proxy hands this reply back to its caller.
			reply.appendFrom(_res, 0, _res.dataSize());
			
			return true;
		}
		case 7: {
			data.enforceInterface("com.skt.tbase.INativeService");

			String arg1 = data.readString();
			int arg2 = data.readInt();

			int _res = setChainPolicy(arg1, arg2);

			reply.writeNoException();
			reply.writeInt(_res);
			
			return true;		
		}
		case 8: {
			
			data.enforceInterface("com.skt.tbase.INativeService");

			String arg1 = data.readString();

			int _res = createChain(arg1);

			reply.writeNoException();
			reply.writeInt(_res);

			return true;

		}case 9: {
			data.enforceInterface("com.skt.tbase.INativeService");

			String arg1 = data.readString();

			int _res = flushChain(arg1);

			reply.writeNoException();
			reply.writeInt(_res);

			return true;
		}
		case 201: {
			data.enforceInterface("com.skt.tbase.INativeService");

			// readParcelable needs a class loader that can see IptableRule in order to find its
			// CREATOR; it reads the class name and fields written by the proxy's writeParcelable.
			IptableRule arg1 = data.readParcelable(IptableRule.class.getClassLoader());

			int _res = addRule(arg1);

			reply.writeNoException();
			reply.writeInt(_res);

			return true;
		}
		case 202: {
			data.enforceInterface("com.skt.tbase.INativeService");

			IptableRule arg1 = data.readParcelable(IptableRule.class.getClassLoader());

			int _res = deleteRule(arg1);

			reply.writeNoException();
			reply.writeInt(_res);

			return true;
		}
		case 204: {
			data.enforceInterface("com.skt.tbase.INativeService");

			enableFirewall();

			reply.writeNoException();

			return true;
		}
		case 205: {
			data.enforceInterface("com.skt.tbase.INativeService");

			disableFirewall();

			reply.writeNoException();

			return true;
		}
		case 206: {
			data.enforceInterface("com.skt.tbase.INativeService");

			int arg1 = data.readInt();
			String arg2 = data.readString();
			String arg3 = data.readString();
			int arg4 = data.readInt();

			int _res = addRuleEntry(arg1, arg2, arg3, arg4);

			reply.writeNoException();
			reply.writeInt(_res);

			return true;
		}
		case 207: {
			data.enforceInterface("com.skt.tbase.INativeService");

			int arg1 = data.readInt();
			String arg2 = data.readString();
			String arg3 = data.readString();
			int arg4 = data.readInt();

			int _res = removeRuleEntry(arg1, arg2, arg3, arg4);

			reply.writeNoException();
			reply.writeInt(_res);

			return true;
		}
		}
		
		// Codes not handled above go to Binder's default handling.
		return super.onTransact(code, data, reply, flags);
	}
}
