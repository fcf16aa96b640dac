package com.ixlalor.camera.capturemode

import android.graphics.drawable.Drawable

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.EventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.R
import com.ixlalor.camera.next.hardware.NightCamera
import com.ixlalor.camera.next.hardware.isTripodModeEnabled
import com.ixlalor.camera.ui.actionpanel.ActionItem
import com.ixlalor.camera.ui.actionpanel.SimpleActionItem
import com.ixlalor.drawable.EmptyDrawable

/**
 * Action item to disable/enable tripod mode in night mode.
 */
internal class TripodActionItem(onePlusCamera: OnePlusCamera, nightCamera: NightCamera) : SimpleActionItem<Any?>(onePlusCamera.context, null, R.id.tripod_mode_action_item, R.string.night_mode_hint_tripod_mode_description) {

    /**
     * Refer to parent object.
     */
    val onePlusCamera = onePlusCamera

    /**
     * Refer to night camera for night mode.
     */
    val nightCamera = nightCamera

    /**
     * Callback for property [NightCamera.PROP_IS_TRIPOD_MODE_ENABLED] of night camera.
     */
    private val tripodModeEnableChangedCB = PropertyChangedCallback<Boolean> { _, _, _ -> this.raise(ActionItem.EVENT_ICON_INVALIDATED, EventArgs.EMPTY) }

    /**
     * Initialize a new TripodActionItem instance.
     */
    init {
        // Any change of the tripod flag only invalidates the icon, so the panel calls loadIcon
        // again and picks the on or off drawable.
        nightCamera.addCallback(NightCamera.PROP_IS_TRIPOD_MODE_ENABLED, tripodModeEnableChangedCB);
        // Priority is fixed as read-only HIGH, so later attempts to change it are rejected.
        this.setReadOnly(ActionItem.PROP_PRIORITY, ActionItem.Priority.HIGH);
    }

    /**
     * Load icon from resources.
     * @return Loaded icon.
     */
    override fun loadIcon(flags: Int): Drawable? {
        val drawableId : Drawable?;
        // The icon is chosen from the live camera state on each load and is not cached here.
        if (nightCamera.isTripodModeEnabled) {
            drawableId = onePlusCamera.context.getDrawable(R.drawable.icon_tripod_on);
        } else {
            drawableId = onePlusCamera.context.getDrawable(R.drawable.icon_tripod_off);
        }
        // A missing resource falls back to an empty drawable, so callers never receive null.
        return if (drawableId != null) drawableId else EmptyDrawable()
    }

    /**
     * Release instance and remove callback from night camera.
     */
    @AccessOnDependencyThread
    override fun onRelease() {
        // The callback added in init is removed here, so the night camera no longer raises icon
        // invalidation on a released item.
        super.onRelease();
        nightCamera.removeCallback(NightCamera.PROP_IS_TRIPOD_MODE_ENABLED, tripodModeEnableChangedCB);
    }
}
