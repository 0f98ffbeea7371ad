// Stand-in for the GCM client library's base service: it stores a registration's id and hands on
// registrations and pushed messages.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService
{
	protected GCMBaseIntentService()
	{
		super("GCMIntentService");
	}

	@Override
	protected final void onHandleIntent(Intent intent)
	{
		// Only registrations and messages are handled; the GCM library also reports
		// unregistrations and errors.
		if (GCMRegistrar.ACTION_REGISTRATION.equals(intent.getAction()))
		{
			String id = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
			GCMRegistrar.preferences(this).edit().putString(GCMRegistrar.EXTRA_REGISTRATION_ID, id).commit();
			onRegistered(this, id);
		}
		else if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction()))
			onMessage(this, intent);
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);
}
