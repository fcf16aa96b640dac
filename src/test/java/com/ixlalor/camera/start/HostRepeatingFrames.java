package com.ixlalor.camera.start;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;
import android.view.Surface;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the pictures the camera device writes, frame by frame, into the picture readers a
 * repeating request targets (as the vendor's panorama sweep streams its picture stream): the host's
 * session ({@link HostCaptureSession}, which this extends) reports a repeating request's frames and
 * writes pictures for single captures only. On the vendor's phone ({@link VendorPhone}) each frame of
 * a repeating request, once reported, also writes a picture into each JPEG or YUV picture reader among
 * its targets ({@link HostPictureImage}); a plain phone's session is the host's as it is.
 */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
public class HostRepeatingFrames extends HostCaptureSession {

    @Implementation
    @Override
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        if (!VendorPhone.isAsked())
            return super.setRepeatingRequest(request, callback, handler);
        return super.setRepeatingRequest(request, new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureStarted(CameraCaptureSession session, CaptureRequest r, long timestamp, long frameNumber) {
                if (callback != null)
                    callback.onCaptureStarted(session, r, timestamp, frameNumber);
            }

            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest r, TotalCaptureResult result) {
                if (callback != null)
                    callback.onCaptureCompleted(session, r, result);
                for (Surface target : r.getTargets())
                    HostPictureImage.post(target, r);
            }
        }, handler);
    }
}
