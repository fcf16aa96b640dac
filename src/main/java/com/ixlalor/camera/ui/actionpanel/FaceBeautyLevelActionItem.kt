/*
 * Presents a face beauty camera's level as an action panel item, feeding
 * SimpleCameraModeActionItem the level, enabling-state and supported-modes property keys and a
 * list of target levels. The constructor subscribes to the camera's level property, so every level
 * change raises an icon-invalidated event on this item. On first construction it also fills static
 * tables of target levels and icon resource IDs. Icons, sub-icons and view IDs are then looked up
 * per level, with dedicated resources for levels 0 to 3. onRelease resets the camera level and
 * unsubscribes before the superclass release runs.
 */
package com.ixlalor.camera.ui.actionpanel

import android.graphics.drawable.Drawable
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.EventArgs
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.ThreadSafe
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.getBuiltInResourceId
import com.ixlalor.camera.next.hardware.EnablingState
import com.ixlalor.camera.next.hardware.FaceBeautyCamera

/**
 * Face beauty level action item.
 */
class FaceBeautyLevelActionItem(onePlusCamera: OnePlusCamera, camera: FaceBeautyCamera) : SimpleCameraModeActionItem<FaceBeautyCamera, FaceBeautyCamera.BeautyLevel>(onePlusCamera, camera, onePlusCamera.context.getBuiltInResourceId("id", "face_beauty_level_action_item_group")) {


    /**
     * These collections live in the companion object, so every instance shares them. The first
     * instance fills them, they are never cleared, and later instances reuse whatever that first
     * camera produced.
     */
    companion object {

        // Static members
        private val ICON_RES_ID_TABLE = HashMap<FaceBeautyCamera.BeautyLevel, Int>()
        private val SELECTABLE_ICON_RES_ID_TABLE = HashMap<FaceBeautyCamera.BeautyLevel, Int>()
        /**
         * Holds levels from 0 up to the first camera's maximum level, inclusive. For example, a
         * maximum of 3 yields four entries: 0, 1, 2 and 3.
         */
        private val TARGET_BEAUTY_LEVELS = ArrayList<FaceBeautyCamera.BeautyLevel>()
    }


