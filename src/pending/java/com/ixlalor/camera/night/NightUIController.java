/*
 * Interface for the night UI. It declares NightUI-owned property keys for capturing-or-processing
 * state, visibility and night mode (default OFF), plus a method that shows a toast for a captured
 * count and returns a Handle.
 */
package com.ixlalor.camera.night;

import com.ixlalor.base.Handle;
import com.ixlalor.base.PropertyKey;
import com.ixlalor.base.component.Component;
import com.ixlalor.camera.NightMode;

public interface NightUIController extends Component {

    PropertyKey<Boolean> PROP_IS_CAPTURING_OR_PROCESSING = new PropertyKey<>("IsCapturingOrProcessing", Boolean.class, NightUI.class, false);
    PropertyKey<Boolean> PROP_IS_VISIBLE = new PropertyKey<>("IsVisible", Boolean.class, NightUI.class, false);
    PropertyKey<NightMode> PROP_NIGHT_MODE = new PropertyKey<>("NightMode", NightMode.class, NightUI.class, 2, NightMode.OFF);

    Handle showNightToast(int nightModeCapturedCount);

}
