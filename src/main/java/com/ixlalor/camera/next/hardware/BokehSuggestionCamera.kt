package com.ixlalor.camera.next.hardware

/**
 * Interface for suggestion camera that support Bokeh feature.
 */
interface BokehSuggestionCamera : SuggestionCamera {
}
