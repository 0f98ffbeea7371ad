/*
 * Web page activity launched with url, target, method and receive extras. It loads the url with
 * JavaScript enabled and caching off, then watches each link navigation for the receive marker.
 * When a link's fragment contains the marker, that fragment is sent to Unity through
 * UnitySendMessage(target, method) and the activity finishes. When the link has no fragment, the
 * whole URL is tested and sent instead. The Back key sends an empty message to the same target.
 * The activity also hosts a UnityPlayer to forward focus, configuration and multi-key events, and
 * it repeats CustomActivity's version, URL-opening and billing methods with a helper of its own.
 */
package customwebview;

import IAB.FunyoursIabHelper;
import IAB.FunyoursIabResult;
import IAB.Inventory;
import IAB.Purchase;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garravan.androidpluginforunity.R;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

@SuppressLint("JavascriptInterface")
public class CustomWebView extends Activity
{
	/**
	 * Holds this process's id from onCreate until onDetachedFromWindow resets it to 0.
	 */
	public static int g_pid = 0;
	protected UnityPlayer mUnityPlayer;
	private WebView m_CurrentActivityWebView;
	/**
	 * The Unity object, method and receive marker are read from the launching intent in onCreate.
	 * Each is null if its extra was absent.
	 */
	private String m_Target = "";
	private String m_Method = "";
	private String m_Receive = "";
	/**
	 * Same value as CustomActivity's request code, passed to launchPurchaseFlow.
	 */
	static final int REQUEST_RID = 40128;
	private static final String TAG = "FTS";
	FunyoursIabHelper m_IabHelper = null;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		g_pid = android.os.Process.myPid();
	      
	    super.onCreate(savedInstanceState);
	    mUnityPlayer = new UnityPlayer(this);
	    
	    // Permits every operation on the main thread, including network and disk access.
	    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	    StrictMode.setThreadPolicy(policy);
	    
	    this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
	    		WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    // requestFeature has to come before setContentView below, or Android throws. It turns on
	    // the window's progress indicator.
	    this.getWindow().requestFeature(Window.FEATURE_PROGRESS);
	    this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
		this.setContentView(R.layout.customwebview);
		m_CurrentActivityWebView = findViewById(R.id.CustomWebView);
		
		// The CookieSyncManager instance has to exist before onResume and onPause call
		// getInstance. startSync and sync push cookies to storage right away.
		CookieSyncManager.createInstance(this);
		CookieSyncManager.getInstance().startSync();
		CookieSyncManager.getInstance().sync();
		// No-cache mode combined with clearCache makes each load fetch from the network.
		m_CurrentActivityWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		m_CurrentActivityWebView.setWebChromeClient(new WebChromeClient());
		m_CurrentActivityWebView.setWebViewClient(new SmartictWebViewClient());
		m_CurrentActivityWebView.clearCache(true);
		
