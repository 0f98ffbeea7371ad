/*
 * Tests CustomWebView started with url, target, method and receive extras: its WebView setup,
 * which navigations it reports to Unity and how, what back sends, the window events it passes to
 * the Unity player, and that it hosts billing too. Unity messages are read from the log through
 * CustomActivityTest's shared helpers.
 */
package customwebview;

import static com.garravan.androidpluginforunity.CustomActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomWebViewTest
{
	/**
	 * A new activity for each test, with the page already loading.
	 */
	private final CustomWebView activity = Robolectric.buildActivity(CustomWebView.class, new Intent().putExtra("url", "https://example.com")
			.putExtra("target", "Game").putExtra("method", "OnPage").putExtra("receive", "ok")).setup().get();
	private final WebView webView = activity.findViewById(com.garravan.androidpluginforunity.R.id.CustomWebView);

	@Test
	public void opensItsUrlWithJavaScriptAndNoCache()
	{
		assertEquals("https://example.com", shadowOf(webView).getLastLoadedUrl());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertEquals(WebSettings.LOAD_NO_CACHE, webView.getSettings().getCacheMode());
	}

	@Test
	public void navigationSendsAMatchingFragmentOrUrlAndCloses()
	{
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// This URL doesn't match receive, so the WebView loads it and the page stays open.
		client.shouldOverrideUrlLoading(webView, "https://example.com/a b#b");
		assertEquals("https://example.com/a b#b", shadowOf(webView).getLastLoadedUrl());
		assertFalse(activity.isFinishing());
		// A fragment equal to receive sends only the fragment and closes the page.
		client.shouldOverrideUrlLoading(webView, "https://example.com/#ok");
		assertTrue(activity.isFinishing());
		// With no fragment the whole URL is sent, even once the page is finishing.
		client.shouldOverrideUrlLoading(webView, "https://example.com/ok");
		assertEquals(List.of("Game.OnPage(\"ok\")", "Game.OnPage(\"https://example.com/ok\")"), messages("Unity"));
	}

	@Test
	public void backKeySendsEmptyString()
	{
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(List.of("Game.OnPage(\"\")"), messages("Unity"));
	}

	@Test
	public void focusConfigurationAndMultipleKeysGoToTheUnityPlayer()
	{
		// No asserts: the test passes when these calls reach the player without throwing.
		activity.onWindowFocusChanged(true);
		activity.onConfigurationChanged(new Configuration());
		activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_A, 2));
	}

	@Test
	public void purchaseResultReachesItsBillingHelper() throws Exception
	{
		requestProduct(activity, () -> activity.RequestProduct("", "Shop", "OnProducts"));
		assertTrue(activity.tryToStartPurchaseFlow("gems", "Shop", "OnBought"));
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		// The log line shows the billing helper claimed this result.
		assertTrue(messages("FTS").contains("onActivityResult handled by IABUtil."));
	}
}
