/*
 * Runs a native face-attribute model over one detected face and returns a FaceAttrInfo. The Bitmap
 * overload converts the image to ARGB_8888, fills a BGRA byte buffer, and passes it to the
 * byte-array overload. The int[] and byte[] overloads call FaceLibrary with the handle created in
 * the constructor and hand the status written to mResultCode to checkResultCode. releaseHandle
 * destroys that same native handle.
 */
package com.beldatec.faceapi;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.beldatec.faceapi.model.CvPixelFormat;
import com.beldatec.faceapi.model.FaceAttrInfo;
import com.beldatec.faceapi.model.FaceInfo;
import com.beldatec.faceapi.utils.ColorConvertUtil;

public class FaceAttribute extends FaceHandleBase {

    private static final String TAG = "FaceAttribute";
    private static final boolean DEBUG = true;

    public FaceAttribute(String modelPath) {
        init(modelPath);
    }

    private void init(String modelPath) {
        // An empty or null model path throws before any native handle is created, so mCvFaceHandle
        // is never assigned in that case.
        if (TextUtils.isEmpty(modelPath)) {
            throw new RuntimeException("attribute model path is null!");
        }
        mCvFaceHandle = FaceLibrary.cvFaceCreateAttribute(modelPath);
    }


    public FaceAttrInfo attribute(Bitmap image, FaceInfo faceinfo) {
        return attribute(image, faceinfo, null);
    }

    /**
     * combuf lets a caller reuse one buffer across frames; when it is null, a buffer is obtained
     * from createBufferIfNeed instead.
     */
    public FaceAttrInfo attribute(Bitmap image, FaceInfo faceinfo,byte[] combuf) {
        if (image != null && !image.isRecycled()) {
            // The BGRA conversion and the width*4 stride assume 4 bytes per pixel, so other
            // configs are copied to ARGB_8888 first.
            if (image.getConfig() != Bitmap.Config.ARGB_8888) {
                image = image.copy(Bitmap.Config.ARGB_8888, false);
            }
            byte[] buffer = combuf;
            if (buffer==null) {
                buffer = createBufferIfNeed(image.getWidth(), image.getHeight());
            }
            else {
                // A supplied buffer must hold exactly 4 bytes per pixel, for example 640x480 needs
                // 1,228,800 bytes; any other length throws.
                if (buffer.length != image.getWidth() * image.getHeight() * 4) {
                    throw new RuntimeException("detect buffer is illegal !");
                }
            }
            ColorConvertUtil.getBGRADataFromBitmap(image, buffer);
            // The row stride is width*4 because the buffer is tightly packed BGRA with no row
            // padding.
            return attribute(buffer,
                    CvPixelFormat.BGRA8888,image.getWidth(),image.getHeight(),image.getWidth()*4,faceinfo);
        } else {
            // A null or recycled Bitmap is logged and yields null rather than an exception.
            Log.w(TAG, "image is null or Recycled");
            return null;
        }
    }

    public FaceAttrInfo attribute(int[] data, CvPixelFormat PixelFormat, int width , int height, int stride, FaceInfo face) {
        FaceAttrInfo fattr = FaceLibrary.cvFaceAttributeInts(mCvFaceHandle, data, PixelFormat.getValue(), width, height,
                stride, face, mResultCode);
        checkResultCode(mResultCode[0]);
        return fattr;
    }

    public FaceAttrInfo attribute(byte[] data, CvPixelFormat PixelFormat, int width , int height, int stride, FaceInfo face) {
        FaceAttrInfo fattr = FaceLibrary.cvFaceAttributeBytes(mCvFaceHandle, data, PixelFormat.getValue(), width, height,
                stride, face, mResultCode);
        checkResultCode(mResultCode[0]);
        return fattr;
    }

    @Override
    protected void releaseHandle() {
        FaceLibrary.cvFaceDestroyAttribute(mCvFaceHandle);
    }
}
