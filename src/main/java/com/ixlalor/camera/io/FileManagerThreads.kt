package com.ixlalor.camera.io

import com.ixlalor.base.HandlerThread

/**
 * Create and start the thread on which [FileManagerImpl] queries and updates media store.
 * @return Started thread.
 */
internal fun mediaStoreThreadFactory(): HandlerThread = HandlerThread("Media store thread").apply { start() }


/**
 * Create and start the thread on which [FileManagerImpl] talks to picture processing service.
 * @return Started thread.
 */
internal fun picProcThreadFactory(): HandlerThread = HandlerThread("Picture processing service thread").apply { start() }
