/*
 * Shows whether face beauty is on for a bokeh camera as an action panel item. The item listens to
 * the camera's face beauty step and raises an icon-invalidated event on each change, so the icon
 * is loaded again. The off icon is chosen at level 0 and the on icon otherwise. The listener added
 * in init is removed in onRelease.
 */
package com.ixlalor.camera.capturemode

import android.graphics.drawable.Drawable

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.EventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.R
import com.ixlalor.camera.next.hardware.BokehCamera
import com.ixlalor.camera.next.hardware.faceBeautyStep
import com.ixlalor.camera.ui.actionpanel.ActionItem
import com.ixlalor.camera.ui.actionpanel.SimpleActionItem
import com.ixlalor.drawable.EmptyDrawable

internal class FaceBeautyActionItem(val onePlusCamera: OnePlusCamera, val bokehCamera: BokehCamera)
    : SimpleActionItem<Any?>(onePlusCamera.context, null, R.id.bokeh_face_beauty_action_item, R.string.content_description_face_beauty) {

    /**
     * Old and new values are ignored, since any step change only needs the icon reloaded.
     */
    private val faceBeautyStepChangedCB = PropertyChangedCallback<BokehCamera.BeautyLevel> { _, _, _ -> raise(ActionItem.EVENT_ICON_INVALIDATED, EventArgs.EMPTY) }

    init {
        this.bokehCamera.addCallback(BokehCamera.PROP_FACE_BEAUTY_STEP, this.faceBeautyStepChangedCB)
        this.setReadOnly(ActionItem.PROP_PRIORITY, ActionItem.Priority.HIGH)
    }

    override fun loadIcon(flags: Int): Drawable? {
        return if(this.bokehCamera.faceBeautyStep.level == 0) {
            this.onePlusCamera.context.getDrawable(R.drawable.icon_face_beauty_back_cam_off)
        } else {
            this.onePlusCamera.context.getDrawable(R.drawable.icon_face_beauty_back_cam_on)
        } ?: EmptyDrawable()
    }

    @AccessOnDependencyThread
    override fun onRelease() {
        super.onRelease()
        // Undoes the registration made in init, so later step changes no longer raise events from
        // this released item.
        this.bokehCamera.removeCallback(BokehCamera.PROP_FACE_BEAUTY_STEP, this.faceBeautyStepChangedCB)
    }

}
