/*
 * Clears the horizontal translation of a holder's item view, returning it to its laid-out
 * position.
 */
package com.ixlalor.camera.ui.actionpanel

private class ResetTranslationRunnable(private val holder: OOS11PrimaryActionPanelImpl.ItemViewHolder<*>) : Runnable {
    override fun run() {
        holder.view.translationX = 0f
    }
}
