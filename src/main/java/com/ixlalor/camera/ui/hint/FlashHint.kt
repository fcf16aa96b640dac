/*
 * Shows a flash hint only while flash is required, the flash camera is enabled and no photo
 * countdown or photo-mode capture is running. Callbacks on the FlashCamera and on the photo and
 * video capture controllers each route through one UniqueDispatcherOperation that runs
 * updateVisibility. That method re-reads every input and opens or closes the hint, so the order of
 * the events does not matter. The callbacks are added in the constructor and must be removed with
 * the same instances in onRelease.
 */
package com.ixlalor.camera.ui.hint

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.PhotoCaptureController
import com.ixlalor.camera.VideoCaptureController
import com.ixlalor.camera.getBuiltInDrawable
import com.ixlalor.camera.getBuiltInResourceId
import com.ixlalor.camera.mediaType
import com.ixlalor.camera.isCapturing
import com.ixlalor.camera.next.hardware.EnablingState
import com.ixlalor.camera.next.hardware.FlashCamera
import com.ixlalor.camera.next.hardware.enablingState
import com.ixlalor.camera.next.media.MediaType
import com.ixlalor.threading.UniqueDispatcherOperation

/**
 * Flash hint.
 */
class FlashHint : DefaultHint {

    /**
     * The flash-required change is the only one delayed by DELAY_UPDATE_VISIBILITY; the others
     * trigger an update directly.
     */
    companion object {
        /**
         * Delay time in millisecond to update visibility.
         */
        private val DELAY_UPDATE_VISIBILITY: Long = 100
    }

    // Private members.
    private val enablingStateChangedCB: PropertyChangedCallback<EnablingState>
    /**
     * Reacts to the photo countdown starting or stopping.
     */
    private val countDownChangedCB: PropertyChangedCallback<Boolean>
    private val isFlashRequiredChangedCB: PropertyChangedCallback<Boolean>
    private val modeChangedCB: PropertyChangedCallback<FlashCamera.Mode>
    private val videoCaptureStateChangedCB: PropertyChangedCallback<VideoCaptureController.CaptureState>
    /**
     * Shared by all callbacks, so each of them ends in the same full visibility check.
     */
    private val updateVisibilityOperation: UniqueDispatcherOperation

    /**
     * Flash camera.
     */
    val camera: FlashCamera

