/*
 * Drives one CustomActivity through a whole session and prints each step's result: version, push
 * token and notification, a web page that returns a result, the product query, a canceled purchase
 * and a consume. ShadowLog.stream sends every log line, Unity messages included, to standard
 * output. System properties senderId, url, receive, sku and tokens override the defaults;
 * -Dtokens=a,b,c, say, consumes three tokens.
 */
package com.garravan.androidpluginforunity;

import static com.garravan.androidpluginforunity.CustomActivityTest.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebView;

import customwebview.CustomWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// The start: plays Unity, and the push service and Google Play where they have a part.
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
	@Test
	public void run() throws Exception
	{
		// Set before the activity is built so its logs from creation on are printed.
		ShadowLog.stream = System.out;
		CustomActivity game = Robolectric.buildActivity(CustomActivity.class).setup().get();
		System.out.println("GetVersionName: " + game.GetVersionName());

		game.RegisterNotifyToken(System.getProperty("senderId", "1234567890"));
		// Runs the registration intent by hand, since Robolectric only records started services.
		Robolectric.buildIntentService(GCMIntentService.class, shadowOf(game.getApplication()).getNextStartedService()).create().startCommand(0, 1);
		System.out.println("GetNotifyToken: " + game.GetNotifyToken());
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Your energy is full");
		Robolectric.buildIntentService(GCMIntentService.class, push).create().startCommand(0, 1);
		NotificationManager notifications = game.getSystemService(NotificationManager.class);
		System.out.println("Notification: " + shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());

		String url = System.getProperty("url", "https://example.com/event");
		String receive = System.getProperty("receive", "result=");
		game.OpenUrl(url, "WebPage", "OnPageResult", receive);
		CustomWebView page = Robolectric.buildActivity(CustomWebView.class, shadowOf(game).getNextStartedActivity()).setup().get();
		WebView webView = page.findViewById(R.id.CustomWebView);
		// Navigates to the URL with receive plus "done" as its fragment, as a page handing back
		// its result would.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url + "#" + receive + "done");

		requestProduct(game, () -> game.RequestProduct("", "Shop", "OnProducts"));
		System.out.println("tryToStartPurchaseFlow: " + game.tryToStartPurchaseFlow(System.getProperty("sku", "gem_pack"), "Shop", "OnBought"));
		shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

		// Comma-separated; the wait ends when the last token's line is logged, since tokens are
		// consumed in order.
		String[] tokens = System.getProperty("tokens", "token1,token2").split(",");
		game.tryToConsumePurchase(tokens);
		idleUntil(() -> messages("FunyoursIabHelper").stream().anyMatch(m -> m.contains(tokens[tokens.length - 1])));
	}
}
