/*
 * Base class for settings screens: onCreate inflates the preference XML given to the constructor,
 * then posts the resulting screen to the dispatcher captured at construction, so subclasses get
 * onPreferenceLoaded only once the fragment is added. onCreateView takes the view the superclass
 * builds and moves its RecyclerView into a SpringRelativeLayout for a spring edge effect. The
 * title comes from the optional resource ID and falls back to R.string.settings.
 */
package com.ixlalor.camera.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.edgeeffect.SpringRelativeLayout
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.ThreadSafe
import com.ixlalor.camera.R
import com.ixlalor.threading.Dispatcher
import com.ixlalor.threading.DispatcherObject
import com.ixlalor.threading.DispatcherPriority

/**
 * Abstract base fragment for settings UI.
 *
 * @property preferenceResId Resource ID of preferences.
 * @property titleReId resource ID of settings fragment's title.
 */
abstract class AbstractSettingsFragment(private val preferenceResId: Int, private val titleReId: Int? = null): PreferenceFragmentCompat(), DispatcherObject {

    // Public properties.
    @ThreadSafe
    override val dispatcher: Dispatcher = Dispatcher.current
    // True to enable spring edge effect, false to disable.
    @ThreadSafe
    open var isEdgeEffectEnabled = true

    // Enable spring edge effect of the recycler view.
    @AccessOnDependencyThread
    private fun enableSpringEdgeEffect(view: View?) {
        // A null or non-ViewGroup root has no child hierarchy to rewrap, so the view is left as
        // the superclass built it.
        if (view == null)
            return;
        if (view !is ViewGroup) {
            return;
        }
        val roodView = view as ViewGroup
        // Layout structure in PreferenceFragmentCompat:
        //     view
        // -viewGroupChild(first child)
        // |-recyclerView(first child)
        val viewGroupChild = if (roodView.getChildAt(0) is ViewGroup) roodView.getChildAt(0) as ViewGroup else null
        // Any mismatch in the expected two-level layout (root, then a ViewGroup, then a
        // RecyclerView, each as first child) stops here and leaves the view untouched.
        if (viewGroupChild == null) {
            return
        }
        val recyclerView = if (viewGroupChild.getChildAt(0) is RecyclerView) viewGroupChild.getChildAt(0) as RecyclerView else null
        if (recyclerView == null) {
            return
        }
        // A fresh wrapper is created with the root's context; saving its state is off, and it is
        // made focusable in touch mode.
        val springRelativeLayout = SpringRelativeLayout(view.getContext())
        springRelativeLayout.isFocusable = true
        springRelativeLayout.isFocusableInTouchMode = true
        springRelativeLayout.isSaveEnabled = false
        // The RecyclerView must be detached from its old parent before it can be added to the
        // wrapper, because a view that still has a parent cannot be added elsewhere; any other
        // children of the removed group are dropped along with it.
        viewGroupChild.removeView(recyclerView as View)
        roodView.removeView(viewGroupChild)
        springRelativeLayout.addView(recyclerView as View)
        // The wrapper is told which child to apply the spring effect to, and the RecyclerView's
        // edge effects then come from the wrapper's factory.
        springRelativeLayout.addSpringView(recyclerView.id)
        recyclerView.edgeEffectFactory = springRelativeLayout.createEdgeEffectFactory()
        val layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Index 0 puts the wrapper where the removed first child was, filling the root.
        roodView.addView(springRelativeLayout, 0, layoutParams)
    }

    /**
     * True only when the calling thread is the dispatcher's thread captured at construction.
     */
    @ThreadSafe
    override fun isDependencyThread(): Boolean = dispatcher.isCurrentThread


    // Called on received touch event.
    open fun onTouchEvent(event: MotionEvent?) {
    }

    // Trigger processing for screen preference.
    private fun triggerPreferenceLoaded(preferenceScreen: PreferenceScreen) {
        // Until the fragment is attached, the same screen is reposted with a 50 ms delay,
        // repeating until isAdded becomes true.
        if (!isAdded) {
            dispatcher.post(DispatcherPriority.SEND, 50L, preferenceScreen, this::triggerPreferenceLoaded)
            return
        }
        this.onPreferenceLoaded(preferenceScreen)
    }

    // Handle creation of fragment.
    @AccessOnDependencyThread
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Preferences are loaded here from the constructor's resource, not in onCreatePreferences,
        // which stays empty.
        addPreferencesFromResource(this.preferenceResId)
        // Posting makes onPreferenceLoaded run after onCreate returns; if no screen was produced,
        // nothing is posted.
        this.preferenceScreen?.let { dispatcher.post(DispatcherPriority.SEND, it, this::triggerPreferenceLoaded) }
    }

    // get title for Fragment.
    @AccessOnDependencyThread
    open val title: String
        get() {
            // With no titleReId, or when the lookup yields null, the generic R.string.settings
            // text is used.
            this.titleReId?.let { return this.getString(it)?:this.getString(R.string.settings) }?: return this.getString(R.string.settings)
        }


    @AccessOnDependencyThread
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
    }

    @AccessOnDependencyThread
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // v may be null here; enableSpringEdgeEffect returns early in that case.
        val v = super.onCreateView(inflater, container, savedInstanceState)
        enableSpringEdgeEffect(v)
        return v
    }

    /**
     * Called when preference loaded.
     */
    @AccessOnDependencyThread
    protected open fun onPreferenceLoaded(preferenceScreen: PreferenceScreen) {

    }
}
