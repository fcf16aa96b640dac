package com.ixlalor.camera.ui.hint

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Log
import com.ixlalor.base.Rotation
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.CameraActivityComponentBuilder
import com.ixlalor.camera.R

/**
 * Implementation of [BottomHintPanel].
 *
 * @param activity Owner activity.
 */
class BottomHintPanelImpl(activity: CameraActivity) : AbstractHintPanel("BottomHintPanelImpl", activity), BottomHintPanel {

    companion object {
        // Private flags for UI updating.
        private const val UI_UPDATE_FLAG_HINT_CONTAINER_MARGIN = 1L shl 8
    }

    // Private members.
    private var hintsContainer: View? = null
    private var primaryHintsContainer: LinearLayout? = null
    private var secondaryHintsContainer: LinearLayout? = null

    /**
     * Get hint view and add to [primaryHintsContainer] or [secondaryHintsContainer] according to hint role.
     *
     * @param hint Hint of the view to add.
     */
    private fun addHintView(hint: Hint) {
        when (hint.role) {
            // The "?: return" skips notifyViewAdded when the container is missing, that is before
            // onCreateView or after onDeinitialize, so the hint keeps treating itself as not
            // added.
            Hint.Role.NORMAL -> primaryHintsContainer?.addView(hint.view) ?: return
            // TEMPORARY hints go to the secondary container; other roles are not placed and only
            // get notified.
            Hint.Role.TEMPORARY -> secondaryHintsContainer?.addView(hint.view) ?: return
            else -> {}
        }

        // notify view added
        hint.notifyViewAdded()
    }

    /**
     * Called when creating view.
     *
     * @param parent Parent root view.
     *
     * @return Bottom hint panel view.
     */
    @AccessOnDependencyThread
    override fun onCreateView(parent: ViewGroup): View {
        // inflate view
        val view = LayoutInflater.from(cameraActivity).inflate(R.layout.layout_bottom_hint_panel, parent, false)

        // find references of views
        hintsContainer = view.findViewById(R.id.hints_container)
        primaryHintsContainer = view.findViewById(R.id.primary_hints_container)
        secondaryHintsContainer = view.findViewById(R.id.secondary_hints_container)

        // add existing hints to container
        iterateHints { addHintView(it) }

        // force update UI for hint container
        forceUpdateUI(UI_UPDATE_FLAG_HINT_CONTAINER_MARGIN)

        return view
    }

    /**
     * Called on de-initialization.
     */
    @AccessOnDependencyThread
    override fun onDeinitialize() {
        // clear containers
        primaryHintsContainer?.removeAllViews()
        // References are dropped so later onHintAdded or onHintRemoved calls return early instead
        // of touching detached views.
        primaryHintsContainer = null
        secondaryHintsContainer?.removeAllViews()
        secondaryHintsContainer = null

        super.onDeinitialize()
    }

    /**
     * Called when hint added to panel.
     *
     * @param hint Hint which added to panel.
     */
    @AccessOnDependencyThread
    override fun onHintAdded(hint: Hint) {
        addHintView(hint)
    }

    /**
     * Called when hint removed from panel.
     *
     * @param hint Hint which removed from panel.
     */
    @AccessOnDependencyThread
    override fun onHintRemoved(hint: Hint) {
        when (hint.role) {
            // As when adding, a missing container skips notifyViewRemoved.
            Hint.Role.NORMAL -> primaryHintsContainer?.removeView(hint.view) ?: return
            Hint.Role.TEMPORARY -> secondaryHintsContainer?.removeView(hint.view) ?: return
            else -> {}
        }
        hint.notifyViewRemoved()
    }

    /**
     * Called when rotation of panel changed.
     *
     * @param prevRotation Old rotation.
     * @param rotation New rotation.
     */
    @AccessOnDependencyThread
    override fun onRotationChanged(prevRotation: Rotation, rotation: Rotation) {
        super.onRotationChanged(prevRotation, rotation)
        // Only landscape rotations use a nonzero bottom margin, so a rotation change has to
        // recompute it.
        scheduleUpdateUI(UI_UPDATE_FLAG_HINT_CONTAINER_MARGIN)
    }

    /**
     * Called to update UI.
     *
     * @param updateFlags Flags to indicate which part of UI need to be updated.
     */
    @AccessOnDependencyThread
    override fun onUpdateUI(updateFlags: Long) {
        // update hint container margin
        if ((updateFlags and UI_UPDATE_FLAG_HINT_CONTAINER_MARGIN) != 0L)
            updateHintContainerMargin()

        super.onUpdateUI(updateFlags)
    }

    /**
     * Update bottom margin of hints container view.
     */
    @AccessOnDependencyThread
    private fun updateHintContainerMargin() {
        val bottomMargin = when (rotation) {
            Rotation.PORTRAIT, Rotation.INVERSE_PORTRAIT -> 0
            // Portrait keeps no bottom margin; both landscape directions take the themed landscape
            // dimension in pixels.
            Rotation.LANDSCAPE, Rotation.INVERSE_LANDSCAPE -> obtainStyledDimensionPixels(R.attr.bottomHintPanelContainerMarginBottomLand)
        }
        (hintsContainer?.layoutParams as? ViewGroup.MarginLayoutParams)?.run {
            this.bottomMargin = bottomMargin
            Log.d(TAG, "updateHintContainerMargin() - bottomMargin : " + bottomMargin)
        }
        // Changing layoutParams fields in place does not relayout the view, so a layout pass is
        // requested explicitly.
        hintsContainer?.requestLayout()
    }

    /**
     * Builder to create instance of [BottomHintPanelImpl].
     */
    class Builder : CameraActivityComponentBuilder(ComponentCreationPriority.NORMAL, BottomHintPanelImpl::class.java) {

        /**
         * Create component.
         */
        override fun create(cameraActivity: CameraActivity) = BottomHintPanelImpl(cameraActivity)
    }

}
