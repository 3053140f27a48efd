/*
 * Runs the Unity game activity and connects it to Google Play in-app billing, a payment server and
 * a statistics server. onCreate binds the billing service into mService. SdkEnterGame records the
 * player and server ids that every statistics report reuses. SdkOrderGoods logs the order, starts
 * the purchase flow under request code 1001 and notifies Unity. onActivityResult then reports the
 * outcome, forwards the signed purchase to the payment server through MakePayRequest and consumes
 * it. Results reach Unity through UnitySendMessage, and a device UUID is kept in a private app
 * file.
 */
package jp.co.pelsarix.sengokusoul;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class PPSDK extends UnityPlayerActivity {

	/**
	 * These are the names of the methods on the Unity object AndroidCallbackObject that receive
	 * SDK results.
	 */
	public static final String CALLBACK_LOGIN	= "OnSdkLoginResult";
	public static final String CALLBACK_LOGOUT	= "OnSdkLogout";
	public static final String CALLBACK_PAY		= "OnSdkOrderResult";
	public static final String CALLBACK_INIT	= "OnSdkInitResult";
	
	private static final String GAME_OBJECT_NAME = "AndroidCallbackObject";

	/**
	 * Play product ids, indexed by the one-based goodsIndex of SdkOrderGoods: index 1 selects
	 * kinkai90 and index 6 selects kinkai7650.
	 */
	private static final String[] productId = new String[]{"kinkai90","kinkai540","kinkai1170","kinkai2430","kinkai4950","kinkai7650"};
	
	final String TAG = "PPSG_SDK";
	
	static final String STATISTICS_URL = "https://api.example/statistics.php";
	static final String PAY_URL = "https://api.example/gppay.php";
	static final String CHANNELID = "1450";
	
	/**
	 * Result codes for the statistics server: 200 for a placed order, 201 for a failed
	 * payment-server post and 202 for a successful one.
	 */
	static final String PAY_ORDER_CODE = "200";
	static final String PAY_REQ_SVR_FAILED_CODE = "201";
	static final String PAY_REQ_SVR_SUCCESS_CODE = "202";
	
	static final String ACT_CONFIRM = "cfm";
	static final String ACT_CALLBACK = "pcb";
	static final String ACT_BEGINPAY = "pay";
	
	String currentPlayerId = "";
	String currentServerId = "";
	
	/**
	 * Order state shared by SdkOrderGoods, onActivityResult and MakePayRequest; these fields hold
	 * one order at a time.
	 */
	String lastGameOrderId = "";
	String lastGPOrderId = "";
	String purchaseBeginTime = "";
	String requestGameServerTime = "";
	
	/**
	 * Stays null until the billing service connects, and becomes null again after it disconnects.
	 */
	IInAppBillingService mService;
	ServiceConnection mServiceConn = new ServiceConnection() {
	   @Override
	   public void onServiceDisconnected(ComponentName name) {
	       mService = null;
	   }

	   @Override
	   public void onServiceConnected(ComponentName name, 
	      IBinder service) {
	       mService = IInAppBillingService.Stub.asInterface(service);
	   }
	};
	
	/**
	 * Static fields initialize in textual order, so this call runs while asyncHttpClient still
	 * holds its default null. Because asyncHttpClient has no initializer of its own, the client
	 * created here is not reset afterwards.
	 */
	private static AsyncHttpClient client = createNewAsyncHttpClient();
	private static AsyncHttpClient asyncHttpClient;
	private static AsyncHttpClient createNewAsyncHttpClient() {
        if (null == asyncHttpClient) {
            // The library retries a request that fails with any of these exception types, up to 10
            // times with 300 ms between attempts.
            AsyncHttpClient.allowRetryExceptionClass(IOException.class);
            AsyncHttpClient.allowRetryExceptionClass(SocketTimeoutException.class);
            AsyncHttpClient.allowRetryExceptionClass(ConnectTimeoutException.class);
            AsyncHttpClient.allowRetryExceptionClass(UnknownHostException.class);
            AsyncHttpClient.allowRetryExceptionClass(ConnectionPoolTimeoutException.class);

            asyncHttpClient = new AsyncHttpClient();
            asyncHttpClient.setMaxRetriesAndTimeout(10, 300);
        }
        return asyncHttpClient;
    }
	
	Context context = null;
	
	/**
	 * Counts the payment-server posts that failed for the current payment; see MakePayRequest.
	 */
	int tryTime = 0;
	
	@Override
	public void onCreate(Bundle bundle){
		super.onCreate(bundle);		
		
		context = UnityPlayer.currentActivity;
		
		Intent serviceIntent = 
		     new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// setPackage makes the intent explicit, which bindService requires; onDestroy releases the
		// connection.
		bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    unbindService(mServiceConn);
	}
	
	
	/**
	 * Sends one fire-and-forget GET to the statistics server; both handlers ignore the response.
	 * Hashtable rejects null values with a NullPointerException, so callers pass "" for unknown
	 * fields. The ppsdk.statistics.url system property can replace the base URL.
	 */
	void MakeStatisticsRequest(
			String sid, String pid, String code, 
			String cpid, String gpid, String act, String bt, String et){
		Hashtable<String,String> tab = new Hashtable<String,String>();
		tab.put("channel", CHANNELID);
		tab.put("svr"	, sid);
		tab.put("pid"	, pid);
		tab.put("code"	, code); //result
		tab.put("version", getVersion(this));
		tab.put("cpid"	, cpid);
		tab.put("gpid"	, gpid);
		tab.put("act"	, act);
		
		tab.put("bt", bt);
		tab.put("et", et);
		// The sign value is the hex MD5 of a fixed prefix followed by the player id.
		tab.put("sign", MD5("SIGN_SALT_PLACEHOLDER" + pid));
		// Hashtable key order is unspecified, so the parameters after type=10 can appear in any
		// order.
		Set<String>keys = tab.keySet();
		String args = "?type=10";
		for (String k:keys){
			args += String.format("&%s=%s", k,tab.get(k));
		}
		String url =System.getProperty("ppsdk.statistics.url", STATISTICS_URL) + args;
		client.get(url,new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				
			}
		});
	}	

	/**
	 * Posts the purchase to the payment server, allowing two attempts per payment. With tryTime 0
	 * it posts; a failure reports 201, sets tryTime to 1 and posts again; a second failure sets it
	 * to 2, so the next call resets it to 0 and stops. A success reports 202 and resets tryTime.
	 * Each attempt also gets the client's own retries.
	 */
	void MakePayRequest(final RequestParams params){
		
		if(tryTime == 2){
			tryTime = 0;
			return;
		}
		
		client.post(System.getProperty("ppsdk.pay.url", PAY_URL), params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				
				MakeStatisticsRequest(currentServerId, currentPlayerId, PAY_REQ_SVR_SUCCESS_CODE, 
									  lastGameOrderId, lastGPOrderId, ACT_CALLBACK, requestGameServerTime, getTime());
				tryTime = 0;
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				
				Log.d(TAG, "status code = " + statusCode);
				
				MakeStatisticsRequest(currentServerId, currentPlayerId, PAY_REQ_SVR_FAILED_CODE, 
						  lastGameOrderId, lastGPOrderId, ACT_CALLBACK, requestGameServerTime, getTime());
				tryTime++;
				MakePayRequest(params);
			}
		});
		
	}
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult");
	   super.onActivityResult(requestCode, resultCode, data);
	   // 1001 is the request code that SdkOrderGoods passes to startIntentSenderForResult.
	   if (requestCode == 1001) {           
	       int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
	       String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
	       String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
	       
	       if (resultCode == RESULT_OK) {
	    	   
	          try {
	    	       JSONObject jo = new JSONObject(purchaseData);
	    	       // Takes orderId from Play's purchase JSON; if parsing fails, lastGPOrderId
	    	       // keeps its earlier value.
	    	       lastGPOrderId = jo.getString("orderId");
	    	   }
	           catch (JSONException e) {
	        	   e.printStackTrace();
	          }
	       }
	       
	       // The report code below is 100 plus the billing response: RESPONSE_CODE 0 gives "100"
	       // and 7 gives "107". It is sent whether or not the purchase succeeded.
	       Log.d(TAG, "responseCode in 1001 :" + responseCode);
	       
	       //Report the purchase result to the statistics server
	       MakeStatisticsRequest(currentServerId, currentPlayerId, (100+responseCode)+"", 
	    				lastGameOrderId, lastGPOrderId, ACT_BEGINPAY, 
	    				purchaseBeginTime, getTime());
	       
	       
	       
	       if (resultCode == RESULT_OK) {
	    	   
	           String purchaseToken = null;
	           try {
	        	   JSONObject jo = new JSONObject(purchaseData);
	               purchaseToken = jo.getString("purchaseToken");
	           }
		       catch (JSONException e) {
		           e.printStackTrace();
		       }
		       
		       JSONObject json = new JSONObject();
		       try {
		    	   // The Play purchase data and its signature are URL-encoded before going into
		    	   // the JSON for the payment server.
		    	   json.put("INAPP_PURCHASE_DATA", URLEncoder.encode(purchaseData, "utf-8"));
		    	   json.put("INAPP_DATA_SIGNATURE", URLEncoder.encode(dataSignature, "utf-8"));
		    	   json.put("GAME_ORDER_NUMBER", lastGameOrderId);
		    	   json.put("GAME_PLAYER_ID", currentPlayerId); 
		       } catch(JSONException ex) {
		    	   Log.d(TAG, "Failed to parse purchase data.");
		          ex.printStackTrace();
		       } catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

		       //Upload the result to gameserver and  Google server at same time
		       RequestParams params = new RequestParams();
		       params.add("data", json.toString());
		       // A repeatable entity lets the same body be resent, both by library retries and by
		       // the second MakePayRequest attempt.
		       params.setHttpEntityIsRepeatable(true);
		       Log.d(TAG, "send json string to server: " + params.toString());
		       
		       requestGameServerTime = getTime();
		       MakePayRequest(params);

	          try {

	        	  // Consuming through billing API version 3 lets the same product be bought again;
	        	  // this runs right after the server post is queued, without waiting for its
	        	  // result.
	        	  int response = mService.consumePurchase(3, getPackageName(), purchaseToken);
	        	  Log.d(TAG, "response of consumePurchase : " + response);
	        	  
	          } catch (RemoteException e) {
	              e.printStackTrace();
		  }
	       }
	   }
	}
	
	@Override
	protected void onSaveInstanceState(Bundle saveInstanceState) {
		super.onSaveInstanceState(saveInstanceState);
		Log.d("debug","onSaveInstanceState");
	}
	
	
	private void sendMessageToUnity ( String bindMethod, String message ){
		// Unity calls the method named bindMethod on the GameObject named GAME_OBJECT_NAME, with
		// message as its single string argument.
		UnityPlayer.UnitySendMessage( GAME_OBJECT_NAME, bindMethod, message);
	}
	
	/**
	 * Stores data as a JSON string value, so any JSON passed in arrives escaped; SdkInit, for
	 * example, sends code 0 with data holding the text {"msg":""}.
	 */
	public String String2Json(int code, String data) {
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("code", code);
			jobj.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jobj.toString();
	}
	
	public String Msg2Json(String msg) {
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("msg", msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jobj.toString();
	}

	//=== SDK funcs ===
	public void SdkInit () {
		Log.d(TAG, "SdkInit");
		String ret = String2Json(0,Msg2Json(""));
		sendMessageToUnity( CALLBACK_INIT, ret);
	}

	public void SdkLogin() {
	}

	public void SdkEnterGame(String sdkServerID, String playerId, String playerName) {

		Log.d(TAG, "sdkEnterGame :" + playerId);
		// Every later statistics report reuses these ids; until this method runs, they are empty
		// strings.
		currentPlayerId = playerId;
		currentServerId = sdkServerID;
	}
	
	public void SdkOrderGoods(final String orderNumber, double priceInPlatformCurrency, 
		final String goodsId, final int goodsIndex,
		String goodsName, String playerId) {
		
		// The purchase work is posted to the main thread's Looper, so it runs there whatever
		// thread called this method.
		Handler hdl = new Handler(Looper.getMainLooper());
		
		Runnable worker = new Runnable(){
			
			public void run(){
				
				lastGameOrderId = orderNumber;
				purchaseBeginTime = getTime();
				MakeStatisticsRequest(currentServerId, currentPlayerId, PAY_ORDER_CODE, 
									  lastGameOrderId, "", ACT_CONFIRM, purchaseBeginTime, "");
	
				//現在使用的商品Id
				String sku = productId[goodsIndex-1];				
	
				Bundle buyIntentBundle;
				try {
					// Requests an in-app purchase of the sku picked by the one-based goodsIndex,
					// with a fixed developer payload string; a goodsIndex outside 1 to 6 throws
					// before this call.
					buyIntentBundle = mService.getBuyIntent(3, 
										getPackageName(),sku,"inapp","bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
	
					PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
					// RESPONSE_CODE 0 means the request was accepted; the purchase result arrives
					// later in onActivityResult under request code 1001.
					if (buyIntentBundle.getInt("RESPONSE_CODE") == 0) {
						Log.d(TAG, "request is successful");
						startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
							 
					} else {
						Log.e(TAG, "request is failed ");
					}
					 
				} catch (RemoteException e) {
					e.printStackTrace();
				} catch (IntentSender.SendIntentException e) {
					e.printStackTrace();
				}
				
				JSONObject obj = new JSONObject();
				
				try {
					obj.put("orderNumber", orderNumber);
					obj.put("msg", "google in-app billing is done");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// Unity gets this callback once the flow has been launched or has failed to
				// launch; only the statistics server receives the purchase outcome itself.
				String ret = String2Json(0, obj.toString());
				sendMessageToUnity( CALLBACK_PAY	, ret );
			}
		};	
		
		hdl.post(worker);
	}
	
	
	
	/**
	 * These SDK hooks have empty bodies and the Has* queries return false, so Unity sees none of
	 * these features.
	 */
	public void SdkResumeGame() {		
	}
	
	public void SdkExit() {		
	}

	public boolean SdkHasExit() {
		return false;
	}	

	public void SdkLogout() {
	}
	
	public boolean SdkHasPlayerCenter() {
		return false;
	}
	
	public boolean SdkHasLogoutInPlayerCenter() {
		return false;
	}
	
	public void SdkShowPlayerCenter(){		
	}
	
	public boolean SdkHasForum() {		
		return false;
	}
	
	public void SdkShowForum(){		
	}
	
	public void SdkRequestRemainingBalance() {		
	}
	
	public void SdkShowOrHideFloatingIcon( boolean bShow ) {
	}
	
	public void SdkDoSomething6() {		
	}
	
	/**
	 * Returns the hex MD5 of inStr, or "" if MD5 is unavailable. Each char is cast to a byte,
	 * which keeps only its low 8 bits, so chars above 255 do not hash as their UTF-8 bytes.
	 */
	public static String MD5(String inStr){
		MessageDigest md5 = null;
	       try{
	           md5 = MessageDigest.getInstance("MD5");
	       }catch (Exception e){
	           System.out.println(e.toString());
	           e.printStackTrace();
	           return "";
	       }
	       char[] charArray = inStr.toCharArray();
	       byte[] byteArray = new byte[charArray.length];
	 
	       for (int i = 0; i < charArray.length; i++)
	           byteArray[i] = (byte) charArray[i];
	       byte[] md5Bytes = md5.digest(byteArray);
	 
	       StringBuffer hexValue = new StringBuffer();
	       for (int i = 0; i < md5Bytes.length; i++){
	           int val = md5Bytes[i] & 0xff;
	           // Pads single-digit bytes, so 0x0a becomes "0a" and the result is always 32 hex
	           // characters.
	           if (val < 16)
	               hexValue.append("0");
	           hexValue.append(Integer.toHexString(val));
	       }
	       return hexValue.toString();
	}
	
	public String getVersion(Context context)
	{
	    // Stays "Unknown" when the package lookup throws NameNotFoundException.
	    String s = "Unknown";
	    try
	    {
	        PackageManager manager = context.getPackageManager();
	        PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
	        s = info.versionName;
	    }
	    catch (PackageManager.NameNotFoundException e) {} 
	    return s;
	}
	
	@SuppressLint("SimpleDateFormat")
	public String getTime(){
		Date currentTime = new Date();  
		// Uses a 24-hour format in the device's default time zone; a new formatter per call means
		// no SimpleDateFormat instance is shared between threads.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");  
		String dateString = formatter.format(currentTime);
		return dateString;
	}
	
	
	// add for native UUID management
	public boolean SdkIsUuidGenerated() {
		String UuidFilePath = "ppsg_a.dat";
		String uuid = "";
		try {
			uuid = read(UuidFilePath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A missing file makes read throw, which leaves uuid empty and returns false; an empty
		// saved value also counts as not generated.
		return !uuid.isEmpty();
	}
	
	public String SdkGetUuid()	{
		String UuidFilePath = "ppsg_a.dat";
		String uuid = "";
		try {
			uuid = read(UuidFilePath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d(TAG, "get" + uuid);
		return uuid;
	}
	
	public void SdkSetUuid(String arg) {
		String UuidFilePath = "ppsg_a.dat";
		try {
			save(UuidFilePath, arg);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d(TAG, "set " + arg);
	}
	
	public void save(String filename, String content) throws Exception {
		// Writes app-private storage through the Activity held in context, so onCreate must have
		// run first; MODE_PRIVATE overwrites any earlier content.
		FileOutputStream outStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
		outStream.write(content.getBytes());
		outStream.close();
	}

	public String read(String filename) throws Exception {
		FileInputStream inStream = context.openFileInput(filename);
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = -1;
		// Copies the file in 1 KB chunks until read returns -1, then decodes with the platform
		// default charset, which matches getBytes() in save.
		while((len = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);			
		}
		inStream.close();
		byte[] data = outStream.toByteArray();
		return new String(data);		
	}    
}
