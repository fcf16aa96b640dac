package com.ixlalor.base

/**
 * Predication event args class.
 *
 * @property initialResult The default value when [EventArgs] was created.
 */
class PredicationEventArgs(
        private val initialResult: Boolean): EventArgs() {

    /**
     * Once changed away from initialResult it cannot change back, e.g. initial false, set true,
     * then setting false is ignored.
     */
    var result: Boolean = initialResult
        set(value) {
            if (value != field && value != this.initialResult)
                field = value
        }
}
