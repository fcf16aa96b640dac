/*
 * Shows a touch-blocking processing overlay on the camera activity, driven by a stack of open
 * handles. show() inflates the overlay from a ViewStub if needed, pushes a ShowHandle holding an
 * icon and text, and schedules content and visibility updates. Closing a handle removes it through
 * hide(), which again schedules content updates, and a visibility update once the stack is empty.
 * onUpdateUI shows the newest open handle's icon and text, toggles the container and publishes
 * PROP_IS_VISIBLE. Every entry point is annotated for the dependency thread.
 */
package com.ixlalor.camera.ui

import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewStub
import android.widget.ImageView
import android.widget.TextView

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.CameraActivityComponent
import com.ixlalor.camera.CameraActivityComponentBuilder
import com.ixlalor.camera.OnePlusCameraComponent
import com.ixlalor.camera.R
import com.ixlalor.widget.RotatableLayout
import com.ixlalor.widget.RotateRelativeLayout

/**
 * Implementation of [ProcessingDialog] component.
 */
class ProcessingDialogImpl(activity: CameraActivity) : CameraActivityComponent("Processing dialog", activity), ProcessingDialog {

    /**
     * Builder to create instance of [ProcessingDialogImpl].
     */
    class Builder : CameraActivityComponentBuilder(ComponentCreationPriority.ON_DEMAND, ProcessingDialogImpl::class.java) {

        // Create component.
        override fun create(cameraActivity: CameraActivity): Component = ProcessingDialogImpl(cameraActivity)
    }


    // Show handle
    private inner class ShowHandle(val drawable: Drawable?, val text: CharSequence?) : Handle("Show handle") {

        // Called when handle closed.
        override fun onClose(flags: Int) {
            // Closing pops this handle from the outer dialog's stack, so an earlier handle's
            // content reappears, or the dialog hides if none remain.
            this@ProcessingDialogImpl.hide(this)
        }
    }


    // Constants
    companion object {
        // UI update flags
        private const val UI_UPDATE_FLAG_UPDATE_VISIBILITY = 1L shl 9       // Update visibility of dialog
        /**
         * The two flags are distinct bits, so they can be combined with or in one request and
         * tested separately in onUpdateUI.
         */
        private const val UI_UPDATE_FLAG_UPDATE_CONTENT = 1L shl 10         // Update content of dialog
    }


    // Private fields
    private var container: View? = null
    private var rotatedContainer: RotateRelativeLayout? = null
    private var iconView: ImageView? = null
    private var textView: TextView? = null
    /**
     * Used as a stack: the last element is the one displayed, and each show() adds a new instance,
     * so removal never hits a duplicate.
     */
    private val showHandles = ArrayList<ShowHandle>()


    // Hide dialog
    @AccessOnDependencyThread
    private fun hide(handle: ShowHandle) {
        verifyAccess()
        this.showHandles.remove(handle)
        // Content is refreshed on every removal because the top of the stack may have changed;
        // visibility only changes once the stack is empty.
        this.scheduleUpdateUI(UI_UPDATE_FLAG_UPDATE_CONTENT)
        if (this.showHandles.isEmpty())
            this.scheduleUpdateUI(UI_UPDATE_FLAG_UPDATE_VISIBILITY)
    }


    // Called when UI of related camera is ready.
    @AccessOnDependencyThread
    override fun onCaptureUILayoutReady() {
        super.onCaptureUILayoutReady()
        this.setupUI()
        // show() may have run before the layout was ready, so setupUI() skipped inflation;
        // retrying here and refreshing both parts makes pending handles appear.
        this.scheduleUpdateUI(UI_UPDATE_FLAG_UPDATE_VISIBILITY or UI_UPDATE_FLAG_UPDATE_CONTENT)
    }


    // Called to update UI.
    @AccessOnDependencyThread
    override fun onUpdateUI(updateFlags: Long) {
        // Content is applied before visibility, so the views already hold the right icon and text
        // when the container is shown.
        if (updateFlags and UI_UPDATE_FLAG_UPDATE_CONTENT != 0L)
            this.updateContent()
        if (updateFlags and UI_UPDATE_FLAG_UPDATE_VISIBILITY != 0L)
            this.updateVisibility()
        super.onUpdateUI(updateFlags)
    }


    // Setup UI of dialog.
    @AccessOnDependencyThread
    private fun setupUI() {
        // check state
        if (this.container != null)
            // A non-null container marks setup as done, keeping repeated calls from show() and
            // onCaptureUILayoutReady() from inflating twice.
            return
        if (!this.isCaptureUILayoutReady)
            return

        // inflate container
        var container = (this.cameraActivity.findViewById(R.id.processing_dialog_container) as ViewStub?)?.inflate()?.findViewById<View?>(R.id.container)
        // The container field is only set after a successful lookup, so after a failure it stays
        // null and later calls try again.
        if (container == null) {
            Log.e(TAG, "setupUI() - Fail to inflate container")
            return
        }

        // setup touch view
        container.findViewById<View?>(R.id.touch)?.let {
            // Returning true consumes every touch, so the camera UI beneath cannot be operated
            // while the dialog is shown.
            it.setOnTouchListener { v, event -> true }
        }

        // setup content views
        this.rotatedContainer = container.findViewById(R.id.rotated_container)
        this.iconView = container.findViewById(R.id.icon)
        this.textView = container.findViewById(R.id.text)

        // complete
        this.container = container
    }


    // Show dialog.
    @AccessOnDependencyThread
    override fun show(icon: Drawable?, message: CharSequence?, flags: Int): Handle {
        this.verifyAccess()
        this.setupUI()
        this.scheduleUpdateUI(UI_UPDATE_FLAG_UPDATE_VISIBILITY or UI_UPDATE_FLAG_UPDATE_CONTENT)
        val handle = ShowHandle(icon, message)
        this.showHandles.add(handle)
        return handle
    }


    // Update content.
    @AccessOnDependencyThread
    private fun updateContent() {
        // get current handle
        if (this.showHandles.isEmpty())
            return
        // Example: show(A) then show(B) displays B; closing B shows A again. With an empty stack
        // the views keep their old content, but the dialog is hidden then.
        val handle = this.showHandles.last()

        // update content
        this.iconView?.setImageDrawable(handle.drawable)
        this.textView?.text = handle.text
    }


    // Update visibility.
    @AccessOnDependencyThread
    private fun updateVisibility() {
        // check state
        if (this.showHandles.isEmpty())
            // These are the View-taking show/hide overloads, not this class's handle-based
            // methods.
            this.hide(this.container)
        else {
            this.show(this.container)
            this.rotateLayout(this.rotatedContainer as RotatableLayout<*>?)
        }
        // Reports visible only if the views exist and a handle is open; a show() before the layout
        // is ready reports false.
        this.setReadOnly(ProcessingDialog.PROP_IS_VISIBLE, this.container != null && this.showHandles.isNotEmpty())
    }
}
