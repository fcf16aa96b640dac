package com.ixlalor.camera.next.hardware.camera2

import com.ixlalor.camera.next.hardware.SimpleFeatureCamera

/**
 * Color edge correction camera.
 */
interface ColorEdgeCorrectionCamera : SimpleFeatureCamera {}
