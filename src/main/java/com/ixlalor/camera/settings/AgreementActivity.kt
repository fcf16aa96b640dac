/*
 * Settings activity that shows the agreement fragment, passing on which agreement to display and
 * hiding the activity's own recycler_view.
 */
package com.ixlalor.camera.settings

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.camera.R

class AgreementActivity: AbstractSettingsActivity() {
    companion object {
        // extra
        const val EXTRA_AGREEMENT_TYPE = "agreementType"

        /**
         * Values for EXTRA_AGREEMENT_TYPE; AgreementFragment shows the share pages only for the
         * share value.
         */
        const val AGREEMENT_TYPE_APP = "agreementTypeApp"
        const val AGREEMENT_TYPE_SHARE = "agreementTypeShare"
    }

    @AccessOnDependencyThread
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Posted to the dispatcher, so the lookup runs after onCreate has returned rather than
        // during it.
        this.dispatcher.post {
            this.findViewById<View>(R.id.recycler_view)?.let {
                it.visibility = View.GONE
            }
        }
    }

    @AccessOnDependencyThread
    override fun onCreateSettingsFragment(savedInstanceState: Bundle?, intent: Intent): AbstractSettingsFragment {
        val arg = Bundle()
        // A missing extra defaults to the app agreement.
        arg.putString(EXTRA_AGREEMENT_TYPE, intent.getStringExtra(EXTRA_AGREEMENT_TYPE)?:AGREEMENT_TYPE_APP)
        return AgreementFragment().also {
            it.arguments = arg
        }
    }
}
