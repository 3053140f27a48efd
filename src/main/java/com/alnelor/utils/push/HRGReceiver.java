/*
 * Turns alarms scheduled by LocalPush.PushRegularly into visible notifications. When a broadcast
 * with the push action arrives, it reads the text extras and the string-encoded id, builds a tap
 * target that reopens the named activity, and posts the notification under that id. A repeat with
 * the same id replaces the notification already shown.
 */
package com.alnelor.utils.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.alnelor.utils.Constants;

import jp.co.pelsarix.sengokusoul.R;

public class HRGReceiver extends BroadcastReceiver{
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try{
			// A broadcast without an action makes getAction() return null, and the resulting
			// NullPointerException is caught below, so nothing is shown.
			if(intent.getAction().equals(Constants.PUSH_ACTION)){
				
				String title 	= intent.getStringExtra("title");
				String content 	= intent.getStringExtra("content");
				String ticker	= intent.getStringExtra("ticker");
				// notifyId arrives as a string because PushRegularly appends +"", so it is parsed
				// back; a non-numeric value throws and is logged below.
				int notifyId	= Integer.parseInt(intent.getStringExtra("notifyId"));
				String gotoName	= intent.getStringExtra("gotoName");
				
				NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);     
				
				// 按下推播時跳到遊戲本體用的
				Intent it = new Intent();
				ComponentName cn = new ComponentName(context, gotoName);
					
				it.setComponent(cn);
				it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// Using notifyId as the request code keeps a separate tap intent for each
				// notification id.
				PendingIntent pit = PendingIntent.getActivity(context, notifyId, it, PendingIntent.FLAG_UPDATE_CURRENT);	
				
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context);	        		
				builder.setContentTitle(title).setContentText(content).setSmallIcon(R.drawable.app_icon)
				.setDefaults(Notification.DEFAULT_ALL).setContentIntent(pit).setAutoCancel(true).setTicker(ticker);
	        	
	        	manager.notify(notifyId,builder.build());
			}
		}catch(Exception ex){
			Log.d("HRGReceiver", "error occurred: " + ex.getMessage());
		}
		
	}
}
