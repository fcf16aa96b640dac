package com.ixlalor.camera.start;

import android.graphics.ImageDecoder;
import android.util.Size;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the device's image decoder reading a file, as {@code ContentResolver.loadThumbnail()}
 * has it read the image of a media item: Android 12 and later create the decoder of a file by
 * {@code nCreate} with the file descriptor and its length, which Robolectric's image decoder leaves
 * unshadowed (the decoder is null), and ask the size of the image sampled down ({@code nGetSampledSize},
 * unsupported there). This one reads the file as a stream, which Robolectric's decoder reads, and gives
 * the sampled size as the device's decoder does: each side divided by the sample size.
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false, minSdk = 28)
public class HostImageDecoder extends ShadowImageDecoder {

    /** Size of the image of each decoder made here, by its native pointer. */
    private static final Map<Long, Size> SIZES = new ConcurrentHashMap<>();

    /**
     * Create a decoder of the image in a file.
     * @param fd File, at the image's start.
     * @param length Length of the image, or -1 to the file's end.
     * @param preferAnimation True to prefer an animated image.
     * @param source Source of the decoder.
     * @return Decoder.
     * @throws IOException If the image can't be read.
     */
    @Implementation
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source source) throws IOException {
        // The descriptor is read as a stream from its current position, and length is not used.
        // The 16 KiB array is the stream's read buffer.
        ImageDecoder decoder = ShadowImageDecoder.nCreate(new FileInputStream(fd), new byte[16 * 1024], preferAnimation, source);
        // If no decoder is made, no size is recorded, and nGetSampledSize falls back to
        // Robolectric's.
        if (decoder != null) {
            // Sizes are keyed by native pointer, which is all that nGetSampledSize and nClose
            // receive.
            SIZES.put(ReflectionHelpers.<Long>getField(decoder, "mNativePtr"),
                    new Size(ReflectionHelpers.<Integer>getField(decoder, "mWidth"), ReflectionHelpers.<Integer>getField(decoder, "mHeight")));
        }
        return decoder;
    }

    /**
     * Size of the image sampled down.
     * @param nativePtr Native pointer of the decoder.
     * @param sampleSize Sample size.
     * @return Size.
     */
    @Implementation
    protected static Size nGetSampledSize(long nativePtr, int sampleSize) {
        Size size = SIZES.get(nativePtr);
        if (size == null)
            return ShadowImageDecoder.nGetSampledSize(nativePtr, sampleSize);
        // Integer division with each side at least 1: 4000x3000 at sample size 8 gives 500x375,
        // and 3x3 at 4 gives 1x1.
        return new Size(Math.max(1, size.getWidth() / sampleSize), Math.max(1, size.getHeight() / sampleSize));
    }

    /**
     * Close a decoder.
     * @param nativePtr Native pointer of the decoder.
     */
    @Implementation
    protected static void nClose(long nativePtr) {
        // Removed when closed, so the map holds only open decoders.
        SIZES.remove(nativePtr);
        ShadowImageDecoder.nClose(nativePtr);
    }
}
