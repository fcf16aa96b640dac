package com.ixlalor.camera.start;

import android.opengl.GLES20;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the natives of the portrait blur preview (the blur preview class of {@code com.ixlalor.blur},
 * whose library does not ship and is not rebuilt): the person segmentation initializes and runs (the
 * segment is left as given), a render has a handle, its mask texture is a texture named in the current GL
 * context, and processing a texture succeeds without drawing (GL stays Robolectric's).
 */
@Implements(className = "com.ixlalor.blur.OnePlusBlurPreview", isInAndroidSdk = false)
public class HostBlurPreview {

    /** Last render handle. */
    private static final AtomicLong RENDERS = new AtomicLong();

    @Implementation
    protected String nativeAISegGetVersion() {
        return "host";
    }

    @Implementation
    protected int nativeAISegExecute(byte[] image, int orientation, int[] ids, int[] lefts, int[] tops, int[] widths, int[] heights, byte[] segment) {
        // Returns success without writing the segment, which keeps what the caller passed in.
        return 0;
    }

    @Implementation
    protected int nativeAISegInit(String nativePath, String modelPath, int width, int height) {
        return 0;
    }

    @Implementation
    protected int nativeAISegUnInit() {
        return 0;
    }

    @Implementation
    protected long nativeBokehPreviewInit(int width, int height, int segWidth, int segHeight) {
        // Handles count from 1 and are never reused, so each render gets its own and none is 0.
        return RENDERS.incrementAndGet();
    }

    @Implementation
    protected String nativeBokehPreviewGetVersion(long handle) {
        return "host";
    }

    @Implementation
    protected int nativeBokehPreviewDestroy(long handle) {
        return 0;
    }

    @Implementation
    protected int nativeBokehPreviewSetDebug(long handle, boolean isDebug) {
        return 0;
    }

    @Implementation
    protected int nativeBokehPreviewProcess(long handle, int textureIn, int textureMask, int[] textureOut) {
        // Returns success without writing textureOut; the caller's array keeps its values.
        return 0;
    }

    @Implementation
    protected int nativeBokehPreviewSetDebugMask(long handle, boolean isDebugMask) {
        return 0;
    }

    @Implementation
    protected int nativeBokehPreviewGetMaskTexture(long handle, byte[] segment, int segWidth, int segHeight, boolean isEncrypted, int[] textureMask) {
        // Writes a real texture name of the current GL context into textureMask[0], so GL calls on
        // the mask find an existing texture.
        GLES20.glGenTextures(1, textureMask, 0);
        return 0;
    }

    @Implementation
    protected int nativeBokehPreviewSetParam(long handle, int type, float value) {
        return 0;
    }
}
