package com.ixlalor.camera.start;

import static com.ixlalor.camera.start.HostNativeMemory.UNSAFE;

import java.nio.ByteBuffer;
import sun.misc.Unsafe;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the image functions of the app's camera library ({@code CameraNext}, which does not
 * ship), loaded on the vendor's phone with the metadata functions ({@link HostCameraMetadata}): they
 * work on image memory by address, as the C functions do, here through the JVM's access to native
 * memory. Flips and row padding removal ({@code ImageKt}) move rows and pixels; the conversions
 * ({@link Conversion}) convert YUV planes to NV21 or RGBA and RGBA to NV21 (BT.601, full range, as
 * JFIF). A native image handle is anonymous memory ({@link HostNativeMemory}) with the image's format, size,
 * planes and strides placed at it, which the watermark function reads ({@link HostWatermarkNatives}).
 */
@Implements(className = "com.ixlalor.camera.next.media.ImageKt")
public class HostImageNatives {

    @Implementation
    protected static long createNativeImageHandleInternal(int format, int width, int height, long timestamp,
            ByteBuffer[] buffers, int[] fileDescriptors, int[] pixelStrides, int[] rowStrides) {
        // One byte is allocated only to give the handle an address at which the description is
        // placed.
        long handle = HostNativeMemory.allocateAnonymous(1);
        // The watermark function reads this order. The timestamp and file descriptors are not
        // kept.
        HostNativeMemory.place(handle, new Object[] { format, width, height, buffers, pixelStrides, rowStrides });
        return handle;
    }

    @Implementation
    protected static void destroyNativeImageHandleInternal(long handle) {
        HostNativeMemory.freeAnonymous(handle);
    }

    @Implementation
    protected static boolean verticalFlip(int rowCount, int rowStride, long src, long dest) {
        // The whole source is copied out first, so src and dest may be the same memory.
        byte[] rows = new byte[rowCount * rowStride];
        UNSAFE.copyMemory(null, src, rows, Unsafe.ARRAY_BYTE_BASE_OFFSET, rows.length);
        for (int r = 0; r < rowCount; r++)
            UNSAFE.copyMemory(rows, Unsafe.ARRAY_BYTE_BASE_OFFSET + (long) (rowCount - 1 - r) * rowStride, null, dest + (long) r * rowStride, rowStride);
        return true;
    }

    @Implementation
    protected static boolean horizontalFlip(int pixelsPerRow, int pixelStride, int rowCount, int rowStride, long src, long dest) {
        // Each row is buffered before it is written back, so an in-place flip works row by row.
        byte[] row = new byte[pixelsPerRow * pixelStride];
        for (int r = 0; r < rowCount; r++) {
            UNSAFE.copyMemory(null, src + (long) r * rowStride, row, Unsafe.ARRAY_BYTE_BASE_OFFSET, row.length);
            for (int x = 0; x < pixelsPerRow; x++)
                UNSAFE.copyMemory(row, Unsafe.ARRAY_BYTE_BASE_OFFSET + (long) (pixelsPerRow - 1 - x) * pixelStride, null, dest + (long) r * rowStride + (long) x * pixelStride, pixelStride);
        }
        return true;
    }

    @Implementation
    protected static boolean removeRowPadding(long src, long dest, int width, int height, int pixelStride, int srcRowStride) {
        for (int r = 0; r < height; r++)
            UNSAFE.copyMemory(src + (long) r * srcRowStride, dest + (long) r * width * pixelStride, (long) width * pixelStride);
        return true;
    }

    // A byte of memory as 0..255.
    private static int at(long address) {
        return UNSAFE.getByte(address) & 0xff;
    }

    // A colour component in 0..255.
    private static byte clamp(double value) {
        // The value is rounded first, then clamped, so 255.6 gives 255 and -3 gives 0.
        return (byte) Math.max(0, Math.min(255, (int) Math.round(value)));
    }

    /** Stand-in for the camera library's format conversions ({@code ImageFormatConversion}). */
    @Implements(className = "com.ixlalor.camera.next.media.ImageFormatConversion")
    public static class Conversion {

        @Implementation
        protected static void nativeMultiPlaneYuvToNV21(int width, int height, long y, int yPixelStride, int yRowStride, long u, int uPixelStride,
                int uRowStride, long v, int vPixelStride, int vRowStride, long result) {
            // NV21 is width*height Y bytes followed by V,U pairs, one pair per 2x2 block. For 4x2
            // that is 8 Y bytes then 4 VU bytes.
            long out = result;
            for (int r = 0; r < height; r++) {
                for (int x = 0; x < width; x++)
                    UNSAFE.putByte(out++, UNSAFE.getByte(y + (long) r * yRowStride + (long) x * yPixelStride));
            }
            // With an odd width or height, the last chroma column or row is dropped.
            for (int r = 0; r < height / 2; r++) {
                for (int x = 0; x < width / 2; x++) {
                    UNSAFE.putByte(out++, UNSAFE.getByte(v + (long) r * vRowStride + (long) x * vPixelStride));
                    UNSAFE.putByte(out++, UNSAFE.getByte(u + (long) r * uRowStride + (long) x * uPixelStride));
                }
            }
        }

        @Implementation
        protected static void nativeMultiPlaneYuvToRgba(int width, int height, long y, int yPixelStride, int yRowStride, long u, int uPixelStride,
                int uRowStride, long v, int vPixelStride, int vRowStride, long result) {
            long out = result;
            for (int r = 0; r < height; r++) {
                for (int x = 0; x < width; x++) {
                    int l = at(y + (long) r * yRowStride + (long) x * yPixelStride);
                    // Chroma is subsampled 2x2 and centred on 128.
                    int cb = at(u + (long) (r / 2) * uRowStride + (long) (x / 2) * uPixelStride) - 128;
                    int cr = at(v + (long) (r / 2) * vRowStride + (long) (x / 2) * vPixelStride) - 128;
                    // Full-range BT.601: l = 128 with cb = cr = 0 gives grey (128, 128, 128).
                    UNSAFE.putByte(out++, clamp(l + 1.402 * cr));
                    UNSAFE.putByte(out++, clamp(l - 0.344136 * cb - 0.714136 * cr));
                    UNSAFE.putByte(out++, clamp(l + 1.772 * cb));
                    // Alpha is always opaque.
                    UNSAFE.putByte(out++, (byte) 255);
                }
            }
        }

        @Implementation
        protected static void nativeRgbaToNV21(int width, int height, long rgba, int rowStride, long result) {
            // The VU plane starts right after the Y plane.
            long vu = result + (long) width * height;
            for (int r = 0; r < height; r++) {
                for (int x = 0; x < width; x++) {
                    long p = rgba + (long) r * rowStride + x * 4L;
                    int red = at(p), green = at(p + 1), blue = at(p + 2);
                    UNSAFE.putByte(result + (long) r * width + x, clamp(0.299 * red + 0.587 * green + 0.114 * blue));
                    if (r % 2 == 0 && x % 2 == 0) {
                        // Each VU row is width bytes long, with the pair at x and x+1 for even x.
                        // It takes the top-left pixel of the block, without averaging.
                        long c = vu + (long) (r / 2) * width + x;
                        // V comes before U. White gives V = U = 128.
                        UNSAFE.putByte(c, clamp(0.5 * red - 0.418688 * green - 0.081312 * blue + 128));
                        UNSAFE.putByte(c + 1, clamp(-0.168736 * red - 0.331264 * green + 0.5 * blue + 128));
                    }
                }
            }
        }
    }
}
