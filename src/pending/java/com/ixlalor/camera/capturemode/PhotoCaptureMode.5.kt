package com.ixlalor.camera.capturemode

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.Color
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.close
import com.ixlalor.camera.R
import com.ixlalor.camera.drawable.ProgressBackgroundDrawable
import com.ixlalor.camera.drawable.QuickVideoRecordDrawable
import com.ixlalor.camera.drawable.RecordButtonDrawable
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.FilterCamera
import com.ixlalor.camera.next.hardware.FullPictureSizeCamera
import com.ixlalor.camera.next.hardware.InfraredCamera
import com.ixlalor.camera.next.hardware.MacroCamera
import com.ixlalor.camera.next.hardware.MonoCamera
import com.ixlalor.camera.next.hardware.ZoomCamera
import com.ixlalor.camera.next.hardware.calculateFovRatio
import com.ixlalor.camera.next.hardware.findFilter
import com.ixlalor.camera.next.hardware.getZoom
import com.ixlalor.camera.next.hardware.isBackCamera
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.isSingleLens
import com.ixlalor.camera.next.hardware.setFilter
import com.ixlalor.camera.next.util.CameraLensFacingMap
import com.ixlalor.camera.ui.FilterPanel
import com.ixlalor.camera.ui.actionpanel.SimpleActionItem
import com.ixlalor.camera.ui.getSelectedItem
import com.ixlalor.drawable.EmptyDrawable
import com.ixlalor.util.Feature

// Capture mode for taking photos.
class PhotoCaptureMode constructor(name: String, parent: CaptureModeManager): AbstractPhotoCaptureMode(name, parent), BuiltInCaptureMode {

	// Constants
	companion object {

		// Private constants
		private val FEATURE_QUICK_VIDEO_RECORDING_RIPPLE_ANIM_DURATION = Feature.create("PhotoCaptureMode.QuickVideoRecordingRippleAnimDuration")
		private val FEATURE_QUICK_VIDEO_RECORDING_RIPPLE_END_SCALE_FACTOR = Feature.create("PhotoCaptureMode.QuickVideoRecordingRippleEndScaleFactor")
		private val FEATURE_QUICK_VIDEO_RECORDING_RIPPLE_START_SCALE_FACTOR = Feature.create("PhotoCaptureMode.QuickVideoRecordingRippleStartScaleFactor")
		private val FEATURE_QUICK_VIDEO_TEXT_ANIMATION_DURATION = Feature.create("PhotoCaptureMode.QuickVideoTextAnimation.Duration")
		private val FEATURE_SPECIAL_FILTER_FOR_INFRARED_CAMERA = Feature.create("PhotoCaptureMode.SpecialFilterForInfraredCamera")

		// Private preference keys
		private const val PREFERENCE_KEY_IS_QUICK_VIDEO_RECORDING_RIPPLE_TUTORIAL_SHOWN = "TutorialQuickVideoRecordingRipple"

		// Interpolator
		private val INTERPOLATOR_TUTORIAL_QUICK_VIDEO = DecelerateInterpolator()

	}



	// Long-press behavior enumeration.
	enum class LongPressBehavior {

		// Nothing to do
		NONE,

		// Continuously take photos
		BURST_PHOTO,

		// Starts video recording
		QUICK_VIDEO
	}



	// Private fields
	private var m_QuickVideoRecordingRippleLeftAnimatorSet: AnimatorSet? = null
	private var m_QuickVideoRecordingRippleRightAnimatorSet: AnimatorSet? = null

	// Protected fields
	protected var isQuickVideoRecordingTriggeredByHwButton = false
	protected var primaryButtonDraggingFlags = 0
	protected lateinit var longPressBehavior: LongPressBehavior


	// Protected fields
	protected var filterActionItem: SimpleActionItem<*>? = null
	protected var filterCamera: FilterCamera? = null
	protected var filterPanel: FilterPanel? = null
	protected var fullSizePictureCamera: FullPictureSizeCamera? = null
	protected var macroCamera: MacroCamera? = null
	protected var captureBarPrimaryButtonBackgroundHandle: Handle? = null

	// Private fields
	private lateinit var defaultCameraSettingsName: String
	private lateinit var selectedCameras: CameraLensFacingMap<HashSet<Camera>>
	private lateinit var fullSizePictureCameras: CameraLensFacingMap<HashSet<FullPictureSizeCamera>>


