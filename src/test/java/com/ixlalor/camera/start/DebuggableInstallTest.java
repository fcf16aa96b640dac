package com.ixlalor.camera.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import com.ixlalor.camera.FeatureEditorActivity;
import com.ixlalor.camera.OnePlusCamera;
import com.ixlalor.camera.R;
import com.ixlalor.camera.next.hardware.camera2.camcorder.HostMediaCodec;
import com.ixlalor.camera.settings.SettingsActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/**
 * The app installed as a debug build is ({@code -Dstart.debuggable=true}): the camera screen is in
 * debug mode, so the Settings it opens show the Debug category, whose Edit features opens the feature
 * editor with its list. (Without the option the passcode is refused: {@code SettingsScreensTest}.)
 */
@RunWith(DebuggableInstallTest.DebuggableRunner.class)
@Config(shadows = { HostSurfaceView.class, HostCaptureSession.class, HostCameraCharacteristics.class, HostCaptureResult.class, HostMediaCodec.class })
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
     * Settings opened from the camera screen show the Debug category; Edit features opens the feature
     * editor, which lists the features.
     */
    @Test
    public void settingsShowDebugCategoryWhoseEditFeaturesOpensFeatureEditor() {
        CameraStart start = new CameraStart(System.out);
        Activity camera = start.launch(3000);
        assertNotNull("CameraEntry handed over to no activity", camera);
        ((OnePlusCamera) camera).startSettingsActivity(0);
        Intent asked = shadowOf(camera).getNextStartedActivityForResult().intent;
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, asked).setup().get();
        start.settle(500);

        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) ((FragmentActivity) settings)
                .getSupportFragmentManager().findFragmentById(R.id.preference);
        assertNotNull("no Debug category", fragment.findPreference("Debug"));
        ((Preference) fragment.findPreference("EditFeatures")).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(FeatureEditorActivity.class.getName(), next.getComponent().getClassName());
        Activity editor = Robolectric.buildActivity(FeatureEditorActivity.class, next).setup().get();
        start.settle(200);
        ListView list = (ListView) ((ViewGroup) editor.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue("feature list not shown", list.isShown() && list.getAdapter().getCount() > 0);
        assertEquals("failures raised by the app", 0, start.getFailures().size());
    }
}
