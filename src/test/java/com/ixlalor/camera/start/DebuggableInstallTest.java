package com.ixlalor.camera.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import com.ixlalor.camera.next.hardware.camera2.camcorder.HostMediaCodec;
import com.ixlalor.util.Feature;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.annotation.Config;

/**
 * The app installed as a debug build is ({@code -Dstart.debuggable=true}): the camera screen is in
 * debug mode, so the Settings it opens show the Debug category, whose Edit features opens the feature
 * editor with its list; a feature edited there is in force once the app has restarted its process.
 * (Without the option the passcode is refused: {@code SettingsScreensTest}.)
 */
@RunWith(DebuggableInstallTest.DebuggableRunner.class)
@Config(shadows = { HostSurfaceView.class, HostCaptureSession.class, HostCameraCharacteristics.class, HostCaptureResult.class, HostMediaCodec.class, HostProcess.class, HostProcess.Binders.class })
public class DebuggableInstallTest {

    /** The launcher's runner with {@code -Dstart.debuggable=true}, set before it installs the app. */
    public static class DebuggableRunner extends HostRunner {
        static {
            System.setProperty(HostRunner.DEBUGGABLE, "true");
        }

        /**
         * Create the runner of a test class.
         * @param testClass Test class.
         * @throws InitializationError If Robolectric cannot run the class.
         */
        public DebuggableRunner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }
    }

    /**
     * Settings opened from the camera screen show the Debug category, whose Edit features opens the
     * feature editor's list; a feature's value typed into its dialog, then OK and back, makes the app
     * restart its process, and the new camera screen runs with the feature in force.
     */
    @Test
    public void featureEditedInDebugSettingsIsInForceAfterProcessRestart() {
        CameraStart start = new CameraStart(System.out);
        Activity camera = start.launch(3000);
        assertNotNull("CameraEntry handed over to no activity", camera);
        for (String action : ("tap:setting_icon wait:1000 swipe:up:recycler_view wait:500 tap:text=Edit_features wait:1000"
                + " swipe:up wait:200 swipe:up wait:200 swipe:up wait:200 swipe:up wait:2000"
                + " tap:text=Dump.Camera2Core.PostviewYuvData_=_false wait:500 type:true tap:text=OK wait:500 back wait:3000").split(" "))
            start.perform(action);

        assertTrue("feature not set", Feature.create("Dump.Camera2Core.PostviewYuvData").isTrue());
        assertEquals("DESTROYED", start.lifecycleState(camera));
        Activity restarted = start.getActivity();
        assertEquals(CameraStart.PACKAGE + ".CameraActivity", restarted.getClass().getName());
        assertEquals("RESUMED", start.lifecycleState(restarted));
        assertEquals("OPENED", String.valueOf(CameraStart.property(CameraStart.camera(restarted), CameraStart.PACKAGE + ".next.hardware.Camera", "PROP_STATE")));
        // the old screen's released camera core stopped its GL preview thread; only the new one's runs
        assertEquals("GL preview threads", 1, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Camera2 GL preview thread")).count());
        assertEquals("failures raised by the app", 0, start.getFailures().size());
    }
}