	/**
	 * Handle all animations about ripple effect.
	 * @param[rippleEffect] The view object that will be animated.
	 * @param[rippleAnimStart] Distance to translate the view along X axis.
	 * @return [AnimatorSet] The animator set indicate this animation
	 */
	@AccessOnDependencyThread
	private fun animateRippleEffect(rippleEffect: View?, rippleAnimStart: Float): AnimatorSet? {

		// Check long-press behavior and callback
		if (this.longPressBehavior != LongPressBehavior.QUICK_VIDEO)
			return null

		// Only animate if both dragging flags (0x200, 0x100) are set
		if (this.primaryButtonDraggingFlags and 0x200 == 0
			|| this.primaryButtonDraggingFlags and 0x100 == 0
			|| rippleEffect == null) {
			return null
		}

		// No animation if tutorial has been shown or quick video recording was triggered by hardware button
		if (this.getSettings().getBoolean(PREFERENCE_KEY_IS_QUICK_VIDEO_RECORDING_RIPPLE_TUTORIAL_SHOWN)) {
			m_QuickVideoRecordingRippleLeftAnimatorSet?.cancel()
			m_QuickVideoRecordingRippleRightAnimatorSet?.cancel()
			rippleEffect.apply {
				this.alpha = 0F
			}
			return null
		} else if (this.isQuickVideoRecordingTriggeredByHwButton) {
			m_QuickVideoRecordingRippleLeftAnimatorSet?.cancel()
			m_QuickVideoRecordingRippleRightAnimatorSet?.cancel()
			rippleEffect.apply {
				this.alpha = 0F
			}
			return null
		}

		// Start animation
		val duration = FEATURE_QUICK_VIDEO_RECORDING_RIPPLE_ANIM_DURATION.getLong()

		// All fade and slide animators share one feature-defined duration so their cycles stay in
		// step.
		val alphaAnimatorSet = ObjectAnimator.ofFloat(rippleEffect, "alpha", 0F, 1F).setDuration(duration)
		val scaleXAnimatorSet = ObjectAnimator.ofFloat(rippleEffect, "scaleX",
			FEATURE_QUICK_VIDEO_RECORDING_RIPPLE_START_SCALE_FACTOR.getFloat(), FEATURE_QUICK_VIDEO_RECORDING_RIPPLE_END_SCALE_FACTOR.getFloat()).setDuration(duration)
		val positiveTranslationXAnimatorSet = ObjectAnimator.ofFloat(rippleEffect, "translationX", 0F, rippleAnimStart).setDuration(duration)
		val oppositeAlphaAnimatorSet = ObjectAnimator.ofFloat(rippleEffect, "alpha", 1F, 0F).setDuration(duration)
		val oppositeScaleXAnimatorSet = ObjectAnimator.ofFloat(rippleEffect, "scaleX",
			FEATURE_QUICK_VIDEO_RECORDING_RIPPLE_END_SCALE_FACTOR.getFloat(), FEATURE_QUICK_VIDEO_RECORDING_RIPPLE_START_SCALE_FACTOR.getFloat()).setDuration(0)
		val oppositeTranslationXAnimatorSet = ObjectAnimator.ofFloat(rippleEffect, "translationX", 0F, -rippleAnimStart).setDuration(0)

		alphaAnimatorSet.repeatMode = ValueAnimator.RESTART
		alphaAnimatorSet.repeatCount = ValueAnimator.INFINITE
		scaleXAnimatorSet.repeatMode = ValueAnimator.RESTART
		scaleXAnimatorSet.repeatCount = ValueAnimator.INFINITE
		positiveTranslationXAnimatorSet.repeatMode = ValueAnimator.RESTART
		positiveTranslationXAnimatorSet.repeatCount = ValueAnimator.INFINITE
		// The translation and fade-out start half a cycle late, so the ripple first brightens in
		// place and then slides while fading.
		positiveTranslationXAnimatorSet.startDelay = duration / 2
		oppositeAlphaAnimatorSet.repeatMode = ValueAnimator.RESTART
		oppositeAlphaAnimatorSet.repeatCount = ValueAnimator.INFINITE
		oppositeAlphaAnimatorSet.startDelay = duration / 2
		oppositeScaleXAnimatorSet.repeatMode = ValueAnimator.RESTART
		oppositeScaleXAnimatorSet.repeatCount = ValueAnimator.INFINITE
		// These two zero-duration animators would snap scale and position back at the end of each
		// cycle, but they are not added to the set below and never run.
		oppositeScaleXAnimatorSet.startDelay = duration
		oppositeTranslationXAnimatorSet.repeatMode = ValueAnimator.RESTART
		oppositeTranslationXAnimatorSet.repeatCount = ValueAnimator.INFINITE
		oppositeTranslationXAnimatorSet.startDelay = duration

		val rippleAnimatorSet = AnimatorSet()
		// Only alpha-in, translation and alpha-out are played; the scaleX animators are built but
		// not started.
		rippleAnimatorSet.playTogether(alphaAnimatorSet, positiveTranslationXAnimatorSet, oppositeAlphaAnimatorSet)
		// All played animators repeat forever, so the returned set must be cancelled by the caller
		// to stop the ripple.
		rippleAnimatorSet.start()

		return rippleAnimatorSet
	}



