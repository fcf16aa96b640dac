package com.ixlalor.camera.start;

import static com.ixlalor.camera.start.HostNativeMemory.UNSAFE;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import sun.misc.Unsafe;

/**
 * Stand-in for the watermark function of the app's camera library ({@code OPWatermarkCameraImpl.applyWatermark},
 * the library does not ship): it blends a watermark image (NV21 followed by its alpha laid out as NV21, at
 * the given address) into an NV21 picture, given by its native image handle ({@link HostImageNatives}: the
 * image's format, size and planes placed at the handle's address), at the given bounds, as the C function
 * does. A handle with no NV21 picture behind it fails.
 */
@Implements(className = "com.ixlalor.camera.hardware.camera2.wrappers.watermark.OPWatermarkCameraImpl")
public class HostWatermarkNatives {

    @Implementation
    protected static boolean applyWatermark(long pictureHandle, long watermark, int left, int top, int right, int bottom) {
        Object content = HostNativeMemory.content(pictureHandle);
        Object[] image = content instanceof Object[] ? (Object[]) content : null;
        // The image is [format, width, height, planes]; only a single-plane NV21 picture with a
        // nonzero watermark address is handled.
        if (image == null || watermark == 0 || (Integer) image[0] != ImageFormat.NV21 || ((ByteBuffer[]) image[3]).length != 1)
            return false;
        int w = (Integer) image[1];
        int h = (Integer) image[2];
        Rect bounds = new Rect(left, top, right, bottom);
        // Three bytes per pixel of the bounds: 1.5 for NV21 and 1.5 for its alpha laid out as
        // NV21; 100x50 bounds read 15000 bytes.
        byte[] mark = new byte[bounds.width() * bounds.height() * 3];
        UNSAFE.copyMemory(null, watermark, mark, Unsafe.ARRAY_BYTE_BASE_OFFSET, mark.length);
        // A duplicate, so rewinding and reading leave the image's own buffer position as it was.
        ByteBuffer plane = ((ByteBuffer[]) image[3])[0].duplicate();
        // A whole NV21 picture: 640x480 is 460800 bytes.
        byte[] nv21 = new byte[w * h * 3 / 2];
        plane.rewind();
        plane.get(nv21);
        // On a failed blend the picture's plane is left untouched.
        if (!HostPictureProcessingService.blend(nv21, w, h, mark, bounds))
            return false;
        plane.rewind();
        plane.put(nv21);
        return true;
    }
}
