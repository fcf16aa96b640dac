package com.ixlalor.camera.media

import com.ixlalor.base.EventArgs

/**
 * Event data for media information.
 */
open class MediaInfoEventArgs (val mediaInfo: MediaInfo) : EventArgs()
