/*
 * Factory that builds a fresh PetDetector on every invocation.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import com.ixlalor.quicksnapshotlib.PetDetector

private val NewPetDetector: () -> PetDetector = {
    PetDetector()
}
