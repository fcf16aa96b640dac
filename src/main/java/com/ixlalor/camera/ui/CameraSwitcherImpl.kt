/*
 * Places a button at the bottom end of the content view that switches to the next camera once the
 * camera preview has been suspended. Other components call disable() or hide() and get back a
 * handle: while any such handle is open, the button is disabled or hidden, and closing the handle
 * removes it from its list and recomputes the state. Every handle change publishes PROP_IS_ENABLED
 * and PROP_IS_VISIBLE at once, but the view itself is only touched in onUpdateUI, through a
 * scheduled UI_UPDATE_FLAG_STATE update. The isSwitching flag allows only one switch request at a
 * time.
 */
package com.ixlalor.camera.ui

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.CameraActivityComponent
import com.ixlalor.camera.CameraActivityComponentBuilder
import com.ixlalor.camera.R
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.util.Vibrator

/**
 * Implementation of [CameraSwitcher]: the button beside the capture bar (opposite the thumbnail)
 * which switches to the next camera through [com.ixlalor.camera.OnePlusCamera.switchToNextCamera]
 * while camera preview is suspended.
 */
class CameraSwitcherImpl private constructor(cameraActivity: CameraActivity)
    : CameraActivityComponent("Camera switcher", cameraActivity), CameraSwitcher {

    /**
     * Builder of [CameraSwitcherImpl].
     */
    class Builder : CameraActivityComponentBuilder(ComponentCreationPriority.NORMAL, CameraSwitcherImpl::class) {
        /**
         * Create camera switcher for given camera activity.
         */
        override fun create(cameraActivity: CameraActivity): Component = CameraSwitcherImpl(cameraActivity)
    }


    // Constants.
    private companion object {
        // Flags of UI update.
        const val UI_UPDATE_FLAG_STATE = 1L shl 10
    }


    // Private fields.
    private var buttonView: ImageView? = null
    /**
     * Open handles from disable(). The switcher counts as enabled only while this list is empty,
     * so several callers can disable it independently, and it comes back only after the last of
     * them closes its handle.
     */
    private val disablingHandles = ArrayList<Handle>()
    /**
     * Open handles from hide(). While this list is non-empty, the button is made INVISIBLE, so it
     * keeps its layout space.
     */
    private val hidingHandles = ArrayList<Handle>()
    /**
     * Set when a switch is requested and cleared inside the suspend callback. A second request in
     * between is refused.
     */
    private var isSwitching = false


    // Handle which keeps a state while it is in the given list.
    private inner class ListHandle(name: String, private val list: MutableList<Handle>) : Handle(name) {
        override fun onClose(flags: Int) {
            // remove() returns false when the handle was already removed, so closing a handle
            // twice triggers no second state update.
            if (this.list.remove(this))
                this@CameraSwitcherImpl.onHandlesChanged()
        }
    }


    // Disable switching.
    @AccessOnDependencyThread
    override fun disable(flags: Int): Handle {
        this.verifyAccess()
        // The handle joins the list before onHandlesChanged runs, so PROP_IS_ENABLED already reads
        // false when this returns.
        return ListHandle("DisableCameraSwitcher", this.disablingHandles).also {
            this.disablingHandles.add(it)
            this.onHandlesChanged()
        }
    }


    // Hide button.
    @AccessOnDependencyThread
    override fun hide(flags: Int): Handle {
        this.verifyAccess()
        return ListHandle("HideCameraSwitcher", this.hidingHandles).also {
            this.hidingHandles.add(it)
            this.onHandlesChanged()
        }
    }


    // Switch to next camera once camera preview is suspended.
    @AccessOnDependencyThread
    override fun switchToNextCamera(): Boolean {
        this.verifyAccess()
        if (this.disablingHandles.isNotEmpty()) {
            Log.w(TAG, "switchToNextCamera() - Camera switcher is disabled")
            return false
        }
        if (this.isSwitching) {
            Log.w(TAG, "switchToNextCamera() - Another switching is processing")
            return false
        }
        Log.d(TAG, "switchToNextCamera() - Suspend camera preview to switch camera")
        this.isSwitching = true
        // The actual switch runs only in the callback passed to suspendCameraPreview. The flag is
        // cleared first, so a failed switch still allows a later attempt. The callback reports
        // SUCCEEDED even when switching fails; that failure is only logged.
        this.onePlusCamera.suspendCameraPreview {
            this.isSwitching = false
            if (!this.onePlusCamera.switchToNextCamera())
                Log.e(TAG, "switchToNextCamera() - Failed to switch camera")
            OperationResult.SUCCEEDED
        }
        // True means the request was accepted, not that the camera has switched. onButtonClicked
        // uses it only to decide whether to vibrate.
        return true
    }


    // Called when capture UI layout is ready.
    override fun onCaptureUILayoutReady() {
        super.onCaptureUILayoutReady()
        val context = this.cameraActivity
        val content = context.findViewById<ViewGroup>(android.R.id.content) ?: run {
            Log.e(TAG, "onCaptureUILayoutReady() - No content view")
            return
        }
        // The button is half the bar height. For example, a 120 px bar gives a 60 px button with a
        // 30 px end margin and a (120 - 60) / 2 = 30 px bottom margin, which centres it vertically
        // in the bar's band.
        val barSize = this.obtainStyledDimensionPixels(R.attr.captureBarSize)
        val buttonSize = barSize / 2
        val buttonView = ImageView(context).apply {
            id = R.id.camera_switcher_button
            setOnClickListener { this@CameraSwitcherImpl.onButtonClicked() }
        }
        content.addView(buttonView, FrameLayout.LayoutParams(buttonSize, buttonSize, Gravity.BOTTOM or Gravity.END).apply {
            marginEnd = buttonSize / 2
            bottomMargin = (barSize - buttonSize) / 2
        })
        this.buttonView = buttonView
        this.addAutoRotateView(buttonView)
        // This first update applies the handle lists, which may already hold handles opened before
        // the view existed.
        this.scheduleUpdateUI(UI_UPDATE_FLAG_STATE)
    }


    // Switch camera with its vibration.
    private fun onButtonClicked() {
        if (this.switchToNextCamera())
            Vibrator.vibrate(this.cameraActivity, Vibrator.VIBRATE_SCENE_ID_SWITCHING_CAMERA)
    }


    // Called when one of disabling or hiding handles changed.
    private fun onHandlesChanged() {
        this.setReadOnly(CameraSwitcher.PROP_IS_ENABLED, this.disablingHandles.isEmpty())
        this.setReadOnly(CameraSwitcher.PROP_IS_VISIBLE, this.hidingHandles.isEmpty())
        this.scheduleUpdateUI(UI_UPDATE_FLAG_STATE)
    }


    // Update UI.
    override fun onUpdateUI(updateFlags: Long) {
        val buttonView = this.buttonView
        // buttonView stays null until the capture UI layout is ready, so earlier updates change
        // only the published properties.
        if (buttonView != null && (updateFlags and UI_UPDATE_FLAG_STATE) != 0L) {
            buttonView.visibility = if (this.hidingHandles.isEmpty()) View.VISIBLE else View.INVISIBLE
            buttonView.isEnabled = this.disablingHandles.isEmpty()
        }
        super.onUpdateUI(updateFlags)
    }
}
