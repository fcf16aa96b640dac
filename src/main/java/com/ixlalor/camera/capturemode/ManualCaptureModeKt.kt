package com.ixlalor.camera.capturemode

/**
 * Reads PROP_CUSTOM_SETTINGS_KEY through the mode's own property getter.
 */
val ManualCaptureMode.customSettingsKey: ManualCaptureMode.CustomSettingsKey get() = get(ManualCaptureMode.PROP_CUSTOM_SETTINGS_KEY)

/** Convenient extension property to get [PictureFormat] of [ManualCaptureMode]. */
val ManualCaptureMode.pictureFormat: AbstractPhotoCaptureMode.PictureFormat get() = get(ManualCaptureMode.PROP_PICTURE_FORMAT)
