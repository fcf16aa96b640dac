package com.ixlalor.camera.capturemode

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BaseActivity
import com.ixlalor.base.Handle
import com.ixlalor.base.close
import com.ixlalor.camera.R
import com.ixlalor.camera.next.hardware.BokehCamcorder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.FaceDetectionCamera
import com.ixlalor.camera.next.hardware.FilterCamera
import com.ixlalor.camera.next.hardware.HdrCamcorder
import com.ixlalor.camera.next.hardware.HyperImageStabilizationCamera
import com.ixlalor.camera.next.hardware.NightCamcorder
import com.ixlalor.camera.next.hardware.NormalCamcorder
import com.ixlalor.camera.next.hardware.ObjectTrackingCamera
import com.ixlalor.camera.next.hardware.OperationState
import com.ixlalor.camera.next.hardware.ZoomCamera
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.resolution.videoResolution
import com.ixlalor.camera.showToast
import com.ixlalor.camera.ui.FilterPanel
import com.ixlalor.camera.ui.actionpanel.ActionItem
import com.ixlalor.camera.ui.actionpanel.HyperImageStabilizationActionItem
import com.ixlalor.camera.ui.actionpanel.SimpleActionItem
import com.ixlalor.camera.ui.actionpanel.VideoBokehActionItem
import com.ixlalor.camera.ui.actionpanel.VideoHdrActionItem
import com.ixlalor.camera.ui.actionpanel.VideoNightActionItem
import com.ixlalor.camera.ui.actionpanel.VideoSizeActionItem
import com.ixlalor.camera.ui.actionpanel.isIconEnabled
import com.ixlalor.camera.ui.actionpanel.isSelected
import com.ixlalor.camera.ui.isCollapsingOrCollapsed
import com.ixlalor.util.AspectRatio
import com.ixlalor.util.Feature

class VideoCaptureMode : AbstractVideoCaptureMode<NormalCamcorder>(), BuiltInCaptureMode {

	// Enable back camera face detection
	companion object {
		private val FEATURE_ENABLE_BACK_CAM_FACE_DETECTION = Feature.create("VideoCaptureMode.EnableBackCameraFaceDetection")
	}
	private var bokehCamcorder: BokehCamcorder? = null
	private var filterCamera: FilterCamera? = null
	var filterActionItem: SimpleActionItem<*>? = null
	private var filterDisabledActionItem: SimpleActionItem<*>? = null
	var filterPanel: FilterPanel? = null
	private var hdrCamcorder: HdrCamcorder? = null
	private var hisCamera: HyperImageStabilizationCamera? = null
	private var nightCamcorder: NightCamcorder? = null
	private var saveNormalResolutionInHIS = false
	private var zoomCamera: ZoomCamera? = null
	private var zoomSwitcherTargetCamcorder: Camera? = null
	private var filterDisabledToastHandle: Handle? = null
	private var needToResetFilter = false
	private var zoomAdapterHandleSet: Handle? = null

	// Handle action item click.
	@AccessOnDependencyThread
	override fun <TData> onActionItemClick(item: ActionItem<TData>) {

		// handle item
		var needCollapse = false
		if (item is HyperImageStabilizationActionItem) {
			if (!this.isCameraPreviewActive)
				return
			this.hisCamera?.also {
				// Toggles only when the clicked item's data differs from the current state, so
				// clicking the already-active choice does nothing.
				if (item.data != it.isEnabled)
					toggleHis(it)
			}
			needCollapse = true
		} else if (item is VideoBokehActionItem) {
			if (!this.isCameraPreviewActive)
				return
			// Bokeh needs the preview fully STARTED, not just active, before it can be toggled.
			if (this.cameraPreviewState != OperationState.STARTED) {
				return
			}
			this.bokehCamcorder?.also {
				toggleVideoBokeh(it)
			}
			needCollapse = true
		} else if (item is VideoHdrActionItem || (item is VideoHdrActionItem.SubItem && !item.isSelected)) {
			if (!this.isCameraPreviewActive)
				return
			this.hdrCamcorder?.also {
				toggleVideoHdr(it)
			}
			needCollapse = true
		} else if (item is VideoNightActionItem) {
			if (!this.isCameraPreviewActive)
				return
			this.nightCamcorder?.also {
				toggleVideoNight(it)
			}
			needCollapse = true
		} else if (item === this.filterActionItem) {
			// The filter panel cannot be opened or closed while capturing.
			if (this.isCapturing)
				return
			this.filterPanel?.also {
				if (it.isCollapsingOrCollapsed)
					it.expand()
				else
					it.collapse()
			}
		} else if (item == this.filterDisabledActionItem) {
			val resolution = this.resolutionManager?.videoResolution
			this.filterDisabledToastHandle = resolution?.let {
				val messageResId: Int
				// At 60 fps or more the message depends on whether the video is 1080p; any other
				// resolution below 60 fps gets the 4K message.
				if (it.captureRate >= 60) {
					messageResId = if (it.is1080Video) {
						R.string.filter_hint_disabled_video_filter_1080p_60fps
					} else {
						R.string.filter_hint_disabled_video_filter_4k_60fps
					}
				} else {
					messageResId = R.string.filter_hint_disabled_video_filter_4k
				}
				this.onePlusCamera.showToast(messageResId)
			} ?: Handle.INVALID
			needCollapse = true
		} else {
			if ((item.data is VideoSizeActionItem.Category
					|| item.data is AspectRatio
					|| item.data is Double)
				&& item.isIconEnabled
				&& !item.isSelected) {
				// Records whether HIS was on before a size, ratio or Double-valued item changes
				// the resolution; this happens only for an enabled, not-yet-selected item.
				this.saveNormalResolutionInHIS = this.hisCamera?.isEnabled ?: false
			}
			super.onActionItemClick(item)
			needCollapse = true
		}

		// collapse filter panel
		if (needCollapse)
			this.filterPanel?.collapse()
	}


