package com.ixlalor.camera.ui

import com.ixlalor.base.ThreadSafe

/**
 * Check whether review screen is opened or not.
 */
@ThreadSafe
val ReviewScreen.isOpened: Boolean
    get() = this[ReviewScreen.PROP_IS_OPENED]
