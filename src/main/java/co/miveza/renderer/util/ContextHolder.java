package co.miveza.renderer.util;

import co.miveza.renderer.entities.Context;

/**
 * The render context the renderer set up last, for code that has no context passed to it.
 */
public final class ContextHolder {
    /**
     * The current render context; set by the renderer's setup.
     */
    public static Context context;

    /**
     * The holder is only a static field and has no instances.
     */
    private ContextHolder() {
    }
}
