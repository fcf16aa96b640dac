/*
 * Routes the about screen's link buttons: terms open AgreementActivity with an app agreement
 * extra, privacy opens either an implicit legal notices intent or LegalActivity depending on
 * Device.isSupportedOS1(), and enableButton1 always returns true.
 */
package com.ixlalor.camera.settings

import android.content.Intent
import android.view.View
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Device

class AboutActivity : com.google.android.material.about.AboutActivity() {

    companion object {
        private const val OPLEGAL_NOTICES_ACTION = "android.oem.intent.action.OP_LEGAL"
        private const val KEY_NOTICES_TYPE = "op_legal_notices_type"
        private const val KEY_FROM_SETTINGS = "key_from_settings"
        private const val KEY_PRIVACE_POLICY_TYPE = 3
    }

    @AccessOnDependencyThread
    override fun gotoTermsService(view: View) {
        val intent = Intent()
        intent.putExtra("agreementType", "agreementTypeApp")
        intent.setClass(this, AgreementActivity::class.java)
        // FLAG_ACTIVITY_SINGLE_TOP reuses an AgreementActivity already on top instead of stacking
        // another.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(intent)
    }

    @AccessOnDependencyThread
    override fun gotoPrivacy(view: View) {
        // When isSupportedOS1 is false, whichever activity handles the action resolves the intent,
        // receiving the from-settings flag and notice type 3.
        val intent: Intent?
        if (!Device.isSupportedOS1()) {
            intent = Intent(OPLEGAL_NOTICES_ACTION)
            intent.putExtra(KEY_FROM_SETTINGS, true)
            intent.putExtra(KEY_NOTICES_TYPE, KEY_PRIVACE_POLICY_TYPE)
        } else {
            intent = Intent()
            intent.setClass(this, LegalActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }

        startActivity(intent)
    }

    @AccessOnDependencyThread
    override fun enableButton1(): Boolean {
        return true
    }

}
