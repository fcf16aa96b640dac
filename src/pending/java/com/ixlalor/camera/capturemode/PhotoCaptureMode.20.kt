package com.ixlalor.camera.capturemode

import android.graphics.drawable.Drawable
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.EventArgs
import com.ixlalor.base.EventKey
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.ThreadSafe
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.R
import com.ixlalor.camera.next.hardware.FullPictureSizeCamera
import com.ixlalor.camera.next.hardware.SceneDetectionCamera
import com.ixlalor.camera.next.util.CameraLensFacingMap
import com.ixlalor.camera.ui.actionpanel.ActionItem
import com.ixlalor.camera.ui.actionpanel.isIconEnabled
import com.ixlalor.camera.ui.actionpanel.isSelected
import com.ixlalor.camera.ui.actionpanel.setIconEnabled
import com.ixlalor.camera.ui.actionpanel.setSelected
import com.ixlalor.camera.ui.actionpanel.SimpleActionItem
import com.ixlalor.camera.ui.actionpanel.SimpleActionItemGroup
import com.ixlalor.camera.ui.hint.Hint
import com.ixlalor.camera.ui.smarthint.SuggestionHint
import com.ixlalor.drawable.EmptyDrawable
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.SizeComparator
import kotlin.math.roundToInt

/** Photo capture mode. */
class PhotoCaptureMode : AbstractPhotoCaptureMode(), BuiltInCaptureMode {

    /** Auto feature event arguments. */
    class AutoFeatureEventArgs(val autoOn: Boolean = true, val manualTurnOff: Boolean = false, val sceneType: SceneDetectionCamera.SceneType? = null) : EventArgs()

    /** Long press behavior. */
    enum class LongPressBehavior {
        NONE,
        BURST_PHOTO,
        QUICK_VIDEO,
    }