	// Add tutorial text animation effect
	@AccessOnDependencyThread
	private fun animateTutorialText(tutorialText: TextView?, beginToMoveValue: Int) {
		// Check long-press behavior and callback
		if (this.longPressBehavior != LongPressBehavior.QUICK_VIDEO)
			return

		// Skip if dragging flags (0x200, 0x100) are not both set or no text view
		if (this.primaryButtonDraggingFlags and 0x200 == 0
			|| this.primaryButtonDraggingFlags and 0x100 == 0
			|| tutorialText == null)
			return
		// Falls back to 300 ms when the feature gives no duration.
		val duration = FEATURE_QUICK_VIDEO_TEXT_ANIMATION_DURATION.getLong(300L)
		// Skip animation if tutorial has been shown or triggered by hardware button
		if (this.getSettings().getBoolean(PREFERENCE_KEY_IS_QUICK_VIDEO_RECORDING_RIPPLE_TUTORIAL_SHOWN) || this.isQuickVideoRecordingTriggeredByHwButton) {
			tutorialText.visibility = View.GONE
			return
		}
		// The text starts transparent and offset by the given amount, then slides to its resting
		// position while fading in.
		tutorialText.alpha = 0F
		tutorialText.translationX = beginToMoveValue.toFloat()
		tutorialText.visibility = View.VISIBLE
		tutorialText.animate().alpha(1F).translationX(0F).setDuration(duration).setInterpolator(INTERPOLATOR_TUTORIAL_QUICK_VIDEO).start()
	}



	/**
	 * Apply selected filter to filter camera.
	 */
	@AccessOnDependencyThread
	private fun applyFilter() {
		// Check state
		if (!this.isEnteringOrEntered)
			return

		// Check selected filter
		val selectedFilter = this.filterPanel?.getSelectedItem()?.tag
		Log.d(TAG, "applyFilter() - $selectedFilter")

		// Apply filter
		var filterSetToCamera : FilterCamera.Filter? = null
		when (selectedFilter) {
			"InfraredCamera" -> {
				if (this.camera?.asInterface<InfraredCamera>() != null) {
					// Apply infrared special filter
					val infraredSpecialFilterName = FEATURE_SPECIAL_FILTER_FOR_INFRARED_CAMERA
						.getString()
					// The special infrared filter is only looked up when a name is configured and
					// the camera is not single-lens; otherwise the filter falls back to empty.
					if (!infraredSpecialFilterName.isNullOrBlank()
						&& this.camera?.isSingleLens() != true) {
						this.filterCamera?.let { filterCamera ->
							filterSetToCamera = filterCamera.findFilter(infraredSpecialFilterName)?.also {
								Log.d(TAG, "applyFilter() - Special filter for infrared: $it")
							} ?: run {
								// A configured but unknown filter name is logged and treated as no
								// filter, which resets the camera to the empty filter.
								Log.w(TAG, "applyFilter() - Cannot find special filter for infrared: $infraredSpecialFilterName")
								null
							}
						}
					}
					filterCamera?.setFilter(filterSetToCamera ?: FilterCamera.Filter.EMPTY)
				}
				// Infrared is enabled even when the current camera lacks the infrared interface;
				// only the filter change depends on it.
				enableInfrared()
			}

			"MonoCamera" -> {
				// The main camera filter is cleared before mono is enabled so no colour filter
				// remains on it.
				if (this.camera?.asInterface<MonoCamera>() != null) {
					// Change filter to empty in order to make sure main camera filter was clear.
					filterCamera?.setFilter(FilterCamera.Filter.EMPTY)
				}
				enableMono()
			}

			else -> {
				// A non-string tag, including no selected item, leaves infrared, mono and the
				// filter unchanged.
				if (selectedFilter !is String)
					return
				// Disable infrared and mono function.
				disableInfrared()
				disableMono()
				// Skip applying filter if camera supports both infrared and mono.
				if (this.camera?.asInterface<InfraredCamera>() == null ||
					this.camera?.asInterface<MonoCamera>() == null) {
					filterSetToCamera = filterCamera?.findFilter(selectedFilter)
					filterCamera?.setFilter(filterSetToCamera ?: FilterCamera.Filter.EMPTY)
				}
			}
		}

		// Update action item
		this.filterActionItem?.setIconResourceId(when (selectedFilter) {
			"Empty" -> R.drawable.icon_filter_off
			else -> R.drawable.icon_filter_on
		})
	}



