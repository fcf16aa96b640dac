package com.ixlalor.gl

/**
 * Release EGL object.
 *
 * @returns This object.
 */
fun <T : EglObject> T?.release(): T? = EglObject.release(this)
