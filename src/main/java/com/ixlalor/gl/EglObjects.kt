package com.ixlalor.gl

/**
 * Release EGL object.
 *
 * @returns This object.
 */
fun <T : EglObject> T?.release(): T? = EglObject.release(this)


/**
 * Release EGL object.
 *
 * @param obj Object to release, can be null.
 * @returns Null, to clear the reference to object.
 */
@JvmName("releaseObject")
fun <T : EglObject> release(obj: T?): T? = EglObject.release(obj)
