/*
 * Capture mode for night photos, fixed to the back lens and saving photo media. The mode disables
 * itself when the available cameras include a back camera without night support. When the activity
 * prepares the advanced settings intent, it adds a flag if the current camera supports night mode.
 * It also supplies its display name and icons.
 */
package com.ixlalor.camera.night;

import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.ixlalor.base.EventHandler;
import com.ixlalor.camera.Camera;
import com.ixlalor.camera.CameraActivity;
import com.ixlalor.camera.IntentEventArgs;
import com.ixlalor.camera.OPCameraActivity;
import com.ixlalor.camera.R;
import com.ixlalor.camera.capturemode.CaptureMode;
import com.ixlalor.camera.capturemode.ComponentBasedCaptureMode;
import com.ixlalor.camera.media.MediaType;

public final class NightCaptureMode extends ComponentBasedCaptureMode<NightUI> {

    NightCaptureMode(CameraActivity cameraActivity) {
        super(cameraActivity, "Night", null, NightUI.class, MediaType.PHOTO);
        // Making the target lens read-only keeps this mode on the back camera.
        setReadOnly(PROP_TARGET_CAMERA_LENS_FACING, Camera.LensFacing.BACK);
        // set handler
        cameraActivity.addCallback(CameraActivity.PROP_AVAILABLE_CAMERAS, (s, k, e) -> {
            // A single back camera without night support is enough to disable the mode, even if
            // another back camera has it; the loop stops at the first one found.
            for (Camera camera : e.getNewValue()) {
                if (camera.get(Camera.PROP_LENS_FACING) == Camera.LensFacing.BACK
                    && !camera.get(Camera.PROP_IS_NIGHT_MODE_SUPPORTED)) {
                    disable();
                    break;
                }
            }
        });
        cameraActivity.addHandler(OPCameraActivity.EVENT_PREPARE_ADVANCED_SETTING_ACTIVITY_EXTRA_BUNDLE,
                m_PrepareAdvancedSettingsHandler);
    }

    /**
     * Field initializers run before the constructor body, so this handler is already set when the
     * constructor registers it.
     */
    private final EventHandler<IntentEventArgs> m_PrepareAdvancedSettingsHandler = (source, key, e) -> onPrepareAdvancedSettings(e.getIntent());

    @Override
    public String getDisplayName() {
        return getCameraActivity().getString(R.string.capture_mode_night);
    }

    @Override
    public Drawable getImage(ImageUsage usage) {
        Drawable image;
        // Only the panel icon and the large switch icon exist; any other usage returns null.
        switch (usage) {
            case CAPTURE_MODES_PANEL_ICON:
                image = getCameraActivity().getDrawable(R.drawable.capture_mode_panel_icon_night_mode_selector);
                break;
            case SWITCH_MODE_LARGE_ICON:
                image = getCameraActivity().getDrawable(R.drawable.capture_modes_switch_mode_nigh);
                break;
            default:
                image = null;
                break;
        }
        return image;
    }

    @Override
    protected boolean onEnter(CaptureMode prevMode, int flags) {
        return super.onEnter(prevMode, flags);
    }

    @Override
    protected void onExit(CaptureMode nextMode, int flags) {
        super.onExit(nextMode, flags);
    }

    private void onPrepareAdvancedSettings(Intent intent) {
        final Camera camera = getCamera();
        // A null camera or one without night support leaves the intent untouched.
        if (camera != null &&
                camera.get(Camera.PROP_IS_NIGHT_MODE_SUPPORTED)) {
            intent.putExtra("IsNgihtModeSupported", true);
        }
    }

}
