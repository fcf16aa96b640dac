/*
 * Map keyed by CameraInfo.LensFacing values, built on an EnumMap.
 */
package com.ixlalor.camera.next.util

import com.ixlalor.camera.next.hardware.CameraInfo
import java.util.EnumMap

class CameraLensFacingMap<TValue> : EnumMap<CameraInfo.LensFacing, TValue>(CameraInfo.LensFacing::class.java)
