package com.ixlalor.camera.start;

import android.opengl.GLES20;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Stand-in for the phone's GL driver behind {@link GLES20}, over Robolectric's ({@link ShadowGLES20}, which
 * this extends and which names frame buffers, textures, shaders and programs): Robolectric's
 * {@code glGenRenderbuffers} leaves the names at 0, so a frame buffer with a depth buffer
 * ({@code com.ixlalor.gl.FrameBuffer}) can't be bound. Here render buffers are named as the driver names
 * them. Nothing is drawn: GL stays Robolectric's.
 */
@Implements(GLES20.class)
public class HostGLES20 extends ShadowGLES20 {

    /** Last render buffer name. */
    private static final AtomicInteger RENDERBUFFERS = new AtomicInteger();

    @Implementation
    protected static void glGenRenderbuffers(int n, int[] renderbuffers, int offset) {
        // Names start at 1 and never repeat within the process, since 0 means no render buffer.
        // With n of 0 nothing is written.
        for (int i = 0; i < n; i++)
            renderbuffers[offset + i] = RENDERBUFFERS.incrementAndGet();
    }
}
