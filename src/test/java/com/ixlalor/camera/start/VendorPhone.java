package com.ixlalor.camera.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.BlackLevelPattern;
import android.hardware.camera2.params.HighSpeedVideoConfiguration;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.util.Size;
import android.hardware.camera2.params.MeteringRectangle;
import com.ixlalor.base.HardwarePlatform;
import com.ixlalor.camera.next.hardware.camera2.Camera2Core;
import com.ixlalor.camera.pictureprocessing.PictureProcessing;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.TotalCaptureResultBuilder;

/**
 * The host posing as the vendor's phone ({@code -Dstart.phone=vendor}), on which the app builds
 * {@code OPCamera2CoreImpl}: the system property that tells the phone, its platform, the vendor's
 * picture-processing package and service, the vendor's camera characteristics, and the camera
 * libraries the app ships ({@link HostCameraMetadata}). Without the option the host is a plain phone
 * and this does nothing.
 */
final class VendorPhone {

    /** System property the app reads to tell the vendor's phone (Device.isOPlus()). */
    private static final String PROP_ROM = "ro.build.version.oplusrom";

    /** Version of the vendor's OS the phone reports. */
    private static final String ROM_VERSION = "V12.1";

    /** Prefix of the names of the vendor's static camera metadata on the phone's platform. */
    private static final String STATIC_META = "com.ixlalor.camera2.staticMeta.";

    /** Hardware platform of the phone (the app's native base library would select it). */
    static final HardwarePlatform PLATFORM = HardwarePlatform.SM8250;

    /** AF and AE regions of the last request a frame was captured for, or null. */
    private static volatile MeteringRectangle[][] lastRegions;

    /** The newest request a frame was captured for (the last one first captured), or null. */
    private static volatile CaptureRequest lastRequest;

    /** The requests frames were captured for. */
    private static final Set<CaptureRequest> REQUESTS_SEEN = Collections.newSetFromMap(new IdentityHashMap<>());

    /** Request key of the color temperature the vendor's AWB applies (K). */
    static final CaptureRequest.Key<Integer> KEY_COLOR_TEMPERATURE = new CaptureRequest.Key<>("com.qti.stats.awbwrapper.AWBCCT", Integer.class);

    /** The picture-processing service installed, or null. */
    private static HostPictureProcessingService pictureProcessing;

    /**
     * Static members only; never instantiated.
     */
    private VendorPhone() {
    }

    /**
     * True when the launcher was asked to pose as the vendor's phone.
     * @return True for {@code -Dstart.phone=vendor}.
     */
    static boolean isAsked() {
        // Only the exact value "vendor" counts. An unset or different property leaves the host a
        // plain phone.
        return "vendor".equals(System.getProperty("start.phone"));
    }

    /**
     * Set what the phone is before the app is installed and its application created (the app
     * reads it as it starts), when asked to pose as the vendor's phone.
     */
    static void beforeApplication() {
        if (!isAsked())
            return;
        // This has to happen before the application is created, because the app reads the property
        // as it starts. Setting it later would not make the app treat the host as the vendor's
        // phone.
        ShadowSystemProperties.override(PROP_ROM, ROM_VERSION);
    }

    /**
     * Make the host the vendor's phone, once the device's cameras are added: its picture-processing
     * service and its cameras' vendor characteristics.
     * @param app Application.
     * @param out Where progress lines go.
     */
    static void install(Application app, PrintStream out) {
        if (!isAsked())
            return;
        // installServices returns at once if it has already run, so this call is harmless after an
        // earlier one.
        installServices();
        HostGyroscope.install();
        try {
            addCharacteristics(app.getSystemService(CameraManager.class));
        } catch (CameraAccessException | ReflectiveOperationException e) {
            // A start without the vendor characteristics would not be the vendor's phone at all,
            // so stop here instead of going on.
            throw new IllegalStateException("Vendor characteristics not added", e);
        }
        out.println("start: vendor's phone (" + PROP_ROM + " " + ROM_VERSION + ", platform " + PLATFORM + "), picture-processing service "
                + PictureProcessing.SERVICE_CLASS_NAME + " installed");
    }

