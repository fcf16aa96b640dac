/*
 * A read-write isEnabled extension stores its value under PROP_IS_ENABLED and is marked for
 * dependency-thread access.
 */
package com.ixlalor.camera.next.hardware

import com.ixlalor.base.AccessOnDependencyThread

@AccessOnDependencyThread
var HyperImageStabilizationCamera.isEnabled: Boolean
    get() = get(HyperImageStabilizationCamera.PROP_IS_ENABLED)
    set(value) { set(HyperImageStabilizationCamera.PROP_IS_ENABLED, value) }
