/*
 * Unchecked argument error type, an IllegalArgumentException with an optional detail message.
 */
package com.skt.apra;

public class ApraArgumentException extends IllegalArgumentException {
	public ApraArgumentException() {
	}

	public ApraArgumentException(String detailMessage) {
		super(detailMessage);
	}
}
