package com.ixlalor.camera

import com.ixlalor.base.EventArgs

/**
 * Camera settings event data.
 */
open class CameraSettingsEventArgs(val settings: CameraSettings) : EventArgs()
