package com.ixlalor.camera.start;

import android.graphics.Canvas;
import android.graphics.ImageFormat;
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
import java.util.Map;
import javax.imageio.ImageIO;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the JPEG data the camera HAL writes into a picture reader: Robolectric's image reader
 * counts the buffers posted to its surface, but its images have no planes. The host session posts a
 * real JPEG of the reader's size to the reader's surface for each still capture targeting it
 * ({@link #post}); the image acquired for it hands that JPEG out as its one plane, as a device's does.
 */
@Implements(className = "android.media.ImageReader$SurfaceImage")
public class HostPictureImage extends ShadowImageReader.ShadowSurfaceImage {

    /** Class of the surfaces of Robolectric's image readers. */
    private static final String READER_SURFACE_CLASS = ShadowImageReader.class.getName() + "$FakeSurface";

    /** JPEG data posted to each reader and not yet acquired, in order. */
    private static final Map<ImageReader, Deque<byte[]>> POSTED = new IdentityHashMap<>();

    /** The image. */
    @RealObject
    private Image image;

    /** Planes of the image, once made. */
    private Image.Plane[] planes;

    /**
     * Post a JPEG picture to the given surface if it is the surface of a JPEG image reader, as the
     * camera device writes a still capture into its picture stream.
     * @param surface Target surface of a capture request.
     * @return Whether a picture was posted.
     */
    public static boolean post(Surface surface) {
        if (surface == null || !READER_SURFACE_CLASS.equals(surface.getClass().getName()))
            return false;
        ShadowImageReader shadowReader = ReflectionHelpers.getField(surface, "this$0");
        ImageReader reader = ReflectionHelpers.getField(shadowReader, "imageReader");
        if (reader == null || reader.getImageFormat() != ImageFormat.JPEG)
            return false;
        byte[] jpeg = jpeg(reader.getWidth(), reader.getHeight());
        synchronized (POSTED) {
            POSTED.computeIfAbsent(reader, r -> new ArrayDeque<>()).add(jpeg);
        }
        Canvas canvas = surface.lockCanvas(null);
        surface.unlockCanvasAndPost(canvas);
        return true;
    }

    /**
     * The planes of the image: the JPEG posted for it, in one plane.
     * @return Planes.
     */
    @Implementation
    protected Image.Plane[] getPlanes() {
        if (this.planes == null) {
            byte[] jpeg;
            synchronized (POSTED) {
                Deque<byte[]> queue = POSTED.get(ReflectionHelpers.<ImageReader>callInstanceMethod(this.image, "getReader"));
                jpeg = queue != null ? queue.poll() : null;
            }
            if (jpeg == null)
                jpeg = new byte[0];
            this.planes = new Image.Plane[] { plane(this.image, ByteBuffer.wrap(jpeg)) };
        }
        return this.planes.clone();
    }

    // A plane of the image over the given data (a JPEG plane has no strides).
    private static Image.Plane plane(Image image, ByteBuffer data) {
        try {
            Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            Constructor<?> c = planeClass.getDeclaredConstructor(image.getClass(), int.class, int.class, ByteBuffer.class);
            c.setAccessible(true);
            return (Image.Plane) c.newInstance(image, 0, 0, data);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No image plane", e);
        }
    }

    // A plain grey JPEG of the given size.
    private static byte[] jpeg(int width, int height) {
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
}
