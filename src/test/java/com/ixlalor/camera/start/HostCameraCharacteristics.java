package com.ixlalor.camera.start;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.impl.CameraMetadataNative;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the camera service's list of a camera's characteristics keys: Robolectric's
 * {@code getKeys()} fails with a ClassCastException (its key lookup expects another shadow), while a
 * device lists each key the camera has a value for. This one lists the public keys of
 * {@link CameraCharacteristics} that have a value, then the vendor's keys that have one (those of the
 * vendor's phone, {@link VendorPhone}).
 */
@Implements(CameraCharacteristics.class)
public class HostCameraCharacteristics extends ShadowCameraCharacteristics {

    /** The characteristics. */
    @RealObject
    private CameraCharacteristics characteristics;

    /**
     * Keys that have a value.
     * @return Keys.
     */
    @Implementation
    protected List<CameraCharacteristics.Key<?>> getKeys() {
        List<CameraCharacteristics.Key<?>> keys = new ArrayList<>();
        for (Field field : CameraCharacteristics.class.getFields()) {
            // Only static fields typed CameraCharacteristics.Key are taken; getFields returns the
            // public ones.
            if (field.getType() != CameraCharacteristics.Key.class || !Modifier.isStatic(field.getModifiers()))
                continue;
            try {
                CameraCharacteristics.Key<?> key = (CameraCharacteristics.Key<?>) field.get(null);
                // Only keys with a non-null value are listed, as on a device.
                if (this.characteristics.get(key) != null)
                    keys.add(key);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // a key whose value cannot be read is not listed
            }
        }
        // The values held by the shadow of the characteristics' mProperties, reached by
        // Robolectric's field names. These include keys that have no public field.
        Map<CameraMetadataNative.Key<?>, Object> values = ReflectionHelpers.getField(
                Shadow.extract(ReflectionHelpers.getField(this.characteristics, "mProperties")), "characteristics");
        // Locked the same way HostCameraMetadata.Native locks this map while copying it.
        synchronized (values) {
            for (Map.Entry<CameraMetadataNative.Key<?>, Object> e : values.entrySet()) {
                // Names starting with "android." are skipped because the public ones were added
                // above, so no key is listed twice.
                if (!e.getKey().getName().startsWith("android.") && e.getValue() != null)
                    keys.add(new CameraCharacteristics.Key<>(e.getKey().getName(), e.getKey().getType()));
            }
        }
        // Callers cannot change the list.
        return Collections.unmodifiableList(keys);
    }
}
