/*
 * Tests PPSDK's billing and reporting flow against a local MockWebServer and a PlayStore object
 * bound as the billing service. setUp points the statistics and pay URLs at the server, binds the
 * billing intent to playStore and builds the activity. Tests then order goods, optionally approve
 * the purchase and feed the result back through onActivityResult. They read the server's requests
 * via next(), which idles the main looper between waits so that work posted to it can run.
 * UnityPlayer.messages records what PPSDK sends to Unity.
 */
package jp.co.pelsarix.sengokusoul;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.PlayStore;
import com.unity3d.player.UnityPlayer;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PPSDKTest {
	private final MockWebServer server = new MockWebServer();
	/**
	 * Volatile because the dispatcher reads it on the server's thread while a test writes it on
	 * the test thread.
	 */
	private volatile int payStatus = 200;
	private Application app;
	private PlayStore playStore;
	private ActivityController<PPSDK> controller;
	private PPSDK sdk;

	@Before
	public void setUp() throws Exception {
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				// Only paths under /pay get payStatus; statistics requests always get 200.
				return new MockResponse().setResponseCode(request.getPath().startsWith("/pay") ? payStatus : 200);
			}
		});
		// Port 0 lets the system pick a free port, so the URLs must be read from the server after
		// it starts.
		server.start(InetAddress.getByName("127.0.0.1"), 0);
		System.setProperty("ppsdk.statistics.url", server.url("/statistics.php").toString());
		System.setProperty("ppsdk.pay.url", server.url("/pay.php").toString());
		// The message list is static and outlives each test, so it is emptied before each one.
		UnityPlayer.messages.clear();
		app = RuntimeEnvironment.getApplication();
		playStore = new PlayStore(app);
		// Binding the billing intent now yields playStore, which
		// startBindsBillingAndDestroyUnbinds expects in sdk.mService.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "PlayStore"), playStore);
		controller = Robolectric.buildActivity(PPSDK.class).setup();
		sdk = controller.get();
		// Idling delivers the bind callback before any test starts.
		shadowOf(getMainLooper()).idle();
	}

	@After
	public void tearDown() throws Exception {
		server.shutdown();
	}

	/** The next request that reaches the server, running the main looper meanwhile; null if none comes. */
	private RecordedRequest next(int tries) throws InterruptedException {
		// Each try idles the looper and then waits up to 50 ms; 100 tries allow about 5 s, and 40
		// tries about 2 s.
		for (int i = 0; i < tries; i++) {
			shadowOf(getMainLooper()).idle();
			RecordedRequest request = server.takeRequest(50, TimeUnit.MILLISECONDS);
			if (request != null) {
				return request;
			}
		}
		return null;
	}

	private HttpUrl nextStatistics() throws InterruptedException {
		RecordedRequest request = next(100);
		assertEquals("GET", request.getMethod());
		return request.getRequestUrl();
	}

	/** Orders the given product and returns the confirmation's statistics request. */
	private HttpUrl order(int goodsIndex) throws InterruptedException {
		// Entering the game first puts server s3 and player p77 into the reports.
		sdk.SdkEnterGame("s3", "p77", "Nobunaga");
		sdk.SdkOrderGoods("ORD-1", 1.99, "goods", goodsIndex, "gold", "p77");
		return nextStatistics();
	}

	private void finishPurchase() {
		// 1001 matches the request code that PPSDK starts the purchase with, checked in
		// orderReportsStartsPurchaseAndTellsUnity.
		sdk.onActivityResult(1001, playStore.resultCode(), playStore.resultData());
	}

	@Test
	public void startBindsBillingAndDestroyUnbinds() {
		assertSame(playStore, sdk.mService);
		controller.destroy();
		assertTrue(shadowOf(app).getUnboundServiceConnections().contains(sdk.mServiceConn));
	}

	@Test
	public void initTellsUnity() {
		sdk.SdkInit();
		// data is itself a JSON string nested in the outer JSON, hence the escaped quotes.
		assertArrayEquals(new String[]{"AndroidCallbackObject", "OnSdkInitResult", "{\"code\":0,\"data\":\"{\\\"msg\\\":\\\"\\\"}\"}"},
				UnityPlayer.messages.get(0));
	}

	@Test
	public void orderReportsStartsPurchaseAndTellsUnity() throws Exception {
		HttpUrl report = order(1);
		assertEquals("10", report.queryParameter("type"));
		assertEquals("1450", report.queryParameter("channel"));
		assertEquals("s3", report.queryParameter("svr"));
		assertEquals("p77", report.queryParameter("pid"));
		assertEquals("200", report.queryParameter("code"));
		assertEquals("cfm", report.queryParameter("act"));
		assertEquals("ORD-1", report.queryParameter("cpid"));
		assertEquals("1.0", report.queryParameter("version"));
		// The expected sign is the MD5 of a fixed prefix followed by the pid, as 32 lowercase hex
		// digits; %032x keeps leading zeros, and signum 1 keeps the BigInteger positive.
		byte[] md5 = MessageDigest.getInstance("MD5").digest("SIGN_SALT_PLACEHOLDERp77".getBytes("UTF-8"));
		assertEquals(String.format("%032x", new BigInteger(1, md5)), report.queryParameter("sign"));

		assertEquals(1001, shadowOf(sdk).getLastIntentSenderRequest().requestCode);
		String[] message = UnityPlayer.messages.get(0);
		assertEquals("OnSdkOrderResult", message[1]);
		JSONObject result = new JSONObject(message[2]);
		assertEquals(0, result.getInt("code"));
		assertEquals("ORD-1", new JSONObject(result.getString("data")).getString("orderNumber"));
	}

	@Test
	public void lastGoodsIndexBuysLastProduct() throws Exception {
		order(6);
		playStore.approvePurchase();
		String purchase = playStore.resultData().getStringExtra("INAPP_PURCHASE_DATA");
		// Index 6 buys kinkai7650, while index 1 buys kinkai90 (see
		// paidPurchaseIsSentToPayServerReportedAndConsumed).
		assertEquals("kinkai7650", new JSONObject(purchase).getString("productId"));
	}

	@Test
	public void unpaidPurchaseIsReportedAndNotSentToPayServer() throws Exception {
		order(1);
		// Without approvePurchase, playStore returns RESULT_CANCELED with RESPONSE_CODE 1, and
		// PPSDK must report code 101.
		finishPurchase();
		HttpUrl report = nextStatistics();
		assertEquals("pay", report.queryParameter("act"));
		assertEquals("101", report.queryParameter("code"));
		assertFalse(report.queryParameter("bt").isEmpty()); // when the purchase began
		// No request arrives in about 2 s, so nothing went to the pay server.
		assertNull(next(40));
	}

	/** Finishes a paid purchase, checks its 'pay' report and returns the requests after it until none comes. */
	private List<RecordedRequest> afterPaidPurchase() throws Exception {
		order(1);
		playStore.approvePurchase();
		finishPurchase();
		List<RecordedRequest> requests = new ArrayList<RecordedRequest>();
		// Collects until a whole 40-try window passes with no request.
		for (RecordedRequest request; (request = next(40)) != null; ) {
			requests.add(request);
		}
		for (RecordedRequest request : requests) {
			if ("pay".equals(request.getRequestUrl().queryParameter("act"))) {
				assertEquals("100", request.getRequestUrl().queryParameter("code"));
				// Removing during the loop is harmless because the method returns at once.
				requests.remove(request);
				return requests;
			}
		}
		throw new AssertionError("no pay report in " + requests);
	}

	@Test
	public void paidPurchaseIsSentToPayServerReportedAndConsumed() throws Exception {
		List<RecordedRequest> requests = afterPaidPurchase();
		String purchase = playStore.resultData().getStringExtra("INAPP_PURCHASE_DATA");
		// After the pay report exactly two requests remain: the POST to the pay server, then the
		// pcb report with code 202.
		assertEquals(2, requests.size());
		assertEquals("POST", requests.get(0).getMethod());
		String body = requests.get(0).getBody().readUtf8();
		assertTrue(body.startsWith("data="));
		// The body is a data= form field holding URL-encoded JSON, and INAPP_PURCHASE_DATA inside
		// it is encoded again, so it is decoded twice.
		JSONObject data = new JSONObject(URLDecoder.decode(body.substring(5), "UTF-8"));
		assertEquals("ORD-1", data.getString("GAME_ORDER_NUMBER"));
		assertEquals("p77", data.getString("GAME_PLAYER_ID"));
		assertEquals(purchase, URLDecoder.decode(data.getString("INAPP_PURCHASE_DATA"), "UTF-8"));
		assertEquals("kinkai90", new JSONObject(purchase).getString("productId"));
		HttpUrl report = requests.get(1).getRequestUrl();
		assertEquals("pcb", report.queryParameter("act"));
		assertEquals("202", report.queryParameter("code"));
		String token = new JSONObject(purchase).getString("purchaseToken");
		// playStore answers 0 only for a token still unconsumed and 8 otherwise, so 8 shows PPSDK
		// has consumed it.
		assertEquals(8, playStore.consumePurchase(3, sdk.getPackageName(), token)); // consumed already
	}

	@Test
	public void failingPayServerIsTriedTwiceWithAFailureReportEach() throws Exception {
		// Every /pay request now gets 500; the test expects two POSTs, each followed by a report
		// with code 201, and nothing else.
		payStatus = 500;
		List<RecordedRequest> requests = afterPaidPurchase();
		int posts = 0, failures = 0;
		for (RecordedRequest request : requests) {
			if (request.getMethod().equals("POST")) {
				posts++;
			} else if ("201".equals(request.getRequestUrl().queryParameter("code"))) {
				failures++;
			}
		}
		assertEquals(2, posts);
		assertEquals(2, failures);
		assertEquals(4, requests.size());
	}

	@Test
	public void uuidIsStoredInPrivateFile() {
		// Before any set, the UUID reads as an empty string and counts as not generated.
		assertFalse(sdk.SdkIsUuidGenerated());
		assertEquals("", sdk.SdkGetUuid());
		sdk.SdkSetUuid("3f2a-uuid");
		assertEquals("3f2a-uuid", sdk.SdkGetUuid());
		assertTrue(sdk.SdkIsUuidGenerated());
		// getFileStreamPath resolves within the app's private files directory.
		assertTrue(app.getFileStreamPath("ppsg_a.dat").exists());
	}
}
