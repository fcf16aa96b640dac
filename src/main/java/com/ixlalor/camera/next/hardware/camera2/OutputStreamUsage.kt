package com.ixlalor.camera.next.hardware.camera2

/**
 * Usage of output stream.
 */
enum class OutputStreamUsage{ PREVIEW, VIDEO, POSTVIEW, PICTURE, REALTIME }
