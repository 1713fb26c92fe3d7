/*
 * Describes one iptables rule as plain fields filled through setters and carried across Binder as
 * a Parcelable. writeToParcel writes it, and the Parcel constructor rebuilds it through CREATOR.
 */
package com.skt.tbase;

import android.os.Parcel;
import android.os.Parcelable;

public class IptableRule implements Parcelable {
	String table, chain, protocol, source, destination;
	String inInterface, outInterface;
	int flags, position, action;
	
	
	/**
	 * Every string starts as null and every int as zero, so an unset field crosses the parcel as
	 * null or 0.
	 */
	public IptableRule() {
		table = null;
		flags = 0;
		chain = null;
		position = 0;
		protocol =null;
		source = null;
		destination= null;
		inInterface = null;
		outInterface =null;
		action = 0;
	}
	
	/**
	 * Reads the fields in exactly the order writeToParcel writes them; changing either order
	 * without the other shifts every later field.
	 */
	public IptableRule(Parcel in) {
		table =  in.readString();
		flags =  in.readInt();
		chain =  in.readString();
		position =  in.readInt();
		protocol =  in.readString();
		source =  in.readString();
		destination =  in.readString();
		inInterface =  in.readString();
		outInterface =  in.readString();
		action =  in.readInt();
	}
	
	/**
	 * readParcelable finds this static field by name in order to rebuild rules.
	 */
	public static final Parcelable.Creator<IptableRule> CREATOR = new IptableRuleCreator();

	public void setFlags(int flags_) {
		flags = flags_;
	}
	
	public void setTable(String table_) {
		table = table_;
	}
	
	public void setPosition(int p) {
		position = p;
	}
	
	public void setChain(String c) {
		chain =c;
	}
	
	public void setAction(int a) {
		action = a;
	}
	
	public void setSource(String src) {
		source = src;
	}
	
	public void setDestination(String dst) {
		destination = dst;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	public void setProtocol(String prot) {
		protocol = prot;
	}
	
	public void setInInterface(String iif) {
		inInterface =iif;
	}
	
	public void setOutInterface(String oif) {
		outInterface =oif;
	}

	/**
	 * The flags parameter shadows the field, so this.flags is needed to write the rule's own
	 * flags; the parameter itself is never used.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(table);
		out.writeInt(this.flags);
		out.writeString(chain);
		out.writeInt(position);
		out.writeString(protocol);
		out.writeString(source);
		out.writeString(destination);
		out.writeString(inInterface);
		out.writeString(outInterface);
		out.writeInt(action);
	}

}
