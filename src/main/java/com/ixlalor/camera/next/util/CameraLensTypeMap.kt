/*
 * Map keyed by CameraInfo.LensType values, built on an EnumMap.
 */
package com.ixlalor.camera.next.util

import com.ixlalor.camera.next.hardware.CameraInfo
import java.util.EnumMap

class CameraLensTypeMap<TValue> : EnumMap<CameraInfo.LensType, TValue>(CameraInfo.LensType::class.java)
