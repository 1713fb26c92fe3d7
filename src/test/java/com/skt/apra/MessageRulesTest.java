/*
 * Unit tests, without the Device harness, for the parsing and decision rules the jobs use. They
 * cover AomPushMessage from ';'-separated text or JSON, the init message ResponseMessage builds,
 * UserState.applyPolicy and getUpdateState, CellIdReceiver.getCellId, and the URL that
 * HttpsHelper.downloadPolicy requests. UserState results are read back through fresh instances, so
 * only stored values count. The download test runs a local HttpServer that records each requested
 * path and echoes it. It points the app's server address there and restores the old address
 * afterwards.
 */
package com.skt.apra;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The rules the push, update and download jobs rest on: message parsing, user state, cell ids, policy URLs. */
@RunWith(RobolectricTestRunner.class)
public class MessageRulesTest {
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Builds a type 0 push with test and init 0 and the given block, plan and usage; for example,
	 * push(1, 0, 0) gives "s:x:0;0;0;1;0;0".
	 */
	private static AomPushMessage push(int block, int plan, int usage) {
		return new AomPushMessage("s:x:0;0;0;" + block + ";" + plan + ";" + usage);
	}

	/** Reads through a new instance, so only what applyPolicy really wrote is seen. */
	private void assertStored(int service, int plan, int usage) {
		UserState fresh = new UserState(app);
		assertEquals("service state", service, fresh.getServiceState());
		assertEquals("data plan", plan, fresh.getDataPlan());
		assertEquals("data usage", usage, fresh.getDataUsageState());
	}

	@Test
	public void normalPushReadsEveryFieldAndLeavesEmptyPolicySlotsUnset() {
		// After the header come test, init, block, plan and usage, then four version and URL
		// pairs; the trailing 99 lies past the pairs and causes no error.
		AomPushMessage m = new AomPushMessage("sid:x:0;1;1;2;1;1;11;u0;12;u1;13;u2;14;u3;99");
		assertEquals("sid:x:0", m.sessionId);
		assertEquals(0, m.type);
		assertArrayEquals(new int[] {1, 1, 2, 1, 1}, new int[] {m.test, m.init, m.block, m.dataPlan, m.dataUsage});
		assertArrayEquals(new int[] {11, 12, 13, 14}, m.versions);
		assertArrayEquals(new String[] {"u0", "u1", "u2", "u3"}, m.urls);

		// Type 3 from the header's third part; empty slots keep 0/null; fields are trimmed; trailing empties dropped.
		m = new AomPushMessage("7:y:3; 0 ;1;3;2;2;;;5; p1 ;;");
		assertEquals(3, m.type);
		assertEquals("7:y:3", m.sessionId);
		assertArrayEquals(new int[] {0, 1, 3, 2, 2}, new int[] {m.test, m.init, m.block, m.dataPlan, m.dataUsage});
		assertArrayEquals(new int[] {0, 5, 0, 0}, m.versions);
		assertArrayEquals(new String[] {null, "p1", null, null}, m.urls);

		// A header of fewer than three parts keeps type 0 and the normal fields.
		m = new AomPushMessage("abc;1;0;1");
		assertArrayEquals(new Object[] {0, "abc", 1}, new Object[] {m.type, m.sessionId, m.block});
	}

	@Test
	public void congestionPushReadsPolicyPairTimerCellAndCoverage() {
		// Type 1 switches to the congestion layout: flag, the policy and rule group pair split on
		// ':', timer, network type, cell id and coverage.
		AomPushMessage m = new AomPushMessage("c:x:1;1;12:3;60;1;777:4;1");
		assertEquals(1, m.type);
		assertArrayEquals(new int[] {1, 12, 3, 60, 1, 1},
				new int[] {m.congestionFlag, m.policyId, m.ruleGroupId, m.timer, m.networkType, m.coverage});
		assertEquals("777:4", m.cellId);
		assertEquals("normal fields stay unread", 0, m.block);

		// With the pair empty both ids stay 0; with the fields after the timer missing, the
		// network type reads 2 and the cell id null.
		m = new AomPushMessage("c:x:1;0;;30");
		assertArrayEquals(new int[] {0, 0, 30, 2}, new int[] {m.policyId, m.ruleGroupId, m.timer, m.networkType});
		assertNull(m.cellId);
	}

