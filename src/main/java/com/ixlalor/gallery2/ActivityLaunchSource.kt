/*
 * Three launch source values: normal, camera, and a catch-all for others.
 */
package com.ixlalor.gallery2

enum class ActivityLaunchSource {
    NORMAL,
    CAMERA,
    OTHERS,
}
