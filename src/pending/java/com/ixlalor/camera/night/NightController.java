/*
 * Drives the camera's night mode property from the camera thread and handles the shutter sounds
 * and failure reports for night captures. Entering the mode runs setupCameraParameters, which sets
 * ON for the camera with ID "0"; exiting runs clearCameraParameters, which sets OFF;
 * m_ActiveCamera records which camera was switched. A night capture mutes the default shutter,
 * plays a start sound, and marks that an unprocessed picture is awaited. If capturing ends before
 * that picture arrives, the UI is told offline processing failed. MSG_SET_NIGHT_MODE_BY_UI
 * requests are retried until a camera exists.
 */
package com.ixlalor.camera.night;

import android.os.Message;

import com.ixlalor.base.Handle;
import com.ixlalor.base.HandlerUtils;
import com.ixlalor.base.Log;
import com.ixlalor.base.PropertyChangedCallback;
import com.ixlalor.base.Settings;
import com.ixlalor.camera.Camera;
import com.ixlalor.camera.CameraThread;
import com.ixlalor.camera.CaptureHandle;
import com.ixlalor.camera.ModeController;
import com.ixlalor.camera.NightMode;
import com.ixlalor.camera.OperationState;
import com.ixlalor.camera.PhotoCaptureState;
import com.ixlalor.camera.R;
import com.ixlalor.camera.media.AudioManager;

import java.util.HashSet;
import java.util.Set;

public final class NightController extends ModeController<NightUI> {

    public final static String SETTINGS_KEY_NIGHT_MODE_CAPTURED_COUNT = "NightModeCapturedCount";
    public final static int SETTINGS_VALUE_NIGHT_MODE_TOAST_COUNT = 10;
    public final static String SETTINGS_KEY_AUTO_NIGHT_DETECTION = "AutoNightDetection";
    static {
        // Sets the auto-detection setting to default to false, once, when the class loads.
        Settings.setGlobalDefaultValue(SETTINGS_KEY_AUTO_NIGHT_DETECTION, false);
    }

    /**
     * Camera whose night mode this controller set to ON, or null; setupCameraParameters uses it to
     * skip repeat setup, clearCameraParameters to turn that camera OFF.
     */
    private Camera m_ActiveCamera;
    private AudioManager m_AudioManager;
    /**
     * Cameras that already carry m_SuperNightDetectedCallback, so repeated AUTO requests do not
     * attach it twice.
     */
    private final Set<Camera> m_BoundCameras = new HashSet<>();
    static final int MSG_SET_NIGHT_MODE_BY_UI = 10000;
    /**
     * Valid while a night capture holds the default shutter sound disabled; Handle.close is used
     * to release it and reset the field.
     */
    private Handle m_ShutterSoundDisableHandle;
    private Handle m_StartShutterSoundHandle;
    private Handle m_StopShutterSoundHandle;
    static final int MSG_PLAY_END_SHUTTER_SOUND = 10010;
    /**
     * Starts true so that a capture-state change before any night capture reports no failure.
     */
    private boolean m_IsUnprocessedPictureReceived = true;

    NightController(CameraThread cameraThread) {
        super("Night Controller", cameraThread);
    }

    private void clearCameraParameters() {
        if (m_ActiveCamera != null) {
            Log.d(TAG, "clearCameraParameters()");
            m_ActiveCamera.set(Camera.PROP_NIGHT_MODE, NightMode.OFF);
            m_ActiveCamera = null;
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_SET_NIGHT_MODE_BY_UI:
                if (getCamera() == null) {
                    Log.w(TAG, "handleMessage() - Camera is empty, set night mode later");
                    // With no camera yet, the same request is re-posted after 100 ms with the same
                    // NightMode, and this repeats until a camera appears.
                    HandlerUtils.sendMessage(this, MSG_SET_NIGHT_MODE_BY_UI, 0, 0, msg.obj, 100);
                } else {
                    setNightMode(getCamera(), (NightMode) msg.obj);
                }
                break;
            case MSG_PLAY_END_SHUTTER_SOUND:
                // The stop sound plays only if a night capture had disabled the default sound, and
                // the handle is closed first so the sound plays once per capture.
                if (Handle.isValid(m_ShutterSoundDisableHandle)) {
                    m_ShutterSoundDisableHandle = Handle.close(m_ShutterSoundDisableHandle);
                    if (getCameraThread().isShutterSoundNeeded()
                            && Handle.isValid(m_StopShutterSoundHandle)) {
                        m_AudioManager.playSound(m_StopShutterSoundHandle, 0);
                    }
                }
                break;
            default:
                super.handleMessage(msg);
                break;
        }
    }

