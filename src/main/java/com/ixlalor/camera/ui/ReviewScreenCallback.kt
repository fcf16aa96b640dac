package com.ixlalor.camera.ui

import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.component.ComponentSearchCallback

internal class ReviewScreenCallback(captureBar: CaptureBarImpl) : ComponentSearchCallback<Any> {

    // Private members.
    private val captureBar = captureBar

    // Called when reviewScreen found.
    override fun onComponentFound(component: Any) {
        // save review screen
        val reviewScreen = component as ReviewScreen
        // Saved before adding callbacks so scheduleUpdateUI can read the review screen state.
        this.captureBar.reviewScreen = reviewScreen

        // add callbacks to reviewScreen
        reviewScreen.addCallback(ReviewScreen.PROP_IS_OPENED, PropertyChangedCallback { _, _, _ ->
            // update UI
            captureBar.scheduleUpdateUI(2048L)
        })

        // schedule update UI
        captureBar.scheduleUpdateUI(2048L)
    }
}
