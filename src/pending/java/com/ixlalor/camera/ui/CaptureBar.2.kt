package com.ixlalor.camera.ui

import com.ixlalor.base.ThreadSafe

/**
 * Each accessor reads one Boolean property from the CaptureBar by key and is marked safe to call
 * from any thread.
 */
@get:ThreadSafe
val CaptureBar.isPrimaryButtonLongPressed: Boolean
    get() = this[CaptureBar.PROP_IS_PRIMARY_BUTTON_LONG_PRESSED]

@get:ThreadSafe
val CaptureBar.isPrimaryButtonPressed: Boolean
    get() = this[CaptureBar.PROP_IS_PRIMARY_BUTTON_PRESSED]

@get:ThreadSafe
val CaptureBar.isPrimaryButtonIconRelocated: Boolean
    get() = this[CaptureBar.PROP_IS_PRIMARY_BUTTON_ICON_RELOCATED]

@get:ThreadSafe
val CaptureBar.isSecondaryButtonLongPressed: Boolean
    get() = this[CaptureBar.PROP_IS_SECONDARY_BUTTON_LONG_PRESSED]

@get:ThreadSafe
val CaptureBar.isSecondaryButtonPressed: Boolean
    get() = this[CaptureBar.PROP_IS_SECONDARY_BUTTON_PRESSED]
