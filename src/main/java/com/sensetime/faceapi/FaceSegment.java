/*
 * Declares a handle type whose constructor ignores the model path and whose trackFace and
 * releaseHandle bodies are empty. It creates no native handle, writes nothing to segmentImage and
 * releases nothing.
 */
package com.sensetime.faceapi;

import com.beldatec.faceapi.FaceHandleBase;
import com.beldatec.faceapi.model.CvPixelFormat;
import com.beldatec.faceapi.model.FaceOrientation;

public class FaceSegment extends FaceHandleBase {

    private static final String TAG = "FaceSegment";
    private static final boolean DEBUG = true;

    public FaceSegment(String strModelPath) {
    }

    public void trackFace(byte[] colorImage, CvPixelFormat cvPixelFormat,
                          int imageWidth, int imageHeight,
                          FaceOrientation faceDirection, byte[] segmentImage) {
    }

    @Override
    protected void releaseHandle() {
    }
}
