package com.ixlalor.camera.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import com.ixlalor.camera.next.hardware.camera2.camcorder.HostCameraDevice;
import com.ixlalor.camera.next.hardware.camera2.camcorder.HostMediaCodec;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The camera asked for by another app, and the secure camera over the lock screen: an image capture
 * intent with an output URI ends, after a shutter tap and the review screen's confirm, with RESULT_OK
 * and the picture written to that URI; the secure-camera intent starts the secure camera activity in
 * its secure start mode, which opens the camera while the keyguard is locked. Part of the default test
 * run; alone: {@code mvn -B test -Dtest=CaptureIntentTest}.
 */
@RunWith(HostRunner.class)
@Config(shadows = { HostSurfaceView.class, HostCaptureSession.class, HostCameraCharacteristics.class, HostCaptureResult.class, HostMediaCodec.class, HostCameraDevice.class })
public class CaptureIntentTest {

    /** Class declaring the app's start mode property. */
    private static final String ONEPLUS_CAMERA = CameraStart.PACKAGE + ".OnePlusCamera";

    /**
     * Another app's ACTION_IMAGE_CAPTURE with EXTRA_OUTPUT: shutter, then confirm on the review
     * screen; the camera returns RESULT_OK and the JPEG is in the output file.
     */
    @Test
    @Config(shadows = { HostPictureImage.class, HostNativeMemory.class, HostMediaScanner.class, HostImageDecoder.class })
    public void imageCaptureIntentReturnsPictureWrittenToOutputUri() {
        // The output file sits in the app's cache directory inside the sandbox, and Uri.fromFile
        // hands it over as a file URI.
        File output = new File(RuntimeEnvironment.getApplication().getCacheDir(), "asked.jpg");
        // setClassName sends the intent straight to the service camera activity, without intent
        // resolution.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .setClassName(RuntimeEnvironment.getApplication(), CameraStart.PACKAGE + ".ServiceCameraActivity")
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
        CameraStart start = new CameraStart(System.out);
        Activity activity = start.launch(intent, 3000);
        assertNotNull("no activity started", activity);
        // The start mode is read through the class that declares the property, whatever subclass
        // the activity is.
        assertEquals("SERVICE_PHOTO", String.valueOf(CameraStart.property(activity, ONEPLUS_CAMERA, "PROP_START_MODE")));
        start.perform("tap:capture_bar_primary_button");
        start.perform("wait:2000");
        // Without confirming on the review screen, the activity neither finishes nor sets a
        // result.
        start.perform("tap:commit");
        start.perform("wait:2000");

        assertTrue("activity not finished", activity.isFinishing());
        assertEquals("result code", Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Any JPEG content is enough here. The check reads only the file's first two bytes.
        assertTrue("no JPEG in " + output, isJpeg(output));
        assertEquals("failures raised by the app", 0, start.getFailures().size());
    }

    /**
     * The secure-camera intent through the secure entry, with the keyguard locked: the secure camera
     * activity resumes in the SECURE_PHOTO start mode and opens the camera over the lock screen.
     */
    @Test
    public void secureCameraIntentStartsSecureModeOverLockScreen() {
        // The keyguard is locked before the launch, so the secure start already sees a locked
        // device.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        Intent intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE)
                .setClassName(RuntimeEnvironment.getApplication(), CameraStart.PACKAGE + ".SecureCameraEntry");
        CameraStart start = new CameraStart(System.out);
        Activity activity = start.launch(intent, 3000);

        assertNotNull("SecureCameraEntry handed over to no activity", activity);
        assertEquals(CameraStart.PACKAGE + ".SecureCameraActivity", activity.getClass().getName());
        assertEquals("RESUMED", start.lifecycleState(activity));
        assertEquals("SECURE_PHOTO", String.valueOf(CameraStart.property(activity, ONEPLUS_CAMERA, "PROP_START_MODE")));
        // Show-when-locked is what puts the secure camera activity above the lock screen.
        assertTrue("not shown when locked", shadowOf(activity).getShowWhenLocked());
        Object camera = CameraStart.camera(activity);
        assertNotNull("no camera", camera);
        assertEquals("OPENED", String.valueOf(CameraStart.property(camera, CameraStart.PACKAGE + ".next.hardware.Camera", "PROP_STATE")));
        assertEquals("failures raised by the app", 0, start.getFailures().size());
    }

    // Whether a file holds a JPEG (starts with the SOI marker FF D8 and is longer than it).
    private static boolean isJpeg(File file) {
        try (FileInputStream in = new FileInputStream(file)) {
            // The length check runs first and short-circuits, so a file of two bytes or fewer is
            // refused without reading it. A missing file throws and is reported as false.
            return file.length() > 2 && in.read() == 0xFF && in.read() == 0xD8;
        } catch (IOException e) {
            return false;
        }
    }
}
