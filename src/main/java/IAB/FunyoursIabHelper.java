/*
 * Binds Google Play's billing service and through it reads owned purchases, starts purchases and
 * consumes tokens, accepting a purchase only when its RSA signature verifies against the
 * constructor's public key. startSetup comes first: m_Service is set only once the binding
 * connects, and service calls made earlier throw inside their own try and report RESPONSE_ERROR.
 * Inventory and consume work runs on new threads and posts back through m_UiHandler; a purchase
 * returns via handleActivityResult, matched by the request code and listener that
 * launchPurchaseFlow stored.
 */
package IAB;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

// In-app billing through Google Play's billing service, version 3; listeners run on the UI thread.
public class FunyoursIabHelper
{
	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(FunyoursIabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(FunyoursIabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(FunyoursIabResult result, Purchase purchase);
	}

	public interface OnConsumeMultiFinishedListener
	{
		void onConsumeMultiFinished(List<String> tokens, List<FunyoursIabResult> results);
	}

	// Response codes of the billing service.
	static final int RESPONSE_OK = 0;
	static final int RESPONSE_USER_CANCELED = 1;
	static final int RESPONSE_BILLING_UNAVAILABLE = 3;
	static final int RESPONSE_ERROR = 6;
	private static final String TAG = "FunyoursIabHelper";

	private final Context m_Context;
	private final String m_PublicKey;
	private final Handler m_UiHandler = new Handler(Looper.getMainLooper());
	private boolean m_DebugLog;
	/**
	 * True only after isBillingSupported answered 0; onServiceDisconnected doesn't clear it.
	 */
	private boolean m_SetupDone;
	private IInAppBillingService m_Service;
	/**
	 * -1 matches no result before the first launch, as Android returns results only for request
	 * codes of 0 or more.
	 */
	private int m_RequestCode = -1;
	/**
	 * Only the latest launch's listener is kept; launching again replaces it.
	 */
	private OnIabPurchaseFinishedListener m_PurchaseListener;

	public FunyoursIabHelper(Context context, String base64PublicKey)
	{
		m_Context = context;
		m_PublicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable)
	{
		m_DebugLog = enable;
	}

	public boolean inAppServiceSupported()
	{
		return m_SetupDone;
	}

	/**
	 * The listener hears from onServiceConnected, on the main thread, or at once with response 3
	 * when bindService returns false.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		ServiceConnection connection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				m_Service = IInAppBillingService.Stub.asInterface(binder);
				FunyoursIabResult result;
				try {
					// Asks whether API version 3 supports one-time "inapp" products for this
					// package; any code but 0 leaves setup undone.
					result = new FunyoursIabResult(m_Service.isBillingSupported(3, m_Context.getPackageName(), "inapp"), "In-app billing v3 support");
				} catch (Exception e) {
					result = new FunyoursIabResult(RESPONSE_ERROR, e.toString());
				}
				m_SetupDone = result.isSuccess();
				listener.onIabSetupFinished(result);
			}

			public void onServiceDisconnected(ComponentName name) {
				m_Service = null;
			}
		};
		// setPackage makes the intent explicit, which Android 5 and later require for binding a
		// service.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		if (!m_Context.bindService(intent, connection, Context.BIND_AUTO_CREATE))
			listener.onIabSetupFinished(new FunyoursIabResult(RESPONSE_BILLING_UNAVAILABLE, "No billing service"));
	}

	/**
	 * The listener gets the same Inventory object, partly filled when the query fails midway.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
	{
		new Thread(() -> {
			Inventory inventory = new Inventory();
			FunyoursIabResult result = queryPurchases(inventory);
			m_UiHandler.post(() -> listener.onQueryInventoryFinished(result, inventory));
		}).start();
	}

	// Reads every owned purchase, page by page; one that doesn't verify fails the query.
	private FunyoursIabResult queryPurchases(Inventory inventory)
	{
		String continuationToken = null;
		try {
			do {
				Bundle owned = m_Service.getPurchases(3, m_Context.getPackageName(), "inapp", continuationToken);
				int response = owned.getInt("RESPONSE_CODE");
				if (response != RESPONSE_OK)
					return new FunyoursIabResult(response, "Owned purchases not read");
				List<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// The lists are parallel, signature i going with data i; a missing list throws and
				// ends as RESPONSE_ERROR.
				for (int i = 0; i < purchases.size(); i++) {
					Purchase purchase = verifiedPurchase(purchases.get(i), signatures.get(i));
					if (purchase == null)
						return new FunyoursIabResult(RESPONSE_ERROR, "Owned purchase not verified");
					inventory.addPurchase(purchase);
				}
				// A null or empty token ends the loop: pages of 3 and 2 purchases, the first
				// carrying a token, take two calls and add 5.
				continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
			} while (!TextUtils.isEmpty(continuationToken));
		} catch (Exception e) {
			return new FunyoursIabResult(RESPONSE_ERROR, e.toString());
		}
		return new FunyoursIabResult(RESPONSE_OK, "Owned purchases read");
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener)
	{
		FunyoursIabResult result;
		try {
			Bundle buyIntent = m_Service.getBuyIntent(3, m_Context.getPackageName(), sku, "inapp", "");
			// The message shows only on failure; a bundle without RESPONSE_CODE reads as 0,
			// success.
			result = new FunyoursIabResult(buyIntent.getInt("RESPONSE_CODE"), "No buy intent for " + sku);
			if (result.isSuccess()) {
				m_RequestCode = requestCode;
				m_PurchaseListener = listener;
				PendingIntent pendingIntent = buyIntent.getParcelable("BUY_INTENT");
				// onActivityResult must pass the answer to handleActivityResult, which calls the
				// listener.
				activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
		} catch (Exception e) {
			result = new FunyoursIabResult(RESPONSE_ERROR, e.toString());
		}
		listener.onIabPurchaseFinished(result, null);
	}

	/**
	 * Returns false for other request codes so the caller handles them; true means the listener
	 * was called.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode != m_RequestCode)
			return false;
		Purchase purchase = null;
		if (resultCode == Activity.RESULT_OK && data != null)
			purchase = verifiedPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
		// A verified purchase gives 0; otherwise a canceled screen gives 1 and anything else, such
		// as RESULT_OK with a bad signature, gives 6.
		int response = purchase != null ? RESPONSE_OK : resultCode == Activity.RESULT_CANCELED ? RESPONSE_USER_CANCELED : RESPONSE_ERROR;
		// The listener and code stay set, so a later result with the same code reaches this
		// listener again.
		m_PurchaseListener.onIabPurchaseFinished(new FunyoursIabResult(response, "Purchase result " + resultCode), purchase);
		return true;
	}

	/**
	 * Tokens are consumed one after another; results line up with tokens by index, and one failure
	 * doesn't stop the rest.
	 */
	public void consumeAsync(final List<String> tokens, final OnConsumeMultiFinishedListener listener)
	{
		new Thread(() -> {
			List<FunyoursIabResult> results = new ArrayList<FunyoursIabResult>();
			for (String token : tokens) {
				FunyoursIabResult result;
				try {
					result = new FunyoursIabResult(m_Service.consumePurchase(3, m_Context.getPackageName(), token), "Consume " + token);
				} catch (Exception e) {
					result = new FunyoursIabResult(RESPONSE_ERROR, e.toString());
				}
				logDebug(result.toString());
				results.add(result);
			}
			if (listener != null)
				m_UiHandler.post(() -> listener.onConsumeMultiFinished(tokens, results));
		}).start();
	}

	// The purchase when its signature verifies with the public key, else null.
	private Purchase verifiedPurchase(String purchaseData, String signature)
	{
		// The key is decoded and parsed on every call; a bad key or signature, or null data,
		// throws and gives null.
		try {
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(m_PublicKey, Base64.DEFAULT))));
			verifier.update(purchaseData.getBytes());
			if (verifier.verify(Base64.decode(signature, Base64.DEFAULT)))
				return new Purchase(purchaseData, signature);
		} catch (Exception e) {
			logDebug("Signature not verified: " + e);
		}
		return null;
	}

	private void logDebug(String message)
	{
		if (m_DebugLog)
			Log.d(TAG, message);
	}
}
