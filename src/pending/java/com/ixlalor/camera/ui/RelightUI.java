/*
 * Adds a relight control to the camera screen and keeps the camera's relight level in step with
 * the current camera and capture mode. Outside debug mode it never builds views: on initialization
 * and on camera or mode changes it posts a default level for bokeh and photo modes and 0 for any
 * other mode, and only to a camera that reports relight support. In debug mode it instead inflates
 * a container whose entry button toggles a panel, and the panel's seek bar progress becomes the
 * relight level. The read-only PROP_IS_PANEL_VISIBLE property records whether the panel is open,
 * and openPanel and closePanel both check it first. Bottom-sheet movement, the focus indicator,
 * capture start and activity stop all close the panel, and bottom-sheet movement also fades and
 * shifts the whole container.
 */
package com.ixlalor.camera.ui;

import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixlalor.base.Device;
import com.ixlalor.base.EventHandler;
import com.ixlalor.base.EventKey;
import com.ixlalor.base.EventSource;
import com.ixlalor.base.HandlerUtils;
import com.ixlalor.base.PropertyChangeEventArgs;
import com.ixlalor.base.PropertyChangedCallback;
import com.ixlalor.base.PropertyKey;
import com.ixlalor.base.PropertySource;
import com.ixlalor.base.ScreenSize;
import com.ixlalor.base.component.ComponentSearchCallback;
import com.ixlalor.camera.Camera;
import com.ixlalor.camera.CameraActivity;
import com.ixlalor.camera.CameraComponent;
import com.ixlalor.camera.PhotoCaptureState;
import com.ixlalor.camera.R;
import com.ixlalor.camera.UIComponent;
import com.ixlalor.camera.UIComponentBuilder;
import com.ixlalor.camera.bokeh.BokehCaptureMode;
import com.ixlalor.camera.capturemode.CaptureMode;
import com.ixlalor.camera.capturemode.CaptureModeManager;
import com.ixlalor.camera.capturemode.PhotoCaptureMode;
import com.ixlalor.camera.drawable.ExpandableBackgroundDrawable;
import com.ixlalor.util.AspectRatio;
import com.ixlalor.widget.ViewUtils;

import java.util.Locale;

/**
 * UI component for relight level
 */
public final class RelightUI extends UIComponent {

    // Constants
    private static final int RELIGHT_DEFAULT_LEVEL_VALUE = 0x50;
    /**
     * Opening fades the panel in over 300 ms while the entry button fades out in 100 ms, and
     * closing reverses both pairs.
     */
    private static final long DURATION_FADE_OUT_ENTRY_BUTTON = 100;
    private static final long DURATION_FADE_OUT_PANEL = 100;
    private static final long DURATION_FADE_IN_ENTRY_BUTTON = 300;
    private static final long DURATION_FADE_IN_PANEL = 300;

    // Private members
    private View m_BaseContainer;
    /**
     * Camera that the relight level is written to; it is replaced on every change of the
     * activity's camera property and may be null.
     */
    private Camera m_ActiveCamera;
    private CaptureModeManager m_CaptureModeManager;
    /**
     * Found through a search callback, so it stays null until that callback has run.
     */
    private CaptureModeBottomSheet m_CaptureModeBottomSheet;
    private FocusExposureIndicator m_FocusExposureIndicator;
    private ImageButton m_EntryButton;
    private SeekBar m_ValueBar;
    private TextView m_LevelTextView;
    private View m_Panel;
    /**
     * Created on the first openPanel and only then set as the panel background; closePanel can use
     * it without a null check because the visible flag is true only after openPanel created it.
     */
    private ExpandableBackgroundDrawable m_PanelBackgroundDrawable;
    /**
     * Chooses between the two paths for the whole component: true builds the on-screen control,
     * false only pushes levels to the camera. It is set only in the constructor.
     */
    private boolean DEBUG = false;

    /**
     * Read-only.<br>
     * Whether panel is visible or not.<br>
     * Type: Boolean
     */
    public static PropertyKey<Boolean> PROP_IS_PANEL_VISIBLE = new PropertyKey<>("IsPanelVisible", Boolean.class, RelightUI.class, false);

    // Constructor
    RelightUI(CameraActivity cameraActivity) {
        super("Relight UI", cameraActivity, true);

        // Debug mode turns on only when the property reads exactly "1"; a null result or any other
        // value leaves it off.
        String enableDebug = Device.getSystemProperty("persist.vendor.camera.relight.enableDebug");
        if (enableDebug != null && enableDebug.equals("1")) {
            DEBUG = true;
        }
    }

