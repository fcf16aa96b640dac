package com.ixlalor.camera.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import com.ixlalor.base.component.ComponentOwner;
import com.ixlalor.camera.next.hardware.camera2.camcorder.HostMediaCodec;
import com.ixlalor.camera.ui.CameraPreviewGrid;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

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

        chooseGrid(start, "3x3");
        assertEquals("UNIFORM_3x3", String.valueOf(gridType(camera)));
        // Grid 3x3 draws four rectangles: two lines across and two down.
        assertEquals("grid lines drawn", 4, overlayRects(camera));

        chooseGrid(start, "None");
        assertEquals("NONE", String.valueOf(gridType(camera)));
        assertEquals("grid lines drawn", 0, overlayRects(camera));
        assertEquals("failures raised by the app", 0, start.getFailures().size());
    }

    // Open Settings from the camera screen, pick the grid entry in its list's dialog and go back, with
    // the launcher's taps.
    private static void chooseGrid(CameraStart start, String entry) {
        // The actions are split on spaces, so an entry whose text has a space would break into two
        // actions.
        for (String action : ("tap:setting_icon wait:1000 tap:text=Grid wait:800 tap:text=" + entry + " wait:500 back wait:1000").split(" "))
            start.perform(action);
    }

    // Type of the camera screen's grid component (CameraPreviewGrid.PROP_TYPE).
    private static Object gridType(Activity camera) {
        Object[] grids = ((ComponentOwner) camera).findComponents(CameraPreviewGrid.class);
        assertTrue("no grid component", grids.length > 0);
        // Read by class name and field name through CameraStart's property helper.
        return CameraStart.property(grids[0], CameraPreviewGrid.class.getName(), "PROP_TYPE");
    }

    // Rectangles the shown viewfinder overlay draws (each grid line is one).
    private static int overlayRects(Activity camera) {
        View overlay = CameraStart.findShownView(camera, "camera_preview_overlay");
        // A zero width would also make the bitmap below fail.
        assertTrue("overlay not shown", overlay != null && overlay.isShown() && overlay.getWidth() > 0);
        int[] rects = { 0 };
        // Only drawRect(Rect, Paint) is counted; lines drawn through another drawRect overload or
        // through drawLine count nothing.
        overlay.draw(new Canvas(Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(Rect r, Paint paint) {
                rects[0]++;
            }
        });
        return rects[0];
    }
}
