package com.ixlalor.camera.next.hardware

/**
 * Suggestion camera for wide landscape scenes.
 */
interface WideLandscapeSuggestionCamera : SuggestionCamera {
}
