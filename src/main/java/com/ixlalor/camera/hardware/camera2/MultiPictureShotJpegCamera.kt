/*
 * Declares a camera type that only extends SimpleFeatureCamera and adds no members.
 */
package com.ixlalor.camera.hardware.camera2

import com.ixlalor.camera.next.hardware.SimpleFeatureCamera

interface MultiPictureShotJpegCamera : SimpleFeatureCamera
