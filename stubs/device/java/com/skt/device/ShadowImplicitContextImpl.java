/*
 * Part of the stand-in device: lets the app start services by implicit intents, as a device with
 * the app's old target SDK does (it only warns there). The intent is recorded and Device routes it.
 */
package com.skt.device;

import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowImplicitContextImpl extends ShadowContextImpl {
	/**
	 * Empty body, so any intent passes; Android's ContextImpl throws IllegalArgumentException for
	 * an implicit service intent from target SDK 21.
	 */
	@Override
	@Implementation
	protected void validateServiceIntent(Intent service) {
	}
}
