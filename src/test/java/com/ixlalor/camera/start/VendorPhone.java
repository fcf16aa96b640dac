package com.ixlalor.camera.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import com.ixlalor.base.HardwarePlatform;
import com.ixlalor.camera.pictureprocessing.PictureProcessing;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.TotalCaptureResultBuilder;

/**
 * The host posing as the vendor's phone ({@code -Dstart.phone=vendor}), on which the app builds
 * {@code OPCamera2CoreImpl}. Without the option the host is a plain phone and this does nothing.
 */
final class VendorPhone {

    /** System property the app reads to tell the vendor's phone (Device.isOPlus()). */
    private static final String PROP_ROM = "ro.build.version.oplusrom";

    /** Version of the vendor's OS the phone reports. */
    private static final String ROM_VERSION = "V12.1";

    /** Hardware platform of the phone (the app's native base library would select it). */
    static final HardwarePlatform PLATFORM = HardwarePlatform.SM8250;

    /** AF and AE regions of the last request a frame was captured for, or null. */
    private static volatile MeteringRectangle[][] lastRegions;

    /** The picture-processing service installed, or null. */
    private static HostPictureProcessingService pictureProcessing;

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
        if (!isAsked())
            return;
        ShadowSystemProperties.override(PROP_ROM, ROM_VERSION);
    }

    /**
     * Make the host the vendor's phone, once the device's cameras are added.
     * @param app Application.
     * @param out Where progress lines go.
     */
    static void install(Application app, PrintStream out) {
        if (!isAsked())
            return;
        installServices();
        out.println("start: vendor's phone (" + PROP_ROM + " " + ROM_VERSION + ", platform " + PLATFORM + "), picture-processing service "
                + PictureProcessing.SERVICE_CLASS_NAME + " installed");
    }

    /**
     * Install the vendor's picture-processing package and its service, once, when asked to pose as
     * the vendor's phone.
     */
    static synchronized void installServices() {
        if (!isAsked() || pictureProcessing != null)
            return;
        Application app = RuntimeEnvironment.getApplication();
        ComponentName service = PictureProcessing.Companion.buildServiceIntent().getComponent();
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = service.getPackageName();
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = pkg.packageName;
        ServiceInfo info = new ServiceInfo();
        info.name = service.getClassName();
        info.packageName = pkg.packageName;
        info.applicationInfo = pkg.applicationInfo;
        info.exported = true;
        pkg.services = new ServiceInfo[] { info };
        shadowOf(app.getPackageManager()).installPackage(pkg);
        pictureProcessing = new HostPictureProcessingService();
        shadowOf(app).setComponentNameAndServiceForBindService(service, pictureProcessing);
    }

    /**
     * Add what the vendor's camera reports in each frame's result.
     * @param result Result being built.
     * @param request Request of the frame.
     */
    static void addResultKeys(TotalCaptureResultBuilder result, CaptureRequest request) {
        if (!isAsked())
            return;
        MeteringRectangle[] af = request.get(CaptureRequest.CONTROL_AF_REGIONS);
        MeteringRectangle[] ae = request.get(CaptureRequest.CONTROL_AE_REGIONS);
        lastRegions = new MeteringRectangle[][] { af, ae };
    }

    /**
     * AF and AE regions of the last request the camera captured a frame for.
     * @return AF regions and AE regions, each may be null; null before any frame.
     */
    static MeteringRectangle[][] lastRegions() {
        return lastRegions;
    }

    /**
     * The picture-processing service installed.
     * @return Service, null before it is installed.
     */
    static HostPictureProcessingService pictureProcessing() {
        return pictureProcessing;
    }

    /**
     * The camera wrappers bound to a camera core.
     * @param camera Camera core.
     * @return Simple class names, sorted.
     */
    static List<String> wrappers(Object camera) {
        List<String> names = new ArrayList<>();
        try {
            Map<?, ?> table = ReflectionHelpers.getField(camera, "wrapperTable");
            for (Object w : table.values()) {
                String name = w.getClass().getName();
                names.add(name.substring(name.lastIndexOf('.') + 1));
            }
        } catch (RuntimeException e) {
            names.add("? (" + e + ")");
        }
        Collections.sort(names);
        return names;
    }

    /**
     * Print what the vendor's phone did.
     * @param a Camera activity, may be null.
     * @param out Where the lines go.
     */
    static void report(Activity a, PrintStream out) {
        if (!isAsked())
            return;
        Object camera = a != null ? CameraStart.camera(a) : null;
        out.println("camera core: " + (camera != null ? camera.getClass().getSimpleName() : "none"));
        if (camera != null)
            out.println("camera wrappers: " + String.join(", ", wrappers(camera)));
        out.println("picture processing calls: " + (pictureProcessing != null ? String.join(", ", collapse(pictureProcessing.getCalls())) : "none"));
        byte[] processed = pictureProcessing != null ? pictureProcessing.getPictureHandedBack() : null;
        out.println("picture processed: " + (processed == null ? "none" : describeJpeg(processed)));
        MeteringRectangle[][] regions = lastRegions;
        out.println("last request regions: " + (regions == null ? "none"
                : "AF " + Arrays.toString(regions[0]) + ", AE " + Arrays.toString(regions[1])));
    }

    // The calls with each run of the same call as one, with its count (e.g. "decideCaptureParams(ID) x30").
    private static List<String> collapse(List<String> calls) {
        List<String> runs = new ArrayList<>();
        for (int i = 0, n; i < calls.size(); i += n) {
            for (n = 1; i + n < calls.size() && calls.get(i + n).equals(calls.get(i)); n++)
                ;
            runs.add(n > 1 ? calls.get(i) + " x" + n : calls.get(i));
        }
        return runs;
    }

    // Format and size of a picture's data, read from its header: "JPEG 4000x3000 (N bytes)".
    private static String describeJpeg(byte[] data) {
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            ImageReader reader = readers.hasNext() ? readers.next() : null;
            if (reader == null || !"jpeg".equalsIgnoreCase(reader.getFormatName()))
                return "not a JPEG (" + data.length + " bytes)";
            reader.setInput(in);
            return "JPEG " + reader.getWidth(0) + "x" + reader.getHeight(0) + " (" + data.length + " bytes)";
        } catch (IOException e) {
            return "unreadable (" + e + ")";
        }
    }
}
