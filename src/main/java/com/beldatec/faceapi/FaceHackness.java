/*
 * Wraps a native model that scores one face in an image and returns a float. The handle is created
 * from the model path and destroyed in releaseHandle.
 */
package com.beldatec.faceapi;

import com.beldatec.faceapi.model.CvPixelFormat;
import com.beldatec.faceapi.model.FaceInfo;
import com.beldatec.faceapi.model.FaceOrientation;

public class FaceHackness extends FaceHandleBase {
    public FaceHackness(String modelPath) {
        mCvFaceHandle = FaceLibrary.cvFaceCreateHackness(modelPath);
    }

    public float faceHackness(byte[] data, CvPixelFormat fmt, int width, int height, int stride,
                              FaceOrientation orientation,
                              FaceInfo info) {
        // The status is written into mResultCode but not checked here, so callers see only the
        // returned float.
        float result = FaceLibrary.cvFaceHackness(mCvFaceHandle, data, fmt.getValue(), width,
                height, stride, orientation.getValue(), info,
                mResultCode);
        return result;
    }

    @Override
    protected void releaseHandle() {
        FaceLibrary.cvFaceDestroyHackness(mCvFaceHandle);
    }
}
