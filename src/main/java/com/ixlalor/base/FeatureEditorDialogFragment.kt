/*
 * Shows a dialog that edits one feature, named by the ARG_FEATURE_NAME argument, as text.
 * onCreateDialog looks up the feature, builds a label and edit box, and keeps the feature and edit
 * box in fields for apply to read when OK is pressed. apply turns the typed text into a boolean,
 * NaN, whole number, decimal or plain text, in that order, stores it in the feature, then calls
 * onFeatureUpdated. If the name is missing or no feature is created, the dialog dismisses itself.
 */
package com.ixlalor.base

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.ixlalor.threading.Dispatcher
import com.ixlalor.util.Feature

/**
 * Dialog fragment to edit single feature.
 */
open class FeatureEditorDialogFragment : DialogFragment() {


    companion object {
        /** Feature name. */
        const val ARG_FEATURE_NAME = "FeatureName"
    }

    // Private fields.
    private val dispatcher = Dispatcher.current
    private var editText : EditText? = null
    /**
     * Set by onCreateDialog; apply returns without changes while this or editText is null.
     */
    private var feature: Feature? = null


    /**
     * Apply feature value.
     */
    @AccessOnDependencyThread
    private fun apply() {
        // check parameter
        val feature = this.feature ?: return
        val editText = this.editText ?: return
        var valueText = editText.text.toString()

        // update feature
        when {
            (valueText == "true" || valueText == "false") -> feature.set(valueText.toBoolean())
            (valueText == "NaN") -> feature.set(java.lang.Double.NaN)
            // A whole number is stored as Int when it fits the 32-bit range, else as Long: "42"
            // becomes Int 42, "3000000000" becomes Long.
            valueText.toLongOrNull()?.let { longVal ->
                if (longVal in -0x80000000L..0x7fffffff)
                    feature.set(longVal.toInt())
                else
                    feature.set(longVal)
            } != null ->  { /* nothing to do as updated */ }
            // Reached only for text that is not a whole number, such as "1.5".
            valueText.toDoubleOrNull()?.let { feature.set(it) } != null -> { /* nothing to do as updated */ }
            else -> feature.set(valueText as CharSequence)
        }
        this.onFeatureUpdated(feature)
    }


    /**
     * Create dialog.
     */
    @AccessOnDependencyThread
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // get feature name
        var feature : Feature? = this.arguments?.getString(ARG_FEATURE_NAME)?.let { Feature.create(it) }
        if (feature != null)
            this.feature = feature
        else {
            // Dismissal is posted so it runs after onCreateDialog returns, which must still hand
            // back a Dialog.
            this.dispatcher.post { this.dismissAllowingStateLoss() }
            return AlertDialog.Builder(this.context).create()
        }

        // create views
        val context = this.context
        val linearLayout = LinearLayout(context)
        linearLayout.orientation = LinearLayout.VERTICAL
        linearLayout.setPaddingRelative(100, 100, 100, 100)
        val textView = TextView(context)
        textView.text = feature.name
        linearLayout.addView(textView)
        val editText = EditText(context)
        // The current value is filled in only on first creation, not when re-created with saved
        // state.
        if (savedInstanceState == null)
            editText.setText(feature.value?.toString(), TextView.BufferType.EDITABLE)
        this.editText = editText
        linearLayout.addView(editText)

        // create dialog
        return AlertDialog.Builder(context)
            .setTitle("Edit feature")
            .setView(linearLayout)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                this.apply()
                this.dismissAllowingStateLoss()
            }
            .setNegativeButton(android.R.string.cancel) { _, _ ->
                this.dismissAllowingStateLoss()
            }.create().also {
                // With setCancelable(false) as well, the dialog closes only through its OK or
                // Cancel button.
                it.setCanceledOnTouchOutside(false)
            }
    }


    /**
     * Called when feature is updated.
     * @param feature Feature.
     */
    @AccessOnDependencyThread
    protected open fun onFeatureUpdated(feature: Feature) {
    }
}