    // Close panel
    private void closePanel(boolean animate) {
        // Returns when the views were never inflated or the panel is already closed.
        if (m_Panel == null || !get(PROP_IS_PANEL_VISIBLE))
            return;

        if (m_Panel != null) {
            if (animate) {
                float pivotX = 0;
                float pivotY = 0;
                if (m_EntryButton != null) {
                    // The background collapses toward the entry button's centre in its parent's
                    // coordinates; for example, left 40 and width 48 give pivotX 64. Without a
                    // button the pivot stays at 0,0.
                    pivotX = m_EntryButton.getLeft() + m_EntryButton.getWidth() / 2.0f;
                    pivotY = m_EntryButton.getTop() + m_EntryButton.getHeight() / 2.0f;
                }
                m_PanelBackgroundDrawable.collapse(pivotX, pivotY, true);

                // The panel is set to GONE by the end action, so it stays visible while its alpha
                // falls to zero.
                m_Panel.animate()
                        .alpha(0)
                        .setDuration(DURATION_FADE_OUT_PANEL)
                        .withEndAction(m_PanelClosedAction)
                        .start();
                if (m_EntryButton != null) {
                    m_EntryButton.animate().alpha(1).setDuration(DURATION_FADE_IN_ENTRY_BUTTON).start();
                }
            } else {
                // Immediate path: zero-duration animations set the final alphas, and the closed
                // action runs synchronously, so the panel is GONE before the flag is cleared.
                m_PanelBackgroundDrawable.collapse(0, 0, false);
                m_Panel.animate().alpha(0).setDuration(0).start();
                m_PanelClosedAction.run();
                if (m_EntryButton != null) {
                    m_EntryButton.animate().alpha(1).setDuration(0).start();
                }
            }
        }
        setReadOnly(PROP_IS_PANEL_VISIBLE, false);
    }

    /**
     * A null argument means the manager's current mode is used, while a mode from a change event
     * is checked directly. Only bokeh and photo modes count as supported, and with neither a mode
     * nor a manager the result is false.
     */
    private boolean isSupportedCaptureMode(CaptureMode captureMode) {
        if (captureMode == null && m_CaptureModeManager == null) {
            return false;
        }

        if (captureMode == null) captureMode = m_CaptureModeManager.get(CaptureModeManager.PROP_CAPTURE_MODE);

        boolean isSupported = (captureMode != null && (captureMode instanceof BokehCaptureMode  || captureMode instanceof PhotoCaptureMode));
        return isSupported;
    }

