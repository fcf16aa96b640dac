package com.ixlalor.camera.start;

import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.hardware.camera2.CaptureRequest;
import android.location.Location;
import android.media.ExifInterface;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import javax.imageio.ImageIO;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the picture data the camera HAL writes into a picture reader: Robolectric's image reader
 * counts the buffers posted to its surface, but its images have no planes. The host session posts a
 * picture of the reader's size to the reader's surface for each still capture targeting it
 * ({@link #post}): into a JPEG reader a real JPEG (plain grey) whose EXIF holds the request's location and
 * orientation, as a camera writes them, handed out as the image's one plane;
 * into a YUV_420_888 reader a frame whose luma is a grey ramp from dark on the left to light on the
 * right (neutral chroma), handed out as three planes as a device's: Y (pixel stride 1), then U and V
 * interleaved in one buffer (pixel stride 2, row stride the width). The host session also posts one for
 * each frame of a repeating request targeting the reader. The pictures of images closed unread are dropped.
 */
@Implements(className = "android.media.ImageReader$SurfaceImage")
public class HostPictureImage extends ShadowImageReader.ShadowSurfaceImage {

    /** Class of the surfaces of Robolectric's image readers. */
    private static final String READER_SURFACE_CLASS = ShadowImageReader.class.getName() + "$FakeSurface";

    /** Pictures posted to each reader and not yet acquired, in order: the planes' buffers. */
    private static final Map<ImageReader, Deque<ByteBuffer[]>> POSTED = new IdentityHashMap<>();

    /** The image. */
    @RealObject
    private Image image;

    /** Planes of the image, once made. */
    private Image.Plane[] planes;

    /**
     * Post a picture to the given surface if it is the surface of a JPEG or YUV_420_888 image reader,
     * as the camera device writes a frame into its picture stream.
     * @param surface Target surface of a capture request.
     * @param request The capture request.
     * @return Whether a picture was posted.
     */
    public static boolean post(Surface surface, CaptureRequest request) {
        // Reader surfaces are recognised by class name, as the fake surface class is not public.
        if (surface == null || !READER_SURFACE_CLASS.equals(surface.getClass().getName()))
            return false;
        // "this$0" is the reference an inner class keeps to its enclosing instance, here the
        // reader's shadow.
        ShadowImageReader shadowReader = ReflectionHelpers.getField(surface, "this$0");
        ImageReader reader = ReflectionHelpers.getField(shadowReader, "imageReader");
        if (reader == null)
            return false;
        ByteBuffer[] picture;
        if (reader.getImageFormat() == ImageFormat.JPEG)
            picture = new ByteBuffer[] { ByteBuffer.wrap(exif(jpeg(reader.getWidth(), reader.getHeight()), request)) };
        else if (reader.getImageFormat() == ImageFormat.YUV_420_888)
            picture = yuv(reader.getWidth(), reader.getHeight());
        else
            return false;
        // The IdentityHashMap is not thread-safe, so every access holds its lock.
        synchronized (POSTED) {
            // The picture is queued before the buffer is posted, so an image acquired because of
            // the post finds its picture.
            POSTED.computeIfAbsent(reader, r -> new ArrayDeque<>()).add(picture);
        }
        Canvas canvas = surface.lockCanvas(null);
        surface.unlockCanvasAndPost(canvas);
        // pictures of images acquired and closed unread (acquireLatestImage() skips them) are dropped: one
        // beyond the buffers not acquired and the images open is kept (an image may be in its acquiring)
        long held = ReflectionHelpers.<AtomicLong>getField(shadowReader, "availableBuffers").get()
                + ReflectionHelpers.<List<?>>getField(shadowReader, "openedImages").size() + 1;
        synchronized (POSTED) {
            Deque<ByteBuffer[]> queue = POSTED.get(reader);
            while (queue.size() > held)
                queue.poll();
        }
        return true;
    }

    /**
     * The planes of the image: those of the picture posted for it (none posted: one empty plane).
     * @return Planes.
     */
    @Implementation
    protected Image.Plane[] getPlanes() {
        if (this.planes == null) {
            ByteBuffer[] picture;
            synchronized (POSTED) {
                Deque<ByteBuffer[]> queue = POSTED.get(ReflectionHelpers.<ImageReader>callInstanceMethod(this.image, "getReader"));
                picture = queue != null ? queue.poll() : null;
            }
            // An image with no picture gets one empty plane rather than none.
            if (picture == null)
                picture = new ByteBuffer[] { ByteBuffer.allocate(0) };
            int width = this.image.getWidth();
            this.planes = new Image.Plane[picture.length];
            for (int i = 0; i < picture.length; i++) {
                // a JPEG plane has no strides; a YUV frame's Y plane has pixel stride 1, U and V 2
                int pixelStride = picture.length == 1 ? 0 : i == 0 ? 1 : 2;
                this.planes[i] = plane(this.image, picture.length == 1 ? 0 : width, pixelStride, picture[i]);
            }
        }
        // A copy is returned, so callers cannot change the cached array.
        return this.planes.clone();
    }

    // A plane of the image over the given data.
    private static Image.Plane plane(Image image, int rowStride, int pixelStride, ByteBuffer data) {
        try {
            Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            // As an inner class, the plane's constructor takes the enclosing image first.
            Constructor<?> c = planeClass.getDeclaredConstructor(image.getClass(), int.class, int.class, ByteBuffer.class);
            c.setAccessible(true);
            return (Image.Plane) c.newInstance(image, rowStride, pixelStride, data);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No image plane", e);
        }
    }

    // A YUV_420_888 frame of the given size in direct buffers, as a device's: Y a grey ramp from dark
    // (left) to light (right), chroma neutral, V and U interleaved in one buffer.
    private static ByteBuffer[] yuv(int width, int height) {
        byte[] y = new byte[width * height];
        for (int x = 0; x < width; x++)
            y[x] = (byte) (16 + x * 219 / width);
        for (int r = 1; r < height; r++)
            System.arraycopy(y, 0, y, r * width, width);
        // Half a byte per pixel holds one V and one U byte for each 2x2 block. For example, 4x2
        // pixels give VUVU.
        byte[] vu = new byte[width * height / 2];
        java.util.Arrays.fill(vu, (byte) 128);
        ByteBuffer chroma = ByteBuffer.allocateDirect(vu.length).put(vu);
        // V starts at byte 0 and U at byte 1 of the same memory, each read with pixel stride 2.
        // Each view is length - 1 bytes long and ends on its own last sample.
        ByteBuffer v = chroma.duplicate().position(0).limit(vu.length - 1);
        ByteBuffer u = chroma.duplicate().position(1);
        // The Y buffer is rewound after the put so it reads from the start. Each slice starts its
        // view at position 0.
        return new ByteBuffer[] { ByteBuffer.allocateDirect(y.length).put(y).rewind(), u.slice(), v.slice() };
    }

    // A plain grey JPEG of the given size.
    private static byte[] jpeg(int width, int height) {
        // RGB without alpha, as ImageIO's JPEG writer expects.
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = picture.createGraphics();
        g.setColor(java.awt.Color.GRAY);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(picture, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException("JPEG not written", e);
        }
        return out.toByteArray();
    }

    // The JPEG with the request's location (JPEG_GPS_LOCATION) and orientation (JPEG_ORIENTATION, in
    // degrees) in its EXIF, as a camera writes them.
    private static byte[] exif(byte[] jpeg, CaptureRequest request) {
        Location location = request.get(CaptureRequest.JPEG_GPS_LOCATION);
        Integer orientation = request.get(CaptureRequest.JPEG_ORIENTATION);
        // With neither value set, the JPEG is returned without EXIF.
        if (location == null && orientation == null)
            return jpeg;
        try {
            TiffOutputSet exif = new TiffOutputSet();
            if (location != null)
                exif.setGpsInDegrees(location.getLongitude(), location.getLatitude());
            if (orientation != null) {
                int[] tags = { ExifInterface.ORIENTATION_NORMAL, ExifInterface.ORIENTATION_ROTATE_90,
                        ExifInterface.ORIENTATION_ROTATE_180, ExifInterface.ORIENTATION_ROTATE_270 };
                // JPEG_ORIENTATION is a multiple of 90. For example, 270 gives index 3,
                // ROTATE_270, and 360 wraps to normal.
                exif.getOrCreateRootDirectory().add(TiffTagConstants.TIFF_TAG_ORIENTATION, (short) tags[(orientation / 90) % 4]);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Only the EXIF segment is rewritten; the image data is not encoded again.
            new ExifRewriter().updateExifMetadataLossless(jpeg, out, exif);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException("EXIF not written", e);
        }
    }
}
