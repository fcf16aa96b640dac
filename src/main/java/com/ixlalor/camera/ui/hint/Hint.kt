package com.ixlalor.camera.ui.hint

import android.view.View
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.ThreadSafe
import com.ixlalor.threading.DispatcherObject

/**
 * Hint to be appeared on CameraUI.
 */
interface Hint : DispatcherObject, PropertySource {

    /**
     * Priority of hint.
     */
    enum class Priority {
        /**
         * High priority.
         */
        HIGH,
        /**
         * Normal priority.
         */
        NORMAL,
        /**
         * Low priority.
         */
        LOW
    }

    /**
     * Hint role.
     */
    enum class Role {
        /**
         * Top-most hint.
         */
        TOP_MOST,
        /**
         * Normal hint.
         */
        NORMAL,
        /**
         * Temporary hint.
         */
        TEMPORARY
    }

    /**
     * Hint state.
     */
    enum class State {
        /**
         * Closed.
         */
        CLOSED,
        /**
         * Closing.
         */
        CLOSING,
        /**
         * Opened.
         */
        OPENED,
        /**
         * Opening.
         */
        OPENING,
    }

    /**
     * The default value is CLOSED, so a hint that never set its state reads as closed.
     */
    companion object {
        /**
         * Property for [State].
         */
        val PROP_STATE : PropertyKey<State> = PropertyKey("State", State::class.java, Hint::class.java, State.CLOSED)
    }

    /**
     * Priority of this hint.
     */
    @ThreadSafe
    val priority : Priority

    /**
     * Role of this hint.
     */
    @ThreadSafe
    val role : Role

    /**
     * Hint content view.
     */
    @AccessOnDependencyThread
    val view : View

    /**
     * Called when view has been added into container.
     */
    @AccessOnDependencyThread
    fun notifyViewAdded()

    /**
     * Called when view has been removed from container.
     */
    @AccessOnDependencyThread
    fun notifyViewRemoved()
}
