// Stand-in for Unity's UnityPlayer (Unity, the host engine, is not served): the activity
// that Unity runs in, and UnitySendMessage, which here logs each message and keeps it, in order.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
	public static Activity currentActivity;

	/** Each message sent to Unity, in order: {gameObject, method, message}. */
	public static final List<String[]> messages = new ArrayList<String[]>();

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.d("UnityPlayer", gameObject + "." + method + ": " + message);
		messages.add(new String[]{gameObject, method, message});
	}
}
