/*
 * Shows an about screen with the app's version name and a tappable agreement text that opens
 * AgreementActivity, passing on the start mode it was launched with. The start mode is read from
 * the launching intent on first use and cached. When it is SECURE_PHOTO, the window shows over the
 * lock screen, and a receiver registered in onCreate and removed in onDestroy finishes the
 * activity on screen-off or user-unlock broadcasts. The action bar's home button finishes the
 * activity.
 */
package com.ixlalor.camera;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixlalor.base.Log;

public final class AboutActivity extends Activity implements View.OnClickListener {
	
	public static final String EXTRA_START_MODE = "StartMode";
	
	private static final String TAG = "AboutActivity";
	
	// Private members
	private BroadcastReceiver m_ShutdownReceiver;
	/**
	 * Stays null until isSecureMode first runs, which onCreate triggers before any click can reach
	 * onClick.
	 */
	private StartMode m_StartMode;	//	SECURE_PHOTO
	
	// Check whether secure/lock mode is enabled or not
	private boolean isSecureMode() {
		// The extra is read only once, so later calls reuse the first value.
		if (m_StartMode == null)
			m_StartMode = (StartMode)getIntent().getExtras().get(EXTRA_START_MODE);
		return (m_StartMode == StartMode.SECURE_PHOTO);
	}
	
	// Called when activity is created.
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// Call super
        super.onCreate(savedInstanceState);
        
        // Get extras
        @SuppressWarnings("unused")
		Bundle extras = getIntent().getExtras();
        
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
    		// FLAG_SHOW_WHEN_LOCKED lets this window appear above the keyguard.
    		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    	}
        
        // Register receivers
        this.registerReceivers();
        
        // Set content view
        this.setContentView(R.layout.activity_adv_about);
        
        // Get version
        String versionName = null;
        // If the lookup fails, versionName stays null and is still passed to the format string.
        try {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(
            		this.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        
        // Set version text
        TextView textView = (TextView)this.findViewById(R.id.version);
        textView.setText(this.getString(R.string.about_version, versionName));
        
        // Find text view for agreement and set listeners
        textView = (TextView)this.findViewById(R.id.agreement);
        textView.setOnClickListener(this);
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
            // Items other than home go to onOptionsItemSelected, and its result is returned.
            rc = super.onOptionsItemSelected(item);
            break;
    	}
		return rc;
	}
	
	@Override
	public void onClick(View v) {
		Intent intent = new Intent(this, AgreementActivity.class);
		// Forwards the cached mode so AgreementActivity applies the same secure-mode handling.
		intent.putExtra(EXTRA_START_MODE, m_StartMode);
		startActivity(intent);
		
	}
	
	
	// Register broadcast receivers
	private void registerReceivers() {
		if (this.isSecureMode()) {
			// Shutdown receiver
    		if(m_ShutdownReceiver == null) {
    			Log.v(TAG, "registerReceivers() - Shutdown receiver");
    			// Only active in secure mode: it finishes the activity whenever either broadcast
    			// arrives.
    			m_ShutdownReceiver = new BroadcastReceiver() {
    				@Override
    				public void onReceive(Context context, Intent intent) {
    					if (isSecureMode()) {
    						Log.v(TAG, "Intent: ", intent, ", finish itself");
    						finish();
    					}
    				}
    			};
    			IntentFilter screenOffIntent = new IntentFilter(Intent.ACTION_SCREEN_OFF);
    			// The same receiver is registered with two filters, and a single
    			// unregisterReceiver call later removes both registrations.
    			this.registerReceiver(m_ShutdownReceiver, screenOffIntent);
    			IntentFilter userUnlockIntent = new IntentFilter(Intent.ACTION_USER_PRESENT);
    			this.registerReceiver(m_ShutdownReceiver, userUnlockIntent);
    		}
		}
	}
    
	
	// Unregister broadcast receivers
	private void unregisterReceivers() {
		if (this.isSecureMode()) {
			// Shutdown receiver
    		if (m_ShutdownReceiver != null) {
    			Log.v(TAG, "unregisterReceivers() - Shutdown receiver");
    			this.unregisterReceiver(m_ShutdownReceiver);
    			// Clearing the field lets a later registerReceivers call create and register a new
    			// receiver.
    			m_ShutdownReceiver = null;
    		}
		}
	}
}
