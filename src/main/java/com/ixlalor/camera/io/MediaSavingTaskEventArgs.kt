package com.ixlalor.camera.io

import com.ixlalor.base.EventArgs

/**
 * Media saving task event data.
 */
class MediaSavingTaskEventArgs(task: MediaSavingTask) : EventArgs() {
    /** Saving task instance. */
    val task = task
}
