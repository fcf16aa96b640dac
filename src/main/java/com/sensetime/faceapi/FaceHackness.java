/*
 * Wraps a native handle, created from a model path and destroyed in releaseHandle, that scores one
 * face in a raw image and returns the resulting float.
 */
package com.sensetime.faceapi;

import com.beldatec.faceapi.FaceHandleBase;
import com.beldatec.faceapi.FaceLibrary;
import com.beldatec.faceapi.model.CvPixelFormat;
import com.beldatec.faceapi.model.FaceInfo;
import com.beldatec.faceapi.model.FaceOrientation;

public class FaceHackness extends FaceHandleBase {
    public FaceHackness(String strModelPath) {
        mCvFaceHandle = FaceLibrary.cvFaceCreateHackness(strModelPath);
    }

    public float faceHackness(byte[] colorImage, CvPixelFormat cvPixelFormat,
                              int imageWidth, int imageHeight, int imageStride, FaceOrientation faceDirection, FaceInfo faceInfo) {

        // The pixel format and orientation are passed as their integer values, and the native
        // float is returned directly, without a call to checkResultCode.
        return FaceLibrary.cvFaceHackness(
                mCvFaceHandle,
                colorImage, cvPixelFormat.getValue(),
                imageWidth, imageHeight, imageStride,
                faceDirection.getValue(),
                faceInfo,
                mResultCode);
    }

    @Override
    protected void releaseHandle() {
        FaceLibrary.cvFaceDestroyHackness(mCvFaceHandle);
    }
}
