package com.ixlalor.camera.autotest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.MediaStore;
import androidx.test.platform.app.InstrumentationRegistry;
import com.ixlalor.camera.CameraActivity;
import com.ixlalor.camera.IAutoTestService;
import com.ixlalor.camera.OnePlusCamera;
import com.ixlalor.camera.drawable.CameraPreviewGridDrawable;
import com.ixlalor.camera.next.hardware.camera2.camcorder.HostCameraDevice;
import com.ixlalor.camera.next.hardware.camera2.camcorder.HostMediaCodec;
import com.ixlalor.camera.start.CameraStart;
import com.ixlalor.camera.start.HostCameraCharacteristics;
import com.ixlalor.camera.start.HostCaptureResult;
import com.ixlalor.camera.start.HostCaptureSession;
import com.ixlalor.camera.start.HostNativeMemory;
import com.ixlalor.camera.start.HostPictureImage;
import com.ixlalor.camera.start.HostRunner;
import com.ixlalor.camera.start.HostSurfaceView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * The automation service as an auto test application binds it: it starts the camera screen with a
 * token, the screen attaches with that token, and the commands then read and set the screen's
 * states; stop finishes the screen.
 */
@RunWith(HostRunner.class)
@Config(shadows = { HostSurfaceView.class, HostCaptureSession.class, HostCameraCharacteristics.class, HostCaptureResult.class, HostMediaCodec.class, HostCameraDevice.class, HostPictureImage.class, HostNativeMemory.class })
public class AutoTestServiceTest {

    /** The bound service. */
    private ServiceController<AutoTestService> controller;

    @After
    public void destroyService() {
        // Only bind() sets controller, so a test that fails before binding leaves it null.
        if (this.controller != null)
            this.controller.destroy();
    }

    /**
     * Without a camera screen: a state needing none is answered, start asks for the camera screen
     * with the mode's action and a token, stop gives up waiting for it; unknown keys and actions
     * and commands needing the screen take the code's own refusals.
     */
    @Test
    public void commandsWithoutCameraScreen() throws RemoteException {
        IAutoTestService service = this.bind();

        // Expected answer: the grid type names in declaration order, joined by ';'. For types A, B
        // and C it is "A;B;C".
        StringBuilder gridTypes = new StringBuilder();
        for (CameraPreviewGridDrawable.GridType type : CameraPreviewGridDrawable.GridType.values())
            gridTypes.append(gridTypes.length() > 0 ? ";" : "").append(type);
        assertEquals(gridTypes.toString(), service.getStringState("AvailablePreviewGridTypes", null));

        assertTrue(service.start("Video", 0));
        Intent intent = startedCameraActivity();
        assertEquals(MediaStore.INTENT_ACTION_VIDEO_CAMERA, intent.getAction());
        // The first start of a newly created service hands out "AT-1". Each test binds a new
        // service.
        assertEquals("AT-1", intent.getStringExtra("autoTestToken"));
        assertTrue(this.controller.get().isWaitingForCameraActivity());
        assertFalse(service.isActivityAttached());
        service.stop();
        // Run the main looper's pending work, so the stop has ended the wait before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(this.controller.get().isWaitingForCameraActivity());

        // An unknown state answers the default it was given (7 here); an unknown key answers -1.
        assertEquals(7, service.getIntState("NoSuchState", 7));
        assertEquals(-1, service.getKeyOperationState("NoSuchKey"));
        assertFalse(service.performAction("NoSuchAction", 0));
        // A known action is still refused while no screen is attached.
        assertFalse(service.performAction("StartPhotoCapture", 0));
        assertFalse(service.getBooleanState("IsCaptureUIEnabled", false));
        // A start without a mode is refused.
        assertFalse(service.start(null, 0));
    }

    /**
     * With the camera screen running: the screen attaches with the token of start, the capture UI
     * state is read, the preview grid set and read back, a slide gesture switches the capture mode;
     * stop detaches and finishes the screen.
     */
    @Test
    public void commandsOnAttachedCameraScreen() throws RemoteException {
        CameraStart start = new CameraStart(System.out);
        // The camera screen must already be running, within 3000 ms, before the service starts it
        // again.
        Activity activity = start.launch(3000);
        assertNotNull(activity);
        IAutoTestService service = this.bind();

        assertTrue(service.start("Photo", 0));
        Intent intent = startedCameraActivity();
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, intent.getAction());
        // Robolectric only records started activities, so the intent with the token is handed to
        // the running screen by hand.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, intent);
        // The screen attaches asynchronously. Wait up to 10 s for its capture UI before checking
        // the attachment.
        start.settleUntil(() -> ((CameraActivity) activity).get(OnePlusCamera.Companion.getPROP_IS_CAPTURE_UI_ENABLED()), 10000);
        assertTrue(service.isActivityAttached());

        assertTrue(service.getBooleanState("IsCaptureUIEnabled", false));
        assertTrue(service.setStringState("PreviewGridType", "UNIFORM_3x3"));
        assertEquals("UNIFORM_3x3", service.getStringState("PreviewGridType", null));
        // From Photo, a left slide switches to the Manual mode.
        assertTrue(service.performAction("SlideLeft", 0));
        start.settleUntil(() -> "Manual".equals(CameraStart.captureModeId(activity)), 10000);
        assertEquals("Manual", CameraStart.captureModeId(activity));

        service.stop();
        // Detaching and finishing happen after stop returns, so give them 200 ms.
        start.settle(200);
        assertFalse(service.isActivityAttached());
        assertTrue(activity.isFinishing());
        // Failures that CameraStart collected from the app must be none.
        assertEquals("failures raised by the app", 0, start.getFailures().size());
    }

    // Create the service and bind to it as the auto test application does.
    private IAutoTestService bind() {
        Application app = RuntimeEnvironment.getApplication();
        this.controller = Robolectric.buildService(AutoTestService.class).create();
        return IAutoTestService.Stub.asInterface(this.controller.get().onBind(new Intent(app, AutoTestService.class)));
    }

    // The intent of the camera screen the service asked to start.
    private static Intent startedCameraActivity() {
        Application app = RuntimeEnvironment.getApplication();
        // Started intents are queued in order. Skip those without a token and take the first
        // camera screen intent.
        for (Intent intent = shadowOf(app).getNextStartedActivity(); intent != null; intent = shadowOf(app).getNextStartedActivity()) {
            if (intent.hasExtra("autoTestToken")) {
                assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
                assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
                return intent;
            }
        }
        throw new AssertionError("no camera screen started");
    }
}
