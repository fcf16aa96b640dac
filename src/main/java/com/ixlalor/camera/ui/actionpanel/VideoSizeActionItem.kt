/*
 * Builds a video-size action item whose sub-items are 1080p and 4K choices, made from the given
 * set of categories and matched to camera resolutions by exact width through Category.get. The
 * overridden hooks take resolution lists and return icons, sub-items or the sub-item to select;
 * the default pick returns null when defaultSize is not in allSizes. A capture-state callback,
 * registered in init and removed in onRelease, schedules a unique dispatcher operation that
 * disables the item while capturing. The init block comes after both fields, so the operation
 * exists before it is first scheduled.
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

import java.util.ArrayList

/**
 * Video size action item.
 */
class VideoSizeActionItem(onePlusCamera: OnePlusCamera, private val defaultSize: Category, private val allSizes: Set<Category>)
    : AbstractVideoResolutionActionItem<VideoSizeActionItem.Category>(onePlusCamera)
{

    /**
     * Sub-item for video size.
     */
    private class SubItem(val onePlusCamera: OnePlusCamera,
                          val category: Category,
                          itemId: Int?,
                          contentDescriptionResId: Int? = null)
        : SimpleActionItem<Category>(onePlusCamera.context, category, itemId, contentDescriptionResId) {

        // Load icon.
        @AccessOnDependencyThread
        override fun loadIcon(flags: Int): Drawable? {
            // Bit 1 of flags picks the icon with background, and only that variant has a disabled
            // form; for example CATEGORY_4K with flags 3 and isIconEnabled false gives
            // icon_sub_panel_video_size_4k_disabled.
            return when (category) {
                // Width 1920 is named 2K here but uses the 1080p resources.
                Category.CATEGORY_2K ->
                    when {
                        // icon with background
                        (flags and 1) != 0 ->
                            if (isIconEnabled)
                                // A missing built-in resource id makes this branch null, which the
                                // trailing elvis turns into an EmptyDrawable.
                                onePlusCamera.context.getBuiltInResourceId("drawable", "icon_sub_panel_video_size_1080p")?.let {
                                    onePlusCamera.context.getDrawable(it)
                                }
                            else
                                onePlusCamera.context.getBuiltInResourceId("drawable", "icon_sub_panel_video_size_1080p_disabled")?.let {
                                    onePlusCamera.context.getDrawable(it)
                                }
                        else -> onePlusCamera.context.getBuiltInResourceId("drawable", "icon_sub_panel_video_size_1080p_no_background")?.let {
                            onePlusCamera.context.getDrawable(it)
                        }
                    }
                Category.CATEGORY_4K ->
                    when {
                        // icon with background
                        (flags and 1) != 0 ->
                            if (isIconEnabled)
                                onePlusCamera.context.getBuiltInResourceId("drawable", "icon_sub_panel_video_size_4k")?.let {
                                    onePlusCamera.context.getDrawable(it)
                                }
                            else
                                onePlusCamera.context.getBuiltInResourceId("drawable", "icon_sub_panel_video_size_4k_disabled")?.let {
                                    onePlusCamera.context.getDrawable(it)
                                }
                        else -> onePlusCamera.context.getBuiltInResourceId("drawable", "icon_sub_panel_video_size_4k_no_background")?.let {
                            onePlusCamera.context.getDrawable(it)
                        }
                    }
                else -> null
            } ?: EmptyDrawable()
        }
    }


    /**
     * Video size category.
     */
    enum class Category(val targetWidth: Int) {
        /**
         * Unknown.
         */
        UNKNOWN(0),
        /**
         * 1080P, 1920x1080.
         */
        CATEGORY_2K(1920),
        /**
         * 4K, 3840x2160.
         */
        CATEGORY_4K(3840);

        /**
         * Static methods for [Category].
         */
        companion object {

            /**
             * Get [Category] by target width.
             */
            operator fun get(width: Int) = when (width) {
                // Only exact widths match, so 1280, 1440 or 4096 wide sizes all map to UNKNOWN.
                1920 -> CATEGORY_2K
                3840 -> CATEGORY_4K
                else -> UNKNOWN
            }
        }
    }


    // Capture state changed call-back.
    private val captureStateChangedCB = PropertyChangedCallback<VideoCaptureController.CaptureState> { _, _, _ ->
        this.updateEnablingStateOperation.schedule()
    }

    // Update enabling state operation.
    private val updateEnablingStateOperation = UniqueDispatcherOperation(onePlusCamera, { updateEnablingState() })


    // Initialize.
    init {
        // add call-back
        onePlusCamera.videoCaptureController.addCallback(VideoCaptureController.PROP_CAPTURE_STATE, captureStateChangedCB)

        // update enabling state later
        this.updateEnablingStateOperation.schedule()

        // setup content description
        onePlusCamera.context.getBuiltInResourceId("string", "content_description_resolution")?.let {
            // The display name below is read from the same string resource as this content
            // description.
            setReadOnly(ActionItem.PROP_CONTENT_DESCRIPTION, onePlusCamera.context.getString(it))
        }

        // setup display name
        onePlusCamera.context.getBuiltInResourceId("string", "content_description_resolution")?.let {
            setReadOnly(ActionItem.PROP_DISPLAY_NAME, onePlusCamera.context.getString(it))
        }
    }


    // Load icon.
    @AccessOnDependencyThread
    override fun onLoadIcon(videoResolution: Resolution): Drawable {
        // The current resolution's width picks the icon, so 3840x2160 shows the 4K icon and
        // 1280x720 shows an EmptyDrawable.
        return when (Category.get(videoResolution.size.width)) {
            Category.CATEGORY_2K -> onePlusCamera.context.getBuiltInResourceId("drawable", "icon_video_size_1080p")?.let {
                onePlusCamera.context.getDrawable(it)
            }
            Category.CATEGORY_4K -> onePlusCamera.context.getBuiltInResourceId("drawable", "icon_video_size_4k")?.let {
                onePlusCamera.context.getDrawable(it)
            }
            else -> EmptyDrawable()
        } ?: EmptyDrawable()
    }


    // Setup sub-items.
    @AccessOnDependencyThread
    override fun onPrepareSubItems(videoResolutions: List<Resolution>): List<ActionItem<Category>> {
        // get supported size categories
        val supportedCategories = ArrayList<Category>()
        // Collects each known category once, so widths 1920, 3840, 1920 and 1280 yield CATEGORY_2K
        // and CATEGORY_4K.
        for (videoResolution in videoResolutions) {
            val category = Category.get(videoResolution.size.width)
            if (category != Category.UNKNOWN && !supportedCategories.contains(category)) {
                supportedCategories.add(category)
            }
        }
        supportedCategories.sortBy { it.targetWidth }
        // create action items
        return allSizes.sortedBy { it.targetWidth }.map { category ->
            var itemResId: Int? = null
            // Every category in allSizes becomes a sub-item, sorted by width so 1080p precedes 4K
            // whatever the set's order; supported categories only decide the icon state.
            var itemTextResId: Int? = null
            // UNKNOWN, if present in allSizes, keeps null ids and later loads an EmptyDrawable.
            when (category) {
                Category.CATEGORY_2K -> {
                    itemTextResId = onePlusCamera.context.getBuiltInResourceId("string", "action_item_video_size_1080p")
                    itemResId = onePlusCamera.context.getBuiltInResourceId("id", "video_size_action_item_1080p")
                }
                Category.CATEGORY_4K -> {
                    itemTextResId = onePlusCamera.context.getBuiltInResourceId("string", "action_item_video_size_4k")
                    itemResId = onePlusCamera.context.getBuiltInResourceId("id", "video_size_action_item_4k")
                }
                else -> {}
            }
            // The text resource is passed as the content description, and a category absent from
            // the camera's resolutions still appears but with the disabled icon.
            SubItem(onePlusCamera, category, itemResId, itemTextResId).also { subItem ->
                subItem.isIconEnabled = supportedCategories.contains(category)
            }
        }
    }


    // Release.
    @AccessOnDependencyThread
    override fun onRelease() {
        // remove call-back
        onePlusCamera.videoCaptureController.removeCallback(VideoCaptureController.PROP_CAPTURE_STATE, captureStateChangedCB)

        // call super
        super.onRelease()
    }


    // Select default sub-item.
    @AccessOnDependencyThread
    override fun onSelectDefaultSubItem(subItems: List<ActionItem<out Category>>): ActionItem<out Category>? =
            subItems.find { it.data == this.defaultSize }


    // Select sub-item.
    @AccessOnDependencyThread
    override fun onSelectSubItem(videoResolution: Resolution, subItems: List<ActionItem<out Category>>): ActionItem<out Category>? {
        // A resolution whose category has no sub-item, such as any UNKNOWN width when allSizes
        // lacks UNKNOWN, gives null.
        val category = Category.get(videoResolution.size.width)
        return subItems.find { it.data == category }
    }


    // Update enabling state.
    @AccessOnDependencyThread
    private fun updateEnablingState() {
        // Runs through the scheduled operation on each capture-state change, so the item turns
        // back on once capturing stops.
        isEnabled = !onePlusCamera.videoCaptureController.isCapturing
    }
}
