package com.ixlalor.camera.settings

import android.app.Dialog
import android.app.DialogFragment
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.camera.R

//settings activity for watermark
class WatermarkActivity: AbstractSettingsActivity() {

    companion object {

        // Name of fragment for confirmation dialog to quit of empty brand text
        private const val FRAGMENT_EMPTY_BRAND_TEXT_DIALOG = "EmptyBrandText"

    }

    // Override method: to handle exit with empty brand text
    @AccessOnDependencyThread
    override fun onBackPressed() {
        // This is null when the fragment is of another type, and then back navigation proceeds
        // normally.
        val watermarkFragment = this.settingsFragment as? WatermarkFragment

        if(watermarkFragment != null && watermarkFragment.isEmptyBrandTextDialogNeeded){
            // If no fragment manager is available, no dialog is shown and the activity exits
            // through super.
            this.fragmentManager?.let {
                EmptyBrandTextDialog().show(it, FRAGMENT_EMPTY_BRAND_TEXT_DIALOG)
                // Returning here keeps the activity open. Only the dialog's OK button finishes it.
                return
            }
        }
        super.onBackPressed()
    }

    @AccessOnDependencyThread
    override fun onCreateSettingsFragment(savedInstanceState: Bundle?, intent: Intent): AbstractSettingsFragment = WatermarkFragment()

    // Fragment of dialog to advise user to set a brand text for watermark
    class EmptyBrandTextDialog: DialogFragment() {

        // Called to create dialog
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // The dialog reads its host through activity, so it must only be created while
            // attached to an activity.
            val message = this.activity.getString(R.string.settings_watermark_name_empty_dialog)

            return AlertDialog.Builder(this.activity)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok){dialog, which -> this.activity.finish()}
                        .setNegativeButton(android.R.string.cancel){dialog, which -> this.dismissAllowingStateLoss()}
                        .create()
        }
    }
}
