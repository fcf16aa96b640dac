package com.ixlalor.camera.next.hardware.camera2.camcorder;

import android.media.MediaCodec;
import android.view.Surface;
import java.lang.reflect.Constructor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Stand-in for the device's video encoder input: Robolectric's {@code MediaCodec} has no persistent
 * input surface ({@code createPersistentInputSurface()} returns null), while a device gives the
 * recorder one to take the camera's frames. This one returns an empty persistent surface.
 */
@Implements(MediaCodec.class)
public class HostMediaCodec extends ShadowMediaCodec {

    /**
     * Create a persistent input surface.
     * @return Surface.
     */
    @Implementation
    protected static Surface createPersistentInputSurface() {
        try {
            // MediaCodec.PersistentSurface is hidden, which MediaRecorder.setInputSurface asks for
            Constructor<?> ctor = Class.forName("android.media.MediaCodec$PersistentSurface").getDeclaredConstructor();
            // The constructor is not public.
            ctor.setAccessible(true);
            return (Surface) ctor.newInstance();
        } catch (ReflectiveOperationException ex) {
            // A reflective failure becomes unchecked, so recorder setup fails instead of getting
            // no surface.
            throw new IllegalStateException(ex);
        }
    }
}
