/*
 * Extracts face feature vectors and compares pairs of them through a native verify handle that is
 * created from a model path and destroyed in releaseHandle. The Bitmap overloads convert the image
 * to ARGB_8888, unpack it into a BGRA byte buffer and delegate to the byte-array overload. Each
 * native call leaves its status in mResultCode[0], and that status is passed to checkResultCode
 * before the result is returned.
 */
package com.sensetime.faceapi;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.beldatec.faceapi.FaceHandleBase;
import com.beldatec.faceapi.FaceLibrary;
import com.beldatec.faceapi.model.CvPixelFormat;
import com.beldatec.faceapi.model.FaceInfo;
import com.beldatec.faceapi.utils.ColorConvertUtil;

public class FaceVerify extends FaceHandleBase {

    private static final String TAG = "FaceVerify";
    private static final boolean DEBUG = true;

    public FaceVerify(String strModelPath) {
        init(strModelPath);
    }

    private void init(String strModelPath) {
        // A null or empty path is rejected before the native handle is created.
        if(TextUtils.isEmpty(strModelPath)){
            throw new RuntimeException("verify model path is null!");
        }

        mCvFaceHandle = FaceLibrary.cvFaceCreateVerify(strModelPath);
    }

    public byte[] getFeature(Bitmap bitmap, FaceInfo faceInfo){
        return getFeature(bitmap,faceInfo,null);
    }

    public byte[] getFeature(Bitmap bitmap, FaceInfo faceInfo, byte[] buffer){
        byte[] bytFeature = null;

        if (null != bitmap && !bitmap.isRecycled()) {
            // A non-ARGB_8888 bitmap is copied; if the copy is null, the original bitmap stays in
            // use.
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

            // The stride is width*4 bytes per row, which matches the packed BGRA buffer.
            bytFeature = getFeature(
                    buffer, CvPixelFormat.BGRA8888,
                    bitmap.getWidth(), bitmap.getHeight(),
                    bitmap.getWidth() * 4,
                    faceInfo);
        }else{
            // A null or recycled bitmap only logs a warning, so the method returns null.
            Log.w(TAG,"image is null or Recycled");
        }
        return bytFeature;
    }

    public byte[] getFeature(int[] colorImage, CvPixelFormat cvPixelFormat, int imageWidth, int imageHeight, int imageStride, FaceInfo faceInfo) {
        byte[] bytFeature = FaceLibrary.cvFaceGetFeatureInts(
                mCvFaceHandle,
                colorImage, cvPixelFormat.getValue(),
                imageWidth, imageHeight, imageStride,
                faceInfo,
                mResultCode
        );

        checkResultCode(mResultCode[0]);

        return bytFeature;
    }

    public byte[] getFeature(byte[] colorImage, CvPixelFormat cvPixelFormat, int imageWidth, int imageHeight, int imageStride, FaceInfo faceInfo) {
        byte[] bytFeature = FaceLibrary.cvFaceGetFeatureBytes(
                mCvFaceHandle,
                colorImage, cvPixelFormat.getValue(),
                imageWidth, imageHeight, imageStride,
                faceInfo,
                mResultCode
        );

        checkResultCode(mResultCode[0]);

        return bytFeature;
    }

    /**
     * Scores two features with the same handle and returns the native float once its status has
     * been checked.
     */
    public float compareFeature(byte[] bytFeature1, byte[] bytFeature2) {
        float fResult = FaceLibrary.cvFaceCompareFeature(
                mCvFaceHandle,
                bytFeature1, bytFeature2,
                mResultCode
        );

        checkResultCode(mResultCode[0]);

        return fResult;
    }

    @Override
    protected void releaseHandle() {
        FaceLibrary.cvFaceDestroyVerify(mCvFaceHandle);
    }
}