    // Called when initializing
    @Override
    protected void onInitialize() {
        super.onInitialize();

        // get activity
        final CameraActivity activity = this.getCameraActivity();

        // get camera
        m_ActiveCamera = activity.get(CameraActivity.PROP_CAMERA);

        // find capture mode manager
        m_CaptureModeManager = findComponent(CaptureModeManager.class);

        // find focus exposure indicator
        m_FocusExposureIndicator = findComponent(FocusExposureIndicator.class);

        // monitor capture mode
        if (m_CaptureModeManager != null) {
            // In debug mode a mode switch closes the panel and shows the container only for
            // supported modes. Otherwise the default level is pushed for bokeh or photo, and 0 for
            // any other mode.
            m_CaptureModeManager.addCallback(CaptureModeManager.PROP_CAPTURE_MODE, new PropertyChangedCallback<CaptureMode>() {
                @Override
                public void onPropertyChanged(PropertySource source, PropertyKey<CaptureMode> key, PropertyChangeEventArgs<CaptureMode> e) {
                    boolean isSupportedMode = isSupportedCaptureMode(e.getNewValue());

                    if (DEBUG) {
                        if (m_BaseContainer != null) {
                            closePanel(false);
                            if (isSupportedMode) {
                                setViewVisibility(m_BaseContainer, true);
                            } else {
                                setViewVisibility(m_BaseContainer, false);
                            }
                        }
                    } else {
                        setRelightValue(isSupportedMode ? RELIGHT_DEFAULT_LEVEL_VALUE : 0x0);
                    }
                }
            });
        }

        // monitor focus exposure indicator
        if (m_FocusExposureIndicator != null) {
            m_FocusExposureIndicator.addCallback(FocusExposureIndicator.PROP_IS_INDICATOR_VISIBLE, new PropertyChangedCallback<Boolean>() {
                @Override
                public void onPropertyChanged(PropertySource source, PropertyKey<Boolean> key, PropertyChangeEventArgs<Boolean> e) {
                    // Only the indicator appearing matters: it closes the panel with animation,
                    // and the indicator hiding is ignored.
                    if (e.getNewValue()) {
                        closePanel(true);
                    }
                }
            });
        }

        // find bottom sheet
        this.findComponent(CaptureModeBottomSheet.class, new ComponentSearchCallback<CaptureModeBottomSheet>() {
            @Override
            public void onComponentFound(CaptureModeBottomSheet component) {
                // These listeners attach only once the bottom sheet has been found.
                m_CaptureModeBottomSheet = component;
                m_CaptureModeBottomSheet.addCallback(CaptureModeBottomSheet.PROP_PANEL_MOVEMENT_PROGRESS, new PropertyChangedCallback<Float>() {
                    @Override
                    public void onPropertyChanged(PropertySource source, PropertyKey<Float> key, PropertyChangeEventArgs<Float> e) {
                        if (m_BaseContainer == null) {
                            return;
                        }

                        closePanel(false);
                        // The container fades as the sheet moves: progress 0 keeps alpha 1, 0.25
                        // gives 0.75 and 1 hides it fully. Every update first closes the panel at
                        // once.
                        m_BaseContainer.setAlpha(1.0f - e.getNewValue());
                    }
                });
                m_CaptureModeBottomSheet.addCallback(CaptureModeBottomSheet.PROP_PANEL_MOVEMENT_SHIFT, new PropertyChangedCallback<Float>() {
                    @Override
                    public void onPropertyChanged(PropertySource source, PropertyKey<Float> key, PropertyChangeEventArgs<Float> e) {
                        if (m_BaseContainer == null) {
                            return;
                        }

                        closePanel(false);
                        // The container moves up by the sheet's shift; for example, a shift of 120
                        // px gives translationY -120.
                        m_BaseContainer.setTranslationY(-e.getNewValue());
                    }
                });
                m_CaptureModeBottomSheet.addHandler(CaptureModeBottomSheet.EVENT_PANEL_MOVEMENT_DO_ANIMATION, new EventHandler<CaptureModeBottomSheet.AnimationEventArgs>() {
                    @Override
                    public void onEventReceived(EventSource source, EventKey<CaptureModeBottomSheet.AnimationEventArgs> key, CaptureModeBottomSheet.AnimationEventArgs e) {
                        if (m_BaseContainer == null) {
                            return;
                        }

                        closePanel(false);
                        // Animated form of the two listeners above, reaching the same alpha and
                        // translation targets over the sheet's duration with its sliding
                        // interpolator.
                        m_BaseContainer.animate()
                                .alpha(1.0f - e.getAlpha())
                                .translationY(-e.getTranslation())
                                .setInterpolator(ViewUtils.SLIDING_SMOOTHLY_INTERPOLATOR)
                                .setDuration(e.getDuration())
                                .start();
                    }
                });
            }
        });

        // monitor camera
        activity.addCallback(CameraActivity.PROP_CAMERA, new PropertyChangedCallback<Camera>() {
            @Override
            public void onPropertyChanged(PropertySource source, PropertyKey<Camera> key, PropertyChangeEventArgs<Camera> e) {
                // The new camera is stored first so that setRelightValue below targets it.
                m_ActiveCamera = e.getNewValue();

                if (DEBUG) {
                    if (m_BaseContainer != null) {
                        closePanel(false);
                        if (m_ActiveCamera != null && !m_ActiveCamera.get(Camera.PROP_IS_RELIGHT_SUPPORTED)) {
                            setViewVisibility(m_BaseContainer, false);
                        } else {
                            setViewVisibility(m_BaseContainer, true);
                            m_ValueBar.setProgress(0);
                        }
                    } else {
                        if (m_ActiveCamera != null && !m_ActiveCamera.get(Camera.PROP_IS_RELIGHT_SUPPORTED)) {
                            setupUI();
                        }
                    }
                } else {
                    // Non-debug path: the new camera gets the default level if the manager's
                    // current mode is bokeh or photo, otherwise 0. setRelightValue drops the value
                    // when the camera is null or unsupported.
                    setRelightValue(isSupportedCaptureMode(null) ? RELIGHT_DEFAULT_LEVEL_VALUE : 0x0);
                }
            }
        });

        // monitor activity states
        activity.addCallback(CameraActivity.PROP_IS_RUNNING, new PropertyChangedCallback<Boolean>() {
            @Override
            public void onPropertyChanged(PropertySource source, PropertyKey<Boolean> key, PropertyChangeEventArgs<Boolean> e) {
                // When the activity stops running, the panel closes without animation.
                if (!e.getNewValue()) {
                    closePanel(false);
                }
            }
        });
        activity.addCallback(CameraActivity.PROP_PHOTO_CAPTURE_STATE, new PropertyChangedCallback<PhotoCaptureState>() {
            @Override
            public void onPropertyChanged(PropertySource source, PropertyKey<PhotoCaptureState> key, PropertyChangeEventArgs<PhotoCaptureState> e) {
                switch (e.getNewValue()) {
                    // starting photo capture
                    case STARTING:
                        // Only STARTING is handled; every other capture state leaves the panel as
                        // it is.
                        closePanel(true);
                        break;

                }
            }
        });

        // Applies the camera present at initialization, while the callbacks above handle later
        // changes. Nothing happens here without a camera or without relight support.
        if (m_ActiveCamera != null && m_ActiveCamera.get(Camera.PROP_IS_RELIGHT_SUPPORTED)) {
            if (DEBUG) {
                setupUI();
            } else {
                setRelightValue(isSupportedCaptureMode(null) ? RELIGHT_DEFAULT_LEVEL_VALUE : 0x0);
            }
        }
    }

