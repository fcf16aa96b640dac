// Stand-in for the SenseTime face SDK's handle base class (com.beldatec.faceapi.FaceHandleBase);
// the SDK's own Java part and its native library do not ship with the app.
package com.beldatec.faceapi;

import android.util.Log;

import com.beldatec.faceapi.model.ResultCode;

/**
 * Base of the face SDK wrappers that own one native handle.
 */
public abstract class FaceHandleBase {

    private static final String TAG = "FaceHandleBase";

    /**
     * Native handle owned by this wrapper, 0 when there is none.
     */
    protected long mCvFaceHandle;

    /**
     * Result code written by the last native call.
     */
    protected int[] mResultCode = new int[1];

    /**
     * Pixel buffer reused across calls.
     */
    private byte[] mImageBuffer;

    /**
     * Get a buffer of width*height*4 bytes, reusing the previous one when it has that size.
     */
    protected byte[] createBufferIfNeed(int width, int height) {
        int size = width * height * 4;
        if (mImageBuffer == null || mImageBuffer.length != size) {
            mImageBuffer = new byte[size];
        }
        return mImageBuffer;
    }

    /**
     * Throw when a native call reported a code other than OK.
     */
    protected void checkResultCode(int resultCode) {
        if (resultCode != ResultCode.OK.getValue()) {
            Log.e(TAG, "checkResultCode() - Result code : " + resultCode);
            throw new RuntimeException("result code : " + resultCode);
        }
    }

    /**
     * Release the native handle owned by this wrapper.
     */
    public void release() {
        if (mCvFaceHandle == 0) {
            return;
        }
        releaseHandle();
        mCvFaceHandle = 0;
    }

    /**
     * Free the native handle; called once by release().
     */
    protected abstract void releaseHandle();
}