    /** Full size picture action item. */
    private inner class FullSizePictureActionItem(val onePlusCamera: OnePlusCamera, val contentDescription: Int? = null) : SimpleActionItemGroup<Any>(onePlusCamera.context, null, R.id.photo_full_size_picture_action_item) {
        @ThreadSafe
        override var defaultItem: ActionItem<Int>? = null

        /** Enable or disable full size picture. */
        @AccessOnDependencyThread
        var isFullSizePictureEnabled: Boolean = false
            set(v) {
                // Skipping an unchanged value avoids needless content description updates and icon
                // invalidation.
                if (field == v) {
                    return
                }
                field = v
                // The content description is the label followed by the localized on or off text,
                // kept in step with the current value.
                contentDescription?.let { setReadOnly(ActionItem.PROP_CONTENT_DESCRIPTION, "${onePlusCamera.context.getString(it)} ${if (v) onePlusCamera.context.getString(R.string.on) else onePlusCamera.context.getString(R.string.off)}") }
                raise(ActionItem.EVENT_ICON_INVALIDATED, EventArgs.EMPTY)
            }

        /** Operation for updating select item. */
        private val updateSelectionOperation = UniqueDispatcherOperation(onePlusCamera, ::updateSelection)

        @AccessOnDependencyThread
        override fun loadIcon(flags: Int): Drawable {
            if (!isIconEnabled(this)) {
                // Disabled icon shows the mode the sensor could switch to: a 64 MP sensor maps to
                // the 16 MP disabled icon, and anything else, including null when no camera is
                // found, maps to the 12 MP disabled icon.
                val pictureSizeMp = decideTargetFullSizePictureCamera()?.supportedPictureSizes?.maxWith(SizeComparator.DEFAULT)?.let { (it.width * it.height / 1E6f).roundToInt() }
                return when (pictureSizeMp) {
                    64 -> context.getDrawable(R.drawable.icon_photo_16mp_disabled)
                    48 -> context.getDrawable(R.drawable.icon_photo_12mp_disabled)
                    else -> context.getDrawable(R.drawable.icon_photo_12mp_disabled)
                } ?: EmptyDrawable()
            }

            return if (isFullSizePictureEnabled) {
                // A 9248 x 6936 sensor gives 64,144,128 pixels, which rounds to 64 and selects the
                // 64 MP icon. Sizes matching neither 64 nor 48 fall back to an empty drawable.
                val pictureSizeMp = fullSizePictureCamera?.supportedPictureSizes?.maxWith(SizeComparator.DEFAULT)?.let { (it.width * it.height / 1E6f).roundToInt() }
                when (pictureSizeMp) {
                    64 -> context.getDrawable(R.drawable.icon_photo_64mp)
                    48 -> context.getDrawable(R.drawable.icon_photo_48mp)
                    else -> EmptyDrawable()
                } ?: EmptyDrawable()
            } else {
                // Size is read from the active camera's picture sizes, not from the full size
                // camera. The megapixel count is rounded, e.g. 4000 x 3000 = 12,000,000 pixels
                // gives 12.
                val pictureSizeMp = camera?.pictureSizes?.maxWith(SizeComparator.DEFAULT)?.let { (it.width * it.height / 1E6f).roundToInt() }
                when (pictureSizeMp) {
                    16 -> context.getDrawable(R.drawable.icon_photo_16mp)
                    12 -> context.getDrawable(R.drawable.icon_photo_12mp)
                    else -> EmptyDrawable()
                } ?: EmptyDrawable()
            }
        }

        /** Update selection states. */
        @AccessOnDependencyThread
        private fun updateSelection() {
            for (subItem in items) {
                // An item is selected only when its size matches the current mode: 48 and 64 while
                // full size is enabled, 12 and 16 while it is off. Any other data value is never
                // selected.
                setSelected(subItem, if(isFullSizePictureEnabled && (subItem.data == 48 || subItem.data == 64)) true else if(!isFullSizePictureEnabled && (subItem.data == 12 || subItem.data == 16)) true else false)
                // A selected sub item keeps an enabled icon even while the group icon is disabled,
                // so the active size stays visible.
                setIconEnabled(subItem, isIconEnabled(this) || isSelected(subItem))
            }
            raise(ActionItem.EVENT_ICON_INVALIDATED, EventArgs.EMPTY)
        }

        /** Sub item of full size picture action item group. */
        inner class SubItem(val pictureSize: Int ) : SimpleActionItem<Int>(this@FullSizePictureActionItem.onePlusCamera.context, pictureSize, null) {

            /**
             * Any size not listed falls back to the 12 MP view id.
             */
            override val viewId : Int? get() = run{
                when(pictureSize){
                    16 -> R.id.photo_full_size_picture_action_sub_item_16mp
                    12 -> R.id.photo_full_size_picture_action_sub_item_12mp
                    64 -> R.id.photo_full_size_picture_action_sub_item_64mp
                    48 -> R.id.photo_full_size_picture_action_sub_item_48mp
                    else -> R.id.photo_full_size_picture_action_sub_item_12mp
                }
            }

            /**
             * Load icon.
             *
             * @param flags Icon loading flags.
             * @return Loaded icon.
             */
            override fun loadIcon(flags: Int): Drawable = run {
                when (pictureSize) {
                    16 -> {
                        // Bit 1 of flags picks the icon with a background. When it is clear, the
                        // variant without a background is used.
                        if ((flags and 1) == 0)
                            context.getDrawable(R.drawable.icon_sub_panel_photo_16mp_no_background)
                        else
                            context.getDrawable(R.drawable.icon_sub_panel_photo_16mp)
                    }
                    12 -> {
                        if ((flags and 1) == 0)
                            context.getDrawable(R.drawable.icon_sub_panel_photo_12mp_no_background)
                        else
                            context.getDrawable(R.drawable.icon_sub_panel_photo_12mp)
                    }
                    64 -> {
                        if ((flags and 1) == 0)
                            context.getDrawable(R.drawable.icon_sub_panel_photo_64mp_no_background)
                        else {
                            // Both branches load the same drawable, so the 64 MP sub item looks
                            // the same whether the group is enabled or not.
                            if (isIconEnabled(this@FullSizePictureActionItem))
                                context.getDrawable(R.drawable.icon_sub_panel_photo_64mp)
                            else context.getDrawable(R.drawable.icon_sub_panel_photo_64mp)
                        }
                    }
                    48 -> {
                        if ((flags and 1) == 0)
                            context.getDrawable(R.drawable.icon_sub_panel_photo_48mp_no_background)
                        else {
                            if (isIconEnabled(this@FullSizePictureActionItem))
                                context.getDrawable(R.drawable.icon_sub_panel_photo_48mp)
                            else context.getDrawable(R.drawable.icon_sub_panel_photo_48mp_disabled)
                        }
                    }
                    else -> EmptyDrawable()
                } ?: EmptyDrawable()
            }

            @AccessOnDependencyThread
            override fun <TValue> set(key: PropertyKey<TValue>, value: TValue): Boolean {
                // The event is raised before the new value is stored, so listeners must not rely
                // on reading the updated property from within the handler.
                if (key == ActionItem.PROP_IS_ICON_ENABLED) {
                    raise(ActionItem.EVENT_ICON_INVALIDATED, EventArgs.EMPTY)
                }
                return super.set(key, value)
            }
        }

        init {
            contentDescription?.let { setReadOnly(ActionItem.PROP_CONTENT_DESCRIPTION, "${onePlusCamera.context.getString(it)} ${if (isFullSizePictureEnabled) onePlusCamera.context.getString(R.string.on) else onePlusCamera.context.getString(R.string.off)}") }
            // Assigned before the items are added, because the 48 MP case adds this same instance
            // to the group.
            defaultItem = SubItem(12)
            // Sub items depend on the first full size camera for the current lens facing. With no
            // such camera, or a size other than 64 or 48, the group has no sub items.
            fullSizePictureCameras[camera?.lensFacing]?.toList()?.takeIf { it.isNotEmpty() }?.let { cameras ->
                val pictureSizeMp = cameras.first().supportedPictureSizes?.maxWith(SizeComparator.DEFAULT)?.let { (it.width * it.height / 1E6f).roundToInt() }
                when(pictureSizeMp) {
                    64 -> {
                        // A 64 MP sensor pairs with 16 MP for normal capture, so the 12 MP default
                        // item is left out of the group in this case.
                        addItem(SubItem(16))
                        addItem(SubItem(64))
                    }
                    48-> {
                        // For 48 MP sensors the default item is the normal size option and is
                        // added to the group.
                        addItem(defaultItem!!)
                        addItem(SubItem(48))
                    }
                    else->{}
                }
            }
            setReadOnly(ActionItem.PROP_DISPLAY_NAME, onePlusCamera.context.getString(R.string.content_description_picture_format))
            // Selection is scheduled instead of run directly, so it runs after construction
            // completes and the items are in place.
            updateSelectionOperation.schedule()
            setReadOnly(ActionItem.PROP_PRIORITY, ActionItem.Priority.HIGH)
        }

        @AccessOnDependencyThread
        override fun <TValue> set(key: PropertyKey<TValue>, value: TValue): Boolean {
            if (key == ActionItem.PROP_IS_ICON_ENABLED) {
                // When the group's icon enabled state changes, the sub items' enabled states must
                // be recomputed, because they are derived from it in updateSelection().
                updateSelectionOperation.schedule()
            }
            return super.set(key, value)
        }
    }

