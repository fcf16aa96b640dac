/*
 * Settings activity that hosts LegalFragment and hides its own recycler_view after creation, the
 * same way AgreementActivity does.
 */
package com.ixlalor.camera.settings

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.camera.R

class LegalActivity: AbstractSettingsActivity() {
    @AccessOnDependencyThread
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Posted to the dispatcher, so the view lookup runs after onCreate has returned; a missing
        // view is ignored.
        this.dispatcher.post {
            this.findViewById<View>(R.id.recycler_view)?.let {
                it.visibility = View.GONE
            }
        }
    }

    @AccessOnDependencyThread
    override fun onCreateSettingsFragment(savedInstanceState: Bundle?, intent: Intent): AbstractSettingsFragment {
        return LegalFragment()
    }
}
