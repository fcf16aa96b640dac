package com.ixlalor.camera;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixlalor.base.Log;

public final class AgreementActivity extends Activity {
	
	public static final String EXTRA_START_MODE = "StartMode";
	
	private static final String TAG = "AgreementActivity";
	
    private static final String TEL_PREFIX = "tel:";
    private static final String AGREEMENT_URL_EN = "file:///android_asset/copyright.htm";
    private static final String AGREEMENT_URL_CHS = "file:///android_asset/copyright_chs.htm";
    private static final String AGREEMENT_URL_CHT = "file:///android_asset/copyright_cht.htm";
	
	// Private members
	private BroadcastReceiver m_ShutdownReceiver;
	private StartMode m_StartMode;	//	SECURE_PHOTO
	
    /** Webview for displaying agreement **/
    private WebView m_WebView;
    /** The current language */
    private String m_language;
	
	// Check whether secure/lock mode is enabled or not
	private boolean isSecureMode() {
		// Same lazy read as the about screen. It throws if the intent has no extras at all, and a
		// missing mode means not secure.
		if (m_StartMode == null)
			m_StartMode = (StartMode)getIntent().getExtras().get(EXTRA_START_MODE);
		return (m_StartMode == StartMode.SECURE_PHOTO);
	}
	
	// Called when activity is created.
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// Call super
        super.onCreate(savedInstanceState);
        
        // setup ActionBar
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        
        // Set full screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // Show over the lock screen in secure mode
        if (this.isSecureMode()) {
    		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    	}
        
        // Register receivers
        this.registerReceivers();
        
        // Set content view
        this.setContentView(R.layout.activity_adv_agreement);
        
        // get the webview to display the agreement page
        m_WebView = (WebView) findViewById(R.id.agreement_webview);
        m_WebView.getSettings().setBuiltInZoomControls(false);
        m_WebView.setWebViewClient(new CustomWebViewClient());
        
        // get the country and display the corresponding copyright page
        m_language = getResources().getConfiguration().locale.getCountry();
        // The page is chosen by locale country, not by language. CN gets simplified Chinese, HK
        // and TW get traditional Chinese, and every other country, including an empty one, gets
        // English.
        String cotyright = AGREEMENT_URL_EN;
        if (m_language.equals("CN")) {
        	cotyright = AGREEMENT_URL_CHS;
        } else if (m_language.equals("HK") || m_language.equals("TW")) {
        	cotyright = AGREEMENT_URL_CHT;
        }
        
        m_WebView.loadUrl(cotyright);
    }
	
    
    // Called when activity is about to be destroyed.
	@Override
    protected void onDestroy() {
		// Unregister receivers
        this.unregisterReceivers();
                
        // Call super
        super.onDestroy();
        
    }
	
	
	// Handle menu click
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean rc = false;
	    switch (item.getItemId()) {
	    // Home
        case android.R.id.home:
            this.finish();
            rc = true;
            break;
        default:
            rc = super.onOptionsItemSelected(item);
            break;
    	}
		return rc;
	}
    
	
	// Register broadcast receivers
	private void registerReceivers() {
		if (this.isSecureMode()) {
			// Shutdown receiver
    		if(m_ShutdownReceiver == null) {
    			Log.v(TAG, "registerReceivers() - Shutdown receiver");
    			// Closes the agreement page when the screen turns off or the device is unlocked.
    			// This stops it from staying open outside the lock screen session it was opened
    			// from.
    			m_ShutdownReceiver = new BroadcastReceiver() {
    				@Override
    				public void onReceive(Context context, Intent intent) {
    					if (isSecureMode()) {
    						Log.v(TAG, "Intent: ", intent, ", finish itself");
    						finish();
    					}
    				}
    			};
    			// A single receiver holds both registrations, so unregistering it once removes
    			// both filters.
    			IntentFilter screenOffIntent = new IntentFilter(Intent.ACTION_SCREEN_OFF);
    			this.registerReceiver(m_ShutdownReceiver, screenOffIntent);
    			IntentFilter userUnlockIntent = new IntentFilter(Intent.ACTION_USER_PRESENT);
    			this.registerReceiver(m_ShutdownReceiver, userUnlockIntent);
    		}
		}
	}
    
	
	// Unregister broadcast receivers
	private void unregisterReceivers() {
		// Unregisters only when secure mode registered the receiver. Clearing the field lets a
		// later register call create a new one.
		if (this.isSecureMode()) {
			// Shutdown receiver
    		if (m_ShutdownReceiver != null) {
    			Log.v(TAG, "unregisterReceivers() - Shutdown receiver");
    			this.unregisterReceiver(m_ShutdownReceiver);
    			m_ShutdownReceiver = null;
    		}
		}
	}
	
	
	/**
	 * Inner class for handle the tel link
	 */
    private class CustomWebViewClient extends WebViewClient {
    	@Override
    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		// Any tel: link opens the dialer with that number filled in, and returning true keeps
    		// the WebView from loading it. Every other URL returns false and loads inside the
    		// WebView.
    		if (url.startsWith(TEL_PREFIX)) {
    			// open the dialer with the number
    			Intent intent = new Intent(Intent.ACTION_DIAL);
    			intent.setData(Uri.parse(url));
    			startActivity(intent);
    			return true;
    		} else {
    			return false;
    		}
    	}
    }
	
	
}
