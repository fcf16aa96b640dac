package com.ixlalor.camera.next.hardware

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle

/**
 * Suggestion camera which can be paused.
 */
interface MacroSuggestionCamera : SuggestionCamera {

    /**
     * Pause suggestion.
     */
    @AccessOnDependencyThread
    fun pauseSuggestion(flags: Int = 0): Handle
}
