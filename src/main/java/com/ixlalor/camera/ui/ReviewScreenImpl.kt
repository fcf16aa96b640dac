/*
 * Shows a full-screen overlay with an optional still image and up to three action buttons: cancel,
 * cancel-and-exit and commit. The Builder creates it only when the activity is in service mode.
 * open() inflates the layout from a view stub the first time and shows only the buttons for the
 * requested actions. It then locks rotation and fades the overlay in; when the fade ends it
 * suspends the camera preview and sets isOpened, and it returns a Handle whose closing runs
 * close(). Button clicks and some hardware keys reach the caller's callback only while isOpened is
 * true. The image view is placed over the Viewfinder's preview output bounds through a deferred UI
 * update, which also runs once the Viewfinder is found, and only one session can exist at a time.
 */
package com.ixlalor.camera.ui

import android.graphics.Bitmap
import android.graphics.RectF
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ImageView
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BaseActivity
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.Rotation
import com.ixlalor.base.close
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.base.component.findComponent
import com.ixlalor.base.isInvalid
import com.ixlalor.base.isValid
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.CameraActivityComponent
import com.ixlalor.camera.CameraActivityComponentBuilder
import com.ixlalor.camera.R
import com.ixlalor.camera.isServiceMode
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.suspendCameraPreview
import com.ixlalor.threading.DispatcherPriority
import kotlin.math.roundToInt

/**
 * Component to control review screen overlay.
 */
class ReviewScreenImpl private constructor(cameraActivity: CameraActivity) : CameraActivityComponent("Review screen", cameraActivity), ReviewScreen {

    /**
     * Builder for [ReviewScreenImpl].
     */
    class Builder : CameraActivityComponentBuilder(ComponentCreationPriority.ON_DEMAND, ReviewScreenImpl::class.java) {

        // Check whether component should be created or not
        override fun create(cameraActivity: CameraActivity): Component? =
            if (cameraActivity.isServiceMode) ReviewScreenImpl(cameraActivity) else null
    }


    // Constants
    companion object {
        /**
         * Duration for opening / closing animation in milliseconds.
         */
        private const val DURATION_OPEN_CLOSE = 400L
        /**
         * UI update flag for review image bounds.
         */
        private const val UI_UPDATE_FLAG_REVIEW_IMAGE_BOUNDS = 0x100L
    }


    // Private variables
    private var baseView: View? = null
    /**
     * Receives action clicks for the current session. It is set in open() after all checks pass
     * and cleared in close(), so later clicks reach no one.
     */
    private var callback: ReviewScreen.Callback? = null
    /**
     * Obtained only when the fade-in animation ends, not when open() returns; released in close().
     */
    private var cameraPreviewSuspensionHandle = Handle.INVALID
    private var cancelActionButton: View? = null
    private var cancelActionContainer: View? = null
    private var cancelAndExitActionButton: View? = null
    private var cancelAndExitActionContainer: View? = null
    private var commitActionButton: View? = null
    private var commitActionContainer: View? = null
    /**
     * Valid while a session exists. open() uses it to refuse a second session, and close()
     * compares against it to ignore handles from earlier sessions.
     */
    private var currentHandle = Handle.INVALID
    /**
     * Becomes true only after the fade-in finishes, while PROP_IS_OPENED is set at once in open().
     * Clicks and keys check this field, so input during the fade-in is dropped.
     */
    private var isOpened = false
    private var reviewImage: Bitmap? = null
    private var reviewImageView: ImageView? = null
    /**
     * Rotation lock taken in open() with the rotation of that moment, held until close().
     */
    private var rotationLockHandle = Handle.INVALID

    /**
     * Set asynchronously by onInitialize(); while it is null, the bounds update is skipped.
     */
    private var viewfinder: Viewfinder? = null


    // Close review screen.
    @AccessOnDependencyThread
    private fun close(handle: Handle) {
        this.verifyAccess()
        // A stale handle, or a second close of the same handle, leaves the current session
        // untouched.
        if (this.currentHandle != handle)
            return

        // hide view
        val duration = if (this.cameraActivity.get(BaseActivity.PROP_IS_RUNNING)) DURATION_OPEN_CLOSE else 0L
        // Fades out over 400 ms while the activity is running, otherwise with duration 0. The view
        // is hidden and the drawable dropped only in the end action, so the image stays visible
        // during the fade.
        this.baseView?.animate()?.alpha(0.0f)?.setDuration(duration)?.withEndAction {
            this.baseView?.visibility = View.GONE
            this.reviewImageView?.setImageDrawable(null)
        }?.start()

        // release handles
        this.cameraPreviewSuspensionHandle = this.cameraPreviewSuspensionHandle.close()
        // Both handles are released here, which ends the preview suspension and the rotation lock
        // of this session.
        this.rotationLockHandle = this.rotationLockHandle.close()

        // reset state
        this.currentHandle = Handle.INVALID
        // Clearing the callback and isOpened here means clicks still arriving during the fade-out
        // do nothing.
        this.callback = null
        this.isOpened = false
        this.reviewImage = null
        this.setReadOnly(ReviewScreen.PROP_IS_OPENED, false)
    }