	@Test
	public void malformedPushesThrow() {
		// A header with nothing after it, a header followed by one empty field, and empty text are
		// all rejected as malformed.
		for (String s : new String[] {"sid:x:0", "sid:x:0;", ""}) {
			assertThrows(s, ApraArgumentException.class, () -> new AomPushMessage(s));
		}
		// An empty or blank field before the end of the text is parsed as a number and fails,
		// while a message that simply ends early keeps 0 for the missing fields.
		assertThrows(NumberFormatException.class, () -> new AomPushMessage("a:b:0;1;;1;1;1"));
		assertThrows(NumberFormatException.class, () -> new AomPushMessage("a:b:0;1;1;1;1; ;3"));
		// "h;1;;" splits into two elements, so it parses.
		assertEquals(1, new AomPushMessage("h;1;;").test);
	}

	@Test
	public void jsonPushAndRegisterResponseMapRenamedKeys() throws Exception {
		// JSON keys are mapped: lmUser fills dataPlan and limited fills dataUsage, and the
		// policyVersion objects fill versions and urls in the order common, commonLimited,
		// groupLimited, congestionControl; with no header the type is 0.
		AomPushMessage m = new AomPushMessage(new JSONObject("{sid:'J1',test:1,init:1,block:2,lmUser:2,limited:1,"
				+ "policyVersion:{common:{ver:3,url:'c'},commonLimited:{ver:4,url:'cl'},"
				+ "groupLimited:{ver:5,url:'gl'},congestionControl:{ver:6,url:'cc'}}}"));
		assertEquals("J1", m.sessionId);
		assertArrayEquals(new int[] {0, 1, 1, 2, 2, 1}, new int[] {m.type, m.test, m.init, m.block, m.dataPlan, m.dataUsage});
		assertArrayEquals(new int[] {3, 4, 5, 6}, m.versions);
		assertArrayEquals(new String[] {"c", "cl", "gl", "cc"}, m.urls);

		// An entry without ver keeps 0, and absent entries leave their URL null.
		m = new AomPushMessage(new JSONObject("{sid:'J2',policyVersion:{groupLimited:{url:'g'}}}"));
		assertArrayEquals(new int[] {0, 0, 0, 0}, m.versions);
		assertArrayEquals(new String[] {null, null, "g", null}, m.urls);

		// A code 0 response copies its sid into the init message it builds.
		ResponseMessage r = new ResponseMessage("{code:0,msg:'ok',sid:'R1',init:1,block:1,lmUser:1,limited:1,"
				+ "policyVersion:{common:{ver:9,url:'v9'}}}");
		assertEquals(0, r.getCode());
		assertEquals("R1", r.getSessionId());
		AomPushMessage init = r.getInit();
		assertEquals("R1", init.sessionId);
		assertArrayEquals(new int[] {1, 1, 1, 1}, new int[] {init.init, init.block, init.dataPlan, init.dataUsage});
		assertEquals(9, init.versions[0]);
		assertEquals("v9", init.urls[0]);

		// With code 1 there is no init message, even though lmUser is present.
		assertNull(new ResponseMessage("{code:1,sid:'R2',lmUser:1}").getInit());
	}

