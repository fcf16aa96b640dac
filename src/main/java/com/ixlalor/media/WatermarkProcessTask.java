package com.ixlalor.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import com.ixlalor.base.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Special image processing task to add watermark on image.
 */
public class WatermarkProcessTask extends ImageProcessTask {

    private static final String TAG = WatermarkProcessTask.class.getSimpleName();

    // Variables.
    private Rect watermarkBounds;
    private ImageFormat watermarkImageFormat;
    private String watermarkFilePath;

    /**
     * Initialize new WatermarkProcessTask instance.
     *
     * @param pictureId Picture identifier.
     * @param watermarkFilePath Watermark file path.
     * @param watermarkBounds Watermark boundary.
     * @param watermarkImageFormat {@link ImageFormat} of watermark image.
     */
    public WatermarkProcessTask(@NonNull String pictureId, String watermarkFilePath, Rect watermarkBounds, ImageFormat watermarkImageFormat) {
        // Width and height of -1 are passed on to the base task as they are; the NV21 path hands
        // them to the combine step unchanged, so callers using NV21 need the other constructor.
        this(pictureId, -1, -1, watermarkFilePath, watermarkBounds, watermarkImageFormat);
    }

    /**
     * Initialize new WatermarkProcessTask instance.
     *
     * @param pictureId Picture identifier.
     * @param width Picture width.
     * @param height Picture height.
     * @param watermarkFilePath Watermark file path.
     * @param watermarkBounds Watermark boundary.
     * @param watermarkImageFormat {@link ImageFormat} of watermark image.
     */
    public WatermarkProcessTask(@NonNull String pictureId, int width, int height, String watermarkFilePath, Rect watermarkBounds, ImageFormat watermarkImageFormat) {
        super(pictureId, width, height);
        this.watermarkBounds = watermarkBounds;
        this.watermarkFilePath = watermarkFilePath;
        this.watermarkImageFormat = watermarkImageFormat;
        // Both formats read from a file path before processing, and the PNG path throws in
        // onProcess when the input image path is missing.
        this.setIsFilePathRequiredBeforeProcessing(true);
    }

    @Override
    protected ProcessedImage onProcess(ProcessedImage input) {
        // check parameter
        if (this.watermarkFilePath == null
                || this.watermarkBounds == null
                || this.watermarkImageFormat == null) {
            // Any missing watermark setting leaves the image untouched instead of failing, so a
            // partly configured task passes images through.
            return input;
        }
        // The first switch only validates input per format; unsupported formats return the input
        // before any timing or logging starts.
        switch (this.watermarkImageFormat) {
            case NV21:
                // NV21 draws into the input byte array itself, so without data there is nothing to
                // return.
                if (input == null || input.data == null)
                    return null;
                break;
            case PNG:
                String inputImagePath = this.getInputImageFilePath();
                if (inputImagePath == null)
                    throw new IllegalStateException("Setup input image first before processing watermark task in PNG mode");
                break;
            default:
                return input;
        }

        Log.d(TAG, "onProcess() - Process [Start], picture id : ", this.getPictureId());
        long startTime = SystemClock.elapsedRealtime();

        // prepare result
        byte[] resultData = null;
        ImageFormat resultFormat = null;

        // process
        switch (this.watermarkImageFormat) {
            case NV21:
                resultData = this.processNV21Wateramark(input.data, this.getWidth(), this.getHeight(), this.watermarkFilePath, this.watermarkBounds);
                resultFormat = ImageFormat.NV21;
                break;
            case PNG:
                // prepare options
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // ARGB_8888 and a mutable bitmap are needed because a Canvas can only draw into a
                // mutable bitmap.
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                options.inMutable = true;
                // check original image
                Bitmap orginalImage = BitmapFactory.decodeFile(this.getInputImageFilePath(), options);
                if (orginalImage == null) {
                    Log.w(TAG, "onProcess() - Input image is not found");
                    // With no decoded input, resultData stays null and the original input is
                    // returned below.
                    break;
                }
                // check watermark image
                Bitmap watermarkImage = BitmapFactory.decodeFile(this.watermarkFilePath, options);
                if (watermarkImage != null) {
                    Canvas canvas = new Canvas(orginalImage);
                    // draw watermark on original image
                    canvas.drawBitmap(watermarkImage, new Rect(0,0, watermarkImage.getWidth(), watermarkImage.getHeight()), this.watermarkBounds, null);
                    Log.d(TAG, "onProcess() - Watermark draw : ", this.getPictureId());
                }
                else {
                    Log.w(TAG, "onProcess() - Watermark is not found : " + this.watermarkFilePath);
                }
                // output as JPEG
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // The PNG path always outputs JPEG at quality 90, even when the watermark could
                // not be decoded.
                orginalImage.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                resultData = stream.toByteArray();
                resultFormat = ImageFormat.JPEG;
                break;
        }

        // log
        long processTime = SystemClock.elapsedRealtime() - startTime;
        Log.d(TAG, "onProcess() - Process [End], picture id : ", this.getPictureId(), ", spent ", processTime, " ms");

        // return result
        if (resultData == null) {
            Log.e(TAG, "onProcess() - Result is empty");
            // A failed process falls back to the unmodified input rather than null.
            return input;
        }
        return new ProcessedImage(resultData, resultFormat);
    }