    // Called when capture UI layout has been created.
    @AccessOnDependencyThread
    override fun onCaptureUILayoutReady() {
        super.onCaptureUILayoutReady()

        // handle key event
        this.cameraActivity.registerKeyEventHandler(object : KeyEventHandler {
            // Implementations
            override fun isDependencyThread() = this@ReviewScreenImpl.isDependencyThread
            // While opened, key down of volume up, volume down, media next or camera acts as a
            // commit click. Other keys, or any key while not opened, are passed on.
            override fun onKeyDown(keyCode: Int, event: KeyEvent): KeyEventResult = if (this@ReviewScreenImpl.isOpened) {
                when (keyCode) {
                    KeyEvent.KEYCODE_VOLUME_UP,
                    KeyEvent.KEYCODE_VOLUME_DOWN,
                    KeyEvent.KEYCODE_MEDIA_NEXT,
                    KeyEvent.KEYCODE_CAMERA -> {
                        this@ReviewScreenImpl.callback?.onActionClick(ReviewScreen.Action.COMMIT)
                        KeyEventResult.HANDLED
                    }
                    else -> KeyEventResult.IGNORE
                }
            } else
                KeyEventResult.IGNORE
            // Key up of the same keys is also reported as handled, so the release is consumed
            // together with the press.
            override fun onKeyUp(keyCode: Int, event: KeyEvent): KeyEventResult = if (this@ReviewScreenImpl.isOpened) {
                when (keyCode) {
                    KeyEvent.KEYCODE_VOLUME_UP,
                    KeyEvent.KEYCODE_VOLUME_DOWN,
                    KeyEvent.KEYCODE_MEDIA_NEXT,
                    KeyEvent.KEYCODE_CAMERA -> KeyEventResult.HANDLED
                    else -> KeyEventResult.IGNORE
                }
            } else
                KeyEventResult.IGNORE
        })
    }


    // Called after component has been initialized.
    @AccessOnDependencyThread
    override fun onInitialize() {
        super.onInitialize()

        // find Viewfinder component
        this[Component.PROP_OWNER].findComponent(DispatcherPriority.DEFAULT, Viewfinder::class.java) {
            this.viewfinder = it
            // The Viewfinder may arrive after open() already ran, so the bounds update is
            // scheduled again in that case.
            if (this.isOpened)
                this.scheduleUpdateUI(UI_UPDATE_FLAG_REVIEW_IMAGE_BOUNDS)
        }
    }


    // Called when updating UI.
    @AccessOnDependencyThread
    override fun onUpdateUI(updateFlags: Long) {
        // update review image bounds
        if ((updateFlags and UI_UPDATE_FLAG_REVIEW_IMAGE_BOUNDS) != 0L) do {
            // The do-while(false) lets either missing reference break out and skip the bounds
            // update.
            val viewfinder = this.viewfinder ?: break
            val reviewImageView = this.reviewImageView ?: break
            // Missing bounds give an empty RectF, so the image gets zero margins and zero size.
            // For example, bounds (10.4, 20.6, 730.5, 1300.2) give left 10, top 21, width 720 and
            // height 1280 after rounding.
            val bounds = viewfinder[Viewfinder.PROP_CAMERA_PREVIEW_OUTPUT_BOUNDS] ?: RectF()
            // The cast requires the image view's parent to use margin layout params.
            val layoutParam = reviewImageView.layoutParams as ViewGroup.MarginLayoutParams
            layoutParam.leftMargin = bounds.left.roundToInt()
            layoutParam.topMargin = bounds.top.roundToInt()
            layoutParam.width = bounds.width().roundToInt()
            layoutParam.height = bounds.height().roundToInt()
            reviewImageView.requestLayout()
        } while (false)

        super.onUpdateUI(updateFlags)
    }