	@Test
	public void applyPolicyStoresPlanAndUsageAndReportsWhetherTheyChanged() {
		UserState us = new UserState(app);
		// Service state 3 and usage 0 are set first, so each push is measured only by what it
		// changes.
		us.setServiceState(3);
		us.setDataUsageState(0);

		// A push equal to the stored values returns false but still saves its session id.
		assertFalse("nothing changed", us.applyPolicy(new AomPushMessage("s1:x:0;0;0;0;0;0")));
		assertEquals("s1:x:0", new UserState(app).getSessionId());
		assertStored(3, 0, 0);

		assertTrue("plan alone changed (type 2 is a normal push)", us.applyPolicy(new AomPushMessage("s:x:2;0;0;0;1;0")));
		assertStored(3, 1, 0);
		assertTrue("usage 1 alone", us.applyPolicy(push(0, 1, 1)));
		assertStored(3, 1, 1);
		assertTrue("usage 0 after 1", us.applyPolicy(push(0, 1, 0)));
		assertStored(3, 1, 0);
		// Plan 7 and usage 9 are not accepted, so the stored 1 and 0 stay and nothing counts as
		// changed.
		assertFalse("unknown plan and usage keep the previous", us.applyPolicy(push(0, 7, 9)));
		assertStored(3, 1, 0);
		assertTrue("plan 2", us.applyPolicy(push(0, 2, 0)));
		assertStored(3, 2, 0);

		us.setDataUsageState(1);
		// Usage 2 from a push is stored as 0, which counts as a change from 1.
		assertTrue("usage 2 stores 0", us.applyPolicy(push(0, 2, 2)));
		assertStored(3, 2, 0);
	}

	@Test
	public void applyPolicyBlocksUnlessStateSixAndStoresCongestionPush() {
		UserState us = new UserState(app);
		us.setServiceState(3);
		us.setDataUsageState(0);

		// Block 1 sets service state 1; block 2 returns it to 3, and so does block 3 from state 1.
		assertTrue(us.applyPolicy(push(1, 0, 0)));
		assertStored(1, 0, 0);
		assertFalse("state already 1", us.applyPolicy(push(1, 0, 0)));
		assertTrue(us.applyPolicy(push(2, 0, 0)));
		assertStored(3, 0, 0);
		us.setServiceState(1);
		assertTrue(us.applyPolicy(push(3, 0, 0)));
		assertStored(3, 0, 0);

		us.setServiceState(6);
		// At service state 6 the block field is ignored and the state stays 6.
		assertFalse("block ignored at 6", us.applyPolicy(push(3, 0, 0)));
		assertStored(6, 0, 0);

		// A congestion push stores its session id, policy id, rule group, timer as duration,
		// coverage and cell id, returns false and leaves the service state alone.
		assertFalse(us.applyPolicy(new AomPushMessage("c:x:1;1;12:3;60;1;777:4;1")));
		UserState fresh = new UserState(app);
		assertEquals("c:x:1", fresh.getSessionId());
		assertArrayEquals(new int[] {12, 3, 60, 1},
				new int[] {fresh.getCongestionPolicyId(), fresh.getCongestionPolicyRuleGroupId(),
						fresh.getCongestionPolicyDuration(), fresh.getCongestionPolicyCellCoverage()});
		assertEquals("777:4", fresh.getCongestionPolicyCellId());
		assertStored(6, 0, 0);
	}

	@Test
	public void updateStateFollowsPlanAndUsageOnlyWhenServiceOnAndRegistered() {
		// {service state, registration state, plan, usage, expected update state}
		int[][] cases = {
			{3, 0, 0, 1, 1}, {3, 0, 1, 0, 1}, {3, 0, 1, 1, 2}, {3, 0, 2, 0, 2},
			{1, 0, 0, 0, 0}, {3, -1, 0, 0, 0},
		};
		for (int[] c : cases) {
			UserState us = new UserState(app);
			// The plan goes in through applyPolicy first, and the setters then override the
			// service state and usage that call may have touched.
			us.applyPolicy(push(0, c[2], 0));
			us.setServiceState(c[0]);
			us.setRegistrationState(c[1]);
			us.setDataUsageState(c[3]);
			assertEquals(java.util.Arrays.toString(c), c[4], new UserState(app).getUpdateState());
		}
	}

