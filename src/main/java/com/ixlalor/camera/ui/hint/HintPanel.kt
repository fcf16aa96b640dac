package com.ixlalor.camera.ui.hint

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.component.Component

/**
 * Hint panel.
 */
interface HintPanel : Component {

    /**
     * Hint panel state.
     */
    enum class State {
        /**
         * Hidden.
         */
        CLOSED,
        /**
         * Hiding.
         */
        CLOSING,
        /**
         * Shown.
         */
        OPENED,
        /**
         * Showing.
         */
        OPENING
    }

    /**
     * Flag values are bit masks and may be combined with bitwise or.
     */
    companion object {

        /**
         * No animation.
         */
        const val FLAG_IGNORE_ANIMATION = 0x01

        /**
         * Property for state of [HintPanel].
         */
        val PROP_STATE : PropertyKey<State> = PropertyKey("State", State::class.java, HintPanel::class.java, State.OPENED)
    }

    /**
     * Add hint to panel.
     */
    @AccessOnDependencyThread
    fun addHint(hint : Hint) : Handle

    /**
     * Temporary hide hint panel.
     * @param flags Flags, must be combination of [FLAG_IGNORE_ANIMATION].
     * @return Handle to revert state.
     */
    @AccessOnDependencyThread
    fun hide(flags : Int = 0) : Handle

    /**
     * Reserve space for zoom control.
     * @param flags Flags, must be combination of [FLAG_IGNORE_ANIMATION].
     * @return Handle to revert state.
     */
    @AccessOnDependencyThread
    fun reserveSpaceForZoomControl(flags : Int = 0) : Handle
}
