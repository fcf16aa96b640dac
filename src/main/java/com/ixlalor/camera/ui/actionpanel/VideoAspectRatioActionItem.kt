/*
 * Builds a video aspect-ratio picker from the video resolutions that the base class supplies,
 * turning each configured aspect ratio into a sub-item. The sub-items are sorted by landscape
 * ratio. A sub-item's icon is marked enabled only if at least one supplied resolution has that
 * ratio. The item is selected by the current resolution's ratio, or by the default ratio when no
 * resolution is given. The item is enabled only while no video capture is running, and it follows
 * capture-state changes until onRelease removes the callback.
 */
package com.ixlalor.camera.ui.actionpanel

import android.graphics.drawable.Drawable
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.VideoCaptureController
import com.ixlalor.camera.getBuiltInResourceId
import com.ixlalor.camera.isCapturing
import com.ixlalor.camera.resolution.Resolution
import com.ixlalor.drawable.EmptyDrawable
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.AspectRatio
import java.util.EnumMap

/**
 * Action item for handling aspect ratio of video.
 */
class VideoAspectRatioActionItem : AbstractVideoResolutionActionItem<AspectRatio> {

	// Private members.
	private val allAspectRatios: Set<AspectRatio>
	/**
	 * Capture-state changes do not set isEnabled directly; they schedule
	 * updateEnablingStateOperation, which runs updateEnablingState. The constructor creates that
	 * operation before registering this callback, so the lambda never reads an unassigned field.
	 */
	private val captureStateChangedCB = PropertyChangedCallback<VideoCaptureController.CaptureState> { _, _, _ -> this.updateEnablingStateOperation.schedule() }
	/**
	 * Ratio that onSelectDefaultSubItem matches against sub-item data; RATIO_16x9 unless the
	 * caller passes another.
	 */
	private val defaultAspectRatio: AspectRatio
	private val updateEnablingStateOperation: UniqueDispatcherOperation

	// Constructor.
	constructor(onePlusCamera: OnePlusCamera, allAspectRatios: Set<AspectRatio>, defaultAspectRatio: AspectRatio = AspectRatio.RATIO_16x9) : super(onePlusCamera) {
		// save parameters
		this.allAspectRatios = allAspectRatios
		this.defaultAspectRatio = defaultAspectRatio

		// create update operation
		this.updateEnablingStateOperation = UniqueDispatcherOperation(onePlusCamera, this::updateEnablingState)

		// listen to capture state
		this.onePlusCamera.videoCaptureController.addCallback(VideoCaptureController.PROP_CAPTURE_STATE, this.captureStateChangedCB)
		// Initial run, so isEnabled reflects the current capture state without waiting for the
		// first capture-state change.
		this.updateEnablingStateOperation.schedule()

		// set properties
		this.onePlusCamera.context.getBuiltInResourceId("string", "settings_photo_aspect_ratio")?.let { setReadOnly(ActionItem.PROP_CONTENT_DESCRIPTION, this.onePlusCamera.context.getString(it)) }
		// Display name and content description come from the same string resource; if the lookup
		// returns null, neither property is set.
		this.onePlusCamera.context.getBuiltInResourceId("string", "settings_photo_aspect_ratio")?.let { setReadOnly(ActionItem.PROP_DISPLAY_NAME, this.onePlusCamera.context.getString(it)) }
	}

	/**
	 * Called to load icon for item.
	 */
	@AccessOnDependencyThread
	override fun onLoadIcon(videoResolution: Resolution): Drawable {
		var icon: Drawable? = null
		// Only 16:9 and 21:9 have icons; any other ratio returns an EmptyDrawable immediately.
		when (videoResolution.aspectRatio) {
		AspectRatio.RATIO_16x9 ->
			onePlusCamera.context.getBuiltInResourceId("drawable", "icon_video_aspect_ratio_16_9")?.let {
				icon = onePlusCamera.context.getDrawable(it)
			}
		AspectRatio.RATIO_21x9 ->
			onePlusCamera.context.getBuiltInResourceId("drawable", "icon_video_aspect_ratio_21_9")?.let {
				icon = onePlusCamera.context.getDrawable(it)
			}
		else ->
			return EmptyDrawable()
		}
		// A failed resource lookup leaves icon null, so the method falls back to an EmptyDrawable.
		return icon ?: EmptyDrawable()
	}

