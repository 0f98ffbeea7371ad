/*
 * Handles what the GCM base service hands on: a registration is only logged, with the sender id
 * held in g_SenderID, and a pushed message becomes a notification.
 */
package com.garravan.androidpluginforunity;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

// Shows a pushed message's "message" extra as a notification that opens the game.
public class GCMIntentService extends GCMBaseIntentService
{
	public static String g_SenderID = "";
	private static final String TAG = "FTS";

	@Override
	protected void onRegistered(Context context, String registrationId)
	{
		Log.d(TAG, "Registered for " + g_SenderID + ": " + registrationId);
	}

	@Override
	protected void onMessage(Context context, Intent intent)
	{
		NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Android 8 and later need the channel before notify; creating it again with the same id
		// keeps the existing one.
		manager.createNotificationChannel(new NotificationChannel(TAG, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
		Intent open = new Intent(context, CustomActivity.class);
		// Fixed id 1, so each message replaces the previous notification instead of adding one.
		manager.notify(1, new Notification.Builder(context, TAG)
				.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentText(intent.getStringExtra("message"))
				.setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE))
				.build());
	}
}
