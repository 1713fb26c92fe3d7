/*
 * The device console, the start of the app here: a Robolectric session as the phone, reading one
 * command a line from standard input and printing what follows from each. See README.md.
 */
package com.skt.device;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Console {
	public static void main(String[] args) {
		Result result = new JUnitCore().run(Console.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void session() throws Exception {
		Device device = new Device();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			System.out.print("> ");
			System.out.flush();
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				line = line.trim();
				if (line.equals("quit")) break;
				if (!line.isEmpty() && !line.startsWith("#")) {
					System.out.println(">> " + line);
					System.out.print(device.run(line));
				}
				System.out.print("> ");
				System.out.flush();
			}
			System.out.println();
		} finally {
			device.close();
		}
	}
}
