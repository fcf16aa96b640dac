package com.ixlalor.camera.start;

import android.media.MediaRecorder;
import android.view.Surface;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * Stand-in for the device's recorder input and output: Robolectric's MediaRecorder keeps the settings and
 * states but takes no frames from its input surface and writes nothing into the file descriptor it is
 * given, while a device's encoder takes the frames that reach its input surface while it records and
 * writes the recorded MP4 into the descriptor. This one counts the frames that reach its input surface
 * (the persistent surface of {@code setInputSurface}, or the surface of {@code getSurface}) between
 * {@code start()} and {@code stop()}, paused frames left out: frames of a repeating request that targets
 * it ({@link HostCaptureSession}) and buffers swapped into a window surface over it ({@link HostEGL14});
 * having no video encoder, it writes what begins such a file, an MP4 {@code ftyp} box and an empty
 * {@code mdat} box, when the recording stops.
 */
@Implements(MediaRecorder.class)
public class HostMediaRecorder extends ShadowMediaRecorder {

    /** Input surface of each recorder that has one. */
    private static final Map<HostMediaRecorder, Surface> INPUTS = new IdentityHashMap<>();

    /** The recorder that started the last recording, or null. */
    private static volatile HostMediaRecorder lastRecording;

    /** Frames that reached the input surface during the recording. */
    private final AtomicInteger frames = new AtomicInteger();

    /** Whether it records (started, not paused, not stopped). */
    private volatile boolean recording;

    /** File descriptor the recording goes to, or null. */
    private FileDescriptor outputFd;

    /**
     * Frames the last recording got, that of a recorder still recording included.
     * @return Frames that reached its input surface while it recorded; -1 if no recording was started.
     */
    public static int lastRecordingFrames() {
        // lastRecording is read once, so a concurrent start cannot swap the recorder between the
        // check and the read.
        HostMediaRecorder recorder = lastRecording;
        return recorder != null ? recorder.frames.get() : -1;
    }

    /**
     * Take a frame that reaches the given surface, if it is the input surface of a recorder: a recorder
     * recording counts it.
     * @param surface Surface a frame is posted or swapped to.
     * @return Whether the surface is the input surface of a recorder (the frame is taken).
     */
    static boolean post(Surface surface) {
        boolean input = false;
        // INPUTS is an IdentityHashMap, which is not thread-safe, so every access locks on it.
        synchronized (INPUTS) {
            for (Map.Entry<HostMediaRecorder, Surface> e : INPUTS.entrySet()) {
                // Surfaces are matched by identity. Every recorder on the surface is checked, not
                // only the first.
                if (e.getValue() != surface)
                    continue;
                input = true;
                // A frame is taken even when no recorder is recording; it is then not counted.
                if (e.getKey().recording)
                    e.getKey().frames.incrementAndGet();
            }
        }
        return input;
    }

    /**
     * Set the persistent input surface (the platform's checks have passed).
     * @param surface Surface.
     */
    @Implementation
    protected void native_setInputSurface(Surface surface) {
        synchronized (INPUTS) {
            // The persistent surface replaces any surface recorded from getSurface.
            INPUTS.put(this, surface);
        }
    }

    /**
     * The input surface of a recorder whose video source is the surface.
     * @return Surface.
     */
    @Implementation
    @Override
    protected Surface getSurface() {
        Surface surface = super.getSurface();
        synchronized (INPUTS) {
            // Every call records the surface, so the most recent call wins.
            INPUTS.put(this, surface);
        }
        return surface;
    }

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
     * Start recording: the frames reaching the input surface are counted from none.
     */
    @Implementation
    @Override
    protected void start() {
        super.start();
        // The count is cleared before recording is set, so no frame of an earlier recording
        // carries over.
        this.frames.set(0);
        this.recording = true;
        lastRecording = this;
    }

    /**
     * Pause recording: frames are not counted until it resumes.
     */
    @Implementation
    protected void pause() {
        this.recording = false;
    }

    /**
     * Resume recording.
     */
    @Implementation
    protected void resume() {
        this.recording = true;
    }

    /**
     * Stop recording and write the file's boxes.
     */
    @Implementation
    @Override
    protected void stop() {
        super.stop();
        this.recording = false;
        // Without a valid descriptor nothing is written, but counting has already stopped.
        if (this.outputFd == null || !this.outputFd.valid())
            return;
        try {
            // the descriptor stays open: the app closes it
            new FileOutputStream(this.outputFd).write(mp4Boxes());
        } catch (IOException e) {
            // stop() declares no checked exception, so the write failure is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reset the recorder, which leaves its input surface.
     */
    @Implementation
    @Override
    protected void reset() {
        super.reset();
        // Leaving comes after the platform's reset, so the recorder takes no frames afterwards.
        this.leave();
    }

    /**
     * Release the recorder, which leaves its input surface.
     */
    @Implementation
    @Override
    protected void release() {
        super.release();
        this.leave();
    }

    // Stop taking frames from the input surface.
    private void leave() {
        this.recording = false;
        synchronized (INPUTS) {
            INPUTS.remove(this);
        }
    }

    // An ftyp box (brand isom, compatible isom and mp42) and an empty mdat box.
    private static byte[] mp4Boxes() {
        // 32 bytes in all. The 24-byte ftyp box is an 8-byte header, a 4-byte brand, a 4-byte
        // minor version and two 4-byte compatible brands. The 8-byte mdat box is just its header,
        // so it is empty.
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
        // Sizes are written big-endian, as MP4 boxes require.
        b[at] = (byte) (size >>> 24);
        b[at + 1] = (byte) (size >>> 16);
        b[at + 2] = (byte) (size >>> 8);
        b[at + 3] = (byte) size;
        System.arraycopy(type.getBytes(StandardCharsets.US_ASCII), 0, b, at + 4, 4);
    }
}
