/*
 * Keeps a picture format action item's icon and selection current: each registered PictureFormat
 * change schedules both of the item's update operations, in the same order as
 * CustomSettingsChangedCallback.
 */
package com.ixlalor.camera.capturemode

import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource

/**
 * Called by ManualCaptureMode.PictureFormatActionItem when required properties are changed.
 */
internal class PictureFormatChangedCallback(
    private val item: ManualCaptureMode.PictureFormatActionItem
): PropertyChangedCallback<AbstractPhotoCaptureMode.PictureFormat> {

    override fun onPropertyChanged(source: PropertySource?, key: PropertyKey<AbstractPhotoCaptureMode.PictureFormat>, e: PropertyChangeEventArgs<AbstractPhotoCaptureMode.PictureFormat>) {
        // The handler itself never compares the old and new formats; it only schedules.
        this.item.updateIconResourceOperation.schedule()
        this.item.updateSelectionOperation.schedule()
    }
}
