/*
 * Plain mutable holder: the constructor copies its four ints straight into package-private fields
 * and checks no range.
 */
package com.skt.apra;

/**
 * The four values of an ackUpdatePolicy request, in the order HttpsHelper.sendUpdateAck takes them.
 */
class AckState {
	int ack;
	int dataUsage;
	int reset;
	int serviceState;

	AckState(int ack, int dataUsage, int reset, int serviceState) {
		this.ack = ack;
		this.dataUsage = dataUsage;
		this.reset = reset;
		this.serviceState = serviceState;
	}
}
