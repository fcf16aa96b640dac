package com.ixlalor.camera.ui

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.component.Component

/**
 * Cover view for camera preview.
 */
interface CameraPreviewCover : Component {
    /**
     * State of cover.
     */
    enum class State {
        /**
         * Cover is closed.
         */
        CLOSED,

        /**
         * Cover is preparing for opening.
         */
        PREPARE_OPENING,

        /**
         * Cover is opening.
         */
        OPENING,

        /**
         * Cover is opened and fully visible.
         */
        OPENED,

        /**
         * Cover is preparing for closing.
         */
        PREPARE_CLOSING,

        /**
         * Cover is closing.
         */
        CLOSING,
    }


    /**
     * PROP_STATE starts as CLOSED.
     */
    companion object {
        /**
         * Read-only property for state of cover.
         */
        val PROP_STATE = PropertyKey<State>("State", State::class.java, CameraPreviewCover::class.java, State.CLOSED)
    }


    /**
     * Show preview cover.
     * @return Handle to cancel showing cover, return NULL if cover can not be shown now.
     */
    @AccessOnDependencyThread
    fun show() : Handle?
}