    // Private fields
    private val beautyLevelCallback = object : PropertyChangedCallback<FaceBeautyCamera.BeautyLevel> {

        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<FaceBeautyCamera.BeautyLevel>, e: PropertyChangeEventArgs<FaceBeautyCamera.BeautyLevel>) {
            // The new value in e is ignored. The callback only raises EVENT_ICON_INVALIDATED on
            // this item and leaves the reload to whoever handles that event.
            this@FaceBeautyLevelActionItem.raise(ActionItem.EVENT_ICON_INVALIDATED, EventArgs.EMPTY)
        }
    }


    // Constructor
    init {

        // setup camera
        camera.addCallback(FaceBeautyCamera.PROP_LEVEL, beautyLevelCallback)

        // setup target beauty levels
        if (TARGET_BEAUTY_LEVELS.isEmpty()) {
            // The range below is inclusive, so a maximum of 2 produces levels 0, 1 and 2.
            val maxLevel = camera.maxBeautyLevel.level
            for (i in 0..maxLevel)
                TARGET_BEAUTY_LEVELS.add(FaceBeautyCamera.BeautyLevel(i))
        }

        // setup icons
        if (ICON_RES_ID_TABLE.isEmpty()) {
            // targetModes returns TARGET_BEAUTY_LEVELS, so this loop relies on the level list
            // having been filled just above. If the two blocks were swapped, the first instance
            // would find no levels and load no icons.
            for (level in targetModes) {
                when (level.level) {
                    0 -> {
                        // The selectable table gets the plain drawable and ICON_RES_ID_TABLE gets
                        // the "_enabled" variant. If a name does not resolve, that level stays
                        // absent from the table, and onLoadIcon returns null for it.
                        onePlusCamera.context.getBuiltInResourceId("drawable", "icon_face_beauty_off")?.run { SELECTABLE_ICON_RES_ID_TABLE.put(level, this) }
                        onePlusCamera.context.getBuiltInResourceId("drawable", "icon_face_beauty_off_enabled")?.run { ICON_RES_ID_TABLE.put(level, this) }
                    }
                    1 -> {
                        onePlusCamera.context.getBuiltInResourceId("drawable", "icon_face_beauty_level_1")?.run { SELECTABLE_ICON_RES_ID_TABLE.put(level, this) }
                        onePlusCamera.context.getBuiltInResourceId("drawable", "icon_face_beauty_level_1_enabled")?.run { ICON_RES_ID_TABLE.put(level, this) }
                    }
                    2 -> {
                        onePlusCamera.context.getBuiltInResourceId("drawable", "icon_face_beauty_level_2")?.run { SELECTABLE_ICON_RES_ID_TABLE.put(level, this) }
                        onePlusCamera.context.getBuiltInResourceId("drawable", "icon_face_beauty_level_2_enabled")?.run { ICON_RES_ID_TABLE.put(level, this) }
                    }
                    3 -> {
                        onePlusCamera.context.getBuiltInResourceId("drawable", "icon_face_beauty_level_3")?.run { SELECTABLE_ICON_RES_ID_TABLE.put(level, this) }
                        onePlusCamera.context.getBuiltInResourceId("drawable", "icon_face_beauty_level_3_enabled")?.run { ICON_RES_ID_TABLE.put(level, this) }
                    }
                    else -> {
                        // Any level above 3 reuses the "off" icons, so such a level looks the same
                        // as level 0.
                        onePlusCamera.context.getBuiltInResourceId("drawable", "icon_face_beauty_off")?.run { SELECTABLE_ICON_RES_ID_TABLE.put(level, this) }
                        onePlusCamera.context.getBuiltInResourceId("drawable", "icon_face_beauty_off_enabled")?.run { ICON_RES_ID_TABLE.put(level, this) }
                    }
                }
            }
        }

        // setup property
        onePlusCamera.context.getBuiltInResourceId("string", "content_description_face_beauty")?.run { setReadOnly(ActionItem.PROP_CONTENT_DESCRIPTION, onePlusCamera.context.getString(this)) }
        // The display name is built from the same string resource as the content description.
        onePlusCamera.context.getBuiltInResourceId("string", "content_description_face_beauty")?.run { setReadOnly(ActionItem.PROP_DISPLAY_NAME, onePlusCamera.context.getString(this)) }
        setReadOnly(ActionItem.PROP_PRIORITY, ActionItem.Priority.HIGH)
    }


    // Get current mode property key.
    @AccessOnDependencyThread
    override val currentModePropertyKey: PropertyKey<FaceBeautyCamera.BeautyLevel>
        get() = FaceBeautyCamera.PROP_LEVEL


    // Get default mode.
    @ThreadSafe
    override val defaultMode: FaceBeautyCamera.BeautyLevel get() = this.camera.defaultBeautyLevel


    // Get property key of camera enabling state.
    @AccessOnDependencyThread
    override val enablingStatePropertyKey: PropertyKey<EnablingState>
        get() = FaceBeautyCamera.PROP_ENABLING_STATE


    // Get property key of supported modes.
    @AccessOnDependencyThread
    override val supportedModesPropertyKey: PropertyKey<Set<FaceBeautyCamera.BeautyLevel>>
        get() = FaceBeautyCamera.PROP_SUPPORTED_MODES


    // Get target modes.
    @AccessOnDependencyThread
    override val targetModes: List<FaceBeautyCamera.BeautyLevel>
        get() = TARGET_BEAUTY_LEVELS


    // Load icon for specific mode.
    @AccessOnDependencyThread
    override fun onLoadIcon(mode: FaceBeautyCamera.BeautyLevel, isEnabled: Boolean, isSelectable: Boolean): Drawable? {
        return when {
            // isSelectable decides which table is used, and isEnabled is never consulted. A level
            // missing from the chosen table yields a null icon.
            isSelectable -> SELECTABLE_ICON_RES_ID_TABLE[mode]?.run { onePlusCamera.context.getDrawable(this) }
            else -> ICON_RES_ID_TABLE[mode]?.run { onePlusCamera.context.getDrawable(this) }
        }
    }


    // Load sub icon for specific mode.
    override fun onLoadSubIcon(mode: FaceBeautyCamera.BeautyLevel): Drawable? {
        // Unlike the main icons, sub-icon IDs are resolved again on every call rather than cached.
        // Levels above 3 get no sub-icon.
        val resId = when (mode.level) {
            0 -> onePlusCamera.context.getBuiltInResourceId("drawable", "icon_sub_face_beauty_off")
            1 -> onePlusCamera.context.getBuiltInResourceId("drawable", "icon_sub_face_beauty_level_1")
            2 -> onePlusCamera.context.getBuiltInResourceId("drawable", "icon_sub_face_beauty_level_2")
            3 -> onePlusCamera.context.getBuiltInResourceId("drawable", "icon_sub_face_beauty_level_3")
            else -> null
        }
        // A name that does not resolve gives a null resId, and the method then returns null rather
        // than calling getDrawable.
        return resId?.let { onePlusCamera.context.getDrawable(it) }
    }


    // Load view ID for specific mode.
    @AccessOnDependencyThread
    override fun onLoadViewId(mode: FaceBeautyCamera.BeautyLevel): Int? = when (mode.level) {
        // Each of levels 0 to 3 maps to its own view ID. Any other level returns null.
        0 -> onePlusCamera.context.getBuiltInResourceId("id", "face_beauty_level_action_item_0")
        1 -> onePlusCamera.context.getBuiltInResourceId("id", "face_beauty_level_action_item_1")
        2 -> onePlusCamera.context.getBuiltInResourceId("id", "face_beauty_level_action_item_2")
        3 -> onePlusCamera.context.getBuiltInResourceId("id", "face_beauty_level_action_item_3")
        else -> null
    }


    /**
     * The level is reset to the property key's default value, not to the camera's defaultMode. The
     * callback is still registered during this reset because removal only happens afterwards, and
     * super.onRelease runs last.
     */
    @AccessOnDependencyThread
    override fun onRelease() {
        // reset camera
        camera.set(FaceBeautyCamera.PROP_LEVEL, FaceBeautyCamera.PROP_LEVEL.defaultValue)
        camera.removeCallback(FaceBeautyCamera.PROP_LEVEL, beautyLevelCallback)
        super.onRelease()
    }
}
