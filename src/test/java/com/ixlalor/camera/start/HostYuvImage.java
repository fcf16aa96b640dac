package com.ixlalor.camera.start;

import android.graphics.ImageFormat;
import android.graphics.YuvImage;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the platform's JPEG encoder behind {@link YuvImage#compressToJpeg}: Robolectric's
 * native part writes nothing and reports failure, so the app's encoding of a YUV picture (the
 * unprocessed picture the OP core saves first) saved no file. This one converts the NV21 data to RGB
 * (BT.601, full range, as JFIF) and writes it as a JPEG of the quality asked with the JVM's encoder.
 */
@Implements(YuvImage.class)
public class HostYuvImage {

    @Implementation
    protected static boolean nativeCompressToJpeg(byte[] yuv, int format, int width, int height, int[] offsets, int[] strides,
            int quality, OutputStream stream, byte[] tempStorage) {
        // Any other format reports failure, as Robolectric's did.
        if (format != ImageFormat.NV21)
            return false;
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int[] row = new int[width];
        for (int r = 0; r < height; r++) {
            for (int x = 0; x < width; x++) {
                // One luma byte per pixel, rows strides[0] apart from offsets[0].
                int y = yuv[offsets[0] + r * strides[0] + x] & 0xff;
                // NV21 chroma is one V,U pair per 2x2 block: pixel x=5 on row 3 reads the pair at
                // offsets[1] + strides[1] + 4.
                int c = offsets[1] + (r / 2) * strides[1] + (x / 2) * 2;
                int v = (yuv[c] & 0xff) - 128;
                int u = (yuv[c + 1] & 0xff) - 128;
                // BT.601 full-range coefficients; each channel is clamped since the sums can leave
                // 0..255.
                row[x] = clamp(y + 1.402 * v) << 16 | clamp(y - 0.344136 * u - 0.714136 * v) << 8 | clamp(y + 1.772 * u);
            }
            picture.setRGB(0, r, width, 1, row, 0, width);
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(stream)) {
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            // Quality 0..100 maps to ImageIO's 0..1: 95 becomes 0.95.
            param.setCompressionQuality(quality / 100f);
            writer.setOutput(out);
            writer.write(null, new IIOImage(picture, null, null), param);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            // The writer is released on success and on failure.
            writer.dispose();
        }
    }

    // A colour component in 0..255.
    private static int clamp(double value) {
        // Rounded, then held in range: 270.4 gives 255, -3.2 gives 0.
        return Math.max(0, Math.min(255, (int) Math.round(value)));
    }
}
