/*
 * Turns a click on the secondary button into a short press. Nothing happens while the primary
 * button is pressed or a secondary press handle is still held. Otherwise it presses, then posts an
 * INPUT-priority task that closes the handle.
 */
package com.ixlalor.camera.ui

import android.view.View
import com.ixlalor.base.close
import com.ixlalor.base.isInvalid
import com.ixlalor.threading.DispatcherPriority

internal class SecondaryButtonClickListener(captureBar: CaptureBarImpl) : View.OnClickListener {

    // Private members.
    private val captureBar = captureBar

    override fun onClick(v: View?) {
        if (!captureBar.isPrimaryButtonPressed && this.captureBar.defaultSecondaryButtonPressingHandle.isInvalid()) {
            // press secondary button
            this.captureBar.defaultSecondaryButtonPressingHandle = this.captureBar.pressSecondaryButton()
            this.captureBar.dispatcher.post(DispatcherPriority.INPUT, {
                this.captureBar.defaultSecondaryButtonPressingHandle.close()
            })
        }
    }
}
