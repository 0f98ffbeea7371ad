/*
 * Runs CustomActivity under Robolectric with stubbed libraries: UnpaidBillingService is bound in
 * Google Play's place, GCMIntentService is driven with hand-built intents, and messages to Unity
 * are read back from the "Unity" log tag. The static helpers here are shared with the other test
 * classes. Billing results arrive from worker threads, so tests poll the main looper instead of
 * idling it once.
 */
package com.garravan.androidpluginforunity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.UnpaidBillingService;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CustomActivityTest
{
	private final CustomActivity activity = Robolectric.buildActivity(CustomActivity.class).setup().get();

	public static List<String> messages(String tag)
	{
		// Messages logged under the tag so far in this test, oldest first.
		return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).toList();
	}

	// Runs the main looper until the billing helper's background work has reported back.
	public static void idleUntil(BooleanSupplier done) throws InterruptedException
	{
		// At most 500 rounds of about 10 ms, some five seconds; on timeout it returns quietly and
		// the asserts that follow fail.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	// Binds the billing stand-in as Google Play would and waits for the inventory.
	public static void requestProduct(Activity activity, Runnable request) throws InterruptedException
	{
		// Robolectric answers bindService with this binder, so asInterface gets the object back
		// through queryLocalInterface.
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "InAppBillingService"), new UnpaidBillingService(activity));
		// The wait ends on the first Unity message after the ones already logged.
		int sent = messages("Unity").size();
		request.run();
		idleUntil(() -> messages("Unity").size() > sent);
	}

	private void requestProduct() throws InterruptedException
	{
		requestProduct(activity, () -> activity.RequestProduct("", "Shop", "OnProducts"));
	}

	@Test
	public void getVersionNameIsTheManifests()
	{
		assertEquals("1.0", activity.GetVersionName());
	}

	@Test
	public void openUrlStartsTheWebViewWithItsExtrasAndAnEmptyUrlNothing()
	{
		activity.OpenUrl("", "Game", "OnPage", "ok");
		assertNull(shadowOf(activity).getNextStartedActivity());
		activity.OpenUrl("https://example.com", "Game", "OnPage", "ok");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("customwebview.CustomWebView", started.getComponent().getClassName());
		assertEquals("https://example.com Game OnPage ok", String.join(" ", started.getStringExtra("url"),
				started.getStringExtra("target"), started.getStringExtra("method"), started.getStringExtra("receive")));
	}

	@Test
	public void registrationReachingTheIntentServiceBecomesTheToken()
	{
		assertEquals("", activity.GetNotifyToken());
		activity.RegisterNotifyToken("1234");
		// Robolectric records started services without running them, so the registration intent is
		// fed to the service by hand.
		Intent registration = shadowOf(activity.getApplication()).getNextStartedService();
		Robolectric.buildIntentService(GCMIntentService.class, registration).create().startCommand(0, 1);
		assertEquals(registration.getStringExtra("registration_id"), activity.GetNotifyToken());
		// g_SenderID is static, so this value stays for later tests in the same JVM.
		assertEquals("1234", GCMIntentService.g_SenderID);
	}

	@Test
	public void pushedMessageIsNotified()
	{
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Bonus");
		Robolectric.buildIntentService(GCMIntentService.class, push).create().startCommand(0, 1);
		NotificationManager manager = activity.getSystemService(NotificationManager.class);
		assertEquals("Bonus", shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentText());
	}

	@Test
	public void requestProductSendsTheInventoryAndThenDoesNothing() throws Exception
	{
		requestProduct();
		// UnpaidBillingService owns nothing, so the inventory text is empty.
		assertEquals(List.of("Shop.OnProducts(\"\")"), messages("Unity"));
		activity.RequestProduct("", "Shop", "OnProducts");
		assertEquals(1, shadowOf(activity.getApplication()).getBoundServiceConnections().size());
	}

	@Test
	public void setupWithoutBillingServiceSendsNothing()
	{
		// bindService now returns false, so startSetup reports response 3 without any callback.
		shadowOf(activity.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		activity.RequestProduct("", "Shop", "OnProducts");
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.m_IabHelper.inAppServiceSupported());
		assertTrue(messages("Unity").isEmpty());
	}

	@Test
	public void purchaseFlowLaunchesTheScreenAndACanceledOrUnverifiedPurchaseSendsNothing() throws Exception
	{
		requestProduct();
		assertFalse(activity.tryToStartPurchaseFlow("", "Shop", "OnBought"));
		assertTrue(activity.tryToStartPurchaseFlow("gems", "Shop", "OnBought"));
		// The buy intent of UnpaidBillingService opens an activity, which Robolectric records with
		// its request code.
		ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(CustomActivity.REQUEST_RID, screen.requestCode);
		shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
		activity.tryToStartPurchaseFlow("gems", "Shop", "OnBought");
		// This data and signature fail verification, so the result is response 6 without a
		// purchase.
		Intent paid = new Intent().putExtra("INAPP_PURCHASE_DATA", "{}").putExtra("INAPP_DATA_SIGNATURE", "c2lnbmVk");
		shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, paid);
		// Two purchase results were logged, yet the inventory stays the only Unity message.
		assertEquals(2, messages("FTS").stream().filter(m -> m.startsWith("Purchase finished")).count());
		assertEquals(1, messages("Unity").size());
	}

	@Test
	public void consumeReachesTheServiceWithEachToken() throws Exception
	{
		requestProduct();
		activity.tryToConsumePurchase(new String[] {"t1", "t2"});
		// These lines come only through logDebug, so the wait needs debug logging on; 8 is what
		// UnpaidBillingService answers for every token.
		idleUntil(() -> messages("FunyoursIabHelper").contains("Consume t2 (response 8)"));
		// t1 goes before t2, so once t2's line is there t1's is too.
		assertTrue(messages("FunyoursIabHelper").contains("Consume t1 (response 8)"));
	}

	@Test
	public void otherActivityResultsGoToTheDefaultHandling() throws Exception
	{
		requestProduct();
		activity.tryToStartPurchaseFlow("gems", "Shop", "OnBought");
		Intent pick = new Intent(Intent.ACTION_PICK);
		activity.startActivityForResult(pick, 7);
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, null);
		// Code 7 isn't the pending purchase's request code, so handleActivityResult returns false
		// and that line is never logged.
		assertFalse(messages("FTS").contains("onActivityResult handled by IABUtil."));
	}
}