    /**
     * Install the vendor's picture-processing package and its service, once, when asked to pose as
     * the vendor's phone.
     */
    static synchronized void installServices() {
        // Synchronized with this check, so concurrent callers install the package and service at
        // most once.
        if (!isAsked() || pictureProcessing != null)
            return;
        Application app = RuntimeEnvironment.getApplication();
        // The component comes from the app's own service intent, so the package and class
        // installed are exactly the ones the app binds.
        ComponentName service = PictureProcessing.Companion.buildServiceIntent().getComponent();
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = service.getPackageName();
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = pkg.packageName;
        ServiceInfo info = new ServiceInfo();
        info.name = service.getClassName();
        info.packageName = pkg.packageName;
        info.applicationInfo = pkg.applicationInfo;
        // Exported, because the app binds it from another package.
        info.exported = true;
        pkg.services = new ServiceInfo[] { info };
        shadowOf(app.getPackageManager()).installPackage(pkg);
        pictureProcessing = new HostPictureProcessingService();
        // The binding is keyed by the intent, so this uses a fresh copy of the same intent the app
        // builds.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(PictureProcessing.Companion.buildServiceIntent(), service, pictureProcessing);
    }

    /**
     * Give the back camera what the vendor's phone reports beside the standard characteristics: super
     * night (vendor keys, RAW capture at the sensor's size), constrained high-speed video (120 and 240
     * fps at 720p and 1080p, 480 fps at 720p, with the high-speed recording profiles). Its front
     * camera reports nothing more: the OP core's front-camera features go by the platform.
     * @param cameras The device's cameras.
     */
    private static void addCharacteristics(CameraManager cameras) throws CameraAccessException, ReflectiveOperationException {
        CameraCharacteristics back = cameras.getCameraCharacteristics(CameraStart.BACK_CAMERA_ID);
        ShadowCameraCharacteristics s = Shadow.extract(back);
        // The RAW stream and the super-night RAW size both use this size, so RAW capture matches
        // the sensor's active array.
        Size sensor = new Size(back.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE).width(), back.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE).height());
        s.set(new CameraCharacteristics.Key<>(STATIC_META + "IsSuperNightSupported", Integer.class), 1);
        s.set(new CameraCharacteristics.Key<>(STATIC_META + "SingleNightRawSize", int[].class), new int[] { sensor.getWidth(), sensor.getHeight() });
        s.set(new CameraCharacteristics.Key<>(STATIC_META + "ColorTemperature", Byte.class), (byte) 1);
        int[] capabilities = back.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
        // Grow the array by two slots; the capabilities the camera already reports are kept ahead
        // of RAW and high-speed video.
        capabilities = Arrays.copyOf(capabilities, capabilities.length + 2);
        capabilities[capabilities.length - 2] = CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_RAW;
        capabilities[capabilities.length - 1] = CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_CONSTRAINED_HIGH_SPEED_VIDEO;
        s.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, capabilities);
        s.set(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT, CameraMetadata.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_RGGB);
        // A white level of 1023 is full scale for 10-bit RAW samples.
        s.set(CameraCharacteristics.SENSOR_INFO_WHITE_LEVEL, 1023);
        // One black level per channel of the RGGB pattern, all 64.
        s.set(CameraCharacteristics.SENSOR_BLACK_LEVEL_PATTERN, new BlackLevelPattern(new int[] { 64, 64, 64, 64 }));

        // the stream configuration map as the framework builds it from the HAL's lists, with RAW and high-speed video added
        StreamConfigurationMap map = back.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        // These names must follow the order of the parameters of StreamConfigurationMap's
        // constructor. args[0] and args[15] below are positions in this list. If no constructor
        // takes this many parameters, the loop below sets nothing and the map stays as it was.
        String[] lists = { "mConfigurations", "mMinFrameDurations", "mStallDurations", "mDepthConfigurations", "mDepthMinFrameDurations",
                "mDepthStallDurations", "mDynamicDepthConfigurations", "mDynamicDepthMinFrameDurations", "mDynamicDepthStallDurations",
                "mHeicConfigurations", "mHeicMinFrameDurations", "mHeicStallDurations", "mJpegRConfigurations", "mJpegRMinFrameDurations",
                "mJpegRStallDurations", "mHighSpeedVideoConfigurations", "mInputOutputFormatsMap", "mListHighResolution" };
        Object[] args = new Object[lists.length];
        for (int i = 0; i < lists.length; i++)
            args[i] = ReflectionHelpers.getField(map, lists[i]);
        StreamConfiguration[] configurations = (StreamConfiguration[]) args[0];
        // Add one slot for a RAW_SENSOR output at the sensor's size; the last argument says it is
        // not an input.
        args[0] = Arrays.copyOf(configurations, configurations.length + 1);
        ((StreamConfiguration[]) args[0])[configurations.length] = new StreamConfiguration(ImageFormat.RAW_SENSOR, sensor.getWidth(), sensor.getHeight(), false);
        // The arguments are width, height, minimum fps, maximum fps and batch size. Each rate
        // appears twice, as a 30-to-N range and as a fixed N, with a batch size of N / 30: 120
        // gives 4, 240 gives 8, 480 gives 16. 480 fps is offered only at 720p.
        args[15] = new HighSpeedVideoConfiguration[] {
                new HighSpeedVideoConfiguration(1280, 720, 30, 120, 4), new HighSpeedVideoConfiguration(1280, 720, 120, 120, 4),
                new HighSpeedVideoConfiguration(1280, 720, 30, 240, 8), new HighSpeedVideoConfiguration(1280, 720, 240, 240, 8),
                new HighSpeedVideoConfiguration(1280, 720, 30, 480, 16), new HighSpeedVideoConfiguration(1280, 720, 480, 480, 16),
                new HighSpeedVideoConfiguration(1920, 1080, 30, 120, 4), new HighSpeedVideoConfiguration(1920, 1080, 120, 120, 4),
                new HighSpeedVideoConfiguration(1920, 1080, 30, 240, 8), new HighSpeedVideoConfiguration(1920, 1080, 240, 240, 8) };
        // The constructor is chosen by its number of parameters, which must equal the number of
        // lists gathered.
        for (Constructor<?> c : StreamConfigurationMap.class.getConstructors()) {
            if (c.getParameterCount() == lists.length)
                s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, (StreamConfigurationMap) c.newInstance(args));
        }

        // high-speed recording profiles: quality, width, height, frame rate, video bit rate
        int[][] profiles = {
            { CamcorderProfile.QUALITY_HIGH_SPEED_LOW, 1280, 720, 240, 42_000_000 },
            { CamcorderProfile.QUALITY_HIGH_SPEED_720P, 1280, 720, 240, 42_000_000 },
            { CamcorderProfile.QUALITY_HIGH_SPEED_1080P, 1920, 1080, 240, 60_000_000 },
            { CamcorderProfile.QUALITY_HIGH_SPEED_HIGH, 1920, 1080, 240, 60_000_000 },
        };
        for (int[] p : profiles) {
            // The camera id is parsed as an int, so BACK_CAMERA_ID must be numeric. Each profile
            // is 30 s of MPEG-4 with H.264 at p[4] bit/s, p[3] fps and p[1]×p[2], plus AAC audio
            // at 96 kbit/s, 48 kHz, 2 channels.
            ShadowCamcorderProfile.addProfile(Integer.parseInt(CameraStart.BACK_CAMERA_ID), p[0], ShadowCamcorderProfile.createProfile(30, p[0],
                    MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, p[4], p[3], p[1], p[2], MediaRecorder.AudioEncoder.AAC, 96_000, 48_000, 2));
        }
    }

    /**
     * Add what the vendor's camera reports in each frame's result.
     * @param result Result being built.
     * @param request Request of the frame.
     */
    static void addResultKeys(TotalCaptureResultBuilder result, CaptureRequest request) {
        if (!isAsked())
            return;
        // Either region array may be null when the request sets none; the pair is stored as it is.
        MeteringRectangle[] af = request.get(CaptureRequest.CONTROL_AF_REGIONS);
        MeteringRectangle[] ae = request.get(CaptureRequest.CONTROL_AE_REGIONS);
        lastRegions = new MeteringRectangle[][] { af, ae };
        // A repeating request yields many frames. The identity set lets only its first frame
        // update lastRequest, so two requests with equal contents still count separately.
        synchronized (REQUESTS_SEEN) {
            // The lock covers the set only; readers take lastRequest from the volatile field
            // without it.
            if (REQUESTS_SEEN.add(request))
                lastRequest = request;
        }
    }

    /**
     * The newest request the camera captured a frame for: the last one whose first frame was
     * captured (a request set earlier may still be repeating beside it).
     * @return Request, null before any frame.
     */
    static CaptureRequest lastRequest() {
        return lastRequest;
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
            // The core is reached through a field found by name. Any failure is listed as an entry
            // so that the report still prints.
            Map<?, ?> table = ReflectionHelpers.getField(camera, "wrapperTable");
            for (Object w : table.values()) {
                String name = w.getClass().getName();
                // Nested classes keep their "$" part, because only the package prefix is cut.
                names.add(name.substring(name.lastIndexOf('.') + 1));
            }
        } catch (RuntimeException e) {
            // Returned sorted, so the list does not depend on the table's iteration order.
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
        if (camera instanceof Camera2Core)
            out.println("capture session: type " + ((Camera2Core) camera).getCaptureSessionType() + ", input stream " + ((Camera2Core) camera).getInputStream());
        out.println("picture processing calls: " + (pictureProcessing != null ? String.join(", ", collapse(pictureProcessing.getCalls())) : "none"));
        byte[] processed = pictureProcessing != null ? pictureProcessing.getPictureHandedBack() : null;
        out.println("picture processed: " + (processed == null ? "none" : describeJpeg(processed)));
        // Read the volatile field once, so both arrays printed come from the same frame.
        MeteringRectangle[][] regions = lastRegions;
        out.println("last request regions: " + (regions == null ? "none"
                : "AF " + Arrays.toString(regions[0]) + ", AE " + Arrays.toString(regions[1])));
        String panorama = HostPanoramaEngine.lastPanorama();
        out.println("panorama engine: " + (panorama == null ? "none" : panorama));
        String highSpeed = HostHighSpeedSession.lastRequestList();
        out.println("high-speed request list: " + (highSpeed == null ? "none" : highSpeed));
        // Read once, so every control printed comes from the same request.
        CaptureRequest r = lastRequest;
        out.println("last request controls: " + (r == null ? "none" : "AE mode " + r.get(CaptureRequest.CONTROL_AE_MODE)
                + ", ISO " + r.get(CaptureRequest.SENSOR_SENSITIVITY) + ", exposure time " + r.get(CaptureRequest.SENSOR_EXPOSURE_TIME)
                + " ns, AWB mode " + r.get(CaptureRequest.CONTROL_AWB_MODE) + ", color temperature " + r.get(KEY_COLOR_TEMPERATURE)
                + " K, AF mode " + r.get(CaptureRequest.CONTROL_AF_MODE) + ", focus distance " + r.get(CaptureRequest.LENS_FOCUS_DISTANCE)));
    }

    // The calls with each run of the same call as one, with its count (e.g. "decideCaptureParams(ID) x30").
    private static List<String> collapse(List<String> calls) {
        List<String> runs = new ArrayList<>();
        // Only adjacent equal calls merge: [a, a, b, a] gives "a x2", "b", "a". An empty list
        // gives an empty list.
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
            // The first reader that recognises the header decides the format; the data is not
            // checked any further.
            ImageReader reader = readers.hasNext() ? readers.next() : null;
            if (reader == null || !"jpeg".equalsIgnoreCase(reader.getFormatName()))
                return "not a JPEG (" + data.length + " bytes)";
            // The reader only takes the size from the header; the picture itself is never decoded.
            reader.setInput(in);
            return "JPEG " + reader.getWidth(0) + "x" + reader.getHeight(0) + " (" + data.length + " bytes)";
        } catch (IOException e) {
            return "unreadable (" + e + ")";
        }
    }
}
