/*
 * Presents the face beauty levels of a bokeh camera as selectable modes of an action panel item.
 * The first instance fills the shared level list and icon tables from the camera's maximum face
 * beauty step, and later instances reuse them. A callback on the camera's face beauty step
 * property tells the panel when the current level changes. The callback is added in the
 * constructor and removed in onRelease, which must run before the group is dropped.
 */
package com.ixlalor.camera.capturemode

import android.graphics.drawable.Drawable

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.ThreadSafe
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.R
import com.ixlalor.camera.next.hardware.BokehCamera
import com.ixlalor.camera.next.hardware.EnablingState
import com.ixlalor.camera.next.hardware.faceBeautyStep
import com.ixlalor.camera.next.hardware.isFaceBeautySupported
import com.ixlalor.camera.ui.actionpanel.ActionItem
import com.ixlalor.camera.ui.actionpanel.CameraModeActionItem

/**
 * Face beauty action item group for bokeh mode.
 */
internal class FaceBeautyActionItemGroup(onePlusCamera: OnePlusCamera, camera: BokehCamera) :
        CameraModeActionItem<BokehCamera, BokehCamera.BeautyLevel>(onePlusCamera,
                camera, R.id.bokeh_face_beauty_action_item_group) {

    /**
     * Companion objects.
     */
    companion object {
        /**
         * Mapping from beauty level to its corresponding icon resource ID.
         */
        private val ICON_RES_ID_TABLE = HashMap<BokehCamera.BeautyLevel, Int>()

        /**
         * Mapping from beauty level to its corresponding selectable icon resource ID.
         */
        private val SELECTABLE_ICON_RES_ID_TABLE = HashMap<BokehCamera.BeautyLevel, Int>()

        /**
         * List of beauty levels handled by this action item group.
         */
        private val TARGET_BEAUTY_LEVELS = ArrayList<BokehCamera.BeautyLevel>()
    }

    // Private members
    private val currentModeChangedCB: PropertyChangedCallback<BokehCamera.BeautyLevel> = PropertyChangedCallback { _, _, _ ->
        this@FaceBeautyActionItemGroup.notifyModeChanged()
    }

    // Constructor.
    init {
        // initialize static members
        if (TARGET_BEAUTY_LEVELS.isEmpty()) {
            // The level list is filled here, before the icon loop below reads it through
            // targetModes. For example, a maximum step of 3 gives levels 0, 1, 2 and 3. A negative
            // maximum adds nothing, so the next instance tries again.
            val maxLevel = camera.maxFaceBeautyStep.level
            if (maxLevel >= 0) {
                for (level in 0..maxLevel) {
                    TARGET_BEAUTY_LEVELS.add(BokehCamera.BeautyLevel(level))
                }
            }
        }

        // monitor property changes
        camera.addCallback(BokehCamera.PROP_FACE_BEAUTY_STEP, currentModeChangedCB)

        // initialize icon resource IDs, levels without own icons use the "off" icons
        if (ICON_RES_ID_TABLE.isEmpty()) {
            // This loop runs only if the level list above has been filled. If that list is empty,
            // the icon tables also stay empty.
            for (level in targetModes) {
                when (level.level) {
                    // Each level gets two icons: one from the selectable table for the selectable
                    // case, and one from the plain table for the current-mode icon.
                    1 -> {
                        SELECTABLE_ICON_RES_ID_TABLE[level] = R.drawable.icon_face_beauty_level_1
                        ICON_RES_ID_TABLE[level] = R.drawable.icon_face_beauty_level_1_enabled
                    }
                    2 -> {
                        SELECTABLE_ICON_RES_ID_TABLE[level] = R.drawable.icon_face_beauty_level_2
                        ICON_RES_ID_TABLE[level] = R.drawable.icon_face_beauty_level_2_enabled
                    }
                    3 -> {
                        SELECTABLE_ICON_RES_ID_TABLE[level] = R.drawable.icon_face_beauty_level_3
                        ICON_RES_ID_TABLE[level] = R.drawable.icon_face_beauty_level_3_enabled
                    }
                    else -> {
                        // Level 0 falls through to here, and so does any level above 3. Both get
                        // the off icons.
                        SELECTABLE_ICON_RES_ID_TABLE[level] = R.drawable.icon_face_beauty_off
                        ICON_RES_ID_TABLE[level] = R.drawable.icon_face_beauty_off_enabled
                    }
                }
            }
        }

        // change priority
        setReadOnly(ActionItem.PROP_PRIORITY, ActionItem.Priority.HIGH)
    }

    // Get current mode.
    override val currentMode: BokehCamera.BeautyLevel
    get() = camera.faceBeautyStep

    // Get enabling state.
    override val enablingState: EnablingState
        get() = if (camera.isFaceBeautySupported) EnablingState.ENABLED else EnablingState.DISABLED

    // Get supported modes.
    override val supportedModes: Set<BokehCamera.BeautyLevel>
        get() {
            // A new set is built on each call from the camera's current maximum step. The target
            // list, by contrast, keeps whatever the first instance saw.
            val modes = HashSet<BokehCamera.BeautyLevel>()
            val maxLevel = camera.maxFaceBeautyStep.level
            if (maxLevel >= 0) {
                for (level in 0..maxLevel) {

                    modes.add(BokehCamera.BeautyLevel(level))
                }
            }
            return modes
        }

    // Get default mode.
    @ThreadSafe
    override val defaultMode: BokehCamera.BeautyLevel
        get() = camera.defaultFaceBeautyStep

    // Get target modes.
    @AccessOnDependencyThread
    override val targetModes: List<BokehCamera.BeautyLevel>
        get() = TARGET_BEAUTY_LEVELS

    // Load icon.
    @AccessOnDependencyThread
    override fun onLoadIcon(mode: BokehCamera.BeautyLevel, isEnabled: Boolean, isSelectable: Boolean): Drawable? {
        // The selectable flag alone picks the table. A level with no entry gives null here, and so
        // no icon.
        val iconResId: Int? = if (isSelectable) {
            SELECTABLE_ICON_RES_ID_TABLE[mode]
        } else {
            ICON_RES_ID_TABLE[mode]
        }
        // The drawable is resolved from the camera's context on each call and is not cached.
        return if (iconResId != null) onePlusCamera.context.getDrawable(iconResId) else null
    }

    // Load sub-icon.
    override fun onLoadSubIcon(mode: BokehCamera.BeautyLevel): Drawable? {
        // Only levels 0 to 3 have sub-icons. Any other level falls through to null.
        when (mode.level) {
            0 -> return onePlusCamera.context.getDrawable(R.drawable.icon_sub_face_beauty_off)
            1 -> return onePlusCamera.context.getDrawable(R.drawable.icon_sub_face_beauty_level_1)
            2 -> return onePlusCamera.context.getDrawable(R.drawable.icon_sub_face_beauty_level_2)
            3 -> return onePlusCamera.context.getDrawable(R.drawable.icon_sub_face_beauty_level_3)
        }
        return null
    }

    // Load view ID.
    @AccessOnDependencyThread
    override fun onLoadViewId(mode: BokehCamera.BeautyLevel): Int? {
        // Each of levels 0 to 3 maps to a fixed view ID. Any other level returns null.
        when (mode.level) {
            0 -> return R.id.bokeh_face_beauty_action_item_0
            1 -> return R.id.bokeh_face_beauty_action_item_1
            2 -> return R.id.bokeh_face_beauty_action_item_2
            3 -> return R.id.bokeh_face_beauty_action_item_3
        }
        return null
    }

    // Called when releasing.
    @AccessOnDependencyThread
    override fun onRelease() {
        // unmonitor property changes
        camera.removeCallback(BokehCamera.PROP_FACE_BEAUTY_STEP, currentModeChangedCB)

        // call super
        super.onRelease()
    }
}
