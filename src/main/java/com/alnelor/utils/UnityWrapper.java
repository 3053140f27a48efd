/*
 * Gives Unity an instance-based facade over the static LocalPush scheduler. The constructor
 * captures Unity's current activity and initializes LocalPush, so an instance must exist before
 * any push method is called. Each method then forwards its arguments unchanged.
 */
package com.alnelor.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.alnelor.utils.push.LocalPush;
import com.unity3d.player.UnityPlayer;

//Wrapper exposing local push functions to Unity
public class UnityWrapper {

	static Activity currentActivity = null;
	static Context appContext = null;

	String TAG = "UnityWrapper";

	/**
	 * Reads UnityPlayer.currentActivity, so a running Unity activity is required; a second
	 * construction leaves LocalPush bound to the first activity.
	 */
	public UnityWrapper() {
		
		currentActivity = UnityPlayer.currentActivity;
		appContext = currentActivity.getApplicationContext();
		
		LocalPush.Initialize(currentActivity);
		Log.d(TAG, "UnityWrapper started.");
	}

	public void PushAtOnce(String title, String content, String ticker, int notifyId){
		LocalPush.PushAtOnce(title, content, ticker, notifyId);
	}
	
	public void PushRegularly(String title, String content, String ticker, int year, int month, int startDay, int startHour, int startMinute, 
			int cycleTime, int notifyId){
		
		LocalPush.PushRegularly(title, content, ticker, year, month, startDay, startHour, startMinute, cycleTime, notifyId);
	}
	
	public void CancelPush(int notifyId){
		LocalPush.CancelPush(notifyId);
	}
}
