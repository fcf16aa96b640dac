package com.ixlalor.camera.start;

import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.Surface;
import android.view.SurfaceHolder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the phone's EGL driver behind {@link EGL14}, over Robolectric's ({@link ShadowEGL14}, which
 * this extends): Robolectric leaves {@code EGL_NO_DISPLAY}, {@code EGL_NO_CONTEXT} and {@code EGL_NO_SURFACE}
 * null (their native class initializer does not run), gives every window surface the same handle and posts
 * nothing when a window surface's buffers are swapped. Here the three constants are the driver's "no"
 * objects (handle 0), each window surface has a handle of its own, and a swap posts the drawn buffer to the
 * window's consumer as the driver does: to a {@link SurfaceTexture} (its frame-available callback), to an
 * image reader, to a RenderScript allocation ({@link HostRenderScript}), or to a recorder's input surface
 * ({@link HostMediaRecorder}, which counts it). No pixels are drawn: GL stays Robolectric's.
 */
@Implements(EGL14.class)
public class HostEGL14 extends ShadowEGL14 {

    /** Next handle of a window surface. */
    private static final AtomicLong NEXT_SURFACE = new AtomicLong(0x1000);

    /** Window (a {@link Surface}, {@link SurfaceHolder} or {@link SurfaceTexture}) of each window surface, by handle. */
    private static final Map<Long, Object> WINDOWS = new HashMap<>();

    /** Set the driver's "no display/context/surface" objects, as the native class initializer does. */
    @Implementation
    protected static void _nativeClassInit() {
        // Handle 0 marks the "no" objects. Created window surfaces start at 0x1000, so they never
        // equal EGL_NO_SURFACE.
        EGL14.EGL_NO_DISPLAY = ReflectionHelpers.callConstructor(EGLDisplay.class, ClassParameter.from(long.class, 0L));
        EGL14.EGL_NO_CONTEXT = ReflectionHelpers.callConstructor(EGLContext.class, ClassParameter.from(long.class, 0L));
        EGL14.EGL_NO_SURFACE = ReflectionHelpers.callConstructor(EGLSurface.class, ClassParameter.from(long.class, 0L));
    }

    @Implementation
    protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attribs, int offset) {
        // The counter is atomic, so surfaces made on different GL threads never share a handle.
        long handle = NEXT_SURFACE.getAndIncrement();
        // HashMap is not thread-safe, and EGL is called from several render threads, so every
        // access holds this lock.
        synchronized (WINDOWS) {
            WINDOWS.put(handle, window);
        }
        return ReflectionHelpers.callConstructor(EGLSurface.class, ClassParameter.from(long.class, handle));
    }

    @Implementation
    protected static boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        synchronized (WINDOWS) {
            // An unknown or already destroyed handle is ignored, and the call still returns true.
            WINDOWS.remove(surface.getNativeHandle());
        }
        return true;
    }

    /** Post the drawn buffer to the consumer of the surface's window. */
    @Implementation
    protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        Object window;
        synchronized (WINDOWS) {
            // A destroyed or unknown surface yields null, which matches no case below, so the swap
            // posts nothing and still succeeds.
            window = WINDOWS.get(surface.getNativeHandle());
        }
        if (window instanceof SurfaceHolder)
            window = ((SurfaceHolder) window).getSurface();
        else if (window instanceof SurfaceTexture)
            window = new Surface((SurfaceTexture) window);
        // A recorder or a RenderScript allocation takes the frame itself. Only other surfaces get
        // a buffer queued through a canvas.
        if (window instanceof Surface && !HostMediaRecorder.post((Surface) window) && !HostRenderScript.post((Surface) window)) {
            Surface target = (Surface) window;
            try {
                // A null dirty rectangle locks the whole surface.
                Canvas canvas = target.lockCanvas(null);
                target.unlockCanvasAndPost(canvas);
            } catch (RuntimeException ex) {
                // the consumer has gone (its surface released): the frame is dropped, as by the driver
            }
        }
        return true;
    }
}