    /**
     * Process NV21 of original image for drawing watermark which is in YUVA format
     * @param originBaseImage The original image byte array in NV21 format
     * @param originImageWidth The original image width
     * @param originImageHeight The original image height
     * @param watermarkImagePath The path for the watermark image
     * @param watermarkBounds The rect size to draw watermark image
     * @return The NV21 image array with watermark image drawn
     */
    private byte[] processNV21Wateramark(byte[] originBaseImage, int originImageWidth, int originImageHeight,
                                        String watermarkImagePath, Rect watermarkBounds) {
        byte[] watermarkImageArray = null;
        byte[] watermarkAlphaArray = null;

        if (originBaseImage == null) {
            Log.w(TAG, "processNV21Wateramark() - Input is empty");
            return null;
        }

        // read image
        int bufferLength = Math.round(watermarkBounds.width() * watermarkBounds.height() * 1.5f);
        watermarkImageArray = new byte[bufferLength];
        watermarkAlphaArray = new byte[bufferLength];
        try (final InputStream is = new FileInputStream(watermarkImagePath)) {
            // The return value of read() is not checked, so a short file leaves trailing zero
            // bytes in the buffers.
            is.read(watermarkImageArray, 0, bufferLength);
            is.read(watermarkAlphaArray, 0, bufferLength);
        }
        catch (Throwable e) {
            Log.e(TAG, "processNV21Wateramark() - Error to read watermark", e);
            return null;
        }
        // Both arrays were allocated above, so this branch is never taken.
        if (watermarkImageArray == null || watermarkAlphaArray == null) {
            return originBaseImage;
        }

        // combine
        int x = watermarkBounds.left;
        int y = watermarkBounds.top;
        final int srcWidth = watermarkBounds.width();
        final int srcHeight = watermarkBounds.height();
        Log.d(TAG, "processNV21Wateramark()"
                + " - Input : ", originBaseImage,
                ", input size : ", originBaseImage.length,
                ", input width : ", originImageWidth,
                ", input height : ", originImageHeight,
                ", src width : ", srcWidth,
                ", src height : ", srcHeight,
                ", x : ", x,
                ", y : ", y);
        // The watermark is blended into originBaseImage in place; the returned array is the same
        // object as the input data.
        ImageUtils.combineNV21Images(originBaseImage, originImageWidth, originImageHeight,
                watermarkImageArray, watermarkAlphaArray, srcWidth, srcHeight, srcWidth, srcHeight, x, y);

        return originBaseImage;
    }
}
