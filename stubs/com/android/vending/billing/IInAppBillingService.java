// Stand-in for Google Play's billing service interface, version 3: the calls this project makes.
// Stub.asInterface hands back the in-process object.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

public interface IInAppBillingService extends IInterface
{
	int isBillingSupported(int apiVersion, String packageName, String type);

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload);

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);

	int consumePurchase(int apiVersion, String packageName, String purchaseToken);

	abstract class Stub extends Binder implements IInAppBillingService
	{
		public Stub()
		{
			attachInterface(this, "IInAppBillingService");
		}

		public static IInAppBillingService asInterface(IBinder binder)
		{
			// Only a local object: a binder from another process gives null here, where AIDL's
			// generated Stub returns a proxy.
			return (IInAppBillingService)binder.queryLocalInterface("IInAppBillingService");
		}

		public IBinder asBinder()
		{
			return this;
		}
	}
}
