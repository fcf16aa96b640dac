package co.miveza.renderer.render;

import android.opengl.GLES20;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every framebuffer the renderer generates, so the renderer's release can delete them all at
 * once.
 */
public final class FramebufferRegistry {
    private static final String TAG = "FramebufferRegistry";

    /**
     * Framebuffer names registered and not yet released.
     */
    private static final List<Integer> framebuffers = new ArrayList<>();

    private FramebufferRegistry() {
    }

    /**
     * Records a generated framebuffer name.
     *
     * @param framebufferId the name glGenFramebuffers gave
     */
    public static void register(int framebufferId) {
        // Callers on any thread synchronize on the list itself.
        synchronized (framebuffers) {
            framebuffers.add(framebufferId);
        }
    }

    /**
     * Deletes every registered framebuffer and forgets them.
     */
    public static void releaseAll() {
        synchronized (framebuffers) {
            // An empty registry returns without any GL call.
            if (framebuffers.isEmpty()) return;
            int[] ids = new int[framebuffers.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = framebuffers.get(i);
            }
            Log.v(TAG, "releaseAll() - Delete " + ids.length + " framebuffers");
            // This must run on a thread where the GL context that made the framebuffers is
            // current.
            GLES20.glDeleteFramebuffers(ids.length, ids, 0);
            // The list is cleared only after the delete, so each name is deleted once.
            framebuffers.clear();
        }
    }
}
