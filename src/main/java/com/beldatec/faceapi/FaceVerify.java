/*
 * Wraps a native face verification handle: the constructor creates it from a model path,
 * getFeature turns an image plus face box into a feature byte array, and compareFeature scores two
 * such arrays. Bitmaps are converted to BGRA bytes before they reach the byte-array overload. Each
 * native call reports its status through the shared mResultCode array, which checkResultCode
 * inspects right after. releaseHandle destroys the handle.
 */
package com.beldatec.faceapi;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.beldatec.faceapi.model.CvPixelFormat;
import com.beldatec.faceapi.model.FaceInfo;
import com.beldatec.faceapi.utils.ColorConvertUtil;

public class FaceVerify extends FaceHandleBase {

    private static final String TAG = FaceVerify.class.getSimpleName();

    private static final boolean DEBUG = true;

    public FaceVerify(String model) {
        super();
        init(model);
    }

    private void init(String verifyModel){
        // An empty or null model path throws before any native handle is created.
        if(TextUtils.isEmpty(verifyModel)){
            throw new RuntimeException("verify model path is null!");
        }
        mCvFaceHandle = FaceLibrary.cvFaceCreateVerify(verifyModel);
    }
    /**
     * 提取BGRA图像提取特征信息（注意：人脸坐标需要基于提供BGRA图像)
     */
    public byte[] getFeature(Bitmap image, FaceInfo faceRect) {
        return getFeature(image, faceRect, null);
    }

    public byte[] getFeature(Bitmap image, FaceInfo faceRect, byte[] buffer){
        if(image == null || image.isRecycled()){
            Log.w(TAG, "image is null or Recycled");
            return null;
        }
        // Bitmaps in other configs are copied to ARGB_8888 so the BGRA conversion sees 4 bytes per
        // pixel; if the copy returns null, the original bitmap is kept.
        if (image.getConfig() != Bitmap.Config.ARGB_8888) {
            Bitmap converted = image.copy(Bitmap.Config.ARGB_8888, false);
            if (converted != null) {
                image = converted;
            }
        }
        if(buffer == null){
            buffer = createBufferIfNeed(image.getWidth(), image.getHeight());
        } else if(buffer.length != image.getWidth() * image.getHeight() * 4){
            throw new RuntimeException("detect buffer is illegal !");
        }
        ColorConvertUtil.getBGRADataFromBitmap(image, buffer);
        return getFeature(buffer, CvPixelFormat.BGRA8888, image.getWidth(), image.getHeight(), image.getWidth() * 4, faceRect);
    }
    public byte[] getFeature(int[] buffer, CvPixelFormat pixelFormat, int width, int height, int stride, FaceInfo faceRect){
        byte[] features = FaceLibrary.cvFaceGetFeatureInts(mCvFaceHandle, buffer, pixelFormat.getValue(), width, height, stride, faceRect, mResultCode);
        // The native call leaves its status in mResultCode[0], which is checked here before
        // another call reuses the array.
        checkResultCode(mResultCode[0]);
        return features;
    }
    public byte[] getFeature(byte[] buffer, CvPixelFormat pixelFormat, int width, int height, int stride, FaceInfo faceRect){
        byte[] features = FaceLibrary.cvFaceGetFeatureBytes(mCvFaceHandle, buffer, pixelFormat.getValue(), width, height, stride, faceRect, mResultCode);
        checkResultCode(mResultCode[0]);
        return features;
    }

    /**
     *  对比特征值
     */
    public float compareFeature(byte[] feature0, byte[] feature1) {
        float score = FaceLibrary.cvFaceCompareFeature(mCvFaceHandle, feature0, feature1, mResultCode);
        checkResultCode(mResultCode[0]);
        return score;
    }

    @Override
    protected void releaseHandle() {
        FaceLibrary.cvFaceDestroyVerify(mCvFaceHandle);
    }
}