    @Override
    protected void onCameraChanged(Camera oldCamera, Camera newCamera) {
        super.onCameraChanged(oldCamera, newCamera);
        // Only the camera with ID "0" is switched OFF when replaced, the same ID that setNightMode
        // and setupCameraParameters accept.
        if (oldCamera != null
                && (oldCamera.get(Camera.PROP_ID).equals("0"))) {
            oldCamera.set(Camera.PROP_NIGHT_MODE, NightMode.OFF);
        }
        // Forgetting the replaced camera keeps clearCameraParameters from later writing to it.
        if (m_ActiveCamera == oldCamera) {
            m_ActiveCamera = null;
        }
        if (isEntered()) {
            setupCameraParameters(newCamera);
        }
    }

    @Override
    protected boolean onEnter(int flags) {
        // If the base class refuses entry, no night parameters are applied.
        if (!super.onEnter(flags)) {
            return false;
        }

        setupCameraParameters(getCamera());
        return true;
    }

    @Override
    protected void onExit(int flags) {
        clearCameraParameters();
        super.onExit(flags);
    }

    @Override
    protected void onInitialize() {
        super.onInitialize();

        final CameraThread cameraThread = getCameraThread();

        // set handler
        cameraThread.addHandler(CameraThread.EVENT_CAPTURE_STARTED, (source, key, e) -> {
            Camera camera = getCamera();
            if (camera == null) {
                Log.e(TAG, "No camera when capture started");
                return;
            }
            // Shutter handling applies only when night mode is ON or super night is detected.
            if (camera.get(Camera.PROP_NIGHT_MODE) == NightMode.ON
                    || camera.get(Camera.PROP_IS_SUPER_NIGHT_DETECTED)) {
                CaptureHandle captureHandle = e.getCaptureHandle();
                if (captureHandle == null) {
                    Log.e(TAG, "No capture handle when capture started");
                    return;
                }
                boolean isCapturingNightPhoto = camera.get(Camera.PROP_IS_CAPTURING_NIGHT_MODE_PHOTO);
                Integer capturingTime = camera.get(Camera.PROP_NIGHT_CAPTURING_TIME);
                if (isCapturingNightPhoto) {
                    Log.d(TAG, "Expected capturing time : ", capturingTime);
                } else {
                    Log.d(TAG, "Not capturing night mode photo");
                }
                // arg1 is 1 for a night photo and 0 otherwise, arg2 the expected capturing time or
                // 0 when absent, obj the capture handle; for example a night photo with time 3000
                // gives arg1 1 and arg2 3000.
                HandlerUtils.sendMessage(getUI(), MSG_PLAY_END_SHUTTER_SOUND,
                        isCapturingNightPhoto ? 1 : 0, capturingTime != null ? capturingTime : 0, captureHandle);
                if (isCapturingNightPhoto) {
                    // The default sound is disabled once; back-to-back night captures keep the
                    // same handle.
                    if (!Handle.isValid(m_ShutterSoundDisableHandle)) {
                        m_ShutterSoundDisableHandle = getCameraThread().disableDefaultShutterSound();
                    }
                    if (getCameraThread().isShutterSoundNeeded()
                            && Handle.isValid(m_StartShutterSoundHandle)) {
                        m_AudioManager.playSound(m_StartShutterSoundHandle, 0);
                    }
                    // Cleared here and set again by EVENT_UNPROCESSED_PHOTO_RECEIVED; the
                    // capture-state callback checks it.
                    m_IsUnprocessedPictureReceived = false;
                } else {
                    // A capture that is not a night photo releases any held disable handle.
                    m_ShutterSoundDisableHandle = Handle.close(m_ShutterSoundDisableHandle);
                }
            }
        });
        cameraThread.addHandler(CameraThread.EVENT_UNPROCESSED_PHOTO_RECEIVED, (source, key, e) -> {
            Log.d(TAG, "Unprocessed picture received");
            m_IsUnprocessedPictureReceived = true;
        });
        cameraThread.addCallback(CameraThread.PROP_PHOTO_CAPTURE_STATE, (s, k, e) -> {
            // Fires when the state leaves CAPTURING; with no unprocessed picture since the last
            // night capture, the UI gets MSG_OFFLINE_PROCESSING_FAILED.
            if (e.getOldValue() == PhotoCaptureState.CAPTURING) {
                if (!m_IsUnprocessedPictureReceived) {
                    Log.w(TAG, "No unprocessed picture, offline processing failed");
                    // notify UI that offline processing failed
                    HandlerUtils.sendMessage(getUI(), NightUI.MSG_OFFLINE_PROCESSING_FAILED);
                }
                // Reset after every CAPTURING exit, so each capture reports failure at most once.
                m_IsUnprocessedPictureReceived = true;
            }
        });
        cameraThread.addCallback(CameraThread.PROP_CAMERA_PREVIEW_STATE, (s, k, e) -> {
            if (e.getNewValue() == OperationState.STARTED) {
                // A new preview start releases any leftover disable handle.
                m_ShutterSoundDisableHandle = Handle.close(m_ShutterSoundDisableHandle);
            }
        });

        // find component
        findComponent(AudioManager.class, (audioManager) -> {
            // Sound handles are loaded once the audio component is found; until then the play
            // calls are guarded by Handle.isValid checks.
            m_AudioManager = audioManager;
            m_StartShutterSoundHandle = audioManager.loadSound(R.raw.shutter_night_start, 1, 0);
            m_StopShutterSoundHandle = audioManager.loadSound(R.raw.shutter_night_stop, 1, 0);
        });
    }

