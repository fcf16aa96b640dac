package com.ixlalor.camera.settings

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.GlobalContextActivity
import com.ixlalor.camera.CameraApp
import com.ixlalor.camera.R
import com.ixlalor.common.OPThemeOverlay

/**
 * Hosts a single settings fragment inside R.id.preference and wires up the toolbar. Subclasses
 * supply the fragment.
 */
abstract class AbstractSettingsActivity : GlobalContextActivity(CameraApp::class.java) {

    /** [AbstractSettingsFragment] attached to activity.  */
    @AccessOnDependencyThread
    protected var settingsFragment: AbstractSettingsFragment? = null
        /**
         * This is set only after the fragment transaction has been committed in onCreate.
         */
        private set
    /** Whether [SettingsFrameLayout.setDispatchTouchEventListener]
     * is enabled or not.  */
    @AccessOnDependencyThread
    protected open var isDispatchTouchEventListenerEnabled = false
    /** Tool bar.  */
    private var toolbar: Toolbar? = null


    // Called when creating activity.
    @AccessOnDependencyThread
    override fun onCreate(savedInstanceState: Bundle?) {
        // call super
        super.onCreate(savedInstanceState)

        // update theme overlays
        OPThemeOverlay.getInstance().applyThemeOverlays(this)

        // set layout
        this.setContentView(R.layout.activity_settings)

        // set dispatch Touch event listener
        if (this.isDispatchTouchEventListenerEnabled) {
            (findViewById<View>(R.id.preference) as SettingsFrameLayout?)?.let {
                // The listener is read only during onCreate, so a subclass must turn the flag on
                // before super.onCreate. Touches arriving before the fragment is set are dropped
                // by the null check.
                it.dispatchTouchEventListener = { ev ->
                    this@AbstractSettingsActivity.settingsFragment?.onTouchEvent(ev)
                }
            }
        }

        // create settings fragment
        val settingsFragment = this.onCreateSettingsFragment(savedInstanceState, intent ?: Intent())

        // setup fragment
        this.supportFragmentManager.beginTransaction()
            .replace(R.id.preference, settingsFragment)
            .commitNow()
        // commitNow runs synchronously, so the fragment is already attached when this field is
        // published.
        this.settingsFragment = settingsFragment

        // setup toolbar
        this.toolbar = (findViewById<View>(R.id.toolbar) as Toolbar?)
            ?.also { toolbar ->
                toolbar.isHapticFeedbackEnabled = false
                // Taps on the toolbar make no haptic or click-sound feedback.
                toolbar.isSoundEffectsEnabled = false
                toolbar.setNavigationOnClickListener { this.onNavigationIconClick() }
                toolbar.setOnClickListener { this.onToolbarClick() }
                // Posted rather than called directly so that setup runs after onCreate returns and
                // the fragment's views and title are ready.
                this.dispatcher.post { this.setupToolbar() }
            }
    }


    /**
     * Called when creating settings fragment.
     * @param savedInstanceState Bundle which contains saved state of activity.
     * @param intent Intent used to start this activity.
     * @return Settings fragment to be displayed on activity.
     */
    @AccessOnDependencyThread
    protected abstract fun onCreateSettingsFragment(savedInstanceState: Bundle?, intent: Intent): AbstractSettingsFragment


    /**
     * Called when button at left-top corner of toolbar clicked.
     */
    @AccessOnDependencyThread
    protected open fun onNavigationIconClick() {
        // By default, navigation behaves like the back key.
        this.onBackPressed()
    }


    /**
     * Called when clicking on toolbar.
     */
    @AccessOnDependencyThread
    protected open fun onToolbarClick() {

    }


    /**
     * Called when setting up toolbar.
     * @param toolbar Tool bar.
     * @param fragment Settings fragment.
     */
    @AccessOnDependencyThread
    protected open fun onSetupToolbar(toolbar: Toolbar, fragment: AbstractSettingsFragment) {
        // Subclasses can override this to add menus or change the title.
        toolbar.title = fragment.title
    }


    /**
     * Setup toolbar.
     */
    @AccessOnDependencyThread
    private fun setupToolbar() {
        // check state
        if (this.isDestroyed) {
            // The post may run after the activity is destroyed, so this guard skips any toolbar
            // work in that case.
            return
        }
        val fragment = this.settingsFragment ?: return
        val toolbar = this.toolbar ?: return

        // check fragment
        if (fragment.isDetached) {
            // Setup is retried on the next dispatcher pass until the fragment is attached again.
            // This can repeat indefinitely while it stays detached.
            this.dispatcher.post { this.setupToolbar() }
            return
        }

        // setup toolbar
        this.onSetupToolbar(toolbar, fragment)
    }
}
