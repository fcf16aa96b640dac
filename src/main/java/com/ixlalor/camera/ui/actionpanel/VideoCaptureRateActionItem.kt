/*
 * Offers a choice of video capture rate as sub items of a video-resolution action item. A rate is
 * a Double where NaN means the normal rate. roundCaptureRate turns it into an Int key: 0 for NaN,
 * otherwise the rounded value. onPrepareSubItems builds one SubItem per distinct key in
 * allCaptureRates, in ascending order. A sub item's icon is enabled only when one of the given
 * resolutions has that key. onSelectDefaultSubItem and onSelectSubItem then match each sub item's
 * data against defaultCaptureRate or the resolution's rate. Icons exist only for keys 0 and 60,
 * and every other case falls back to EmptyDrawable.
 */
package com.ixlalor.camera.ui.actionpanel

import android.graphics.drawable.Drawable
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.isCloseTo
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.getBuiltInResourceId
import com.ixlalor.camera.resolution.Resolution
import com.ixlalor.drawable.EmptyDrawable
import kotlin.math.roundToInt

/**
 * Because defaultCaptureRate defaults to NaN, the normal-rate sub item is picked as default unless
 * a number is given.
 */
class VideoCaptureRateActionItem(onePlusCamera: OnePlusCamera, private val allCaptureRates: Set<Double>, private val defaultCaptureRate: Double = Double.NaN) : AbstractVideoResolutionActionItem<Double>(onePlusCamera) {

    /**
     * Initialize new VideoCaptureRateActionItem instance.
     * @param onePlusCamera OnePlusCamera.
     * @param allCaptureRates All capture rate of this ActionItem.
     * @param defaultCaptureRate Default capture rate. NaN for normal capture rate.
     */
    init {
        // Content description and display name both come from the same built-in string. If the
        // resource id is not found, neither property is set.
        onePlusCamera.context.getBuiltInResourceId("string",
                "settings_video_frame_rate")?.also {
            setReadOnly(ActionItem.PROP_CONTENT_DESCRIPTION, onePlusCamera.context.getString(it))
        }
        onePlusCamera.context.getBuiltInResourceId("string",
                "settings_video_frame_rate")?.also {
            setReadOnly(ActionItem.PROP_DISPLAY_NAME, onePlusCamera.context.getString(it))
        }
    }

    /**
     * Called when getting icon of main sub item.
     * @param videoResolution Resolution.
     * @return Icon of main sub item.
     */
    @AccessOnDependencyThread
    override fun onLoadIcon(videoResolution: Resolution): Drawable? {
        // Chooses the icon by rounded key. For example, NaN gives 0 and the 30fps icon, 60.0 gives
        // 60 and the 60fps icon, and 120.0 falls to else. The trailing elvis also covers a missing
        // resource id or a null drawable.
        return when (roundCaptureRate(videoResolution.captureRate)) {
            0 -> {
                // normal capture rate
                onePlusCamera.context.getBuiltInResourceId("drawable", "icon_video_capture_rate_30fps")?.let {
                    onePlusCamera.context.getDrawable(it)
                }
            }
            60 -> {
                // 60 fps
                onePlusCamera.context.getBuiltInResourceId("drawable", "icon_video_capture_rate_60fps")?.let {
                    onePlusCamera.context.getDrawable(it)
                }
            }
            else -> {
                // unknown
                EmptyDrawable()
            }
        } ?: EmptyDrawable()
    }

    /**
     * Called to prepare sub items.
     * @param videoResolutions All video resolutions to get sub items.
     * @return List of sub items.
     */
    @AccessOnDependencyThread
    override fun onPrepareSubItems(videoResolutions: List<Resolution>): MutableList<ActionItem<Double>> {
        // collect supported capture speed
        val intCaptureRates = ArrayList<Int>()
        // Builds a sorted list of distinct keys. binarySearch returns -(insertionPoint)-1 when the
        // key is absent, and inv() turns that back into insertionPoint. For example, rates 60.0,
        // NaN, 59.6 give [60], then [0, 60], and then 60 is found and skipped.
        for (resolution in videoResolutions) {
            val rate = roundCaptureRate(resolution.captureRate)
            val index = intCaptureRates.binarySearch(rate)
            if (index < 0)
                intCaptureRates.add(index.inv(), rate)
        }
        // collect all capture speed for sub action items
        val allIntCaptureRates = ArrayList<Int>()
        // Uses the same sorted insertion over allCaptureRates. Because of this, the sub items come
        // out ascending, with the normal rate (key 0) first.
        for (captureRate in this.allCaptureRates) {
            val rate = roundCaptureRate(captureRate)
            val index = allIntCaptureRates.binarySearch(rate)
            if (index < 0)
                allIntCaptureRates.add(index.inv(), rate)
        }
        // create action items
        val actionItems = ArrayList<ActionItem<Double>>(allIntCaptureRates.size)
        // One sub item is created for every key in allCaptureRates, even when no current
        // resolution supports it. Support is shown only through isIconEnabled.
        for (intCaptureRate in allIntCaptureRates) {
            // capture rate
            val captureRate: Double
            val iconResId: Int?
            val contentDescriptionResId: Int?
            when (intCaptureRate) {
                0 -> {
                    // normal capture rate
                    captureRate = Double.NaN
                    // This id is passed to SubItem as its viewId.
                    iconResId = onePlusCamera.context.getBuiltInResourceId("id", "video_capture_rate_action_item_30fps")
                    contentDescriptionResId = onePlusCamera.context.getBuiltInResourceId("string", "action_item_video_capture_rate_30fps")
                }
                60 -> {
                    // 60 fps
                    captureRate = intCaptureRate.toDouble()
                    iconResId = onePlusCamera.context.getBuiltInResourceId("id", "video_capture_rate_action_item_60fps")
                    contentDescriptionResId = onePlusCamera.context.getBuiltInResourceId("string", "action_item_video_capture_rate_60fps")
                }
                else -> {
                    // unknown
                    captureRate = intCaptureRate.toDouble()
                    iconResId = null
                    contentDescriptionResId = null
                }
            }
            // create action item
            actionItems.add(SubItem(onePlusCamera, captureRate, iconResId, contentDescriptionResId).apply {
                // For example, with allCaptureRates {NaN, 60.0} and resolutions that are all NaN,
                // the 60 sub item still exists but its icon is disabled.
                isIconEnabled = intCaptureRates.contains(intCaptureRate)
            })
        }
        // complete
        return actionItems
    }

