package com.ixlalor.camera.start;

import org.junit.BeforeClass;

/**
 * Base of the tests that start the app on the vendor's phone ({@link VendorPhone}), as the launcher
 * does with {@code -Dstart.phone=vendor}.
 */
public abstract class VendorPhoneStart extends HostStart {

    /** Pose as the vendor's phone before the sandbox creates the application. */
    @BeforeClass
    public static void poseAsVendorPhone() {
        // @BeforeClass runs before any test in the class starts the app, so isAsked() is already
        // true when the application is created.
        System.setProperty("start.phone", "vendor");
    }
}
