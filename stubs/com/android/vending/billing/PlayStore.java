// Stand-in for the Play Store app, which serves Google Play billing (not served): the billing
// service in this process. A purchase that it starts ends unpaid unless a test's own call to
// approvePurchase() pays for it; no start or setting does.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

public class PlayStore extends IInAppBillingService.Stub {
	private final Context context;
	private final KeyPair key;
	private final Set<String> unconsumedTokens = new HashSet<String>();
	private String packageName, sku, developerPayload;
	private String purchaseData, dataSignature;
	private int orders = 0;

	public PlayStore(Context context) throws Exception {
		this.context = context;
		key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		this.packageName = packageName;
		this.sku = sku;
		this.developerPayload = developerPayload;
		purchaseData = null;
		Intent purchase = new Intent("com.android.vending.billing.PURCHASE")
				.setPackage("com.android.vending").putExtra("sku", sku);
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putParcelable("BUY_INTENT",
				PendingIntent.getActivity(context, 0, purchase, PendingIntent.FLAG_UPDATE_CURRENT));
		return bundle;
	}

	/** A test's own call: the user pays for the purchase that getBuyIntent started. */
	public void approvePurchase() throws Exception {
		String purchaseToken = UUID.randomUUID().toString();
		purchaseData = new JSONObject().put("orderId", "GPA.0000-" + (++orders))
				.put("packageName", packageName).put("productId", sku)
				.put("developerPayload", developerPayload).put("purchaseToken", purchaseToken).toString();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(key.getPrivate());
		signer.update(purchaseData.getBytes("UTF-8"));
		dataSignature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
		unconsumedTokens.add(purchaseToken);
	}

	/** The result code that the purchase flow hands back to the activity. */
	public int resultCode() {
		return purchaseData == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
	}

	/** The data that the purchase flow hands back with it: RESPONSE_CODE 1 is the user's cancel. */
	public Intent resultData() {
		Intent data = new Intent().putExtra("RESPONSE_CODE", purchaseData == null ? 1 : 0);
		if (purchaseData != null) {
			data.putExtra("INAPP_PURCHASE_DATA", purchaseData).putExtra("INAPP_DATA_SIGNATURE", dataSignature);
		}
		return data;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return unconsumedTokens.remove(purchaseToken) ? 0 : 8;
	}
}
