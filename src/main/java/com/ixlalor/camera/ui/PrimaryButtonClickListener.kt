/*
 * Turns a click on the primary button into a short press. It presses only when no press handle is
 * currently held, then posts an INPUT-priority task that closes the handle, so repeated clicks
 * don't stack presses.
 */
package com.ixlalor.camera.ui

import android.view.View
import com.ixlalor.base.close
import com.ixlalor.base.isInvalid
import com.ixlalor.threading.DispatcherPriority

internal class PrimaryButtonClickListener(captureBar: CaptureBarImpl) : View.OnClickListener {

    // Private members.
    private val captureBar = captureBar

    override fun onClick(v: View?) {
        // press primary button and release it later
        if (this.captureBar.defaultPrimaryButtonPressingHandle.isInvalid()) {
            this.captureBar.defaultPrimaryButtonPressingHandle = this.captureBar.pressPrimaryButton()
            // The close runs later on the dispatcher, and it reads the handle field at that time
            // rather than capturing it now.
            this.captureBar.dispatcher.post(DispatcherPriority.INPUT, {
                this.captureBar.defaultPrimaryButtonPressingHandle.close()
            })
        }
    }
}
