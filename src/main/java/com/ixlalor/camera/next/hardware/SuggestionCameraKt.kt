package com.ixlalor.camera.next.hardware

import com.ixlalor.base.ThreadSafe

/**
 * Get debug message.
 */
@ThreadSafe
val SuggestionCamera.debugMessage
    get() = this[SuggestionCamera.PROP_DEBUG_MESSAGE]

/**
 * Check whether suggestion is suggested or not.
 */
@ThreadSafe
val SuggestionCamera.isSuggested
    get() = this[SuggestionCamera.PROP_IS_SUGGESTED]
