// Stand-in for Google Play's billing service, version 3, as for a player who never pays: billing
// is supported, nothing is owned, the buy intent only opens the purchase screen, nothing consumes.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class UnpaidBillingService extends IInAppBillingService.Stub
{
	private static final int RESULT_ITEM_NOT_OWNED = 8;
	private final Context m_Context;

	public UnpaidBillingService(Context context)
	{
		m_Context = context;
	}

	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		return 0;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
		// No RESPONSE_CODE goes in, unlike Google Play's answer, so the helper's getInt reads 0,
		// success.
		Bundle answer = new Bundle();
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(m_Context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		// Nor here, and no continuation token.
		Bundle answer = new Bundle();
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return answer;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		return RESULT_ITEM_NOT_OWNED;
	}
}
