package com.ixlalor.camera.start;

import android.media.MediaRecorder;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * Stand-in for the device's recorder output: Robolectric's MediaRecorder keeps the settings and
 * states but writes nothing into the file descriptor it is given, while a device's encoder writes
 * the recorded MP4 into it. This host has no video encoder and its camera gives no image data, so
 * this one writes what begins such a file, an MP4 {@code ftyp} box and an empty {@code mdat} box,
 * when the recording stops.
 */
@Implements(MediaRecorder.class)
public class HostMediaRecorder extends ShadowMediaRecorder {

    /** File descriptor the recording goes to, or null. */
    private FileDescriptor outputFd;

    /**
     * Set the file descriptor the recording goes to.
     * @param fd File descriptor.
     */
    @Implementation
    @Override
    protected void setOutputFile(FileDescriptor fd) {
        super.setOutputFile(fd);
        this.outputFd = fd;
    }

    /**
     * Stop recording and write the file's boxes.
     */
    @Implementation
    @Override
    protected void stop() {
        super.stop();
        if (this.outputFd == null || !this.outputFd.valid())
            return;
        try {
            // the descriptor stays open: the app closes it
            new FileOutputStream(this.outputFd).write(mp4Boxes());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // An ftyp box (brand isom, compatible isom and mp42) and an empty mdat box.
    private static byte[] mp4Boxes() {
        byte[] b = new byte[32];
        put(b, 0, 24, "ftyp");
        System.arraycopy("isom".getBytes(StandardCharsets.US_ASCII), 0, b, 8, 4);
        b[14] = 0x02; // minor version 0x200
        System.arraycopy("isommp42".getBytes(StandardCharsets.US_ASCII), 0, b, 16, 8);
        put(b, 24, 8, "mdat");
        return b;
    }

    // Write a box header: 32-bit size and type.
    private static void put(byte[] b, int at, int size, String type) {
        b[at] = (byte) (size >>> 24);
        b[at + 1] = (byte) (size >>> 16);
        b[at + 2] = (byte) (size >>> 8);
        b[at + 3] = (byte) size;
        System.arraycopy(type.getBytes(StandardCharsets.US_ASCII), 0, b, at + 4, 4);
    }
}
