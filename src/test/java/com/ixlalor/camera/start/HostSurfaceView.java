package com.ixlalor.camera.start;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the display's compositor behind a {@link SurfaceView}: Robolectric's surface holder
 * has no {@link Surface} ({@code getSurface()} returns null), while a device's holder hands out the
 * window surface the camera draws its preview into. This one hands out a surface over a
 * {@link SurfaceTexture}, so the camera layer can give it to a capture session.
 */
@Implements(SurfaceView.class)
public class HostSurfaceView extends ShadowSurfaceView {

    /** Holder handed to the app. */
    private final Holder holder = new Holder();

    /**
     * The view's surface holder, with a surface.
     * @return Holder.
     */
    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return this.holder;
    }

    /**
     * The same holder, for the host to announce the surface's creation and size.
     * @return Holder.
     */
    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return this.holder;
    }

    /**
     * Surface holder whose surface exists.
     */
    public static class Holder extends FakeSurfaceHolder {

        /** The surface. */
        private final Surface surface = new Surface(new SurfaceTexture(false));

        /**
         * The surface behind the view.
         * @return Surface.
         */
        @Override
        public Surface getSurface() {
            return this.surface;
        }
    }
}
