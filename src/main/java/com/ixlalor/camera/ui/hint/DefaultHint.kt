/*
 * Provides a SimpleHint that uses the built-in default hint layout and background, which FlashHint
 * builds on.
 */
package com.ixlalor.camera.ui.hint

import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.getBuiltInDrawable
import com.ixlalor.camera.getBuiltInResourceId

/**
 * Default hint.
 */
open class DefaultHint : SimpleHint {

    // Constructor.
    constructor(onePlusCamera: OnePlusCamera, role: Hint.Role, priority: Hint.Priority = Hint.Priority.NORMAL)
            : super(onePlusCamera, role, priority, onePlusCamera.context.getBuiltInResourceId("layout", "layout_default_hint")) {
        // The drawable is looked up by name at runtime rather than through a generated resource
        // ID.
        this.backgroundDrawable = onePlusCamera.context.getBuiltInDrawable("default_hint_background")
    }
}
