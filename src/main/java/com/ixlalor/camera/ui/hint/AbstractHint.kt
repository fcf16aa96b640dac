package com.ixlalor.camera.ui.hint

import android.view.LayoutInflater
import android.view.View
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.threading.DispatcherBaseObject
import com.ixlalor.threading.UniqueDispatcherOperation

/**
 * Base implementation of [Hint].
 *
 * @param onePlusCamera Camera instance.
 * @param role Hint role.
 * @param priority Hint priority.
 */
abstract class AbstractHint(protected val onePlusCamera: OnePlusCamera, override val role: Hint.Role, override val priority: Hint.Priority = Hint.Priority.NORMAL) : DispatcherBaseObject(), Hint {

    companion object {
        /**
         * Flag to indicate no animation to show/hide view.
         */
        const val FLAG_NO_ANIMATION = 0x1
        // Private constants.
        private const val DURATION_FADE_IN_ANIMATION = 150L
        private const val DURATION_FADE_OUT_ANIMATION = 150L
    }

    private var isViewAdded: Boolean = false
    /**
     * Flags apply to the next visibility update only; each setVisibility call replaces them.
     */
    private var targetFlags: Int = 0;
    private var targetVisibility: Boolean = false;
    /**
     * Unique operation, so several setVisibility or add/remove calls in a row collapse into one
     * updateVisibility run that reads only the latest target values.
     */
    private val updateVisibilityOperation = UniqueDispatcherOperation(dispatcher, ::updateVisibility)

    override val view: View by lazy {
        onCreateView(LayoutInflater.from(onePlusCamera.context))
    }

    /**
     * Initialize.
     */
    init {
        addCallback(Hint.PROP_STATE, { _, _, e ->
        onStateChanged(e.oldValue, e.newValue)
        })
    }

    override fun notifyViewAdded( ) {
        isViewAdded = true
        updateVisibilityOperation.invoke()
    }

    override fun notifyViewRemoved( ) {
        isViewAdded = false
        updateVisibilityOperation.invoke()
    }

    /**
     * Create view of this hint.
     *
     * @param inflater LayoutInflater used to inflate view.
     *
     * @return View of this hint.
     */
    protected abstract fun onCreateView(inflater: LayoutInflater) : View

    /**
     * Show or hide view with animation.
     *
     * @param visible True to show view, false to hide view.
     * @param flags Flags to overwrite default behavior.
     */
    protected fun setVisibility(visible: Boolean, flags: Int = 0 ) {
        targetVisibility = visible
        targetFlags = flags
        updateVisibilityOperation.invoke()
    }

    /**
     * Called when Hint state changed.
     *
     * @param oldState Old state.
     * @param newState New state.
     */
    protected open fun onStateChanged(oldState: Hint.State, newState: Hint.State) {}

    /**
     * Update visibility of hint view.
     */
    private fun updateVisibility() {
        // check whether view is added
        if (!isViewAdded) {
            //abort reveal if its view not added
            setReadOnly(Hint.PROP_STATE, Hint.State.CLOSED)
            // Without an attached view the hint can never open, so state is forced to CLOSED and
            // the view hidden regardless of the requested visibility.
            view.visibility = View.GONE
            return
        }

        // get animation flag
        val noAnimation = (targetFlags and FLAG_NO_ANIMATION) != 0

        // based on visibility
        if (targetVisibility) {
            if (!noAnimation) {
                when (state) {
                    Hint.State.CLOSED -> {
                        // change view visibility and alpha
                        view.visibility = View.VISIBLE
                        // Alpha starts at 0 so the 150 ms fade-in runs from fully transparent;
                        // without it a previously hidden view could appear instantly.
                        view.alpha = 0f
                    }
                    // Cancelling a running fade-out keeps the current alpha, so the fade-in
                    // resumes from wherever the hint had faded to instead of jumping back to zero.
                    Hint.State.CLOSING -> view.animate().cancel()
                    else -> return
                }
                // start fade-in animation
                setReadOnly(Hint.PROP_STATE, Hint.State.OPENING)
                view.animate()
                        .alpha(1f)
                        .setDuration(DURATION_FADE_IN_ANIMATION)
                        .withEndAction {
                            // OPENED is set only when the fade finishes; a later cancel() skips
                            // this action, leaving state to the next updateVisibility.
                            setReadOnly(Hint.PROP_STATE, Hint.State.OPENED)
                        }
                        .start()
            } else {
                // update view for showing
                when (state) {
                    Hint.State.CLOSED -> view.visibility = View.VISIBLE
                    // Any running fade is stopped so its end action cannot later overwrite the
                    // OPENED state set below.
                    Hint.State.CLOSING,
                    Hint.State.OPENING -> view.animate().cancel()
                    else -> return
                }
                // update state
                view.alpha = 1f
                setReadOnly(Hint.PROP_STATE, Hint.State.OPENED)
            }
        } else {
            if (!noAnimation) {
                when (state) {
                    Hint.State.OPENED -> view.alpha = 1f
                    // Interrupting a fade-in starts the fade-out from its partial alpha, so
                    // reversing mid-animation shows no jump.
                    Hint.State.OPENING -> view.animate().cancel()
                    else -> return
                }
                // start fade-out animation
                setReadOnly(Hint.PROP_STATE, Hint.State.CLOSING)
                view.animate()
                        .alpha(0f)
                        .setDuration(DURATION_FADE_OUT_ANIMATION)
                        .withEndAction {
                            // GONE is applied only after the fade ends, otherwise the view would
                            // vanish before it faded out.
                            view.visibility = View.GONE
                            setReadOnly(Hint.PROP_STATE, Hint.State.CLOSED)
                        }
                        .start()
            } else {
                // update view for hidding
                when (state) {
                    Hint.State.OPENING,
                    Hint.State.CLOSING -> view.animate().cancel()
                    // Already closed; redoing the hide would change nothing. OPENED falls through
                    // to be hidden at once.
                    Hint.State.CLOSED -> return
                    else -> {}
                }
                // update state
                view.alpha = 0f
                view.visibility = View.GONE
                setReadOnly(Hint.PROP_STATE, Hint.State.CLOSED)
            }
        }
    }

}
