// Stand-in for Google's GCM client library and its push service, which no registry serves.
// register plays the push service: it hands <package>.GCMIntentService an id made from the package
// and the sender ids.
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar
{
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String EXTRA_REGISTRATION_ID = "registration_id";

	public static void checkDevice(Context context)
	{
		// The GCM library also requires the Google Services Framework here.
		if (Build.VERSION.SDK_INT < 8)
			throw new UnsupportedOperationException("Push needs API level 8");
	}

	public static void checkManifest(Context context)
	{
		try
		{
			context.getPackageManager().getServiceInfo(intentService(context), 0);
		}
		catch (Exception e)
		{
			throw new IllegalStateException("No GCMIntentService declared");
		}
	}

	public static void register(Context context, String... senderIds)
	{
		// Unlike the GCM library, asks no push service: the id is a name-based UUID of package and
		// senders.
		String id = UUID.nameUUIDFromBytes((context.getPackageName() + String.join(",", senderIds)).getBytes()).toString();
		context.startService(new Intent(ACTION_REGISTRATION).setComponent(intentService(context)).putExtra(EXTRA_REGISTRATION_ID, id));
	}

	public static String getRegistrationId(Context context)
	{
		return preferences(context).getString(EXTRA_REGISTRATION_ID, "");
	}

	static SharedPreferences preferences(Context context)
	{
		return context.getSharedPreferences("gcm", Context.MODE_PRIVATE);
	}

	private static ComponentName intentService(Context context)
	{
		return new ComponentName(context, context.getPackageName() + ".GCMIntentService");
	}
}