    // Constructor.
    constructor(onePlusCamera: OnePlusCamera, role: Hint.Role, camera: FlashCamera) : super(onePlusCamera, role) {

        // 定义更新显示状态操作
        this.updateVisibilityOperation = UniqueDispatcherOperation(onePlusCamera) { this.updateVisibility() }

        // 定义标志位状态监听回调
        this.countDownChangedCB = object : PropertyChangedCallback<Boolean> {
            override fun onPropertyChanged(source: PropertySource,
                                           key: PropertyKey<Boolean>,
                                           args: PropertyChangeEventArgs<Boolean>) {
                // Any countdown change triggers a check; updateVisibility reads the current flag
                // itself rather than using args.
                this@FlashHint.updateVisibilityOperation()
            }
        }

        // 定义闪光灯状态监听回调
        this.enablingStateChangedCB = object : PropertyChangedCallback<EnablingState> {
            override fun onPropertyChanged(source: PropertySource,
                                           key: PropertyKey<EnablingState>,
                                           args: PropertyChangeEventArgs<EnablingState>) {
                // Enabling-state changes that keep isEnabled the same, such as moves between
                // intermediate states, cannot change visibility and are skipped.
                if (args.oldValue.isEnabled != args.newValue.isEnabled)
                    this@FlashHint.updateVisibilityOperation()
            }
        }

        // 定义是否需要闪光灯数据监听回调
        this.isFlashRequiredChangedCB = object : PropertyChangedCallback<Boolean> {
            override fun onPropertyChanged(source: PropertySource,
                                           key: PropertyKey<Boolean>,
                                           args: PropertyChangeEventArgs<Boolean>) {
                // The update is delayed by 100 here. Because reschedule is used rather than
                // schedule, a new change while the update is pending sets the delay again instead
                // of adding a second run.
                this@FlashHint.updateVisibilityOperation.reschedule(FlashHint.DELAY_UPDATE_VISIBILITY)
            }
        }

        // 定义闪光灯开启模式监听回调
        this.modeChangedCB = object : PropertyChangedCallback<FlashCamera.Mode> {
            override fun onPropertyChanged(source: PropertySource, key: PropertyKey<FlashCamera.Mode>,
                                           args: PropertyChangeEventArgs<FlashCamera.Mode>) {
                // A mode change does not enter the visibility condition directly, but it can come
                // with changes in what updateVisibility reads.
                this@FlashHint.updateVisibilityOperation()
            }
        }

        // 定义录像状态监听回调
        this.videoCaptureStateChangedCB = object : PropertyChangedCallback<VideoCaptureController.CaptureState> {
            override fun onPropertyChanged(source: PropertySource,
                                           key: PropertyKey<VideoCaptureController.CaptureState>,
                                           args: PropertyChangeEventArgs<VideoCaptureController.CaptureState>) {
                // Video capture changes are queued without a delay through schedule().
                this@FlashHint.updateVisibilityOperation.schedule()
            }
        }

        // save camera
        this.camera = camera

        // add camera event handler
        this.camera.addCallback(FlashCamera.PROP_ENABLING_STATE, this.enablingStateChangedCB)                       // 闪光灯状态监听
        // Together these five registrations cover every value read by updateVisibility.
        this.camera.addCallback(FlashCamera.PROP_IS_FLASH_REQUIRED, this.isFlashRequiredChangedCB)                  // 闪光灯需求监听
        this.camera.addCallback(FlashCamera.PROP_MODE, this.modeChangedCB)                                          // flash模式切换监听
        // Registered on the capture controllers of onePlusCamera, not on the flash camera, so
        // onRelease removes these two from those same controllers.
        onePlusCamera.photoCaptureController.addCallback(PhotoCaptureController.PROP_IS_COUNT_DOWN_STARTED, this.countDownChangedCB)    // count listener
        onePlusCamera.videoCaptureController.addCallback(VideoCaptureController.PROP_CAPTURE_STATE, this.videoCaptureStateChangedCB)    // video listener

        // update resource
        val resources = onePlusCamera.context
        // When a built-in resource is missing, the icon or text keeps what DefaultHint's layout
        // already provides.
        val drawable = resources.getBuiltInDrawable("icon_hint_flash")         // 定义图片资源
        if (drawable != null) this.icon = drawable
        val resId = resources.getBuiltInResourceId("string", "flash")  // 定义text
        if (resId != null) this.text = resources.getString(resId)

        // update visibility
        this.updateVisibilityOperation()

    }

    /*
     * 销毁操作
     */
    @AccessOnDependencyThread
    override fun onRelease() {

        // remove camera event liteners
        this.camera.removeCallback(FlashCamera.PROP_ENABLING_STATE, this.enablingStateChangedCB)
        // Each removal mirrors a registration in the constructor, with the same key and callback
        // instance.
        this.camera.removeCallback(FlashCamera.PROP_IS_FLASH_REQUIRED, this.isFlashRequiredChangedCB)
        this.camera.removeCallback(FlashCamera.PROP_MODE, this.modeChangedCB)
        this.onePlusCamera.photoCaptureController.removeCallback(PhotoCaptureController.PROP_IS_COUNT_DOWN_STARTED, this.countDownChangedCB)
        this.onePlusCamera.videoCaptureController.removeCallback(VideoCaptureController.PROP_CAPTURE_STATE, this.videoCaptureStateChangedCB)

        // super
        super.onRelease()
    }

    /*
     * 更新闪光灯显示状态
     */
    @AccessOnDependencyThread
    private fun updateVisibility() {
        // For example, when flash is required, the camera is enabled, the countdown is off and the
        // video controller is not capturing, the hint opens. If isCapturing is true and mediaType
        // is PHOTO, it closes. If isCapturing is true while mediaType is not PHOTO, the last term
        // does not close it.
        if ((this.camera.get(FlashCamera.PROP_IS_FLASH_REQUIRED) && this.camera.enablingState.isEnabled // camera state
                        && !onePlusCamera.photoCaptureController.get(PhotoCaptureController.PROP_IS_COUNT_DOWN_STARTED)  // count再倒数中返回
                        && !(onePlusCamera.videoCaptureController.isCapturing && onePlusCamera.mediaType == MediaType.PHOTO))) {   // photo拍照中返回
            this.open()
        } else {
            // Closing is also what happens when any single input turns false, such as when a
            // countdown starts.
            this.close()
        }
    }
}
