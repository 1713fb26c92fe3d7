/*
 * Rebuilds IptableRule objects and arrays from parcels on behalf of IptableRule.CREATOR.
 */
package com.skt.tbase;

import android.os.Parcel;
import android.os.Parcelable;

class IptableRuleCreator implements Parcelable.Creator<IptableRule> {

	@Override
	public IptableRule createFromParcel(Parcel source) {
		return new IptableRule(source);
	}

	@Override
	public IptableRule[] newArray(int size) {
		return new IptableRule[size];
	}

}