    /**
     * Select default sub-item.
     * @param subItems All sub items.
     * @return Default sub-item.
     */
    @AccessOnDependencyThread
    override fun onSelectDefaultSubItem(subItems: List<ActionItem<out Double>>): ActionItem<out Double>? {
        var defaultSubItem: ActionItem<out Double>? = null
        // NaN never equals NaN, so the normal-rate case needs its own isNaN test instead of a
        // tolerance comparison. The method returns null when nothing matches.
        if (this.defaultCaptureRate.isNaN()) {
            // select normal capture rate
            for (i in subItems.indices) {
                val subItem = subItems[i]
                // A sub item with null data is skipped, and the first match in list order wins.
                val captureRate = subItem.data as Double?
                if (captureRate != null && captureRate.isNaN()) {
                    defaultSubItem = subItem
                    break
                }
            }
        } else {
            // select expected capture rate
            for (i in subItems.indices) {
                val subItem = subItems[i]
                val captureRate = subItem.data as Double?
                if (captureRate != null && captureRate.isCloseTo(this.defaultCaptureRate, 0.1)) {
                    defaultSubItem = subItem
                    break
                }
            }
        }
        return defaultSubItem
    }

    /**
     * Handle selected sub-item.
     * @param videoResolution The selected resolution.
     * @param subItems All sub items.
     * @return The sub item matched with the resolution.
     */
    @AccessOnDependencyThread
    override fun onSelectSubItem(videoResolution: Resolution, subItems: List<ActionItem<out Double>>): ActionItem<out Double>? {
        // A NaN resolution rate maps only to the sub item whose data is NaN. If there is none, the
        // result is null and no other rate is tried.
        if (videoResolution.captureRate.isNaN()) {
            // normal capture rate
            for (i in subItems.indices) {
                val subItem = subItems[i]
                val captureRate = subItem.data as Double?
                if (captureRate != null && captureRate.isNaN())
                    return subItem
            }
            return null
        }
        // other capture rates
        for (i in subItems.indices) {
            val subItem = subItems[i]
            val captureRate = subItem.data as Double?
            if (captureRate != null && captureRate.isCloseTo(videoResolution.captureRate, 0.1))
                return subItem
        }
        return null
    }

    // Sub item class.
    private class SubItem(val onePlusCamera: OnePlusCamera, val captureRate: Double, viewId: Int?, contentDescriptionResId: Int? = null) : SimpleActionItem<Double>(onePlusCamera.context, captureRate, viewId, contentDescriptionResId) {

        /**
         * Called to load icon.
         * @param flags Additional flags for loading.
         */
        @AccessOnDependencyThread
        override fun loadIcon(flags: Int): Drawable? {
            // When bit 1 of flags is set, the icon has a background, and the disabled variant is
            // used if isIconEnabled is false. Without that bit, the no_background drawable is used
            // whether or not the icon is enabled.
            return when (roundCaptureRate(this.captureRate)) {
                0 -> {
                    // normal capture rate
                    if ((flags and 1) != 0) {
                        if (this.isIconEnabled) {
                            // enabled
                            this.onePlusCamera.context.getBuiltInResourceId("drawable", "icon_sub_panel_video_capture_rate_30fps")?.let {
                                this.onePlusCamera.context.getDrawable(it)
                            }
                        } else {
                            // disabled
                            this.onePlusCamera.context.getBuiltInResourceId("drawable", "icon_sub_panel_video_capture_rate_30fps_disabled")?.let {
                                this.onePlusCamera.context.getDrawable(it)
                            }
                        }
                    } else {
                        // without background
                        this.onePlusCamera.context.getBuiltInResourceId("drawable", "icon_sub_panel_video_capture_rate_30fps_no_background")?.let {
                            this.onePlusCamera.context.getDrawable(it)
                        }
                    }
                }
                60 -> {
                    // 60 fps
                    if ((flags and 1) != 0) {
                        if (this.isIconEnabled) {
                            // enabled
                            this.onePlusCamera.context.getBuiltInResourceId("drawable", "icon_sub_panel_video_capture_rate_60fps")?.let {
                                this.onePlusCamera.context.getDrawable(it)
                            }
                        } else {
                            // disabled
                            this.onePlusCamera.context.getBuiltInResourceId("drawable", "icon_sub_panel_video_capture_rate_60fps_disabled")?.let {
                                this.onePlusCamera.context.getDrawable(it)
                            }
                        }
                    } else {
                        // without background
                        this.onePlusCamera.context.getBuiltInResourceId("drawable", "icon_sub_panel_video_capture_rate_60fps_no_background")?.let {
                            this.onePlusCamera.context.getDrawable(it)
                        }
                    }
                }
                else -> {
                    // unknown
                    EmptyDrawable()
                }
            } ?: EmptyDrawable()
        }
    }
}

// Round capture rate to integer, 0 for NaN (normal capture rate).
@Suppress("NOTHING_TO_INLINE")
private inline fun roundCaptureRate(captureRate: Double): Int = if (captureRate.isNaN()) 0 else captureRate.roundToInt()
