package com.ixlalor.camera.ui

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.component.Component

/**
 * Face renderer
 */
interface FaceRenderer : Component
{
    /**
     * Disable face rendering.
     * @param flags Flags, reserved.
     * @return Handle to enabling state.
     */
    @AccessOnDependencyThread
    fun disable(flags: Int = 0): Handle
}