	// Called when state of activity changes.
	@AccessOnDependencyThread
	override fun onActivityStateChanged(prevState: BaseActivity.State, newState: BaseActivity.State) {
		super.onActivityStateChanged(prevState, newState)

		// State changes are ignored unless this mode is entering or entered and the camera list is
		// ready.
		if (this.isEnteringOrEntered && this.isCameraListReady) {
			when (newState) {
				BaseActivity.State.NEW_INTENT -> {
					// A new intent clears the saved back and front filters.
					this.settings.set("Filter.Back", null)
					this.settings.set("Filter.Front", null)
				}
				BaseActivity.State.STOPPED -> {
					this.scheduleUpdateUI(256L)
				}
				BaseActivity.State.RESUMING -> {
					this.camera?.also {
						this.updateVideoEncoder(it)
					}
					// On resume the encoder is reapplied before the filter panel is rebuilt and
					// the filter reapplied.
					this.setupFilterPanel(true)
					this.applyFilter()
					this.scheduleUpdateUI(256L)
				}
				else -> return
			}
		}
	}


	// Called when attaching to camera
	@AccessOnDependencyThread
	override fun onAttachToCamera(camera: Camera): Boolean {
		super.onAttachToCamera(camera)

		// update flags
		this.zoomSwitcherTargetCamcorder = null

		// update zoom adapter
		this.supportedDiscreteZoomFactors.clear()
		this.zoomCamera = camera.asInterface(ZoomCamera::class.java)
		this.updateZoomAdapter()

		// get filter camera
		this.filterCamera = camera.asInterface(FilterCamera::class.java)?.also {
			// The enable handle is stored in cameraAttachingResources along with the other
			// attach-time resources.
			this.cameraAttachingResources += it.enable()
		}

		// enable face detection
		if (FEATURE_ENABLE_BACK_CAM_FACE_DETECTION.isTrue)
			this.cameraAttachingResources += camera.asInterface(FaceDetectionCamera::class.java)?.enable()

		// reset filter
		if (this.needToResetFilter) {
			this.settings.set("Filter.Back", null)
			this.settings.set("Filter.Front", null)
			// The reset happens once; the flag is cleared so later attaches keep the chosen
			// filter.
			this.needToResetFilter = false
		}

		// enable tracking
		if (this.isObjectTrackingEnabled()
				&& this.hisCamera?.isEnabled != true
				&& this.hdrCamcorder?.isEnabled != true
				&& this.nightCamcorder?.isEnabled != true
				&& this.bokehCamcorder?.isEnabled != true)
			this.enableSimpleFeatureCamera(ObjectTrackingCamera::class.java, 0)

		// setup filter panel
		this.setupFilterPanel()
		this.applyFilter()

		// update UI
		this.scheduleUpdateUI(256L)

		// set encoder
		this.updateVideoEncoder(camera)

		// complete
		return true
	}


	// Called when new camera is selected.
	@AccessOnDependencyThread
	override fun onCameraSelected(camera: Camera, flags: Int) {
		super.onCameraSelected(camera, flags)

		// disable unselected camcorders
		if (camera != this.bokehCamcorder)
			this.bokehCamcorder?.isEnabled = false
		if (camera != this.hdrCamcorder)
			this.hdrCamcorder?.isEnabled = false
		if (camera != this.hisCamera)
			this.hisCamera?.isEnabled = false
		if (camera != this.nightCamcorder)
			this.nightCamcorder?.isEnabled = false

		// clear zoom adapter handle
		if (camera != this.zoomCamera)
			// close() on the handle yields the value stored back, releasing the zoom adapter bound
			// to a camera that is no longer selected.
			this.zoomAdapterHandleSet = this.zoomAdapterHandleSet.close()

		// enable camera switcher
		this.setCameraSwitcherEnabled(this.hisCamera?.isEnabled != true
				&& this.bokehCamcorder?.isEnabled != true
				&& this.hdrCamcorder?.isEnabled != true
				&& this.nightCamcorder?.isEnabled != true)
	}
}
