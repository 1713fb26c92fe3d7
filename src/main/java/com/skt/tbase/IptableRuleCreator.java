package com.skt.tbase;

import android.os.Parcel;
import android.os.Parcelable;

class IptableRuleCreator implements Parcelable.Creator {

	public IptableRule createRule(Parcel in) {
		return new IptableRule(in);
	}

	public IptableRule[] newRuleArray(int size) {
		return new IptableRule[size];
	}

	@Override
	public Object createFromParcel(Parcel source) {
		return createRule(source);
	}

	@Override
	public Object[] newArray(int size) {
		return newRuleArray(size);
	}

}
