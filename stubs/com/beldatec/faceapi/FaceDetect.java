// Stand-in for the SenseTime face SDK's face detector (com.beldatec.faceapi.FaceDetect); its native
// detector does not ship with the app, so no face is ever found.
package com.beldatec.faceapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.beldatec.faceapi.model.CvPixelFormat;
import com.beldatec.faceapi.model.FaceConfig;
import com.beldatec.faceapi.model.FaceInfo;
import com.beldatec.faceapi.model.FaceOrientation;

/**
 * Face detector of the face SDK.
 */
public class FaceDetect extends FaceHandleBase {

    private static final String TAG = "FaceDetect";

    /**
     * Create a detector; without the native library it holds no handle.
     */
    public FaceDetect(Context context, FaceConfig.FaceImageResize imageResize, String modelPath) {
        Log.w(TAG, "FaceDetect() - Native detector not present");
    }

    /**
     * Detect faces in a bitmap; null (no face) since the native detector is not present.
     */
    public FaceInfo[] detect(Bitmap bitmap, FaceOrientation orientation) {
        return null;
    }

    /**
     * Detect faces in an image buffer; null (no face) since the native detector is not present.
     */
    public FaceInfo[] detect(byte[] image, CvPixelFormat format, int width, int height, int stride, FaceOrientation orientation) {
        return null;
    }

    @Override
    protected void releaseHandle() {
    }
}