	// Called to prepare sub-items.
	@AccessOnDependencyThread
	override fun onPrepareSubItems(videoResolutions: List<Resolution>): List<ActionItem<AspectRatio>> {
		// get all enabled aspect ratios
		val enabledAspectRatioSet = EnumMap<AspectRatio, Any?>(AspectRatio::class.java)
		// The EnumMap serves as a set: only the keys matter, and resolutions that share a ratio
		// collapse into one entry.
		for (videoResolution in videoResolutions) {
			enabledAspectRatioSet[videoResolution.aspectRatio] = null
		}

		// sort list of aspect ratios
		val sorted = allAspectRatios.sortedWith(Comparator { ratio0: AspectRatio, ratio1: AspectRatio ->
			when {
			ratio0 == ratio1 -> 0
			// Orders ratios by ascending landscapeRatio, so the ratio with the smaller
			// landscapeRatio comes first in the list.
			ratio0.landscapeRatio >= ratio1.landscapeRatio -> 1
			else -> -1
			}
		})

		// convert aspect ratio to sub-item
		return sorted.map { ratio: AspectRatio ->
			val contentDescriptionId: Int?
			val viewId: Int?
			when (ratio) {
			// Each ratio gets a description and a view ID resource; ratios other than these two
			// get null for both.
			AspectRatio.RATIO_16x9 -> {
				contentDescriptionId = onePlusCamera.context.getBuiltInResourceId("string", "action_item_video_aspect_ratio_16x9")
				viewId = onePlusCamera.context.getBuiltInResourceId("id", "video_aspect_ratio_action_item_16_9")
			}
			AspectRatio.RATIO_21x9 -> {
				contentDescriptionId = onePlusCamera.context.getBuiltInResourceId("string", "action_item_video_aspect_ratio_21x9")
				viewId = onePlusCamera.context.getBuiltInResourceId("id", "video_aspect_ratio_action_item_21_9")
			}
			else -> {
				contentDescriptionId = null
				viewId = null
			}
			}
			// Every ratio in allAspectRatios becomes a sub-item, even one that no supplied
			// resolution supports. Such a sub-item keeps isIconEnabled false, so loadIcon shows
			// its disabled icon.
			SubItem(onePlusCamera, ratio, viewId, contentDescriptionId).also {
				it.isIconEnabled = enabledAspectRatioSet.containsKey(ratio)
			}
		}
	}

	// Called to release.
	@AccessOnDependencyThread
	protected override fun onRelease() {
		// Unregistered here because the constructor registered this callback on the shared
		// videoCaptureController.
		this.onePlusCamera.videoCaptureController.removeCallback(VideoCaptureController.PROP_CAPTURE_STATE, this.captureStateChangedCB)
		super.onRelease()
	}

	// Called to select default sub-item.
	@AccessOnDependencyThread
	override fun onSelectDefaultSubItem(subItems: List<ActionItem<out AspectRatio>>): ActionItem<AspectRatio>? =
			subItems.find { it.data == this.defaultAspectRatio } as ActionItem<AspectRatio>?

	// Called to select sub-item with given video resolution.
	@AccessOnDependencyThread
	override fun onSelectSubItem(videoResolution: Resolution, subItems: List<ActionItem<out AspectRatio>>): ActionItem<AspectRatio>? {
		val aspectRatio = videoResolution.aspectRatio
		// Returns null when no sub-item carries the resolution's ratio.
		return subItems.find { it.data == aspectRatio } as ActionItem<AspectRatio>?
	}

	// Update enabling state.
	@AccessOnDependencyThread
	private fun updateEnablingState() {
		// Disabled while video capture is in progress, so the ratio cannot change mid-recording.
		this.isEnabled = !onePlusCamera.videoCaptureController.isCapturing
	}

	// Aspect ratio sub-item.
	private class SubItem(val onePlusCamera: OnePlusCamera, val aspectRatio: AspectRatio, viewId: Int?, contentDescriptionResId: Int? = null) : SimpleActionItem<AspectRatio>(onePlusCamera.context, aspectRatio, viewId, contentDescriptionResId) {

		// Called to load icon.
		@AccessOnDependencyThread
		override fun loadIcon(flags: Int): Drawable {
			// When bit 0 of flags is clear, the no-background icon is used whatever isIconEnabled
			// is. When it is set, isIconEnabled picks between the normal and the disabled icon.
			// For example, flags 3 has bit 0 set, so an enabled 16:9 item gets
			// icon_sub_panel_video_aspect_ratio_16_9.
			var icon: Drawable? = null
			// bit 0 of flags selects the icon with background
			when (this.aspectRatio) {
			AspectRatio.RATIO_16x9 ->
				if (flags and 1 == 0) {
					icon = this.onePlusCamera.context.getBuiltInResourceId("drawable", "icon_sub_panel_video_aspect_ratio_16_9_no_background")?.let {
						this.onePlusCamera.context.getDrawable(it)
					}
				} else {
					icon = if (this.isIconEnabled) {
						this.onePlusCamera.context.getBuiltInResourceId("drawable", "icon_sub_panel_video_aspect_ratio_16_9")?.let {
							this.onePlusCamera.context.getDrawable(it)
						}
					} else {
						this.onePlusCamera.context.getBuiltInResourceId("drawable", "icon_sub_panel_video_aspect_ratio_16_9_disabled")?.let {
							this.onePlusCamera.context.getDrawable(it)
						}
					}
				}
			AspectRatio.RATIO_21x9 ->
				if (flags and 1 == 0) {
					icon = this.onePlusCamera.context.getBuiltInResourceId("drawable", "icon_sub_panel_video_aspect_ratio_21_9_no_background")?.let {
						this.onePlusCamera.context.getDrawable(it)
					}
				} else {
					icon = if (this.isIconEnabled) {
						this.onePlusCamera.context.getBuiltInResourceId("drawable", "icon_sub_panel_video_aspect_ratio_21_9")?.let {
							this.onePlusCamera.context.getDrawable(it)
						}
					} else {
						this.onePlusCamera.context.getBuiltInResourceId("drawable", "icon_sub_panel_video_aspect_ratio_21_9_disabled")?.let {
							this.onePlusCamera.context.getDrawable(it)
						}
					}
				}
			else ->
				return EmptyDrawable()
			}
			// If any resource lookup fails, icon stays null and an EmptyDrawable is returned
			// instead.
			return icon ?: EmptyDrawable()
		}
	}
}
