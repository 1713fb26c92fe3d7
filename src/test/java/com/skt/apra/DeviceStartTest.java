/*
 * Tests that start each run from a fresh Device given by DeviceTestBase, drive it with console
 * commands, and then read back shared preferences, alarms, recorded server requests and the tbase
 * rule and entry lists. They cover the first-boot and setup path, the side effects of service
 * start, and registration with its retry alarm. They also cover the certificate pin and host check
 * used for HTTPS, and the TbaseClient calls to the native firewall service.
 */
package com.skt.apra;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.ServiceManager;
import android.provider.Settings;

import com.skt.device.Device;
import com.skt.device.PolicyServer;
import com.skt.tbase.INativeService;
import com.skt.tbase.IptableRule;
import com.skt.tbase.NativeServiceStub;
import com.skt.tbase.TbaseClient;
import com.skt.tbase.TbaseStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Boot and setup, service start, the AOM handshake, registration, HTTPS to the server and the tbase protocol, driven through the stand-in phone. */
public class DeviceStartTest extends DeviceTestBase {

	@Test
	public void firstBootWaitsForSetupAndLaterBootsStartTheService() throws Exception {
		SharedPreferences prefs = device.prefs();
		// On first boot the service state is 3 and initialization waits for setup, which then
		// marks it initialized with registration state 0.
		run("boot");
		assertEquals(3, prefs.getInt("bg_traffic_service_state", -1));
		assertFalse(prefs.getBoolean("is_service_initialized", false));
		run("setup", "net mobile");
		assertTrue(prefs.getBoolean("is_service_initialized", false));
		assertEquals(0, prefs.getInt("registration_state", -1));
		// A second boot keeps the initialized flag but resets registration to -1 and the token to
		// empty.
		run("boot");
		assertEquals(-1, prefs.getInt("registration_state", 0));
		assertEquals("", prefs.getString("token", null));
		assertTrue(prefs.getBoolean("is_service_initialized", false));
	}

