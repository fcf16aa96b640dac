@file:JvmName("OnePlusCameraAppKt")
package com.ixlalor.camera

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.isInvalid
import com.ixlalor.base.verifyAccess
import com.ixlalor.camera.ui.AnimationHint

/**
 * Get [AnimationHint] set on [OnePlusCameraApp].
 */
@ThreadSafe
val OnePlusCameraApp.animationHint: AnimationHint
	get() = get(OnePlusCameraApp.PROP_ANIMATION_HINT)


/**
 * Invoke action after current animations finished.
 * @param hint Minimum animation level which should be finished.
 * @param action Action to invoke.
 * @return Action handle.
 */
@AccessOnDependencyThread
fun <TResult> OnePlusCameraApp.performAfterAnimations(hint: AnimationHint = AnimationHint.LIGHT_WEIGHT, action: () -> TResult): com.ixlalor.base.Handle {

	// verify
	verifyAccess()

	// create handle
	val handle = ActionAfterAnimationsHandle(this, hint, action)

	// invoke action later
	this.dispatcher.post {

		// check handle
		if (handle.isInvalid)
			// The handle was closed before the posted action ran, so the action is skipped.
			return@post

		// check condition
		val curHint = this.animationHint
		// Waits while an animation at or above the requested level runs; NORMAL means nothing is
		// animating. For example, with hint LIGHT_WEIGHT, any heavier current hint defers the
		// action.
		if (curHint != AnimationHint.NORMAL && curHint >= hint)
			this.addCallback(OnePlusCameraApp.PROP_ANIMATION_HINT, handle.hintChangedCB)
		else {
			// Completes the handle before running the action, so a close from inside the action
			// finds it already done.
			handle.complete()
			action()
		}
	}

	// complete
	return handle
}
