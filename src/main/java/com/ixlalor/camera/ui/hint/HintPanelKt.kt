@file:JvmName("HintPanelKt")

package com.ixlalor.camera.ui.hint

import com.ixlalor.base.AccessOnDependencyThread

/**
 * Check whether [HintPanel] is animating or not.
 */
@AccessOnDependencyThread
val HintPanel.isAnimating : Boolean
    get() = this.get(HintPanel.PROP_STATE) == HintPanel.State.OPENING || this.get(HintPanel.PROP_STATE) == HintPanel.State.CLOSING


/**
 * Check whether [HintPanel] is completely visible or not.
 */
@AccessOnDependencyThread
val HintPanel.isCompletelyVisible : Boolean
    get() = this.get(HintPanel.PROP_STATE) == HintPanel.State.OPENED


/**
 * Check whether [HintPanel] is invisible or not.
 */
@AccessOnDependencyThread
val HintPanel.isInvisible : Boolean
    get() = this.get(HintPanel.PROP_STATE) == HintPanel.State.CLOSED


/**
 * Check whether [HintPanel] is visible or not.
 */
@AccessOnDependencyThread
val HintPanel.isVisible : Boolean
    get() = !isInvisible
