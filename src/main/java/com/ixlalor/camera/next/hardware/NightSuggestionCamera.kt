package com.ixlalor.camera.next.hardware

/**
 * Suggestion camera for night scenes.
 */
interface NightSuggestionCamera : SuggestionCamera
