/*
 * Wraps a native blur library with a face detector to blur and brighten an image around the
 * detected faces. The static detector is created by createImageBlur and released by
 * destroyImageBlur, so every process call made before creation or after destruction returns null.
 * Each process call detects faces, turns each face rectangle into x, y, width and height arrays
 * plus an orientation-derived rotation, and then calls either the uniform or the four-value
 * gradual native blur. Bitmaps are copied through an RGBA byte buffer into a new bitmap, while
 * NV21 frames are passed to the native call as the same array and returned.
 */
package com.sensetime.blur;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import com.beldatec.faceapi.FaceDetect;
import com.beldatec.faceapi.model.CvPixelFormat;
import com.beldatec.faceapi.model.FaceConfig;
import com.beldatec.faceapi.model.FaceInfo;
import com.beldatec.faceapi.model.FaceOrientation;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class STBlurImage {

    private static final String TAG = "STBlurImage";
    /**
     * Public type code; setParam forwards whatever int type it gets to the native library
     * unchanged.
     */
    public static final int ST_BLUR_PARAM_TYPE_EREA_RATIO = 0x1001;
    /**
     * Shared by all calls; it is non-null only between createImageBlur and destroyImageBlur, and
     * both processing paths check it first.
     */
    private static FaceDetect mDetect;
    // 是否打印人脸检测的logcat日志
    private static boolean DEBUG = true;
    /**
     * 设置license
     */
    public static int initLicense(String license) {
        // The license string is converted with the platform default charset, and a null license
        // throws NullPointerException here.
        return BlurImageLibrary.initLicense(license.getBytes());
    }


    /**
     * 初始化图像模糊SDK（包含人脸检测）
     *
     * @return 错误码
     */
    public static int createImageBlur() {
        return createImageBlur(null);
    }

    /**
     * 初始化图像模糊SDK（包含人脸检测）
     *
     * @param modelPath 模型路径
     * @return 错误码
     */
    public static int createImageBlur(String modelPath) {

        // The detector is built with null arguments and the default resize config; modelPath
        // reaches only the native library below.
        mDetect = new FaceDetect(null, FaceConfig.FaceImageResize.DEFAULT_CONFIG, null);


        return BlurImageLibrary.createImageBlur(modelPath);
    }

    /**
     * 反初始化并释放资源
     */
    public static int destroyImageBlur() {

        // The null check makes repeated destroy calls harmless on the Java side, while the native
        // destroy is still called each time.
        if (mDetect != null) {
            mDetect.release();
            mDetect = null;
        }
        return BlurImageLibrary.destroyImageBlur();
    }
    public static Bitmap processBitmap(Bitmap bitmap,float blurStrength,float lightnessStrength){
        return processBitmap(bitmap, blurStrength, lightnessStrength, FaceOrientation.UP);
    }

    public static Bitmap processBitmap(Bitmap bitmap,float blurStrength,float lightnessStrength,
                                       FaceOrientation orientation){
        return processBitmap(bitmap, blurStrength, lightnessStrength,
                null,orientation);
    }
    public static Bitmap processBitmap(Bitmap bitmap,float[] gradualBlurStrength,float lightnessStrength,
                                       FaceOrientation orientation){
        // The 0 is a placeholder, because a non-null gradual array sends processing down the
        // gradual branch, which never reads blurStrength.
        return processBitmap(bitmap, 0, lightnessStrength,
                gradualBlurStrength,orientation);
    }

        /**
         * 添加特效到bitmap
         * @param blurStrength:模糊强度
         * @param gradualBlurStrength:一维数组，四个元素，
         *如果为null则不显示渐变，模糊强度使用blurStrength
         * @param lightnessStrength:亮度强度
         * @return 处理后的bitmap，未检测到人脸时为null
         */
    private static Bitmap processBitmap(Bitmap bitmap,float blurStrength,float lightnessStrength,
                                       float[] gradualBlurStrength,FaceOrientation orientation){
        Bitmap dst = null;

        if (mDetect == null) {
            Log.e(TAG,"ImageBlur not init !");
            return dst;
        }

        // An UNKNOWN orientation is rejected before detection because the rotation below is
        // derived from the orientation value.
        if(orientation.getValue() == FaceOrientation.UNKNOWN.getValue()){
            Log.e(TAG,"Image rotation error !");
            return dst;
        }

        // 人脸检测
        FaceInfo[] faces = mDetect.detect(bitmap, orientation);

        // No faces, or a null result, means no blur at all, and the caller gets null instead of
        // the original bitmap.
        if (faces != null && faces.length > 0) {

            for (int i=0 ;i<faces.length;i++){
                Log.d(TAG,"faceInfos["+i+"]:"+faces[i].faceRect);
            }
            int num = faces.length;

            Rect[] faceRects = copyRects(faces);

            int[] faceXs = new int[num];
            int[] faceYs = new int[num];
            int[] faceWidths = new int[num];
            int[] faceHeights = new int[num];
            float[] faceAngles = new float[num];

            for (int i = 0; i < num; i++) {

                // The x origin is shifted by width times the sine of yaw/180; for example, yaw 0
                // leaves x equal to the rectangle's left edge.
                faceXs[i] = (int)(faceRects[i].left + faceRects[i].width()* Math.sin(faces[i].yaw/180.0f));
                faceYs[i] = faceRects[i].top;

                faceWidths[i] = faceRects[i].width();
                faceHeights[i] = faceRects[i].height();

                if (DEBUG) {
                    Log.d(TAG, "faceRects: x=" + faceXs[i] + ", y=" + faceYs[i] + ", w=" + faceWidths[i] + ", h=" + faceHeights[i]);
                }
            }

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // For an orientation value of 2^k this yields k*90; for example, a value of 4 gives
            // log10(4)/log10(2) = 2, so the rotation is 180.
            int rotation = (int) (Math.log10(orientation.getValue()) / Math.log10(2))*90;
            Log.d(TAG,"rotation:"+rotation);
            dst = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The buffer size assumes four bytes per pixel with rows packed at width, matching
            // ARGB_8888; a bitmap whose pixel data is larger will not fit in it.
            ByteBuffer buffer = ByteBuffer.allocate(width * height * 4);
            ((Buffer) buffer).rewind();
            // The copy moves the buffer position to the end of the written pixels, and its backing
            // array is what the native call then processes in place.
            bitmap.copyPixelsToBuffer(buffer);

            int errorCode = 0;
            long pts = System.currentTimeMillis();
            // A null array selects uniform blur, and exactly four values select gradual blur; any
            // other length skips both native calls and leaves errorCode at 0.
            if(gradualBlurStrength == null){
                errorCode = BlurImageLibrary.blurImage(buffer.array(), CvPixelFormat.RGBA8888.getValue(), width, height,
                        width, height, rotation, num, faceXs, faceYs, faceWidths, faceHeights, faceAngles,
                        blurStrength, lightnessStrength);
            } else if (gradualBlurStrength.length == 4){
                errorCode = BlurImageLibrary.blurImageGradual(buffer.array(), CvPixelFormat.RGBA8888.getValue(), width, height,
                        width, height, rotation, num, faceXs, faceYs, faceWidths, faceHeights, faceAngles,
                        gradualBlurStrength, lightnessStrength);
                for(int i = 0;i<gradualBlurStrength.length;i++){
                   Log.d(TAG,"bitmap gradualBlurStrength["+i+"]"+gradualBlurStrength[i]);
                }
            } else{
                Log.e(TAG,"blurImage gradualBlurStrength param error!!");
            }
            if(DEBUG)Log.d(TAG,"blurImage width:"+width+" height:"+height+"cost time:"+
                    (System.currentTimeMillis()-pts)+"ms");

            // A nonzero code is only logged, so dst is still filled from the buffer and returned.
            if (errorCode != 0) {
                Log.e(TAG,"blurImage processBitmap error!! ret=" + errorCode);
            }

            ((Buffer) buffer).rewind();
            // The rewind just above is required because the earlier copy left the position at the
            // end, and copying from there would read past the pixels. When the gradual array has
            // the wrong length, this step produces an unblurred copy of the input.
            dst.copyPixelsFromBuffer(buffer);
        } else {
            dst = null;
            Log.e(TAG, "doProcessBlur: face = null !");
        }
        return dst;
    }
    public static byte[] processNV21(byte[] yuv, int width, int height, float blurStrength,float lightnessStrength){
        return processNV21(yuv, width, height, blurStrength, lightnessStrength, FaceOrientation.UP);
    }
    public static byte[] processNV21(byte[] yuv, int width, int height, float blurStrength,float lightnessStrength,
                                    FaceOrientation orientation){
        return processNV21(yuv, width, height, blurStrength, lightnessStrength, null, orientation);
    }
    public static byte[] processNV21(byte[] yuv, int width, int height, float[] gradualBlurStrength,float lightnessStrength,
                                    FaceOrientation orientation){
        return processNV21(yuv, width, height, 0, lightnessStrength, gradualBlurStrength, orientation);
    }
    /**
     * 添加特效到nv21
     * @param blurStrength:模糊强度
     * @param gradualBlurStrength:一维数组，四个元素，
     *                                                    如果为null则不显示渐变，模糊强度使用blurStrength
     * @param lightnessStrength:亮度强度
     * @return 原地处理后的yuv数据，未检测到人脸时为null
     */
    private static byte[] processNV21(byte[] yuv, int width, int height, float blurStrength,float lightnessStrength,
                                     float[]gradualBlurStrength, FaceOrientation orientation){
        byte[]dst = null;

        if (mDetect == null) {
            Log.e(TAG,"ImageBlur not init !");
            return dst;
        }

        if(orientation.getValue() == FaceOrientation.UNKNOWN.getValue()){
            Log.e(TAG,"Image rotation error !");
            return dst;
        }

        // 人脸检测
        FaceInfo[] faces = mDetect.detect(yuv, CvPixelFormat.NV21, width, height, width, orientation);

        if (faces != null && faces.length > 0) {
            int num = faces.length;

            Rect[] faceRects = copyRects(faces);

            int[] faceXs = new int[num];
            int[] faceYs = new int[num];
            int[] faceWidths = new int[num];
            int[] faceHeights = new int[num];
            float[] faceAngles = new float[num];

            for (int i = 0; i < num; i++) {

                // Computed the same way as in the bitmap path, so both entry points report
                // identical face boxes for the same detections.
                faceXs[i] = (int)(faceRects[i].left + faceRects[i].width()* Math.sin(faces[i].yaw/180.0f));
                faceYs[i] = faceRects[i].top;
                faceWidths[i] = faceRects[i].width();
                faceHeights[i] = faceRects[i].height();

                if (DEBUG) {
                    Log.d(TAG, "faceRects: x=" + faceXs[i] + ", y=" + faceYs[i] + ", w=" + faceWidths[i] + ", h=" + faceHeights[i]);
                }
            }

            int rotation = (int) (Math.log10(orientation.getValue()) / Math.log10(2))*90;
            int errorCode = 0;
            // The same branch rules as the bitmap path apply here, but the native call writes
            // straight into the caller's yuv array.
            if(gradualBlurStrength == null){
                errorCode = BlurImageLibrary.blurImage(yuv, CvPixelFormat.NV21.getValue(), width, height,
                        width, height, rotation, num, faceXs, faceYs, faceWidths, faceHeights, faceAngles,
                        blurStrength, lightnessStrength);
            } else if (gradualBlurStrength.length == 4){
                errorCode = BlurImageLibrary.blurImageGradual(yuv, CvPixelFormat.NV21.getValue(), width, height,
                        width, height, rotation, num, faceXs, faceYs, faceWidths, faceHeights, faceAngles,
                        gradualBlurStrength, lightnessStrength);
                for(int i = 0;i<gradualBlurStrength.length;i++){
                    Log.d(TAG,"yuv gradualBlurStrength["+i+"]"+gradualBlurStrength[i]);
                }
            } else{
                Log.e(TAG,"blurImage gradualBlurWeight param error!!");
            }
            // The returned array is the caller's own array, not a copy, so the input frame itself
            // holds the blurred result even when errorCode is nonzero or the gradual array length
            // is wrong.
            dst = yuv;
            if (errorCode != 0) {
                Log.e(TAG,"blurImage processBitmap error!! ret=" + errorCode);
            }
        } else {
            // As in the bitmap path, no faces yields null, although the yuv array has not been
            // touched.
            dst = null;
            Log.e(TAG, "doProcessBlur: face = null !");
        }
        return dst;
    }
    // 复制人脸矩形位置
    private static Rect[] copyRects(FaceInfo[] faceInfos) {

        Rect[] rect = new Rect[faceInfos.length];
        for (int i = 0; i < rect.length; i++) {
            // Each Rect is copied so that the later reads of left, top, width and height work on
            // separate objects rather than on the detector's own FaceInfo rectangles.
            rect[i] = new Rect(faceInfos[i].faceRect);
        }

        return rect;
    }
    /**
     * 设置参数
     */
    public static int setParam(int type,float value){
        return BlurImageLibrary.setParam(type,value);
    }

    /**
     * 图像处理库的版本信息
     */
    public static String getVersion(){
        return BlurImageLibrary.getVersion();
    }
    /**
     * 设置调试日志开关
     */
    public static int setDebug(boolean debug){
        // The Java-side flag controls the per-face and timing logs in both process paths, while
        // the native call applies the same switch inside the library.
        DEBUG = debug;
        return BlurImageLibrary.setDebug(debug);
    }
}