    /** Wide front camera hint. */
    inner class UWFrontCameraHint : SuggestionHint(onePlusCamera, Hint.Role.NORMAL, "UW Front Camera") {

        init {
            // setup close icon
            setCloseIcon(this@PhotoCaptureMode.getDrawable(R.drawable.icon_close))
            setCloseIconClickListener(CloseIconClickListener(this))

            // setup others
            setBackgroundResId(R.drawable.smart_hint_toast_background)
            setIconResId(R.drawable.smart_hint_wide_selfie)
            setTextResId(R.string.smart_hint_try_wide_selfie)
            setHintClickListener(HintClickListener(this))
        }
    }

    companion object {
        /** Event raised when device is automatically switched to wide camera feature is changed. */
        val EVENT_AUTO_SWITCHED_TO_WIDE_CAMERA = EventKey<AutoFeatureEventArgs>("AutoSwitchedToWideCamera", AutoFeatureEventArgs::class.java, PhotoCaptureMode::class.java)
        /** Event raised when device is automatically switched to macro camera feature is changed. */
        val EVENT_AUTO_SWITCHED_TO_MACRO = EventKey<AutoFeatureEventArgs>("AutoSwitchedToMacro", AutoFeatureEventArgs::class.java, PhotoCaptureMode::class.java)
    }

    /**
     * Camera whose picture sizes decide the enabled full size icon. While it is null, the enabled
     * icon is empty.
     */
    private var fullSizePictureCamera:FullPictureSizeCamera? = null

    /**
     * Full size capable cameras grouped by lens facing. It must be initialized before any
     * FullSizePictureActionItem is built, because its init block reads this map.
     */
    private lateinit var fullSizePictureCameras : CameraLensFacingMap<HashSet<FullPictureSizeCamera>>
}