	@Test
	public void cancelledSetupWizardTurnsTheServiceOff() throws Exception {
		// A device without a mobile radio has no mobile network info.
		shadowOf((ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		run("boot", "setup off");
		assertEquals(6, device.prefs().getInt("bg_traffic_service_state", -1));
		assertEquals(1, Settings.System.getInt(device.app.getContentResolver(), "bg_traffic_service_state"));
	}

	@Test
	public void serviceStartWatchesTheScreenSetsTheMonthAlarmAndRegisters() throws Exception {
		run("boot", "net mobile", "setup");
		assertNotNull(device.server.last("register"));
		ShadowAlarmManager.ScheduledAlarm month = device.alarm("com.skt.apra.action.MONTH_CHANGED");
		Calendar next = Calendar.getInstance();
		next.setTimeInMillis(month.getTriggerAtMs());
		assertEquals(1, next.get(Calendar.DAY_OF_MONTH));
		assertEquals(0, next.get(Calendar.HOUR_OF_DAY));
		// The month alarm fires at midnight on the 1st of next month; % 12 wraps December (11) to
		// January (0).
		assertEquals((Calendar.getInstance().get(Calendar.MONTH) + 1) % 12, next.get(Calendar.MONTH));
		// Turning the screen off enables the firewall, which shows that the screen receiver is
		// registered at service start.
		run("screen off");
		assertTrue(device.tbase.firewallEnabled);
		run("boot");
		// Counting ScreenStateNotifier instances among all registered receivers catches a
		// duplicate registration from the repeated start.
		long screenReceivers = shadowOf(device.app).getRegisteredReceivers().stream().filter(w -> w.broadcastReceiver instanceof ScreenStateNotifier).count();
		assertEquals("a second start watches the screen once", 1, screenReceivers);
	}

	@Test
	public void roamingStartKeepsPoliciesAndDoesNotRegister() throws Exception {
		// Roaming is turned on before the network and setup, so the start sends no register
		// request.
		run("boot", "roaming on", "net mobile", "setup");
		assertNull(device.server.last("register"));
		assertTrue(device.prefs().getBoolean("is_roaming", false));
	}

	@Test
	public void aomAgentHandsItsTokenToRegistration() throws Exception {
		registered();
		String token = device.prefs().getString("token", "");
		// The token is 60 uppercase hex characters and reaches the register request unchanged as
		// the x-aomtkn header.
		assertTrue(token.matches("[0-9A-F]{60}"));
		assertEquals(token, device.server.last("register").headers.get("x-aomtkn"));
	}

	@Test
	public void registrationOverHttpsAppliesTheInitMessage() throws Exception {
		// The server's dataPlan set before registration comes back through the init message as the
		// stored data_plan.
		device.server.dataPlan = 1;
		registered();
		SharedPreferences prefs = device.prefs();
		assertEquals(0, prefs.getInt("registration_state", -1));
		assertEquals(1, prefs.getInt("data_plan", 0));
		assertEquals(1, prefs.getInt("applied_policy", 0));
		PolicyServer.Request register = device.server.last("register");
		assertEquals(Device.PHONE_NUMBER, register.headers.get("x-msisdn"));
		assertEquals("3", register.headers.get("x-verscm"));
		assertEquals("0", register.headers.get("x-pcver"));
		assertEquals("S1", device.server.last("ackUpdatePolicy").params.get("sid"));
	}

	@Test
	public void failedRegistrationRetriesFromAnAlarm() throws Exception {
		// Pointing the server at port 1 on localhost makes registration fail, count one error and
		// schedule a retry.
		ApraApplication.setServerAddress("https://127.0.0.1:1/aprs-down");
		registered();
		assertEquals(-1, device.prefs().getInt("registration_state", 0));
		assertEquals(1, device.prefs().getInt("error_count", 0));
		ShadowAlarmManager.ScheduledAlarm retry = device.alarm("com.skt.apra.action.REGISTER");
		long delay = retry.getTriggerAtMs() - System.currentTimeMillis();
		// The retry is set about a minute out; the 50000 lower bound leaves slack for the time
		// spent between scheduling and this check.
		assertTrue(delay > 50000 && delay <= 60000);
		// The working address is restored before the alarm fires, so the retry succeeds and the
		// state becomes 0.
		ApraApplication.setServerAddress(PolicyServer.ADDRESS);
		device.fire(retry);
		assertEquals(0, device.prefs().getInt("registration_state", -1));
	}

	@Test
	public void pinnedTrustManagerRefusesChainsNotSignedByThePinOrOutOfDate() throws Exception {
		PinnedTrustManager pinned = new PinnedTrustManager(new HttpsHelper(device.app));
		KeyStore server = KeyStore.getInstance("PKCS12");
		server.load(new FileInputStream(new java.io.File(Device.DATA, "server.p12")), "apraserver".toCharArray());
		// The certificate from server.p12 chains to the pin and passes.
		pinned.checkServerTrusted(new X509Certificate[] {(X509Certificate) server.getCertificate("server")}, "RSA");
		KeyStore cacerts = KeyStore.getInstance(KeyStore.getDefaultType());
		cacerts.load(new FileInputStream(System.getProperty("java.home") + "/lib/security/cacerts"), null);
		// The first entry of the JDK's cacerts store serves as a certificate the pin never signed.
		X509Certificate other = (X509Certificate) cacerts.getCertificate(cacerts.aliases().nextElement());
		try {
			pinned.checkServerTrusted(new X509Certificate[] {other}, "RSA");
			fail("a chain the pin did not sign was accepted");
		} catch (CertificateException expected) {
		}
		// Signed with the pinned key, valid only on 2020-01-01.
		X509Certificate expired = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(getClass().getResourceAsStream("/expired.pem"));
		try {
			// A signature from the pinned key is not enough; validity dates are checked as well.
			pinned.checkServerTrusted(new X509Certificate[] {expired}, "RSA");
			fail("an expired certificate under the pin was accepted");
		} catch (CertificateException expected) {
		}
	}

	@Test
	public void hostnameVerifierComparesTheHostOfAnHttpsAddress() {
		BaseUrlHostnameVerifier verifier = new BaseUrlHostnameVerifier();
		// The verifier reads the server address on each call, so setting it between calls changes
		// the outcome; an http address matches no host at all.
		ApraApplication.setServerAddress("https://policy.example/aprs-down");
		assertTrue(verifier.verify("policy.example", null));
		assertFalse(verifier.verify("other.example", null));
		ApraApplication.setServerAddress("http://policy.example/aprs-down");
		assertFalse(verifier.verify("policy.example", null));
	}

	@Test
	public void tbaseCallsCrossTheBinderProtocolWithTheirValues() {
		INativeService service = NativeServiceStub.asInterface(ServiceManager.getService("com.skt.tbase.INativeService"));
		// The service from ServiceManager must not be the TbaseStandIn object itself, so each
		// TbaseClient call goes through NativeServiceStub's interface rather than a direct method
		// call.
		assertFalse(service instanceof TbaseStandIn);
		IptableRule rule = new IptableRule();
		// Each setter gets a distinct value, so the recorded string shows every value arriving in
		// its own field.
		rule.setTable("198.51.100.7");
		rule.setFlags(24);
		rule.setProtocol("TCP");
		rule.setSource("wlan0");
		rule.setInInterface("8080");
		rule.setAction(2);
		assertEquals(0, TbaseClient.addRule(rule));
		// Fields never set come back as null and position as 0.
		assertEquals("table=198.51.100.7 flags=24 chain=null position=0 protocol=TCP source=wlan0 destination=null in=8080 out=null action=2", device.tbase.rules.get(0));
		assertEquals(0, TbaseClient.addRuleEntry(10077, "rmnet+", null, 1));
		assertEquals("uid=10077 in=rmnet+ out=null flags=1", device.tbase.entries.get(0));
		assertEquals(0, TbaseClient.removeRuleEntry(10077, "rmnet+", null, 1));
		assertEquals(0, TbaseClient.deleteRule(rule));
		// Removing the entry and deleting the rule leave both recorded lists empty.
		assertTrue(device.tbase.rules.isEmpty() && device.tbase.entries.isEmpty());
		TbaseClient.disableFirewall();
		assertFalse(device.tbase.firewallEnabled);
	}
}
