package com.ixlalor.camera.start;

import android.app.Activity;
import android.app.Application;
import android.hardware.camera2.CaptureRequest;
import java.io.PrintStream;
import org.robolectric.shadows.TotalCaptureResultBuilder;

/**
 * The host posing as the vendor's phone ({@code -Dstart.phone=vendor}), on which the app builds
 * {@code OPCamera2CoreImpl}. Without the option the host is a plain phone and this does nothing.
 */
final class VendorPhone {

    private VendorPhone() {
    }

    /**
     * True when the launcher was asked to pose as the vendor's phone.
     * @return True for {@code -Dstart.phone=vendor}.
     */
    static boolean isAsked() {
        return "vendor".equals(System.getProperty("start.phone"));
    }

    /**
     * Set what the phone is before the app is installed and its application created (the app
     * reads it as it starts), when asked to pose as the vendor's phone.
     */
    static void beforeApplication() {
    }

    /**
     * Make the host the vendor's phone, once the device's cameras are added.
     * @param app Application.
     * @param out Where progress lines go.
     */
    static void install(Application app, PrintStream out) {
    }

    /**
     * Add what the vendor's camera reports in each frame's result.
     * @param result Result being built.
     * @param request Request of the frame.
     */
    static void addResultKeys(TotalCaptureResultBuilder result, CaptureRequest request) {
    }

    /**
     * Print what the vendor's phone did.
     * @param a Camera activity, may be null.
     * @param out Where the lines go.
     */
    static void report(Activity a, PrintStream out) {
    }
}