    private final Runnable m_PanelClosedAction = new Runnable() {
        @Override
        public void run() {
            // Runs as the fade-out end action or directly on the immediate close path. It only
            // hides the panel, because closePanel itself clears the visible flag.
            m_Panel.setVisibility(View.GONE);
        }
    };

    // Open panel
    private void openPanel(boolean animate) {
        // check state
        if (m_Panel == null || get(PROP_IS_PANEL_VISIBLE))
            return;

        // create background
        if (m_PanelBackgroundDrawable == null) {
            // A translucent black background that expands from and collapses to a pivot point.
            m_PanelBackgroundDrawable = new ExpandableBackgroundDrawable(Color.argb(0x2e, 0, 0, 0));
            if (m_Panel != null)
                m_Panel.setBackground(m_PanelBackgroundDrawable);
        }

        // show panel
        if (m_Panel != null) {
            // The panel is made VISIBLE before the fade-in so the animation can be seen.
            m_Panel.setVisibility(View.VISIBLE);
            if (animate) {
                float pivotX = 0;
                float pivotY = 0;
                if (m_EntryButton != null) {
                    pivotX = m_EntryButton.getLeft() + m_EntryButton.getWidth() / 2.0f;
                    pivotY = m_EntryButton.getTop() + m_EntryButton.getHeight() / 2.0f;
                }
                // Uses the same pivot as closePanel, so the background grows out of the entry
                // button's centre.
                m_PanelBackgroundDrawable.expand(pivotX, pivotY, true);
                m_Panel.animate().alpha(1).setDuration(DURATION_FADE_IN_PANEL).start();
                if (m_EntryButton != null) {
                    m_EntryButton.animate().alpha(0).setDuration(DURATION_FADE_OUT_ENTRY_BUTTON).start();
                }
            } else {
                m_PanelBackgroundDrawable.expand(0, 0, false);
                m_Panel.animate().alpha(1).setDuration(0).start();
                if (m_EntryButton != null) {
                    m_EntryButton.animate().alpha(0).setDuration(0).start();
                }
            }
        }
        setReadOnly(PROP_IS_PANEL_VISIBLE, true);
    }

    /**
     * Does nothing when there is no camera or the camera lacks relight support, so callers can
     * pass a level without checking first.
     */
    private void setRelightValue(final int relightValue) {
        final Camera camera = m_ActiveCamera;
        if (camera != null && camera.get(Camera.PROP_IS_RELIGHT_SUPPORTED)) {
            // Posted to the front of the camera's handler queue so the level is applied on the
            // camera thread ahead of work already queued there. The supported check runs on the
            // caller's thread, and the posted code uses the camera captured here, so it targets
            // the same camera that was checked.
            HandlerUtils.postAtFrontOfQueue(camera, new Runnable() {
                @Override
                public void run() {
                    camera.set(Camera.PROP_RELIGHT_LEVEL, relightValue);
                }
            });
        }
    }

