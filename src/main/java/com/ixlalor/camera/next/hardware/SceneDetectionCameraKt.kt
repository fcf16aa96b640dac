@file:JvmName("SceneDetectionCameraKt")

package com.ixlalor.camera.next.hardware

import com.ixlalor.base.ThreadSafe

/**
 * Get detected scene list.
 */
@ThreadSafe
inline val SceneDetectionCamera.scenes: List<SceneDetectionCamera.Scene>
    get() = this[SceneDetectionCamera.PROP_SCENES]
