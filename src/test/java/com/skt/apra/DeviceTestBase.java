/*
 * Gives every test a new Device before it runs and closes it afterwards, so no state carries over
 * between tests. Subclasses drive that device through run and registered.
 */
package com.skt.apra;

import com.skt.device.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tests that drive the app through the stand-in phone, as the device console does. */
@RunWith(RobolectricTestRunner.class)
public abstract class DeviceTestBase {
	protected Device device;

	@Before
	public void startDevice() throws Exception {
		device = new Device();
	}

	@After
	public void stopDevice() {
		device.close();
	}

	/** Runs console commands in order and returns what the last one printed. */
	protected String run(String... commands) throws Exception {
		String out = "";
		// Every command runs in turn; only the last one's output is kept.
		for (String command : commands) out = device.run(command);
		return out;
	}

	/** Boots, finishes setup and connects mobile data: the app registers and applies its common policy. */
	protected void registered() throws Exception {
		run("boot", "setup", "net mobile");
	}

	protected UserState userState() {
		// Builds a new UserState over the app context each call, so it reads what is stored at
		// that moment.
		return new UserState(device.app);
	}
}