    // Open review screen.
    @AccessOnDependencyThread
    override fun open(actions: Set<ReviewScreen.Action>, reviewImage: Bitmap?, callback: ReviewScreen.Callback, flags: Int): Handle {
        this.verifyAccess()

        // check state
        if (!this.isRunningOrInitializing)
            // Refused without a log when the component is neither running nor initializing.
            return Handle.INVALID
        if (this.currentHandle.isValid) {
            Log.e(TAG, "open() - Review screen is already opened")
            return Handle.INVALID
        }
        if (actions.isEmpty()) {
            Log.e(TAG, "open() - No actions")
            return Handle.INVALID
        }

        // inflate view of review screen
        var baseView: View? = this.baseView
        // The views are inflated once and reused on later opens. If no ViewStub is found under
        // that id, break leaves baseView null.
        if (baseView == null) do {
            baseView = (this.cameraActivity.findViewById(R.id.review_screen) as? ViewStub)?.inflate() ?: break
            // Consuming every touch keeps touches from reaching views beneath the overlay.
            baseView.setOnTouchListener { _, _ -> true }
            this.baseView = baseView
            this.reviewImageView = baseView.findViewById(R.id.image)
            // Each container and button is optional; missing views stay null and their null-safe
            // calls are skipped.
            this.cancelActionContainer = baseView.findViewById<View>(R.id.cancel_container)?.also {
                this.cancelActionButton = it.findViewById<View>(R.id.cancel)?.also { v ->
                    v.setOnClickListener {
                        // Clicks during the fade-in, or after close, are ignored.
                        if (this.isOpened)
                            this.callback?.onActionClick(ReviewScreen.Action.CANCEL)
                    }
                }
            }
            this.cancelAndExitActionContainer = baseView.findViewById<View>(R.id.cancel_and_exit_container)?.also {
                this.cancelAndExitActionButton = it.findViewById<View>(R.id.cancel_and_exit)?.also { v ->
                    v.setOnClickListener {
                        if (this.isOpened)
                            this.callback?.onActionClick(ReviewScreen.Action.CANCEL_AND_EXIT)
                    }
                }
            }
            this.commitActionContainer = baseView.findViewById<View>(R.id.commit_container)?.also {
                this.commitActionButton = it.findViewById<View>(R.id.commit)?.also { v ->
                    v.setOnClickListener {
                        if (this.isOpened)
                            this.callback?.onActionClick(ReviewScreen.Action.COMMIT)
                    }
                }
            }
        } while (false)
        if (baseView == null) {
            Log.e(TAG, "open() - No view for review screen")
            return Handle.INVALID
        }

        // prepare view
        this.reviewImage = reviewImage
        // A null bitmap clears whatever image the reused view showed before.
        this.reviewImageView?.setImageBitmap(reviewImage)
        this.scheduleUpdateUI(UI_UPDATE_FLAG_REVIEW_IMAGE_BOUNDS)
        // Visibility is set again on every open because the views are reused. For example, actions
        // {COMMIT} show only the commit container.
        this.cancelActionContainer?.visibility = if (actions.contains(ReviewScreen.Action.CANCEL)) View.VISIBLE else View.GONE
        this.cancelAndExitActionContainer?.visibility = if (actions.contains(ReviewScreen.Action.CANCEL_AND_EXIT)) View.VISIBLE else View.GONE
        this.commitActionContainer?.visibility = if (actions.contains(ReviewScreen.Action.COMMIT)) View.VISIBLE else View.GONE
        // The rotation is read once, so the lock and the button rotation agree. Duration 0 turns
        // the buttons without animation.
        val rotation = this.rotation
        this.rotationLockHandle = this.cameraActivity.lockRotation(rotation)
        this.rotate(this.cancelActionButton, rotation, 0L)
        this.rotate(this.cancelAndExitActionButton, rotation, 0L)
        this.rotate(this.commitActionButton, rotation, 0L)

        // update state
        this.setReadOnly(ReviewScreen.PROP_IS_OPENED, true)
        // The callback is stored before the fade starts, but isOpened is still false, so it is not
        // invoked until the fade-in ends.
        this.callback = callback

        // open view
        baseView.visibility = View.VISIBLE
        // The fade-in always lasts 400 ms, unlike close(), which depends on whether the activity
        // is running.
        baseView.animate().alpha(1.0f).setDuration(DURATION_OPEN_CLOSE).withEndAction {
            // suspend camera preview
            if (this.cameraPreviewSuspensionHandle.isInvalid)
                // The isInvalid check keeps an existing suspension handle instead of taking a
                // second one.
                this.cameraPreviewSuspensionHandle = this.cameraActivity.suspendCameraPreview()

            // open done
            this.isOpened = true
        }.start()
        // Closing this handle routes to close(this). The identity check there means only this
        // object can end this session.
        this.currentHandle = object : Handle("ReviewScreen") {
            override fun onClose(flags: Int) {
                this@ReviewScreenImpl.close(this)
            }
        }
        return this.currentHandle
    }


    // Prepare callback for activity state changes.
    @AccessOnDependencyThread
    override fun onPrepareActivityStateChangedCallback(): PropertyChangedCallback<BaseActivity.State>? = null


    // Prepare callback for active camera changes.
    @AccessOnDependencyThread
    override fun onPrepareCameraChangedCallback(): PropertyChangedCallback<Camera>? = null


    // Prepare callback for rotation changes.
    @AccessOnDependencyThread
    override fun onPrepareRotationChangedCallback(): PropertyChangedCallback<Rotation>? = null


    // Update review image.
    @AccessOnDependencyThread
    override fun updateReviewImage(handle: Handle, image: Bitmap, flags: Int): Boolean = false
}
