package com.ixlalor.camera.start;

import com.ixlalor.base.HardwarePlatform;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the platform that the app's native base library ({@code OnePlusBase}, which does not
 * ship) selects for {@code HardwarePlatform.current}: without it the platform is UNKNOWN, which some
 * of the OP core's builders refuse. On the vendor's phone ({@link VendorPhone}) it is the phone's
 * platform, {@link VendorPhone#PLATFORM}; on a plain phone it is what the app found (UNKNOWN here).
 */
@Implements(className = "com.ixlalor.base.HardwarePlatform$Companion")
public class HostHardwarePlatform {

    /**
     * The current hardware platform.
     * @return Platform.
     */
    @Implementation
    protected HardwarePlatform getCurrent() {
        // The vendor's phone overrides whatever the app selected.
        if (VendorPhone.isAsked())
            return VendorPhone.PLATFORM;
        // Otherwise this is the value held in the companion's static field, as the app set it.
        return ReflectionHelpers.getStaticField(HardwarePlatform.class, "current");
    }
}
