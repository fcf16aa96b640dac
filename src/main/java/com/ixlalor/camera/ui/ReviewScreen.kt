package com.ixlalor.camera.ui

import android.graphics.Bitmap

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.component.Component

interface ReviewScreen : Component {
    /**
     * Review screen operations.
     */
    enum class Action {
        /**
         * CANCEL_AND_EXIT is a separate value so callers can tell a plain cancel from one that
         * also leaves the screen.
         */
        COMMIT, CANCEL, CANCEL_AND_EXIT
    }

    /**
     * The default onActionClick body is empty, so implementers override it only when they handle
     * actions.
     */
    interface Callback {
        /**
         * Raised when action clicks.
         */
        fun onActionClick(action: Action) {

        }
    }

    /**
     * ACTIONS_ALL is built from values(), so any Action added later is included automatically.
     */
    companion object {
        /**
         * Read-only [Boolean] property to indicate whether review screen is opened or not.
         */
        val PROP_IS_OPENED: PropertyKey<Boolean> = PropertyKey("IsOpened", Boolean::class.javaObjectType, ReviewScreen::class.java, false)

        /**
         * Review screen operations.
         */
        val ACTIONS_ALL = Action.values().toSet()
    }

    /**
     * Open review screen.
     *
     * @param actions action to be enabled and shown in review screen.
     * @param reviewImage image of review.
     * @param callback callback for action click.
     * @param flags Additional operation flags.
     * @return Handle for user control.
     */
    @AccessOnDependencyThread
    fun open(
        actions: Set<Action>,
        reviewImage: Bitmap?,
        callback: ReviewScreen.Callback,
        flags: Int = 0
    ): Handle

    /**
     * Update review image.
     * @param handle Handle that returned from [open].
     * @param image image of review.
     * @param flags Additional operation flags.
     * @return True if image update successfully, false otherwise.
     */
    @AccessOnDependencyThread
    fun updateReviewImage(
        handle: Handle,
        image: Bitmap,
        flags: Int = 0
    ): Boolean
}