	/**
	 * Check whether we can enable scene-enhancement camera or not.
	 */
	@AccessOnDependencyThread
	private fun canEnableSceneEnhancementCamera(): Boolean {
		// Smart scene recognition defaults to enabled when the setting is absent.
		if (!this.getSettings().getBoolean(getSettingsKeyIsSmartSceneRecognitionEnabled(), true))
			return false
		if (this.camera?.isBackCamera() != true)
			return false
		// Scene enhancement is ruled out while macro or full-size picture capture is active, and
		// on non-back cameras.
		if (this.macroCamera?.isEnabled() == true)
			return false
		if (this.fullSizePictureCamera?.isEnabled() == true)
			return false
		return true
	}



	// Close primary button progress background.
	@AccessOnDependencyThread
	private fun closeQuickVideoRecordingBackground() {
		// Closing releases the background handle on the primary button; the field itself keeps its
		// value.
		this.captureBarPrimaryButtonBackgroundHandle.close()
	}



	// Create progress background for primary button.
	@AccessOnDependencyThread
	private fun createQuickVideoRecordingBackgroundDrawable(): ProgressBackgroundDrawable {
		// The border width falls back to 2 when the style attribute is not set.
		return ProgressBackgroundDrawable(EmptyDrawable(),
			onePlusCamera.context.getColor(R.color.capture_bar_primary_button_progress),
			onePlusCamera.context.obtainStyledDimension(R.attr.captureBarPrimaryButtonBackgroundBorderWidth, 2F))
	}



	// Create quick video recording icon drawable for primary button.
	@AccessOnDependencyThread
	private fun createQuickVideoRecordingIconDrawable(): QuickVideoRecordDrawable {
		return QuickVideoRecordDrawable(onePlusCamera, getColor(R.color.primary_button_icon_scaled_color), getColor(R.color.primary_button_icon_scaled_color),
			getColor(R.color.capture_bar_primary_button_foreground), 0, 0)
	}



	// Create record button drawable for quick video recording.
	@AccessOnDependencyThread
	private fun createQuickVideoRecordingVideoDrawable(): RecordButtonDrawable {
		return RecordButtonDrawable(onePlusCamera, Color.RED, Color.RED, Color.RED)
	}



	// Decide which full-size picture camera should be used to take picture
	@AccessOnDependencyThread
	private fun decideTargetFullSizePictureCamera(camera: Camera? = this.camera): FullPictureSizeCamera? {
		// Get zoom ratio
		val zoom = camera?.asInterface<ZoomCamera>()?.getZoom() ?: return null

		// Decide target camera
		return decideTargetFullSizePictureCamera(zoom, camera.lensFacing)
	}
	@AccessOnDependencyThread
	private fun decideTargetFullSizePictureCamera(zoom:Float = 1F, lensFacing:CameraInfo.LensFacing? = camera?.lensFacing): FullPictureSizeCamera? {
		// Get available full-size picture camera list
		val supportedFullSizePictureCameraList = this.fullSizePictureCameras[lensFacing]?.toList() ?: return null
		// Only the first selected camera for this lens facing is used as the FOV reference; no
		// selected camera means no target.
		val selectedCameras = this.selectedCameras[lensFacing]?.first() ?: return null

		// Decide target camera
		return when {
			supportedFullSizePictureCameraList.isEmpty() -> null
			supportedFullSizePictureCameraList.size == 1 -> supportedFullSizePictureCameraList.first()
			else -> {
					// With two or more candidates, picks the camera whose 1/FOV ratio against the
					// first selected camera is closest to the current zoom. Example: zoom 2.0 with
					// candidates of ratio 1.0 and 0.5 gives diffs 1.0 and 0.0, so the second wins;
					// on a tie the earlier camera is kept because only a strictly smaller diff
					// replaces it.
					supportedFullSizePictureCameraList.first().let { firstCamera ->
						var smallestDiff = Math.abs(zoom - 1F / firstCamera.calculateFovRatio(selectedCameras))
						supportedFullSizePictureCameraList.indices.drop(1).fold(firstCamera) { currentCamera, index ->
							supportedFullSizePictureCameraList[index].let { camera ->
								Math.abs(zoom - 1F / camera.calculateFovRatio(selectedCameras)).let { diff  ->
									if (smallestDiff > diff) {
										smallestDiff = diff
										camera
									}
									else
										currentCamera
								}
							}
						}
					}
				}
			}
		}



	// Get default camera settings name.
	override fun getDefaultCameraSettingsName(): String {
		return this.defaultCameraSettingsName
	}



}
