package com.ixlalor.camera.hardware

import com.ixlalor.camera.next.hardware.ManualCamera
import com.ixlalor.camera.next.hardware.SimpleFeatureCamera

/**
 * Camera which can handles manual controls by user.
 */
interface ManualControlCamera : ManualCamera, SimpleFeatureCamera {

}
