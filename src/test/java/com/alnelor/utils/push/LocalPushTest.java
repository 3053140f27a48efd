/*
 * Tests the local notification feature driven through UnityWrapper, with Robolectric shadows
 * standing in for the notification and alarm services. Each test builds a fresh PPSDK activity and
 * then checks one of three things: a notification posted at once, a repeating alarm whose firing
 * posts a notification, or the receiver refusing bad broadcasts. Alarm tests fire the alarm's
 * PendingIntent themselves and then idle the main looper, so the receiver has run before the
 * assertions.
 */
package com.alnelor.utils.push;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.alnelor.utils.Constants;
import com.alnelor.utils.UnityWrapper;

import java.util.Calendar;
import java.util.List;

import jp.co.pelsarix.sengokusoul.PPSDK;
import jp.co.pelsarix.sengokusoul.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class LocalPushTest {
	private PPSDK activity;
	private UnityWrapper unity;
	private NotificationManager notifications;
	private AlarmManager alarms;

	@Before
	public void setUp() {
		// Reset so that wrapperInitialisesLocalPushOnUnityActivity cannot pass on a flag that an
		// earlier test left set.
		LocalPush.isInitialized = false; // a new process, as for each start of the game
		// setup() runs create, start and resume, and the first test expects that alone to
		// initialise LocalPush with this activity.
		activity = Robolectric.buildActivity(PPSDK.class).setup().get();
		unity = new UnityWrapper();
		notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
	}

	/**
	 * Checks the notification under notifyId: its title, text and app icon, and that tapping it
	 * starts an activity whose component is PPSDK.
	 */
	private void assertPosted(int notifyId, String title, String content) {
		Notification notification = shadowOf(notifications).getNotification(notifyId);
		assertEquals(title, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(content, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.app_icon, notification.getSmallIcon().getResId());
		assertTrue(shadowOf(notification.contentIntent).isActivity());
		assertEquals(PPSDK.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void wrapperInitialisesLocalPushOnUnityActivity() {
		assertTrue(LocalPush.isInitialized);
		assertSame(activity, LocalPush.currentActivity);
	}

	@Test
	public void pushAtOncePostsNotificationThatOpensGame() {
		unity.PushAtOnce("Castle", "Your army is ready", "Army!", 7);
		assertPosted(7, "Castle", "Your army is ready");
		assertEquals("Army!", shadowOf(notifications).getNotification(7).tickerText.toString());
	}

	@Test
	public void pushRegularlySetsRepeatingAlarmWhoseFiringPosts() throws Exception {
		// The date arguments give 14 March 2027 09:30 local time, since month 3 maps to
		// Calendar.MARCH; the interval of 3600 seconds becomes 3,600,000 ms; 11 is the
		// notification id.
		unity.PushRegularly("Harvest", "Rice is in", "Rice!", 2027, 3, 14, 9, 30, 3600, 11);
		ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(3600 * 1000L, alarm.getIntervalMs());
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.getTriggerAtMs());
		assertEquals(2027, at.get(Calendar.YEAR));
		assertEquals(Calendar.MARCH, at.get(Calendar.MONTH));
		assertEquals(14, at.get(Calendar.DATE));
		assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, at.get(Calendar.MINUTE));

		// Firing delivers the broadcast, and idling the main looper runs the receiver so that the
		// notification exists before assertPosted.
		alarm.operation.send();
		shadowOf(getMainLooper()).idle();
		assertPosted(11, "Harvest", "Rice is in");
	}

	@Test
	public void pushRegularlyAgainWithSameIdPostsNewText() throws Exception {
		unity.PushRegularly("Harvest", "Rice is in", "Rice!", 2027, 3, 14, 9, 30, 3600, 11);
		// Same id 11 with new text: the single alarm must now post the second title and text, so
		// rescheduling replaces the earlier extras.
		unity.PushRegularly("Market", "Salt is in", "Salt!", 2027, 3, 14, 9, 30, 3600, 11);
		shadowOf(alarms).getNextScheduledAlarm().operation.send();
		shadowOf(getMainLooper()).idle();
		assertPosted(11, "Market", "Salt is in");
	}

	@Test
	public void cancelPushStopsOnlyThatId() {
		unity.PushRegularly("A", "a", "a", 2027, 1, 1, 8, 0, 60, 11);
		unity.PushRegularly("B", "b", "b", 2027, 1, 1, 8, 0, 60, 12);
		unity.CancelPush(11);
		List<ScheduledAlarm> left = shadowOf(alarms).getScheduledAlarms();
		assertEquals(1, left.size());
		// The remaining alarm's PendingIntent carries request code 12, so the notify id serves as
		// the request code that tells the alarms apart.
		assertEquals(12, shadowOf(left.get(0).operation).getRequestCode());
	}

	@Test
	public void receiverIgnoresOtherActionAndBadId() {
		// Wrong action with otherwise valid extras; the next intent has the right action but a
		// notifyId that is not a number. Neither may post, and neither may throw.
		Intent other = new Intent("other").putExtra("notifyId", "5").putExtra("gotoName", PPSDK.class.getName());
		new HRGReceiver().onReceive(activity, other);
		Intent badId = new Intent(Constants.PUSH_ACTION).putExtra("notifyId", "five")
				.putExtra("gotoName", PPSDK.class.getName());
		new HRGReceiver().onReceive(activity, badId);
		assertEquals(0, shadowOf(notifications).size());
	}
}
