@file:JvmName("CameraListsKt")
package com.ixlalor.camera.next.hardware

/**
 * Select camera from list.
 * @return First camera which can pass [predicate], or null if there is no camera can pass it.
 */
inline fun List<Camera>?.selectCamera(predicate : (Camera) -> Boolean) : Camera? {
	// A null list is treated like an empty one, giving no match instead of an exception.
	if (this == null) {
		return null
	}
	for (i in this.indices) {
		if (predicate(this[i])) {
			return this[i]
		}
	}
	return null
}

/**
 * Select camera from list.
 * @return First camera whose interface is [TCamera] type, or null if there is no such camera.
 */
inline fun <reified TCamera: Camera> List<Camera?>?.selectCamera(): TCamera? {
	if (this == null) {
		return null
	}
	for (i in this.indices) {
		val camera = this[i]
		// Null entries are skipped; the first camera that provides the TCamera interface wins, so
		// list order decides the result.
		val result = camera?.asInterface<TCamera>()
		if (result != null) {
			return result
		}
	}
	return null
}

/**
 * Select camera from list.
 * @return First camera with [lensFacing] which can pass [predicate], or null if there is no such camera.
 */
inline fun List<Camera>?.selectCamera(lensFacing : CameraInfo.LensFacing, predicate : (Camera) -> Boolean) : Camera? {
	if (this == null) {
		return null
	}
	for (i in this.indices) {
		// Facing is checked first, so predicate runs only on cameras with the requested facing.
		if (this[i].lensFacing == lensFacing && predicate(this[i])) {
			return this[i]
		}
	}
	return null
}

/**
 * Check whether interface can be created from list of camera or not.
 * @return True if at least one of camera has specific interface, false otherwise.
 */
inline fun <reified TCamera: Camera> List<Camera>?.hasInterfaces(): Boolean {
    return this.hasInterfaces(TCamera::class.java)
}

/**
 * Check whether interface can be created from list of camera or not.
 * @return True if at least one of camera has specific interface, false otherwise.
 */
fun <TCamera: Camera> List<Camera>?.hasInterfaces(type: Class<TCamera>) : Boolean {
    // A null list has no interfaces and returns false.
    if (this != null) {
        for (i in this.indices) {
            if (this[i].hasInterface(type)) {
                return true
            }
        }
    }
    return false
}
