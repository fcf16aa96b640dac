/*
 * Declares a FaceHandleBase subclass whose constructor and releaseHandle bodies are empty, so no
 * native handle is created or destroyed and mCvFaceHandle is never assigned here.
 */
package com.beldatec.faceapi;

import com.beldatec.faceapi.model.CvPixelFormat;
import com.beldatec.faceapi.model.FaceOrientation;

public class FaceSegment extends FaceHandleBase {

    private static final String TAG = "FaceSegment";
    private static final boolean DEBUG = true;

    public FaceSegment(String modelPath) {
    }

    /**
     * Not implemented; does nothing.
     */
    public void trackFace(byte[] data, CvPixelFormat fmt, int width, int height,
                          FaceOrientation orientation,
                          byte[] outImage) {
    }

    @Override
    protected void releaseHandle() {
    }
}