    private void setupUI() {
        // Inflates the ViewStub only once; later calls do nothing because m_BaseContainer is then
        // set.
        if (m_BaseContainer == null) {
            // get activity
            final CameraActivity activity = this.getCameraActivity();

            // get base container
            ViewStub relightUIContainerStub = (ViewStub) activity.findViewById(R.id.relight_level_ui_container);
            m_BaseContainer = relightUIContainerStub.inflate();

            // find controls
            m_EntryButton = (ImageButton) m_BaseContainer.findViewById(R.id.relight_level_entry_button);
            m_Panel = m_BaseContainer.findViewById(R.id.relight_level_panel);
            m_ValueBar = (SeekBar) m_BaseContainer.findViewById(R.id.relight_level_bar);
            m_LevelTextView = (TextView) m_BaseContainer.findViewById(R.id.relight_level_text);

            // setup entry button
            if (m_EntryButton != null) {
                m_EntryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clicks toggle the panel only while the capture UI is enabled and photo
                        // capture is READY; otherwise they are ignored.
                        if (activity.get(CameraActivity.PROP_IS_CAPTURE_UI_ENABLED) && activity.get(CameraActivity.PROP_PHOTO_CAPTURE_STATE) == PhotoCaptureState.READY) {
                            if (get(PROP_IS_PANEL_VISIBLE)) {
                                closePanel(true);
                            } else {
                                openPanel(true);
                            }
                        }
                    }
                });
            }

            // setup value bar
            m_ValueBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
                    // reject user changes while capture UI is not usable
                    if (fromUser && (!isCaptureUIEnabled() || getCameraActivity().get(CameraActivity.PROP_PHOTO_CAPTURE_STATE) != PhotoCaptureState.READY)) {
                        if (m_ActiveCamera != null) {
                            m_ValueBar.setProgress(m_ActiveCamera.get(Camera.PROP_RELIGHT_LEVEL));
                        } else {
                            m_ValueBar.setProgress(0);
                        }
                    } else {
                        // Accepted user changes and programmatic changes both write the level to
                        // the camera and show the raw progress number.
                        setRelightValue(progress);
                        m_LevelTextView.setText(String.valueOf(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // add auto rotate views
            addAutoRotateView(m_EntryButton);

            // adjust panel bottom margin for 2x1
            RelativeLayout.LayoutParams panelLayout = (RelativeLayout.LayoutParams) m_BaseContainer.getLayoutParams();
            // Screens wider than 16:9 in landscape use the 2x1 capture bar height. Both cases add
            // the face beauty container height to form the container's bottom margin.
            ScreenSize screenSize = getCameraActivity().get(CameraActivity.PROP_SCREEN_SIZE);
            final AspectRatio screenRatio = screenSize.getAspectRatio();
            if (screenRatio.landscapeRatio > AspectRatio.RATIO_16x9.landscapeRatio) {
                panelLayout.bottomMargin = getCameraActivity().getResources().getDimensionPixelOffset(R.dimen.capture_bar_height_2x1) + getCameraActivity().getResources().getDimensionPixelOffset(R.dimen.face_beauty_ui_container_height);
            } else {
                panelLayout.bottomMargin = getCameraActivity().getResources().getDimensionPixelOffset(R.dimen.capture_bar_height) + getCameraActivity().getResources().getDimensionPixelOffset(R.dimen.face_beauty_ui_container_height);
            }
            // The layout params were changed in place, so a layout pass is requested to apply the
            // new margin.
            m_BaseContainer.requestLayout();
        }
    }


    // Builder
    public static final class Builder extends UIComponentBuilder {
        // Constructor
        public Builder() {
            super(RelightUI.class);
        }

        // Create component
        @Override
        protected CameraComponent create(CameraActivity cameraActivity) {
            // The product name is lower-cased with a fixed locale and then matched exactly against
            // the device list. Any match returns null instead of a component; otherwise a
            // RelightUI is created.
            String name = Build.PRODUCT.toLowerCase(Locale.US);
            for (int i = 0; i < Device.ONEPLUS_PRODUCT_LIST.length; i++) {
                if (Device.ONEPLUS_PRODUCT_LIST[i].equals(name)) {
                    return null;
                }
            }
            return new RelightUI(cameraActivity);
        }
    }
}
