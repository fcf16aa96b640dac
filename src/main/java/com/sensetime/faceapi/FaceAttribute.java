/*
 * Computes face attributes for one detected face by passing image pixels and a FaceInfo to a
 * native attribute handle. The constructor creates that handle from a model file, and
 * releaseHandle destroys it. The Bitmap overloads convert the image to ARGB_8888, unpack it into a
 * BGRA byte buffer and delegate to the byte-array overload. Both array overloads call the native
 * library, then pass the status left in mResultCode[0] to checkResultCode.
 */
package com.sensetime.faceapi;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.beldatec.faceapi.FaceHandleBase;
import com.beldatec.faceapi.FaceLibrary;
import com.beldatec.faceapi.model.CvPixelFormat;
import com.beldatec.faceapi.model.FaceAttrInfo;
import com.beldatec.faceapi.model.FaceInfo;
import com.beldatec.faceapi.utils.ColorConvertUtil;

public class FaceAttribute extends FaceHandleBase {

    private static final String TAG = "FaceAttribute";
    private static final boolean DEBUG = true;

    public FaceAttribute(String strModelPath) {
        init(strModelPath);
    }

    private void init(String strModelPath) {
        // A null or empty path fails here, before any native handle is created.
        if(TextUtils.isEmpty(strModelPath)){
            throw new RuntimeException("attribute model path is null!");
        }

        mCvFaceHandle = FaceLibrary.cvFaceCreateAttribute(strModelPath);
    }

    public FaceAttrInfo attribute(Bitmap bitmap, FaceInfo faceInfo){
        return attribute(bitmap,faceInfo,null);
    }

    public FaceAttrInfo attribute(Bitmap bitmap, FaceInfo faceInfo,byte[] buffer){
        FaceAttrInfo faceAttrInfo = null;

        if (null != bitmap && !bitmap.isRecycled()) {
            // Other configs are copied to ARGB_8888; if the copy returns null, the original bitmap
            // is used unchanged.
            if (bitmap.getConfig() != Bitmap.Config.ARGB_8888){
                Bitmap converted = bitmap.copy(Bitmap.Config.ARGB_8888,false);
                if (converted != null) {
                    bitmap = converted;
                }
            }

            if (buffer == null){
                buffer = createBufferIfNeed(bitmap.getWidth(),bitmap.getHeight());
            }else if (buffer.length != bitmap.getWidth()*bitmap.getHeight() * 4){
                throw new RuntimeException("detect buffer is illegal !");
            }

            ColorConvertUtil.getBGRADataFromBitmap(bitmap,buffer);

            // The stride is the byte width of one packed row, so a bitmap 640 pixels wide gives
            // 2560 bytes.
            faceAttrInfo = attribute(
                    buffer, CvPixelFormat.BGRA8888,
                    bitmap.getWidth(), bitmap.getHeight(),
                    bitmap.getWidth() * 4,
                    faceInfo
            );

        }else{
            // A null or recycled bitmap is not treated as an error: the method logs a warning and
            // returns null.
            Log.w(TAG,"image is null or Recycled");
        }
        return faceAttrInfo;
    }

    public FaceAttrInfo attribute(int[] colorImage, CvPixelFormat cvPixelFormat, int imageWidth, int imageHeight, int imageStride, FaceInfo faceInfo) {
        FaceAttrInfo faceAttrInfo = FaceLibrary.cvFaceAttributeInts(
                mCvFaceHandle,
                colorImage,cvPixelFormat.getValue(),
                imageWidth, imageHeight, imageStride,
                faceInfo,
                mResultCode
        );

        checkResultCode(mResultCode[0]);

        return faceAttrInfo;
    }

    public FaceAttrInfo attribute(byte[] colorImage, CvPixelFormat cvPixelFormat, int imageWidth, int imageHeight, int imageStride, FaceInfo faceInfo) {

        FaceAttrInfo faceAttrInfo = FaceLibrary.cvFaceAttributeBytes(
                mCvFaceHandle,
                colorImage, cvPixelFormat.getValue(),
                imageWidth, imageHeight, imageStride,
                faceInfo,
                mResultCode
        );

        checkResultCode(mResultCode[0]);

        return faceAttrInfo;
    }

    @Override
    protected void releaseHandle() {
        FaceLibrary.cvFaceDestroyAttribute(mCvFaceHandle);
    }
}