		WebSettings webSettings = m_CurrentActivityWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		
		m_Target = this.getIntent().getStringExtra("target");
		m_Method = this.getIntent().getStringExtra("method");
		m_Receive = this.getIntent().getStringExtra("receive");
		// Loading starts last so that target, method and marker are already set when the first
		// navigation reaches SmartictWebViewClient.
		m_CurrentActivityWebView.loadUrl(this.getIntent().getStringExtra("url"));
	}
	
	 @Override
	    public void onResume() {
	        super.onResume();
	        // Cookie syncing runs only while the activity is in the foreground. It starts here and
	        // stops in onPause.
	        CookieSyncManager.getInstance().startSync();
	    }

	 @Override
	    public void onPause() {
	        super.onPause();
	        CookieSyncManager.getInstance().stopSync();
	    }

	    @Override
	    public void onDetachedFromWindow() {
	        super.onDetachedFromWindow();

	        // Teardown is skipped if the view was never assigned. destroy comes last because the
	        // view cannot be used after it.
	        if (m_CurrentActivityWebView != null) {
	        	m_CurrentActivityWebView.clearCache(true);
	        	m_CurrentActivityWebView.destroyDrawingCache();
	        	m_CurrentActivityWebView.removeAllViews();
	        	m_CurrentActivityWebView.destroy();
	        }
	        // Signals to readers of g_pid that the page is gone.
	        g_pid = 0;
	    }

	/**
	 * Back sends Unity an empty string on the page's target and method, then passes the key on to
	 * default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event){
	        if(keyCode == KeyEvent.KEYCODE_BACK)
	        {
	            UnityPlayer.UnitySendMessage(m_Target, m_Method, "");
	        }
	        return super.onKeyDown(keyCode, event);
	    }    

	// Notify Unity of the focus change.
	    @Override
		public void onWindowFocusChanged(boolean hasFocus)
		{
			super.onWindowFocusChanged(hasFocus);
			mUnityPlayer.windowFocusChanged(hasFocus);
		}
	    
	    @Override
	    public void onConfigurationChanged(Configuration newConfig)
	    {
	        super.onConfigurationChanged(newConfig);
	        // Keeps the hosted UnityPlayer in step with rotation and other configuration changes.
	        mUnityPlayer.configurationChanged(newConfig);
	    }

	    // Forward multiple-key events to Unity.
	    @Override
		public boolean dispatchKeyEvent(KeyEvent event)
		{
			// Only ACTION_MULTIPLE events go to Unity. All other events keep normal activity
			// handling, so Back still reaches onKeyDown.
			if(event.getAction() == KeyEvent.ACTION_MULTIPLE)
				return mUnityPlayer.onKeyMultiple(event.getKeyCode(), event.getRepeatCount(), event);
			
			return super.dispatchKeyEvent(event);
		}
	    
	
	
	/**
	 * Same as CustomActivity.GetVersionName: it returns an empty string if the package lookup
	 * fails.
	 */
	public String GetVersionName()
	{
		String versionName="";
		try
		{
			PackageInfo packageInfo = getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} 
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		return versionName;
	}
	
	/**
	 * Opens a further CustomWebView on top of this one with new extras. A null or empty URL does
	 * nothing.
	 */
	public void OpenUrl(String url, String pTarget, String pMethod, String pReceive)
	{
		if (url != null && !url.isEmpty())
		{
			Intent WebViewIntent = new Intent(CustomWebView.this, CustomWebView.class);
			WebViewIntent.putExtra("url", url);
			WebViewIntent.putExtra("target", pTarget);
			WebViewIntent.putExtra("method", pMethod);
			WebViewIntent.putExtra("receive", pReceive);
			this.startActivity(WebViewIntent);
		}
	}
	/**
	 * Handles every link itself. Each URL is loaded in this same view, and true is returned so
	 * that no other app takes the navigation.
	 */
	private final class SmartictWebViewClient extends WebViewClient {

		
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        view.loadUrl(url);
	        // Example: with receive "token=" and a link ending in "#token=abc", the fragment
	        // "token=abc" contains the marker, so Unity gets "token=abc" and the page finishes. A
	        // link with no fragment is matched and sent as the whole URL.
	        Uri currentURI = Uri.parse(url);
	        String Fragment = currentURI.getFragment();
	        if(Fragment != null)
	        {
	        	// When target or method is the empty string, no matching happens and the page
	        	// simply navigates.
	        	if (!"".equals(m_Target) && !"".equals(m_Method))
				{
		        	if (Fragment.indexOf(m_Receive) >= 0)
		        	{
		        		UnityPlayer.UnitySendMessage(m_Target, m_Method, Fragment);
		        		// The activity closes once Unity has the result.
		        		finish();
		        		Log.d("shouldOverrideUrlLoading", Fragment);
		        	}
				}
	        }
	        else
	        {
	        	if (!"".equals(m_Target) && !"".equals(m_Method))
				{
					if (url.indexOf(m_Receive) >= 0)
		        	{
						UnityPlayer.UnitySendMessage(m_Target, m_Method, url);
			        	finish();
			        	Log.d("shouldOverrideUrlLoading", url);
		        	}
				}
	        }
	        
	        return true;
	    }
	}
	/**
	 * Same flow as CustomActivity's: false for a null or empty SKU, otherwise true once launched.
	 * It needs RequestProduct on this activity to have created its own helper first.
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
                // Success sends the JSON and signature joined by ";". Failure sends nothing.
                UnityPlayer.UnitySendMessage(target, method, purchase.getOriginalJson() + ";" + purchase.getSignature());
            }
        });
		
		return true;
	}
	
	/**
	 * Same as CustomActivity.RequestProduct, but the helper belongs to this activity. It is built
	 * once with the key, and setup plus the inventory query run only while inAppServiceSupported
	 * is not true. The inventory text goes to pTarget and pMethod.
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

		                    UnityPlayer.UnitySendMessage(pTarget, pMethod, inventory.toString());
		                }
		            });
	            }
	        });
		}
	}
	
	/**
	 * Runs consumeAsync on the UI thread with no listener, so no completion notice reaches Unity.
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
        // Each activity result goes to this activity's helper first. Only results it does not
        // claim reach the default handler.
        if (m_IabHelper.handleActivityResult(requestCode, resultCode, data)) {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }
}
