/*
 * Shows local notifications either at once or on a repeating alarm, and cancels such alarms.
 * Initialize stores the activity, and every other method dereferences it, so Initialize must run
 * first. PushRegularly gives AlarmManager a broadcast PendingIntent aimed at HRGReceiver that
 * carries the notification text, and HRGReceiver posts the notification on each alarm. CancelPush
 * rebuilds a matching PendingIntent to remove that alarm. The notification id serves as both the
 * PendingIntent request code and the NotificationManager id, so one id names one alarm and one
 * visible notification.
 */
package com.alnelor.utils.push;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.alnelor.utils.Constants;

import java.util.Calendar;

import jp.co.pelsarix.sengokusoul.R;

public class LocalPush {
	static Activity currentActivity = null;
	static Context appContext = null;
	
	public static boolean isInitialized = false;
	
	static String TAG = "HRG_LOCALPUSH";
	
	/**
	 * Initializing current application activity.
	 * @param mainActivity
	 */
	public static void Initialize(Activity mainActivity){
		// Only the first call takes effect; later calls with a different activity are ignored.
		if(!isInitialized){
			currentActivity = mainActivity;		
			appContext = currentActivity.getApplicationContext();
			isInitialized = true;
		}
	}
	
	/**
	 * Push notifications by once.
	 * @param title
	 * @param content
	 * @param ticker
	 * @param notifyId
	 */
	@SuppressWarnings("deprecation")
	public static void PushAtOnce(String title, String content, String ticker, int notifyId){
		NotificationManager mNotificationManager = (NotificationManager) currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		// A tap reopens the stored activity's class; FLAG_ACTIVITY_SINGLE_TOP reuses that activity
		// if it is already on top instead of stacking a new copy.
		Intent resultIntent = new Intent(currentActivity, currentActivity.getClass());
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		PendingIntent pendingIntent = 
				PendingIntent.getActivity(currentActivity, notifyId, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(currentActivity);
		
		mBuilder.setContentTitle(title);
		mBuilder.setContentText(content);
		mBuilder.setAutoCancel(true);
		mBuilder.setTicker(ticker);
		mBuilder.setContentIntent(pendingIntent);
		mBuilder.setSmallIcon(R.drawable.app_icon);
		
		Notification notification = mBuilder.build();
		// Posting again with the same notifyId replaces the notification shown, including one
		// posted by HRGReceiver.
		mNotificationManager.notify(notifyId, notification);
	}
	
	/**
	 * Push notifications regularly.
	 * @param title
	 * @param content
	 * @param ticker
	 * @param startYear	push start from this year.
	 * @param startMonth	one-based (i.e. 1 means January)
	 * @param startDay
	 * @param startHour
	 * @param startMinute
	 * @param cycleTime		interval time between each push (in seconds)
	 * @param notifyId
	 */
	@SuppressWarnings("deprecation")
	public static void PushRegularly(String title, String content, String ticker, int startYear, int startMonth, int startDay, int startHour, int startMinute,
			int cycleTime, int notifyId){
				
		// 指定alarm manager收到通知時要送廣播
		Intent it  = new Intent(currentActivity, HRGReceiver.class);
		it.setAction(Constants.PUSH_ACTION);
		it.putExtra("title", title);
		it.putExtra("content", content);
		it.putExtra("ticker", ticker);
		it.putExtra("notifyId", notifyId+"");
		// The receiver uses this class name to choose the activity that a tap opens.
		it.putExtra("gotoName", currentActivity.getClass().getName());
		it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		// FLAG_UPDATE_CURRENT with request code notifyId replaces the extras of an earlier alarm
		// with the same id, so rescheduling updates its text.
		PendingIntent pit =
				PendingIntent.getBroadcast(currentActivity, notifyId, it, PendingIntent.FLAG_UPDATE_CURRENT);
		
		AlarmManager amgr = (AlarmManager)currentActivity.getSystemService(Context.ALARM_SERVICE);
		
		// 設定開始時間
		Calendar c =  Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		
		// Calendar months are zero-based, hence the -1: startMonth 1 becomes 0, which is January.
		// Seconds and milliseconds keep the values read from the current time, and the month
		// logged below is the zero-based value.
		c.set(startYear, startMonth-1, startDay, startHour, startMinute);
		
		Log.d(TAG, "----reg push notifications----");
		Log.d(TAG, "title:" + title);
		Log.d(TAG, "year: " + c.get(Calendar.YEAR));
		Log.d(TAG, "month:" + c.get(Calendar.MONTH));
		Log.d(TAG, "day:  " + c.get(Calendar.DATE));
		Log.d(TAG, "hour: " + c.get(Calendar.HOUR_OF_DAY));
		Log.d(TAG, "min:  " + c.get(Calendar.MINUTE));
		Log.d(TAG, "interval: " + cycleTime);
		// The interval converts seconds to milliseconds as a long: 3600 gives 3,600,000 ms, and
		// the long product avoids int overflow above 2,147,483 seconds.
		amgr.setRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), 
				cycleTime * 1000L, /*每次間隔的時間(毫秒)*/
				pit);
	}
	
	/**
	 * To cancel the regular pushing notifications, with special notify id.
	 * @param notifyId: 
	 */
	public static void CancelPush(int notifyId){
		Intent it  = new Intent(currentActivity, HRGReceiver.class);
		it.setAction(Constants.PUSH_ACTION);
		// PendingIntents match on action, component and request code, not on extras, so this finds
		// the one that PushRegularly registered for notifyId.
		PendingIntent cancelPit =
				PendingIntent.getBroadcast(currentActivity, notifyId, it, 0);

		AlarmManager amgr = (AlarmManager)currentActivity.getSystemService(Context.ALARM_SERVICE);
		amgr.cancel(cancelPit);
	}
	
	
	private LocalPush(){}

}