	@Test
	public void cellIdDecodesLteAndRejectsIdsBeyond28Bits() {
		// 259 is (1 << 8) | 3, giving eNodeId 1 and sector 0.
		assertEquals("1:0", CellIdReceiver.getCellId(app, 259, 1));
		// eNodeId 12345, sector 5: (12345 << 8) | (5 << 2) | 3
		assertEquals("12345:", CellIdReceiver.getCellId(app, 3160343, 0));
		assertEquals("12345:5", CellIdReceiver.getCellId(app, 3160343, 2));
		// 0x0FFFFFFF is the largest 28-bit id: 0x0FFFFF is eNodeId 1048575 and the six sector bits
		// all set give 63.
		assertEquals("1048575:63", CellIdReceiver.getCellId(app, 0x0FFFFFFF, 1));
		// 0x10000003 sets bit 28 and -5 is negative, so both give null.
		assertNull(CellIdReceiver.getCellId(app, 0x10000003, 1));
		assertNull(CellIdReceiver.getCellId(app, -5, 1));
	}

	@Test
	public void cellIdDecodes3gCasesAndDropsGarbage() {
		// Case I: rnc 5 (+201), lac 3, IMSI 200, sector 9, x 1, y 2.
		int caseOne = (5 << 21) | (3 << 16) | (200 << 8) | (9 << 4) | (1 << 2) | 2;
		// The parts are rnc plus 201, lac, IMSI and sector; a 0 second argument again drops the
		// sector.
		assertEquals("206:3:200:9", CellIdReceiver.getCellId(app, caseOne, 1));
		assertEquals("206:3:200:", CellIdReceiver.getCellId(app, caseOne, 0));
		// Case II (lac 14): rnc 2, IMSI (170 << 3) | (13 & 7) = 1365, sector 0.
		int caseTwo = (2 << 21) | (14 << 16) | (170 << 8) | (13 << 4) | 1;
		assertEquals("203:14:1365:0", CellIdReceiver.getCellId(app, caseTwo, 1));
		assertNull(CellIdReceiver.getCellId(app, 50594049, 1));
	}

	@Test
	public void downloadPolicyRequestsDeltaOrFullPolicyUnderTheServer() throws Exception {
		List<String> paths = Collections.synchronizedList(new ArrayList<String>());
		// Port 0 lets the system pick a free port, which is read back when building the server
		// address.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			paths.add(ex.getRequestURI().getPath());
			byte[] body = ("got " + ex.getRequestURI().getPath()).getBytes(StandardCharsets.ISO_8859_1);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		// The server address is global, so it is saved here and restored in finally for later
		// tests.
		String saved = ApraApplication.getServerAddress();
		try {
			ApraApplication.setServerAddress("http://127.0.0.1:" + server.getAddress().getPort() + "/base");
			HttpsHelper helper = new HttpsHelper(app);
			// Leading and trailing slashes are dropped from the path before joining; false adds a
			// full segment, and "/" leaves only that segment.
			String[][] cases = {
				{"v2", "true", "/base/v2/policy.json"},
				{"v2", "false", "/base/v2/full/policy.json"},
				{"/v3/", "true", "/base/v3/policy.json"},
				{"v4/", "false", "/base/v4/full/policy.json"},
				{"/v", "true", "/base/v/policy.json"},
				{"/", "false", "/base/full/policy.json"},
			};
			for (String[] c : cases) {
				paths.clear();
				assertEquals("got " + c[2], helper.downloadPolicy(c[0], Boolean.parseBoolean(c[1])));
				assertEquals(Collections.singletonList(c[2]), paths);
			}
			paths.clear();
			// A null path returns null without sending any request.
			assertNull(helper.downloadPolicy(null, true));
			assertTrue(paths.isEmpty());
		} finally {
			ApraApplication.setServerAddress(saved);
			server.stop(0);
		}
	}
}
