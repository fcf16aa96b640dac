package com.ixlalor.camera.start;

import java.io.IOException;
import java.lang.reflect.InaccessibleObjectException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for a file descriptor's close on this host's JVM: Robolectric's ParcelFileDescriptor closes
 * its file, then lets the platform release the descriptor, which Robolectric does by reflection into
 * java.io.FileDescriptor; JDK 17 refuses that reflection unless the test JVM opens java.io
 * (--add-opens java.base/java.io=ALL-UNNAMED), and the close then throws although the file is closed.
 * This one lets such a close complete, as it does on a device.
 */
@Implements(className = "android.os.ParcelFileDescriptor")
public class HostParcelFileDescriptor extends ShadowParcelFileDescriptor {

    /**
     * Close the descriptor and its file.
     * @throws IOException If the file cannot be closed.
     */
    @Implementation
    @Override
    protected void close() throws IOException {
        try {
            super.close();
        } catch (InaccessibleObjectException e) {
            // the file is closed; only the release of the JVM's descriptor object was refused
            ReflectionHelpers.setField(ShadowParcelFileDescriptor.class, this, "closed", true);
        }
    }
}
