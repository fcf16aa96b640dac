/*
 * Keeps a custom settings action item's icon and selection in step with its settings: any change
 * to a registered CustomSettingsKey property schedules both of the item's update operations.
 */
package com.ixlalor.camera.capturemode

import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource

/**
 * Called by ManualCaptureMode.CustomSettingsActionItem when required properties are changed.
 */
internal class CustomSettingsChangedCallback(
    private val item: ManualCaptureMode.CustomSettingsActionItem
): PropertyChangedCallback<ManualCaptureMode.CustomSettingsKey> {

    /**
     * Source, key and event are never read, so a change to any registered key triggers the same
     * two updates.
     */
    override fun onPropertyChanged(source: PropertySource?, key: PropertyKey<ManualCaptureMode.CustomSettingsKey>, e: PropertyChangeEventArgs<ManualCaptureMode.CustomSettingsKey>) {
        this.item.updateIconResourceOperation.schedule()
        this.item.updateSelectionOperation.schedule()
    }
}
