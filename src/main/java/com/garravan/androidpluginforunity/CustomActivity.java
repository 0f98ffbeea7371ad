/*
 * Unity-facing activity that exposes plain methods for the Unity side to call: GCM registration
 * and token lookup, the app's version name, opening a URL in CustomWebView, and Google Play in-app
 * billing. Billing results arrive asynchronously through listeners and are pushed to Unity with
 * UnitySendMessage, addressed to the object and method the caller named. RequestProduct has to run
 * first, because it creates the m_IabHelper that tryToStartPurchaseFlow, tryToConsumePurchase and
 * onActivityResult all use. The purchase screen's result returns through onActivityResult, which
 * hands it to that helper.
 */
package com.garravan.androidpluginforunity;

import IAB.FunyoursIabHelper;
import IAB.FunyoursIabResult;
import IAB.Inventory;
import IAB.Purchase;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import customwebview.CustomWebView;

import java.util.Arrays;

public class CustomActivity extends UnityPlayerNativeActivity
{
	/**
	 * Request code passed to launchPurchaseFlow in tryToStartPurchaseFlow.
	 */
	static final int REQUEST_RID = 40128;
	private static final String TAG = "FTS";
	/**
	 * Built by the first RequestProduct call and reused by every later call; it stays null until
	 * then.
	 */
	FunyoursIabHelper m_IabHelper = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Returns the registration id GCMRegistrar has stored for this app, which is an empty string
	 * while the device is not yet registered.
	 */
	public String GetNotifyToken()
	{
		return GCMRegistrar.getRegistrationId(this);
	}

	/**
	 * checkDevice and checkManifest run before register, so an unsupported device or a
	 * misconfigured manifest fails here instead of during registration. The sender id is also kept
	 * in the static GCMIntentService.g_SenderID.
	 */
	public void RegisterNotifyToken(String sender_id)
	{
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		GCMRegistrar.register(this, sender_id);
		GCMIntentService.g_SenderID = sender_id;
	}

	/**
	 * Looks up this package's versionName. If the lookup fails, the stack trace is printed and an
	 * empty string is returned.
	 */
	public String GetVersionName()
	{
		String versionName = "";
		try
		{
			PackageInfo packageInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
			versionName = packageInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * Starts CustomWebView with the URL and passes the Unity target, method and receive marker as
	 * extras. The web view uses the marker to recognise the navigation whose fragment or URL it
	 * reports back. A null or empty URL does nothing.
	 */
	public void OpenUrl(String url, String pTarget, String pMethod, String pReceive)
	{
		if (url != null && !url.isEmpty())
		{
			Intent WebViewIntent = new Intent(CustomActivity.this, CustomWebView.class);
			WebViewIntent.putExtra("url", url);
			WebViewIntent.putExtra("target", pTarget);
			WebViewIntent.putExtra("method", pMethod);
			WebViewIntent.putExtra("receive", pReceive);
			this.startActivity(WebViewIntent);
		}
	}

	/**
	 * Returns false without starting anything for a null or empty SKU. Otherwise it returns true
	 * as soon as the flow is launched, before the user finishes.
	 */
	public boolean tryToStartPurchaseFlow(String pSku, final String target, final String method)
	{
		if( pSku == null || pSku.isEmpty() )
		{
			return false;
		}
		
        // Begin purchase
        Log.d(TAG, "Ask to Buy : " + pSku);
        m_IabHelper.launchPurchaseFlow(this, pSku, REQUEST_RID,
                new FunyoursIabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(FunyoursIabResult result, Purchase purchase) {
                Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
                if (result.isFailure()) {
                    return;
                }
                // On success, Unity receives the purchase JSON and its signature joined by a
                // semicolon, for example "{...};sig". A failure is only logged and Unity gets no
                // message.
                UnityPlayer.UnitySendMessage(target, method, purchase.getOriginalJson() + ";" + purchase.getSignature());
            }
        });
		
		return true;
	}
	
	/**
	 * Builds the helper on the first call with the given verification key. Setup and the inventory
	 * query run only while inAppServiceSupported is not true. If the helper already reports
	 * support, the call returns without messaging Unity.
	 */
	public void RequestProduct(String pVerifyGooglePlayCode, final String pTarget, final String pMethod)
	{
		if (m_IabHelper == null)
		{
			// Create the helper, passing it our context and the public key to verify signatures with
	        Log.d(TAG, "Creating IAB helper.");
	        m_IabHelper = new FunyoursIabHelper(this, pVerifyGooglePlayCode);

	        // enable debug logging (for a production application, you should set this to false).
	        m_IabHelper.enableDebugLogging(true);
		}
		
		if (m_IabHelper.inAppServiceSupported() != true)
		{
			 // Start setup. This is asynchronous and the specified listener
	        // will be called once setup completes.
	        Log.d(TAG, "Starting setup.");
	        m_IabHelper.startSetup(new FunyoursIabHelper.OnIabSetupFinishedListener() {
	            public void onIabSetupFinished(FunyoursIabResult result) {
	                Log.d(TAG, "Setup finished.");

	                if (!result.isSuccess()) {
	                    return;
	                }

	                // IAB is fully set up. Now, let's get an inventory of stuff we own.
	                Log.d(TAG, "Setup successful. Querying inventory.");
	                m_IabHelper.queryInventoryAsync(new FunyoursIabHelper.QueryInventoryFinishedListener() {
		                public void onQueryInventoryFinished(FunyoursIabResult result, Inventory inventory)
		                {
		                    Log.d(TAG, "Query inventory finished.");
		                    // Is it a failure?
		                    if (result.isFailure()) {
		                        return;
		                    }

		                    // Unity receives the inventory's toString text. A setup or query
		                    // failure sends nothing.
		                    UnityPlayer.UnitySendMessage(pTarget, pMethod, inventory.toString());
		                }
		            });
	            }
	        });
		}
	}
	
	/**
	 * Consumption starts on the UI thread with a null listener, so Unity is never told when it
	 * completes.
	 */
	public void tryToConsumePurchase(final String[] token)
	{
		runOnUiThread(new Runnable() {
		    public void run() {
		    	m_IabHelper.consumeAsync(Arrays.asList(token), null);
		    }
		});
	}
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // The helper gets the first look at every activity result. Only results it does not claim
        // go on to the Unity activity's own handling.
        if (m_IabHelper.handleActivityResult(requestCode, resultCode, data)) {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }
}
