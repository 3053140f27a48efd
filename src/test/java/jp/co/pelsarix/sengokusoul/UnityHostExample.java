/*
 * Drives PPSDK and UnityWrapper end to end in a single test and prints what happened rather than
 * asserting it. The test starts the activity from a launcher intent and calls the SDK methods in
 * the order a game would. It then posts one notification at once and schedules one daily. Finally
 * it prints the notifications, the Unity messages and every request the local server received.
 */
package jp.co.pelsarix.sengokusoul;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.alnelor.utils.UnityWrapper;
import com.android.vending.billing.PlayStore;
import com.unity3d.player.UnityPlayer;

import java.net.InetAddress;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * The start: plays Unity's part against the plug-in, with Robolectric as the Android host and
 * a local server as the game's. Run: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	@Test
	public void run() throws Exception {
		MockWebServer server = new MockWebServer();
		// Every request gets an empty 200 response, so the pay server never fails here.
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				return new MockResponse();
			}
		});
		server.start(InetAddress.getByName("127.0.0.1"), 0);
		System.setProperty("ppsdk.statistics.url", server.url("/statistics.php").toString());
		System.setProperty("ppsdk.pay.url", server.url("/gppay.php").toString());

		Application app = RuntimeEnvironment.getApplication();
		PlayStore playStore = new PlayStore(app);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "PlayStore"), playStore);
		// A MAIN/LAUNCHER intent starts the activity as the home screen would.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, PPSDK.class);
		PPSDK sdk = Robolectric.buildActivity(PPSDK.class, launch).setup().get();
		shadowOf(getMainLooper()).idle();

		sdk.SdkInit();
		sdk.SdkEnterGame("s1", "p1001", "Nobunaga");
		// A random UUID makes the printed value differ on each run.
		sdk.SdkSetUuid(UUID.randomUUID().toString());
		System.out.println("UUID: " + sdk.SdkGetUuid() + ", generated: " + sdk.SdkIsUuidGenerated());
		sdk.SdkOrderGoods("ORDER-1", 0.99, "goods1", 1, "90 gold", "p1001");
		shadowOf(getMainLooper()).idle();
		// approvePurchase is never called, so this purchase ends cancelled.
		sdk.onActivityResult(1001, playStore.resultCode(), playStore.resultData());

		UnityWrapper unity = new UnityWrapper();
		unity.PushAtOnce("Castle", "Your army is ready", "Army!", 1);
		// 86400 seconds is one day, so the printed interval is 86,400,000 ms.
		unity.PushRegularly("Harvest", "Rice is in", "Rice!", 2027, 3, 14, 9, 30, 86400, 2);
		AlarmManager alarms = (AlarmManager) sdk.getSystemService(Context.ALARM_SERVICE);
		ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		System.out.println("alarm set: type " + alarm.getType() + " at " + new Date(alarm.getTriggerAtMs())
				+ " every " + alarm.getIntervalMs() + " ms");
		// Firing once and idling the looper posts notification 2 alongside notification 1.
		alarm.operation.send();
		shadowOf(getMainLooper()).idle();
		unity.CancelPush(2);
		System.out.println("alarm still set after CancelPush: " + !shadowOf(alarms).getScheduledAlarms().isEmpty());

		NotificationManager notifications = (NotificationManager) sdk.getSystemService(Context.NOTIFICATION_SERVICE);
		for (StatusBarNotification posted : shadowOf(notifications).getActiveNotifications()) {
			Notification notification = posted.getNotification();
			System.out.println("notification " + posted.getId() + ": " + notification.extras.get(Notification.EXTRA_TITLE)
					+ " / " + notification.extras.get(Notification.EXTRA_TEXT));
		}
		for (String[] message : UnityPlayer.messages) {
			System.out.println("to Unity: " + message[0] + "." + message[1] + "(" + message[2] + ")");
		}
		// Drains the requests and stops at the first 2 s gap; GET requests print an empty body.
		for (RecordedRequest request; (request = server.takeRequest(2, TimeUnit.SECONDS)) != null; ) {
			System.out.println("server: " + request.getMethod() + " " + request.getPath() + " " + request.getBody().readUtf8());
		}
		server.shutdown();
	}
}
