package com.ixlalor.camera.ui

import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.component.ComponentSearchCallback
import com.ixlalor.camera.capturemode.CaptureModeManager
import com.ixlalor.camera.ui.actionpanel.PrimaryActionPanel

/**
 * Common implementation for Zoom control.
 */
class ZoomControlImpl : UIComponentImpl<ZoomControl> {
    /**
     * Callback implementation to track whether CaptureModesPanel.State is changed or not.
     */
    private class CaptureModesPanelStateCallback(private val searchCallback: CaptureModesPanelSearchCallback) : PropertyChangedCallback<CaptureModesPanel.State?>
    {
        /**
         * Called for property value changed.
         * @param source Property owner.
         * @param key Key to identify property value.
         * @param args Event arguments.
         */
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<CaptureModesPanel.State?>, args: PropertyChangeEventArgs<CaptureModesPanel.State?>)
        {
            // Only a change away from COLLAPSED matters here, so the knob view is collapsed once
            // when the modes panel starts opening and not on every later state change.
            if (args.oldValue === CaptureModesPanel.State.COLLAPSED)
            {
                // The state callback has no direct link to the zoom control, so it reaches it
                // through the search callback that registered it.
                this.searchCallback.impl.collapseKnobViewOperation()
            }
        }
    }

    /**
     * Callback implementation to track whether CaptureModesPanel is available or not.
     */
    private class CaptureModesPanelSearchCallback(impl: ZoomControlImpl) : ComponentSearchCallback
    {
        /**
         * Event fired for component found.
         * @param component Component instance.
         */
        override fun onComponentFound(component: Any)
        {
            (component as CaptureModesPanel).addCallback(CaptureModesPanel.PROP_STATE, CaptureModesPanelStateCallback(this));
        }

        // Variables.
        val impl = impl
    }

    /**
     * Collapse sub panel callback implementation. Collapses the sub panel of the found PrimaryActionPanel component.
     */
    private class CollapseSubPanelCallback : ComponentSearchCallback
    {
        // The cast assumes the search was made for PrimaryActionPanel; any other component type
        // throws ClassCastException.
        override fun onComponentFound(component: Any) {
            (component as PrimaryActionPanel).collapseSubPanel();
        }
    }

    /**
     * Class implementation to track CaptureModeSwitchState property change and forward it to
     * [ZoomControlImpl.onCaptureModeSwitchStateChanged].
     */
    private class CaptureModeSwitchStateListener(val impl: ZoomControlImpl) : (PropertySource, PropertyKey<CaptureModeManager.CaptureModeSwitchState>, PropertyChangeEventArgs<CaptureModeManager.CaptureModeSwitchState>) -> Unit
    {
        // Wraps the member handler as a function object so it can be registered as a property
        // listener without a lambda.
        override fun invoke(propertySource : PropertySource, propertyKey: PropertyKey<CaptureModeManager.CaptureModeSwitchState>, propertyChangedEventArgs: PropertyChangeEventArgs<CaptureModeManager.CaptureModeSwitchState>) {
            // Passes all arguments through unchanged, so the handler sees the real source, key and
            // old and new values.
            this.impl.onCaptureModeSwitchStateChanged(propertySource, propertyKey, propertyChangedEventArgs);
        }
    }

    /**
     * Scales zoom step from hardware key by [FEATURE_ZOOM_FACTOR_BY_HARDWARE_KEY].
     */
    private object HardwareKeyZoomScale : (Float) -> Float
    {
        // Turns a raw hardware key or earphone zoom step into a zoom value change.
        override fun invoke(p1: Float): Float
        {
            // The factor defaults to 0.045 when the feature is not set, so a step of 2 becomes
            // 0.09.
            return p1 * ZoomControlImpl.FEATURE_ZOOM_FACTOR_BY_HARDWARE_KEY.getFloat(0.045f)
        }
    }

    /**
     * Listener implementation to handle zooming state change.
     */
    private class ZoomingStateChangeListener(private val impl: ZoomControlImpl) : (PropertySource, PropertyKey<Boolean>, PropertyChangeEventArgs<Boolean>) -> Unit
    {
        /**
         * Triggered for zooming state change.
         */
        override fun invoke(source: PropertySource, key: PropertyKey<Boolean>, event: PropertyChangeEventArgs<Boolean>) {
            // Forwards the zooming state change so that the handling lives in the control.
            this.impl.onZoomingStateChange(source, key, event)
        }
    }

// Constants
    companion object {
        // Public constants
        /** Feature key to specify factor for zooming from hardware (volume) key or earphone.  */
        @JvmField
        val FEATURE_ZOOM_FACTOR_BY_HARDWARE_KEY: ConstantFloatFeatureKey = ConstantFloatFeatureKey(ZoomControl::class.java, "ZoomFactorByHardwareKey")
    }
}
