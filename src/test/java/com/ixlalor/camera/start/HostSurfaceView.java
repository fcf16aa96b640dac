package com.ixlalor.camera.start;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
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
 * {@link SurfaceTexture}, so the camera layer can give it to a capture session, and resizes it to
 * the size the app fixes (Robolectric's holder ignores {@code setFixedSize}).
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
        // The same holder on every call, so callbacks the app adds are the ones the host's
        // announcements reach.
        return this.holder;
    }

    /**
     * The same holder, for the host to announce the surface's creation and size.
     * @return Holder.
     */
    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        // Same instance as getHolder, so Robolectric's announcements go to the holder the app
        // holds.
        return this.holder;
    }

    /**
     * Surface holder whose surface exists, and whose size follows {@link #setFixedSize} as a
     * device's compositor resizes the surface to it and reports the change.
     */
    public static class Holder extends FakeSurfaceHolder {

        /** The surface. */
        private final Surface surface = new Surface(new SurfaceTexture(false));

        /** Fixed size asked for by the app (0 when the size follows the layout). */
        private int fixedWidth, fixedHeight;

        /** Format of the surface, once it has been reported. */
        private Integer format;

        /**
         * Report the surface's size: its fixed size if the app asked for one, else the given size.
         * @param format Pixel format.
         * @param width Width from the layout.
         * @param height Height from the layout.
         */
        @Override
        public void emitSurfaceChanged(int format, int width, int height) {
            // The format is kept so a later setFixedSize can report with it.
            this.format = format;
            // A fixed side of 0 follows the layout: fixed 1920x1080 with a 1080x2000 layout
            // reports 1920x1080.
            super.emitSurfaceChanged(format, this.fixedWidth > 0 ? this.fixedWidth : width, this.fixedHeight > 0 ? this.fixedHeight : height);
        }

        /**
         * Resize the surface; once it exists, its change is reported on the next pass of the main thread.
         * @param width Width.
         * @param height Height.
         */
        @Override
        public void setFixedSize(int width, int height) {
            this.fixedWidth = width;
            this.fixedHeight = height;
            // Before the surface is first reported nothing is posted and the size is only stored.
            // The report is posted to run after the app's call, and calls super so the size is
            // reported as given, not run through the fixed-size rule again.
            if (this.format != null)
                new Handler(Looper.getMainLooper()).post(() -> super.emitSurfaceChanged(this.format, width, height));
        }

        /**
         * The surface behind the view.
         * @return Surface.
         */
        @Override
        public Surface getSurface() {
            // One surface for the holder's life, so a capture session built on it keeps it across
            // resizes.
            return this.surface;
        }
    }
}
