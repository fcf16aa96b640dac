package com.ixlalor.base

import android.view.View

/**
 * Interface to indicate given class can provide [View] object.
 */
interface ViewObject<TView : View> {

    /**
     * View object.
     */
    val view: TView
}
