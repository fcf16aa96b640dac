package com.ixlalor.camera

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.FeatureEditorDialogFragment
import com.ixlalor.base.GlobalContextActivity
import com.ixlalor.base.Log
import com.ixlalor.util.Feature

/**
 * Activity opened from the debug category of settings to list all features and edit one of them
 * in [FeatureEditorDialogFragment]. Once a feature is changed the result asks the caller to
 * restart the process, so the new value takes effect.
 */
class FeatureEditorActivity : GlobalContextActivity(CameraApp::class.java) {


    companion object {
        /**
         * Name of key for result data to indicate whether restarting process is needed or not.
         */
        const val EXTRA_IS_RESTARTING_PROCESS_NEEDED = "isRestartingProcessNeeded"

        // Constants.
        private const val TAG_FEATURE_EDITOR_DIALOG = "FeatureEditorDialog"
    }


    /**
     * Dialog fragment which reports updated feature to [FeatureEditorActivity].
     */
    class EditorDialogFragment : FeatureEditorDialogFragment() {
        /**
         * Called when feature is updated.
         * @param feature Feature.
         */
        @AccessOnDependencyThread
        override fun onFeatureUpdated(feature: Feature) {
            (this.activity as? FeatureEditorActivity)?.onFeatureUpdated(feature)
        }
    }


    // Private fields.
    private var features: List<Feature> = emptyList()
    private var listView: ListView? = null


    /**
     * Called when creating activity.
     * @param savedInstanceState Bundle of previous state.
     */
    @AccessOnDependencyThread
    override fun onCreate(savedInstanceState: Bundle?) {
        // call super
        super.onCreate(savedInstanceState)

        // create list of features
        this.listView = ListView(this).also { listView ->
            listView.setOnItemClickListener { _, _, position, _ ->
                this.features.getOrNull(position)?.let { this.showEditorDialog(it) }
            }
            // The view must exist before updateFeatureList(), which sets the adapter through
            // listView.
            this.setContentView(listView)
        }
        // this.features and the adapter rows come from the same sorted list, so a clicked position
        // maps to its feature.
        this.updateFeatureList()
    }


    /**
     * Called when feature is updated by editor dialog.
     * @param feature Updated feature.
     */
    @AccessOnDependencyThread
    fun onFeatureUpdated(feature: Feature) {
        Log.d(TAG, "onFeatureUpdated() - Feature: ${feature.name}, value: ${feature.value}")
        // Every update sets the same result, so once any feature changes the caller is asked to
        // restart, even after further edits.
        this.setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_IS_RESTARTING_PROCESS_NEEDED, true))
        this.updateFeatureList()
    }


    // Show editor dialog for given feature.
    private fun showEditorDialog(feature: Feature) {
        Log.v(TAG, "showEditorDialog() - Feature: ${feature.name}")
        EditorDialogFragment().also {
            // Only the name is passed. Fragment arguments survive recreation, so the dialog can
            // look the feature up again.
            it.arguments = Bundle().apply { putString(FeatureEditorDialogFragment.ARG_FEATURE_NAME, feature.name) }
        }.show(this.fragmentManager, TAG_FEATURE_EDITOR_DIALOG)
    }


    // Update list of features with their current values.
    private fun updateFeatureList() {
        // Re-read and sorted by name on every update, so the rows show current values in a stable
        // order.
        val features = Feature.all.sortedBy { it.name }
        this.features = features
        this.listView?.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, features.map { "${it.name} = ${it.value}" })
    }
}
