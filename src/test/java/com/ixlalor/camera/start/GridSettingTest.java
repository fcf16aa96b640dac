package com.ixlalor.camera.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import com.ixlalor.base.component.ComponentOwner;
import com.ixlalor.camera.OnePlusCamera;
import com.ixlalor.camera.R;
import com.ixlalor.camera.next.hardware.camera2.camcorder.HostMediaCodec;
import com.ixlalor.camera.settings.SettingsActivity;
import com.ixlalor.camera.ui.CameraPreviewGrid;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The grid setting from the settings screen to the viewfinder: Grid 3x3 chosen in Settings, opened
 * from the camera screen as it opens them, is drawn on the viewfinder after going back, and None
 * clears it.
 */
@RunWith(HostRunner.class)
@Config(shadows = { HostSurfaceView.class, HostCaptureSession.class, HostCameraCharacteristics.class, HostCaptureResult.class, HostMediaCodec.class })
public class GridSettingTest {

    /**
     * The launcher's start, then Grid 3x3 and None chosen in Settings in turn: after each return the
     * grid component's type is the one chosen and the viewfinder's overlay draws its lines (two across,
     * two down) or none.
     */
    @Test
    public void gridChosenInSettingsIsDrawnOnViewfinderAndNoneClearsIt() {
        CameraStart start = new CameraStart(System.out);
        Activity camera = start.launch(3000);
        assertNotNull("CameraEntry handed over to no activity", camera);

        chooseGrid(start, camera, "3x3");
        assertEquals("UNIFORM_3x3", String.valueOf(gridType(camera)));
        assertEquals("grid lines drawn", 4, overlayRects(camera));

        chooseGrid(start, camera, "None");
        assertEquals("NONE", String.valueOf(gridType(camera)));
        assertEquals("grid lines drawn", 0, overlayRects(camera));
        assertEquals("failures raised by the app", 0, start.getFailures().size());
    }

    // Open Settings as the camera screen does, pick the grid entry in its list and go back, with the
    // camera screen stopped meanwhile and restarted as the system does.
    private static void chooseGrid(CameraStart start, Activity camera, String entry) {
        ActivityController<?> cameraController = ReflectionHelpers.getField(shadowOf(camera), "controller");
        ((OnePlusCamera) camera).startSettingsActivity(0);
        ShadowActivity.IntentForResult asked = shadowOf(camera).getNextStartedActivityForResult();
        assertNotNull("camera screen started no settings", asked);
        cameraController.pause();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, asked.intent).setup();
        cameraController.stop();
        start.settle(500);

        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) ((FragmentActivity) settings.get())
                .getSupportFragmentManager().findFragmentById(R.id.preference);
        ListPreference grid = fragment.findPreference(camera.getString(R.string.settings_key_grid));
        assertNotNull("no grid preference", grid);
        grid.performClick();
        start.settle(200);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int index = Arrays.asList(grid.getEntries()).indexOf(entry);
        list.performItemClick(list.getChildAt(index), index, index);
        start.settle(200);

        settings.get().onBackPressed();
        settings.pause();
        shadowOf(camera).receiveResult(asked.intent, shadowOf(settings.get()).getResultCode(), shadowOf(settings.get()).getResultIntent());
        cameraController.restart().resume().windowFocusChanged(true);
        settings.stop().destroy();
        start.settle(1000);
    }

    // Type of the camera screen's grid component (CameraPreviewGrid.PROP_TYPE).
    private static Object gridType(Activity camera) {
        Object[] grids = ((ComponentOwner) camera).findComponents(CameraPreviewGrid.class);
        assertTrue("no grid component", grids.length > 0);
        return CameraStart.property(grids[0], CameraPreviewGrid.class.getName(), "PROP_TYPE");
    }

    // Rectangles the shown viewfinder overlay draws (each grid line is one).
    private static int overlayRects(Activity camera) {
        View overlay = CameraStart.findShownView(camera, "camera_preview_overlay");
        assertTrue("overlay not shown", overlay != null && overlay.isShown() && overlay.getWidth() > 0);
        int[] rects = { 0 };
        overlay.draw(new Canvas(Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(Rect r, Paint paint) {
                rects[0]++;
            }
        });
        return rects[0];
    }
}