    /**
     * Attached only by setNightMode in AUTO mode; forwards the detection result as arg1 1 or 0,
     * and only while the camera is still in AUTO.
     */
    private PropertyChangedCallback<Boolean> m_SuperNightDetectedCallback =  (s, k, e) -> {
        if (getCamera() != null
            && getCamera().get(Camera.PROP_NIGHT_MODE) == NightMode.AUTO) {
            HandlerUtils.sendMessage(getUI(),MSG_SET_NIGHT_MODE_BY_UI, e.getNewValue() ? 1 : 0, 0, null);
        }
    };

    /**
     * Returns false for a null camera or any ID other than "0". The first AUTO request for a
     * camera attaches the detection callback and at once sends the current detection state, so the
     * UI need not wait for a change.
     */
    private boolean setNightMode(Camera camera, NightMode nightMode) {
        if (camera == null) {
            Log.w(TAG, "setNightMode() - camera is null");
            return false;
        }
        if (!camera.get(Camera.PROP_ID).equals("0")) {
            return false;
        }
        Log.v(TAG, "setNightMode() - Set Camera ID ", camera.get(Camera.PROP_ID), " night mode to ", nightMode);

        if (!m_BoundCameras.contains(camera)
            && nightMode == NightMode.AUTO) {
            m_BoundCameras.add(camera);
            Log.d(TAG, "setNightMode() - Add callback for night detection.");
            camera.addCallback(Camera.PROP_IS_SUPER_NIGHT_DETECTED, m_SuperNightDetectedCallback);
            HandlerUtils.sendMessage(getUI(),MSG_SET_NIGHT_MODE_BY_UI, camera.get(Camera.PROP_IS_SUPER_NIGHT_DETECTED) ? 1 : 0, 0, null);
        }

        // The mode is written after any callback setup, so detection changes that follow the
        // switch to AUTO are not missed.
        camera.set(Camera.PROP_NIGHT_MODE, nightMode);
        return true;
    }

    private void setupCameraParameters(Camera camera) {
        if (camera == null) {
            return;
        }
        // Same camera as before: nothing is re-sent and queued requests are kept.
        if (m_ActiveCamera == camera) {
            return;
        }
        if (!camera.get(Camera.PROP_ID).equals("0")) {
            return;
        }
        m_ActiveCamera = camera;
        Log.d(TAG, "setupCameraParameters()");
        // Queued UI requests are dropped so that none can later override the ON set next.
        getHandler().removeMessages(MSG_SET_NIGHT_MODE_BY_UI);
        m_ActiveCamera.set(Camera.PROP_NIGHT_MODE, NightMode.ON);
    }
}
