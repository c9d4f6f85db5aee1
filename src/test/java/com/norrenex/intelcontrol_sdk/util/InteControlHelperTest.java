/*
 * Drives InteControlHelper through init, bound-STB lists, open, remote control, bind, unbind and
 * close. Each test gets a new ScspServer, and one StbGateway serves the whole class. A listener
 * records every message as JSON, along with errors and open/close counts. take waits for the first
 * message of a Type and removes it, so each assertion consumes exactly one answer. start must run
 * before take, and tearDown's destroy keeps the next test from reusing the helper.
 */
package com.norrenex.intelcontrol_sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.norrenex.intelcontrol_sdk.stubs.ScspServer;
import com.norrenex.intelcontrol_sdk.stubs.StbGateway;

/**
 * Each job of InteControlHelper as an app runs it, against the stand-ins of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class InteControlHelperTest {

	private static final String SDK_ID = "YOUR_SDK_ID"; // the ID that SDKConfig holds
	private static final String USER = "13800000001";
	private static final String SCSP_USER = "nef" + USER; // the SDK sends the user with its prefix
	private static final String MAC = "001a2b3c4d5e";
	private static final String MAC_2 = "001a2b3c4d5f";

	/**
	 * Static because StbGateway binds a fixed port, so one server serves all tests and is stopped
	 * after the class.
	 */
	private static StbGateway gateway;

	/**
	 * A new ScspServer per test, so bind relations never carry over from one test to the next.
	 */
	private ScspServer scsp;
	private Application app;
	private InteControlHelper helper;
	private String stb;
	private final List<JSONObject> messages = new ArrayList<JSONObject>();
	private final List<String> errors = new ArrayList<String>();
	private int opens;
	private int closes;

	@BeforeClass
	public static void startGateway() throws Exception {
		gateway = StbGateway.launch();
	}

	@AfterClass
	public static void stopGateway() throws Exception {
		gateway.stop(1000);
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		scsp = new ScspServer();
		// Points the SDK's HTTP calls at this test's server, whose port changes every time.
		HttpUtils.setBaseSettingUrl(scsp.url());
		stb = Des3.desAndCBase64(MAC + "OCN");
		// Both MACs are online by default. A test may narrow this, and setUp restores it because
		// the gateway is shared.
		gateway.setOnline(MAC, MAC_2);
	}

	@After
	public void tearDown() {
		// destroy clears the instance, so the next test's getInstance builds a fresh helper with
		// its own user and listener.
		if (InteControlHelper.getInstance() != null) {
			InteControlHelper.getInstance().destroy();
		}
		scsp.stop();
	}

	private void start(String sdkId) {
		// Getting the instance starts init, which answers with an init message and then a stblist
		// message, as startAndInit expects.
		helper = InteControlHelper.getInstance(app, USER, sdkId, null);
		helper.setListener(new RequestListener() {
			public void onOpen() {
				opens++;
			}

			public void onClose() {
				closes++;
			}

			public void onError(String error) {
				errors.add(error);
			}

			public void onMessage(String message) {
				try {
					messages.add(new JSONObject(message));
				} catch (JSONException e) {
					throw new AssertionError(message, e);
				}
			}
		});
	}

	private void startAndInit() throws Exception {
		start(SDK_ID);
		assertEquals("0", take("init").getString("Result"));
		take("stblist");
		assertTrue(helper.isInitSuccessed());
	}

	private void open() throws Exception {
		// Counting from the current total lets open() be called again after a close.
		int before = opens;
		helper.open();
		waitFor(() -> opens > before);
		pause(300); // the gateway's selfid follows the handshake
	}

	private void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Robolectric holds main-looper callbacks until the looper is idled, so each check
			// runs them first.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out; messages: " + messages + " errors: " + errors);
			}
			Thread.sleep(20);
		}
	}

	/**
	 * Waits a fixed time while still running main-looper callbacks, so that late or unwanted
	 * messages can arrive before a test asserts they are absent.
	 */
	private void pause(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Waits for the first message of that Type and takes it off the list. */
	private JSONObject take(String type) throws Exception {
		waitFor(() -> indexOf(type) >= 0);
		// The match the wait found is still the first one, since the listener only appends.
		return messages.remove(indexOf(type));
	}

	/**
	 * optString gives "" for a missing Type, so a message without one causes no exception.
	 */
	private int indexOf(String type) {
		for (int i = 0; i < messages.size(); i++) {
			if (type.equals(messages.get(i).optString("Type"))) {
				return i;
			}
		}
		return -1;
	}

	private static List<String> stbids(JSONObject stblist) throws JSONException {
		assertEquals("0", stblist.getString("Result"));
		JSONArray content = stblist.getJSONArray("Content");
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < content.length(); i++) {
			ids.add(content.getJSONObject(i).getString("Stbid"));
		}
		return ids;
	}

	@Test
	public void initListsTheUsersBoundStbs() throws Exception {
		scsp.bind(SCSP_USER, stb, MAC);
		start(SDK_ID);
		JSONObject init = take("init");
		assertEquals("0", init.getString("Result"));
		assertEquals(List.of(stb), stbids(take("stblist")));
		assertTrue(helper.isInitSuccessed());
	}

	@Test
	public void boundListIsFetchedAfreshAndFollowsTheMobileUser() throws Exception {
		startAndInit();
		scsp.bind(SCSP_USER, stb, MAC);
		// The binding is added after init, so stb appears only if getBindedStb queries the server
		// again.
		helper.getBindedStb();
		assertEquals(List.of(stb), stbids(take("stblist")));

		String other = Des3.desAndCBase64(MAC_2 + "OCN");
		scsp.bind("nef13800000002", other, MAC_2);
		// Switching the user runs init again. The new list holds only that user's STB, which was
		// bound under the "nef" prefix.
		helper.setMobileUser("13800000002");
		assertEquals("0", take("init").getString("Result"));
		assertEquals(List.of(other), stbids(take("stblist")));
	}

	@Test
	public void openConnectsToTheGateway() throws Exception {
		startAndInit();
		assertTrue(helper.isClosed());
		open();
		assertTrue(helper.isOpened());
		assertEquals(1, gateway.getConnections().size());
	}

	@Test
	public void openIsRefusedBeforeInitAndForAnotherSdkId() throws Exception {
		start(SDK_ID);
		// Before init answers, open is refused with an extra init message carrying Result "1", and
		// that message comes ahead of init's own.
		helper.open(); // init has not answered yet
		JSONObject init = take("init");
		assertEquals("1", init.getString("Result"));
		assertEquals("暂未初始化", init.getString("Content"));
		assertEquals("0", take("init").getString("Result")); // then its own init ends
		take("stblist");
		helper.destroy();

		// With an SDK ID other than SDK_ID, open reports an authentication error through onError
		// and makes no gateway connection.
		start("ANOTHER_SDK_ID");
		take("init");
		helper.open();
		pause(300);
		assertEquals(List.of("用户认证失败！"), errors);
		assertFalse(helper.isOpened());
		assertTrue(gateway.getConnections().isEmpty());
	}

	@Test
	public void remoteControlReachesABoundOnlineStb() throws Exception {
		scsp.bind(SCSP_USER, stb, MAC);
		startAndInit();
		open();

		// An action key first yields an stbtype message with Content "1", then the action answer.
		helper.sendAction(stb, "action", "ok");
		JSONObject type = take("stbtype");
		assertEquals(stb, type.getString("Stbid"));
		assertEquals("1", type.getString("Content"));
		JSONObject key = take("action");
		assertEquals(stb, key.getString("Stbid"));
		assertEquals("0", key.getString("Result"));

		helper.sendAction(stb, "switch", "5");
		JSONObject channel = take("switch");
		assertEquals(stb, channel.getString("Stbid"));
		assertEquals("0", channel.getString("Result"));

		// A three-digit hotkey must produce a single hotkey answer carrying the whole value. The
		// pause confirms that no further answer follows.
		helper.sendAction(stb, "hotkey", "123");
		JSONObject hotkey = take("hotkey");
		assertEquals("0", hotkey.getString("Result"));
		assertEquals("123", hotkey.getString("Content"));
		pause(300);
		assertEquals("one answer for the three keys", -1, indexOf("hotkey"));
		assertEquals(-1, indexOf("action"));
	}

	@Test
	public void remoteControlErrors() throws Exception {
		scsp.bind(SCSP_USER, stb, MAC);
		startAndInit();
		// No connection has been opened yet, so the helper itself answers E_10500.
		helper.sendAction(stb, "action", "ok");
		assertEquals(InteControlHelper.E_10500, take("action").getString("Result"));

		open();
		// "nokey" gives E_10502. MAC_2 is online but not bound to this user, which gives E_10702.
		helper.sendAction(stb, "action", "nokey");
		assertEquals(InteControlHelper.E_10502, take("action").getString("Result"));
		helper.sendAction(Des3.desAndCBase64(MAC_2 + "OCN"), "action", "ok");
		assertEquals(InteControlHelper.E_10702, take("action").getString("Result"));
	}

	@Test
	public void bindByQrTextAndByMac() throws Exception {
		startAndInit();
		open();

		helper.bindStb(stb);
		JSONObject bind = take("bind");
		assertEquals("0", bind.getString("Result"));
		assertEquals(stb, bind.getString("Stbid"));
		assertEquals("1", bind.getString("StbType"));
		assertEquals(List.of(stb), stbids(take("stblist")));

		String other = Des3.desAndCBase64(MAC_2 + "OCN");
		// An upper-case MAC is accepted and mapped to the same ID that Des3 builds from the
		// lower-case MAC.
		helper.bindStb(MAC_2.toUpperCase());
		bind = take("bind");
		assertEquals("0", bind.getString("Result"));
		assertEquals(other, bind.getString("Stbid"));
		assertEquals(List.of(stb, other), stbids(take("stblist")));
	}

	@Test
	public void bindRefusesAForeignQrTextAndAnOfflineStb() throws Exception {
		startAndInit();
		open();

		// Text that decrypts but is not an STB ID and text that does not decrypt both give Result
		// "101".
		helper.bindStb(Des3.desAndCBase64("https://example.com/"));
		assertEquals("101", take("bind").getString("Result"));
		helper.bindStb("not an stb id");
		assertEquals("101", take("bind").getString("Result"));

		// Only MAC_2 is online, so binding stb is refused with E_10001 and no new list follows.
		gateway.setOnline(MAC_2);
		helper.bindStb(stb);
		JSONObject bind = take("bind");
		assertEquals(InteControlHelper.E_10001, bind.getString("Result"));
		assertEquals(stb, bind.getString("Stbid"));
		pause(300);
		assertEquals("nothing bound", -1, indexOf("stblist"));
	}

	@Test
	public void unbindByStbIdAndByMac() throws Exception {
		String other = Des3.desAndCBase64(MAC_2 + "OCN");
		scsp.bind(SCSP_USER, stb, MAC);
		scsp.bind(SCSP_USER, other, MAC_2);
		startAndInit();

		helper.unBindStb(stb);
		JSONObject unbind = take("unbind");
		assertEquals("0", unbind.getString("Result"));
		assertEquals(stb, unbind.getString("Stbid"));
		assertEquals(List.of(other), stbids(take("stblist")));

		// Unbinding also accepts a MAC, and each unbind is followed by the remaining list.
		helper.unBindStb(MAC_2);
		assertEquals("0", take("unbind").getString("Result"));
		assertEquals(List.of(), stbids(take("stblist")));
	}

	@Test
	public void closeByCallByNetworkChangeAndDestroy() throws Exception {
		startAndInit();
		open();
		helper.close();
		waitFor(() -> closes == 1);
		assertTrue(helper.isClosed());

		open();
		// A connectivity-change broadcast closes the open connection just as close() does.
		app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		waitFor(() -> closes == 2);
		assertTrue(helper.isClosed());

		helper.destroy();
		assertNull(InteControlHelper.getInstance());
		// destroy also unregisters every broadcast receiver the helper registered.
		assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
	}
}
