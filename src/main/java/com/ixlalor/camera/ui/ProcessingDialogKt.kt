package com.ixlalor.camera.ui

import com.ixlalor.base.ThreadSafe

/**
 * Get if dialog is visible or not.
 */
@ThreadSafe
val ProcessingDialog.isVisible: Boolean
    get() = this[ProcessingDialog.PROP_IS_VISIBLE]
