/*
 * Function object that keeps a previous and a new OperationState, passes both to a
 * PreviewStateReceiver's onPreviewStateChanged, and always returns true.
 */
package com.ixlalor.camera.next.hardware

import com.ixlalor.camera.next.hardware.wrappers.PreviewStateReceiver

internal class PreviewStateChangedNotifier(private val prevState:OperationState, private val newState:OperationState) : (PreviewStateReceiver<*>) -> Boolean
{
    override fun invoke(it: PreviewStateReceiver<*>): Boolean
    {
        it.onPreviewStateChanged(prevState, newState)
        return true
    }
}
