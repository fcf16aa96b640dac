/*
 * Runs a stored action once the application's animation hint falls back to NORMAL or below the
 * hint given at construction. hintChangedCB watches PROP_ANIMATION_HINT, and closing the handle,
 * directly or through complete, removes that callback in onClose.
 */
package com.ixlalor.camera

import com.ixlalor.base.Handle
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.isInvalid
import com.ixlalor.camera.ui.AnimationHint

/**
 * Represents a handle to keep executing action after animations.
 */
internal class ActionAfterAnimationsHandle<TResult>(private val app: OnePlusCameraApp, val hint: AnimationHint, val action: ()->TResult) : Handle("ActionAfterAnimations") {

    /**
     * Complete the handle.
     */
    fun complete() {
        this.closeDirectly()
    }

    /**
     * Called when handle closing.
     */
    override fun onClose(flags: Int) {
        this.app.removeCallback(OnePlusCameraApp.PROP_ANIMATION_HINT, hintChangedCB)
    }

    // Callback for animation hint changed.
    val hintChangedCB: PropertyChangedCallback<AnimationHint> by lazy {
        PropertyChangedCallback<AnimationHint> { _, _, e ->
            if (e.newValue == AnimationHint.NORMAL || e.newValue < this.hint) {
                this.app.dispatcher.post {
                    if (this.isInvalid)
                        return@post
                    val currentHint = this.app.animationHint
                    if (currentHint == AnimationHint.NORMAL || currentHint < this.hint) {
                        this.app.removeCallback(OnePlusCameraApp.PROP_ANIMATION_HINT, hintChangedCB)
                        this.complete()
                        this.action()
                    }
                }
            }
        }
    }
}
